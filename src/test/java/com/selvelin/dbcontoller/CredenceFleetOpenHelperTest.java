/*
 * Checks CredenceFleetOpenHelper against a real SQLite fulldb.db3 that SdCard builds from the
 * schema in a fresh temporary folder, under Robolectric. Each test puts rows in through the raw
 * handle db, then reads or writes them through new helpers. This means each helper must see writes
 * made by another connection on the same file. The static builders helper, malpractice and tracker
 * are shared with AttendanceExportServiceTest, which works on the same files.
 */
package com.selvelin.dbcontoller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CredenceFleetOpenHelperTest {

	/**
	 * A new empty folder per test stands in as the SD card, so no test sees another's database.
	 */
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	SQLiteDatabase db;

	@Before
	public void setUp() throws IOException {
		// Must come before open and before any helper, since both find the database file through
		// the SD card root that prepare sets.
		SdCard.prepare(sdcard.getRoot());
		db = SdCard.open();
	}

	@After
	public void tearDown() {
		// Only the raw handle is closed; helpers made during a test are left as they are.
		db.close();
	}

	public static CredenceFleetOpenHelper helper() {
		// Each call makes a new helper on the same file, located by its absolute path.
		return new CredenceFleetOpenHelper(DbFileManager.dyanamicDbfile().getAbsolutePath());
	}

	/** A malpractice as the screen records it, with a three-byte evidence file. */
	public static Malpractice malpractice() {
		Malpractice malpractice = new Malpractice();
		malpractice.setExamnum("2501001");
		malpractice.setOffence("Copying");
		malpractice.setIngilator("Mr Obi");
		malpractice.setDetails("Notes under the desk");
		malpractice.setCentercode("2501");
		malpractice.setEvidencePixUrl("evidence1.jpg");
		malpractice.setPaperCode("ENG1");
		// The evidence bytes 1, 2, 3 come back Base64-encoded as AQID.
		malpractice.setEvidence(new byte[] { 1, 2, 3 });
		return malpractice;
	}

	public static DeviceTracker tracker() {
		DeviceTracker tracker = new DeviceTracker();
		tracker.setDeviceid("356938035643809");
		tracker.setIsDbAvail(1);
		tracker.setIsAppInstalled(1);
		tracker.setAppInstalledDate("2026-12-01");
		tracker.setDbAvailDate("2026-12-02");
		tracker.setClient("WAEC");
		tracker.setAppversion("1.0");
		tracker.setDeviceSerialNo("SN1");
		tracker.setDbversion("3");
		return tracker;
	}

	static void insert(SQLiteDatabase db, String table, Object... values) {
		// The row is filled by position: the values must match the table's column count and order.
		// For example, three values give values (?,?,?).
		String marks = String.join(",", Collections.nCopies(values.length, "?"));
		db.execSQL("insert into " + table + " values (" + marks + ")", values);
	}

	@Test
	public void pickersListStatesCustodiansAndCentresAfterTheirPlaceholders() {
		insert(db, "state", "25", "Lagos");
		insert(db, "CustodianPoint", "7", "Ikeja", "25");
		insert(db, "CustodianPoint", "8", "Apapa", "25");
		insert(db, "CustodianPoint", "9", "Kano", "20");
		insert(db, "Centre", "1", "Centre A", "2501", "7");
		// A code with a trailing space, so that getHallCode's trimmed matching can be checked
		// below.
		insert(db, "Centre", "2", "Centre B", "2502 ", "8");

		List<HashMap<String, String>> states = helper().getStates();
		// getStates gives plain maps, and as asserted the key StateID holds the id while the key
		// Id holds the name.
		assertEquals(1, states.size());
		assertEquals("25", states.get(0).get("StateID"));
		assertEquals("Lagos", states.get(0).get("Id"));
		List<State> allStates = helper().getAllStates();
		// Unlike getStates, getAllStates puts a placeholder with id -1 first.
		assertEquals("-1", allStates.get(0).getId());
		assertEquals("Lagos", allStates.get(1).getName());

		List<CustodianPont> custodians = helper().getCenterCustodians("25");
		// Only state 25's custodians follow the placeholder, and Apapa comes before Ikeja even
		// though Ikeja has the lower id and was inserted first; Kano, in state 20, is left out.
		assertEquals(3, custodians.size());
		assertEquals("-1", custodians.get(0).getId());
		assertEquals("Apapa", custodians.get(1).getName());
		assertEquals("7", custodians.get(2).getId());

		List<ExamCenter> centres = helper().getCenter("7");
		assertEquals(2, centres.size());
		assertEquals("-1", centres.get(0).getId());
		assertEquals("2501", centres.get(1).getCode());
		// Id -1 matches no rows, so only the placeholder, named -select item-, comes back.
		List<ExamCenter> placeholderOnly = helper().getCenter("-1");
		assertEquals(1, placeholderOnly.size());
		assertEquals("-select item-", placeholderOnly.get(0).getName());

		// Finds a centre by its code and carries its custodian id as custid; an unknown code gives
		// null, not an empty object.
		ExamCenter byCode = helper().getCustid("2501");
		assertEquals("Centre A", byCode.getName());
		assertEquals("7", byCode.getCustid());
		assertNull(helper().getCustid("9999"));
		// Spaces on either side are ignored when matching, and the stored value comes back
		// untouched: " 2502" finds "2502 " and returns it with its trailing space.
		assertEquals("2502 ", helper().getHallCode(" 2502"));
	}

	@Test
	public void subjectsAndTheirPapers() {
		insert(db, "subjects", "ENG", "English");
		insert(db, "Paper", "ENG2", "English 2", "Essay", "ENG");
		insert(db, "Paper", "ENG1", "English 1", "Objective", "ENG");
		insert(db, "Paper", "MTH1", "Maths 1", "Objective", "MTH");

		List<Subject> subjects = helper().getSubjects();
		// One inserted subject gives two entries, with the inserted one second, after an entry
		// that getSubjects puts first.
		assertEquals(2, subjects.size());
		assertEquals("ENG", subjects.get(1).getSubjectCode());
		assertEquals("English", subjects.get(1).getSubjectName());

		List<Paper> papers = helper().getPapersBySubject("ENG");
		// Only ENG's papers come back, after the -1 placeholder, with ENG1 ahead of ENG2 even
		// though ENG1 was inserted later; MTH1 is left out.
		assertEquals(3, papers.size());
		assertEquals("-1", papers.get(0).getPaperCode());
		assertEquals("ENG1", papers.get(1).getPaperCode());
		assertEquals("Objective", papers.get(1).getPaperType());
		assertEquals(1, helper().getPapersBySubject("-1").size());
	}

	@Test
	public void candidatesByIdByExamNumberAndByCentre() {
		byte[] left = { 1, 2 }, right = { 3 };
		// Ada's exam number has a trailing space, and her subjects sit in slots 1 (ENG) and 3
		// (MTH); the values fill all 18 columns in order.
		insert(db, "Candidates", "1", "C1", "Ada", "2501001 ", "F", "2001-02-03", "ENG", null, "MTH",
				null, null, null, null, null, null, "ada.jpg", left, right);
		insert(db, "Candidates", "2", "C2", "Bayo", "2501002", "M", "2002-01-01", "ENG", null, null,
				null, null, null, null, null, null, "bayo.jpg", null, null);
		insert(db, "Candidates", "3", "C3", "Chi", "2601001", "F", "2002-01-01", "BIO", null, null,
				null, null, null, null, null, null, "chi.jpg", null, null);

		CandidateDetail byId = helper().getCandidateDetail("1");
		assertEquals("Ada", byId.getName());
		// A null subject column is read back as N/A, and an unknown id gives null.
		assertEquals("N/A", byId.getSubject2());
		assertNull(helper().getCandidateDetail("9"));

		// A leading space in the query and a trailing space in the row still match.
		CandidateDetail byExamNumber = helper().getCandidateDetailByExamnumber(" 2501001");
		assertEquals("1", byExamNumber.getId());
		ArrayList<Subject> registered = byExamNumber.getRegisteredSubjectDetails();
		// Slots 1 and 3 give ENG then MTH; the seven N/A slots are dropped.
		assertEquals(2, registered.size());
		assertEquals("ENG", registered.get(0).getSubjectCode());
		assertEquals("MTH", registered.get(1).getSubjectCode());

		List<CandidateDetail> centre = helper().getCandidates("2501");
		// The table has no centre column, yet the two rows whose exam numbers begin with 2501 come
		// back and Chi's 2601001 does not.
		assertEquals(2, centre.size());
		// The fingerprint blobs come back byte for byte, and the first entry is Ada's.
		assertArrayEquals(left, centre.get(0).getLeftFinger());
		assertArrayEquals(right, centre.get(0).getRightFinger());
	}

	@Test
	public void pictureComesFromTheStatesPictureDatabase() throws IOException {
		// Pictures live in a separate database file for each state, at the path
		// fetchDynamicPixDbfile gives; here it is built from the same schema.
		File pixDb = new File(DbFileManager.fetchDynamicPixDbfile("25"));
		SdCard.createFromSchema(pixDb);
		SQLiteDatabase pix = SQLiteDatabase.openDatabase(pixDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		insert(pix, "CandidatePix", 5, new byte[] { 9, 8, 7 });
		pix.close();

		// The picture blob is read by candidate id: 5 has a row, and 6 has none, so it gives null.
		assertArrayEquals(new byte[] { 9, 8, 7 }, new CredenceFleetOpenHelper("25", 25).getCandidatixFromDb(5));
		assertNull(new CredenceFleetOpenHelper("25", 25).getCandidatixFromDb(6));
	}

	@Test
	public void attendanceIsMarkedOncePerSubjectListedAndFlagged() {
		Attendance english = new Attendance(0, "25", "ENG1", "ENG", "2501001", "2026-12-17 10:30:00", 0, "2501");
		// The first mark returns the new row's id, which is greater than 0.
		long rowid = helper().markAttendance(english);
		assertTrue(rowid > 0);
		// Marking the same attendance again returns 0 and adds no row; the count of 3 below
		// depends on this.
		assertEquals(0, helper().markAttendance(english));

		ArrayList<Subject> registered = new ArrayList<Subject>();
		registered.add(new Subject("MTH", "MTH"));
		Attendance maths = new Attendance(0, "25", "MTH1", "MTH", "2501001", null, 0, "2501");
		helper().markAttendance2(maths, registered, "MTH");
		// The second call for MTH adds nothing, just as the repeated markAttendance call above.
		helper().markAttendance2(maths, registered, "MTH");
		Attendance biology = new Attendance(0, "25", "BIO1", "BIO", "2501001", null, 0, "2501");
		// BIO is not in the registered list, yet it is still recorded, flagged Not Registered
		// instead of being refused.
		helper().markAttendance2(biology, registered, "BIO");
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "Attendance"));
		assertEquals("Registered", DatabaseUtils.stringForQuery(db,
				"select IsSubjectRegistered from Attendance where SubjectCode = ?", new String[] { "MTH" }));
		assertEquals("Not Registered", DatabaseUtils.stringForQuery(db,
				"select IsSubjectRegistered from Attendance where SubjectCode = ?", new String[] { "BIO" }));

		assertEquals(3, helper().getAttendanceList().size());
		List<Attendance> unsynched = helper().getAttendanceNonSynchList();
		assertEquals(3, unsynched.size());
		// Log dates are read back reformatted from yyyy-MM-dd HH:mm:ss to MM/dd/yyyy HH:mm:ss, and
		// the first entry is the English mark.
		assertEquals("12/17/2026 10:30:00", unsynched.get(0).getLogdate());

		CredenceFleetOpenHelper flagger = helper();
		// flagSynchItem is true only when a row with that id exists; 999 matches none.
		assertTrue(flagger.flagSynchItem(rowid));
		assertFalse(flagger.flagSynchItem(999));
		List<Attendance> synched = helper().getAttendanceSynchList();
		assertEquals(1, synched.size());
		assertEquals("ENG", synched.get(0).getSubjectCode());
		// Flagging sets the synched flag to 1 and moves the row from the non-synched list to the
		// synched one.
		assertEquals(1, synched.get(0).getIsServerSynched());
		assertEquals(2, helper().getAttendanceNonSynchList().size());
	}

	@Test
	public void malpracticeIsSavedWithItsEvidenceReadAsBase64AndFlagged() throws IOException {
		// saveMalpractice returns 1 and also writes the evidence bytes to a file in the
		// malpractice folder, named by the evidence URL.
		assertEquals(1, helper().saveMalpractice(malpractice()));
		File evidence = new File(DbFileManager.getMalpracticeFolder(), "evidence1.jpg");
		assertTrue(evidence.isFile());

		List<Malpractice> unsynched = helper().getMalpractice(0);
		assertEquals(1, unsynched.size());
		assertEquals("Copying", unsynched.get(0).getOffence());
		assertEquals("Mr Obi", unsynched.get(0).getIngilator());
		// getMalpractice(0) lists unsynched rows and loads each one's evidence file as Base64.
		assertEquals("AQID", unsynched.get(0).getEvidenceString64());

		// Once the file is gone, the read fails with IOException instead of skipping the row.
		evidence.delete();
		try {
			helper().getMalpractice(0);
			fail("a missing evidence file is an IOException");
		} catch (IOException expected) {
		}

		// After flagging, the list is empty, so no evidence file is read and the missing file
		// raises nothing.
		assertTrue(helper().flagSynchItem3(unsynched.get(0).getId()));
		assertTrue(helper().getMalpractice(0).isEmpty());
	}

	@Test
	public void deviceTrackerIsSavedReadAndUpdated() {
		// On an empty table, get gives null and update reports false, because no row exists to
		// change.
		assertNull(helper().getDeviceTracker());
		DeviceTracker tracker = tracker();
		assertFalse(helper().updateDeviceTracker(tracker));

		CredenceFleetOpenHelper helper = helper();
		// Save and update go through the same helper. The reads show that the update writes the
		// new client but leaves the stored DbVersion at 3.
		assertTrue(helper.saveDeviceTracker(tracker));
		tracker.setClient("NECO");
		tracker.setDbversion("4");
		assertTrue(helper.updateDeviceTracker(tracker));
		DeviceTracker saved = helper.getDeviceTracker();
		assertEquals("356938035643809", saved.getDeviceid());
		assertEquals(1, saved.getIsDbAvail());
		assertEquals("NECO", saved.getClient());
		assertEquals("SN1", saved.getDeviceSerialNo());
		assertEquals("3", saved.getDbversion());
	}

	@Test
	public void initializationFoldersAreMadeOnlyWhenTheSdCardIsThere() {
		// A root that does not exist makes createInitizationFolders return false; once the root
		// exists, it creates every subfolder and returns true.
		DbFileManager.externaldir2 = new File(sdcard.getRoot(), "card");
		assertFalse(DbFileManager.createInitizationFolders());
		DbFileManager.externaldir2.mkdir();
		assertTrue(DbFileManager.createInitizationFolders());
		assertTrue(DbFileManager.getDatabaseFolder().isDirectory());
		assertTrue(DbFileManager.getPassportFolder().isDirectory());
		assertTrue(DbFileManager.getFingerTemplateFolder(DbFileManager.MATCHING_TYPE_CROSSMATCH).isDirectory());
		assertTrue(DbFileManager.getMalpracticeFolder().isDirectory());
	}
}

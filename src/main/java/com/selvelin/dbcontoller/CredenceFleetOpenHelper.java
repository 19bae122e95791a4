/*
 * Wraps one SQLite database file, opened read-write by a constructor, and gives lookups and writes
 * for states, custodian points, centres, papers, subjects, candidates, attendance, malpractice
 * reports, offences, a sync date and a device tracker row. Each public method runs its SQL on the
 * shared db handle and maps cursor rows into model objects or maps. Most methods then close the
 * handle, so an instance usually serves one such call and the next call needs a new instance.
 * Attendance inserts first run a private duplicate check that leaves the handle open for the write
 * that follows. Malpractice evidence images live as files in the malpractice folder: they are
 * written when a report is saved, and read back and Base64-encoded when unsynced reports are
 * loaded.
 */
package com.selvelin.dbcontoller;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import com.fleettech.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CredenceFleetOpenHelper {
	static final String TAG = CredenceFleetOpenHelper.class.getSimpleName();
	String dbLoaction;
	public String getdbLoaction() {
		return dbLoaction;
	}

	public void setdbLoaction(String dbLoaction) {
		this.dbLoaction = dbLoaction;
	}
	/**
	 * db is the handle every method reads and writes through. If a constructor fails to open the
	 * file, db stays null and any later call throws NullPointerException.
	 */
	SQLiteDatabase db,dbfinger;
	
	public CredenceFleetOpenHelper(String dbpath){
		try{
    		if (db != null) {
                db.close();
                db = null;
            }
    		
    		// OPEN_READWRITE without CREATE_IF_NECESSARY opens only an existing file. A missing or
    		// unreadable file throws, and the catch below logs it.
    		db = SQLiteDatabase.openDatabase(dbpath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch(Exception e){
        	// The failure is only logged at info level and is not rethrown, so the caller gets an
        	// instance whose db may be null.
        	Log.i(TAG,e.getMessage(),e);
        }
    }
	
	public CredenceFleetOpenHelper(String name,int stateId){
		try{
			if (db != null) {
                db.close();
                db = null;
            }
    		// The file path comes from DbFileManager.fetchDynamicPixDbfile(name). It is then
    		// opened the same way as in the path constructor, and failures are again only logged.
    		db = SQLiteDatabase.openDatabase(DbFileManager.fetchDynamicPixDbfile(name),null,SQLiteDatabase.OPEN_READWRITE);
        }
        catch(Exception e){
        	 Log.i(TAG,e.getMessage(),e);
        }
    }
	
	/**
	 * Gets all states from the state table
	 * 
	 * @return List<HashMap<String, String>> stateList
	 */
	public List<HashMap<String, String>> getStates() {
		List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
		// Runs an unfiltered select, so rows come back in whatever order SQLite returns them.
		Cursor cursor = db.rawQuery("select * from state", null);

		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();
				// The StateID key holds the Id column and the Id key holds the State column.
				// Callers reading these maps must use those keys as written.
				map.put("StateID", cursor.getString(cursor.getColumnIndex("Id")));
				map.put("Id", cursor.getString(cursor.getColumnIndex("State")));
				aList.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return aList;
	}
	
	/**
	 * Gets all custodian points of a state from the CustodianPoint table
	 * 
	 * @return List<CustodianPont> custodian points
	 */
	public List<CustodianPont> getCenterCustodians(String statid) {
		List<CustodianPont> aList = new ArrayList<CustodianPont>();
		String query = "select * from CustodianPoint where stateid = ?"
				+ " order by name asc";
		// The placeholder with id -1 is always the first item. An empty result still yields a
		// one-item list, and real rows start at index 1.
		CustodianPont defaultCustodian = new CustodianPont("-1",
				"-select item-");
		aList.add(defaultCustodian);
		// statid is bound as a parameter rather than spliced into the SQL. Rows come back sorted
		// by Name ascending.
		Cursor cursor = db.rawQuery(query, new String[] { statid });

		if (cursor.moveToFirst()) {
			do {
				CustodianPont custpoint = new CustodianPont(cursor
						.getString(cursor.getColumnIndex("ID")), cursor
						.getString(cursor.getColumnIndex("Name")));
				aList.add(custpoint);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return aList;
	}

	/**
	 * Gets all centers from the centre table
	 * 
	 * @return List<ExamCenter> centers
	 */
	public List<ExamCenter> getCenter(String custodianid) {
		List<ExamCenter> aList = new ArrayList<ExamCenter>();

		// -1 is the placeholder id from the custodian list. Choosing it returns only the
		// placeholder, runs no query and leaves db open. A null custodianid throws
		// NullPointerException here.
		if (custodianid.equals("-1")) {
			aList = InitializeCenter(aList);
		} else {
			String query = "select * from Centre where CustodianPointId = ?"
					+ " order by Center asc";
			// The placeholder centre uses "0" as its centre code, so the list always starts with
			// it, the same way the custodian list does.
			ExamCenter defaultCenter = new ExamCenter("-1", "-select item-", "0");
			aList.add(defaultCenter);
			Cursor cursor = db.rawQuery(query, new String[] { custodianid });

			if (cursor.moveToFirst()) {
				do {
					ExamCenter center = new ExamCenter(cursor.getString(cursor
							.getColumnIndex("Id")), cursor.getString(cursor
							.getColumnIndex("Center")), cursor.getString(cursor
							.getColumnIndex("CentreCode")));
					aList.add(center);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}

		return aList;
	}

	/**
	 * Gets all Papers from the Paper table
	 * 
	 * @return List<Paper> Papers
	 */
	public List<Paper> getPapersBySubject(String subjectcode) {
		List<Paper> paperList = new ArrayList<Paper>();
		// This follows the same pattern as getCenter: subject code -1 yields only the placeholder
		// paper, runs no query, and leaves the handle open.
		if (subjectcode.equals("-1")) {
			paperList = InitializePaper(paperList);
		} else {
			String query = "select * from Paper where SubjectCode = ?"
					+ " order by PaperCode asc";
			// The placeholder paper has code -1, type "0" and subject code -1.
			Paper defaultPaper = new Paper("-1", "-select item-", "0",
					"-1");
			paperList.add(defaultPaper);
			Cursor cursor = db.rawQuery(query, new String[] { subjectcode });

			if (cursor.moveToFirst()) {
				do {
					// Arguments are taken in the order code, name, type, subject code.
					Paper paper = new Paper(cursor.getString(cursor
							.getColumnIndex("PaperCode")), cursor.getString(cursor
							.getColumnIndex("PaperName")), cursor.getString(cursor
							.getColumnIndex("PaperType")), cursor.getString(cursor
							.getColumnIndex("SubjectCode")));
					paperList.add(paper);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}
		return paperList;
	}

	/**
	 * Gets custId by Center Code
	 * 
	 * @return ExamCenter center, or null if none matches
	 */
	public ExamCenter getCustid(String centernum) {
		ExamCenter center = null;
		String query = "select * from Centre where CentreCode = ?";
		Cursor cursor = db.rawQuery(query, new String[] { centernum });

		// When several centres share a code, each row overwrites center, so the last row returned
		// wins. If none match, null is returned.
		if (cursor.moveToFirst()) {
			do {
				center = new ExamCenter(cursor.getString(cursor
						.getColumnIndex("Id")), cursor.getString(cursor
						.getColumnIndex("Center")), cursor.getString(cursor
						.getColumnIndex("CentreCode")));

				// The custodian point id is not a constructor argument, so it is set after the
				// centre is built.
				center.setCustid(cursor.getString(cursor
						.getColumnIndex("CustodianPointId")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return center;
	}

	/**
	 * Appends the placeholder to the list the caller passed in and returns that same list object,
	 * not a copy.
	 */
	public List<ExamCenter> InitializeCenter(List<ExamCenter> aList) {
		ExamCenter defaultCenter = new ExamCenter("-1", "-select item-", "0");
		aList.add(defaultCenter);
		return aList;
	}

	public List<Paper> InitializePaper(List<Paper> aList) {
		Paper defaultPaper = new Paper("-1", "-select item-", "0",
				"-1");
		aList.add(defaultPaper);
		return aList;
	}

	/**
	 * Not called from this class. It appends the state placeholder the same way that getAllStates
	 * builds its first item.
	 */
	public List<State> InitializeState(List<State> stateList) {
		State defaultState = new State("-1", "-select item-");
		stateList.add(defaultState);
		return stateList;
	}

	/**
	 * Gets a candidate from the Candidates table
	 * 
	 * @param id
	 *            the Id of the candidate.
	 * @return CandidateDetail canditate, or null if none matches
	 */

	public CandidateDetail getCandidateDetail(String id) {
		CandidateDetail canditate = null;
		String query = "select * from Candidates where Id = ?";
		// Id is matched exactly and bound as a parameter. If more than one row matched, the last
		// one would overwrite the earlier ones.
		Cursor cursor = db.rawQuery(query, new String[] { id });

		if (cursor.moveToFirst()) {
			do {
				canditate = new CandidateDetail();
				canditate.setId(cursor.getString(cursor.getColumnIndex("Id")));
				canditate.setCandid(cursor.getString(cursor
						.getColumnIndex("Candid")));
				canditate
						.setName(cursor.getString(cursor.getColumnIndex("Name")));
				canditate.setExamNum(cursor.getString(cursor
						.getColumnIndex("ExamNum")));
				canditate.setGender(cursor.getString(cursor
						.getColumnIndex("Gender")));
				canditate
						.setDob(cursor.getString(cursor.getColumnIndex("Dob")));

				// A NULL subject column becomes the text N/A, so callers never see null for
				// Subject1 to Subject9. Each column is read twice, once for the test and once for
				// the value.
				canditate.setSubject1(cursor.getString(cursor
						.getColumnIndex("Subject1")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject1")));
				canditate.setSubject2(cursor.getString(cursor
						.getColumnIndex("Subject2")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject2")));
				canditate.setSubject3(cursor.getString(cursor
						.getColumnIndex("Subject3")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject3")));
				canditate.setSubject4(cursor.getString(cursor
						.getColumnIndex("Subject4")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject4")));
				canditate.setSubject5(cursor.getString(cursor
						.getColumnIndex("Subject5")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject5")));
				canditate.setSubject6(cursor.getString(cursor
						.getColumnIndex("Subject6")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject6")));
				canditate.setSubject7(cursor.getString(cursor
						.getColumnIndex("Subject7")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject7")));
				canditate.setSubject8(cursor.getString(cursor
						.getColumnIndex("Subject8")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject8")));
				canditate.setSubject9(cursor.getString(cursor
						.getColumnIndex("Subject9")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject9")));

				// Passport is read as a string with no N/A default, so it may be null.
				canditate.setPassport(cursor.getString(cursor
						.getColumnIndex("Passport")));

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return canditate;
	}

	/**
	 * Gets a candidate from the Candidates table by exam number
	 * 
	 * @param examnumber
	 *            the exam number of the candidate.
	 * @return CandidateDetail canditate, or null if none matches
	 */

	public CandidateDetail getCandidateDetailByExamnumber(String examnumber) {

		CandidateDetail canditate = null;
		// Both sides are trimmed. A stored ExamNum of " 123 " matches an argument of "123 ". A
		// null examnumber throws NullPointerException before the query runs.
		String query = "select * from Candidates where trim(ExamNum) = ?";
		Cursor cursor = db.rawQuery(query, new String[] { examnumber.trim() });

		if (cursor.moveToFirst()) {
			do {
				canditate = new CandidateDetail();
				canditate.setId(cursor.getString(cursor.getColumnIndex("Id")));
				canditate.setCandid(cursor.getString(cursor
						.getColumnIndex("Candid")));
				canditate
						.setName(cursor.getString(cursor.getColumnIndex("Name")));
				canditate.setExamNum(cursor.getString(cursor
						.getColumnIndex("ExamNum")));
				canditate.setGender(cursor.getString(cursor
						.getColumnIndex("Gender")));
				canditate
						.setDob(cursor.getString(cursor.getColumnIndex("Dob")));

				canditate.setSubject1(cursor.getString(cursor
						.getColumnIndex("Subject1")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject1")));
				canditate.setSubject2(cursor.getString(cursor
						.getColumnIndex("Subject2")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject2")));
				canditate.setSubject3(cursor.getString(cursor
						.getColumnIndex("Subject3")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject3")));
				canditate.setSubject4(cursor.getString(cursor
						.getColumnIndex("Subject4")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject4")));
				canditate.setSubject5(cursor.getString(cursor
						.getColumnIndex("Subject5")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject5")));
				canditate.setSubject6(cursor.getString(cursor
						.getColumnIndex("Subject6")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject6")));
				canditate.setSubject7(cursor.getString(cursor
						.getColumnIndex("Subject7")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject7")));
				canditate.setSubject8(cursor.getString(cursor
						.getColumnIndex("Subject8")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject8")));
				canditate.setSubject9(cursor.getString(cursor
						.getColumnIndex("Subject9")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject9")));

				canditate.setPassport(cursor.getString(cursor
						.getColumnIndex("Passport")));

			} while (cursor.moveToNext());
		}
		cursor.close();
		// This runs only when a row matched, and it runs while db is still open, before the close
		// below.
		if (canditate != null) {
			canditate.getRegisteredSubjectDetails();
		}
		db.close();
		return canditate;
	}

	public List<CandidateDetail> getCandidates(String centercode) {
		List<CandidateDetail> aList = new ArrayList<CandidateDetail>();
		// This is a prefix match. With centercode "0101" the pattern "0101%" returns every exam
		// number starting with those four characters. A % or _ inside centercode acts as a
		// wildcard too.
		String query = "select * from Candidates  where ExamNum like ?";
		Cursor cursor = db.rawQuery(query, new String[] { centercode + "%" });

		if (cursor.moveToFirst()) {
			do {
				CandidateDetail canditate = new CandidateDetail();
				canditate.setId(cursor.getString(cursor.getColumnIndex("Id")));
				canditate.setCandid(cursor.getString(cursor
						.getColumnIndex("Candid")));
				canditate
						.setName(cursor.getString(cursor.getColumnIndex("Name")));
				canditate.setExamNum(cursor.getString(cursor
						.getColumnIndex("ExamNum")));
				canditate.setGender(cursor.getString(cursor
						.getColumnIndex("Gender")));
				canditate
						.setDob(cursor.getString(cursor.getColumnIndex("Dob")));

				canditate.setSubject1(cursor.getString(cursor
						.getColumnIndex("Subject1")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject1")));
				canditate.setSubject2(cursor.getString(cursor
						.getColumnIndex("Subject2")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject2")));
				canditate.setSubject3(cursor.getString(cursor
						.getColumnIndex("Subject3")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject3")));
				canditate.setSubject4(cursor.getString(cursor
						.getColumnIndex("Subject4")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject4")));
				canditate.setSubject5(cursor.getString(cursor
						.getColumnIndex("Subject5")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject5")));
				canditate.setSubject6(cursor.getString(cursor
						.getColumnIndex("Subject6")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject6")));
				canditate.setSubject7(cursor.getString(cursor
						.getColumnIndex("Subject7")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject7")));
				canditate.setSubject8(cursor.getString(cursor
						.getColumnIndex("Subject8")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject8")));
				canditate.setSubject9(cursor.getString(cursor
						.getColumnIndex("Subject9")) == null ? "N/A" : cursor
						.getString(cursor.getColumnIndex("Subject9")));

				canditate.setPassport(cursor.getString(cursor
						.getColumnIndex("Passport")));
				// Unlike the single-candidate lookups, this list also loads both fingerprint
				// blobs. Each returned candidate therefore carries raw image bytes.
				canditate.setLeftFinger(cursor.getBlob(cursor.getColumnIndex("LeftfingerPrint")));	
				canditate.setRightFinger(cursor.getBlob(cursor.getColumnIndex("RightfingerPrint")));	
				aList.add(canditate);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return aList;
	}

	/**
	 * Gets all subjects from the subject table
	 * 
	 * @return List<subject> subjects
	 */
	public List<Subject> getSubjects() {
		List<Subject> subjects = new ArrayList<Subject>();
		String query = "select * from  subjects";

		Cursor cursor = db.rawQuery(query, null);
		// The subject placeholder with code -1 is added before the rows, so the list is never
		// empty.
		Subject subject = new Subject("-1", "-select item-");
		subjects.add(subject);
		if (cursor.moveToFirst()) {

			do {
				Subject subject2 = new Subject(cursor.getString(cursor
						.getColumnIndex("SubjectCode")), cursor.getString(cursor
						.getColumnIndex("Subject")));
				subjects.add(subject2);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return subjects;
	}

	/**
	 * Gets all states from the state table
	 * 
	 * @return List<State> states
	 */
	public List<State> getAllStates() {

		List<State> states = new ArrayList<State>();
		String query = "select * from state";

		Cursor cursor = db.rawQuery(query, null);

		State state = new State("-1", "-select item-");
		states.add(state);
		if (cursor.moveToFirst()) {
			do {
				// Columns are read by position, not name. The result depends on the first two
				// columns of the state table being the id and then the name.
				State state2 = new State(cursor.getString(0),
						cursor.getString(1));
				states.add(state2);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return states;
	}

	/**
	 * Gets all Attendances from the Attendance table
	 * 
	 * @return List<Attendance> list
	 */
	public List<Attendance> getAttendanceList() {

		List<Attendance> attendances = new ArrayList<Attendance>();
		// datetime(Logdate) rewrites the stored value as YYYY-MM-DD HH:MM:SS. Every row is
		// returned, whatever its sync flag.
		String query = "select rowid,Stateid, PaperCode, SubjectCode,ExamNumber, datetime(Logdate) as Logdate, CentreCode,IsServerSynched from Attendance";

		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				Attendance attendance = new Attendance(cursor.getLong(cursor
						.getColumnIndex("rowid")), cursor.getString(cursor
						.getColumnIndex("Stateid")), cursor.getString(cursor
						.getColumnIndex("PaperCode")), cursor.getString(cursor
						.getColumnIndex("SubjectCode")), cursor.getString(cursor
						.getColumnIndex("ExamNumber")), cursor.getString(cursor
						.getColumnIndex("Logdate")), cursor.getInt(cursor
						.getColumnIndex("IsServerSynched")), cursor
						.getString(cursor.getColumnIndex("CentreCode")));

				attendances.add(attendance);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return attendances;
	}

	/**
	 * Gets all Attendances that are not synch to server
	 * 
	 * @return List<Attendance> attendances
	 */
	public List<Attendance> getAttendanceNonSynchList() {

		List<Attendance> attendances = new ArrayList<Attendance>();
		// strftime reformats the date as MM/DD/YYYY HH:MM:SS for the unsynced list. Only rows
		// whose flag equals 0 match. A NULL flag fails both this test and the <> 0 test below, so
		// such rows appear only in the full list.
		String query = "select rowid,Stateid,PaperCode,SubjectCode,ExamNumber, "
				+ "strftime('%m/%d/%Y %H:%M:%S',logdate)  as Logdate,"
				+ " CentreCode,IsServerSynched from Attendance where IsServerSynched =0";
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				Attendance attendance = new Attendance(cursor.getLong(cursor
						.getColumnIndex("rowid")), cursor.getString(cursor
						.getColumnIndex("Stateid")), cursor.getString(cursor
						.getColumnIndex("PaperCode")), cursor.getString(cursor
						.getColumnIndex("SubjectCode")), cursor.getString(cursor
						.getColumnIndex("ExamNumber")), cursor.getString(cursor
						.getColumnIndex("Logdate")), cursor.getInt(cursor
						.getColumnIndex("IsServerSynched")), cursor
						.getString(cursor.getColumnIndex("CentreCode")));

				attendances.add(attendance);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return attendances;
	}

	public List<Attendance> getAttendanceSynchList() {

		List<Attendance> attendances = new ArrayList<Attendance>();
		// This uses the same column list and date format as the unsynced query, but keeps rows
		// whose flag is not 0, such as the 1 written by flagSynchItem.
		String query = "select rowid,Stateid,PaperCode,SubjectCode,ExamNumber, "
				+ "strftime('%m/%d/%Y %H:%M:%S',logdate)  as Logdate,"
				+ " CentreCode,IsServerSynched from Attendance where IsServerSynched <> 0";

		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				Attendance attendance = new Attendance(cursor.getLong(cursor
						.getColumnIndex("rowid")), cursor.getString(cursor
						.getColumnIndex("Stateid")), cursor.getString(cursor
						.getColumnIndex("PaperCode")), cursor.getString(cursor
						.getColumnIndex("SubjectCode")), cursor.getString(cursor
						.getColumnIndex("ExamNumber")), cursor.getString(cursor
						.getColumnIndex("Logdate")), cursor.getInt(cursor
						.getColumnIndex("IsServerSynched")), cursor
						.getString(cursor.getColumnIndex("CentreCode")));

				attendances.add(attendance);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return attendances;
	}

	/**
	 * Flag an Attendances records as synched
	 * 
	 * @param rowid
	 */
	public boolean flagSynchItem(long rowid) {
		// The result starts as true and becomes false when no row changed or the update threw. For
		// example, a rowid that does not exist updates 0 rows and returns false.
		boolean result = true;
		ContentValues content = new ContentValues();
		content.put("IsServerSynched", 1);
		try {
			// rowid is a long concatenated straight into the where clause. update returns the
			// number of rows it changed.
			if (db.update("Attendance", content, "rowid =" + rowid, null) <= 0) {
				result = false;
			}
		} catch (Exception e) {

			// The handle is closed only on failure. After a success it stays open, so several rows
			// can be flagged through one instance.
			db.close();
			Log.e(TAG, e.getMessage(), e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Flag a Malpractice record as synched
	 * 
	 * @param rowid
	 */
	public boolean flagSynchItem3(long rowid) {
		boolean result = true;
		ContentValues content = new ContentValues();
		// Malpractice rows use the IsSync column, not IsServerSynched, and the same 1 marks them
		// as sent.
		content.put("IsSync", 1);
		try {
			if (db.update("Malpractice", content, "rowid =" + rowid, null) <= 0) {
				result = false;
			}
		} catch (Exception e) {

			db.close();
			Log.e(TAG, e.getMessage(), e);
			result = false;
		}
		return result;
	}

	/**
	 * Inserts an Attendance record unless one already exists for the
	 * subject and exam number
	 * 
	 * @param attendance
	 * @return the new row id, or 0 if nothing was inserted
	 */
	public long markAttendance(Attendance attendance) {
		// The result stays 0 when an attendance already exists for this subject and exam number,
		// or when the insert throws.
		long rowid = 0;
		// The duplicate check uses SubjectCode and ExamNumber only. getAttendant leaves db open so
		// the insert below can still run.
		Attendance atten = getAttendant(attendance.getSubjectCode(),
				attendance.getExamnumber());
		if (atten == null) {
			ContentValues content = new ContentValues();
			content.put("Stateid", attendance.getStateid());
			content.put("SubjectCode", attendance.getSubjectCode());
			content.put("ExamNumber", attendance.getExamnumber());
			// Logdate comes from the caller's object here. markAttendance2 instead lets SQLite
			// stamp the current time.
			content.put("Logdate", attendance.getLogdate());
			content.put("CentreCode", attendance.getCentercode());

			try {
				// insertOrThrow throws on a constraint failure instead of returning -1. The catch
				// logs the error, and rowid keeps its 0.
				rowid = db.insertOrThrow("Attendance", null, content);
			} catch (Exception e) {
				db.close();
				Log.e(TAG, e.getMessage(), e);
			}
			// This close runs after both success and failure. When a duplicate is found, db is
			// left open.
			db.close();
		}
		return rowid;
	}

	/**
	 * Mark attendance of a candidate
	 * 
	 * @param attendance
	 *            Attendance Object
	 * @param subjects
	 *            subjects used to check the registration
	 * @param subjectcode
	 *            the exam subject code
	 */
	public void markAttendance2(Attendance attendance,
			ArrayList<Subject> subjects, String subjectcode) {

		// Registration is worked out before the duplicate check and stored as the text
		// "Registered" or "Not Registered", not as a number.
		boolean isRegistered = attendance.isSubjectRegistered(subjects, subjectcode);
		String registrationStatus = (isRegistered == true) ? "Registered"
				: "Not Registered";
		Attendance atten = getAttendant(attendance.getSubjectCode(),
				attendance.getExamnumber());
		if (atten == null) {
			// datetime('NOW') in SQLite yields the current UTC time as YYYY-MM-DD HH:MM:SS. The
			// six placeholders are filled in order from the array below.
			String query = "insert into Attendance "
					+ "(Stateid,SubjectCode,ExamNumber,IsSubjectRegistered,"
					+ "CentreCode,PaperCode,Logdate) values(?, ?, ?, ?, ?,?,datetime('NOW'))";

			db.execSQL(query, new String[] { attendance.getStateid(),
					attendance.getSubjectCode(), attendance.getExamnumber(),
					registrationStatus, attendance.getCentercode(),
					attendance.getPaperCode() });
			// Only the insert path closes the handle. A duplicate leaves it open and writes
			// nothing.
			db.close();
		}
	}

	/**
	 * Gets an attendance with specified subject code and exam number
	 * 
	 * @param subjectcode
	 * @param examNum
	 * 
	 * @return Attendance atten
	 */
	private Attendance getAttendant(String subjectcode, String examNum) {
		Attendance atten = null;
		// Logdate is read as stored, without reformatting, because this row is used only to test
		// for existence.
		String query = "select rowid,Stateid,PaperCode,SubjectCode,ExamNumber,Logdate,"
				+ "IsServerSynched,CentreCode from Attendance where SubjectCode = ?"
				+ " and ExamNumber = ?";
		Cursor cursor = db.rawQuery(query, new String[] { subjectcode, examNum });
		if (cursor.moveToFirst()) {
			do {
				atten = new Attendance(cursor.getLong(cursor
						.getColumnIndex("rowid")), cursor.getString(cursor
						.getColumnIndex("Stateid")), cursor.getString(cursor
						.getColumnIndex("PaperCode")), cursor.getString(cursor
						.getColumnIndex("SubjectCode")), cursor.getString(cursor
						.getColumnIndex("ExamNumber")), cursor.getString(cursor
						.getColumnIndex("Logdate")), cursor.getInt(cursor
						.getColumnIndex("IsServerSynched")), cursor
						.getString(cursor.getColumnIndex("CentreCode")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		// The handle is deliberately not closed here, because both markAttendance variants still
		// need it for their insert.
		return atten;
	}

	
	/**
	 * Returns the last synch date.
	 * 
	 * @return String : the last synch date.
	 */
	public String GetLastSynchedDate() {
		// This stays an empty string when LastSynchDate has no rows. With several rows, the last
		// one read wins.
		String SyncDate = "";
		String query = "select SyncDate from LastSynchDate";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				SyncDate = cursor.getString(cursor
						.getColumnIndex("SyncDate"));
			} while (cursor.moveToNext());
		}
		cursor.close();
		// db stays open, so SaveCurrentSyncDate can be called on the same instance afterwards.
		return SyncDate;
	}

	/**
	 * Saves the last synched date.
	 * 
	 * @param SyncDate
	 *            the Sync date
	 */
	public void SaveCurrentSyncDate(String SyncDate) {
		Log.d(TAG, "Updating last synced value : " + SyncDate);
		// With no where clause, every row of LastSynchDate is set. An empty table stores nothing
		// and raises no error.
		String query = "update LastSynchDate set SyncDate = ?";
		db.execSQL(query, new Object[] { SyncDate });

		db.close();
	}

	
	/**
	 * Gets a candidates image from the db.
	 * 
	 * @param id
	 *            id of the picture record
	 * 
	 * @return byte[] profileimage
	 */
	public byte[] getCandidatixFromDb(int id) {
		// The int id is concatenated into the SQL. The method returns null when no CandidatePix
		// row has that id.
		String query = "select Pix from CandidatePix where id =" + id;
		byte[] pix = null;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				pix = cursor.getBlob(cursor.getColumnIndex("Pix"));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return pix;
	}
	
	/**
	 * Saves Malpractice Entry
	 * @return 1 if inserted, otherwise 0
	 */
	public int saveMalpractice(Malpractice data){
		int inserted = 1;
		// Loggeddate is stamped with the UTC time and IsSync starts at 0, so getMalpractice will
		// return the row until flagSynchItem3 marks it.
		String sql = "insert into Malpractice (Examno,Offence,Invigilator,Detail" +
					 ",Centercode,EvidencePixUrl,PaperCode,Loggeddate,IsSync) values(?,?,?,?,?,?,?,datetime('NOW'),0)";
		SQLiteStatement insertstmt = db.compileStatement(sql);
        insertstmt.clearBindings();
        // SQLiteStatement.bindString throws IllegalArgumentException for null. All seven fields of
        // data must therefore be non-null before saving.
        insertstmt.bindString(1,data.getExamnum());//Examno
        insertstmt.bindString(2,data.getOffence()); //Offence
        insertstmt.bindString(3,data.getIngilator());// Invigilator
        insertstmt.bindString(4, data.getDetails());//detail
        insertstmt.bindString(5, data.getCentercode());//centercode
        insertstmt.bindString(6, data.getEvidencePixUrl());//EvidencePixUrl
        insertstmt.bindString(7, data.getPaperCode());//papercode
        // executeInsert returns the new row id, or -1 if the insert failed.
        long res = insertstmt.executeInsert();
        insertstmt.close();
        db.close();
        // The evidence bytes are written after the handle closes and whatever the insert result.
        // The file name is the EvidencePixUrl value stored in the row.
        SaveFileToMalpracticeFolder(data.getEvidencePixUrl(), data.getEvidence());
        // Any non-positive row id maps to 0. Otherwise the method returns 1, not the row id
        // itself.
        return (res <=0)?0:inserted;
	}
	
	
	public List<Offence> getOffences(){
		List<Offence> offences = new ArrayList<Offence>();
		String  query = "select * from offence";
		
		Cursor cursor = db.rawQuery(query, null);
		
		// The offence placeholder uses the label "-select-", unlike the "-select item-" label used
		// by the other lists.
		Offence  offencex = new Offence();
		offencex.setCode("-1");
		offencex.setOffenceType("-select-");
		offences.add(offencex);
		if(cursor.moveToFirst()){
			do {
				Offence offence = new Offence();
				// The table's name and code columns map to the offence type and code fields.
				offence.setOffenceType(cursor.getString(cursor.getColumnIndex("name")));
				offence.setCode(cursor.getString(cursor.getColumnIndex("code")));
				offences.add(offence);
			} while (cursor.moveToNext());
		}
		
		
		cursor.close();
		db.close();
		return offences;
	}
	
	public String getHallCode(String code){
		String hallcode = null;
		// Both sides are trimmed for the match. The stored value is returned as it is, untrimmed,
		// or null when no centre has that code.
		String  query = "select centreCode from centre where trim(centreCode) = ?";
		
		Cursor cursor = db.rawQuery(query, new String[] { code.trim() });
		
		if(cursor.moveToFirst()){
			do {
				hallcode = cursor.getString(cursor.getColumnIndex("CentreCode"));
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return hallcode;
	}
	
	/**
	 * Loads every malpractice row not yet synced, and attaches each row's evidence image as Base64
	 * text.
	 */
	public List<Malpractice> getMalpractice(int nos) throws IOException{
		List<Malpractice> malpractices = new ArrayList<Malpractice>();
		String query = "select rowid,Examno, PaperCode, Invigilator,Detail,Offence,EvidencePixUrl,Centercode,IsSync," +
				" strftime('%m/%d/%Y %H:%M:%S',Loggeddate)  as Logdate from Malpractice where IsSync =0";
		
		Cursor cursor = db.rawQuery(query, null);
		if(cursor.moveToFirst()){
			do{
				Malpractice malpractice =  new Malpractice();
				malpractice.setId(cursor.getLong(cursor.getColumnIndex("rowid")));
				malpractice.setExamnum(cursor.getString(cursor.getColumnIndex("Examno")));
				malpractice.setPaperCode(cursor.getString(cursor.getColumnIndex("PaperCode")));
				malpractice.setDetails(cursor.getString(cursor.getColumnIndex("Detail")));
				malpractice.setIngilator(cursor.getString(cursor.getColumnIndex("Invigilator")));
				malpractice.setOffence(cursor.getString(cursor.getColumnIndex("Offence")));
				malpractice.setCentercode(cursor.getString(cursor.getColumnIndex("Centercode")));
				malpractice.setEvidencePixUrl(cursor.getString(cursor.getColumnIndex("EvidencePixUrl")));
				malpractice.setLoggedate(cursor.getString(cursor.getColumnIndex("Logdate")));
				malpractice.setIsSync(cursor.getInt(cursor.getColumnIndex("IsSync")));
				// The evidence file is read only when its name is non-null and not blank.
				// Otherwise EvidenceString64 is left unset.
				if((malpractice.getEvidencePixUrl() !=null) && !malpractice.getEvidencePixUrl().trim().isEmpty()){
					String base64;
					try {
						base64 = getMalpracticeEvidenceAsString64(malpractice.getEvidencePixUrl());
					} catch (IOException e) {
						// On a read failure, the cursor and handle are closed before the exception
						// is rethrown. Rows gathered so far are dropped.
						cursor.close();
						db.close();
						throw e;
					}
					
					// This can be null when NueroFleetUtil.fileToByteArray returns null for the
					// file.
					malpractice.setEvidenceString64(base64);
				}
				
				malpractices.add(malpractice);				
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return malpractices;
	}
	
	private void SaveFileToMalpracticeFolder(String filename,byte[] file){
		File filePath = DbFileManager.getMalpracticeFolder();
		// The full path is the malpractice folder's absolute path, then the platform separator,
		// then the stored file name. The same rule is used for reading.
		String path = filePath.getAbsolutePath() + File.separator + filename;
		NueroFleetUtil.bytearraytoFile(path, file);
	}
	
	private String getMalpracticeEvidenceAsString64(String filename) throws IOException{
		String string64 = null;
		File filePath = DbFileManager.getMalpracticeFolder();
		String path = filePath.getAbsolutePath() + File.separator + filename;		
		byte[] bytearray =  NueroFleetUtil.fileToByteArray(path);
		if(bytearray != null){
			 // NO_WRAP produces one line with no line breaks. A null byte array leaves the result
			 // null.
			 string64 =  Base64.encodeToString(bytearray, Base64.NO_WRAP);
		}
		return string64;
	}
	
	public boolean saveDeviceTracker(DeviceTracker devTrac){
		boolean result = true;
		// Nine placeholders, bound in column order below. The tracker's flag fields are bound as
		// integers and the rest as text.
		String sql = "insert into DeviceTracker (DeviceId,IsDbAvail,IsAppInstalled,AppInstalledDate,DbAvailDate,Client,Version," +
					 "SerialNumber,DbVersion) values (?,?,?,?,?,?,?,?,?)";
		SQLiteStatement insertstmt = db.compileStatement(sql);
        
		insertstmt.clearBindings();
        // bindString throws IllegalArgumentException on null, so every string getter used here
        // must return a value.
        insertstmt.bindString(1,devTrac.getDeviceid());//DeviceId
        insertstmt.bindLong(2, devTrac.getIsDbAvail()); //IsDbAvail
        insertstmt.bindLong(3,devTrac.getIsAppInstalled());//Isappinstalled
        insertstmt.bindString(4,devTrac.getAppInstalledDate()); //appinstalleddate
        insertstmt.bindString(5, devTrac.getDbAvailDate());//DbAvailDate
        insertstmt.bindString(6, devTrac.getClient());//Client
        insertstmt.bindString(7, devTrac.getAppversion());//Version
        insertstmt.bindString(8, devTrac.getDeviceSerialNo());//SerialNumber
        insertstmt.bindString(9, devTrac.getDbversion());//Dbversion
        
        try{
        	// A result of -1 from executeInsert becomes false. A thrown error also closes the
        	// handle and returns false.
        	if (insertstmt.executeInsert() <=0){
        		result = false;
        	}
        }catch(Exception e){
        	db.close();
			Log.e(TAG, e.getMessage(), e);
			result = false;
		}
        // The statement is always closed, but db stays open after a successful insert.
        insertstmt.close();
		
        return result;
	}
	
	public DeviceTracker getDeviceTracker(){
		DeviceTracker devtrack = null;
		// Only the row with rowid 1 is read. The method returns null if that row does not exist.
		String sql = "select * from DeviceTracker where rowid =1 ";
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			do{
				devtrack = new DeviceTracker();
				devtrack.setDeviceid(cursor.getString(cursor.getColumnIndex("DeviceId")));
				devtrack.setIsDbAvail(cursor.getLong(cursor.getColumnIndex("IsDbAvail")));
				devtrack.setIsAppInstalled(cursor.getLong(cursor.getColumnIndex("IsAppInstalled")));
				devtrack.setAppInstalledDate(cursor.getString(cursor.getColumnIndex("AppInstalledDate")));
				devtrack.setDbAvailDate(cursor.getString(cursor.getColumnIndex("DbAvailDate")));
				devtrack.setClient(cursor.getString(cursor.getColumnIndex("Client")));
				devtrack.setAppversion(cursor.getString(cursor.getColumnIndex("Version")));
				devtrack.setDeviceSerialNo(cursor.getString(cursor.getColumnIndex("SerialNumber")));
				devtrack.setDbversion(cursor.getString(cursor.getColumnIndex("DbVersion")));
			}while(cursor.moveToNext());
		}
		// The handle is left open, so updateDeviceTracker can follow on the same instance.
		cursor.close();
		return devtrack;
	}
	
	public boolean updateDeviceTracker(DeviceTracker devTrac){
		// IsDbAvail, DbAvailDate and DbVersion are not put into the update, so those columns keep
		// their stored values.
		boolean result = false;
		ContentValues content = new ContentValues();
		content.put("DeviceId", devTrac.getDeviceid());
		content.put("IsAppInstalled", devTrac.getIsAppInstalled());
		content.put("AppInstalledDate", devTrac.getAppInstalledDate());
		content.put("Client", devTrac.getClient());
		content.put("Version", devTrac.getAppversion());
		content.put("SerialNumber", devTrac.getDeviceSerialNo());
		
		try{
        	// The update targets rowid 1 only. It returns false when that row is missing or the
        	// update throws, and the handle is closed only on a throw.
        	if (db.update("DeviceTracker", content, "rowid =1", null) > 0){
        		result = true;
        	}
        }catch(Exception e){
        	db.close();
			Log.e(TAG, e.getMessage(), e);
		}
		return result;
	}
	
	
}

package com.selvelin.services;

import static com.selvelin.dbcontoller.CredenceFleetOpenHelperTest.helper;
import static com.selvelin.dbcontoller.CredenceFleetOpenHelperTest.malpractice;
import static com.selvelin.dbcontoller.CredenceFleetOpenHelperTest.tracker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.selvelin.dbcontoller.SdCard;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AttendanceExportServiceTest {

	static final String START = "2000-01-01 00:00:00";

	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	HttpServer server;
	// The paths and bodies of the requests that the server took, filled on its thread
	final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
	final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
	int status = 200;
	TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws IOException {
		SdCard.prepare(sdcard.getRoot());
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			paths.add(exchange.getRequestURI().getPath());
			bodies.add(body);
			// One taken for each record, each a flat JSON object
			byte[] answer = ("{\"Message\": " + (body.split("\\{", -1).length - 1) + "}").getBytes();
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The tasks run where they are started, so each test sees them finished
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		TimeZone.setDefault(zone);
	}

	/** Starts the service as Android does and hands it out as a bound screen gets it. */
	static AttendanceExportService bind() {
		AttendanceExportService service = Robolectric.buildService(AttendanceExportService.class).create().get();
		// The tests run the tasks themselves, not on the attendance timer
		service.timer.cancel();
		return ((AttendanceExportService.LocalAttSrvBinder) service.onBind(new Intent())).getService();
	}

	static void addAttendance(int rows) {
		SQLiteDatabase db = SdCard.open();
		for (int i = 0; i < rows; i++) {
			db.execSQL("insert into Attendance (Stateid,PaperCode,SubjectCode,ExamNumber,Logdate,CentreCode)"
					+ " values (?,?,?,?,?,?)", new Object[] { "25", "ENG1", "ENG", "2501" + (100 + i), "2026-12-17 10:30:00", "2501" });
		}
		db.close();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void attendanceIsSentInBatchesOfTenFlaggedAndTotalled() throws Exception {
		addAttendance(23);
		bind().doAttendanceMigrationTask();
		idle();

		assertEquals(3, bodies.size());
		assertEquals("/AttendnceSynchService/SynchAttendanceList", paths.get(0));
		assertEquals(10, new JSONArray(bodies.get(1)).length());
		assertEquals(3, new JSONArray(bodies.get(2)).length());
		JSONObject first = new JSONArray(bodies.get(0)).getJSONObject(0);
		assertEquals("2501100", first.getString("ExamNumber"));
		assertEquals("12/17/2026 10:30:00", first.getString("Logdate"));
		assertEquals("2501", first.getString("CentreCode"));
		assertTrue(helper().getAttendanceNonSynchList().isEmpty());
		assertNotEquals(START, helper().GetLastSynchedDate());
		assertEquals("23 Attendance record(s) has been sent to remote server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noAnswerStopsTheAttendanceSyncWithNothingFlagged() {
		addAttendance(2);
		status = 500;
		bind().doAttendanceMigrationTask();
		idle();

		assertEquals(1, bodies.size());
		assertEquals(2, helper().getAttendanceNonSynchList().size());
		assertEquals(START, helper().GetLastSynchedDate());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void malpracticeIsSentWithItsEvidenceAndFlagged() throws Exception {
		helper().saveMalpractice(malpractice());

		bind().doAttendanceMalpracticeTask();
		idle();

		assertEquals("/AttendnceSynchService/SynchMalpracticeList", paths.get(0));
		JSONObject sent = new JSONArray(bodies.get(0)).getJSONObject(0);
		assertEquals("2501001", sent.getString("Examno"));
		assertEquals("Mr Obi", sent.getString("Invigilator"));
		assertEquals("AQID", sent.getString("Evidence"));
		assertTrue(helper().getMalpractice(0).isEmpty());
		assertEquals("1 Malpractice record(s) has been sent to remote server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceTrackerPostsRowOne() throws Exception {
		helper().saveDeviceTracker(tracker());

		bind().doDeviceTrackerTask();
		idle();

		assertEquals("/BiometricDeviceTracker/SynchDeviceDetail", paths.get(0));
		JSONObject sent = new JSONObject(bodies.get(0));
		assertEquals("356938035643809", sent.getString("DeviceId"));
		assertEquals("SN1", sent.getString("SerialNumber"));
		assertEquals(1, sent.getLong("IsDbAvail"));
	}

	@Test
	public void attendanceTimerIsScheduledOnlyInItsWindowAfterTwelveHours() {
		assertTrue(scheduledAt(12, START));
		assertFalse(scheduledAt(16, START));
		assertFalse(scheduledAt(12, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
	}

	/** Whether a service started when the local hour is hour, after a last sync at lastSync, schedules the attendance task. */
	boolean scheduledAt(int hour, String lastSync) {
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + Math.floorMod(hour - utcHour, 24)));
		SQLiteDatabase db = SdCard.open();
		db.execSQL("update LastSynchDate set SyncDate = ?", new Object[] { lastSync });
		db.close();
		AttendanceExportService service = Robolectric.buildService(AttendanceExportService.class).create().get();
		// A task that was never scheduled can't be cancelled
		boolean scheduled = service.timerTask.cancel();
		service.timer.cancel();
		return scheduled;
	}
}

/*
 * Runs AttendanceExportService's sync tasks end to end against a local HTTPS server. The server is
 * reached through a small CONNECT proxy, so each HTTPS request made in the JVM ends at this
 * server. setUp prepares the SD card database, a self-made certificate for the sync hosts trusted
 * by default HTTPS connections, the server and the proxy, and makes AsyncTasks run on the calling
 * thread. Each test adds rows, runs one task, drains the main looper and checks the recorded
 * requests, the sync flags in the database and the toasts.
 */
package com.selvelin.services;

import static com.selvelin.dbcontoller.CredenceFleetOpenHelperTest.helper;
import static com.selvelin.dbcontoller.CredenceFleetOpenHelperTest.malpractice;
import static com.selvelin.dbcontoller.CredenceFleetOpenHelperTest.tracker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.selvelin.dbcontoller.SdCard;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class AttendanceExportServiceTest {

	/**
	 * The last-sync date that a fresh database reports through GetLastSynchedDate; a failed sync
	 * must leave it unchanged.
	 */
	static final String START = "2000-01-01 00:00:00";

	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	/**
	 * Static and made once, so every later test reuses the context built from the first test's key
	 * store.
	 */
	static SSLContext tls;
	HttpsServer server;
	ServerSocket proxy;
	// The paths and bodies of the requests that the server took, filled on its thread
	final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
	final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The status that every answer carries; a test sets 500 to make each post fail.
	 */
	int status = 200;
	// The Message that the server answers, when not the number of records
	Integer message;
	/**
	 * Saved so that tearDown can undo the default-zone change scheduledAt makes.
	 */
	TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		SdCard.prepare(sdcard.getRoot());
		if (tls == null)
			tls = tls(new File(sdcard.getRoot(), "sync.p12"));
		// Port 0 picks a free port, and the proxy reads it back from getAddress.
		server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			paths.add(exchange.getRequestURI().getPath());
			bodies.add(body);
			// One taken for each record, each a flat JSON object
			byte[] answer = ("{\"Message\": " + (message != null ? message : body.split("\\{", -1).length - 1) + "}").getBytes();
			// With no message set, a body [{...},{...},{...}] splits on { into four parts, so the
			// answer is {"Message": 3}.
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		// Lets HttpsURLConnection instances made without their own factory accept the server's
		// self-made certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(this::tunnel).start();
		// Sends each HTTPS connection in the JVM through the proxy, which ignores the host that
		// was asked for.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		// The tasks run where they are started, so each test sees them finished
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() throws IOException {
		server.stop(0);
		proxy.close();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		TimeZone.setDefault(zone);
	}

	/** A key and trust for the sync services' hosts, as their certificate names them. */
	static SSLContext tls(File store) throws Exception {
		char[] password = "changeit".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storepass", "changeit", "-alias", "sync", "-keyalg", "EC",
				"-dname", "CN=attendance-sync.example", "-ext", "SAN=dns:attendance-sync.example,dns:device-tracker.example")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return tls;
	}

	/** The proxy: HTTPS asks it with CONNECT for a tunnel, which it joins to the server. */
	void tunnel() {
		try {
			while (true) {
				// Each accepted connection becomes one tunnel; the loop ends when tearDown closes
				// the proxy and accept throws.
				Socket client = proxy.accept();
				// The client sends nothing more until the tunnel is answered
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Reads past the CONNECT line and its headers up to the blank line; the host and
				// port they name are not used.
				while (!request.readLine().isEmpty()) {
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				// Each tunnel opens a new connection to the server, so the TLS handshake happens
				// between the client and the server.
				Socket target = new Socket("localhost", server.getAddress().getPort());
				// Two one-way pipes form the tunnel, and the TLS bytes pass through them unread.
				pipe(client, target);
				pipe(target, client);
			}
		} catch (IOException closed) {
		}
	}

	static void pipe(Socket from, Socket to) {
		Thread thread = new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
				// Half-closing marks the end of this direction while the reverse one can still
				// flow.
				to.shutdownOutput();
			} catch (IOException closed) {
			}
		});
		// Daemon threads, so a pipe still blocked on a read does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts the service as Android does and hands it out as a bound screen gets it. */
	static AttendanceExportService bind() {
		// create runs onCreate, which schedules the attendance timer that the next line stops.
		AttendanceExportService service = Robolectric.buildService(AttendanceExportService.class).create().get();
		// The tests run the tasks themselves, not on the attendance timer
		service.timer.cancel();
		// The binder that onBind returns is a LocalAttSrvBinder, and its getService returns the
		// service itself.
		return ((AttendanceExportService.LocalAttSrvBinder) service.onBind(new Intent())).getService();
	}

	static void addAttendance(int rows) {
		SQLiteDatabase db = SdCard.open();
		for (int i = 0; i < rows; i++) {
			// Exam numbers run 2501100, 2501101 and so on, one per row, with the log date in its
			// stored form.
			db.execSQL("insert into Attendance (Stateid,PaperCode,SubjectCode,ExamNumber,Logdate,CentreCode)"
					+ " values (?,?,?,?,?,?)", new Object[] { "25", "ENG1", "ENG", "2501" + (100 + i), "2026-12-17 10:30:00", "2501" });
		}
		db.close();
	}

	static void idle() {
		// Runs what the tasks posted to the main thread, such as their toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void attendanceIsSentInBatchesOfTenFlaggedAndTotalled() throws Exception {
		addAttendance(23);
		bind().doAttendanceMigrationTask();
		idle();

		// 23 rows go out in three posts of 10, 10 and 3; each answer's Message counts its records,
		// and the toast reports the total of 23.
		assertEquals(3, bodies.size());
		assertEquals("/AttendnceSynchService/SynchAttendanceList", paths.get(0));
		assertEquals(10, new JSONArray(bodies.get(1)).length());
		assertEquals(3, new JSONArray(bodies.get(2)).length());
		JSONObject first = new JSONArray(bodies.get(0)).getJSONObject(0);
		assertEquals("2501100", first.getString("ExamNumber"));
		assertEquals("12/17/2026 10:30:00", first.getString("Logdate"));
		assertEquals("2501", first.getString("CentreCode"));
		// After success every row is flagged, and the last-sync date has moved off START.
		assertTrue(helper().getAttendanceNonSynchList().isEmpty());
		assertNotEquals(START, helper().GetLastSynchedDate());
		assertEquals("23 Attendance record(s) has been sent to remote server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noAnswerStopsTheAttendanceSyncWithNothingFlagged() {
		addAttendance(2);
		// Every post fails, so the sync stops after the first request: the two rows stay
		// unflagged, the date stays START and no toast is shown.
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
		// The sent record is flagged, so the unsynched list is then empty.
		assertTrue(helper().getMalpractice(0).isEmpty());
		assertEquals("1 Malpractice record(s) has been sent to remote server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void malpracticeNotTakenIsToldFromTheWorkerThreadAndAllBatchesAreSent() throws Exception {
		for (int i = 0; i < 11; i++)
			helper().saveMalpractice(malpractice());
		// Every answer says that 0 records were taken.
		message = 0;

		AttendanceExportService service = bind();
		// As on Android, where the task runs on a worker thread that has no looper
		Thread worker = new Thread(service::doAttendanceMalpracticeTask);
		worker.start();
		worker.join();
		idle();

		// 11 records make two posts, 10 and 1, and both are sent even though the first was
		// refused; none is flagged, three toasts appear, and the last gives a total of 0.
		assertEquals(2, bodies.size());
		assertEquals(11, helper().getMalpractice(0).size());
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("0 Malpractice record(s) has been sent to remote server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceTrackerPostsRowOne() throws Exception {
		// The task reads this saved row and posts it as a single JSON object.
		helper().saveDeviceTracker(tracker());

		bind().doDeviceTrackerTask();
		idle();

		assertEquals("/BiometricDeviceTracker/SynchDeviceDetail", paths.get(0));
		JSONObject sent = new JSONObject(bodies.get(0));
		assertEquals("356938035643809", sent.getString("DeviceId"));
		assertEquals("SN1", sent.getString("SerialNumber"));
		// The flag arrives as a JSON number.
		assertEquals(1, sent.getLong("IsDbAvail"));
	}

	@Test
	public void attendanceTimerIsScheduledOnlyInItsWindowAfterTwelveHours() {
		// Scheduled at local hour 12 after an old last sync; not at hour 16; and not at hour 12
		// when the last sync is just now, which is within twelve hours.
		assertTrue(scheduledAt(12, START));
		assertFalse(scheduledAt(16, START));
		assertFalse(scheduledAt(12, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
	}

	@Test
	public void destroyCancelsTheTimers() {
		ServiceController<AttendanceExportService> controller = Robolectric.buildService(AttendanceExportService.class).create();
		AttendanceExportService service = controller.get();
		// Starts the device tracker timer, so that both timers exist before destroy.
		service.startDeviceTrackerTimer();
		controller.destroy();

		// A cancelled Timer refuses new tasks with IllegalStateException, which shows that destroy
		// cancelled both.
		assertThrows(IllegalStateException.class, () -> service.timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
		assertThrows(IllegalStateException.class, () -> service.deviceTrackerTimer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	/** Whether a service started when the local hour is hour, after a last sync at lastSync, schedules the attendance task. */
	boolean scheduledAt(int hour, String lastSync) {
		// Picks the GMT offset that makes the local hour equal to hour right now. For example, at
		// 09 UTC, hour 12 gives GMT+3 and hour 5 gives GMT+20; floorMod keeps the offset in 0 to
		// 23.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + Math.floorMod(hour - utcHour, 24)));
		SQLiteDatabase db = SdCard.open();
		// The service reads this last-sync date when it is created.
		db.execSQL("update LastSynchDate set SyncDate = ?", new Object[] { lastSync });
		db.close();
		AttendanceExportService service = Robolectric.buildService(AttendanceExportService.class).create().get();
		// A task that was never scheduled can't be cancelled
		boolean scheduled = service.timerTask.cancel();
		// Stops the timer so that its thread does not outlive this check.
		service.timer.cancel();
		return scheduled;
	}
}

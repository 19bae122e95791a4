/*
 * Turns attendance, malpractice and device-tracker data into JSON and posts it over HTTP. Each
 * public method builds its body and then calls post, which sends the request and parses the reply:
 * a JSON array of flat objects for the two lists, and a single object for the tracker. Every
 * failure ends as a logged error and a null result, whether it comes from building the JSON, from
 * the network or from a non-2xx status. Callers cannot tell these cases apart and should treat
 * null as not sent.
 */
package com.selvelin.services;

import android.content.Context;
import android.util.Log;

import com.selvelin.dbcontoller.Attendance;
import com.selvelin.dbcontoller.DeviceTracker;
import com.selvelin.dbcontoller.Malpractice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Posts the device's records as JSON to the remote sync services. Keys are named as the columns
 * of the records' tables. Each post returns the service's answer, such as {"Message": 10}, or
 * null when there is none.
 */
public class WebServiceUtil {

	private static final String TAG = WebServiceUtil.class.getSimpleName();

	/**
	 * An empty list still makes a request, with the body [].
	 */
	public static JSONObject postAttendanceToWebService(Context context, String url, List<Attendance> attendances) {
		try {
			JSONArray records = new JSONArray();
			for (Attendance attendance : attendances) {
				JSONObject record = new JSONObject();
				record.put("Stateid", attendance.getStateid());
				record.put("PaperCode", attendance.getPaperCode());
				record.put("SubjectCode", attendance.getSubjectCode());
				record.put("ExamNumber", attendance.getExamnumber());
				// Sent just as getLogdate returns it; the tests read it as 12/17/2026 10:30:00 for
				// a stored 2026-12-17 10:30:00.
				record.put("Logdate", attendance.getLogdate());
				record.put("CentreCode", attendance.getCentercode());
				records.put(record);
			}
			return post(url, records.toString());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static JSONObject postMalpracticeToWebService(Context context, String url, List<Malpractice> malpractices) {
		try {
			JSONArray records = new JSONArray();
			for (Malpractice malpractice : malpractices) {
				JSONObject record = new JSONObject();
				// These spellings differ from the attendance keys: Examno, not ExamNumber, and
				// Centercode, not CentreCode.
				record.put("Examno", malpractice.getExamnum());
				record.put("Offence", malpractice.getOffence());
				record.put("Invigilator", malpractice.getIngilator());
				record.put("Detail", malpractice.getDetails());
				record.put("Centercode", malpractice.getCentercode());
				record.put("PaperCode", malpractice.getPaperCode());
				record.put("Loggeddate", malpractice.getLoggedate());
				record.put("EvidencePixUrl", malpractice.getEvidencePixUrl());
				// The evidence file's bytes as Base64 text; the bytes 1, 2, 3 are sent as AQID.
				record.put("Evidence", malpractice.getEvidenceString64());
				records.put(record);
			}
			return post(url, records.toString());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static JSONObject postDeviceTrackerToWebService(Context context, String url, DeviceTracker devTrac) {
		try {
			JSONObject record = new JSONObject();
			record.put("DeviceId", devTrac.getDeviceid());
			// Longs go in as JSON numbers, so a flag of 1 is sent as 1, not "1".
			record.put("IsDbAvail", devTrac.getIsDbAvail());
			record.put("IsAppInstalled", devTrac.getIsAppInstalled());
			record.put("AppInstalledDate", devTrac.getAppInstalledDate());
			record.put("DbAvailDate", devTrac.getDbAvailDate());
			record.put("Client", devTrac.getClient());
			record.put("Version", devTrac.getAppversion());
			record.put("SerialNumber", devTrac.getDeviceSerialNo());
			record.put("DbVersion", devTrac.getDbversion());
			return post(url, record.toString());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * POSTs the JSON body and returns the answer's body, or null when no 2xx answer holding a
	 * JSON object comes back.
	 */
	private static JSONObject post(String url, String json) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			// Enables the request body; getOutputStream below needs this.
			connection.setDoOutput(true);
			// A silent server makes each phase give up after 30 s, and the call then returns null
			// instead of hanging.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// The body must be fully written and the stream closed before getResponseCode, which
			// then waits for the status line.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// Any status outside 200 to 299 returns null before the body is read; the tests' 500
			// answer takes this path.
			if (status < 200 || status > 299) {
				Log.w(TAG, "HTTP " + status + " from " + url);
				return null;
			}
			// The reply is collected whole in 4 KB chunks and decoded as UTF-8 only at the end, so
			// a multi-byte character split across chunks stays intact.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
			}
			// A body that is not a JSON object, such as an array or empty text, throws
			// JSONException here and ends as null.
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} finally {
			// Runs on every path, including the early return; connection is null only when opening
			// the URL failed.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

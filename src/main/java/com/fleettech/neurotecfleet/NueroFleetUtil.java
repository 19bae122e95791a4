package com.fleettech.neurotecfleet;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class NueroFleetUtil {

	static final String TAG = NueroFleetUtil.class.getSimpleName();

	/**
	 * Writes the bytes to the file at path, replacing it. A failure is only logged.
	 */
	public static void bytearraytoFile(String path, byte[] bytes) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(bytes);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Reads the whole file at path.
	 */
	public static byte[] fileToByteArray(String path) throws IOException {
		File file = new File(path);
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		}
		return bytes;
	}
}

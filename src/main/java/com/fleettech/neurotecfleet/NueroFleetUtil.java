package com.fleettech.neurotecfleet;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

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
		return Files.readAllBytes(Paths.get(path));
	}
}

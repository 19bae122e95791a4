package com.selvelin.dbcontoller;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Does the provisioning's part for the tests and the start: the SD card, its folders and a
 * fulldb.db3 made from the schema that ships with the main code.
 */
public final class SdCard {

	/** Points the SD card at dir, makes its folders and, unless it is there, fulldb.db3. */
	public static File prepare(File dir) throws IOException {
		DbFileManager.externaldir2 = dir;
		DbFileManager.createInitizationFolders();
		File db = DbFileManager.dyanamicDbfile();
		if (!db.exists()) {
			createFromSchema(db);
		}
		return db;
	}

	/** A handle on fulldb.db3 for putting rows in and reading them back. */
	public static SQLiteDatabase open() {
		return SQLiteDatabase.openDatabase(DbFileManager.dyanamicDbfile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/** Makes a database at file from the schema file. */
	public static void createFromSchema(File file) throws IOException {
		file.getParentFile().mkdirs();
		String schema;
		try (InputStream in = SdCard.class.getResourceAsStream("/fulldb.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String statement : schema.split(";")) {
			if (!statement.trim().isEmpty()) {
				db.execSQL(statement);
			}
		}
		db.close();
	}
}

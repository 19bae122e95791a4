/*
 * Builds file paths for an app storage tree rooted at a fixed removable-storage path, creates that
 * tree, supplies the sync service endpoints and reads device identifiers. A singleton exists, but
 * every helper is static and shares only the two storage roots set when the class loads.
 * createInitizationFolders should run before anything is written, because the path getters only
 * build File objects and never check or create what they name. The database, template and passport
 * paths all hang off the same application folder on the removable root, while the default database
 * file sits under primary external storage instead.
 */
package com.selvelin.dbcontoller;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

public final class DbFileManager {
	
	/**
	 * Created lazily by getInstance; it holds no state of its own.
	 */
	static DbFileManager sInstance;
    static final String TAG = DbFileManager.class.getSimpleName();
	
	public final static String DATABASE_EXTENSION =".db3";
	public final static String CONFIG_FILE = "config.txt";
	public final static String APPLICATION_DATABASE_FOLDER="CredenceFleetApp";
	public final static String DATABASE_FOLDER="Databases";
	public final static String STUDENT_IMAGE_FOLDER = "StudentPassport";
	public final static String FINGERS_FOLDER= "FingerTempate";
	
	public final static String FINGERS_ANSI_FOLDER= "FingerTemplateANSI";
	public final static String MALPRACTICE_FOLDER="Malpractice";
	/**
	 * These codes choose the template folder in getFingerTemplateFolder(int); Attendance carries a
	 * matching type as the same kind of int.
	 */
	public final static int MATCHING_TYPE_CROSSMATCH = 1;

	public final static int MATCHING_TYPE_NEUROTECHNOLOGY = 2;

	static String seperator= File.separator;
	
	/**
	 * Read once, when the class loads.
	 */
	static File externaldir=Environment.getExternalStorageDirectory();
	/**
	 * Root for every folder and file getter except defaultDbfile; if this path is absent,
	 * createInitizationFolders creates nothing and returns false.
	 */
	static File externaldir2=new File("/storage/sdcard1");  
	private DbFileManager() {

	}

    public synchronized static DbFileManager getInstance() {
        if (sInstance == null) {
            sInstance = new DbFileManager();
        }
        return sInstance;
    }
	static String dbname,dbpath;
	
	/**
	 * Spells out its folder name instead of using APPLICATION_DATABASE_FOLDER, so changing that
	 * constant does not move this file.
	 */
	public static String defaultDbfile() {
		File extfolder = new File(Environment.getExternalStorageDirectory(),File.separator+"Android"+File.separator+"CredenceFleetApp");
		return extfolder.getAbsolutePath()+File.separator+"FleetBio2.db3";
	}

	/**
	 * The StateDetail call's return value is discarded; the result is fulldb.db3 inside
	 * getDatabaseFolder.
	 */
	public static File dyanamicDbfile() {
		
		StateDetail.getStateDetail("");
		return new File(getDatabaseFolder(),File.separator+"fulldb.db3");
	}

	/**
	 * Uses mkdir rather than mkdirs, so the application folder must be created before its
	 * subfolders and this order has to stay. The malpractice folder goes at the storage root, not
	 * under the application folder. Only the application folder decides success, so a failed
	 * subfolder is not reported.
	 */
	public static boolean createInitizationFolders() {
		boolean success =false;
		if (externaldir2.exists()) {
			// Create Folder
			File appfolder = new File(externaldir2, seperator + DbFileManager.APPLICATION_DATABASE_FOLDER);
			if (!appfolder.exists()) {
				appfolder.mkdir();
			}
			// Create DB folder
			File dbfolder = new File(externaldir2, seperator + DbFileManager.APPLICATION_DATABASE_FOLDER + seperator + DbFileManager.DATABASE_FOLDER);
			if (!dbfolder.exists()) {
				dbfolder.mkdir();
			}

			// Create Images folder
			File ppfolder = new File(externaldir2, seperator + DbFileManager.APPLICATION_DATABASE_FOLDER + seperator + DbFileManager.STUDENT_IMAGE_FOLDER);
			if (!ppfolder.exists()) {
				ppfolder.mkdir();
			}
			// Create Fingers template  folder
			File fingertempfolder = new File(externaldir2, seperator + DbFileManager.APPLICATION_DATABASE_FOLDER + seperator + DbFileManager.FINGERS_ANSI_FOLDER);
			if (!fingertempfolder.exists()) {
				fingertempfolder.mkdir();
			}
			
			// Create Malpractice folder
			File malpracticeFolder = new File(externaldir2, seperator + DbFileManager.MALPRACTICE_FOLDER);
			if (!malpracticeFolder.isDirectory()) {
				malpracticeFolder.mkdir();
			}
			
			success =appfolder.exists();
			
		}
		
		return success;
	}

	/**
	 * Reads the year in the default time zone; a clock reset to 1970 gives false, any year from
	 * 2015 on gives true.
	 */
	public static boolean CheckIfDeviceDateSet() {
		Calendar c = Calendar.getInstance(); 
		Log.d(TAG, "current device date : " + c.get(Calendar.YEAR));
		return (c.get(Calendar.YEAR)>=2015);
	    
	}
	
	
	
	public static File getDatabaseFolder() {
		return new File(externaldir2, seperator + APPLICATION_DATABASE_FOLDER + seperator+DATABASE_FOLDER+seperator);
	}

	/**
	 * Points into Databases/StudentPassport, a nested folder that createInitizationFolders does
	 * not make; for name "A12" the result ends in Databases/StudentPassport/A12.db3.
	 */
	public static String fetchDynamicPixDbfile(String name) {
		File pixfolder = new File(externaldir2, seperator + APPLICATION_DATABASE_FOLDER + seperator + DATABASE_FOLDER + seperator +STUDENT_IMAGE_FOLDER);
		return pixfolder.getAbsolutePath()+seperator+name+DATABASE_EXTENSION;
	}

	/**
	 * Gives the same folder that getFingerTemplateFolder(MATCHING_TYPE_NEUROTECHNOLOGY) returns.
	 */
	public static File getFingerTemplateFolder() {
		return new File(externaldir2, seperator + APPLICATION_DATABASE_FOLDER + seperator+FINGERS_FOLDER+seperator);
	}
	
	
	public static File getMalpracticeFolder(){
		//Malpractice folder sits at the root of the SD card
		return new File(externaldir2, seperator + MALPRACTICE_FOLDER+seperator);
	}


	/**
	 * Type 1 selects the ANSI template folder and type 2 selects FINGERS_FOLDER; any other value
	 * returns null, so callers must check.
	 */
	public static  File getFingerTemplateFolder(int MatchingType)
	{
		File fProvider = null;
		switch (MatchingType) {
			case MATCHING_TYPE_CROSSMATCH:
				fProvider = new File(externaldir2, seperator + APPLICATION_DATABASE_FOLDER + seperator+FINGERS_ANSI_FOLDER+seperator);
				Log.i(TAG, "Loading finger data for Crossmatch -" + fProvider.getPath());
				break;
			case MATCHING_TYPE_NEUROTECHNOLOGY:
				fProvider = new File(externaldir2, seperator + APPLICATION_DATABASE_FOLDER + seperator+FINGERS_FOLDER+seperator);
				Log.i(TAG, "Loading finger data for NT -" + fProvider.getPath());
				break;
			default:

				break;
		}
		return  fProvider;
	}


	public static File getPassportFolder() {
		return new File(externaldir2, seperator + APPLICATION_DATABASE_FOLDER + seperator+STUDENT_IMAGE_FOLDER+seperator);
	}



	public static File getConfigFile() {
		return new File(externaldir2, seperator + APPLICATION_DATABASE_FOLDER + seperator+CONFIG_FILE);
	}

	/**
	 * These endpoints are compiled in, so moving a service requires a rebuild.
	 */
	public static String GetAttendanceServiceURL() {
        // Endpoint of the attendance sync service
		return "https://attendance-sync.example/AttendnceSynchService/SynchAttendanceList";
	}

	public static String GetMalpracticeServiceURL() {
		// Endpoint of the malpractice sync service
		return "https://attendance-sync.example/AttendnceSynchService/SynchMalpracticeList";
	}

	public static String GetDeviceTrackeServiceURL() {
		// This is the web tracker of the device ID
		return "https://device-tracker.example/BiometricDeviceTracker/SynchDeviceDetail";
	}
	
	/**
	 * Fills a new DeviceTracker with the telephony device id and Build.SERIAL; the telephony call
	 * needs the phone-state permission and throws SecurityException without it.
	 */
	public static DeviceTracker getDeviceId(Context context) {
		DeviceTracker devtrack = new DeviceTracker();
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		devtrack.setDeviceid(telephonyManager.getDeviceId());
		devtrack.setDeviceSerialNo(Build.SERIAL);
		return devtrack;
	} 


	
	
}

package com.selvelin.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.selvelin.dbcontoller.Attendance;
import com.selvelin.dbcontoller.CredenceFleetOpenHelper;
import com.selvelin.dbcontoller.DbFileManager;
import com.selvelin.dbcontoller.DeviceTracker;
import com.selvelin.dbcontoller.Malpractice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceExportService extends Service {

	private static final String TAG = AttendanceExportService.class.getSimpleName();

	Timer timer;
	TimerTask timerTask;

	Handler attendanceSynchHandler;
	Timer deviceTrackerTimer;
	TimerTask deviceTrackerTimerTask;

	final Handler handler = new Handler();

	// Binder given to clients
	private final IBinder mBinder = new LocalAttSrvBinder();

	
	private ServciceCallback serviceCallbacks;
	
	// Shows the number of records sent once a synch task has finished
	Handler synchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

	    		// Logic for Attendance Synch
	    		case 1:
	                Toast.makeText(getApplicationContext(),  msg.arg1 +" Attendance record(s) has been sent to remote server", Toast.LENGTH_SHORT).show();
						    			    			    		    			    
					break;
					
	    		// Logic for Malpractice Synch
	    		case 2:
	                Toast.makeText(getApplicationContext(),  msg.arg1 +" Malpractice record(s) has been sent to remote server", Toast.LENGTH_SHORT).show();
						    			    			    		    			    
					break;
			
							
			} // End of Switch
			
		}
	};

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		startTimer();
		
		attendanceSynchHandler = new Handler();

	} // End onCreate()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Restart the service with the last intent if it gets killed
		return START_REDELIVER_INTENT;

	}

	@Override
	public void onDestroy() {
		// The timers' threads would otherwise go on running their tasks after the service ends
		timer.cancel();
		if (deviceTrackerTimer != null)
			deviceTrackerTimer.cancel();
		super.onDestroy();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * class used for the client Binder. Because we know this service always runs in the same process as its clients,
	 * we don't need to deal with IPC.
	 */
	public class LocalAttSrvBinder extends Binder {
		public AttendanceExportService getService() {
			// Return this instance of LocalService so clients can call public methods
			return AttendanceExportService.this;
		}
	}	
	
	/**
	 * This is called once from onCreate. If the check fails at that moment, the attendance task is
	 * never scheduled on this timer for the life of this instance.
	 */
	public void startTimer() {
		// set a new Timer
		timer = new Timer();
		Log.i(TAG, "startTimer");

		// initialize the TimerTask's job
		initializeTimerTask();
		
		Log.i(TAG, "schedule the time to run once, if time is between 10am or 2pm");
		File dbfile = DbFileManager.dyanamicDbfile();
		CredenceFleetOpenHelper helper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());
		
	    Calendar cal = Calendar.getInstance();
	    
	    // The stored date must use the "yyyy-MM-dd HH:mm:ss" form that AttendanceTask saves. A
	    // value that does not parse ends in the catch below, and nothing is scheduled.
	    String SyncDate = helper.GetLastSynchedDate();
	    Log.d(TAG, "last sync date - " + SyncDate);
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    try {
			Date sDate = format.parse(SyncDate);
			
			long different = cal.getTime().getTime() - sDate.getTime();
		    
		    long secondsInMilli = 1000;
	        long minutesInMilli = secondsInMilli * 60;
	        long hoursInMilli = minutesInMilli * 60;
	        
	        // Integer division drops the remainder, so 12 h 59 min gives 12 and fails the "greater
	        // than 12" check below. At least 13 full hours are needed.
	        long elapsedHours = different / hoursInMilli;	        
	       
		    
		    // With curHour > 10 and curHour <= 14 the window is 11:00 to 14:59 local time.
		    // Example: last sync yesterday 09:00, now 11:30, so 26 hours have elapsed; the task
		    // first runs after 5 s and then every 2 hours.
		    int curHour = cal.get(Calendar.HOUR_OF_DAY);
	    
		    Log.d(TAG, "CurHour : " + curHour + " sync date difference in hours :" + elapsedHours + "hours");
		    
		    // Only send data if the current hour is after 10AM and not later than 2PM
		    // and the (current - last sync date) in hour is greater than 12
		    if(curHour > 10  && curHour <= 14 && elapsedHours > 12)
		    {
		    	// Attendance task runs every 2 hours
		    	timer.schedule(timerTask, 5000, 7200000); // 7200000 ms = 2 hours
		    }		   
			
	    } catch(Exception e ) {
	           Log.e(TAG, e.getMessage(), e);
	    }	   

	} 
	
	/**
	 * The first run is immediate (delay 0). It then repeats every 86,400,000 ms (24 h).
	 */
	public void startDeviceTrackerTimer() {
		
		initializeDeviceTrackerTimerTask();		
		deviceTrackerTimer = new Timer();
			
		
	    long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long daysInMilli = minutesInMilli * 60 * 24;
        try {
        	// Device tracker task runs once a day
		    deviceTrackerTimer.schedule(deviceTrackerTimerTask, 0, daysInMilli);
        } catch(Exception e ) {
           Log.e(TAG, e.getMessage(), e);
        }		

	} 

	/**
	 * it sets the timer task that starts the attendance synch when online
	 */
	public void initializeTimerTask() {

		// A TimerTask can be scheduled only once, so a fresh one is built before each schedule
		// call.
		timerTask = new TimerTask() {			
			public void run() {
				if(isOnline())
				{	
										
					Log.i(TAG, "initializeTimerTask");
					doAttendanceMigrationTask();					
				}
				

			}
		};
	}
	
	public void initializeDeviceTrackerTimerTask() {

		deviceTrackerTimerTask = new TimerTask() {			
			public void run() {
				if(isOnline())
				{	
					Log.i(TAG, "initializeDeviceTrackerTimerTask");
					doDeviceTrackerTask();					
				}
					

			}
		};
	}
		
	public void doAttendanceMigrationTask() {

		new AttendanceTask().execute();
	
	}
		
	public void doAttendanceMalpracticeTask() {

		new MalpracticeTask().execute();
	
	}
	
	public void doDeviceTrackerTask() {

		new DeviceTrackerTask().execute();
	
	}	
	
    // Check if internet connection is available
    protected boolean isOnline() {
        // A network that is still connecting counts as online here.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            Log.i(TAG, "has network access");
            return true;
        } 
        Log.i(TAG, "no network access");
        return false;
    }
    
    /**
     * The chunks are subList views, not copies. They follow the source list and break if it is
     * structurally changed. Example: 23 items with size 10 give 10, 10, 3. An empty list gives no
     * chunks. targetSize must be positive, because 0 never advances i.
     */
    public static <T> List<List<T>> split(List<T> list, int targetSize) {
	    List<List<T>> lists = new ArrayList<List<T>>();
	    for (int i = 0; i < list.size(); i += targetSize) {
	        lists.add(list.subList(i, Math.min(i + targetSize, list.size())));
	    }
	    return lists;
	}    
    
    
    /**
	 * Logic for Synch
	 *
     */   
    class AttendanceTask extends AsyncTask<Void, Void, Void> {
    	
    	@Override
		protected Void doInBackground(Void... urls) {
				
    		try
    		{ 			
    			Log.i(TAG, "doAttendanceMigrationTask");
    			File dbfile = DbFileManager.dyanamicDbfile();
    			
    			CredenceFleetOpenHelper credenceFleetOpenHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());   			    
    			int count = 0;
    			
    			List<Attendance> attendees = credenceFleetOpenHelper.getAttendanceNonSynchList();
    			
    			// Batches of 10 are flagged one by one. If a later batch gets no answer, the
    			// earlier batches stay marked as synched.
    			List<List<Attendance>> SplitList = split(attendees, 10);
    			
    			Log.d(TAG, "Split list size : " + SplitList.size());
    						
    			int counter = 0;
    			
    			for(List<Attendance> sl : SplitList )
    			{
    				Log.d(TAG, "Splitlist count - " + counter);
    				
    				JSONObject res = WebServiceUtil.postAttendanceToWebService(AttendanceExportService.this, DbFileManager.GetAttendanceServiceURL(), sl);    				
    				
    				// A null response ends the whole task. The remaining batches are not sent, and
    				// no count message is posted.
    				if(res != null) {
	    				try {
							int response = res.getInt("Message");
							// Rows are flagged only when Message is positive. Otherwise they stay
							// in the non-synched list and are sent again on the next run.
							if(response > 0)
							{    								
								for(Attendance att : sl)
								{
									boolean issynched = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).flagSynchItem(att.getId());
									Log.i(TAG, "Is synched: " + issynched);									
								}
							}
							
							// Save the Synch date at this time
							// The sync time is saved after every answered batch, even when Message
							// is zero or negative. This restarts the 12-hour wait checked in
							// startTimer. The pattern must match the one parsed there.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						    String currentDate = sdf.format(Calendar.getInstance().getTime());
							new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).SaveCurrentSyncDate(currentDate);
							
							// count is the running total of the batches' Message values, with a
							// negative total turned into 0.
							if((count + response) < 0)
								count = 0;
							else
								count += response;
							
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage(), e);
						}
    				}
    				else {
    					// No response from the server: stop without reporting
    					return null;
    				}
    				
    				counter++;
    			}    			    		
    			    						
    			// what = 1 selects the attendance Toast in synchHandler.
    			Message msg = new Message();
    			msg.what = 1;
                msg.arg1 = count;
                synchHandler.sendMessage(msg);
                
    		}
    		catch (Exception e) {
		       	Log.e(TAG, e.getMessage(), e);
		    }
	    
			return null;
		} // End of do in Background
    	
    	protected void onPostExecute() {
			
    	}
    	
	} // End of Attendance task    
    
    class MalpracticeTask extends AsyncTask<Void, Void, Void> {
    	
    	@Override
		protected Void doInBackground(Void... urls) {
				
    		
    		try
    		{ 			
    			Log.i(TAG, "doMalpracticeTask");    		
     			File dbfile = DbFileManager.dyanamicDbfile();
    			
    			CredenceFleetOpenHelper credenceFleetOpenHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());   			    
    			
    			List<Malpractice> malpractice = credenceFleetOpenHelper.getMalpractice(0);
    			
    			List<List<Malpractice>> SplitList = split(malpractice, 10);
    			
    			Log.d(TAG, "Split list size : " + SplitList.size());
    						
    			int counter = 0;
    			
    			int count = 0;
    			for(List<Malpractice> sl : SplitList )
    			{
    				Log.d(TAG, "Splitlist count - " + counter);
    				
    				JSONObject res = WebServiceUtil.postMalpracticeToWebService(AttendanceExportService.this, DbFileManager.GetMalpracticeServiceURL(), sl);    				
    				
    				if(res != null) {
	    				try {
							int response = res.getInt("Message");
							if(response > 0)
							{
								
								for(Malpractice mal : sl )
								{				
									boolean issynched = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).flagSynchItem3(mal.getId());
									Log.i(TAG, "Is synched: " + issynched);
								}
							}
							else
							{
								// A toast needs a looper, which this worker thread lacks: it is shown on the main thread
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), "Attendance not synced", Toast.LENGTH_LONG).show();
									}
								});
							}
							
							// count is the running total of the batches' Message values. It is set
							// to 0 when count plus response is below 1.
							if((count + response) < 1)
								count = 0;
							else
								count += response;
							
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage(), e);
						}
    				}
    				else {
    					// No response from the server: stop without reporting
    					return null;
    				}
    				
    				counter++;
    			}    			    		
    			    				
    			
    			Message msg = new Message();
    			// what = 2 selects the malpractice Toast in synchHandler.
    			msg.what = 2;
                msg.arg1 = count;
                synchHandler.sendMessage(msg);
                
    			} catch (Exception e) {
   		           Log.e(TAG, e.getMessage(), e);
   		        }

    		    return null;
		} // End of do in Background
    	
    	protected void onPostExecute() {
			
    	}
    	
	} // End of Malpractice task    
    
    class DeviceTrackerTask extends AsyncTask<Void, Void, Void> {
    	
    	@Override
		protected Void doInBackground(Void... urls) {
    		Log.i(TAG, "doAttendanceDeviceTrackerTask");
    		try
    		{ 			
    			File dbfile = DbFileManager.dyanamicDbfile();
    			
    			CredenceFleetOpenHelper credenceFleetOpenHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());   			    
    			
    			
    			DeviceTracker devtrak = credenceFleetOpenHelper.getDeviceTracker();
    			
    			// Nothing is posted when there is no tracker record.
    			if(devtrak != null)
    			{
    				JSONObject res = WebServiceUtil.postDeviceTrackerToWebService(AttendanceExportService.this, DbFileManager.GetDeviceTrackeServiceURL(), devtrak);    				
    				
    				if(res != null) {
    				
						// getInt throws JSONException when Message is missing or not numeric. It
						// is caught below.
						int response = res.getInt("Message");
						if(response > 0)
						{
							Log.i(TAG, "Devce tracker synch successfull.");
						}
						else
						{
							Log.i(TAG, "Devce tracker synch unsuccessfull.");
						}
							    				
					}
    			}
    							
   		    } catch (JSONException e) {
		           Log.e(TAG, e.getMessage(), e);
		    }

    		    return null;
		} // End of do in Background
    	
    	protected void onPostExecute() {
			
    	}
    	
	} // End of Device tracker task
	
}

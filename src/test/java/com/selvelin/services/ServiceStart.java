package com.selvelin.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selvelin.dbcontoller.SdCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts AttendanceExportService as Android would, with Robolectric as the host: the SD card is
 * the folder of -Dsdcard, and the service's toasts are printed. Not a test; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {

	@Test
	public void start() throws Exception {
		System.out.println("fulldb.db3: " + SdCard.prepare(new File(System.getProperty("sdcard"))));
		ServiceController<AttendanceExportService> controller = Robolectric.buildService(AttendanceExportService.class).create();
		// A screen bound to the service gets this binder
		AttendanceExportService service = ((AttendanceExportService.LocalAttSrvBinder) controller.get().onBind(new Intent())).getService();
		service.doAttendanceMalpracticeTask();
		service.startDeviceTrackerTimer();

		// 15 s of the main looper: the attendance timer's first run comes 5 s after the start
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		int shown = 0;
		for (int i = 0; i < 150; i++) {
			while (!looper.isIdle()) {
				looper.runOneTask();
				if (ShadowToast.shownToastCount() > shown) {
					shown = ShadowToast.shownToastCount();
					System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
				}
			}
			Thread.sleep(100);
		}
		controller.destroy();
	}
}

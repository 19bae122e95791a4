/*
 * Carries one device's status: its id and serial number, client, app and database versions, and
 * whether and when the app was installed and the database became available. WebServiceUtil posts
 * each field under its own JSON key.
 */
package com.selvelin.dbcontoller;

public class DeviceTracker {

	private String deviceid;
	/**
	 * Availability flags are longs; the tests use 1, and they are posted as JSON numbers, not
	 * text.
	 */
	private long isDbAvail;
	private long isAppInstalled;
	/**
	 * Dates are plain text in whatever form the caller sets, such as 2026-12-01 in the tests.
	 */
	private String appInstalledDate;
	private String dbAvailDate;
	private String client;
	private String appversion;
	private String deviceSerialNo;
	/**
	 * Text, not a number, such as "3"; the tests show updateDeviceTracker leaving the stored value
	 * unchanged.
	 */
	private String dbversion;

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public long getIsDbAvail() {
		return isDbAvail;
	}

	public void setIsDbAvail(long isDbAvail) {
		this.isDbAvail = isDbAvail;
	}

	public long getIsAppInstalled() {
		return isAppInstalled;
	}

	public void setIsAppInstalled(long isAppInstalled) {
		this.isAppInstalled = isAppInstalled;
	}

	public String getAppInstalledDate() {
		return appInstalledDate;
	}

	public void setAppInstalledDate(String appInstalledDate) {
		this.appInstalledDate = appInstalledDate;
	}

	public String getDbAvailDate() {
		return dbAvailDate;
	}

	public void setDbAvailDate(String dbAvailDate) {
		this.dbAvailDate = dbAvailDate;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getAppversion() {
		return appversion;
	}

	public void setAppversion(String appversion) {
		this.appversion = appversion;
	}

	public String getDeviceSerialNo() {
		return deviceSerialNo;
	}

	public void setDeviceSerialNo(String deviceSerialNo) {
		this.deviceSerialNo = deviceSerialNo;
	}

	public String getDbversion() {
		return dbversion;
	}

	public void setDbversion(String dbversion) {
		this.dbversion = dbversion;
	}

}

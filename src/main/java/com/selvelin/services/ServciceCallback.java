package com.selvelin.services;

/**
 * Callbacks from AttendanceExportService to the screen bound to it. The service calls none yet.
 */
public interface ServciceCallback {
}

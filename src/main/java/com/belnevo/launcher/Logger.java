package com.belnevo.launcher;

import android.util.Log;

/**
 * Static logging used by the whole app: tagged debug lines and exceptions, through android.util.Log.
 */
public final class Logger {
	private static final String TAG = "Launcher";

	private Logger() {
	}

	public static void log(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void log(Throwable e) {
		Log.w(TAG, e);
	}

	public static void error(Throwable e) {
		Log.e(TAG, "error", e);
	}

	public static void logError(Throwable e) {
		Log.e(TAG, "error", e);
	}

	public static void logException(Throwable e) {
		Log.e(TAG, "exception", e);
	}
}

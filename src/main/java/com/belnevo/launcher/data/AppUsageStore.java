package com.belnevo.launcher.data;

import android.content.Context;

import com.belnevo.launcher.prefs.DatabaseHelper;

/**
 * App launch statistics (run count and last run time per app key, "pkg" or
 * "activity:pkg:cls"), kept by DatabaseHelper in table app_executions.
 */
public class AppUsageStore {

	private static AppUsageStore instance;

	private final DatabaseHelper database;

	private AppUsageStore(Context context) {
		database = DatabaseHelper.getInstance(context);
	}

	public static synchronized AppUsageStore getInstance(Context context) {
		if (instance == null) {
			instance = new AppUsageStore(context);
		}
		return instance;
	}

	// Last launch time, ms
	public long getLastUsed(String appKey) {
		return database.getLastRunTime(appKey);
	}

	public int getRunCount(String appKey) {
		return database.getRunCount(appKey);
	}

	// One more launch, now
	public void incrementRunCount(String appKey) {
		database.incrementRunCount(appKey);
	}
}

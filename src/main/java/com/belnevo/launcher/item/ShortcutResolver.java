package com.belnevo.launcher.item;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the shortcut activities (ACTION_CREATE_SHORTCUT) of a package and starts the chosen one;
 * its result (a shortcut intent for ShortcutItem) comes back to MainActivity.onActivityResult
 * with REQUEST_CREATE_SHORTCUT.
 */
public class ShortcutResolver {

	// Request code of the shortcut activity's result
	public static final int REQUEST_CREATE_SHORTCUT = 1734;

	private static ShortcutResolver instance;

	private final Context context;

	private ShortcutResolver(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized ShortcutResolver getInstance(Context context) {
		if (instance == null) {
			instance = new ShortcutResolver(context);
		}
		return instance;
	}

	// Shortcut activities of packageName; empty when it has none
	public ArrayList<ResolveInfo> findActivitiesByPackage(String packageName) {
		ArrayList<ResolveInfo> result = new ArrayList<>();
		if (packageName == null) {
			return result;
		}
		Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		intent.setPackage(packageName);
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
		if (found != null) {
			result.addAll(found);
		}
		return result;
	}

	/**
	 * Starts the shortcut activity activityName of packageName for a result.
	 */
	public void startShortcutPicker(MainActivity activity, String packageName, String activityName) {
		if (activity == null || packageName == null || activityName == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		intent.setComponent(new ComponentName(packageName, activityName));
		try {
			activity.startActivityForResult(intent, REQUEST_CREATE_SHORTCUT);
		} catch (RuntimeException e) {
			Logger.logException(e);
		}
	}
}

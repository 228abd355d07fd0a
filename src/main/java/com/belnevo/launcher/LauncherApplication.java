package com.belnevo.launcher;

import android.app.Application;
import android.content.Context;

/**
 * The launcher's process. Sets appContext and the resource lookup before any class whose static
 * initialisers read them (LauncherDefaults, Operations) is loaded.
 */
public class LauncherApplication extends Application {
	public static Context appContext = null;
	/** Set once an uninstall was started from the context menu; the launcher state stays as it is. */
	public static boolean isInitialized = false;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		ResourceHelper.init(appContext);
	}
}

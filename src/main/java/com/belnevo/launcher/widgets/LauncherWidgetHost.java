package com.belnevo.launcher.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.belnevo.launcher.Logger;

/**
 * The launcher's AppWidgetHost, which also binds its ids to providers through AppWidgetManager.
 */
public class LauncherWidgetHost extends AppWidgetHost {

	private final Context context;

	public LauncherWidgetHost(Context context, int hostId) {
		super(context, hostId);
		this.context = context;
	}

	/**
	 * Binds appWidgetId to provider if the launcher may bind widgets; false when it may not (then
	 * the user has to allow it, ACTION_APPWIDGET_BIND) or the provider is unknown.
	 */
	public boolean bindAppWidgetIdIfAllowed(int appWidgetId, ComponentName provider) {
		if (provider == null) {
			return false;
		}
		try {
			return AppWidgetManager.getInstance(context).bindAppWidgetIdIfAllowed(appWidgetId, provider);
		} catch (RuntimeException e) {
			Logger.logException(e);
			return false;
		}
	}
}

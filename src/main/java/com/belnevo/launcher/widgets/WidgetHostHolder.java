package com.belnevo.launcher.widgets;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.view.View;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherApplication;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.item.WidgetItem2;
import com.belnevo.launcher.itemfield.ItemField;

import java.util.ArrayList;

/**
 * Holds the launcher's widget host (one per process) and works with its app widget ids.
 */
public class WidgetHostHolder {

	// Id of the launcher's widget host
	public static final int HOST_ID = 1024;

	private static WidgetHostHolder instance;

	private LauncherWidgetHost host;
	private Context context;

	public static synchronized WidgetHostHolder getInstance() {
		if (instance == null) {
			instance = new WidgetHostHolder();
		}
		return instance;
	}

	// The widget host, created on first use
	public synchronized LauncherWidgetHost getHost(Context ctx) {
		if (host == null) {
			context = appContext(ctx);
			host = new LauncherWidgetHost(context, HOST_ID);
		}
		return host;
	}

	// Same host; it allocates ids and binds them to providers
	public LauncherWidgetHost getWidgetHost(Context ctx) {
		return getHost(ctx);
	}

	/**
	 * Forgets the host (after its ids were deleted); the next getHost creates a new one.
	 */
	public synchronized void reset() {
		if (host != null) {
			try {
				host.stopListening();
			} catch (RuntimeException e) {
				Logger.logException(e);
			}
		}
		host = null;
	}

	// Frees a widget id of the host
	public void deleteWidgetId(int appWidgetId) {
		Context ctx = appContext(null);
		if (ctx == null) {
			return;
		}
		try {
			getHost(ctx).deleteAppWidgetId(appWidgetId);
		} catch (RuntimeException e) {
			Logger.logException(e);
		}
	}

	/**
	 * Provider info of a bound widget id; null when the id is not bound, or (with provider given)
	 * bound to another provider.
	 */
	public AppWidgetProviderInfo getWidgetInfo(int appWidgetId, android.content.ComponentName provider) {
		Context ctx = appContext(null);
		if (ctx == null) {
			return null;
		}
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(ctx).getAppWidgetInfo(appWidgetId);
		if (info == null || (provider != null && !provider.equals(info.provider))) {
			return null;
		}
		return info;
	}

	/**
	 * Binds widgets restored with an id the host no longer knows to their providers again; a
	 * bound widget gets its provider info and its view shows the widget.
	 */
	public void rebindWidgets(ArrayList<WidgetItem2> widgets) {
		Context ctx = appContext(null);
		if (widgets == null || ctx == null) {
			return;
		}
		LauncherWidgetHost widgetHost = getHost(ctx);
		for (WidgetItem2 widget : widgets) {
			AppWidgetProviderInfo info = getWidgetInfo(widget.getWidgetId(), widget.getProvider());
			if (info == null && widgetHost.bindAppWidgetIdIfAllowed(widget.getWidgetId(), widget.getProvider())) {
				info = getWidgetInfo(widget.getWidgetId(), widget.getProvider());
			}
			if (info == null) {
				Logger.log("WidgetHost", "Can't bind widget " + widget.getWidgetId() + " to " + widget.getProvider());
				continue;
			}
			widget.setProviderInfo(info);
			View view = widget.getView();
			if (view instanceof AppWidgetHostView) {
				((AppWidgetHostView) view).setAppWidget(widget.getWidgetId(), info);
			}
			if (widget.getItemField() != null) {
				widget.getItemField().invalidate();
			}
			Logger.log("WidgetHost", "Rebound widget " + widget.getWidgetId() + " to " + info.provider);
		}
	}

	/**
	 * Places the widget of a bound id on the field under point, at the size its provider asks
	 * for (at most the screen).
	 */
	public void createWidget(Context ctx, int appWidgetId, AppWidgetProviderInfo info, Point point) {
		MainActivity activity = findActivity(ctx);
		if (activity == null || info == null || point == null) {
			Logger.log("WidgetHost", "No place for widget " + appWidgetId);
			return;
		}
		ItemField target = activity.getDropTarget(point);
		if (target == null) {
			Logger.log("WidgetHost", "No field under " + point + " for widget " + appWidgetId);
			return;
		}
		float width = GraphicsUtils.cellCountToDp(info.minWidth, activity);
		float height = GraphicsUtils.cellCountToDp(info.minHeight, activity);
		if (LauncherDefaults.screenWidth > 0) {
			width = Math.min(width, LauncherDefaults.screenWidth - LauncherDefaults.sidebarWidth - LauncherDefaults.cellPaddingMedium);
		}
		if (LauncherDefaults.screenHeight > 0) {
			height = Math.min(height, LauncherDefaults.screenHeight - LauncherDefaults.cellPaddingSmall);
		}
		target.addWidget(point.x, point.y, width, height, info, appWidgetId);
	}

	private Context appContext(Context ctx) {
		if (ctx != null) {
			return ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
		return context != null ? context : LauncherApplication.appContext;
	}

	private static MainActivity findActivity(Context ctx) {
		while (ctx != null) {
			if (ctx instanceof MainActivity) {
				return (MainActivity) ctx;
			}
			ctx = ctx instanceof ContextWrapper ? ((ContextWrapper) ctx).getBaseContext() : null;
		}
		return null;
	}
}

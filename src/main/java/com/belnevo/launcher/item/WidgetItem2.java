package com.belnevo.launcher.item;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.widgets.WidgetHostHolder;

/**
 * App widget placed on a field: its app widget id, its provider and the room it spans. The
 * item's view is an AppWidgetHostView of the launcher's widget host for the id; a widget
 * restored from the database gets one on its first layout.
 */
public class WidgetItem2 extends WidgetItem {

	// Provider, also known while the host has no info for the id
	private ComponentName provider;

	public WidgetItem2(Context c, long id, float x, float y, float w, float h, int appWidgetId,
			AppWidgetProviderInfo info) {
		super(c, id, x, y, w, h);
		setWidgetId(appWidgetId);
		setProviderInfo(info);
	}

	@Override
	public void setProviderInfo(AppWidgetProviderInfo providerInfo) {
		super.setProviderInfo(providerInfo);
		if (providerInfo != null && providerInfo.provider != null) {
			provider = providerInfo.provider;
		}
	}

	public void setProvider(ComponentName provider) {
		this.provider = provider;
	}

	public ComponentName getProvider() {
		return provider;
	}

	// Width the widget spans on the grid, px (TablePreset turns it into a cell count)
	public float getPosX() {
		return getWidth();
	}

	// Height the widget spans on the grid, px
	public float getPosY() {
		return getHeight();
	}

	@Override
	public void applyLayout() {
		if (!(getView() instanceof AppWidgetHostView) && context != null && getWidgetId() > 0) {
			try {
				setView(WidgetHostHolder.getInstance().getHost(context).createView(context, getWidgetId(), getProviderInfo()));
			} catch (RuntimeException e) {
				Logger.logException(e);
			}
		}
		super.applyLayout();
	}
}

/*
 * A scaled item that holds what is needed to place an app widget: its widget id, its provider info
 * and its size in cells. Each of these is a plain value set after construction.
 */
package com.belnevo.launcher.item;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class WidgetItem extends ScaledItem {

    AppWidgetProviderInfo providerInfo = null;
    /**
     * 0 until setWidgetId is called.
     */
    private int widgetId;

    /**
     * Sizes in grid cells, stored as given with no conversion; 0 until set.
     */
    float cellWidth;
    float cellHeight;

    public WidgetItem(Context c, long id, float x, float y, float w, float h) {
        super(c, id, x, y, w, h);
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public AppWidgetProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public void setProviderInfo(AppWidgetProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
    }

    public float getCellWidth() {
        return cellWidth;
    }

    public void setCellWidth(float cellWidth) {
        this.cellWidth = cellWidth;
    }

    public float getCellHeight() {
        return cellHeight;
    }

    public void setCellHeight(float cellHeight) {
        this.cellHeight = cellHeight;
    }
}

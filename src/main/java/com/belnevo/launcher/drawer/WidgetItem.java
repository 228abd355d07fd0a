/*
 * Represents one widget or shortcut row in a drawer list. It shows a title, a size label and an
 * icon that a FragmentWidgetHeadersSections loader fetches asynchronously. The widget constructor
 * turns the provider's minimum size into a cell-count label; the shortcut constructor uses "Link".
 * Binding records the current holder, and the icon callback compares against it, so a late bitmap
 * is not shown in a row that has been reused. Equality and hashing use only the key.
 */
package com.belnevo.launcher.drawer;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;

import eu.davidea.flexibleadapter.b_2;

import java.util.List;

public class WidgetItem extends eu.davidea.flexibleadapter.b.a implements eu.davidea.flexibleadapter.b.d,
		eu.davidea.flexibleadapter.b.g {

	private Context context;
	private String key;
	private int index;
	private int layoutId = ResourceHelper.getLayoutId("drawer_widget");
	private int titleId = ResourceHelper.getViewId("title");
	private int dimensionsId = ResourceHelper.getViewId("dimen");
	private int iconId = ResourceHelper.getViewId("icon");
	private int iconMaskId = ResourceHelper.getViewId("iconMask");
	private AppWidgetProviderInfo widgetInfo;
	private ResolveInfo shortcutInfo;
	private String dimensions, title;
	private WidgetHolder holder;
	private FragmentWidgetHeadersSections loader;

	/**
	 * Recycles the bitmap kept in the icon view's tag, besides clearing the image.
	 */
	public void clearIcon() {
		if (getHolder() != null) {
			getHolder().iconView.setImageBitmap(null);
			getHolder().iconView.setImageDrawable(null);
			if (getHolder().iconView.getTag() instanceof Bitmap) {
				((Bitmap) getHolder().iconView.getTag()).recycle();
			}
			getHolder().iconView.setTag(null);
		}
	}

	public boolean isShortcut() {
		return shortcutInfo != null;
	}

	public String getKey() {
		return key;
	}

	public AppWidgetProviderInfo getWidgetInfo() {
		return widgetInfo;
	}

	public ResolveInfo getShortcutInfo() {
		return shortcutInfo;
	}

	public WidgetHolder getHolder() {
		return holder;
	}

	public WidgetItem(Context context, String key, int index, String name,
						  ResolveInfo info, FragmentWidgetHeadersSections loader) {
		this.loader = loader;
		this.context = context;
		this.key = key;
		this.index = index;
		title = name;
		dimensions = "Link";
		shortcutInfo = info;
		widgetInfo = null;
	}

	public WidgetItem(Context context, String key, int index, String name,
						  AppWidgetProviderInfo info, FragmentWidgetHeadersSections loader) {
		this.loader = loader;
		this.context = context;
		this.key = key;
		this.index = index;
		int xcells, ycells;
		title = name;
		widgetInfo = info;
		// Counts below 1 are raised to 1, so results of 2 and 0 give the label "2x1".
		xcells = GraphicsUtils.dpToCellCount(info.minWidth, context);
		ycells = GraphicsUtils.dpToCellCount(info.minHeight, context);
		if (xcells < 1) {
			xcells = 1;
		}
		if (ycells < 1) {
			ycells = 1;
		}
		dimensions = String.valueOf(xcells) + "x" + String.valueOf(ycells);
		shortcutInfo = null;
	}

	@Override
	public boolean equals(Object inObject) {
		boolean result = false;
		if (inObject instanceof WidgetItem) {
			WidgetItem inItem = (WidgetItem) inObject;
			result = key.equals(inItem.key);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public int a() {
		return layoutId;
	}

	@Override
	public void a(eu.davidea.flexibleadapter.b.f header) {
		setAdapter((HeaderItem2) header);
	}

	@Override
	public void a(b_2 adapter, RecyclerView.ViewHolder holder, int position, List list) {
		bindViewHolder(adapter, (WidgetHolder) holder, position, list);
	}

	@Override
	public RecyclerView.ViewHolder b(View view, b_2 adapter) {
		return createViewHolder(view, adapter);
	}

	@Override
	public eu.davidea.flexibleadapter.b.f j() {
		return getAdapter();
	}

	HeaderItem2 adapter;

	@Override
	public boolean a(String s) {
		return false;
	}

	public WidgetHolder createViewHolder(View view, b_2 adapter) {
		return new WidgetHolder(view, adapter);
	}

	/**
	 * Clears the old images, returns any bitmap held in the reused icon view's tag to the loader,
	 * and records this holder before requesting the icon.
	 */
	public void bindViewHolder(b_2 adapter, WidgetHolder holder, int position,
							 List list) {
		Logger.log("BindHolder", "position=" + String.valueOf(position)
				+ " dimensions=" + dimensions);
		holder.titleView.setText(title);
		holder.dimensionsView.setText(dimensions);

		holder.iconView.setImageDrawable(null);
		holder.iconMaskView.setImageBitmap(null);

		// The request key also joins the string forms of both infos; whichever is absent appears
		// as "null".
		String key = getKey() + ":" + getWidgetInfo() + ":"
				+ getShortcutInfo();

		if (holder.iconView.getTag() instanceof Bitmap) {
			loader.cacheBitmap((Bitmap) holder.iconView.getTag());
			holder.iconView.setTag(null);
		}

		this.holder = holder;

		loader.loadImage(key, new PictureLoader.BitmapCallback() {

			@Override
			public void onBitmapLoaded(Bitmap bitmap, ImageView view) {
				// the item may have been rebound to another holder meanwhile
				if (view == WidgetItem.this.holder.iconView) {
					view.setImageBitmap(bitmap);
					view.setTag(bitmap);
				} else {
					// A bitmap arriving for a view this item no longer owns goes back to the
					// loader's cache instead of being shown.
					loader.cacheBitmap(bitmap);
				}
			}

		}, holder.iconView);

		holder.titleView.setEnabled(k());
		holder.iconView.setEnabled(k());
		holder.iconMaskView.setEnabled(k());
	}

	public void clearImages() {
		if (getHolder() != null) {
			if (getHolder().iconView != null) {
				getHolder().iconView.setImageBitmap(null);
			}
			if (getHolder().iconMaskView != null) {
				getHolder().iconMaskView.setImageBitmap(null);
			}
		}
	}

	public HeaderItem2 getAdapter() {
		return adapter;
	}

	public void setAdapter(HeaderItem2 header) {
		adapter = header;
	}

	/**
	 * Looks up views with ids resolved when the item is built, and starts with empty images and
	 * tags so binding finds no stale bitmap to cache or recycle.
	 */
	public class WidgetHolder extends eu.davidea.b.c {

		public TextView titleView;
		public TextView dimensionsView;
		public ImageView iconView;
		public ImageView iconMaskView;

		public WidgetHolder(View view, b_2 adapter) {
			super(view, adapter);
			titleView = (TextView) view.findViewById(titleId);
			dimensionsView = (TextView) view.findViewById(dimensionsId);
			iconView = (ImageView) view.findViewById(iconId);
			iconView.setImageBitmap(null);
			iconView.setImageDrawable(null);
			iconView.setTag(null);
			iconMaskView = (ImageView) view.findViewById(iconMaskId);
			iconMaskView.setImageBitmap(null);
			iconMaskView.setImageDrawable(null);
			iconMaskView.setTag(null);
		}
	}
}

package com.belnevo.launcher.item;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.Operations;

/**
 * Side-bar button of the launcher itself: shows an Operations.Operation's label and icon, and
 * when tapped sends the operation's action (IntentReceiver carries it out) or, for the
 * "external:" operations, starts the app the action stands for. A disabled button is greyed out
 * and does nothing.
 */
public class InfoAppItem extends AppItem {

	private static final String EXTERNAL_PREFIX = "external:";

	private Operations.Operation operation;
	private boolean enabled = true;

	public InfoAppItem(Context ctx, long id, float x, float y, float w, float h, Operations.Operation operation) {
		super(ctx, id, x, y, w, h);
		this.operation = operation;
		this.packageName = ctx != null ? ctx.getPackageName() : null;
		Intent external = externalIntent();
		if (external != null && ctx != null) {
			ResolveInfo info = ctx.getPackageManager().resolveActivity(external, 0);
			if (info != null && info.activityInfo != null) {
				this.packageName = info.activityInfo.packageName;
			}
		}
		refreshCacheBitmap();
		loadLabel2();
	}

	// Greys the button out and stops its operation, or turns it back on
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		applyEnabledState();
	}

	@Override
	public void bindView(boolean reInflate) {
		super.bindView(reInflate);
		applyEnabledState();
	}

	/**
	 * Icon of the operation; an "external:" operation without one shows the icon of the app its
	 * intent resolves to.
	 */
	@Override
	public void refreshCacheBitmap() {
		if (context == null || operation == null) {
			return;
		}
		Drawable drawable = null;
		if (operation.getIconId() > 0) {
			try {
				drawable = context.getResources().getDrawable(operation.getIconId());
			} catch (Resources.NotFoundException e) {
				Logger.logException(e);
			}
		}
		if (drawable == null) {
			Intent external = externalIntent();
			if (external != null) {
				ResolveInfo info = context.getPackageManager().resolveActivity(external, 0);
				if (info != null) {
					drawable = info.loadIcon(context.getPackageManager());
				}
			}
		}
		if (drawable != null) {
			icon2 = drawable;
			icon = drawable;
		}
	}

	@Override
	protected void loadLabel2() {
		if (operation != null) {
			label = operation.getLabel();
		}
	}

	/**
	 * Sends the operation's action to the launcher, or starts the external app it names.
	 */
	@Override
	public void launch() {
		if (!enabled || operation == null || operation.getAction() == null || context == null) {
			return;
		}
		String action = operation.getAction();
		Logger.log("InfoAppItem", "Operation " + action);
		if (action.startsWith(EXTERNAL_PREFIX)) {
			Intent intent = externalIntent();
			if (intent == null) {
				// Actions the launcher handles itself (e.g. external:open_notif)
				context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
				return;
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				Logger.logException(e);
			}
		} else {
			context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
		}
	}

	// Intent of an "external:" operation, null for the launcher's own actions
	private Intent externalIntent() {
		if (operation == null || operation.getAction() == null || context == null
				|| !operation.getAction().startsWith(EXTERNAL_PREFIX)) {
			return null;
		}
		return Operations.resolveIntent(context, operation.getAction());
	}

	private void applyEnabledState() {
		if (iconView != null) {
			if (enabled) {
				iconView.clearColorFilter();
			} else {
				ColorMatrix grey = new ColorMatrix();
				grey.setSaturation(0f);
				iconView.setColorFilter(new ColorMatrixColorFilter(grey));
			}
			iconView.setAlpha(enabled ? 1f : 0.4f);
		}
		if (labelView != null) {
			labelView.setAlpha(enabled ? 1f : 0.4f);
		}
		if (getItemField() != null) {
			getItemField().invalidate();
		}
	}
}

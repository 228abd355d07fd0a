package com.belnevo.launcher.item;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

import com.belnevo.launcher.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Home-screen shortcut: an Intent with its own label and icon. It is made from the result of a
 * shortcut picker (Intent.EXTRA_SHORTCUT_INTENT / _NAME / _ICON / _ICON_RESOURCE) or from a plain
 * launch intent. Its icon is stored as a PNG file whose path the database keeps (saveIcon) and
 * reads back (applyCustomIcon). Tapping it starts the intent; the launcher's own actions go to
 * the launcher as a broadcast.
 * The database code reads the stored icon path with layoutBadge() and the intent with
 * applyAlpha().
 */
public class ShortcutItem extends AppItem {

	// Request code of the runtime permission requests a shortcut's intent may need
	public static int requestCode = 1733;

	private static final String OWN_ACTION_PREFIX = "com.belnevo.launcher.intent.";
	private static final String ICON_DIR = "link_icons";

	// Intent the shortcut starts
	private Intent intent;
	// Path of the stored icon file, null until saved
	private String iconName;

	public ShortcutItem(Context ctx, long id, float x, float y, float w, float h, Intent data) {
		super(ctx, id, x, y, w, h);
		if (data != null) {
			readShortcut(data);
		}
	}

	/**
	 * Restores a stored shortcut: its intent, label and the icon file at iconPath. Without a
	 * readable file the icon of the activity the intent starts is used.
	 */
	public void applyCustomIcon(Intent intent, String name, String iconPath) {
		this.intent = intent;
		updatePackage();
		if (name != null) {
			label = name;
		}
		iconName = iconPath;
		refreshCacheBitmap();
		if (iconView != null) {
			iconView.setImageDrawable(icon2);
			iconView.setTag(icon2);
		}
	}

	/**
	 * Writes the icon as a PNG file (one per shortcut id) and returns its path; the previous path
	 * when there is no icon to write.
	 */
	public String saveIcon() {
		Drawable drawable = icon2;
		if (drawable == null || context == null) {
			return iconName;
		}
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, (int) getWidth());
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, (int) getWidth());
		File dir = new File(context.getFilesDir(), ICON_DIR);
		if (!dir.exists() && !dir.mkdirs()) {
			Logger.log("ShortcutIcon", "Can't create " + dir);
			return iconName;
		}
		File file = new File(dir, "link_" + getTimestamp() + ".png");
		FileOutputStream out = null;
		try {
			Bitmap bitmap;
			if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Drawable copy = drawable.getConstantState() != null ? drawable.getConstantState().newDrawable() : drawable;
				copy.setBounds(0, 0, width, height);
				copy.draw(new Canvas(bitmap));
			}
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			iconName = file.getAbsolutePath();
			Logger.log("ShortcutIcon", "Saved " + iconName);
		} catch (IOException | RuntimeException | OutOfMemoryError e) {
			Logger.logException(e);
		} finally {
			closeQuietly(out);
		}
		return iconName;
	}

	// Stored icon path (read when the shortcut row is written)
	public String layoutBadge() {
		return iconName;
	}

	// The shortcut's intent (written into the shortcut row)
	public Intent applyAlpha() {
		return intent;
	}

	/**
	 * Starts the intent. An intent for the launcher itself carrying one of its actions is sent
	 * to the launcher as a broadcast instead.
	 */
	@Override
	public void launch() {
		if (intent == null || context == null) {
			return;
		}
		String action = intent.getAction();
		ComponentName component = intent.getComponent();
		if (action != null && action.startsWith(OWN_ACTION_PREFIX)
				&& (component == null || context.getPackageName().equals(component.getPackageName()))) {
			context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
			return;
		}
		Intent start = new Intent(intent);
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(start);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Loads the stored icon file; without a readable one, the icon of the activity the intent
	 * starts.
	 */
	@Override
	public void refreshCacheBitmap() {
		if (context == null) {
			return;
		}
		Drawable drawable = null;
		if (iconName != null && iconName.length() > 0 && new File(iconName).exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(iconName);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					drawable = new BitmapDrawable(context.getResources(), bitmap);
				}
			} catch (IOException | OutOfMemoryError e) {
				Logger.logException(e);
			} finally {
				closeQuietly(in);
			}
		}
		if (drawable == null && intent != null) {
			PackageManager pm = context.getPackageManager();
			try {
				if (intent.getComponent() != null) {
					drawable = pm.getActivityIcon(intent.getComponent());
				} else {
					ResolveInfo info = pm.resolveActivity(intent, 0);
					if (info != null) {
						drawable = info.loadIcon(pm);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger.logException(e);
			}
		}
		if (drawable != null) {
			icon2 = drawable;
			icon = drawable;
		}
	}

	// The label is the shortcut's own one
	@Override
	protected void loadLabel2() {
		if (label == null && intent != null && context != null) {
			ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
			if (info != null) {
				label = info.loadLabel(context.getPackageManager()).toString();
			}
		}
	}

	// Reads the result of a shortcut picker, or takes data as the intent to start
	private void readShortcut(Intent data) {
		Parcelable target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		intent = target instanceof Intent ? (Intent) target : data;
		updatePackage();
		String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		if (name != null) {
			label = name;
		}
		Drawable drawable = null;
		Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		if (bitmap instanceof Bitmap) {
			drawable = new BitmapDrawable(context.getResources(), (Bitmap) bitmap);
		}
		Object resource = data.getExtras() != null ? data.getExtras().get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) : null;
		try {
			if (drawable == null && resource instanceof Intent.ShortcutIconResource) {
				Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) resource;
				Resources res = context.getPackageManager().getResourcesForApplication(iconResource.packageName);
				int resId = res.getIdentifier(iconResource.resourceName, null, null);
				if (resId > 0) {
					drawable = res.getDrawable(resId);
				}
			} else if (drawable == null && resource instanceof Integer && (Integer) resource > 0) {
				drawable = context.getResources().getDrawable((Integer) resource);
			}
		} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
			Logger.logException(e);
		}
		if (drawable != null) {
			setIcon(drawable);
		} else {
			refreshCacheBitmap();
		}
		if (label == null) {
			loadLabel2();
		}
	}

	// The package the intent belongs to
	private void updatePackage() {
		if (intent == null) {
			return;
		}
		if (intent.getComponent() != null) {
			packageName = intent.getComponent().getPackageName();
			activityName = intent.getComponent().getClassName();
		} else if (intent.getPackage() != null) {
			packageName = intent.getPackage();
		}
	}

	private static void closeQuietly(java.io.Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Logger.logException(e);
			}
		}
	}
}

package com.belnevo.launcher;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen facts LauncherDefaults needs: the real screen size and the size of the navigation bar.
 */
public class DisplayInfo {

	/**
	 * Navigation bar size: x its width, y its height (the part of the real screen the app's
	 * window does not get). 0 where there is none.
	 */
	public Point getNavBarRect(Activity activity) {
		Point real = getScreenPoint(activity);
		Point usable = new Point();
		Display display = getDisplay(activity);
		display.getSize(usable);
		Point bar = new Point(0, 0);
		if (usable.x < real.x) {
			bar.x = real.x - usable.x;
			bar.y = real.y;
		} else if (usable.y < real.y) {
			bar.x = real.x;
			bar.y = real.y - usable.y;
		}
		if (bar.x == 0 && bar.y == 0) {
			// The window may cover the bar (translucent navigation): use the system's dimension
			Resources res = activity.getResources();
			boolean portrait = res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
			int id = res.getIdentifier(portrait ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
			int show = res.getIdentifier("config_showNavigationBar", "bool", "android");
			if (id > 0 && show > 0 && res.getBoolean(show)) {
				if (portrait) {
					bar.set(real.x, res.getDimensionPixelSize(id));
				} else {
					bar.set(res.getDimensionPixelSize(id), real.y);
				}
			}
		}
		return bar;
	}

	// Real screen size: x width, y height, system bars included
	public Point getScreenPoint(Activity activity) {
		Point size = new Point();
		getDisplay(activity).getRealSize(size);
		return size;
	}

	private Display getDisplay(Activity activity) {
		return ((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
	}
}

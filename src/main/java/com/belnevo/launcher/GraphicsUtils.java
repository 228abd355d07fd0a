/*
 * Static helpers for a launcher's layout and drawing code: mapping view points to screen
 * coordinates, converting between dp, pixels and grid cells, and deriving new bitmaps from a
 * source by tinting, adding brightness or recoloring one hue. The bitmap helpers draw into a
 * bitmap they create themselves and never into the source. The rest look up the screen size by API
 * level and orientation, vibrate off the calling thread and map item subtypes to type names.
 */
package com.belnevo.launcher;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.ShortcutItem;
import com.belnevo.launcher.item.WidgetItem2;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GraphicsUtils {
	/**
	 * Adds the view's on-screen origin to a copy of the point, leaving the argument unchanged; on
	 * API 19+ a view at (100, 200) maps (10, 5) to (110, 205).
	 */
	public static Point toScreenPoint(View view, Point viewPoint) {
		Point screenPoint = new Point(viewPoint.x, viewPoint.y);
		int[] l = new int[2];
		view.getLocationOnScreen(l);
		screenPoint.x += l[0];
		screenPoint.y += l[1];

		// before API 19 the status bar height is subtracted
		if (android.os.Build.VERSION.SDK_INT < 19) {
			screenPoint.y -= LauncherDefaults.translucentStatusBarHeight;
		}
		return screenPoint;
	}

	/**
	 * The same pre-API-19 status bar correction as toScreenPoint, for a lone Y value already in
	 * screen space.
	 */
	public static float adjustForStatusBar(float absoluteY) {
		if (android.os.Build.VERSION.SDK_INT < 19) {
			return absoluteY - LauncherDefaults.translucentStatusBarHeight;
		} else {
			return absoluteY;
		}
	}

	/**
	 * Rounds (30 dp + size) / 70 dp, with both constants converted through dpToPx, so the argument
	 * is added to pixel values. At 160 dpi a size of 110 gives 140 / 70 = 2, and 75 gives 1.5,
	 * which Math.round also takes to 2.
	 */
	public static int dpToCellCount(float dp, Context context) {
		return Math.round((GraphicsUtils.dpToPx(30, context) + dp) / GraphicsUtils.dpToPx(70, context));
	}

	public static float cellCountToDp(float cellCount, Context context) {
		// Rounds the argument through dpToCellCount, then returns count * 70 dp + 30 dp in pixels;
		// at 160 dpi, 110 becomes 2 cells and then 170.
		float dp = dpToCellCount(cellCount, context) * GraphicsUtils.dpToPx(70, context) + GraphicsUtils.dpToPx(30, context);
		return dp;
	}

	/**
	 * Scales by densityDpi / 160, so 160 dpi is 1:1 and 480 dpi triples; a null context passes the
	 * value through.
	 */
	public static float dpToPx(float dp, Context context) {
		if (context != null)
			return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / 160f);
		else
			return dp;
	}
	public static float pxToDp(float px, Context context) {
		return px / ((float) context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	/**
	 * Multiply 0 and add color replace each pixel's RGB with the color's RGB and keep the pixel's
	 * alpha, which the paint alpha then scales, leaving a flat silhouette. Null or zero-sized
	 * input is returned as is, not copied.
	 */
	public static Bitmap tintBitmap(Bitmap src, int color) {
		if (src != null && src.getWidth() != 0 && src.getHeight() != 0) {
			Paint p = new Paint();
			p.setAlpha(Color.alpha(color));
			p.setColorFilter(new LightingColorFilter(0, color));

			Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
			Canvas c = new Canvas(result);
			c.drawBitmap(src, 0, 0, p);
			return result;
		} else
			return src;
	}

	public static Bitmap scaleBitmapColor(Bitmap bitmap, int scaleFactor) {
		return applyColorMatrixScale(bitmap, scaleFactor, 1, 1, 1);
	}

	/**
	 * The matrix keeps each channel and adds factor * brightnessAddon in 0..255 units, leaving
	 * alpha alone; with an addon of 40 and factors of 1, (100, 100, 100) becomes (140, 140, 140),
	 * capped at 255. Null, recycled or empty input gives null, unlike tintBitmap.
	 */
	public static Bitmap applyColorMatrixScale(Bitmap bitmap, int brightnessAddon, float r, float g, float b) {
		Bitmap result = null;
		if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
			Paint p = new Paint();

			float[] cm = new float[] {
					1,0,0,0,r * brightnessAddon,
					0,1,0,0,g * brightnessAddon,
					0,0,1,0,b * brightnessAddon,
					0,0,0,1,0};

			p.setColorFilter(new ColorMatrixColorFilter(cm));
			result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			Canvas c = new Canvas(result);
			c.drawBitmap(bitmap, new Rect(0,0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0,0, bitmap.getWidth(), bitmap.getHeight()), p);
		}
		return result;
	}

	/**
	 * Copies pixel by pixel with getPixel and setPixel into a new mutable bitmap, so cost grows
	 * with pixel count. Null, recycled or empty input gives null; equal colors or a fully
	 * transparent newColor give Bitmap.createBitmap of the source.
	 */
	public static Bitmap recolorBitmap(Bitmap bitmap, int oldColor, int newColor) {
		Bitmap result = null;
		if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
			if (oldColor != newColor && Color.alpha(newColor) != 0) {
				// Channels are clamped to at least 1 before normalizing, so the ratios below never
				// divide by zero.
				float[] oldColorf = new float[] {(float) Math.max(1, Color.red(oldColor)) / 255f,
						(float) Math.max(1, Color.green(oldColor)) / 255f,
						(float) Math.max(1, Color.blue(oldColor)) / 255f};
				byte[] oldColorb = new byte[] {(byte) Color.red(oldColor),
						(byte) Color.green(oldColor),
						(byte) Color.blue(oldColor)};
				float[] newColorf = new float[] {(float) Math.max(1, Color.red(newColor)) / 255f,
						(float) Math.max(1, Color.green(newColor)) / 255f,
						(float) Math.max(1, Color.blue(newColor)) / 255f};

				// newColor's alpha sets the blend: an opaque newColor gives alpha2 = 1 and alpha1
				// = 0, discarding the pixel's own channels.
				float alpha2 = (float) Color.alpha(newColor) / 255f;
				float alpha1 = 1f - alpha2;

				Paint p = new Paint();
				result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

				// Capped red/green, red/blue and blue/green ratios form the old color's hue
				// signature; (255, 128, 0) gives 1, 1 and about 0.008, since blue is clamped to 1.
				float ratio1 = Math.min(oldColorf[0] / oldColorf[1], 1);
				float ratio2 = Math.min(oldColorf[0] / oldColorf[2], 1);
				float ratio3 = Math.min(oldColorf[2] / oldColorf[1], 1);

				float brightness = (oldColorf[0] + oldColorf[1] + oldColorf[2]);
				float[] rgb = new float[3];
				for (int i = 0; i < result.getWidth(); i++) {
					for (int j = 0; j < result.getHeight(); j++) {
						int oldPixelColor = bitmap.getPixel(i, j);
						rgb[0] = (float) Math.max(1, Color.red(oldPixelColor)) / 255f;
						rgb[1] = (float) Math.max(1, Color.green(oldPixelColor)) / 255f;
						rgb[2] = (float) Math.max(1, Color.blue(oldPixelColor)) / 255f;

						int alpha = Color.alpha(oldPixelColor);

						float ratioR = Math.min(rgb[0] / rgb[1], 1);
						float ratioG = Math.min(rgb[0] / rgb[2], 1);
						float ratioB = Math.min(rgb[2] / rgb[1], 1);

						// only pixels whose channel ratios are close to the old color get recolored
						if (Math.abs(ratioR - ratio1) < .5f && Math.abs(ratioG - ratio2) < .5f && Math.abs(ratioB - ratio3) < .5f) {
							float brLocal = rgb[0] + rgb[1] + rgb[2];
							// Only brightness above the old color's counts, added equally to every
							// channel so highlights stay lighter; a pixel summing to 1.8 against
							// 1.5 gains 0.3 * 255 = 76.5.
							float bDiff = Math.max(0, brLocal - brightness);
							float bDiffReverseClamped = bDiff * 255;

							// Each channel is pixel * old * alpha1 plus new * alpha2, scaled to
							// 255, plus the highlight offset, clamped to 0..255.
							oldPixelColor = Color.argb(alpha,
									(int) Math.max(0, Math.min(255, bDiffReverseClamped + 255f * (rgb[0] * oldColorf[0] * alpha1 + newColorf[0] * alpha2))),
									(int) Math.max(0, Math.min(255, bDiffReverseClamped + 255f * (rgb[1] * oldColorf[1] * alpha1 + newColorf[1] * alpha2))),
									(int) Math.max(0, Math.min(255, bDiffReverseClamped + 255f * (rgb[2] * oldColorf[2] * alpha1 + newColorf[2] * alpha2))));
						}

						result.setPixel(i, j, oldPixelColor);
					}
				}
			} else
				result = Bitmap.createBitmap(bitmap);
		}
		return result;
	}

	/**
	 * setBounds stays changed on the passed drawable after the bitmap is rendered.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * The vibrate call runs on the AsyncTask thread pool, so the caller returns at once.
	 */
	public static void vibrateAsync(final int durationMs, Context context) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(durationMs);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	private final static AtomicInteger nextId = new AtomicInteger(1);

	/**
	 * Scans keys in ascending order comparing by reference, not equals, so the lowest key holding
	 * that exact object wins.
	 */
	public static Integer findKeyByValue(TreeMap<Integer, ScaledItem> map, ScaledItem id) {
		for (Integer k: map.keySet()) {
			if (map.get(k) == id)
				return k;
		}
		return null;
	}

	public static String getItemTypeName(ScaledItem item) {
		String type = null;
		if (item instanceof WidgetItem2) {
			type = "widget";
		} else if (item instanceof ShortcutItem) {
			type = "link";
		} else if (item instanceof AppItem) {
			type = "appicon";
		} else if (item instanceof FolderItem) {
			type = "folder";
		}
		return type;
	}

	/**
	 * API 17+ reads the real size including system decoration areas, API 13 to 16 the app area via
	 * getSize.
	 */
	public static Point getScreenSize(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width, height;

		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			if (Build.VERSION.SDK_INT >= 17) {
				display.getRealSize(size);
				width = size.x;
				height = size.y;
			} else {
				display.getSize(size);
				width = size.x;
				height = size.y;
			}
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}

		// Portrait passes the pair through and any other orientation swaps it, so a landscape
		// display measured 1920 x 1080 returns (1080, 1920).
		return new Point(pickWidth(width, height, orientation), pickHeight(width, height, orientation));
	}

	private static int pickWidth(int width, int height, int orientation) {
		return (orientation == Configuration.ORIENTATION_PORTRAIT) ? width : height;
	}

	private static int pickHeight(int width, int height, int orientation) {
		return (orientation == Configuration.ORIENTATION_PORTRAIT) ? height : width;
	}
}

package com.belnevo.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import java.util.HashMap;

/**
 * Turns an item silhouette (ALPHA_8 bitmap) into its ghost: a soft-edged shape shown where the
 * item will land. The soft edge comes from scaling the silhouette down and back up with
 * filtering. The small work bitmaps are cached by size and reused; ghosts are built on pool
 * threads, so a work bitmap is taken out of the cache while it is in use.
 */
public class GhostCacheProvider {

	// Silhouette is blurred at 1/BLUR_SCALE of its size
	private static final int BLUR_SCALE = 6;
	// Alpha of the sharp silhouette drawn over the blurred one
	private static final int CORE_ALPHA = 170;
	// Most cached work bitmaps
	private static final int MAX_CACHED = 8;

	private static GhostCacheProvider instance;

	private final HashMap<String, Bitmap> cache = new HashMap<>();
	private final float density;

	private GhostCacheProvider(Context context) {
		density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
	}

	public static synchronized GhostCacheProvider getInstance(Context context) {
		if (instance == null) {
			instance = new GhostCacheProvider(context);
		}
		return instance;
	}

	/**
	 * Replaces the silhouette in ghost (drawn through canvas) with its ghost.
	 */
	public void ghost(Bitmap ghost, Canvas canvas) {
		if (ghost == null || ghost.isRecycled() || canvas == null) {
			return;
		}
		int width = ghost.getWidth();
		int height = ghost.getHeight();
		int scale = Math.max(2, (int) (BLUR_SCALE * Math.max(density, 1f) / 2f));
		int smallWidth = Math.max(1, width / scale);
		int smallHeight = Math.max(1, height / scale);

		Bitmap sharp = ghost.copy(Bitmap.Config.ALPHA_8, false);
		Bitmap small = take(smallWidth, smallHeight);
		if (sharp == null || small == null) {
			return;
		}
		Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
		Canvas smallCanvas = new Canvas(small);
		smallCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		smallCanvas.drawBitmap(sharp, new Rect(0, 0, width, height), new Rect(0, 0, smallWidth, smallHeight), filter);

		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(small, new Rect(0, 0, smallWidth, smallHeight), new Rect(0, 0, width, height), filter);
		Paint core = new Paint(Paint.FILTER_BITMAP_FLAG);
		core.setAlpha(CORE_ALPHA);
		canvas.drawBitmap(sharp, 0, 0, core);

		sharp.recycle();
		give(small);
	}

	// A cleared work bitmap of the size, from the cache or new
	private Bitmap take(int width, int height) {
		synchronized (cache) {
			Bitmap bitmap = cache.remove(width + "x" + height);
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}
		try {
			return Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		} catch (OutOfMemoryError e) {
			Logger.logException(e);
			return null;
		}
	}

	// Back into the cache for the next ghost of that size
	private void give(Bitmap bitmap) {
		synchronized (cache) {
			String key = bitmap.getWidth() + "x" + bitmap.getHeight();
			if (cache.size() < MAX_CACHED && !cache.containsKey(key)) {
				cache.put(key, bitmap);
			} else {
				bitmap.recycle();
			}
		}
	}
}

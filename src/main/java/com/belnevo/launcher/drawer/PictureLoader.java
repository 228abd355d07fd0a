/*
 * Caches one icon bitmap per package string and renders each from a DrawableProvider into a fixed
 * width × height bitmap. setEntries must run first, since the entry list is null until then.
 * buildCache starts a background pass over the entries. requestPicture serves a cached icon at
 * once, or starts a ForceLoadTask tied to that ImageView. The background pass pauses while any
 * forced load is registered in forceTasks or loadIcon is running, so on-screen requests go first.
 * keepInMemory chooses strong references, or weak ones the collector may reclaim; flushCache and
 * releaseBitmap move icons to weak references.
 */
package com.belnevo.launcher.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.belnevo.launcher.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PictureLoader {

	public interface DrawableProvider {
		Drawable getDrawable(String pkg);
	}

	public interface BitmapCallback {
		void onBitmapLoaded(Bitmap bitmap, ImageView image);
	}

	/**
	 * Holds an icon either strongly in a field or weakly in a reference; the getters promote a
	 * weak referent back to the strong field.
	 */
	public static class CacheEntry {

		public Bitmap icon;
		public Bitmap altIcon;
		/**
		 * Starts true so the first background pass or request loads the icon.
		 */
		public boolean needsReload = true;
		public boolean dirty = true;

		public String pkg;
		WeakReference<Bitmap> iconRef;
		WeakReference<Bitmap> altIconRef;

		public CacheEntry(String pkg) {
			this.pkg = pkg;
		}

		public void setWeakIcon(Bitmap bitmap) {
			iconRef = new WeakReference<Bitmap>(bitmap);
		}

		/**
		 * Takes the weak referent once and then drops the reference, so a bitmap already collected
		 * stays null until it is loaded again.
		 */
		public Bitmap getIcon() {
			if ((icon == null) && (iconRef != null)) {
				icon = iconRef.get();
				if (iconRef != null) {
					iconRef.clear();
				}
				iconRef = null;
			}
			return icon;
		}

		public Bitmap getAltIcon() {
			if ((altIcon == null) && (altIconRef != null)) {
				altIcon = altIconRef.get();
				if (altIconRef != null) {
					altIconRef.clear();
				}
				altIconRef = null;
			}
			return altIcon;
		}

		/**
		 * Leaves only a weak reference, so the bitmap can be reclaimed while the entry remains.
		 */
		public void weakenIcon() {
			iconRef = new WeakReference<Bitmap>(icon);
			icon = null;
		}

		public void weakenAltIcon() {
			altIconRef = new WeakReference<Bitmap>(altIcon);
			altIcon = null;
		}
	}

	private DrawableProvider drawableProvider;

	private ArrayList<CacheEntry> entries;
	private int width, height;

	private AsyncTask<Void, Void, Void> loadTask;

	private boolean enabled = true;

	private boolean keepInMemory = true;

	private final Object lock = new Object();
	private boolean loading = false;

	ArrayList<AsyncTask> runningTasks = new ArrayList<AsyncTask>();

	/**
	 * Maps each ImageView to its pending forced load; while it is non-empty the background pass
	 * waits.
	 */
	private HashMap<ImageView, AsyncTask> forceTasks = new HashMap<>();

	public PictureLoader(int width, int height, boolean keepInMemory) {
		this.width = width;
		this.height = height;
		this.keepInMemory = keepInMemory;
	}

	/**
	 * Does nothing when keepInMemory is true; otherwise it weakens the icon or alternate icon of
	 * any entry holding this exact bitmap object.
	 */
	public void releaseBitmap(Bitmap bitmap) {
		for (CacheEntry e : entries) {
			if ((e.icon == bitmap) && (!keepInMemory)) {
				Logger.log("PictureLoader" + toString(),
						"Releasing cache for " + e.pkg);
			}
			if ((e.icon == bitmap) && (keepInMemory == false)) {
				e.weakenIcon();
			}
			if ((e.altIcon == bitmap) && (keepInMemory == false)) {
				e.weakenAltIcon();
			}
		}
	}

	public void setDrawableProvider(DrawableProvider provider) {
		drawableProvider = provider;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private boolean hasForceTasks() {
		synchronized (forceTasks) {
			return forceTasks.size() > 0;
		}
	}

	public void addEntry(CacheEntry entry) {
		synchronized (lock) {
			Logger.log("PictureLoader" + this.toString(), "Adding pkg=" + entry.pkg);
			entries.add(entry);
		}
	}

	/**
	 * Keeps the caller's list itself and removes later entries whose pkg repeats an earlier one.
	 * For pkgs [a, b, a] the pair i=0, j=2 matches, so the third entry is removed and [a, b]
	 * remains.
	 */
	public void setEntries(ArrayList<CacheEntry> entries) {
		Logger.log("PictureLoader" + toString(),
				"Got new list, size=" + entries.size());
		synchronized (lock) {
			this.entries = entries;
			ArrayList<CacheEntry> duplicates = new ArrayList<CacheEntry>();
			int i = 0;
			while (i < this.entries.size() - 1) {
				for (int j = i + 1; j < this.entries.size(); j++) {
					if (this.entries.get(i).pkg
							.equals(this.entries.get(j).pkg)) {
						duplicates.add(this.entries.get(j));
					}
				}
				i++;
			}
			if (duplicates.size() > 0) {
				for (CacheEntry e : duplicates) {
					if (this.entries.contains(e)) {
						this.entries.remove(e);
					}
				}
			}
		}
	}

	/**
	 * Starts no new pass while one is still live, i.e. non-null and not cancelled, or when there
	 * are no entries.
	 */
	private void startLoading() {
		if ((loadTask != null) && (loadTask.isCancelled() == false)) {
			return;
		} else {
			if ((entries == null) || (entries.size() == 0)) {
				return;
			}
			Logger.log("PictureLoader" + this.toString(), "Starting background loading");
			loadTask = new AsyncTask<Void, Void, Void>() {

				protected Void loadInBackground(Void... params) {
					// Walks from the last entry to the first.
					for (int i = entries.size() - 1; i >= 0; i--) {
						try {
							// Polls every 10 ms; the interrupt sent by flushCache's cancel breaks
							// the sleep and ends the pass.
							if ((loading == true)
									|| hasForceTasks()) {
								Logger.log("PictureLoader" + this.toString(), "Waiting background loading");
							}
							// forced loads take priority over the background pass
							while ((loading == true)
									|| hasForceTasks()) {
								Thread.sleep(10L);
							}
						} catch (InterruptedException e) {
							Logger.logError(e);
							if (loadTask == this) {
								loadTask = null;
							}
							return null;
						}
						CacheEntry e = entries.get(i);
						// Skips entries whose icon is present, not recycled and not marked for
						// reload.
						if ((e == null)
								|| ((e.needsReload == false)
								&& (e.getIcon() != null) && (e
								.getIcon().isRecycled() == false))) {
							continue;
						}
						Logger.log("PictureLoader" + this.toString(), "Loading icon for " + e.pkg);
						Bitmap icon = loadIcon(e.pkg);
						synchronized (lock) {
							if (keepInMemory) {
								e.icon = icon;
							} else {
								e.icon = null;
								e.setWeakIcon(icon);
							}
						}
						// A failed load leaves needsReload true, so a later pass or request
						// retries it.
						e.needsReload = (icon == null);
						int progress = entries.size();
						Logger.log("PictureLoader" + this.toString(), "Icon for " + e.pkg + " Loaded");
						// flushCache nulls loadTask and a newer pass replaces it; either ends this pass after
						// the current icon.
						if (loadTask != this) {
							return null;
						}
					}
					// Clearing the field lets the next startLoading call begin a fresh pass.
					if (loadTask == this) {
						loadTask = null;
					}
					return null;
				}

				@Override
				protected Void doInBackground(Void[] params) {
					return loadInBackground(params);
				}
			};
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void buildCache(boolean check) {
		Logger.log("PictureLoader" + this.toString(), "Building cache");
		// With check set, every entry is marked for reload, so the pass reloads even icons already
		// present.
		if (check) {
			synchronized (lock) {
				for (CacheEntry e : entries) {
					e.needsReload = true;
				}
			}
		}
		startLoading();
	}

	/**
	 * Cancels the pass with an interrupt, then marks each entry for reload and weakens its bitmaps
	 * rather than dropping them outright.
	 */
	public void flushCache() {
		Logger.log("PictureLoader" + this.toString(), "Flushing cache");
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		synchronized (lock) {
			for (CacheEntry i : entries) {
				i.needsReload = true;
				if (i.getIcon() != null) {
					i.weakenIcon();
				}
				i.dirty = true;
				if (i.getAltIcon() != null) {
					i.weakenAltIcon();
				}
			}
		}
	}

	/**
	 * Stretches to exactly newWidth × newHeight, scaling about the centre with the source drawn
	 * centred. For a 48×48 icon into 96×96 the scale is 2 and the pivot 48, and the draw origin 24
	 * maps to 48+(24−48)·2 = 0.
	 */
	public Bitmap scaleBitmap(Bitmap icon, int newWidth, int newHeight) {
		Bitmap b = Bitmap.createBitmap(newWidth, newHeight,
				Bitmap.Config.ARGB_8888);
		float scaleX = newWidth / (float) icon.getWidth();
		float scaleY = newHeight / (float) icon.getHeight();
		float pivotX = (float) (newWidth / 2.0f);
		float pivotY = (float) (newHeight / 2.0f);
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);
		Canvas c = new Canvas(b);
		c.setMatrix(scaleMatrix);
		c.drawBitmap(icon, pivotX - (icon.getWidth() / 2),
				pivotY - (icon.getHeight() / 2), new Paint(
						Paint.FILTER_BITMAP_FLAG));
		return b;
	}

	/**
	 * Raises the loading flag for the whole call, including the early return on OutOfMemoryError,
	 * so the pass and forced loads do not render at the same time. Returns null when there is no
	 * provider or drawable, or when drawing fails.
	 */
	private Bitmap loadIcon(String pkg) {
		loading = true;
		Bitmap bitmap = null;
		Rect newBounds;
		if (drawableProvider != null) {
			Drawable iconDrawable = drawableProvider.getDrawable(pkg);
			if (iconDrawable != null) {
				try {
					bitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					// fit the drawable into the target keeping its aspect ratio
					if (iconDrawable.getIntrinsicHeight() * width <= iconDrawable.getIntrinsicWidth() * height) {
						float ratio = (float) iconDrawable.getIntrinsicHeight()
								/ iconDrawable.getIntrinsicWidth();
						int shift = (int) ((height - (int) (width * ratio)) / 2.0f);
						newBounds = new Rect(0, shift, width, shift
								+ (int) (width * ratio));
					} else {
						float ratio2 = (float) iconDrawable.getIntrinsicWidth()
								/ iconDrawable.getIntrinsicHeight();
						int shift2 = (int) ((width - (int) (height * ratio2)) / 2.0f);
						newBounds = new Rect(shift2, 0, shift2
								+ (int) (height * ratio2), height);
					}
					iconDrawable.setBounds(newBounds);
					try {
						// A BitmapDrawable ignores these bounds: its bitmap is stretched to the
						// full size by scaleBitmap, replacing the canvas bitmap.
						if (iconDrawable instanceof BitmapDrawable) {
							Bitmap ic = ((BitmapDrawable) iconDrawable)
									.getBitmap();
							bitmap = scaleBitmap(ic, width, height);
						} else {
							iconDrawable.draw(canvas);
						}
					} catch (RuntimeException e) {
						bitmap.recycle();
						bitmap = null;
					}
				} catch (OutOfMemoryError e) {
					Logger.logError(e);
					loading = false;
					return null;
				}
			}
		}
		loading = false;
		return bitmap;
	}

	/**
	 * Loads one entry's icon off the main thread for one ImageView and hands the result to the
	 * callback in onPostExecute.
	 */
	private final class ForceLoadTask extends AsyncTask {

		BitmapCallback callback;

		ImageView target;

		CacheEntry entry;

		/**
		 * False once requestPicture has replaced or cancelled this task for the same view.
		 */
		private boolean isRegistered() {
			synchronized (forceTasks) {
				return (forceTasks.containsValue(this)) && (forceTasks.containsKey(target));
			}
		}

		private void deregister() {
			synchronized (forceTasks) {
				if (isRegistered()) {
					forceTasks.remove(target);
				}
			}
		}

		/**
		 * Expects params in the order package, callback, view. An unregistered task clears its
		 * callback, so nothing is delivered. It waits out any running loadIcon, loads only if the
		 * icon is still needed, then unregisters so the background pass can resume.
		 */
		protected Void forceLoad(Object... params) {
			String pkg = (String) params[0];
			callback = (BitmapCallback) params[1];
			target = (ImageView) params[2];
			if (isRegistered()) {
				try {
					if (loading) {
						Logger.log("PictureLoader" + this.toString(), "Waiting force loading");
					}
					while (loading) {
						Thread.sleep(10L);
					}
				} catch (InterruptedException e) {
					Logger.logError(e);
					deregister();
					return null;
				}
				entry = findEntry(pkg);
				if ((entry != null)
						&& ((entry.needsReload)
						|| (entry.getIcon() == null) || (entry
						.getIcon().isRecycled()))) {
					Logger.log("PictureLoader" + this.toString(), "Force loading icon for " + pkg);
					if (keepInMemory) {
						entry.icon = loadIcon(entry.pkg);
					} else {
						entry.icon = null;
						entry.setWeakIcon(loadIcon(pkg));
					}
					Bitmap bmp = entry.getIcon();
					entry.needsReload = (bmp == null);
					Logger.log("PictureLoader" + this.toString(), "Icon for " + pkg + " Loaded");
				}
				deregister();
			} else {
				callback = null;
			}
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return forceLoad(params);
		}

		@Override
		public void onPostExecute(Object result) {
			deliverResult((Void) result);
		}

		/**
		 * Delivers the entry's current icon, which may be null, and then drops the view reference.
		 */
		public void deliverResult(Void result) {
			if (callback == null) {
				target = null;
				return;
			}
			if (entry == null) {
				callback.onBitmapLoaded(null, target);
			} else {
				callback.onBitmapLoaded(entry.getIcon(), target);
			}
			target = null;
		}
	}

	/**
	 * A null callback ends the request. An unknown package gets null immediately. An earlier task
	 * for the same view is cancelled and removed, so only the latest request for that view
	 * delivers. A loaded icon is delivered synchronously on the calling thread.
	 */
	public void requestPicture(String pkg, BitmapCallback callback,
							   ImageView target) {
		if (callback != null) {
			Logger.log("PictureLoader" + this.toString(), "Pkg:" + pkg);
			CacheEntry entry = findEntry(pkg);
			if (entry == null) {
				Logger.log("PictureLoader" + this.toString(), "No item");
				callback.onBitmapLoaded(null, target);
			} else {
				synchronized (forceTasks) {
					if (forceTasks.containsKey(target)) {
						Logger.log("PictureLoader" + this.toString(),
								"Removing from forceList");

						if (forceTasks.get(target) != null) {
							forceTasks.get(target).cancel(true);
						}
						forceTasks.remove(target);
					}
				}
				if ((entry.needsReload)
						|| (entry.getIcon() == null)
						|| (entry.getIcon().isRecycled() == true)) {
					Logger.log("PictureLoader" + this.toString(), "Forcing");
					ForceLoadTask task = new ForceLoadTask();
					synchronized (forceTasks) {
						forceTasks.put(target, task);
					}
					task.execute(pkg, callback, target);
				} else {
					Logger.log("PictureLoader" + this.toString(),
							"Present, returning");
					callback.onBitmapLoaded(entry.getIcon(), target);
				}
			}
		}
	}

	/**
	 * Linear search returning the first entry whose pkg matches, or null.
	 */
	private CacheEntry findEntry(String pkg) {
		if ((entries != null) && (entries.size() != 0)) {
			for (int i = 0; i < entries.size(); i++) {
				CacheEntry e = entries.get(i);
				if (e.pkg.equals(pkg)) {
					return e;
				}
			}
			return null;
		} else {
			return null;
		}
	}
}

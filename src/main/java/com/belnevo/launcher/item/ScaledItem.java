/*
 * Wraps an Android view in a geometry model: base origin and size, plus scale factors and padding,
 * give a scaled size of base times scale plus padding, centred on the base rectangle. Size
 * setters, refreshLayout and applyLayout push that size into the view's layout params, then
 * measure and lay the view out exactly. createGhost renders the view into an alpha-only bitmap on
 * an AsyncTask and caches it until the scaled size or padding changes. It reports through the
 * GhostCallback and the requesting ItemField; clearGhost cancels the task and frees the bitmap.
 */
package com.belnevo.launcher.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.launcher.GhostCacheProvider;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.itemfield.ItemField;

public class ScaledItem {

	protected Context context;
	// Timestamp
	protected long timestamp;
	// Scale coefficients
	protected float scaleX = 1.0f;
	protected float scaleY = 1.0f;
	// Wrapping View
	private View view;
	// Item position
	private Point position;
	// Linked ItemField
	private ItemField itemField;
	// Ghost callback
	protected GhostCallback callback;
	// Ghost overlay
	private Bitmap ghostBitmap;
	// Layer number
	private int layer = 0;
	// Base sizes without scaling/padding
	protected float originX;
	/**
	 * originX and originY are the left and top of the unscaled rectangle; the scaled rectangle
	 * grows around it by half the extra size on each side.
	 */
	protected float originY;
	protected float baseWidth;
	protected float baseHeight;
	// Scaled sizes with padding
	protected float scaledWidth;
	protected float scaledHeight;
	// Selection state
	private boolean selected = false;
	// Additional padding
	protected float padding = 0;
	// Margin
	protected float margin = 0;
	// Parent item
	private FolderItem folder;
	// Pixel limit
	protected final int pixelLimit = 100;
	// Last view bitmap
	protected ViewSnapshot snapshot = new ViewSnapshot();
	// Selection paint
	private Paint outlinePaint;
	// Ghosting enabled?
	private boolean ghostingEnabled = true;
	// Ghosting task
	AsyncTask<Void, Void, Void> ghostTask = null;
	// Size that will be ghosted
	private Point ghostSize = null;
	// Last scaled width that was ghosted
	private float lastGhostWidth = -1;
	// Last scaled height that was ghosted
	private float lastGhostHeight = -1;
	// Last padding that was ghosted
	private float lastGhostPadding = -1;

	/**
	 * Leaves the view null and all sizes zero, so layout calls do nothing and createGhost does no
	 * work until a view and a size are set.
	 */
	public ScaledItem(Context context) {
		outlinePaint = new Paint();
		outlinePaint.setColor(Color.argb(128, 255, 255, 255));
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(GraphicsUtils.dpToPx(5.f, context));

		this.context = context;
	}

	public ScaledItem(Context context, long timestamp,
			float x, float y, float width, float height) {
		outlinePaint = new Paint();
		outlinePaint.setColor(Color.argb(128, 255, 255, 255));
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(GraphicsUtils.dpToPx(5.f, context));

		this.context = context;
		// resetView builds a RelativeLayout here because context is already set; view was still
		// null, so nothing is recycled.
		resetView();
		// Layout view
		if (view != null) {
			view.setLayoutParams(new RelativeLayout.LayoutParams(
					(int) width, (int) height));
		}
		// Set base coordinates and size
		this.timestamp = timestamp;
		// Scale is still 1 and padding 0 at this point, so a 96x120 item gets a scaled size of
		// 96x120.
		this.originX = x;
		this.originY = y;
		this.baseWidth = width;
		this.baseHeight = height;
		// Set scaled size
		this.scaledHeight = baseHeight * scaleY + padding;
		this.scaledWidth = baseWidth * scaleX + padding;
	}

	public ScaledItem(Context context, ScaledItem prev) {
		outlinePaint = new Paint();
		outlinePaint.setColor(Color.argb(128, 255, 255, 255));
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(GraphicsUtils.dpToPx(5.f, context));

		this.context = context;
		// The RelativeLayout built here receives the layout params below but is then replaced by
		// prev's view, so the copy shares prev's view.
		resetView();
		// Layout view
		view.setLayoutParams(new RelativeLayout.LayoutParams(
				(int) prev.getWidth(), (int) prev.getHeight()));
		// Set base coordinates and size
		this.timestamp = prev.timestamp;
		// prev's scaled rectangle becomes this item's base, so the copy starts unscaled where prev
		// appeared; prev at origin 50, base 100, scale 1.2 gives base 120 at origin 40 here.
		this.originX = prev.getLeft();
		this.originY = prev.getTop();
		this.baseWidth = prev.getWidth();
		this.baseHeight = prev.getHeight();
		this.selected = prev.isSelected();
		this.layer = prev.getLayer();
		this.view = prev.getView();
		// Set scaled size
		this.scaledHeight = baseHeight * scaleY + padding;
		this.scaledWidth = baseWidth * scaleX + padding;
		// A subclass override runs here before the subclass constructor body, so it sees its own
		// fields unset.
		refreshLayout();
	}

	// Get X scale
	public float getScaleX() {
		return scaleX;
	}

	// Set X scale
	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
		// Set scaled size
		this.scaledWidth = baseWidth * scaleX + padding;

		refreshLayout();
	}

	// Get Y scale
	public float getScaleY() {
		return scaleY;
	}

	// Set Y scale
	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
		// Set scaled size
		this.scaledHeight = baseHeight * scaleY + padding;

		refreshLayout();
	}

	// Get margin
	public float getMargin() {
		return margin;
	}

	// Set margin
	public void setMargin(float margin) {
		this.margin = margin;
	}

	// Get padding
	public float getPadding() {
		return padding;
	}

	// Set padding
	public void setPadding(float padding) {
		this.padding = padding;
		// Set scaled size
		this.scaledHeight = baseHeight * scaleY + padding;
		this.scaledWidth = baseWidth * scaleX + padding;

		// These two calls leave the origin unchanged, because setLeft adds back the same
		// half-difference; with originX 50, width 130 and base 100, setLeft(35) restores 50.
		this.setLeft(this.originX - (this.getWidth() - baseWidth) / 2);
		this.setTop(this.originY - (this.getHeight() - baseHeight) / 2);

		refreshLayout();
	}

	// Get position
	public Point getPosition() {
		return position;
	}

	// Set position
	public void setPosition(Point position) {
		this.position = position;
	}

	// Get View field
	public ItemField getItemField() {
		return itemField;
	}

	public ItemField getField() {
		return itemField;
	}

	// Finger position of a dragged item (the drag code stores it with setPosition)
	public Point getPointer() {
		return position;
	}

	// Drops the pressed state of the view
	public void cancelPress() {
		if (view != null) {
			view.setPressed(false);
		}
	}

	// Get folder
	public FolderItem getFolder() {
		return folder;
	}

	// Set folder
	public void setFolder(FolderItem folder) {
		this.folder = folder;
	}

	// Set View field
	public void setItemField(ItemField itemField) {
		this.itemField = itemField;
	}

	// Get item context
	public Context getContext() {
		return context;
	}

	// Get timestamp
	public long getTimestamp() {
		return timestamp;
	}

	// Set timestamp
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	// Is item selected?
	public boolean isSelected() {
		return selected;
	}

	// Select item
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	// Get item layer
	public int getLayer() {
		return layer;
	}

	// Get scaled left coordinate
	public float getLeft() {
		// Centres the scaled width on the base rectangle: originX 50, base 100 and scaled width
		// 130 give 50 - 15 = 35.
		return originX - (this.getWidth() - baseWidth) / 2;
	}

	public float getOriginX() {
		return originX;
	}

	public void setOriginX(float originX) {
		this.originX = originX;
	}

	// Set scaled left coordinate
	public void setLeft(float left) {
		// Inverse of getLeft using the current scaled width: left 35 with width 130 and base 100
		// gives originX 50.
		this.originX = left / 1
				+ (this.getWidth() / 1 - baseWidth) / 2;
	}

	// Get scaled top coordinate
	public float getTop() {
		return originY - (this.getHeight() - baseHeight) / 2;
	}

	public float getOriginY() {
		return originY;
	}

	public void setOriginY(float originY) {
		this.originY = originY;
	}

	// Set scaled top coordinate
	public void setTop(float top) {
		this.originY = top / 1 + (this.getHeight() / 1 - baseHeight)
				/ 2;
	}

	// Get scaled width
	public float getWidth() {
		return scaledWidth;
	}

	// Get unscaled width
	public float getBaseWidth() {
		return baseWidth;
	}

	// Set scaled width
	public void setWidth(float width) {
		Logger.log("ItemSize", "setW w=" + width);
		// The argument is a scaled width including padding, so base = (width - padding) / scaleX;
		// 130 with padding 10 and scale 1.2 gives 100, and a scaleX of zero gives an infinite or
		// NaN base.
		this.baseWidth = (width - padding) / scaleX;
		// Layout view
		if (view != null) {
			ViewGroup.LayoutParams layout = view.getLayoutParams();
			if (layout == null) {
				layout = new RelativeLayout.LayoutParams((int) baseWidth,
						(int) baseHeight);
			}
			// The view gets the scaled size without padding here, whereas refreshLayout and
			// applyLayout add the padding.
			layout.width = (int) (baseWidth * scaleX);
			view.setLayoutParams(layout);
		}

		this.scaledWidth = baseWidth * scaleX + padding;
	}

	// Set unscaled width
	public void setRawWidth(float width) {
		Logger.log("ItemSize", "setRawW w=" + width);
		// Converts an unscaled width into the form setWidth expects, so the base width ends up
		// equal to the argument.
		setWidth(width * scaleX + padding);
	}

	// Get scaled height
	public float getHeight() {
		return scaledHeight;
	}

	// Get unscaled height
	public float getBaseHeight() {
		return baseHeight;
	}

	// Set scaled height
	public void setHeight(float height) {
		this.baseHeight = (height - padding) / scaleY;
		// Layout view
		if (view != null) {
			ViewGroup.LayoutParams layout = view.getLayoutParams();
			if (layout == null) {
				layout = new RelativeLayout.LayoutParams((int) baseWidth,
						(int) baseHeight);
			}
			layout.height = (int) (baseHeight * scaleY);
			view.setLayoutParams(layout);
		}

		this.scaledHeight = baseHeight * scaleY + padding;
	}

	// Set unscaled height
	public void setRawHeight(float height) {
		setHeight(height * scaleY + padding);
	}

	// Set item size
	public void setSize(float width, float height) {
		Logger.log("ItemSize", "setWH w=" + width);
		this.baseHeight = (height - padding) / scaleY;
		this.baseWidth = (width - padding) / scaleX;
		// Layout view
		if (view != null) {
			ViewGroup.LayoutParams layout = view.getLayoutParams();
			if (layout == null) {
				layout = new RelativeLayout.LayoutParams((int) baseWidth,
						(int) baseHeight);
			}
			layout.width = (int) (baseWidth * scaleX);
			layout.height = (int) (baseHeight * scaleY);
			view.setLayoutParams(layout);
		}

		this.scaledHeight = baseHeight * scaleY + padding;
		this.scaledWidth = baseWidth * scaleX + padding;
	}

	// Draw wrapped view
	public void drawView(Canvas canvas) {
		view.draw(canvas);
	}

	// Get wrapped view
	public View getView() {
		return view;
	}

	// Layout the wrapped view using scaling coefficients
	public void refreshLayout() {
		if (view != null) {
			Logger.log("ScaleView" + this, "Size:" + this.getWidth() + "x"
					+ this.getHeight() + " mod:" + this.getScaleX() + "x"
					+ this.getScaleY());

			// forceLayout marks the view so its next layout pass is not skipped, while the
			// explicit measure and layout below size it at once.
			view.forceLayout();
			// Layout view
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
			if (layout != null) {
				layout.width = (int) (baseWidth * scaleX + padding);
				layout.height = (int) (baseHeight * scaleY + padding);
				view.setLayoutParams(layout);

				int w = View.MeasureSpec.makeMeasureSpec(
						(int) (baseWidth * scaleX + padding),
						View.MeasureSpec.EXACTLY);
				int h = View.MeasureSpec.makeMeasureSpec(
						(int) (baseHeight * scaleY + padding),
						View.MeasureSpec.EXACTLY);
				try {
					view.measure(w, h);
					// The view is laid out at (0,0) with the scaled size; this method does not
					// move it to getLeft/getTop.
					view.layout(0, 0, (int) (baseWidth * scaleX + padding),
							(int) (baseHeight * scaleY + padding));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Set wrapped view
	protected void setView(View view) {
		this.view = view;
		refreshLayout();
	}

	/**
	 * Walks the tree depth first; each ImageView leaf has a Bitmap tag recycled unless already
	 * recycled, and its image cleared. Views that are neither groups nor ImageViews are left
	 * alone.
	 */
	private void recycleViews(View v) {
		// Iterate over all views of group
		if (v != null) {
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					recycleViews(((ViewGroup) v).getChildAt(i));
				}
			} else if (v instanceof ImageView) {
				if (((ImageView) v).getTag() instanceof Bitmap
						&& !((Bitmap) ((ImageView) v).getTag()).isRecycled()) {
					((Bitmap) ((ImageView) v).getTag()).recycle();
				}
				((ImageView) v).setImageBitmap(null);
			}
		}
	}

	// Reset wrapped view with default settings
	public void resetView() {
		// Without a context nothing happens and the old view stays.
		if (context != null) {
			if (view != null) {
				// The old view's tagged bitmaps are recycled before it is replaced by an empty
				// RelativeLayout.
				recycleViews(view);
			}
			
			RelativeLayout layout = new RelativeLayout(context);
			view = layout;
			refreshLayout();
		}
	}

	// Set wrapped view
	public void setView2(View view) {
		// When no view exists yet, resetView first builds and lays out a placeholder that the next
		// line replaces; unlike setView, the given view is not laid out.
		if (this.view == null) {
			resetView();
		}

		this.view = view;
	}

	// Scale and layout the wrapped view
	public void applyLayout() {
		View view = this.getView();
		// Fresh RelativeLayout params are installed each time, so this works on a view with none;
		// base 100, scale 1.2 and padding 10 give an exact 130-pixel width.
		if (view != null) {
			// Layout view
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int) (baseWidth
					* scaleX + padding), (int) (baseHeight * scaleY + padding));
			view.setLayoutParams(layout);

			// Layout view
			int w = View.MeasureSpec.makeMeasureSpec(
					(int) (baseWidth * scaleX + padding), View.MeasureSpec.EXACTLY);
			int h = View.MeasureSpec.makeMeasureSpec(
					(int) (baseHeight * scaleY + padding), View.MeasureSpec.EXACTLY);
			try {
				view.measure(w, h);
				view.layout(0, 0, (int) (baseWidth * scaleX + padding),
						(int) (baseHeight * scaleY + padding));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Layout the wrapped view without scaling
	public void layoutUnscaled() {
		View view = this.getView();

		// Ignores scale but keeps padding, and requires a view with RelativeLayout params, since
		// neither is checked.
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layout.width = (int) (baseWidth + padding);
		layout.height = (int) (baseHeight + padding);
		view.setLayoutParams(layout);

		int w = View.MeasureSpec.makeMeasureSpec((int) (baseWidth + padding),
				View.MeasureSpec.EXACTLY);
		int h = View.MeasureSpec.makeMeasureSpec((int) (baseHeight + padding),
				View.MeasureSpec.EXACTLY);
		view.measure(w, h);
		view.layout(0, 0, (int) (baseWidth + padding),
				(int) (baseHeight + padding));
	}

	public void clearGhost() {
		if (ghostTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, and every task step also checks
			// ghostTask, nulled here, so a pending result is never published.
			ghostTask.cancel(true);
			ghostTask = null;
		}
		if (ghostBitmap != null && !ghostBitmap.isRecycled()) {
			Logger.log("ItemGhost", "Cleaning view: " + view + " Bitmap: "
					+ ghostBitmap + " W: " + this.getWidth() + " H: "
					+ this.getHeight());
			// Recycling frees the pixels at once, so a ghost returned earlier must not be drawn
			// afterwards.
			ghostBitmap.recycle();
			ghostBitmap = null;
		}
	}

	public void setGhostingEnabled(boolean allow) {
		this.ghostingEnabled = allow;
	}

	public Bitmap createGhost(final ItemField field) {
		boolean forceGhost = false;

		// A rebuild is wanted when the scaled size without padding or the padding differs from the
		// last build, or no bitmap is cached; after setScaleX(1.2) on a 100-wide item, 120 differs
		// from the stored 100.
		if (baseWidth * scaleX != lastGhostWidth
				|| baseHeight * scaleY != lastGhostHeight
				|| lastGhostPadding != padding || ghostBitmap == null) {
			forceGhost = true;
			Logger.log("ItemGhost",
					"Forcing ghost: w=" + baseWidth + " h=" + baseHeight
							+ " lastGhostW=" + lastGhostWidth + " lastGhostH="
							+ lastGhostHeight + " ghostBitmap=" + ghostBitmap
							+ " allowGhostRemake=" + ghostingEnabled);
		}

		// Last-build values are recorded only when a build can be attempted, so a call made while
		// disabled or sizeless still forces a rebuild later.
		if (ghostingEnabled && forceGhost && view != null && this.getWidth() > 0 && this.getHeight() > 0) {
			lastGhostWidth = baseWidth * scaleX;
			lastGhostHeight = baseHeight * scaleY;
			lastGhostPadding = padding;

			// && binds tighter than ||: a task starts when neither a task nor a bitmap exists, or
			// when the integer scaled size differs from the last started one. A pending task for
			// the same size is left alone, and null is returned.
			if (ghostTask == null && ghostBitmap == null || ghostSize == null
					|| !ghostSize.equals(new Point((int) this.getWidth(),
							(int) this.getHeight()))) {
				Logger.log("ItemGhost",
						"Creating view: " + view + " Bitmap: " + ghostBitmap
								+ " W: " + this.getWidth() + " H: "
								+ this.getHeight());

				if (ghostTask != null) {
					ghostTask.cancel(true);
				}
				ghostTask = new AsyncTask<Void, Void, Void>() {
					int width;
					int height;

					Bitmap source;
					Bitmap ghost;
					ItemField targetField = field;

					@Override
					protected void onPreExecute() {
						// onPreExecute runs synchronously inside executeOnExecutor on the calling
						// thread, so the view is drawn there before the background step starts.
						if (ghostTask != this) {
							return;
						}

						Logger.log("ItemGhost", "Preparing");
						
						// Notify that we're going to create a ghost
						if (callback != null) {
							callback.onGhostStart();
						}
						
						double shrink = 0.9;
						float margin = 5f;

						// Refresh layout
						ScaledItem.this.refreshLayout();

						// A 5-pixel margin is added per side: a 100x80 item gives a 110x88 ghost,
						// and its source is drawn at 0.9 scale into 99x79.
						width = (int) (ScaledItem.this.getWidth() + 2 * margin);
						height = (int) (ScaledItem.this.getHeight() + 2 * margin);

						// Create source canvas
						source = Bitmap.createBitmap((int) (width * shrink),
								(int) (height * shrink), Bitmap.Config.ALPHA_8);
						Canvas canvas = new Canvas(source);

						// Draw as shown
						int prevVisibility = ScaledItem.this.view
								.getVisibility();

						// The view is forced visible only for this draw, so hidden items can still
						// be ghosted; the old visibility is restored on both the success and the
						// failure path.
						ScaledItem.this.view.setVisibility(View.VISIBLE);

						canvas.save();
						canvas.scale((float) shrink, (float) shrink);
						try {
							ScaledItem.this.view.draw(canvas);
						} catch (RuntimeException exc) {
							// On a draw failure nothing is published: ghostTask is nulled so the
							// later steps return early, yet onGhostEnd still fires.
							Logger.logException(exc);

							// Failed to draw
							canvas.restore();
							ScaledItem.this.view.setVisibility(prevVisibility);
							if (callback != null) {
								callback.onGhostEnd();
							}
							ghostTask = null;
							return;
						}
						
						// Notify that the source has been drawn
						if (callback != null) {
							callback.onGhostEnd();
						}
						
						canvas.restore();

						// Restore original state
						ScaledItem.this.view.setVisibility(prevVisibility);
						
						Logger.log("ItemGhost", "Fetched source");
					}

					@Override
					protected Void doInBackground(Void... sources) {
						// Runs on a pool thread; a task replaced in the meantime skips the work
						// and leaves ghost null.
						if (ghostTask != this) {
							return null;
						}

						Logger.log("ItemGhost", "Starting ghosting");
						ghost = Bitmap.createBitmap(width, height,
								Bitmap.Config.ALPHA_8);
						Rect srcRect = new Rect(0, 0, width, height);
						Canvas canvas = new Canvas(ghost);
						// For a 110x88 ghost, the 99x79 source is read through a 110x88 source
						// rect and drawn into a 122x97 destination shifted 5 pixels right and
						// down.
						int targetWidth = (int) (width / 0.9);
						int targetHeight = (int) (height / 0.9);
						Rect dstRect = new Rect(0, 0, targetWidth, targetHeight);
						dstRect.offset(5, 5);
						canvas.drawBitmap(source, srcRect, dstRect, null);
						source.recycle();

						// Apply the ghost effect
						GhostCacheProvider.getInstance(context).ghost(ghost, canvas);
						Logger.log("ItemGhost", "Ghosted");
						return null;
					}

					@Override
					protected void onPostExecute(Void none) {
						// Only the task that is still current publishes its bitmap, on the main
						// thread, and then invalidates the field that requested it.
						if (ghostTask != this) {
							return;
						}

						// Assign ghost bitmap
						ghostBitmap = ghost;

						if (targetField != null) {
							Logger.log("ItemGhost", "Invalidating field");
							targetField.invalidate();
						}

						ghostTask = null;
					}
				};

				// Until the new task posts, createGhost returns null; ghostSize records the
				// integer size this task was started for.
				ghostBitmap = null;
				ghostSize = new Point((int) this.getWidth(),
						(int) this.getHeight());
				ghostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		return ghostBitmap;
	}

	// Class for storing item bitmap and timestamp
	protected class ViewSnapshot {
		private Bitmap bitmap;
		private Canvas canvas;
		private long timestamp;
		private View view;

		Runnable snapshotTask = new Runnable() {
			@Override
			public void run() {
				// Needs view set before running; a zero-sized view keeps the previous bitmap and
				// timestamp, and otherwise the old bitmap is recycled and replaced by a full ARGB
				// copy.
				if (view.getWidth() > 0 && view.getHeight() > 0) {
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}

					bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
					view.draw(canvas);
					timestamp = System.currentTimeMillis();
				}
			}
		};
	}

	// Set ghost callback
	public void setCallback(GhostCallback callback) {
		// Only one callback is held: a new one replaces the old, and null removes it.
		this.callback = callback;
	}
	
	public void notifyGhostEnd() {
		if (callback != null) {
			callback.onGhostEnd();
		}
	}

	// Callback interface
	protected interface GhostCallback {
		/**
		 * onGhostStart fires before the source is drawn, and onGhostEnd fires after it is drawn or
		 * its drawing failed, both from onPreExecute.
		 */
		public void onGhostStart();
		public void onGhostEnd();
	}

	// Recycle resources, stop tasks
	public void release() {
		// Releasing only stops the ghost task and frees the ghost bitmap; the wrapped view and its
		// tagged bitmaps are left as they are.
		this.clearGhost();
	}
}

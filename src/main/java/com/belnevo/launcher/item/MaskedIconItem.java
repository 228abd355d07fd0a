package com.belnevo.launcher.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;

import java.util.ArrayList;

/**
 * Labeled item whose content is an icon. Besides the icon view the layout has a mask view (id
 * "icon_mask", for folders "ivFolderUnderlay"): it shows the icon's silhouette, built from the
 * icon pixels whose alpha reaches maskThreshold. Press, highlight and edit mode fade that mask in
 * over the icon; releasing the press fades it out and frees the mask bitmap. The whole item can
 * also be shown as one cached bitmap instead of its live views (setCached).
 */
public class MaskedIconItem extends LabeledItem {

	// Colour of the pressed silhouette
	private static final int MASK_COLOR = Color.argb(110, 0, 0, 0);
	// Largest mask side in px
	private static final int MASK_MAX_SIZE = 256;

	// Icon drawable
	protected Drawable icon;
	// Cached bitmap view that stands in for the item views
	protected View cacheView;
	// Database group id (the folder row of a FolderItem)
	protected long groupId = -1;
	// Pixels with at least this alpha belong to the mask
	protected int maskThreshold = 32;

	// Mask view and bitmap
	private ImageView imageView;
	private Bitmap maskBitmap;
	// Fades the mask view
	private IconAnimator maskAnimator;
	private boolean editMode = false;
	private boolean highlighted = false;
	private boolean pressed = false;

	public MaskedIconItem(Context context) {
		super(context);
	}

	public MaskedIconItem(Context context, long timestamp, float x, float y, float width, float height) {
		super(context, timestamp, x, y, width, height);
		groupId = timestamp;
	}

	public MaskedIconItem(Context context, ScaledItem prev) {
		super(context, prev);
		if (prev instanceof MaskedIconItem) {
			MaskedIconItem source = (MaskedIconItem) prev;
			icon = source.icon;
			groupId = source.groupId;
			maskThreshold = source.maskThreshold;
		}
	}

	@Override
	public void setTimestamp(long timestamp) {
		super.setTimestamp(timestamp);
		groupId = timestamp;
	}

	/**
	 * The view that shows the icon: the layout's "icon" view. AppItem and FolderItem return
	 * their own.
	 */
	public ImageView getIconView() {
		View view = getView() == null ? null : getView().findViewById(ResourceHelper.getViewId("icon"));
		return view instanceof ImageView ? (ImageView) view : null;
	}

	// Mask view of the item (null when its layout has none)
	public ImageView getImageView() {
		if (imageView == null) {
			findImageView();
		}
		return imageView;
	}

	/**
	 * Uses view as the mask view, e.g. the mask of the folder grid cell that shows this item.
	 */
	public void setImageView(RectImageView view) {
		if (imageView != view && imageView != null && imageView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) imageView.getDrawable()).getBitmap() == maskBitmap) {
			imageView.setImageDrawable(null);
		}
		imageView = view;
		if (maskAnimator != null) {
			maskAnimator.setImageView(view);
		}
	}

	/**
	 * Looks the mask view up in the item layout and keeps it; null when the layout has none.
	 */
	public ImageView findImageView() {
		View root = getView();
		if (root != null) {
			View view = root.findViewById(ResourceHelper.getViewId("icon_mask"));
			if (!(view instanceof ImageView)) {
				view = root.findViewById(ResourceHelper.getViewId("ivFolderUnderlay"));
			}
			if (view instanceof ImageView) {
				imageView = (ImageView) view;
				if (imageView.getDrawable() == null) {
					// No mask shown yet: it fades in from clear
					imageView.setAlpha(0f);
				}
				if (maskAnimator != null) {
					maskAnimator.setImageView(imageView);
				}
			}
		}
		return imageView;
	}

	/**
	 * Builds the silhouette of the icon: every pixel with alpha >= maskThreshold becomes
	 * MASK_COLOR, the rest stays clear.
	 */
	public void createMask() {
		if (icon == null) {
			return;
		}
		int width = icon.getIntrinsicWidth();
		int height = icon.getIntrinsicHeight();
		ImageView iconView = getIconView();
		if (width <= 0 || height <= 0) {
			width = iconView != null && iconView.getWidth() > 0 ? iconView.getWidth() : (int) Math.max(getWidth(), 1);
			height = iconView != null && iconView.getHeight() > 0 ? iconView.getHeight() : width;
		}
		float shrink = Math.min(1f, (float) MASK_MAX_SIZE / Math.max(width, height));
		width = Math.max(1, (int) (width * shrink));
		height = Math.max(1, (int) (height * shrink));
		try {
			Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(source);
			Drawable drawable = icon.getConstantState() != null ? icon.getConstantState().newDrawable().mutate() : icon;
			android.graphics.Rect bounds = new android.graphics.Rect(icon.getBounds());
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
			if (drawable == icon) {
				icon.setBounds(bounds);
			}
			int[] pixels = new int[width * height];
			source.getPixels(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = Color.alpha(pixels[i]) >= maskThreshold ? MASK_COLOR : Color.TRANSPARENT;
			}
			source.setPixels(pixels, 0, width, 0, 0, width, height);
			releaseMaskBitmap();
			maskBitmap = source;
			Logger.log("ItemMask", "Mask " + width + "x" + height + " threshold=" + maskThreshold);
		} catch (OutOfMemoryError e) {
			Logger.logException(e);
		}
	}

	/**
	 * Makes sure a mask exists and is shown by the mask view before the mask is animated.
	 */
	public void prepareIconAnimation() {
		if (maskBitmap == null || maskBitmap.isRecycled()) {
			createMask();
		}
		if (imageView == null) {
			findImageView();
		}
		if (imageView != null && maskBitmap != null && !maskBitmap.isRecycled()) {
			if (!(imageView.getDrawable() instanceof BitmapDrawable)
					|| ((BitmapDrawable) imageView.getDrawable()).getBitmap() != maskBitmap) {
				imageView.setImageBitmap(maskBitmap);
			}
		}
	}

	/**
	 * Shows this item's icon in view (the icon view of the item or of a cell showing it).
	 */
	public void applyIconTo(ImageView view) {
		if (view == null) {
			return;
		}
		view.setImageDrawable(icon);
		view.setTag(icon);
	}

	/**
	 * Frees the mask bitmap; the mask view is cleared first. The icon stays.
	 */
	public void releaseIcon() {
		if (maskAnimator != null && maskAnimator.isAnimating()) {
			return;
		}
		if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) imageView.getDrawable()).getBitmap() == maskBitmap) {
			imageView.setImageDrawable(null);
		}
		if (!editMode && !highlighted && !pressed) {
			releaseMaskBitmap();
		}
	}

	// Pressed: the mask fades in over the icon
	public void animatePress() {
		pressed = true;
		if (imageView == null) {
			findImageView();
		}
		animateMask(1f);
	}

	/**
	 * Press released: the mask shown by view fades out, then the mask bitmap is freed.
	 */
	public void animateUnpressTo(RectImageView view) {
		pressed = false;
		setImageView(view);
		animateMask(restingMaskAlpha());
	}

	@Override
	public void cancelPress() {
		super.cancelPress();
		if (pressed) {
			pressed = false;
			animateMask(restingMaskAlpha());
		}
	}

	/**
	 * Drops press and highlight when the item starts floating; the float shows it plain.
	 */
	public void onFloatStarted() {
		pressed = false;
		highlighted = false;
		animateMask(restingMaskAlpha());
	}

	// Hover highlight: the mask half shown
	public void setHighlighted(boolean highlighted) {
		if (this.highlighted == highlighted) {
			return;
		}
		this.highlighted = highlighted;
		if (!pressed) {
			animateMask(restingMaskAlpha());
		}
	}

	public boolean isEditMode() {
		return editMode;
	}

	// Edit mode: the mask lightly shown over the icon
	public void setEditMode(boolean editMode) {
		if (this.editMode == editMode) {
			return;
		}
		this.editMode = editMode;
		if (!pressed) {
			animateMask(restingMaskAlpha());
		}
	}

	// Inside a folder?
	public boolean isLinked() {
		return getFolder() != null;
	}

	// Shows or hides the icon (the label stays)
	public void setIconVisible(boolean visible) {
		ImageView view = getIconView();
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
		if (imageView != null) {
			imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
		refreshLayout();
		if (getItemField() != null) {
			getItemField().invalidate();
		}
	}

	/**
	 * live: the live views of layout are shown. Otherwise layout is drawn once into a bitmap
	 * that a single view (cacheView) shows in their place.
	 */
	public void setCached(boolean live, RelativeLayout layout) {
		if (layout == null) {
			return;
		}
		if (live) {
			if (cacheView != null) {
				recycleCache();
				layout.removeView(cacheView);
				cacheView = null;
			}
			for (View child : cachedChildren) {
				if (child.getParent() == layout && child.getVisibility() == View.INVISIBLE) {
					child.setVisibility(View.VISIBLE);
				}
			}
			cachedChildren.clear();
		} else if (cacheView == null && layout.getWidth() > 0 && layout.getHeight() > 0) {
			Bitmap bitmap;
			try {
				bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				Logger.logException(e);
				return;
			}
			layout.draw(new Canvas(bitmap));
			cachedChildren.clear();
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE) {
					child.setVisibility(View.INVISIBLE);
					cachedChildren.add(child);
				}
			}
			ImageView cache = new ImageView(context);
			cache.setImageBitmap(bitmap);
			cache.setTag(bitmap);
			cache.setAlpha(labelView != null ? labelView.getAlpha() : 1f);
			layout.addView(cache, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			cacheView = cache;
		}
		refreshLayout();
	}

	// Children hidden by setCached while the cache is shown
	private final ArrayList<View> cachedChildren = new ArrayList<>();

	@Override
	public void release() {
		super.release();
		if (maskAnimator != null && maskAnimator.isAnimating()) {
			maskAnimator = null;
		}
		if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) imageView.getDrawable()).getBitmap() == maskBitmap) {
			imageView.setImageDrawable(null);
		}
		releaseMaskBitmap();
		imageView = null;
		recycleCache();
		cacheView = null;
	}

	// Mask alpha while not pressed
	private float restingMaskAlpha() {
		if (highlighted) {
			return 0.6f;
		}
		if (editMode) {
			return 0.3f;
		}
		return 0f;
	}

	// Fades the mask view to alpha; at 0 the mask is freed afterwards
	private void animateMask(float alpha) {
		if (imageView == null) {
			findImageView();
		}
		if (imageView == null) {
			return;
		}
		if (alpha == 0f && imageView.getAlpha() == 0f) {
			releaseIcon();
			return;
		}
		if (alpha > 0f && imageView.getAlpha() == 0f) {
			prepareIconAnimation();
		}
		if (maskAnimator == null) {
			maskAnimator = new IconAnimator(imageView, this, icon);
		}
		maskAnimator.setImageView(imageView);
		maskAnimator.setDrawable(icon);
		maskAnimator.animateTo(alpha, null, null);
	}

	private void releaseMaskBitmap() {
		if (maskBitmap != null && !maskBitmap.isRecycled()) {
			maskBitmap.recycle();
		}
		maskBitmap = null;
	}

	private void recycleCache() {
		if (cacheView instanceof ImageView && cacheView.getTag() instanceof Bitmap) {
			Bitmap bitmap = (Bitmap) cacheView.getTag();
			((ImageView) cacheView).setImageDrawable(null);
			cacheView.setTag(null);
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}

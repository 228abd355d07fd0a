/*
 * Draws a dragged launcher item, or a group bitmap, as an overlay above this layout's children,
 * and drives four edge handles that react when the drag reaches a screen border. A drag starts
 * with addFloatItem or addFloatGroup, which set up the float state and a lift-scale animation.
 * onItemMoved then updates posX/posY, the grab offset touchDiffX/touchDiffY and the hover flags,
 * and dispatchDraw paints the content on every frame from those fields. A drag ends through
 * releaseItem, releaseItemTo or dropItem, which may remove the item over the top handle and
 * animate scale and position back onto the item's slot; clearItem then schedules resetItemState.
 * setThisActivity must be called before any drag, because the hover, blur and paging checks
 * dereference mainActivity.
 */
package com.belnevo.launcher;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.mmin18.widget.RealtimeBlurView;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.GhostItem;
import com.belnevo.launcher.item.ItemBounds;
import com.belnevo.launcher.item.LabeledItem;
import com.belnevo.launcher.item.MaskedIconItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.WidgetItem2;
import com.belnevo.launcher.itemfield.DbItemField;
import com.belnevo.launcher.itemfield.FieldMoveController;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.widgets.WidgetHostHolder;

import java.util.HashMap;

public class FloatLayout extends RelativeLayout {

	/**
	 * Each constructor loads the normal and active images for the four edge handles and then
	 * builds the touch handler; field initializers such as backgroundColor have already run once
	 * super returns.
	 */
	public FloatLayout(Context context) {
		super(context);

		leftHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_left_active"));
		leftHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_left"));

		rightHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_right_active"));
		rightHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_right"));

		topHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_top_active"));
		topHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_top"));

		bottomHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_bottom_active"));
		bottomHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_bottom"));

		setupCatcher();
	}

	public FloatLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		leftHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_left_active"));
		leftHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_left"));

		rightHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_right_active"));
		rightHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_right"));

		topHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_top_active"));
		topHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_top"));

		bottomHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_bottom_active"));
		bottomHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_bottom"));

		setupCatcher();
	}

	public FloatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		leftHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_left_active"));
		leftHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_left"));

		rightHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_right_active"));
		rightHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_right"));

		topHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_top_active"));
		topHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_top"));

		bottomHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_bottom_active"));
		bottomHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_bottom"));

		setupCatcher();
	}

	@TargetApi(21)
	public FloatLayout(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		leftHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_left_active"));
		leftHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_left"));

		rightHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_right_active"));
		rightHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_right"));

		topHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_top_active"));
		topHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_top"));

		bottomHover.activeDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_bottom_active"));
		bottomHover.normalDrawable = getResources().getDrawable(
				ResourceHelper.getDrawableId("page_hover_bottom"));

		setupCatcher();
	}

	/**
	 * The activity is also passed to the touch handler, which setupCatcher built before any
	 * activity was known.
	 */
	public void setThisActivity(MainActivity act) {
		mainActivity = act;
		if (catcher != null) {
			catcher.setActivity(act);
		}
	}

	/**
	 * Runs during construction, while mainActivity and itemMoveHelper are still null;
	 * setThisActivity and setItemMoveHelper pass the real values to the handler later.
	 */
	private void setupCatcher() {
		resizeFrame = getResources().getDrawable(
				ResourceHelper.getDrawableId("resize_frame"));

		catcher = new TouchEventHandler(getContext(), this);
		catcher.setActivity(mainActivity);
		catcher.setItemMoveHelper(itemMoveHelper);
	}

	public TouchEventHandler getCatcher() {
		return catcher;
	}
	
	public FieldMoveController getItemMoveHelper() {
		return itemMoveHelper;
	}

	/**
	 * Keeps this layout's reference and the touch handler's reference in step.
	 */
	public void setItemMoveHelper(FieldMoveController z) {
		itemMoveHelper = z;
		if (catcher != null) {
			catcher.setItemMoveHelper(z);
		}
	}

	/**
	 * True from addFloatItem or addFloatGroup until clearItem; read through isFloating.
	 */
	private boolean floatActive = false;
	/**
	 * Non-null only while clearItem's delayed cleanup is pending. dispatchDraw and the cleaner
	 * both test it, and addFloatItem and addFloatGroup cancel it and set it to null.
	 */
	private Handler clearHandler;
	/**
	 * Field scroll captured in clearItem, so dispatchDraw can follow any later scrolling during
	 * the cleanup delay.
	 */
	private float lastScrollDx;
	/**
	 * Posts the delayed handle-hiding runnable; hideRunnable holds the latest one.
	 */
	private Handler moveHandler;
	/**
	 * Current drawing scale of the floating content; the target values are where the release
	 * animation should end.
	 */
	private float scaleX = 1.0f;
	private float scaleY = 1.0f;
	private float targetScaleX = 1.0f;
	private float targetScaleY = 1.0f;
	private Runnable hideRunnable;
	private Handler hideHandler;
	ValueAnimator scaleAnimator;
	ValueAnimator alphaAnimator;
	private FieldMoveController itemMoveHelper;
	private MainActivity mainActivity;

	/**
	 * Sets the whole overlay's alpha in one step, children included, with no animation.
	 */
	private void setLayoutFaded(boolean doFade) {
		if (doFade) {
			this.setAlpha(0.0f);
		} else {
			this.setAlpha(1.0f);
		}
		invalidate();
	}

	ImageView leftHandle;
	ImageView rightHandle;
	ImageView bottomHandle;
	ImageView topHandle;

	/**
	 * Image pair for one edge handle: active while the drag hovers over it, normal otherwise.
	 */
	private class HoverDrawables {
		public Drawable activeDrawable, normalDrawable;
	}

	HoverDrawables leftHover = new HoverDrawables(), rightHover = new HoverDrawables(), 
			topHover = new HoverDrawables(), bottomHover = new HoverDrawables();

	/**
	 * Filled by initHandles, so any handle found here has both of its images.
	 */
	private HashMap<ImageView, HoverDrawables> hoverStates = new HashMap<ImageView, HoverDrawables>();

	/**
	 * Edge-triggered hover flags. onItemMoved shows a handle only while its flag is false and
	 * hides it only while the flag is true, so the vibration and the bottom timer fire once per
	 * entry.
	 */
	private boolean leftShown = false, rightShown = false, bottomShown = false,
			topShown = false;

	/**
	 * Switches the handle to its active image, and outside forced moves also sets its flag, arms
	 * the bottom timer and vibrates.
	 */
	private void showHoverState(ImageView handle) {
		if (hoverStates.containsKey(handle)) {
			handle.setImageDrawable(hoverStates.get(handle).activeDrawable);
		}
		// moving holds the force argument of the last onItemMoved, so a forced update only swaps
		// the image.
		if (!moving) {
			if (handle == rightHandle)
				rightShown = true;
			if (handle == leftHandle)
				leftShown = true;
			if (handle == bottomHandle) {
				bottomShown = true;
				// The bottom panel opens only if the drag is still over the bottom handle 500 ms
				// later; hideHoverState clears bottomShown if the drag leaves first.
				// hideHandles(false) then fades the other handles and leaves the bottom one.
				final Handler h = new Handler(Looper.getMainLooper());
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (bottomShown) {
							mainActivity.openBottomPanel(true, (Runnable) null);
							hideHandles(false);
						}
					}
				}, 500);
			}
			if (handle == topHandle) {
				topShown = true;
				final Handler h = new Handler(Looper.getMainLooper());
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 500);
			}

			if (!mainActivity.isPagingLocked()) {
				GraphicsUtils.vibrateAsync(20, getContext());
			}
		}
	}

	private void clearHideHandler() {
		hideHandler = null;
	}

	/**
	 * Restores the normal image and clears only the flag that belongs to this handle.
	 */
	private void hideHoverState(ImageView handle) {
		if (hoverStates.containsKey(handle)) {
			handle.setImageDrawable(hoverStates.get(handle).normalDrawable);
		}

		if (handle == rightHandle)
			rightShown = false;
		if (handle == leftHandle)
			leftShown = false;
		if (handle == bottomHandle)
			bottomShown = false;
		if (handle == topHandle)
			topShown = false;
	}

	/**
	 * Restores only this handle's image but clears all four flags; showSideHandles calls it once
	 * for each handle.
	 */
	private void resetHoverStates(ImageView handle) {
		if (hoverStates.containsKey(handle)) {
			handle.setImageDrawable(hoverStates.get(handle).normalDrawable);
		}

		leftShown = false;
		rightShown = false;
		bottomShown = false;
		topShown = false;
	}

	/**
	 * Fades the handles from the left handle's current alpha down to zero over 100 ms, so the
	 * others jump to that alpha on the first frame. The null check on leftHandle covers all four,
	 * because initHandles looks them up together. With withBottom false, the bottom handle keeps
	 * its alpha and visibility.
	 */
	public void hideHandles(final boolean withBottom) {
		if (leftHandle != null) {
			ValueAnimator anim = ValueAnimator.ofFloat(leftHandle.getAlpha(),
					0f);
			anim.setInterpolator(new LinearInterpolator());
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float val = (float) animation.getAnimatedValue();
					leftHandle.setAlpha(val);
					rightHandle.setAlpha(val);
					if (withBottom) {
						bottomHandle.setAlpha(val);
					}
					topHandle.setAlpha(val);
					// A ValueAnimator's last frame reports exactly the end value, so the handles
					// become invisible once the fade completes.
					if (val == 0f) {
						leftHandle.setVisibility(View.INVISIBLE);
						rightHandle.setVisibility(View.INVISIBLE);
						if (withBottom) {
							bottomHandle.setVisibility(View.INVISIBLE);
						}
						topHandle.setVisibility(View.INVISIBLE);
					}
				}
			});
			anim.setDuration(100);
			anim.start();
		}

	}

	/**
	 * Raises each handle's alpha toward 1 over 100 ms but never lowers one that is already
	 * brighter. While paging is locked, the left and right handles are neither raised nor made
	 * visible. Requires initHandles to have run.
	 */
	public void showHandles() {
		ValueAnimator anim = ValueAnimator.ofFloat(
				leftHandle.getAlpha(), 1f);
		anim.setInterpolator(new LinearInterpolator());
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float val = (float) animation.getAnimatedValue();
				if (!mainActivity.isPagingLocked()) {
					if (leftHandle.getAlpha() < val) {
						leftHandle.setAlpha(val);
					}
				}
				if (!mainActivity.isPagingLocked()) {
					if (rightHandle.getAlpha() < val) {
						rightHandle.setAlpha(val);
					}
				}
				if (bottomHandle.getAlpha() < val) {
					bottomHandle.setAlpha(val);
				}
				if (topHandle.getAlpha() < val) {
					topHandle.setAlpha(val);
				}
			}
		});
		if (!mainActivity.isPagingLocked()) {
			leftHandle.setVisibility(View.VISIBLE);
		}
		if (!mainActivity.isPagingLocked()) {
			rightHandle.setVisibility(View.VISIBLE);
		}
		bottomHandle.setVisibility(View.VISIBLE);
		topHandle.setVisibility(View.VISIBLE);
		anim.setDuration(100);
		anim.start();
	}

	/**
	 * Places the handles for the current sidebar state and fades them in from zero over 200 ms; in
	 * edit mode they are left fully transparent.
	 */
	private void showSideHandles() {
		initHandles();

		resetHoverStates(leftHandle);
		resetHoverStates(rightHandle);
		resetHoverStates(bottomHandle);
		resetHoverStates(topHandle);

		// With the sidebar showing, the right handle sits beside it and the top and bottom handles
		// end 30 dp further in. For example, a 300 px sidebar at 2x density gives right margins of
		// 300 px for the right handle and 360 px for the top and bottom handles.
		if (mainActivity.isSidebarVisible()) {
			LayoutParams rightParams = (LayoutParams) rightHandle
					.getLayoutParams();
			rightParams.rightMargin = (int) getResources().getDimension(
					ResourceHelper.getDimenId("sidebar_width"));
			rightHandle.setLayoutParams(rightParams);

			LayoutParams bottomParams = (LayoutParams) bottomHandle
					.getLayoutParams();
			bottomParams.rightMargin = (int) (rightParams.rightMargin + GraphicsUtils
					.dpToPx(30, getContext()));
			bottomHandle.setLayoutParams(bottomParams);

			LayoutParams topParams = (LayoutParams) topHandle
					.getLayoutParams();
			topParams.rightMargin = (int) (rightParams.rightMargin + GraphicsUtils
					.dpToPx(30, getContext()));
			topHandle.setLayoutParams(topParams);
		} else {
			LayoutParams rightParams = (LayoutParams) rightHandle
					.getLayoutParams();
			rightParams.rightMargin = 0;
			rightHandle.setLayoutParams(rightParams);

			LayoutParams bottomParams = (LayoutParams) bottomHandle
					.getLayoutParams();
			bottomParams.rightMargin = (int) GraphicsUtils.dpToPx(30, getContext());
			bottomHandle.setLayoutParams(bottomParams);

			LayoutParams topParams = (LayoutParams) topHandle
					.getLayoutParams();
			topParams.rightMargin = (int) GraphicsUtils.dpToPx(30, getContext());
			topHandle.setLayoutParams(topParams);
		}

		leftHandle.setAlpha(0f);
		rightHandle.setAlpha(0f);
		bottomHandle.setAlpha(0f);
		topHandle.setAlpha(0f);

		if (!mainActivity.isEditMode()) {
			ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
			anim.setInterpolator(new LinearInterpolator());
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float val = (float) animation.getAnimatedValue();

					leftHandle.setAlpha(val);
					rightHandle.setAlpha(val);
					bottomHandle.setAlpha(val);
					topHandle.setAlpha(val);
				}
			});
			anim.setDuration(200);
			anim.start();
		}
	}

	/**
	 * -1 means not loaded yet; initHandles reads the dimension on its first call.
	 */
	private float sidebarWidth = -1;

	/**
	 * Looks up each handle only while its field is null, so repeated calls just return. The margin
	 * changes are posted so that they run after the current pass. The left and right handles add
	 * to both margins, while the top and bottom handles replace a single margin.
	 */
	private void initHandles() {
		if (sidebarWidth < 0) {
			sidebarWidth = getResources().getDimension(
					ResourceHelper.getDimenId("sidebar_width"));
		}
		if (leftHandle == null) {
			leftHandle = (ImageView) findViewById(ResourceHelper
					.getViewId("ivFloatLeft"));
			leftHandle.post(new Runnable() {
				@Override
				public void run() {
					LayoutParams leftParams = (LayoutParams) leftHandle
							.getLayoutParams();
					// This runs only when the handle is first found, so the bar heights are added
					// once.
					leftParams.bottomMargin += LauncherDefaults.navBarHeight;
					leftParams.topMargin += LauncherDefaults.statusBarHeight;
					leftHandle.setLayoutParams(leftParams);
				}
			});
			hoverStates.put(leftHandle, leftHover);
		}
		if (rightHandle == null) {
			rightHandle = (ImageView) findViewById(ResourceHelper
					.getViewId("ivFloatRight"));
			rightHandle.post(new Runnable() {
				@Override
				public void run() {
					LayoutParams rightParams = (LayoutParams) rightHandle
							.getLayoutParams();
					rightParams.bottomMargin += LauncherDefaults.navBarHeight;
					rightParams.topMargin += LauncherDefaults.statusBarHeight;
					rightHandle.setLayoutParams(rightParams);
				}
			});
			hoverStates.put(rightHandle, rightHover);
		}
		if (bottomHandle == null) {
			bottomHandle = (ImageView) findViewById(ResourceHelper
					.getViewId("ivFloatBottom"));
			bottomHandle.post(new Runnable() {
				@Override
				public void run() {
					LayoutParams leftParams = (LayoutParams) bottomHandle
							.getLayoutParams();
					leftParams.bottomMargin = LauncherDefaults.navBarHeight;
					bottomHandle.setLayoutParams(leftParams);
				}
			});
			hoverStates.put(bottomHandle, bottomHover);
		}
		if (topHandle == null) {
			topHandle = (ImageView) findViewById(ResourceHelper
					.getViewId("ivFloatTop"));
			topHandle.post(new Runnable() {
				@Override
				public void run() {
					LayoutParams leftParams = (LayoutParams) topHandle
							.getLayoutParams();
					leftParams.topMargin = LauncherDefaults.statusBarHeight;
					topHandle.setLayoutParams(leftParams);
				}
			});
			hoverStates.put(topHandle, topHover);
		}
	}

	/**
	 * One-shot flag. addFloatItem reads it to keep the current scale and position when it swaps
	 * the floated item, then sets it back to false.
	 */
	private boolean replaceExisting = false;

	public void setReplaceExisting(boolean replace) {
		replaceExisting = replace;
	}

	/**
	 * Top-left is the finger position minus the grab offset, moved out by half the growth from
	 * scaling so that scaling stays centred. For example, itemWidth 100 and scaleX 1.05 shift it
	 * 2.5 px left. With neither an item and ghost nor a group, right and bottom stay 0.
	 */
	public RectF getFloatRect() {
		float x = posX, y = posY;
		x -= touchDiffX + itemWidth * (scaleX - 1) / 2;
		y -= touchDiffY + itemHeight * (scaleY - 1) / 2;
		float bottom = 0, right = 0;
		if (item != null && ghostItem != null) {
			bottom = y + ghostItem.getHeight();
			right = x + ghostItem.getWidth();
		} else if (group != null) {
			bottom = y + group.getHeight();
			right = x + group.getWidth();
		}
		return new RectF(x, y, right, bottom);
	}
	
	/**
	 * False from the start of each drag until dispatchDraw has drawn the content once and
	 * enableDrawRunnable has run.
	 */
	private boolean drawEnabled = false;
	
	public boolean isDrawEnabled() {
		return drawEnabled;
	}

	private void onItemChanged(ScaledItem item) {
	}

	/**
	 * When true, the next onItemMoved recomputes touchDiffX/touchDiffY from the finger and the
	 * item's left and top.
	 */
	boolean touchDiffDirty = true;

	/**
	 * Starts floating a single item. A fresh GhostItem is made on every call and redraws this
	 * layout on each of its animation ticks. onAdded runs on a later message, after the float
	 * state is set up.
	 */
	public void addFloatItem(ScaledItem item, int x, int y, final Runnable onAdded) {
		drawEnabled = false;
		frozen = false;
		// Cancels a pending clearItem cleanup, so the delayed cleaner cannot wipe this new drag.
		if (clearHandler != null) {
			clearHandler.removeCallbacksAndMessages(null);
			clearHandler = null;
		}
		Logger.log("WidgetDraw", "Float disabling draw in addFloatView");
		if (!replaceExisting) {
			scaleX = 1.0f;
			scaleY = 1.0f;
			targetScaleX = 1.0f;
			targetScaleY = 1.0f;
		}

		setTableBgRemove(false);

		floatActive = true;

		if (this.item == null && replaceExisting == false) {
			// We add a new item (not changing type)
			onItemChanged(item);
		}

		if (item instanceof AppItem) {
			((AppItem) item).setHighlighted(false);
		}
		if (item instanceof FolderItem) {
			((FolderItem) item).setHighlighted(false);
		}

		// linkedItem is refreshed on every call and is false for anything that is not a
		// MaskedIconItem.
		if (item instanceof MaskedIconItem) {
			linkedItem = ((MaskedIconItem) item).isLinked();
		} else {
			linkedItem = false;
		}
		this.group = null;

		showBorder = true;

		initHandles();
		leftHandle.setVisibility(View.INVISIBLE);
		rightHandle.setVisibility(View.INVISIBLE);
		bottomHandle.setVisibility(View.INVISIBLE);
		topHandle.setVisibility(View.INVISIBLE);
		// A fresh drag records the start position and sets the grab offset to the item's position
		// minus its left and top. A replacement keeps the offsets already in use.
		if (!replaceExisting) {
			lastX = item.getLeft();
			lastY = item.getTop();
			posX = item.getPosition().x;
			posY = item.getPosition().y;
			startX = posX;
			startY = posY;
			offsetX = 0;
			offsetY = 0;
			touchDiffX = item.getPosition().x - lastX;
			touchDiffY = item.getPosition().y - lastY;
			touchDiffDirty = true;
			Logger.log("FloatItem", "Adding lastX=" + lastX + " lastY=" + lastY
					+ " posX=" + posX + " posY=" + posY + " touchXDiff="
					+ touchDiffX + " touchYDiff=" + touchDiffY);
		}
		bottomShown = false;
		leftShown = false;
		topShown = false;
		rightShown = false;

		moving = false;

		itemHeight = item.getHeight();
		itemWidth = item.getWidth();

		ghostItem = new GhostItem(getContext(), item);
		ghostItem.setAnimationListener(new GhostItem.AnimationListener() {
			@Override
			public void onAnimationTick() {
				invalidate();
			}
		});
		ghostItem.recycleViews(this);
		item.getView().setVisibility(View.VISIBLE);
		if (item instanceof MaskedIconItem) {
			((MaskedIconItem) item).onFloatStarted();
		}
		if (this.item == null) {
			this.setAlpha(0);
		}

		// The border is hidden when this call replaces an item that is already floating, or when
		// the item has no field.
		if (this.item != null || item.getItemField() == null) {
			showBorder = false;
		}

		this.item = item;

		this.setLayoutFaded(false);

		post(new Runnable() {
			@Override
			public void run() {
				if (onAdded != null) {
					onAdded.run();
				}
			}
		});

		// Only a fresh drag runs the lift to 1.05; a replacement keeps the current scale.
		if (!replaceExisting) {
			returning = true;
			animateToDefaultScale(null);
		}
		// The alpha animation starts only when the image view exists and is not already fully
		// transparent.
		if (this.item instanceof MaskedIconItem) {
			if (((MaskedIconItem) this.item).getImageView() != null
					&& ((MaskedIconItem) this.item).getImageView().getAlpha() > 0f) {
				animateAlpha(0f, null);
			}
		}
		this.invalidate();

		replaceExisting = false;
	}

	public void setParentField(ItemField parent) {
		if (this.item != null) {
			this.item.setItemField(parent);
		}
	}

	/**
	 * Re-centres the content after the item changes size. For example, a width change from 100 to
	 * 200 moves posX 50 px left, so the centre stays put. Does nothing while frozen or with no
	 * item.
	 */
	public void refreshItem() {
		if (this.item == null || frozen) {
			return;
		}

		posX -= (this.item.getWidth() - itemWidth) / 2.0f;
		posY -= (this.item.getHeight() - itemHeight) / 2.0f;
		itemWidth = this.item.getWidth();
		itemHeight = this.item.getHeight();

		if (ghostItem.getWidth() != item.getWidth()
				|| ghostItem.getHeight() != item.getHeight()) {
			Logger.log("ItemSize", "FloatLayout initItem resetSize");
			ghostItem.setWidth(item.getWidth());
			ghostItem.setHeight(item.getHeight());
			ghostItem.refreshLayout();
		}

		onItemChanged(this.item);
	}

	public void stopItemDrag() {
		if (this.item != null) {
			this.item.setGhostingEnabled(false);
			this.item.clearGhost();
		}
	}

	public void startItemDrag() {
		if (this.item != null) {
			this.item.setGhostingEnabled(true);
		}
	}

	/**
	 * Floats a group drawn from its bitmap instead of an item. A width and height of -1 tell
	 * dispatchDraw to take the bitmap's size on the next frame. The fade-in and the scale from
	 * LauncherDefaults.scaleFactor down to 0.66 start on the next message.
	 */
	public void addFloatGroup(ItemBounds group, int x, int y) {
		drawEnabled = false;
		if (clearHandler != null) {
			clearHandler.removeCallbacksAndMessages(null);
			clearHandler = null;
		}
		Logger.log("WidgetDraw", "Float disabling draw in addFloatView for group");
		setTableBgRemove(false);

		this.group = group;
		this.item = null;

		floatActive = true;

		showBorder = false;

		initHandles();

		itemHeight = -1;
		itemWidth = -1;

		this.setAlpha(0);

		post(new Runnable() {
			@Override
			public void run() {
				setLayoutFaded(false);
				animateToDefaultScale(null);
			}
		});

		this.invalidate();
	}

	public boolean isFloating() {
		return floatActive;
	}

	/**
	 * Ends the float in two stages. At once, it restores the item's view, fades out the handles
	 * and records the scroll; after 250 ms and one more posted message, it drops the float state.
	 */
	public void clearItem() {
		floatActive = false;

		if (this.item != null) {
			drawEnabled = false;
			this.item.getView().setVisibility(View.VISIBLE);
			if (item.getItemField() != null) {
				item.getItemField().invalidate();
			}
		}

		if (moveHandler != null) {
			moveHandler = null;
		}
		if (leftHandle != null && leftHandle.getAlpha() > 0f) {
			ValueAnimator anim = ValueAnimator.ofFloat(leftHandle.getAlpha(),
					0f);
			anim.setInterpolator(new LinearInterpolator());
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float val = (float) animation.getAnimatedValue();
					leftHandle.setAlpha(val);
					rightHandle.setAlpha(val);
					bottomHandle.setAlpha(val);
					topHandle.setAlpha(val);
				}
			});
			anim.setDuration(200);
			anim.start();
		}

		// The scroll at release time; dispatchDraw shifts the content by any scroll made after
		// this point until the cleanup runs.
		if (this.item != null && item.getItemField() != null) {
			lastScrollDx = item.getItemField().getScrollDX();
		}

		// resetItemState is skipped if clearHandler was set to null in the meantime by a new
		// addFloatItem or addFloatGroup. The blur update runs either way.
		Runnable cleaner = new Runnable() {
			@Override
			public void run() {
				FloatLayout.this.post(new Runnable() {
					@Override
					public void run() {
						FloatLayout.this.setVisibility(View.VISIBLE);
						if (clearHandler != null) {
							resetItemState();
							Logger.log("WidgetDraw",
									"Float disabling draw in clearItem");
						}
						mainActivity.updateBlur(true, (RealtimeBlurView) null);
					}
				});
			}
		};
		clearHandler = new Handler(Looper.getMainLooper());
		clearHandler.postDelayed(cleaner, 250);
	}

	/**
	 * Drops the item, group and ghost, then fades the overlay out. clearHandler is set to null on
	 * a later message rather than at once.
	 */
	private void resetItemState() {
		item = null;
		group = null;
		if (ghostItem != null) {
			Logger.log("FloatClean", "InitItem cleaned");
			ghostItem.clearListener();
			ghostItem = null;
		}
		invalidate();

		post(new Runnable() {
			@Override
			public void run() {
				clearHandler = null;
			}
		});
		setLayoutFaded(true);
		drawEnabled = false;
	}

	public float getPosX() {
		return posX;
	}

	public float getPosY() {
		return posY;
	}

	/**
	 * x and y are the distance in pixels the content's centre still has to travel. startX/startY
	 * record where the return animations measure from.
	 */
	public void animateReturnTo(Runnable r, int x, int y) {
		offsetX = x;
		offsetY = y;
		startX = posX;
		startY = posY;
		returning = true;
		dropItem(r);
	}

	/**
	 * Returns the content onto the item's current bounds; with no item it does nothing.
	 */
	public void releaseItem(Runnable r, boolean animate) {
		if (item != null) {
			releaseItemTo(r, animate, new RectF(item.getLeft(), item.getTop(),
					item.getLeft() + item.getWidth(), item.getTop() + item.getHeight()));
		}
	}

	/**
	 * With animate, the target scale is rect size over ghost size, so a 200 px rect over a 100 px
	 * ghost gives targetScaleX 2.0. The offset is the gap between the rect's centre and the
	 * ghost's drawn centre, and animateReturnTo uses it. Without animate, it simply drops the
	 * item.
	 */
	public void releaseItemTo(final Runnable r, boolean animate, final RectF rect) {
		if (animate) {
			
			targetScaleX = rect.width() / (float)ghostItem.getWidth();
			targetScaleY = rect.height() / (float) ghostItem.getHeight();
			float finalWidth = ghostItem.getWidth();
			float finalHeight = ghostItem.getHeight();
			ghostItem.setScaleX(1.f);
			ghostItem.setScaleY(1.f);
			Logger.log("ItemSize", "FloatLayout releaseItem before");
			ghostItem.setWidth(finalWidth);
			ghostItem.setHeight(finalHeight);
			// Scale is reset to 1 first, so the (scale - 1) terms below are zero and x, y are the
			// unscaled top-left.
			scaleX = 1.f;
			scaleY = 1.f;
			float x = posX;
			// Uses the same status-bar adjustment as dispatchDraw, so the offset is measured from
			// where the ghost is actually drawn.
			float y = GraphicsUtils.adjustForStatusBar(posY);
			Logger.log("FloatReturn", "Item position:" + x + "x" + y);
			x -= touchDiffX + itemWidth * (scaleX - 1) / 2;
			y -= touchDiffY + itemHeight * (scaleY - 1) / 2;

			float offsetX = rect.left + rect.width() / 2 - (x + ghostItem.getWidth() / 2);
			float offsetY = rect.top + rect.height() / 2 - (y + ghostItem.getHeight() / 2);
			Logger.log("FloatReturn", "Creating init:" + ghostItem.getWidth()
					+ "x" + ghostItem.getHeight() + " item:" 
							+ rect.width() + "x" + rect.height() + " scale:" + scaleX + "x"
					+ scaleY + " scaleTarget:" + targetScaleX + "x"
					+ targetScaleY + " pos:" + posX + "x" + posY + " item:"
							+ rect.left + "x" + rect.top);
			returning = true;
			animateReturnTo(new Runnable() {
				Handler retryHandler;

				@Override
				public void run() {
					// Re-checks every 100 ms and runs the rest only once
					// mainActivity.isActivityResumed is true. One handler is reused for all
					// retries.
					if (!mainActivity.isActivityResumed) {
						if (retryHandler == null) {
							retryHandler = new Handler();
						}
						retryHandler.postDelayed(this, 100);
					} else {
						if (r != null) {
							r.run();
						}
						// Once the return finishes, the ghost takes the rect's size at scale 1. A
						// labeled item refreshes its label outside edit mode and restarts ghosting
						// so its field redraws it.
						if (ghostItem != null) {
							ghostItem.setScaleX(1.f);
							ghostItem.setScaleY(1.f);
							Logger.log("ItemSize", "FloatLayout releaseItem after");
							ghostItem.setWidth(rect.width());
							ghostItem.setHeight(rect.height());
							ghostItem.refreshLayout();
							if (item instanceof LabeledItem) {
								if (!mainActivity.isEditMode()) {
									((LabeledItem) item).refreshLabel();
								}
								stopItemDrag();
								startItemDrag();
								if (item.getItemField() != null) {
									item.getItemField().invalidate();
								}
							}
						}
						scaleX = 1.f;
						scaleY = 1.f;
					}
				}
			}, (int) offsetX, (int) offsetY);
		} else {
			dropItem(r);
		}
	}

	/**
	 * Finishes a drag: removes the item when dropped over the top handle, snaps the position to
	 * the item's slot, and starts the return animation if one is needed.
	 */
	public void dropItem(final Runnable r) {
		// The next drag recomputes its grab offset from the new finger position.
		touchDiffDirty = true;

		clearHideHandler();

		// Dropped over the top handle: remove the item
		if (topShown && item != null && item.getItemField() != null) {
			// The item is removed from the field the drag began in (the board field) rather than from its own
			// item field.
			DbItemField openField = mainActivity
					.getFieldManager().getBoardField();
			if (openField == null) {
				item.getItemField().removeItem(item);
			} else {
				openField.removeItem(item);
			}

			if (item instanceof WidgetItem2) {
				WidgetHostHolder.getInstance()
						.deleteWidgetId(((WidgetItem2) item).getWidgetId());
			}

			// clearItem sets item to null only after its delay, so the block below still runs for
			// the removed item.
			clearItem();
			mainActivity.onItemRemoved();
		}

		if (!frozen && item != null) {
			if (item.getItemField() != null) {
				item.getItemField().finishItemMove();
			}

			// Snaps the floating position to the item's laid-out place while keeping the grab
			// offset.
			posX = item.getLeft() + touchDiffX;
			posY = item.getTop() + touchDiffY;

			// A zero-sized item gets the default icon size, so the return animation and the ghost
			// have something to scale to.
			if ((int) item.getWidth() == 0 || (int) item.getHeight() == 0) {
				Logger.log("ItemSize", "FloatLayout releaseItem");
				item.setWidth(LauncherDefaults.iconWidth);
				item.setHeight(LauncherDefaults.iconHeight);
			}
		}

		// A return runs when the scale is off target or a return is pending. It starts at once
		// when returning, or when the item moved since lastX/lastY were recorded; otherwise it
		// starts 500 ms later.
		if (scaleX != targetScaleX || scaleY != targetScaleY || returning) {
			Runnable go = new Runnable() {
				@Override
				public void run() {
					animateReturn(r);
				}
			};
			if (item != null && (returning || (lastX != item.getLeft() || lastY != item
					.getTop()))) {
				go.run();
			} else {
				new Handler(Looper.getMainLooper()).postDelayed(go, 500);
			}
		}
	}

	/**
	 * An item lifts to 1.05. A group is first set to LauncherDefaults.scaleFactor and then shrinks
	 * to 0.66.
	 */
	private void animateToDefaultScale(final Runnable r) {
		if (item != null) {
			animateScale(1.05f, 1.05f, r);
		} else if (group != null) {
			scaleX = LauncherDefaults.scaleFactor;
			scaleY = LauncherDefaults.scaleFactor;
			animateScale(0.66f, 0.66f, r);
		}
	}

	/**
	 * Runs the closing animation after a drop: position only when the scale is already at target,
	 * otherwise a scale animation toward the targets.
	 */
	private void animateReturn(final Runnable r) {
		if (item != null) {
			// Both scale differences are zero in this branch, so the comparison below falls
			// through to targetScaleY.
			if (scaleX == targetScaleX && scaleY == targetScaleY && returning) {
				final float finalScale;
				if (Math.abs(scaleX - targetScaleX) > Math.abs(scaleY
						- targetScaleY)) { // Width
					finalScale = targetScaleX;
				} else { // Height
					finalScale = targetScaleY;
				}
				ValueAnimator anim = ValueAnimator.ofFloat(1.05f, finalScale);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (frozen) {
							return;
						}
						float val = (float) animation.getAnimatedValue();

						if (item != null || group != null) {
							if (returning) {
								// (1.05 - val) / 0.05 grows from 0 as the scale runs down from
								// 1.05. For example, with finalScale 1.0, val 1.025 puts posX at
								// startX + 0.5 * offsetX, and val 1.0 puts it at the full offset.
								posX = startX + (1.05f - val)
										/ (1.05f - 1.0f) * offsetX;
								posY = startY + (1.05f - val)
										/ (1.05f - 1.0f) * offsetY;
								Logger.log("FloatReturn", "Position return:"
										+ posX + "x" + posY);
							}
							FloatLayout.this.invalidate();
						}
						
						if (val == finalScale) {
							if (r != null) {
								FloatLayout.this.post(r);
							}
							returning = false;
						}
					}
				});
				anim.setDuration(150);
				anim.start();
			} else {
				// The scale animation moves the position itself while returning is set.
				animateScale(targetScaleX, targetScaleY, new Runnable() {

					@Override
					public void run() {
						if (r != null) {
							r.run();
						}
					}
				});
			}
		} else if (group != null) {
			animateScale(LauncherDefaults.scaleFactor,
					LauncherDefaults.scaleFactor, r);
		}
	}

	/**
	 * Posted from dispatchDraw, so drawEnabled turns true only after a frame of the floating
	 * content has been drawn.
	 */
	Runnable enableDrawRunnable = new Runnable() {
		@Override
		public void run() {
			drawEnabled = true;
		}
	};

	/**
	 * While true, onItemMoved, refreshItem and the animators' frames change nothing, and dropItem
	 * skips the snap to the item's slot.
	 */
	private boolean frozen = false;
	private boolean showBorder = true;
	private float itemWidth = 0;
	private float itemHeight = 0;
	/**
	 * Reference point for the hover hit tests and move detection: the item's position during a
	 * normal move, and its left and top on a forced move.
	 */
	private float lastX = 0;
	private float lastY = 0;
	/**
	 * Finger position of the floating content; dispatchDraw subtracts touchDiffX/touchDiffY to get
	 * its top-left.
	 */
	private float posX = 0;
	private float posY = 0;
	private float prevX = 0;
	private float prevY = 0;
	private boolean linkedItem = false;
	private TouchEventHandler catcher;

	public void setFreeze(boolean freeze) {
		this.frozen = freeze;
	}

	/**
	 * Animates scaleX/scaleY linearly in the interpolated fraction from their current values to x,
	 * y over 150 ms. If the scale is already there, it returns at once and r is not run.
	 */
	private void animateScale(final float x, final float y, final Runnable r) {
		if (scaleX == x && scaleY == y) {
			return;
		}

		if (scaleAnimator != null) {
			scaleAnimator.cancel();
		}

		if (scaleX != x || scaleY != y) {

			Logger.log("FloatReturn", "Initiating scale-return:" + offsetX + "x"
					+ offsetY);
			scaleAnimator = ValueAnimator.ofFloat(0f, 1f);
			scaleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				// Each listener remembers its own animator, and frames from an animator that a
				// newer one replaced are ignored.
				ValueAnimator startAnimator = scaleAnimator;
				float startScaleX = scaleX, startScaleY = scaleY;

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (startAnimator != scaleAnimator) {
						return;
					}
					if (frozen) {
						return;
					}
					float valX = startScaleX
							+ (float) animation.getAnimatedValue()
							* (x - startScaleX);
					float valY = startScaleY
							+ (float) animation.getAnimatedValue()
							* (y - startScaleY);

					Logger.log("FloatReturn", "Animating scale-return:" + valX
							+ " Y:" + valY);
					
					if (item != null || group != null) {
						scaleX = valX;
						scaleY = valY;
						if (ghostItem != null) {
							ghostItem.setScaleX(scaleX);
							ghostItem.setScaleY(scaleY);
							ghostItem.refreshLayout();
							// While returning, each frame re-centres the ghost on the item with an
							// offset that fades as coef goes from 1 to 0. For example, item left
							// 100, width 80, ghost width 84, offsetX 40, touchDiffX 10 and coef
							// 0.5 give posX = 100 + 40 - 20 - 42 + 10 = 88.
							if (returning) {
								float coef = 1 - (float) animation
										.getAnimatedValue();
								Logger.log("FloatReturn", "Coefficiented scale-return:" + coef * offsetX
										+ " Y:" + coef * offsetY);
								if (startScaleX != x || offsetX != 0) {
									posX = item.getLeft() + item.getWidth() / 2
											- coef * offsetX
											- ghostItem.getWidth() / 2
											+ touchDiffX;
								}
								if (startScaleY != y || offsetY != 0) {
									posY = item.getTop() + item.getHeight() / 2
											- coef * offsetY
											- ghostItem.getHeight() / 2
											+ touchDiffY;
								}
								itemWidth = ghostItem.getWidth();
								itemHeight = ghostItem.getHeight();
								Logger.log("FloatReturn", "Position scale-return:" + posX + "x"
										+ posY + " size:" + itemWidth + "x" + itemHeight);
							}
						}
						postInvalidate();
					}
					// After any finished scale animation the targets go back to 1, so the next
					// dropItem animates only if the scale has moved away from 1.
					if (((float) animation.getAnimatedValue()) == 1.0f) {
						targetScaleX = 1.0f;
						targetScaleY = 1.0f;
						scaleAnimator = null;
						if (r != null) {
							post(r);
						}
						returning = false;
					}
				}
			});
			scaleAnimator.setDuration(150);
			scaleAnimator.start();
		}
	}

	/**
	 * Requires item to be a MaskedIconItem with a non-null image view; addFloatItem checks this
	 * before calling. A newer call cancels the older animator, and r is posted on the frame that
	 * reaches alpha.
	 */
	private void animateAlpha(final float alpha, final Runnable r) {
		if (alphaAnimator != null) {
			alphaAnimator.cancel();
		}
		alphaAnimator = ValueAnimator.ofFloat(
				((MaskedIconItem) item).getImageView().getAlpha(), alpha);
		alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		alphaAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					ValueAnimator startAnimator = alphaAnimator;

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (startAnimator != alphaAnimator) {
							return;
						}

						if (((float) animation.getAnimatedValue()) == alpha) {
							alphaAnimator = null;
							if (r != null) {
								post(r);
							}
						}
					}
				});
		alphaAnimator.setDuration(150);
		alphaAnimator.start();
	}

	/**
	 * Reused on every frame to fill the group background.
	 */
	private Paint paint = new Paint();

	/**
	 * Set when a release should also move the content; cleared by the frame that ends a scale or
	 * return animation.
	 */
	private boolean returning = false;
	private float startX, startY;
	/**
	 * Pixels the content's centre has to travel during a return.
	 */
	private int offsetX, offsetY;
	private float dragOffsetX = 0, dragOffsetY = 0;

	/**
	 * Fill colour behind a floating group's bitmap; setTableBgRemove switches it.
	 */
	private int backgroundColor = getResources().getColor(
			ResourceHelper.getColorId("work_table_floating_bg"));

	/**
	 * removing selects the removal colour; false restores the normal floating colour.
	 */
	public void setTableBgRemove(boolean removing) {
		if (removing) {
			backgroundColor = getResources().getColor(
					ResourceHelper.getColorId("work_table_floating_rem_bg"));
		} else {
			backgroundColor = getResources().getColor(
					ResourceHelper.getColorId("work_table_floating_bg"));
		}
	}

	public void setBorderVisible(boolean isVisible) {
		this.showBorder = isVisible;
	}

	public void setTouchDiffDirty(boolean val) {
		touchDiffDirty = val;
	}

	private boolean moving = false;
	private ScaledItem item;
	private GhostItem ghostItem;
	private ItemBounds group;
	/**
	 * Grab offset: finger position minus the item's left and top, measured on the first move after
	 * touchDiffDirty is set.
	 */
	float touchDiffX;
	/**
	 * Latest field scroll, compared with lastScrollDx in dispatchDraw during the cleanup delay.
	 */
	float touchDiffY, scrollDx;
	/**
	 * Padding added on each side of the resize frame.
	 */
	float borderWidth = 0;
	private Drawable resizeFrame;

	/**
	 * Updates the float for a new finger position. force marks an update taken from the item's
	 * layout rather than from the finger. It also manages the delayed hiding of the handles and
	 * runs the edge hover hit tests.
	 */
	public void onItemMoved(int fingerX, int fingerY, int desktopX,
			int desktopY, boolean force) {
		if (frozen) {
			return;
		}

		// Keeps an AppItem's edit mode in line with the activity's edit mode.
		if (mainActivity.isEditMode()) {
			if (item != null && item instanceof AppItem
					&& !((AppItem) item).isEditMode()) {
				((AppItem) item)
						.setEditMode(true);
			}
		} else {
			if (item != null && item instanceof AppItem
					&& ((AppItem) item).isEditMode()) {
				((AppItem) item)
						.setEditMode(false);
			}
		}

		Logger.log("Methoder", "FloatLayout moved" + fingerX + "x" + fingerY);

		Logger.log("FloatLayoutMoved", "Finger=" + fingerX + "x" + fingerY);

		moving = force;

		// Any pending hide is cancelled; a new one is scheduled below for normal moves.
		if (moveHandler != null && hideRunnable != null) {
			moveHandler.removeCallbacks(hideRunnable);
		}

		// && binds tighter than ||. The border hides when there is no item or view, or on a normal
		// move where both lastX and lastY differ from the item's left and top.
		if (item == null || item.getView() == null
				|| !force && lastX != item.getLeft() && lastY != item.getTop()) {
			Logger.log("FloatLayoutMoved", "Hiding border");
			showBorder = false;
		}

		// Starts the return scale only when both axes are off target and no scale animation is
		// already running.
		if (this.scaleX != targetScaleX && this.scaleY != targetScaleY
				&& scaleAnimator == null) {
			animateReturn(null);
		}

		if (item != null && item.getItemField() != null) {
			// Once the border is hidden, the handles are shown and positioned, unless the bottom
			// handle is already visible.
			if (!showBorder && bottomHandle.getVisibility() != View.VISIBLE) {
				if (!mainActivity.isPagingLocked()) {
					leftHandle.setVisibility(View.VISIBLE);
				}
				if (!mainActivity.isPagingLocked()) {
					rightHandle.setVisibility(View.VISIBLE);
				}
				bottomHandle.setVisibility(View.VISIBLE);
				if (!mainActivity.isPagingLocked()) {
					topHandle.setVisibility(View.VISIBLE);
				}

				Logger.log("FloatLayoutMoved", "Showing sides");
				showSideHandles();
			}
		}

		if (item != null && item.getItemField() != null) {
			if (moveHandler != null) {
				try {
					moveHandler.removeCallbacks(hideRunnable);
				} catch (Exception e) {

				}
			}
			// Each normal move replaces hideRunnable, and the this == hideRunnable test turns
			// older copies into no-ops. The handles fade 500 ms after the last move unless a hover
			// flag is set, in which case the check repeats every 500 ms. While paging is locked,
			// the bottom handle is kept.
			if (!force) {
				moveHandler = new Handler(Looper.getMainLooper());
				hideRunnable = new Runnable() {
					@Override
					public void run() {
						if (moveHandler != null && this == hideRunnable) {
							if (!bottomShown && !rightShown && !leftShown
									&& !topShown) {
								Logger.log("FloatLayoutMoved",
										"Hiding sides delayed");
								showBorder = true;
								hideHandles(!mainActivity.isPagingLocked());
								invalidate();
							} else {
								moveHandler.postDelayed(this, 500);
							}
						}
					}
				};
				moveHandler.postDelayed(hideRunnable, 500);
			} else if (leftHandle.getAlpha() == 1f) {
				Logger.log("FloatLayoutMoved",
						"Hiding sides instantly on resize");
				hideHandles(true);
			}
		}
		if (item != null) {
			if (touchDiffDirty && item != null) {
				touchDiffX = fingerX - item.getLeft();
				touchDiffY = fingerY - item.getTop();
				Logger.log("FloatLayoutMoved", "Dirty, new diff=" + touchDiffX
						+ "x" + touchDiffY);
				touchDiffDirty = false;
			}

			if (force && item.getView() != null) {
			}

			// Forced: the position comes from the item's layout plus the grab offset, and the
			// ghost is resized to match the item.
			if (force) {
				lastX = item.getLeft();
				lastY = item.getTop();
				posX = lastX + touchDiffX;
				posY = lastY + touchDiffY;
				if (ghostItem.getWidth() != item.getWidth()
						|| ghostItem.getHeight() != item.getHeight()) {
					Logger.log("ItemSize", "FloatLayout InitItem");
					ghostItem.setWidth(item.getWidth());
					ghostItem.setHeight(item.getHeight());
					ghostItem.refreshLayout();
				}
				Logger.log("FloatLayoutMoved", "New position onresize last="
						+ lastX + "x" + lastY + " pos=" + posX + "x" + posY);
			} else {
				// Normal move: posX/posY follow the finger, and lastX/lastY take the item's
				// position for the hit tests below.
				lastX = item.getPosition().x;
				lastY = item.getPosition().y;
				posX = fingerX;
				posY = fingerY;
				Logger.log("FloatLayoutMoved", "New position last=" + lastX + "x"
						+ lastY + " pos=" + posX + "x" + posY);
			}
			itemWidth = item.getWidth();
			itemHeight = item.getHeight();
		} else if (group != null) {
			itemWidth = group.getWidth();
			itemHeight = group.getHeight();
			lastX = group.getLeft();
			lastY = group.getTop();
		}

		if (leftHandle == null || rightHandle == null || bottomHandle == null
				|| topHandle == null) {
			initHandles();
		}

		// Hit tests are skipped in edit mode. The left handle triggers when lastX is left of its
		// right edge; the right handle only when lastX is strictly inside it. The bottom handle
		// triggers when lastY is below its top, and the top handle when lastY is above its bottom.
		if (!mainActivity.isEditMode()) {
			if (lastX < leftHandle.getX() + leftHandle.getWidth() && !leftShown) {
				// Entering left sidebar
				showHoverState(leftHandle);
			} else if (lastX >= leftHandle.getX() + leftHandle.getWidth()
					&& leftShown) {
				// Leaving the left sidebar
				hideHoverState(leftHandle);
			}
			if (lastX > rightHandle.getX()
					&& lastX < rightHandle.getX() + rightHandle.getWidth()
					&& !rightShown) {
				showHoverState(rightHandle);
			} else if ((lastX <= rightHandle.getX() || lastX >= rightHandle
					.getX() + rightHandle.getWidth()) && rightShown) {
				// Leaving the right sidebar
				hideHoverState(rightHandle);
			}
			if (lastY > bottomHandle.getY() && !bottomShown) {
				showHoverState(bottomHandle);
			} else if (lastY <= bottomHandle.getY() && bottomShown) {
				hideHoverState(bottomHandle);
			}
			if (lastY < topHandle.getY() + topHandle.getHeight() && !topShown) {
				showHoverState(topHandle);
			} else if (lastY >= topHandle.getY() + topHandle.getHeight()
					&& topShown) {
				hideHoverState(topHandle);
			}
		}

		invalidate();

		Logger.log("FloatItem", "Moved lastX=" + lastX + " lastY=" + lastY
				+ " posX=" + posX + " posY=" + posY + " touchXDiff="
				+ touchDiffX + " touchYDiff=" + touchDiffY);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the floating content and its frame appear on top of them.
		super.dispatchDraw(canvas);

		float dx = 0;
		float dy = 0;

		if (item != null) {
			// Width and height below zero are taken from the item on its first frame.
			if (item.getView() != null
					&& (itemHeight < 0 || itemWidth < 0)) {
				itemWidth = item.getWidth();
				itemHeight = item.getHeight();
			}

			canvas.save();

			float x = posX, y = GraphicsUtils.adjustForStatusBar(posY);
			Logger.log("itemsize", "raw x=" + x + " y=" + y);
			x -= touchDiffX;
			y -= touchDiffY;
			Logger.log("itemsize", "dx=" + dx + " dy=" + dy);
			Logger.log("itemsize", "scaled x=" + x + " y=" + y + " scaleX=" + scaleX + " scaleY=" + scaleY
					+ " w=" + ghostItem.getWidth() + " h=" + ghostItem.getHeight());

			// While clearing, follow the field's scroll since the item was released
			if (clearHandler != null) {
				if (item != null && item.getItemField() != null) {
					scrollDx = item.getItemField().getScrollDX();
				}
				// dx equals scrollDx - lastScrollDx; for example, a scroll of 0 at release and 120
				// now moves the content 120 px.
				dx += 0 - (lastScrollDx - scrollDx);
				Logger.log("FloatDx", "dx=" + (x + dx));
			}

			canvas.translate(x + dx, y + dy);

			// The ghost's view is made visible only while it draws, then its own visibility is
			// restored.
			int oldvis = ghostItem.getView().getVisibility();
			if (oldvis != View.VISIBLE) {
				ghostItem.getView().setVisibility(View.VISIBLE);
			}
			ghostItem.drawItem(canvas);
			if (oldvis != View.VISIBLE) {
				ghostItem.getView().setVisibility(oldvis);
			}
			canvas.restore();

			canvas.save();

			// The frame is offset by borderWidth plus 1 px and scaled by the canvas, while the
			// ghost applies its own scale.
			canvas.translate(x - borderWidth - 1, y - borderWidth - 1);
			canvas.scale(scaleX, scaleY);

			if (showBorder) {
				resizeFrame.setBounds(0, 0,
						(int) (ghostItem.getBaseWidth() + borderWidth * 2f),
						(int) (ghostItem.getBaseHeight() + borderWidth * 2f));
				Logger.log("itemsize", "border w=" + (int)(ghostItem.getBaseWidth() + borderWidth * 2f) + " h=" + (int)(ghostItem.getBaseHeight() + borderWidth * 2f));
				resizeFrame.draw(canvas);
			}

			canvas.restore();

			// On the first frame after a drag starts, the field is asked to redraw and drawEnabled
			// is switched on by a posted message.
			if (!drawEnabled) {
				if (item.getItemField() != null) {
					item.getItemField().postInvalidate();
				}
				post(enableDrawRunnable);
				Logger.log("WidgetDraw", "Float enabling draw");
			}
		} else if (group != null) {
			if (group.getBitmap() != null && (itemHeight < 0 || itemWidth < 0)) {
				itemWidth = group.getBitmap().getWidth();
				itemHeight = group.getBitmap().getHeight();
			}

			canvas.save();

			// The group is scaled about its centre: the top-left moves by half the size change.
			// For example, width 300 at scale 0.66 gives x -= 300 * -0.34 / 2, which moves x 51 px
			// right.
			float x = group.getLeft();
			float y = group.getTop();
			Logger.log("itemsize", "raw x=" + x + " y=" + y);
			x -= (group.getWidth() * (scaleX - 1) / 2);
			y -= (group.getHeight() * (scaleY - 1) / 2);
			Logger.log("itemsize", "scaled x=" + x + " y=" + y + " scale=" + scaleX
					+ " w=" + group.getWidth() + " h=" + group.getHeight());

			canvas.translate(x, y);
			canvas.scale(scaleX, scaleY);

			paint.setColor(backgroundColor);
			canvas.drawRect(0, 0, group.getWidth(), group.getHeight(), paint);
			// A RuntimeException from drawing the bitmap, such as one thrown for a recycled
			// bitmap, is logged, and the frame continues with the border.
			try {
				canvas.drawBitmap(group.getBitmap(), 0, 0, null);
			} catch (RuntimeException e) {
				Logger.logException(e);
			}
			canvas.restore();
			
			canvas.save();
			
			canvas.translate(x - borderWidth, y - borderWidth);
			canvas.scale(scaleX, scaleY);
			if (showBorder) {
				resizeFrame.setBounds(0, 0,
						(int) (group.getWidth() + borderWidth * 2f),
						(int) (group.getHeight() + borderWidth * 2f));
				resizeFrame.draw(canvas);
			}
			canvas.restore();

			if (!drawEnabled) {
				if (item != null && item.getItemField() != null) {
					item.getItemField().postInvalidate();
				}
				Logger.log("WidgetDraw", "Float enabling draw");
			}
			// In group mode, enableDrawRunnable is posted on every frame, not just the first.
			post(enableDrawRunnable);
		}
	}

	public ScaledItem getItem() {
		return item;
	}

}

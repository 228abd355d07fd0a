/*
 * Mirrors another item so it can be drawn on its own: it shares the target's view and scale and
 * installs a callback on the target. Whenever the target ends a ghost pass, the callback restores
 * the saved badge margins, animates the label height toward the target's new margin if it changed,
 * and relayouts. Folder targets also get their icon and position redone at the ghost's scaled
 * size.
 */
package com.belnevo.launcher.item;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;

public class GhostItem extends ScaledItem {

	private ImageView underlay;

	// Animator for the label height
	private ValueAnimator animator;
	// Current label margin of the target
	private float fieldValue = -1;
	// Initial label margin of the target
	private float initialFieldValue = -1;
	// Animation callback
	private AnimationListener listener;

	// Saved badge margins and target item
	Point anchor = null;
	private ScaledItem target;

	public GhostItem(Context context, ScaledItem item) {
		// The base copy constructor takes the target's geometry and view, and calls refreshLayout
		// while target is still null; the override tolerates this because instanceof is false for
		// null.
		super(context, item);
		this.target = item;

		// Lock view
		this.setView(item.getView());
		// The base copy starts at scale 1, so the target's scale is applied afterwards, and each
		// setter recomputes the scaled size.
		this.setScaleX(item.getScaleX());
		this.setScaleY(item.getScaleY());

		if (this.target instanceof AppItem) {
			this.anchor = ((AppItem) this.target).getBadgeMargins();
		}

		// Refresh layout
		this.refreshLayout();

		if (this.target instanceof LabeledItem) {
			// Starting fieldValue at the target's margin means the first onGhostEnd animates only
			// if that margin changed since construction.
			this.fieldValue = ((LabeledItem) this.target).getMargin();
			this.initialFieldValue = this.fieldValue;
		}

		item.setCallback(new ScaledItem.GhostCallback() {
			@Override
			public void onGhostStart() {
			}
			
			@Override
			public void onGhostEnd() {
				// Lock badge margins against update
				if (anchor != null) {
					if (target instanceof AppItem) {
						((AppItem) target).setBadgeMargins(anchor);
					}
				}

				if (target instanceof LabeledItem) {
					// Animate when visibility state changed
					if (animator == null) {
						float prevVal = fieldValue;
						fieldValue = ((LabeledItem) target).getMargin();
						if (prevVal != fieldValue) {
							Logger.log("ItemImage",
									"TextHoldingItem changed field to showing text");
							animateField(prevVal, fieldValue);
						}
					}
				}

				// Refresh layout
				refreshLayout();
			}
		});

		if (target instanceof FolderItem) {
			underlay = (ImageView) this.getView().findViewById(
					ResourceHelper.getViewId("ivFolderUnderlay"));
		}
	}

	// Animate field
	private void animateField(final float from, final float to) {
		animator = ValueAnimator.ofFloat(from, to);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			// Captured after animator is assigned, so ticks from an animator that was later
			// replaced or cleared no longer match and are skipped.
			ValueAnimator expected = animator;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (expected == animator) {
					float value = (Float) animation.getAnimatedValue();

					((LabeledItem) target).setLabelHeight((int) value);

					refreshLayout();

					if (listener != null) {
						listener.onAnimationTick();
					}

					// Reaching the end value clears animator, so the next onGhostEnd may start
					// another animation; for example, animating 0 to 24 ends on a tick of 24.
					if (value == to) {
						animator = null;
					}
				}
			}
		});
		animator.setDuration(100);
		animator.start();
	}

	// Set animation listener
	public void setAnimationListener(AnimationListener listener) {
		this.listener = listener;
	}

	// Draw the wrapped view
	public void drawItem(Canvas canvas) {
		if (canvas != null) {
			try {
				this.getView().draw(canvas);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	// Recycle views as per base item
	public void recycleViews(View v) {
		if (target instanceof LabeledItem) {
			((LabeledItem) target).recycleViews(v);
		}
	}

	// Refresh layout
	@Override
	public void refreshLayout() {
		// A NullPointerException from the base relayout or from building the folder icon is
		// printed and not rethrown.
		try {
			super.refreshLayout();

			if (target instanceof FolderItem) {
				((FolderItem) target).createIcon(this.getWidth(),
						this.getHeight(), true);
			}
		} catch (NullPointerException exc) {
			exc.printStackTrace();
		}
	}

	// Apply layout
	@Override
	public void applyLayout() {
		super.applyLayout();

		if (target instanceof FolderItem) {
			((FolderItem) target).onPositionChanged(this.getWidth(),
					this.getHeight(), underlay);
		}
	}

	public void clearListener() {
		target.setCallback((ScaledItem.GhostCallback) null);
	}

	public interface AnimationListener {
		void onAnimationTick();
	}
}

package com.belnevo.launcher.itemfield;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.item.ScaledItem;

import java.util.HashMap;

/**
 * Holds the live widget views of one item field. The field draws every other item itself; this
 * layout keeps the widget host views attached to the window so they update and take touches. Each
 * view is laid out at its item's content position and size (whatever LayoutParams the item gave
 * it), and the layout is scrolled with the field. A gesture a widget takes is also handed to the
 * launcher's touch handling, so pages still swipe and widgets can be lifted from there. In edit mode
 * the widgets are dimmed and get no touches.
 */
public class WidgetHostLayout extends ViewGroup {

	private boolean editMode = false;
	private final HashMap<View, ScaledItem> placed = new HashMap<View, ScaledItem>();
	private final ItemField owner;

	public WidgetHostLayout(Context context, ItemField owner) {
		super(context);
		this.owner = owner;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void enterEditMode() {
		Logger.log("WidgetHostLayout", "enterEditMode");
		editMode = true;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setAlpha(0.5f);
		}
		invalidate();
	}

	public void exitEditMode() {
		Logger.log("WidgetHostLayout", "exitEditMode");
		editMode = false;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setAlpha(1f);
		}
		invalidate();
	}

	/**
	 * Shows the view at the item's position; the view is added when it is not here yet.
	 */
	public void placeView(View view, ScaledItem item) {
		placed.put(view, item);
		if (view.getParent() == null) {
			addView(view);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		child.setAlpha(editMode ? 0.5f : 1f);
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		placed.remove(child);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p != null;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return p;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ScaledItem item = placed.get(child);
			int w = item != null ? (int) item.getWidth() : child.getLayoutParams().width;
			int h = item != null ? (int) item.getHeight() : child.getLayoutParams().height;
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ScaledItem item = placed.get(child);
			int left = item != null ? (int) item.getLeft() : 0;
			int top = item != null ? (int) item.getTop() : 0;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean consumed = super.dispatchTouchEvent(event);
		if (consumed && !editMode && owner != null && owner.activity != null) {
			MotionEvent copy = MotionEvent.obtain(event);
			copy.setLocation(event.getRawX(), event.getRawY());
			owner.activity.passTouchEvent(copy);
			copy.recycle();
		}
		return consumed;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return editMode || super.onInterceptTouchEvent(event);
	}
}

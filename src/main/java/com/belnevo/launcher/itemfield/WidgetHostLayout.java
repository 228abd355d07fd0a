package com.belnevo.launcher.itemfield;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belnevo.launcher.Logger;

/**
 * Holds the live widget views of one item field. The field draws every item itself; this layout
 * keeps the widget host views attached to the window so they update, and scrolls with the field.
 * In edit mode the widgets are dimmed and get no touches, so drags reach the field.
 */
public class WidgetHostLayout extends FrameLayout {

	private boolean editMode = false;

	public WidgetHostLayout(Context context) {
		super(context);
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

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		child.setAlpha(editMode ? 0.5f : 1f);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return editMode || super.onInterceptTouchEvent(event);
	}
}

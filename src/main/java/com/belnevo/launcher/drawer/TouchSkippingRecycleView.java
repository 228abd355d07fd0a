/*
 * RecyclerView whose onInterceptTouchEvent always returns false, so it never takes a gesture away
 * from its children. Any scrolling driven by its own touch handling depends on events reaching it
 * directly. The scroll bar colour and enabled flag are held by setters; nothing shown here reads
 * them.
 */
package com.belnevo.launcher.drawer;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchSkippingRecycleView extends RecyclerView {

    /**
     * Defaults: scroll bar enabled and white until the setters are called.
     */
    private boolean scrollBarEnabled = true;
    private int scrollBarColor = Color.WHITE;

    public TouchSkippingRecycleView(Context context) {
        super(context);
    }

    public TouchSkippingRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchSkippingRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    //We do not return true to not intercept the touch events,  so they'll be handled by the child view
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) { return false; }

    public void setScrollBarColor(int scrollBarColor) {
        this.scrollBarColor = scrollBarColor;
    }

    public void setScrollBarEnabled(boolean scrollBarEnabled) {
        this.scrollBarEnabled = scrollBarEnabled;
    }
}

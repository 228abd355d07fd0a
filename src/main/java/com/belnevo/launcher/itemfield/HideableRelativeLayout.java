/*
 * A RelativeLayout that stops drawing while hidden and takes every touch for itself, so its
 * children never receive touch events. hide() also marks it GONE and redraws the parent; show()
 * reverses the flag and visibility.
 */
package com.belnevo.launcher.itemfield;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.belnevo.launcher.Logger;

public class HideableRelativeLayout extends RelativeLayout {

    private boolean hidden = false;

    public HideableRelativeLayout(Context context) {
        super(context);
        setup();
    }

    private void setup() {
    }

    public boolean isHidden() {
        return hidden;
    }

    public void hide() {
        hidden = true;
        Logger.log("InvisibleRelativeLayout", "hide");
        // The parent is redrawn because a GONE child leaves its old pixels on the parent until
        // then; the parent must be a View.
        this.setVisibility(View.GONE);
        ((View)getParent()).invalidate();
    }

    public void show() {
        hidden = false;
        Logger.log("InvisibleRelativeLayout", "show");
        this.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hidden) {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!hidden) {
            try {
                super.dispatchDraw(canvas);
            } catch (RuntimeException e) {
                Logger.logException(e);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Always true, so even while visible every gesture goes to this layout's onTouchEvent and
        // never to a child.
        return true;
    }
}

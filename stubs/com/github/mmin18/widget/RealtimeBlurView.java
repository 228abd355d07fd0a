/*
 * Stand-in for com.github.mmin18.widget.RealtimeBlurView (the live blur behind folders and
 * drawers), with the project's own setCleanOverlayColor and setBlurArea. It blurs nothing: it is a
 * plain View that fills its blur area with the overlay colour while enabled and with the "clean"
 * overlay colour while disabled. Radius and downsample factor are kept for the callers.
 */
package com.github.mmin18.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {

    private float blurRadius = 10f;
    private float downsampleFactor = 4f;
    private int overlayColor = 0xAAFFFFFF;
    private int cleanOverlayColor = 0x00000000;
    /** Part of the view the blur covers, in view pixels; null for the whole view. */
    private Rect blurArea;
    private final Paint paint = new Paint();

    public RealtimeBlurView(Context context) {
        super(context);
    }

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurRadius(float radius) {
        if (blurRadius != radius) {
            blurRadius = radius;
            invalidate();
        }
    }

    public void setDownsampleFactor(float factor) {
        if (factor <= 0) {
            throw new IllegalArgumentException("Downsample factor must be greater than 0.");
        }
        if (downsampleFactor != factor) {
            downsampleFactor = factor;
            invalidate();
        }
    }

    /** Colour drawn over the area while the blur is enabled. */
    public void setOverlayColor(int color) {
        if (overlayColor != color) {
            overlayColor = color;
            invalidate();
        }
    }

    /** Colour drawn over the area while the blur is disabled (setEnabled(false)). */
    public void setCleanOverlayColor(int color) {
        if (cleanOverlayColor != color) {
            cleanOverlayColor = color;
            invalidate();
        }
    }

    /**
     * Limits the drawn area to (left, top)-(right, bottom) of this view, and sets the downsample
     * factor the blur of that area would use.
     */
    public void setBlurArea(int left, int top, int right, int bottom, int downsampleFactor) {
        blurArea = new Rect(left, top, right, bottom);
        setDownsampleFactor(Math.max(1, downsampleFactor));
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean changed = enabled != isEnabled();
        super.setEnabled(enabled);
        if (changed) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(isEnabled() ? overlayColor : cleanOverlayColor);
        if (blurArea != null) {
            canvas.drawRect(blurArea, paint);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}

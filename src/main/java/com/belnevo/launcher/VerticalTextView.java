package com.belnevo.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.support.v7.widget.z;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Just like a TextView, but draws text at right angle.
 * When height is set to wrap_content, the view will resize to fit rotated text.
 * Use gravity TOP or BOTTOM to force direction.
 */
public class VerticalTextView extends z {
    /**
     * True draws the text turned clockwise, reading top to bottom. False is chosen by BOTTOM
     * gravity and turns it counter-clockwise.
     */
    final boolean rotated;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int gravity = getGravity();
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            // BOTTOM only picks the direction. It is replaced by TOP and the horizontal gravity
            // bits are kept.
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            rotated = false;
        } else {
            rotated = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
    	// Keeps the top-left corner and swaps the frame's size. A frame of 0,0,20,100 becomes
    	// 0,0,100,20, so the text lays out wide and draw() turns it upright.
    	return super.setFrame(l, t, (b-t)+l, (r-l)+t);
    }

    @Override
    public void draw(Canvas canvas) {
        if (rotated) {
            // Clockwise turn: the 100x20 text box lands on x 0..20, y 0..100.
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }

        // clip to the rotated bounds
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);

        super.draw(canvas);
    }

}

/*
 * Measures as a square, using the smaller of the two offered sizes for both sides; for example,
 * 120 by 90 becomes 90 by 90.
 */
package com.belnevo.launcher.item;

import android.content.Context;
import android.support.v7.widget.p;
import android.util.AttributeSet;

/**
 * Square image view
 *
 */
public class RectImageView extends p {
    public RectImageView(Context context) {
        super(context);
    }

    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set a square layout.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (height < width) {
            width = height;
        } else if (height > width) {
            height = width;
        }
        // Both specs are made EXACTLY, so the parent's measure mode cannot make the sides differ.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}

/*
 * Stand-in for FlexibleAdapter's TopSnappedSmoothScroller (eu.davidea.flexibleadapter.common,
 * 5.0.0-rc3), shrunk name common.c: a smooth scroller that ends with the target at the top.
 * f = MILLISECONDS_PER_INCH; the speed is f / densityDpi ms per pixel, read when a scroller is
 * made, so a new value counts from the next smooth scroll on.
 */
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class c extends RecyclerView.SmoothScroller {

    public static float f = 100f;

    public c(Context context) {
        super(context);
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return f / displayMetrics.densityDpi;
    }

    @Override
    protected boolean snapToStart() {
        return true;
    }
}

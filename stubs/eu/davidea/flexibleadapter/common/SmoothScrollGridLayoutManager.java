/*
 * Stand-in for FlexibleAdapter's SmoothScrollGridLayoutManager (eu.davidea.flexibleadapter.common,
 * 5.0.0-rc3): a GridLayoutManager whose smooth scroll to a position (RecyclerView.c(int)) uses
 * the top-snapping scroller common.c.
 */
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class SmoothScrollGridLayoutManager extends GridLayoutManager {

    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    protected RecyclerView.SmoothScroller createSmoothScroller(Context context) {
        // Fully qualified: inside a GridLayoutManager the simple name c is its span size lookup.
        return new eu.davidea.flexibleadapter.common.c(context);
    }
}

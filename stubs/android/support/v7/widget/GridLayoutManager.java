/*
 * Stand-in for android.support.v7.widget.GridLayoutManager (recyclerview-v7 27.1.x): a vertical
 * grid of a fixed number of spans. Each position takes the spans its span size lookup gives
 * (shrunk name GridLayoutManager.c, method a(int) = getSpanSize); an item that does not fit in
 * the current row starts the next one. a(c) is setSpanSizeLookup.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;
    private c spanSizeLookup;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = Math.max(1, spanCount);
    }

    /**
     * setSpanSizeLookup; null gives every position one span.
     */
    public void a(c lookup) {
        spanSizeLookup = lookup;
        onLayoutParametersChanged();
    }

    @Override
    int spanCount() {
        return spanCount;
    }

    @Override
    int spanSize(int position) {
        return spanSizeLookup == null ? 1 : spanSizeLookup.a(position);
    }

    /**
     * SpanSizeLookup: a(position) is the number of spans the item at that position takes.
     */
    public static abstract class c {
        public abstract int a(int position);
    }
}

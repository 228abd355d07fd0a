/*
 * Stand-in for the common part of FlexibleAdapter's view holders (eu.davidea.viewholders,
 * 5.0.0-rc3), shrunk package eu.davidea.b: a RecyclerView holder that knows its adapter.
 * s_3 is the adapter (mAdapter); it is null for a holder built outside a list.
 * FlexibleViewHolder (b.c) and ExpandableViewHolder (b.b) both extend it; they are siblings
 * here because the launcher uses y() with a different meaning on each.
 */
package eu.davidea.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.b_2;

public abstract class a extends RecyclerView.w {

    protected b_2 s_3;

    public a(View view, b_2 adapter) {
        super(view);
        s_3 = adapter;
    }
}

/*
 * Stand-in for FlexibleAdapter's ExpandableViewHolder (eu.davidea.viewholders, 5.0.0-rc3), shrunk
 * name eu.davidea.b.b: the holder of an expandable header. y() = isViewExpandableOnClick,
 * c(int) = expandView (asks the adapter to expand the position), d(int) = collapseView.
 * The sticky-header flag of the three-argument constructor is not used: the item view is the
 * holder's view itself. No click listeners are attached: the drawers handle touches themselves.
 */
package eu.davidea.b;

import android.view.View;

import eu.davidea.flexibleadapter.b_2;

public abstract class b extends a {

    public b(View view, b_2 adapter) {
        super(view, adapter);
    }

    public b(View view, b_2 adapter, boolean stickyHeader) {
        super(view, adapter);
    }

    protected boolean y() {
        return true;
    }

    protected void c(int position) {
        if (s_3 != null) s_3.n(position);
    }

    protected void d(int position) {
        if (s_3 != null) s_3.p(position);
    }
}

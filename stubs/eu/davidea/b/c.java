/*
 * Stand-in for FlexibleAdapter's FlexibleViewHolder (eu.davidea.viewholders, 5.0.0-rc3), shrunk
 * name eu.davidea.b.c: the holder of a plain item. y() = getContentView and c() both give the
 * item view. No click listeners are attached: the drawers handle touches themselves.
 */
package eu.davidea.b;

import android.view.View;

import eu.davidea.flexibleadapter.b_2;

public abstract class c extends a {

    public c(View view, b_2 adapter) {
        super(view, adapter);
    }

    public View y() {
        return a_4;
    }

    public View c() {
        return a_4;
    }
}

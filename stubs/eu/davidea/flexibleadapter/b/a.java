/*
 * Stand-in for FlexibleAdapter's AbstractFlexibleItem (5.0.0-rc3), shrunk name
 * eu.davidea.flexibleadapter.b.a: the base of every list item of the drawers.
 * a() = getLayoutRes and b(View, b_2) = createViewHolder are left to the items; k() = isEnabled,
 * b(boolean) = setEnabled, p() = getItemViewType (the layout by default).
 * The adapter binds through a(b_2, RecyclerView.ViewHolder, int, List), which hands holders of
 * the shrunk type RecyclerView.w on to a(b_2, RecyclerView.w, int, List), the form most items
 * override.
 */
package eu.davidea.flexibleadapter.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.b_2;

import java.util.List;

public abstract class a implements e {

    private boolean enabled = true;

    @Override
    public abstract int a();

    @Override
    public abstract RecyclerView.ViewHolder b(View view, b_2 adapter);

    @Override
    public void a(b_2 adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        if (holder instanceof RecyclerView.w) {
            a(adapter, (RecyclerView.w) holder, position, payloads);
        }
    }

    /**
     * Binds the item's data into a holder. An item that shows no data keeps this default, which
     * leaves the inflated layout as it is.
     */
    public void a(b_2 adapter, RecyclerView.w holder, int position, List payloads) {
    }

    @Override
    public boolean k() {
        return enabled;
    }

    public void b(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int p() {
        return a();
    }
}

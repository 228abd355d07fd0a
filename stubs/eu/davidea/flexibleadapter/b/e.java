/*
 * Stand-in for FlexibleAdapter's IFlexible (eu.davidea.flexibleadapter.items.IFlexible, 5.0.0-rc3),
 * shrunk name eu.davidea.flexibleadapter.b.e: what the adapter b_2 asks of every item.
 * a() = getLayoutRes, b(View, b_2) = createViewHolder, a(b_2, ViewHolder, int, List) =
 * bindViewHolder, k() = isEnabled, p() = getItemViewType.
 */
package eu.davidea.flexibleadapter.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.b_2;

import java.util.List;

public interface e {

    int a();

    RecyclerView.ViewHolder b(View view, b_2 adapter);

    void a(b_2 adapter, RecyclerView.ViewHolder holder, int position, List payloads);

    boolean k();

    int p();
}

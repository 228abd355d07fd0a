/*
 * Stand-in for FlexibleAdapter (eu.davidea.flexibleadapter.FlexibleAdapter, 5.0.0-rc3), shrunk
 * name eu.davidea.flexibleadapter.b, spelled b_2 by the decompiler because the package
 * eu.davidea.flexibleadapter.b has the same name. A RecyclerView adapter over a list of items
 * (eu.davidea.flexibleadapter.b.e): each item gives its layout, makes its holder and binds it.
 * Members under their shrunk names:
 *   d(String) useTag, a() getItemCount, j(int) getItem (null out of range), b(int)
 *   getItemViewType, f() notifyDataSetChanged, a(int, Object) notifyItemChanged with a payload,
 *   d(int, int) removeRange, a(int, List) addItems, e(int) onCreateBubbleText, m(int)
 *   isExpanded, n(int) expand, p(int) collapse, r() collapseAll, s() expandAll, and the
 *   chainable settings e(boolean) setLongPressDragEnabled, f(boolean) setHandleDragEnabled,
 *   g(boolean) setSwipeEnabled, c(boolean) setUnlinkAllItemsOnRemoveHeaders, d(boolean)
 *   setDisplayHeadersAtStartUp, o() showAllHeaders.
 * r()/s(): the launcher's own wrappers call r() to collapse all headers when the widget drawer
 * hides and s() to expand them when it shows, and its section index is built on the expanded
 * list, so here r() collapses and s() expands.
 * The settings are kept as flags and change no list: the drawers have no draggable, swipeable
 * or linked-header items. Stable ids are not used (the drawers share one spacer item at several
 * positions), and no click listeners are attached (the drawers handle touches themselves).
 */
package eu.davidea.flexibleadapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.b.c;
import eu.davidea.flexibleadapter.b.e;

import java.util.ArrayList;
import java.util.List;

public class b_2<T extends e> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Payload of the change notice a header gets when it is expanded or collapsed. */
    private static final String PAYLOAD_EXPANSION = "expansion";

    private static String tag = "FlexibleAdapter";

    private final List<T> items;

    // The item whose view type b(int) gave last: the list asks for a position's type just
    // before it makes a holder of that type.
    private T lastTypeItem;

    private boolean longPressDragEnabled;
    private boolean handleDragEnabled;
    private boolean swipeEnabled;
    private boolean unlinkAllItemsOnRemoveHeaders;
    private boolean displayHeadersAtStartUp;
    private boolean headersShown;

    /**
     * The list is copied. listeners and stableIds are accepted for the library's signature;
     * see the note at the top.
     */
    public b_2(List<T> items, Object listeners, boolean stableIds) {
        this.items = items == null ? new ArrayList<T>() : new ArrayList<T>(items);
    }

    /**
     * useTag: the tag of this adapter's log lines.
     */
    public static void d(String logTag) {
        tag = logTag;
    }

    @Override
    public int a() {
        return items.size();
    }

    public T j(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int b(int position) {
        T item = j(position);
        if (item == null) return 0;
        lastTypeItem = item;
        return item.p();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = lastTypeItem != null && lastTypeItem.p() == viewType ? lastTypeItem : null;
        for (int i = 0; item == null && i < items.size(); i++) {
            if (items.get(i).p() == viewType) item = items.get(i);
        }
        if (item == null) throw new IllegalStateException("No item of view type " + viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(item.a(), parent, false);
        return item.b(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        T item = j(position);
        if (item == null) return;
        holder.a_4.setEnabled(item.k());
        item.a(this, holder, position, payloads);
    }

    /**
     * removeRange: takes count items out from start on (fewer at the end of the list).
     */
    public void d(int start, int count) {
        int size = items.size();
        if (start < 0 || start >= size || count <= 0) return;
        int end = Math.min(size, start + count);
        items.subList(start, end).clear();
        notifyItemRangeRemoved(start, end - start);
    }

    /**
     * addItems: inserts the items at position (at the end when position is out of range).
     * Returns false when there is nothing to add.
     */
    public boolean a(int position, List<T> newItems) {
        if (newItems == null || newItems.isEmpty()) return false;
        if (position < 0 || position > items.size()) position = items.size();
        items.addAll(position, new ArrayList<T>(newItems));
        notifyItemRangeInserted(position, newItems.size());
        return true;
    }

    /**
     * onCreateBubbleText: the section text shown for a position; by default its number.
     */
    public String e(int position) {
        return j(position) == null ? "" : String.valueOf(position + 1);
    }

    /**
     * isExpanded: true when the item at position is expandable and expanded.
     */
    public boolean m(int position) {
        T item = j(position);
        return item instanceof c && ((c) item).b();
    }

    /**
     * expand: inserts the sub-items of a collapsed expandable item after it and marks it
     * expanded. Returns the number of items inserted.
     */
    @SuppressWarnings("unchecked")
    public int n(int position) {
        T item = j(position);
        if (!(item instanceof c) || ((c) item).b()) return 0;
        c expandable = (c) item;
        List<? extends e> subItems = expandable.d();
        int count = subItems == null ? 0 : subItems.size();
        if (count > 0) items.addAll(position + 1, (List<T>) subItems);
        expandable.a(true);
        Log.d(tag, "Expanded position " + position + " with " + count + " sub items");
        if (count > 0) notifyItemRangeInserted(position + 1, count);
        a(position, PAYLOAD_EXPANSION);
        return count;
    }

    /**
     * collapse: takes the sub-items that follow an expanded item out of the list (compared with
     * equals) and marks it collapsed. Returns the number of items removed.
     */
    public int p(int position) {
        T item = j(position);
        if (!(item instanceof c) || !((c) item).b()) return 0;
        c expandable = (c) item;
        List<? extends e> subItems = expandable.d();
        int count = 0;
        if (subItems != null) {
            while (position + 1 + count < items.size() && subItems.contains(items.get(position + 1 + count))) {
                count++;
            }
        }
        if (count > 0) items.subList(position + 1, position + 1 + count).clear();
        expandable.a(false);
        Log.d(tag, "Collapsed position " + position + " with " + count + " sub items");
        if (count > 0) notifyItemRangeRemoved(position + 1, count);
        a(position, PAYLOAD_EXPANSION);
        return count;
    }

    /**
     * collapseAll: collapses every expanded top-level item. Returns the items removed.
     */
    public int r() {
        int removed = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            T item = items.get(i);
            if (item instanceof c && ((c) item).c() <= 0 && ((c) item).b()) removed += p(i);
        }
        return removed;
    }

    /**
     * expandAll: expands every collapsed top-level item. Returns the items inserted.
     */
    public int s() {
        int added = 0;
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            if (item instanceof c && ((c) item).c() <= 0 && !((c) item).b()) {
                int count = n(i);
                added += count;
                i += count;
            }
        }
        return added;
    }

    public b_2<T> e(boolean enabled) {
        longPressDragEnabled = enabled;
        return this;
    }

    public b_2<T> f(boolean enabled) {
        handleDragEnabled = enabled;
        return this;
    }

    public b_2<T> g(boolean enabled) {
        swipeEnabled = enabled;
        return this;
    }

    public b_2<T> c(boolean unlink) {
        unlinkAllItemsOnRemoveHeaders = unlink;
        return this;
    }

    public b_2<T> d(boolean display) {
        displayHeadersAtStartUp = display;
        return this;
    }

    public b_2<T> o() {
        headersShown = true;
        return this;
    }
}

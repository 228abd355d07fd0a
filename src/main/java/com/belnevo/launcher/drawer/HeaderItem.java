/*
 * Represents a section header in the drawer list, identified by key. It shows label in the view
 * with id "title" and collects the app items of its section through addSubItem. A header with an
 * empty key and empty label uses the spacer layout instead, and setLayoutId can override either
 * choice before views are created.
 */
package com.belnevo.launcher.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belnevo.launcher.LauncherApplication;
import com.belnevo.launcher.ResourceHelper;

import eu.davidea.flexibleadapter.b_2;

import java.util.ArrayList;
import java.util.List;

public class HeaderItem extends eu.davidea.flexibleadapter.b.b implements eu.davidea.flexibleadapter.b.c, eu.davidea.flexibleadapter.b.d, eu.davidea.flexibleadapter.b.f {

    private String key = null;
    private String label = null;

    private boolean selected = false;

    private List<AppItem2> subItems;

    private int layoutId = ResourceHelper.getLayoutId("drawer_header");

    /**
     * Reads the dimension through the application context, so that context must be set before any
     * HeaderItem is constructed.
     */
    private int headerWidth = (int) LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("grid_header_width"));

    private int titleId = ResourceHelper.getViewId("title");

    public HeaderItem(String key, String label) {
        this.key = key;
        this.label = label;

        // An item without key and label is shown as an empty spacer
        if (key.length() == 0 && label.length() == 0) {
            layoutId = ResourceHelper.getLayoutId("drawer_app_spacer");
        }
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof HeaderItem) {
            HeaderItem inst = (HeaderItem) o;
            // Only key is compared, so two headers with the same key but different labels are
            // equal; hashCode agrees.
            equals = this.key.equals(inst.key);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public int a() {
        return layoutId;
    }

    public HeaderViewHolder newViewHolder(View view, b_2 adapter) {
        return new HeaderViewHolder(view, adapter);
    }

    /**
     * Changes only the layout used for views created afterwards.
     */
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void a(b_2 adapter, RecyclerView.w holder, int position, List list) {
        bindHeaderViewHolder(adapter, (HeaderViewHolder) holder, position, list);
    }

    public void bindHeaderViewHolder(b_2 adapter, HeaderViewHolder holder, int position, List list) {
        // findViewById returns null when the inflated layout has no "title" view; binding then
        // skips the text.
        if (holder.titleView != null) {
            holder.titleView.setText(label);
            // The title's enabled state follows k() at each bind.
            holder.titleView.setEnabled(k());
        }
    }

    @Override
    public boolean b() {
        return selected;
    }

    @Override
    public void a(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int c() {
        return 0;
    }

    @Override
    public List<AppItem2> d() {
        // Returns null until the first addSubItem call creates the list.
        return subItems;
    }

    @Override
    public RecyclerView.w b(View view, b_2 adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public boolean a(String queryText) {
        // The query text is ignored and every query gets false.
        return false;
    }

    public void addSubItem(AppItem2 item) {
        // The list is created on first use. Items are appended in call order, and adding the same
        // item twice stores it twice.
        if (subItems == null) {
            subItems = new ArrayList<>();
        }

        subItems.add(item);
    }

    public class HeaderViewHolder extends eu.davidea.b.b {

        public TextView titleView;

        public HeaderViewHolder(View view, b_2 adapter) {
            super(view, adapter);

            titleView = (TextView)view.findViewById(titleId);
        }

        @Override
        protected boolean y() {
            return true;
        }

        @Override
        protected void c(int i) {
            super.c(i);

            // After the superclass step, c(i) calls s_3.a(i, true) only when s_3.m(i) is true, and
            // d(i) only when it is false.
            if (s_3.m(i)) {
                s_3.a(i, true);
            }
        }

        @Override
        protected void d(int i) {
            super.d(i);

            if (!s_3.m(i)) {
                s_3.a(i, true);
            }
        }
    }
}

/*
 * Represents the footer row at the end of the drawer list, identified by key and inflated from
 * "drawer_app_footer". newViewHolder stores the root view in the holder so that
 * bindFooterViewHolder can later set the footer to the height given through setFooterHeight. The
 * default height of -1 leaves the inflated layout params untouched.
 */
package com.belnevo.launcher.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belnevo.launcher.ResourceHelper;

import eu.davidea.flexibleadapter.b_2;

import java.util.List;

public class FooterItem extends eu.davidea.flexibleadapter.b.b implements eu.davidea.flexibleadapter.b.c, eu.davidea.flexibleadapter.b.f {

    private String key = null;
    private String label = null;

    private boolean selected = false;

    private List<AppItem2> subItems;

    private int layoutId = ResourceHelper.getLayoutId("drawer_app_footer");
    private int height = -1;

    private int titleId = ResourceHelper.getViewId("title");

    public FooterItem(String key, String label) {
        this.key = key;
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof FooterItem) {
            FooterItem inst = (FooterItem) o;
            // Only key decides equality and hashing; label plays no part.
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

    public FooterViewHolder newViewHolder(View view, b_2 adapter) {
        FooterViewHolder vh = new FooterViewHolder(view, adapter);
        // footerView is filled here, not in the holder's constructor, so only holders made by
        // newViewHolder can be bound.
        vh.footerView = view;
        return vh;
    }

    @Override
    public RecyclerView.w b(View view, b_2 adapter) {
        return newViewHolder(view, adapter);
    }

    /**
     * Takes effect at the next bind; views already bound keep their height.
     */
    public void setFooterHeight(int height) {
        this.height = height;
    }

    @Override
    public void a(b_2 adapter, RecyclerView.w holder, int position, List list) {
        bindFooterViewHolder(adapter, (FooterViewHolder) holder, position, list);
    }

    public void bindFooterViewHolder(b_2 adapter, FooterViewHolder holder, int position, List list) {
        // Zero counts as a valid height and collapses the footer; only negative values skip the
        // resize. Example: setFooterHeight(200) makes the footer 200px tall and full width.
        if (height >= 0) {
            // New plain layout params replace the inflated ones, so any margins defined in the
            // layout are not carried over.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            holder.footerView.setLayoutParams(layoutParams);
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
        // Nothing in this class assigns subItems, so this returns null.
        return subItems;
    }

    public class FooterViewHolder extends eu.davidea.b.b {

        public View footerView;

        public FooterViewHolder(View view, b_2 adapter) {
            super(view, adapter);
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

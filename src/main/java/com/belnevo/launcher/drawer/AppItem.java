/*
 * Represents one app entry in the drawer list as an adapter item whose identity is its package
 * name alone. a() returns the "drawer_app_divisor" layout, and b(View, adapter) builds an
 * AppViewHolder for that layout. Binding through a(adapter, holder, position, list) casts the
 * holder and hands it to bindAppViewHolder, which does nothing in this class.
 */
package com.belnevo.launcher.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belnevo.launcher.ResourceHelper;

import eu.davidea.flexibleadapter.b_2;

import java.util.List;

public class AppItem extends eu.davidea.flexibleadapter.b.b implements eu.davidea.flexibleadapter.b.c, eu.davidea.flexibleadapter.b.d, eu.davidea.flexibleadapter.b.f {

    private String packageName = null;
    private String activityName = null;

    private boolean selected = false;

    private List<AppItem2> subItems;

    private int layoutId = ResourceHelper.getLayoutId("drawer_app_divisor");
    private int titleId = ResourceHelper.getViewId("title");

    public AppItem(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof AppItem) {
            AppItem inst = (AppItem) o;
            // Only packageName is compared, so two items for different activities of one package
            // are equal; hashCode uses the same field, which keeps equal items in one hash bucket.
            equals = this.packageName.equals(inst.packageName);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public int a() {
        return layoutId;
    }

    public AppViewHolder newViewHolder(View view, b_2 adapter) {
        return new AppViewHolder(view, adapter);
    }

    @Override
    public void a(b_2 adapter, RecyclerView.w holder, int position, List list) {
        // The cast requires a holder built by b(View, adapter) here; a holder of any other type
        // throws ClassCastException.
        bindAppViewHolder(adapter, (AppViewHolder) holder, position, list);
    }

    public void bindAppViewHolder(b_2 adapter, AppViewHolder holder, int position, List list) {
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
        // subItems is not assigned anywhere in this class, so this returns null.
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

    public class AppViewHolder extends eu.davidea.b.b {

        public AppViewHolder(View view, b_2 adapter) {
            super(view, adapter);
        }

        @Override
        protected boolean y() {
            return true;
        }

        @Override
        protected void c(int i) {
            super.c(i);

            // After the superclass step, c(i) calls s_3.a(i, true) only when s_3.m(i) is true,
            // while d(i) below does so only when it is false.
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

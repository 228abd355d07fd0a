/*
 * Abstract base fragment for the drawer screens, which inflates the "appdrawer" layout. a(Bundle)
 * takes the column count from i() when i() is non-null. a(Activity) requires the activity to
 * implement DrawerMarker and keeps it as listener until d() clears it. createLayoutManager uses
 * columnCount at call time, so it must run after the count has been read.
 */
package com.belnevo.launcher.drawer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belnevo.launcher.ResourceHelper;

import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;

public abstract class DrawerFragment extends Fragment {

    public static final String simpleName = DrawerFragment.class.getSimpleName();

    protected int columnCount = 2;

    protected TouchSkippingRecycleView recyclerView;
    protected DrawerMarker listener;

    private int layoutId = ResourceHelper.getLayoutId("appdrawer");

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        if (i() != null) {
            // Bundle.getInt returns 0 for a missing key, so a non-null bundle without
            // "column_count" replaces the default of 2 with 0.
            columnCount = i().getInt("column_count");
        }

        c(false);
    }

    @Override
    public View a(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false keeps the inflated view detached; the container only supplies layout
        // params.
        return inflater.inflate(layoutId, container, false);
    }

    protected void setupViews() {
        // Leave empty
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        if (activity instanceof DrawerMarker) {
            listener = (DrawerMarker) activity;
        } else {
            // Any host that is not a DrawerMarker fails attachment at once instead of failing
            // later when listener is used.
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void d() {
        super.d();
        // Dropping the reference in d() keeps the fragment from holding the activity after this
        // point.
        listener = null;
    }

    @Override
    public boolean a(MenuItem item) {
        item.getItemId();
        return super.a(item);
    }

    protected GridLayoutManager createLayoutManager() {
        // The grid's span count is fixed at columnCount as it stands when this is called; later
        // changes to the field do not reach an existing manager.
        return new SmoothScrollGridLayoutManager(m(), columnCount);
    }
}

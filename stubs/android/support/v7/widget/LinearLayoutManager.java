/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager (recyclerview-v7 27.1.x): a vertical
 * list, one item per row, laid out by the RecyclerView stand-in. The launcher only casts to it
 * to read the first and last shown positions, under their shrunk names n() and p().
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * findFirstVisibleItemPosition: the adapter position of the first child shown, -1 when the
     * list shows nothing.
     */
    public int n() {
        return rv == null ? -1 : rv.firstVisiblePosition();
    }

    /**
     * findLastVisibleItemPosition: the adapter position of the last child shown, -1 when the
     * list shows nothing.
     */
    public int p() {
        return rv == null ? -1 : rv.lastVisiblePosition();
    }
}

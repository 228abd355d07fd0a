package android.support.v4.app;

// Stand-in for the support library's android.support.v4.app.Fragment (support-v4 27.1), under the
// shrunk member names the launcher calls (a(Bundle) = onCreate, m() = getActivity, i() =
// getArguments, ...). The lifecycle is run by FragmentManager on the Android framework; see
// FragmentManager.moveToState for the order.

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;

    // Read from background threads that wait for the attach (while (m() == null) ...).
    volatile FragmentActivity mHost;
    FragmentManager mManager;

    // The library fills this through setArguments/instantiate, which the launcher never calls:
    // its fragments come from fragment tags, which have no arguments.
    Bundle mArguments;
    View mView;
    int mFragmentId;
    String mTag;
    boolean mFromLayout;
    boolean mAdded;

    // ---- lifecycle callbacks the project overrides ----

    /** onAttach(Activity). */
    public void a(Activity activity) {
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState) {
    }

    /** onCreateView: the default fragment has no view. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onActivityCreated. */
    public void d(Bundle savedInstanceState) {
    }

    /** onResume. */
    public void v() {
    }

    /** onStop. */
    public void f() {
    }

    /** onDestroy. */
    public void x() {
    }

    /** onDetach. */
    public void d() {
    }

    /** onCreateOptionsMenu: the launcher shows no options menu, so the host never calls it. */
    public void a(Menu menu, MenuInflater inflater) {
    }

    /** onPrepareOptionsMenu: never called, as above. */
    public void a(Menu menu) {
    }

    /** onOptionsItemSelected: never called, as above. */
    public boolean a(MenuItem item) {
        return false;
    }

    // ---- getters and helpers the project calls ----

    /** setHasOptionsMenu: the launcher's fragments only turn it off, and no menu is shown. */
    public void c(boolean hasMenu) {
    }

    /** getArguments: null for fragments created from a fragment tag. */
    public Bundle i() {
        return mArguments;
    }

    /** getContext. */
    public Context k() {
        return mHost;
    }

    public Context getContext() {
        return k();
    }

    /** getActivity: the host from the attach until the detach, null outside. */
    public FragmentActivity m() {
        return mHost;
    }

    public FragmentActivity getActivity() {
        return m();
    }

    /** getResources. */
    public Resources n() {
        return requireHost().getResources();
    }

    public Resources getResources() {
        return n();
    }

    /** getFragmentManager. */
    public FragmentManager o() {
        return mManager;
    }

    /** getView. */
    public View u() {
        return mView;
    }

    /** getString(int). */
    public String a(int resId) {
        return n().getString(resId);
    }

    /** startActivity(Intent). */
    public void a(Intent intent) {
        requireHost().startActivity(intent);
    }

    private FragmentActivity requireHost() {
        FragmentActivity host = mHost;
        if (host == null) {
            throw new IllegalStateException("Fragment " + getClass().getName() + " not attached to an activity.");
        }
        return host;
    }

    // ---- steps run by FragmentManager (package-private, so project names cannot clash) ----

    void performCreateView(ViewGroup container) {
        mView = a(mHost.getLayoutInflater().cloneInContext(mHost), container, null);
    }

    void performStart() {
        // A plain fragment has nothing to do at start; DialogFragment shows its dialog here.
    }

    void performDestroyView() {
        mView = null;
    }
}

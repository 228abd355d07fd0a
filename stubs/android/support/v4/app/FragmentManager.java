package android.support.v4.app;

// Stand-in for the support library's android.support.v4.app.FragmentManager (support-v4 27.1)
// under the names the launcher calls: a() = beginTransaction, a(int) = findFragmentById, d() =
// getFragments, plus findFragmentById and executePendingTransactions by their real names. It keeps
// the host's fragments, moves each one through the lifecycle in step with the host activity and
// runs committed transactions on the main thread after the current message, as the library does.

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    private final FragmentActivity mHost;
    private final ArrayList<Fragment> mAdded = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mCurState = Fragment.INITIALIZING;
    private boolean mExecuting;
    private boolean mDestroyed;

    private final Runnable mExecCommit = new Runnable() {
        @Override
        public void run() {
            executePendingTransactions();
        }
    };

    FragmentManager(FragmentActivity host) {
        mHost = host;
    }

    /** beginTransaction. */
    public FragmentTransaction a() {
        return new FragmentTransaction(this);
    }

    /** findFragmentById: the fragment whose tag had this android:id (or, for a tag without one,
     *  whose parent had it). */
    public Fragment a(int id) {
        if (id == View.NO_ID) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (f.mFragmentId == id) {
                return f;
            }
        }
        return null;
    }

    public Fragment findFragmentById(int id) {
        return a(id);
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    /** getFragments: a copy, so callers may remove fragments while iterating. */
    public List<Fragment> d() {
        return new ArrayList<>(mAdded);
    }

    /** Runs every committed transaction now. True if there was any. */
    public boolean executePendingTransactions() {
        if (mExecuting) {
            // A fragment callback of a running transaction asked again: the outer loop goes on.
            return false;
        }
        boolean didSomething = false;
        mExecuting = true;
        try {
            while (!mPending.isEmpty()) {
                FragmentTransaction t = mPending.remove(0);
                if (!mDestroyed) {
                    t.run();
                }
                didSomething = true;
            }
        } finally {
            mExecuting = false;
        }
        mHandler.removeCallbacks(mExecCommit);
        return didSomething;
    }

    // ---- used by FragmentTransaction, DialogFragment and FragmentActivity ----

    void enqueue(FragmentTransaction t) {
        mPending.add(t);
        mHandler.removeCallbacks(mExecCommit);
        mHandler.post(mExecCommit);
    }

    void addFragment(Fragment f, String tag) {
        if (f.mAdded) {
            throw new IllegalStateException("Fragment already added: " + f.getClass().getName());
        }
        if (tag != null) {
            f.mTag = tag;
        }
        f.mAdded = true;
        mAdded.add(f);
        moveToState(f, mCurState, null);
    }

    void removeFragment(Fragment f) {
        if (!mAdded.remove(f)) {
            return;
        }
        f.mAdded = false;
        moveToState(f, Fragment.INITIALIZING, null);
    }

    /** Adds a fragment from a fragment tag and returns its view (see FragmentActivity.onCreateView). */
    View addFromLayout(Fragment f, int id, int containerId, String tag, ViewGroup parent) {
        if (mDestroyed) {
            throw new IllegalStateException("Activity has been destroyed: cannot add " + f.getClass().getName());
        }
        if (id == View.NO_ID && tag == null && containerId == View.NO_ID) {
            throw new IllegalArgumentException("Must specify unique android:id, android:tag, or have a parent with"
                    + " an id for " + f.getClass().getName());
        }
        // A remove committed just before the layout is inflated again must be done first.
        executePendingTransactions();
        Fragment existing = id != View.NO_ID ? a(id) : null;
        if (existing == null && tag != null) {
            existing = findFragmentByTag(tag);
        }
        if (existing == null && containerId != View.NO_ID) {
            existing = a(containerId);
        }
        if (existing != null) {
            throw new IllegalArgumentException("Duplicate id 0x" + Integer.toHexString(id) + ", tag "
                    + tag + ", or parent id 0x" + Integer.toHexString(containerId)
                    + " with another fragment for " + f.getClass().getName());
        }
        f.mFromLayout = true;
        f.mFragmentId = id != View.NO_ID ? id : containerId;
        f.mTag = tag;
        f.mAdded = true;
        mAdded.add(f);
        // While the host is still before its own create, the fragment gets as far as its view.
        moveToState(f, Math.max(Fragment.CREATED, mCurState), parent);
        if (f.mView == null) {
            throw new IllegalStateException("Fragment " + f.getClass().getName() + " did not create a view.");
        }
        if (id != View.NO_ID) {
            f.mView.setId(id);
        }
        if (f.mView.getTag() == null) {
            f.mView.setTag(tag);
        }
        return f.mView;
    }

    /** Brings all fragments to the host's new state. */
    void dispatchState(int state) {
        mCurState = state;
        for (Fragment f : d()) {
            moveToState(f, state, null);
        }
    }

    void dispatchDestroy() {
        dispatchState(Fragment.INITIALIZING);
        mDestroyed = true;
        mPending.clear();
        mHandler.removeCallbacks(mExecCommit);
        for (Fragment f : mAdded) {
            f.mAdded = false;
        }
        mAdded.clear();
    }

    /**
     * Moves f step by step: attach a(Activity), create a(Bundle), create view a(inflater, container,
     * state) (at once for fragment tags, else before the activity-created step), activity created
     * d(Bundle), start, resume v(); and back: stop f(), destroy view, destroy x(), detach d(), after
     * which the fragment has no activity.
     */
    private void moveToState(Fragment f, int newState, ViewGroup container) {
        // A callback may remove the fragment on the way up; then it only goes down.
        while (f.mState < newState && f.mAdded) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mHost = mHost;
                    f.mManager = this;
                    f.a((Activity) mHost);
                    f.a((Bundle) null);
                    f.mState = Fragment.CREATED;
                    if (f.mFromLayout) {
                        f.performCreateView(container);
                    }
                    break;
                case Fragment.CREATED:
                    if (!f.mFromLayout) {
                        f.performCreateView(null);
                    }
                    f.mState = Fragment.ACTIVITY_CREATED;
                    f.d((Bundle) null);
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.mState = Fragment.STARTED;
                    f.performStart();
                    break;
                case Fragment.STARTED:
                    f.mState = Fragment.RESUMED;
                    f.v();
                    break;
                default:
                    return;
            }
        }
        while (f.mState > newState) {
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.mState = Fragment.STARTED;
                    break;
                case Fragment.STARTED:
                    f.mState = Fragment.ACTIVITY_CREATED;
                    f.f();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.mState = Fragment.CREATED;
                    f.performDestroyView();
                    break;
                case Fragment.CREATED:
                    f.x();
                    f.d();
                    f.mState = Fragment.INITIALIZING;
                    f.mHost = null;
                    f.mManager = null;
                    break;
                default:
                    return;
            }
        }
    }
}

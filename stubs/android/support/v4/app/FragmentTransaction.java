package android.support.v4.app;

// Stand-in for the support library's android.support.v4.app.FragmentTransaction (support-v4
// 27.1), which the launcher never names: it calls a(Fragment) = remove and b() = commit on the
// result of FragmentManager.a(). DialogFragment.show adds through it. A commit runs on the main
// thread after the current message, or earlier through executePendingTransactions.

import java.util.ArrayList;

public class FragmentTransaction {

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    /** add(Fragment, String): a fragment without a view in a container, such as a dialog. */
    FragmentTransaction add(Fragment fragment, String tag) {
        mOps.add(new Op(true, fragment, tag));
        return this;
    }

    /** remove(Fragment): tears the fragment down and drops it from its manager. */
    public FragmentTransaction a(Fragment fragment) {
        mOps.add(new Op(false, fragment, null));
        return this;
    }

    /** commit. Without a back stack there is no entry index, so the answer is -1, as in the library. */
    public int b() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        mManager.enqueue(this);
        return -1;
    }

    void run() {
        for (Op op : mOps) {
            if (op.add) {
                mManager.addFragment(op.fragment, op.tag);
            } else {
                mManager.removeFragment(op.fragment);
            }
        }
    }

    private static final class Op {
        final boolean add;
        final Fragment fragment;
        final String tag;

        Op(boolean add, Fragment fragment, String tag) {
            this.add = add;
            this.fragment = fragment;
            this.tag = tag;
        }
    }
}

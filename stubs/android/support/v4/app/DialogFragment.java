package android.support.v4.app;

// Stand-in for the support library's android.support.v4.app.DialogFragment (support-v4 27.1),
// called by its real member names (show, onCreateDialog, dismiss, onCancel). The class g is the
// same class under its shrunk name. show() adds the fragment through a transaction; the dialog
// from onCreateDialog is shown at start, hidden at stop and dismissed with the fragment. Cancel
// and dismiss of the dialog come back to onCancel/onDismiss, and a dismiss removes the fragment
// in a later main-thread message, so m()/getActivity() still answer right after dismiss().

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class DialogFragment extends Fragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    Dialog mDialog;
    boolean mViewDestroyed;
    boolean mDismissed = true;
    private FragmentManager mShownIn;

    /** Adds the fragment to manager under tag; its dialog appears once the commit has run. */
    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        mShownIn = manager;
        manager.a().add(this, tag).b();
    }

    /** The dialog to show; by default a plain themed Dialog of the host activity. */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(m());
    }

    /** Dismisses the dialog and removes the fragment (after the current message). */
    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mViewDestroyed = true;
        FragmentManager manager = o() != null ? o() : mShownIn;
        if (manager != null) {
            manager.a().a(this).b();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dismiss the fragment did itself (dismiss() or teardown) is not handled twice.
        if (!mViewDestroyed) {
            dismiss();
        }
    }

    @Override
    void performCreateView(ViewGroup container) {
        if (!mFromLayout) {
            mDialog = onCreateDialog(null);
        }
        super.performCreateView(container);
    }

    /** onActivityCreated: puts the fragment's own view (if any) into the dialog and routes its
     *  cancel and dismiss here. */
    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        if (mFromLayout || mDialog == null) {
            return;
        }
        View view = u();
        if (view != null) {
            if (view.getParent() != null) {
                throw new IllegalStateException("DialogFragment can not be attached to a container view");
            }
            mDialog.setContentView(view);
        }
        mDialog.setOwnerActivity(m());
        mDialog.setOnCancelListener(this);
        mDialog.setOnDismissListener(this);
    }

    @Override
    void performStart() {
        super.performStart();
        if (mDialog != null) {
            mViewDestroyed = false;
            mDialog.show();
        }
    }

    /** onStop: the dialog is hidden while the activity is not visible. */
    @Override
    public void f() {
        super.f();
        if (mDialog != null) {
            mDialog.hide();
        }
    }

    @Override
    void performDestroyView() {
        if (mDialog != null) {
            mViewDestroyed = true;
            mDialog.dismiss();
            mDialog = null;
        }
        super.performDestroyView();
    }
}

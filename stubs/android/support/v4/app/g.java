package android.support.v4.app;

// Stand-in for the support library's DialogFragment under its shrunk class name g (support-v4
// 27.1), with the shrunk members c(Bundle) = onCreateDialog and b() = dismiss. All the work is done
// by DialogFragment, the same class under its real name.

import android.app.Dialog;
import android.os.Bundle;

public class g extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    /** onCreateDialog under its shrunk name; subclasses build their dialog here. */
    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /** dismiss. */
    public void b() {
        dismiss();
    }
}

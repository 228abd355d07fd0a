package android.support.v7.app;

// Stand-in for appcompat-v7's android.support.v7.app.AlertDialog (27.1) and its Builder, under
// the shrunk Builder members the launcher calls: a(int) = setTitle, b(int) = setMessage,
// a(int, listener) = setPositiveButton, b(int, listener) = setNegativeButton, b() = create. The
// dialog is the framework AlertDialog.

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private DialogInterface.OnDismissListener mOnDismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        /** setTitle(int). */
        public Builder a(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        /** setMessage(int). */
        public Builder b(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        /** setPositiveButton(int, OnClickListener). */
        public Builder a(int textId, DialogInterface.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        /** setNegativeButton(int, OnClickListener). */
        public Builder b(int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        /** create: a new dialog with everything set so far; show() it to display it. */
        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(mContext);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            dialog.setOnDismissListener(mOnDismissListener);
            return dialog;
        }
    }
}

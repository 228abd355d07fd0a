/*
 * Checks whether this app's package is listed in the secure setting of enabled notification
 * listeners. If it is not, showIfDisabled shows a dialog that offers to open the notification
 * listener settings. The user's answer is reported through Callback. The accepted flag, set by the
 * positive handler and reset on each build, stops onDismissed from firing after the user has
 * accepted.
 */
package com.belnevo.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

public class NotificationAccessHelper {
    private Context context;
    /**
     * This flag is shared between the button handler and the dismiss handler of the current
     * dialog.
     */
    private boolean accepted = false;
    private Callback listener;

    public NotificationAccessHelper(Context baseCtx) {
        this.context = baseCtx;
    }

    public void showIfDisabled() {
        // Without a context nothing is checked or shown.
        if (context != null) {
            if (!isListenerEnabled()) {
                AlertDialog dialog = buildDialog();
                dialog.show();
            }
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public boolean isListenerEnabled() {
        String pkgName = context.getPackageName();
        // The setting holds flattened component names joined by colons, for example
        // "a.b/.C:d.e/.F".
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // Entries that do not parse give null and are skipped. Only the package is
                // compared, so any listener component of this app counts.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private AlertDialog buildDialog() {
        // The flag is reset so that an acceptance from an earlier dialog does not hide this
        // dialog's dismissal.
        accepted = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.a(ResourceHelper.getStringId("permission_notifications_head"));
        builder.b(ResourceHelper.getStringId("permission_notifications_text"));
        builder.a(ResourceHelper.getStringId("permission_notifications_yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                accepted = true;
                if (listener != null) {
                    listener.onAccepted();
                }
                // The listener hears about the acceptance before the settings screen is started.
                context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
        // accepted stays false on this path, so a later dismissal also reports onDismissed.
        builder.b(ResourceHelper.getStringId("permission_notifications_no"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDeclined();
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Only a dismissal that did not follow acceptance is reported.
                if (!accepted) {
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }
            }
        });
        return builder.b();
    }

    public interface Callback {
        void onAccepted();
        void onDeclined();
        void onDismissed();
    }
}

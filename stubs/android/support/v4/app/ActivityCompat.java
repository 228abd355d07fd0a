package android.support.v4.app;

// Stand-in for the support library's android.support.v4.app.ActivityCompat (support-v4 27.1):
// the two permission helpers the launcher calls, on the framework.

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ActivityCompat {

    private ActivityCompat() {
    }

    /**
     * Asks the user for the permissions (API 23+); the answer arrives in the activity's
     * onRequestPermissionsResult. Before API 23 all permissions are granted at install time, so
     * there is nothing to ask.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

/*
 * Keeps one shared helper bound to the current MainActivity and uses it to check write access to
 * external storage, requesting both storage permissions when write access is missing.
 */
package com.belnevo.launcher;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class StoragePermissions {
    private MainActivity activity;
    private static StoragePermissions instance;
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private StoragePermissions(MainActivity activity) {
        this.activity = activity;
    }

    public static StoragePermissions getInstance(MainActivity activity) {
        // A finished activity (restartApp keeps the process) is replaced by the new one.
        if (activity != null && (instance == null || instance.activity.isFinishing() || instance.activity.isDestroyed())) {
            instance = new StoragePermissions(activity);
        }
        return instance;
    }

    public boolean checkStoragePermission() {
        int writeExternalStoragePermission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 identifies the answer in the activity's permission result callback;
            // false means the request was just issued, not that it was refused.
            ActivityCompat.requestPermissions(
                    activity,
                    storagePermissions,
                    1
            );
            return false;
        }

        return true;
    }
}

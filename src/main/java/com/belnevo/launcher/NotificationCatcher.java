/*
 * Passes notification-presence broadcasts for app packages to a Listener. A broadcast carries
 * either one package with an appear flag or a whole package list. While no listener is set, both
 * kinds are cached. setListener then replays the package list first and then the per-package
 * flags, and clears both caches. A cached list refresh drops any per-package flags cached before
 * it.
 */
package com.belnevo.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NotificationCatcher extends BroadcastReceiver {
    public interface Listener {
        void onAppearanceChanged(boolean appear, String pkgName);
        void onPackagesRefreshed(String[] pkgNameList);
    }

    /**
     * Keeps the latest appear flag for each package. A repeated package overwrites its earlier
     * value.
     */
    private HashMap<String, Boolean> cachedAppearance = new HashMap<>();
    /**
     * Adds up the lists from every refresh received while no listener is set, without removing
     * duplicates. They are replayed as one array.
     */
    private ArrayList<String> cachedPackages = new ArrayList<>();
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
        // Passing null only stops delivery, and later broadcasts go back into the caches.
        if (listener != null) {
            // The list is replayed before the per-package flags because flags cached after a list
            // refresh are newer than that list.
            if (cachedPackages.size() > 0) {
                Logger.log("NotifCatcher", "Restored from cache on listener set" + cachedPackages.size());
                String[] pkgList = new String[cachedPackages.size()];
                cachedPackages.toArray(pkgList);
                listener.onPackagesRefreshed(pkgList);
                cachedPackages.clear();
            }

            if (cachedAppearance.size() > 0) {
                for (String key : cachedAppearance.keySet()) {
                    Logger.log("NotifCatcher", "Restored from cache "+key+" appear:"+cachedAppearance.get(key));
                    listener.onAppearanceChanged(cachedAppearance.get(key), key);
                }
                // The caches are cleared after replay so that nothing is delivered twice.
                cachedAppearance.clear();
            }
        }
    }

    public boolean hasListener() {
        return listener != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents, null actions and any other action are ignored.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.belnevo.toucher.activity_command_app_notification")) {
            // A missing appear extra counts as false.
            boolean appear = intent.getBooleanExtra("app_appear", false);
            // When both extras are present, only the single-package form is handled.
            if (intent.hasExtra("app_package")) {
                String pkg = intent.getStringExtra("app_package");
                Logger.log("NotifCatcher", "Received from "+pkg+" appear:"+appear);
                if (listener == null) {
                    Logger.log("NotifCatcher", "Putted cache "+pkg+" appear:"+appear);
                    // Only the latest flag per package survives until a listener is set.
                    cachedAppearance.put(pkg, appear);
                } else {
                    Logger.log("NotifCatcher", "Firing listener "+pkg+" appear:"+appear);
                    listener.onAppearanceChanged(appear, pkg);
                }
            } else if (intent.hasExtra("app_package_list")) {
                String[] packages = intent.getStringArrayExtra("app_package_list");
                if (listener == null) {
                    Logger.log("NotifCatcher", "Putted cache on "+packages.length+" packages refresh");
                    cachedPackages.addAll(Arrays.asList(packages));
                    // A list refresh replaces the per-package flags cached before it.
                    cachedAppearance.clear();
                } else {
                    Logger.log("NotifCatcher", "Firing listener on "+packages.length+" packages refresh");
                    listener.onPackagesRefreshed(packages);
                }
            }

        }
    }
}

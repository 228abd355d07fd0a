package com.belnevo.launcher;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.LinkedHashSet;

/**
 * The launcher's notification listener, enabled by the user in the system's notification access
 * settings (NotificationAccessHelper). It tells NotificationCatcher which apps have notifications:
 * one package when it posts or loses one, all of them when the system connects the listener.
 */
public class NotificationListener extends NotificationListenerService {
    private static final String ACTION = "com.belnevo.toucher.activity_command_app_notification";

    @Override
    public void onListenerConnected() {
        send(new Intent(ACTION).putExtra("app_package_list", notifyingPackages().toArray(new String[0])));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        send(new Intent(ACTION).putExtra("app_package", sbn.getPackageName()).putExtra("app_appear", true));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // The badge stays while the app has another notification.
        send(new Intent(ACTION).putExtra("app_package", sbn.getPackageName())
                .putExtra("app_appear", notifyingPackages().contains(sbn.getPackageName())));
    }

    private LinkedHashSet<String> notifyingPackages() {
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        StatusBarNotification[] active = getActiveNotifications();
        if (active != null) {
            for (StatusBarNotification sbn : active) {
                packages.add(sbn.getPackageName());
            }
        }
        return packages;
    }

    private void send(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}

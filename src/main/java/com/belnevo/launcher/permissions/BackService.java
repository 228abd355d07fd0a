/*
 * Accessibility service that performs system navigation on request. A start intent with action
 * action_back_button triggers a global back, and action_notif opens the notification shade.
 * Accessibility events and interrupts are ignored.
 */
package com.belnevo.launcher.permissions;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.belnevo.launcher.Logger;

public class BackService extends AccessibilityService {
    AccessibilityServiceInfo serviceInfo;
    private final String logTag = getClass().getSimpleName();

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, or getAction().equals throws. Each matching
        // request resets the service info to all event types with generic feedback before acting.
        if(intent.getAction().equals("action_back_button")) {
            serviceInfo = new AccessibilityServiceInfo();
            serviceInfo.flags = AccessibilityServiceInfo.DEFAULT;
            serviceInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
            serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

            setServiceInfo(serviceInfo);
            Logger.log(logTag, "Performing system back press");
            this.performGlobalAction(GLOBAL_ACTION_BACK);
            // START_NOT_STICKY keeps the system from recreating the service with a null intent,
            // which the action check above would not survive.
            return START_NOT_STICKY;
        }
        else if(intent.getAction().equals("action_notif")) {
            serviceInfo = new AccessibilityServiceInfo();
            serviceInfo.flags = AccessibilityServiceInfo.DEFAULT;
            serviceInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
            serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

            setServiceInfo(serviceInfo);
            Logger.log(logTag, "Performing system back press");
            this.performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
            return START_NOT_STICKY;
        }
        else return super.onStartCommand(intent, flags, startId);
    }
}

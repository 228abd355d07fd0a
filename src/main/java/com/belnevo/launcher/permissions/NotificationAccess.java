package com.belnevo.launcher.permissions;

import android.content.Context;

import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.NotificationAccessHelper;

/**
 * Access of the launcher's notification listener (badges, opening the notification shade).
 */
public class NotificationAccess {

	// Is this app an enabled notification listener?
	public boolean isAccessGranted(Context context) {
		return context != null && new NotificationAccessHelper(context).isListenerEnabled();
	}

	/**
	 * Asks the user for access: a dialog that leads to the notification listener settings.
	 */
	public void requestAccess(MainActivity activity) {
		if (activity != null) {
			new NotificationAccessHelper(activity).showIfDisabled();
		}
	}
}

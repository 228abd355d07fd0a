/*
 * Turns an operation into the result a shortcut request expects: a launch intent for MainActivity
 * carrying the operation's action, plus name and icon extras.
 */
package com.belnevo.launcher.shortcuts;

import android.content.Context;
import android.content.Intent;

import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.Operations.Operation;

public class ShortcutIntentFactory {

	/** Creates a shortcut creation intent (but does not send it) */
	public Intent createShortcutIntent(Context context, Operation operation){
		
		Intent shortcutIntent;
		
		// A null operation yields a null intent.
		if (operation == null) {
			shortcutIntent = null;
		} else {
			shortcutIntent = new Intent();
						
			Intent launcherIntent = new Intent(context, MainActivity.class);
			// The action string is what tells one shortcut's launch of MainActivity apart from
			// another.
			launcherIntent.setAction(operation.getAction());
						
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,launcherIntent);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, operation.getLabel());
			
			// fromContext records this app's package along with the icon id, so the icon resolves
			// against this app's resources.
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, operation.getIconId()));
		}
		
		return shortcutIntent;
	}
	
}

/*
 * Turns launcher action broadcasts into calls on the MainActivity passed to the constructor, and
 * starts other received intents as activities. onReceive compares the action with a fixed chain of
 * strings, most of them the actions of Operations constants. The dialer, SMS and wallpaper
 * branches build their target intents through Operations.resolveIntent, and the notification
 * branches use reflection or start BackService. Any other action not prefixed "external:" is
 * screened by targetsOwnPackage and then started through the activity. A failed start is stored on
 * the activity as a pending intent and may lead to a runtime permission request.
 */
package com.belnevo.launcher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.belnevo.launcher.item.ShortcutItem;
import com.belnevo.launcher.permissions.BackService;
import com.belnevo.launcher.permissions.NotificationAccess;

import java.lang.reflect.Method;

public class IntentReceiver extends BroadcastReceiver {
    private MainActivity activity;

	public IntentReceiver(MainActivity activity) {
	    this.activity = activity;
	}

	/**
	 * Actions are matched by exact string equality and the first match wins; the last branch
	 * receives every action not matched above, including actions that are none of the launcher's
	 * own.
	 */
	@Override
	public void onReceive(Context pContext, Intent pIntent) {
        Logger.log("IntentReceiver", "act:" + pIntent.getAction());
		if (pIntent == null || pIntent.getAction() == null)
			return;
		
		if (pIntent.getAction().equals("com.belnevo.launcher.intent.OPEN_LAUNCHER_SETTINGS")) {
            activity.openSettingsDrawer();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.PRESET_RESTORE")) {
            // The three preset actions go to the item field editor held by the activity, not to
            // the activity itself.
            activity.getItemFieldEditor().reloadPreset();
        } else if (pIntent.getAction().equals("com.belnevo.launcher.intent.PRESET_SAVE_AS")) {
            activity.getItemFieldEditor().saveAsPreset();
        } else if (pIntent.getAction().equals("com.belnevo.launcher.intent.PRESET_DELETE")) {
            activity.getItemFieldEditor().removePreset();
        } else if (pIntent.getAction().equals("com.belnevo.launcher.intent.SHOWGRID_ON")) {
			activity.setShowGridOnTable(true);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.SHOWGRID_OFF")) {
			activity.setShowGridOnTable(false);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.OPEN_EDITOR")) {
            activity.closeEditorAndPadding();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.ADD_BLOCK")) {
            activity.startEditor();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.DELETE_BLOCK")) {
            activity.stopEditor();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.CLOSE_CONTEXT_MENU")) {
            activity.closeContextMenu();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.HIDE_MOST")) {
            activity.hideMostUsed(true);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.SHOW_MOST")) {
            activity.hideMostUsed(false);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.INC_RUN_COUNT")) {
            // The key comes from the named string extra; if the broadcast lacks it, getStringExtra
            // yields null and that null is passed on to incrementRunCount.
            activity.incrementRunCount(pIntent.getStringExtra("com.belnevo.launcher.param.INC_RUN_COUNT_app"));
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.SEARCH_APP_OPEN")) {
            activity.openAppSearch();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.SEARCH_APP_CLOSE")) {
            activity.setAppSearchVisible(false);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.SORT_APPS")) {
            activity.sortApps();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.SORT_WIDGETS")) {
            activity.sortWidgets();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.COLLAPSE_WIDGETS")) {
            activity.collapseWidgets();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.EXPAND_WIDGETS")) {
            activity.expandWidgets();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.BOTBAR_ON")) {
            activity.setBottomBarVisible(true);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.BOTBAR_OFF")) {
            activity.setBottomBarVisible(false);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.BOTBAR_SWITCH")) {
            activity.sideBar();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.TOPBAR_ON")) {
            activity.setTopBarVisible(true);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.TOPBAR_OFF")) {
            activity.setTopBarVisible(false);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.TOPBAR_SWITCH")) {
            activity.toggleTopBar();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.RGTBAR_ON")) {
            activity.setRightBarVisible(true);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.RGTBAR_OFF")) {
            activity.setRightBarVisible(false);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.RGTBAR_SWITCH")) {
            activity.botBar();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.BOTPANEL_OPEN")) {
            // The cast gives the null argument the Runnable type, so no completion callback is run
            // after the panel moves.
            activity.openBottomPanel(false, (Runnable)null);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.BOTPANEL_CLOSE")) {
            activity.closeBottomPanel((Runnable)null);
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.APPDRAWER")) {
            activity.openAppDrawer();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.BACK")) {
            activity.onBackPressed();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.WIDGET_LIST")) {
            activity.openWidgetDrawer();
		} else if (pIntent.getAction().equals("com.belnevo.launcher.intent.OPEN_WALL_CHOOSER")) {
            // resolveIntent maps this action to a plain ACTION_SET_WALLPAPER intent, which is
            // started from the broadcast Context rather than the activity.
            pContext.startActivity(Operations.resolveIntent(pContext, pIntent.getAction()));
		} else if (pIntent.getAction().equals(Operations.notifications.getAction())) {
			// Without notification access, the panel is expanded by reflection on the platform
			// StatusBarManager; with access, BackService is started with the "action_notif"
			// action.
			if (!new NotificationAccess().isAccessGranted(pContext)) {
				// Expand the status bar through the hidden StatusBarManager API
				try {
					Object service = pContext.getSystemService("statusbar");
					Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
					Method expand;
					// The panel-expanding method is looked up as expandNotificationsPanel on API
					// 17 and above, and as expand below it.
					if (Build.VERSION.SDK_INT >= 17) {
						expand = statusbarManager.getMethod("expandNotificationsPanel");
					} else {
						expand = statusbarManager.getMethod("expand");
					}
					expand.invoke(service);
				} catch (Exception e) {
					// Any reflection failure ends here; access is checked once more, then
					// BackService is started if it is granted, or else access is requested from
					// the activity.
					if (new NotificationAccess().isAccessGranted(pContext)) {
						Intent intent = new Intent(pContext, BackService.class);
						intent.setAction("action_notif");
						pContext.startService(intent);
					} else {
						new NotificationAccess().requestAccess(activity);
					}
				}
			} else {
				Intent intent = new Intent(pContext, BackService.class);
				intent.setAction("action_notif");
				pContext.startService(intent);
			}
        } else if (pIntent.getAction().equals(Operations.dialer.getAction())) {
            PackageManager llPManager = pContext.getPackageManager();
            // Resolves the ACTION_DIAL intent built for "external:dialer_app" to a single
            // activity, then launches that activity's app through its launch intent; when nothing
            // resolves, the broadcast is dropped.
            Intent intent = Operations.resolveIntent(pContext, Operations.dialerApp.getAction());
            ResolveInfo info = llPManager.resolveActivity(intent, 0);
            if (info != null)
                startLaunchIntent(pContext, llPManager, info.activityInfo.packageName, info.activityInfo.name);
        } else if (pIntent.getAction().equals("com.belnevo.launcher.intent.SMS")) {
            PackageManager llPManager = pContext.getPackageManager();
            // Same flow as the dialer branch, using Operations.smsIntent, which may itself already
            // be the launch intent of the default SMS package.
            Intent intent = Operations.resolveIntent(pContext, Operations.smsApp.getAction());
            ResolveInfo info = llPManager.resolveActivity(intent, 0);
            if (info != null)
                startLaunchIntent(pContext, llPManager, info.activityInfo.packageName, info.activityInfo.name);
		} else if (pIntent.getAction().equals(Operations.openNotifications.getAction())) {
            // Unlike the NOTIFICATIONS action, this one never tries status bar reflection; it goes
            // straight to BackService or to an access request.
            if (new NotificationAccess().isAccessGranted(pContext)) {
                Intent intent = new Intent(pContext, BackService.class);
                intent.setAction("action_notif");
                pContext.startService(intent);
            } else {
                new NotificationAccess().requestAccess(activity);
            }
        } else if(!pIntent.getAction().startsWith("external:") && !targetsOwnPackage(pContext, pIntent)){
			try {
                // The flag is added to the received intent object itself, so the same object,
                // later stored as pending or re-sent as ACTION_CALL, still carries it.
                pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(pIntent);
			} catch (Exception e) {
				if (activity != null) {
                    activity.setPendingIntent(pIntent);
					// The exception message is checked by substring against permission names in
					// this fixed order, so a message naming several permissions triggers only the
					// first match.
					if (e.getMessage().contains("android.permission.CALL_PRIVILEGED")) {
						// A CALL_PRIVILEGED failure is retried as ACTION_CALL by re-entering
						// onReceive. ACTION_CALL matches no branch above, so it returns to this
						// block, and a CALL_PHONE failure on that retry requests CALL_PHONE.
						pIntent.setAction(Intent.ACTION_CALL);
                        activity.setPendingIntent(null);
						this.onReceive(pContext, pIntent);
					} else if (e.getMessage().contains(Manifest.permission.CALL_PHONE)) {
						// Every permission request here uses ShortcutItem.requestCode, so the
						// result callback gets the same code whichever permission was asked for.
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, ShortcutItem.requestCode);
					} else if (e.getMessage().contains(Manifest.permission.CHANGE_WIFI_STATE)) {
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CHANGE_WIFI_STATE}, ShortcutItem.requestCode);
					} else if (e.getMessage().contains(Manifest.permission.BLUETOOTH)) {
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH}, ShortcutItem.requestCode);
					} else if (e.getMessage().contains(Manifest.permission.CAMERA)) {
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, ShortcutItem.requestCode);
					} else {
						e.printStackTrace();
                    }
				}
			}
		}
	}

    /**
     * Returns true when the intent would open a component of this app. An explicit component
     * matches if its package equals this app's or its class name contains "com.belnevo.launcher".
     * Otherwise an explicit package equal to this app's matches. Otherwise the intent is resolved
     * and the chosen activity's package is compared. The method first clears the selector on API
     * 15 and above, and the started intent inherits that change.
     */
    private static boolean targetsOwnPackage(Context pContext, Intent pIntent) {
        if (Build.VERSION.SDK_INT >= 15) {
            pIntent.setSelector(null);
        }
        // Masking with the inverted OR of the four URI grant flags clears only those bits; every
        // other flag stays as received.
        pIntent.setFlags(pIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        String ownPackage = pContext.getPackageName();
        ComponentName component = pIntent.getComponent();
        if (component != null) {
            return ownPackage.equals(component.getPackageName())
                    || component.getClassName().contains("com.belnevo.launcher");
        }
        if (ownPackage.equals(pIntent.getPackage())) {
            return true;
        }
        // An intent that resolves to nothing returns false, so onReceive still tries to start it
        // and lands in its catch block.
        ResolveInfo info = pContext.getPackageManager().resolveActivity(pIntent, 0);
        return info != null && info.activityInfo != null && ownPackage.equals(info.activityInfo.packageName);
    }

    /**
     * Starts the package's own launch intent, not the resolved intent. When a class name is given,
     * the component is narrowed to that activity. If the package has no launch intent, nothing
     * starts on either path.
     */
    private void startLaunchIntent(Context pContext, PackageManager llPManager, String pPackageName, String pClassName) {
        Intent runAppIntent = llPManager.getLaunchIntentForPackage(pPackageName);
        if (pClassName != null) {
            if (runAppIntent != null) {
                runAppIntent.setComponent(new ComponentName(pPackageName, pClassName));
                runAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                runAppIntent.addFlags(131072);
                pContext.startActivity(runAppIntent);
            }
        } else if (runAppIntent != null) {
            runAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            pContext.startActivity(runAppIntent);
        }
    }
}

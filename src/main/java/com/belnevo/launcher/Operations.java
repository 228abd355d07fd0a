/*
 * Defines the launcher's bindable operations as static constants, each pairing a display label, an
 * action string and an optional drawable id, and turns "external:" ids into platform intents.
 * Every label and icon is looked up through ResourceHelper and LauncherApplication.appContext
 * while the class initializes, so appContext must be set before Operations is first used. Actions
 * starting with "com.belnevo.launcher.intent." are matched by IntentReceiver. The "external:" ids
 * are turned into stock intents by resolveIntent, for example ACTION_DIAL or an SMS launch intent.
 */
package com.belnevo.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

public class Operations {

    /**
     * The label is read once, at class initialization, so it keeps the locale of that moment for
     * the life of the process.
     */
    public static Operation appDrawer = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_menu")),
            "com.belnevo.launcher.intent.APPDRAWER",
            ResourceHelper.getDrawableId("btn_app_drawer"));
    public static Operation widgets = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_widgets")),
            "com.belnevo.launcher.intent.WIDGET_LIST",
            ResourceHelper.getDrawableId("btn_widgets"));
    public static Operation back = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_back")),
            "com.belnevo.launcher.intent.BACK",
            ResourceHelper.getDrawableId("btn_back"));
    public static Operation collapseWidgets = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_collapse_widgets")),
            "com.belnevo.launcher.intent.COLLAPSE_WIDGETS",
            ResourceHelper.getDrawableId("btn_collapse"));
    public static Operation expandWidgets = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_expand_widgets")),
            "com.belnevo.launcher.intent.EXPAND_WIDGETS",
            ResourceHelper.getDrawableId("btn_expand"));
    public static Operation sortWidgets = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_sort_widgets")),
            "com.belnevo.launcher.intent.SORT_WIDGETS",
            ResourceHelper.getDrawableId("btn_sort"));
    public static Operation sortApps = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_sort_apps")),
            "com.belnevo.launcher.intent.SORT_APPS",
            ResourceHelper.getDrawableId("btn_sort"));
    /**
     * Open and close share one label and differ only in action and icon.
     */
    public static Operation searchOpen = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_search_app")),
            "com.belnevo.launcher.intent.SEARCH_APP_OPEN",
            ResourceHelper.getDrawableId("btn_search"));
    public static Operation searchClose = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_search_app")),
            "com.belnevo.launcher.intent.SEARCH_APP_CLOSE",
            ResourceHelper.getDrawableId("btn_search_on"));
    public static Operation hideMost = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_applist_hide_most")),
            "com.belnevo.launcher.intent.HIDE_MOST",
            ResourceHelper.getDrawableId("btn_dock_top_on"));
    public static Operation showMost = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_applist_show_most")),
            "com.belnevo.launcher.intent.SHOW_MOST",
            ResourceHelper.getDrawableId("btn_dock_top_off"));
    /**
     * The label is an empty string rather than a resource, and the icon is the generic app_icon.
     */
    public static Operation closeContextMenu = new Operation(
            "",
            "com.belnevo.launcher.intent.CLOSE_CONTEXT_MENU",
            ResourceHelper.getDrawableId("app_icon"));
    /**
     * The On operation carries the "off" drawable and the Off operation the "on" one; the top,
     * right and grid pairs below follow the same pattern.
     */
    public static Operation botBarOn = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_bottom_bar_on")),
            "com.belnevo.launcher.intent.BOTBAR_ON",
            ResourceHelper.getDrawableId("btn_dock_bottom_off"));
    public static Operation botBarOff = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_bottom_bar_off")),
            "com.belnevo.launcher.intent.BOTBAR_OFF",
            ResourceHelper.getDrawableId("btn_dock_bottom_on"));
    public static Operation botBarSwitch = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_bottom_bar_switch")),
            "com.belnevo.launcher.intent.BOTBAR_SWITCH",
            ResourceHelper.getDrawableId("btn_dock_bottom"));
    public static Operation topBarOn = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_top_bar_on")),
            "com.belnevo.launcher.intent.TOPBAR_ON",
            ResourceHelper.getDrawableId("btn_dock_top_off"));
    public static Operation topBarOff = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_top_bar_off")),
            "com.belnevo.launcher.intent.TOPBAR_OFF",
            ResourceHelper.getDrawableId("btn_dock_top_on"));
    public static Operation topBarSwitch = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_top_bar_switch")),
            "com.belnevo.launcher.intent.TOPBAR_SWITCH",
            ResourceHelper.getDrawableId("btn_dock_top"));
    public static Operation rightBarOn = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_right_bar_on")),
            "com.belnevo.launcher.intent.RGTBAR_ON",
            ResourceHelper.getDrawableId("btn_dock_side_off"));
    public static Operation rightBarOff = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_right_bar_off")),
            "com.belnevo.launcher.intent.RGTBAR_OFF",
            ResourceHelper.getDrawableId("btn_dock_side_on"));
    public static Operation rightBarSwitch = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_right_bar_switch")),
            "com.belnevo.launcher.intent.RGTBAR_SWITCH",
            ResourceHelper.getDrawableId("btn_dock_side"));
    public static Operation showGridOn = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_show_grid_on")),
            "com.belnevo.launcher.intent.SHOWGRID_ON",
            ResourceHelper.getDrawableId("btn_layout_off"));
    public static Operation showGridOff = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_show_grid_off")),
            "com.belnevo.launcher.intent.SHOWGRID_OFF",
            ResourceHelper.getDrawableId("btn_layout_on"));
    /**
     * The label is a hard-coded English string, as are Panel close, Notifications, Dialer, Camera,
     * Browser and Settings below, so these labels do not follow the device language.
     */
    public static Operation editor = new Operation(
            "Editor",
            "com.belnevo.launcher.intent.OPEN_EDITOR",
            ResourceHelper.getDrawableId("app_icon"));
    public static Operation deleteBlock = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_delete_block")),
            "com.belnevo.launcher.intent.DELETE_BLOCK",
            ResourceHelper.getDrawableId("btn_grid_delete"));
    public static Operation addBlock = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_add_block")),
            "com.belnevo.launcher.intent.ADD_BLOCK",
            ResourceHelper.getDrawableId("btn_grid_add"));
    public static Operation presetRestore = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_preset_restore")),
            "com.belnevo.launcher.intent.PRESET_RESTORE",
            ResourceHelper.getDrawableId("btn_preset_restore"));
    public static Operation presetSaveAs = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_preset_save_as")),
            "com.belnevo.launcher.intent.PRESET_SAVE_AS",
            ResourceHelper.getDrawableId("btn_preset_save_as"));
    public static Operation presetDelete = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_preset_delete")),
            "com.belnevo.launcher.intent.PRESET_DELETE",
            ResourceHelper.getDrawableId("btn_preset_delete"));
    public static Operation botPanelOpen = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_open_bot_panel")),
            "com.belnevo.launcher.intent.BOTPANEL_OPEN",
            ResourceHelper.getDrawableId("app_icon"));
    /**
     * Of this app's own actions, only this one has a case in resolveIntent, where it becomes an
     * ACTION_SET_WALLPAPER intent.
     */
    public static Operation wallpaperChooser = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_open_wallpaper_chooser")),
            "com.belnevo.launcher.intent.OPEN_WALL_CHOOSER",
            ResourceHelper.getDrawableId("btn_wallpaper"));

    public static Operation launcherSettings = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_internal_open_launcher_settings")),
            "com.belnevo.launcher.intent.OPEN_LAUNCHER_SETTINGS",
            ResourceHelper.getDrawableId("btn_settings"));

    public static Operation botPanelClose = new Operation(
            "Panel close",
            "com.belnevo.launcher.intent.BOTPANEL_CLOSE",
            ResourceHelper.getDrawableId("app_icon"));

    /**
     * IntentReceiver's notification branch compares against this object's action rather than a
     * literal, so changing the string here changes what that branch accepts.
     */
    public static Operation notifications = new Operation(
            "Notifications",
            "com.belnevo.launcher.intent.NOTIFICATIONS",
            ResourceHelper.getDrawableId("app_icon"));

    public static Operation dialer = new Operation(
            "Dialer",
            "com.belnevo.launcher.intent.DIALER",
            ResourceHelper.getDrawableId("app_icon"));

    /**
     * The two-argument constructor leaves iconId at -1. The "external:" id is something only
     * resolveIntent and IntentReceiver's own checks understand.
     */
    public static Operation cameraApp = new Operation(
            "Camera",
           "external:camera_app");
    public static Operation browserApp = new Operation(
            "Browser",
            "external:browser_app");
    public static Operation settingsApp = new Operation(
            "Settings",
            "external:settings_app");
    public static Operation smsApp = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_external_run_sms")),
            "external:sms_app");
    public static Operation dialerApp = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_external_run_dialer")),
            "external:dialer_app");
    /**
     * "external:open_notif" has no case in resolveIntent, which returns null for it;
     * IntentReceiver handles it through its own equality check instead.
     */
    public static Operation openNotifications = new Operation(
            LauncherApplication.appContext.getString(ResourceHelper.getStringId("operation_external_open_notifications")),
            "external:open_notif");

    /**
     * These copies read fields declared above. Java runs static initializers in textual order, so
     * moving these lines before those fields would dereference a still-null Operation during class
     * initialization.
     */
    public static String botPanelOpenAction = Operations.botPanelOpen.getAction();
    public static String notificationsAction = Operations.notifications.getAction();
    public static String openEditorAction = Operations.editor.getAction();
    /**
     * Holds the same string as openEditorAction, but as a literal that does not depend on the
     * editor field.
     */
    public static String openEditorFallbackAction = "com.belnevo.launcher.intent.OPEN_EDITOR";
    public static String unsetAction = null;
    public static String botPanelCloseAction = Operations.botPanelClose.getAction();

    /**
     * Calling any static method triggers class initialization, so a call here loads every label
     * and icon now rather than on first access to a constant.
     */
    public static void warmUp() {

    }

    /**
     * Returns a new intent for a known id, or null for any other value, including every launcher
     * action except OPEN_WALL_CHOOSER. Switching on a null String throws NullPointerException.
     * Example: "external:camera_app" yields a still-image camera intent, while
     * "external:open_notif" yields null.
     */
    public static Intent resolveIntent(Context pContext, String intentOrId) {
        Intent intent = null;
        switch (intentOrId) {
            case "external:settings_app":
                intent = settingsIntent();
                break;
            case "com.belnevo.launcher.intent.OPEN_WALL_CHOOSER":
                intent = wallpaperIntent();
                break;
            case "external:dialer_app":
                intent = dialerIntent();
                break;
            case "external:camera_app":
                intent = cameraIntent();
                break;
            case "external:browser_app":
                intent = browserIntent();
                break;
            case "external:sms_app":
                intent = smsIntent(pContext);
                break;
        }
        return intent;
    }

    public static Intent wallpaperIntent() {
        return new Intent(Intent.ACTION_SET_WALLPAPER);
    }

    public static Intent cameraIntent() {
        return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
    }

    /**
     * The URI is a bare http scheme with no host, so any activity that views http URIs can match.
     */
    public static Intent browserIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
    }

    public static Intent dialerIntent() {
        return new Intent(Intent.ACTION_DIAL);
    }

    public static Intent settingsIntent() {
        return new Intent(Settings.ACTION_SETTINGS);
    }

    /**
     * Returns the first usable of three intents. It tries ACTION_MAIN typed
     * "vnd.android-dir/mms-sms" if some activity resolves it. Failing that, on API 19 and above it
     * uses the launch intent of the package named by the secure setting sms_default_application.
     * On older releases it uses a plain ACTION_VIEW carrying an sms_body extra.
     */
    public static Intent smsIntent(Context pContext) {
        Intent sendIntent = null;
        try {
            sendIntent = new Intent(Intent.ACTION_MAIN);
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.setType("vnd.android-dir/mms-sms");
            PackageManager pm = pContext.getPackageManager();
            // Only a resolvable intent is returned here; an unresolvable one, or any exception
            // while building or resolving it, falls through to the fallback below.
            if( pm.resolveActivity (sendIntent, 0) != null) {
                return sendIntent;
            }
        } catch (Exception e2) {}
        // Fall back to the default SMS app (API 19+) or a generic view intent
        if (Build.VERSION.SDK_INT >= 19) {
            // getLaunchIntentForPackage returns null when that package has no launch activity, and
            // that null becomes this method's result.
            String smsPackage = Settings.Secure.getString(pContext.getContentResolver(), "sms_default_application");
            PackageManager pm = pContext.getApplicationContext().getPackageManager();
            sendIntent = pm.getLaunchIntentForPackage(smsPackage);
            try {
                pm.resolveActivity(sendIntent, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // This intent has no type, data or component, only the sms_body extra with the text
            // "body".
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("sms_body", "body");
        }
        return sendIntent;
    }

    /**
     * Has no setters and only package-private constructors, so operations are created only inside
     * com.belnevo.launcher and keep their values once built.
     */
    public static class Operation {
        /**
         * Stays -1 for operations built with the two-argument constructor, which here are exactly
         * the "external:" ones.
         */
        private int iconId = -1;
        private String label;
        private String action;
        /**
         * Nothing in this class assigns it, so getSubtitle returns null for every operation.
         */
        private String subtitle = null;

        Operation(String pLabel, String pAction) {
            action = pAction;
            label = pLabel;
        }

        Operation(String pLabel, String pAction, int pIconId) {
            iconId = pIconId;
            action = pAction;
            label = pLabel;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public int getIconId() {
            return iconId;
        }

        public String getLabel() {
            return label;
        }

        public String getAction() {
            return action;
        }
    }
}

/*
 * Tests of the intent-driven parts of the launcher. Badges are fed through NotificationListener,
 * and BackService performs global actions. IntentReceiver handles the PREFIX actions and passes
 * other intents on. The file also covers the shortcut picker and storage permission requests.
 * setUp only resets, so each test sets its prefs before calling start(), which also empties the
 * application's started-activity queue. broadcast() sends and settles, and nextStarted() pops the
 * next activity intent from that queue.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;

import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.permissions.BackService;
import com.belnevo.launcher.prefs.PrefStore;
import com.belnevo.launcher.shortcuts.ShortCutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Badges, the accessibility service, IntentReceiver, the shortcut picker, storage permission. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

    /**
     * Prefix of the launcher's own broadcast actions; the suffixes name what IntentReceiver does.
     */
    private static final String PREFIX = "com.belnevo.launcher.intent.";
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestLauncher.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private void start() {
        controller = TestLauncher.start();
        activity = controller.get();
        // Emptying the queue after start leaves only the intents this test causes for nextStarted
        // to pop.
        shadowOf(app).clearNextStartedActivities();
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        TestLauncher.settle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The badge of the side-bar icon of pkg (null: of the folder). */
    private View badgeOf(String pkg) {
        // Matches the first folder when pkg is null, otherwise the app with that package, and
        // returns its vBadge view. If nothing matches it throws AssertionError naming pkg.
        for (ScaledItem item : activity.getSideBar().getItemList().values()) {
            if (pkg == null ? item instanceof FolderItem
                    : item instanceof AppItem && pkg.equals(((AppItem) item).getPackageName())) {
                return item.getView().findViewById(ResourceHelper.getViewId("vBadge"));
            }
        }
        throw new AssertionError(pkg);
    }

    /** The badge of the app drawer row labelled so. */
    private int drawerBadge(String label) {
        java.util.List<View> rows = new java.util.ArrayList<>();
        // Up to 40 rounds of 100 ms (4 s) for the row to appear.
        for (int i = 0; i < 40 && rows.isEmpty(); i++) { // the app list loads in the background
            Finger.idle(100);
            TestLauncher.settle();
            activity.getAppDrawer().findViewsWithText((java.util.ArrayList<View>) rows, label, View.FIND_VIEWS_WITH_TEXT);
        }
        assertFalse(rows.isEmpty());
        // The text view found sits in the row whose parent holds vBadge; the method returns that
        // badge's visibility.
        return ((View) rows.get(0).getParent()).findViewById(ResourceHelper.getViewId("vBadge")).getVisibility();
    }

    /** The system posts a notification of pkg to the launcher's listener. */
    private StatusBarNotification post(NotificationListener listener, String pkg, int id) {
        // The shadow's active list gets the notification first, so getActiveNotifications already
        // holds it when onNotificationPosted gets its last entry.
        shadowOf(listener).addActiveNotification(pkg, id, new Notification());
        StatusBarNotification[] active = listener.getActiveNotifications();
        listener.onNotificationPosted(active[active.length - 1]);
        TestLauncher.settle();
        return active[active.length - 1];
    }

    /** The system removes a notification from the launcher's listener. */
    private void remove(NotificationListener listener, StatusBarNotification sbn) {
        // Cancelling first takes it out of the active list before onNotificationRemoved runs, as
        // the system would.
        listener.cancelNotification(sbn.getKey());
        listener.onNotificationRemoved(sbn);
        TestLauncher.settle();
    }

    @Test
    public void postedNotificationsShowAndHideBadgesOnIconsAndFolders() {
        // Set before start() so the launcher reads it when it starts.
        PrefStore.getInstance(app).putBoolean("reserv_pref_icon_indicator", true).apply();
        start();
        float[] from = Finger.center(Finger.find(activity.getSideBar(), "com.example.camera"));
        float[] to = Finger.center(Finger.find(activity.getSideBar(), "com.example.browser"));
        Finger.drag(activity, from[0], from[1], to[0], to[1], 300); // camera + browser: a folder
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        assertEquals(View.GONE, badgeOf("com.example.dialer").getVisibility());
        StatusBarNotification call = post(listener, "com.example.dialer", 1);
        assertEquals(View.VISIBLE, badgeOf("com.example.dialer").getVisibility());
        // The dot, painted in the source colour, shows in the toning colour.
        Bitmap dot = ((BitmapDrawable) badgeOf("com.example.dialer").getBackground()).getBitmap();
        // The centre pixel of the badge bitmap must equal the toning colour resource.
        assertEquals(ResourceHelper.getColor2("badge_toning_color"), dot.getPixel(dot.getWidth() / 2, dot.getHeight() / 2));
        // Neither member of the folder (camera, browser) has a notification yet.
        assertEquals(View.GONE, badgeOf(null).getVisibility());
        broadcast(new Intent(PREFIX + "APPDRAWER"));
        assertEquals(View.VISIBLE, drawerBadge("Phone"));
        // Reconnected after the call's notification went and the camera posted one: the list.
        listener.cancelNotification(call.getKey());
        shadowOf(listener).addActiveNotification("com.example.camera", 1, new Notification());
        // Reconnecting re-reads the active list, which now holds only the camera's notification
        // and no longer the call.
        listener.onListenerConnected();
        TestLauncher.settle();
        Finger.idle(500);
        assertEquals(View.GONE, drawerBadge("Phone"));
        // BACK leaves the drawer before the side bar badges are read.
        broadcast(new Intent(PREFIX + "BACK"));
        Finger.idle(1500);
        assertEquals(View.GONE, badgeOf("com.example.dialer").getVisibility());
        // The camera's notification badges the folder that holds it.
        assertEquals(View.VISIBLE, badgeOf(null).getVisibility());
        // A second camera notification comes and goes, and the first one still keeps the folder's
        // badge.
        remove(listener, post(listener, "com.example.camera", 2)); // the camera keeps one more
        assertEquals(View.VISIBLE, badgeOf(null).getVisibility());
        remove(listener, listener.getActiveNotifications()[0]);
        assertEquals(View.GONE, badgeOf(null).getVisibility());
    }

    @Test
    public void backServiceOpensTheShadeAndGoesBackAndExternalOpenNotifNeedsAccess() {
        BackService service = Robolectric.setupService(BackService.class);
        // Distinct start ids; the assertion expects the global actions in call order: shade, then
        // back.
        service.onStartCommand(new Intent("action_notif"), 0, 1);
        service.onStartCommand(new Intent("action_back_button"), 0, 2);
        assertEquals(java.util.Arrays.asList(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
                AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());

        start();
        broadcast(new Intent("external:open_notif")); // no listener access: the access dialog
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog path starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        broadcast(new Intent("external:open_notif"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("action_notif", started.getAction());
        assertEquals(BackService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void intentReceiverDispatchesActionsAndStartsOtherIntents() {
        start();
        AppDrawerTest.waitForAppList(); // the search filters the loaded list
        broadcast(new Intent(PREFIX + "SEARCH_APP_OPEN"));
        assertTrue(activity.isSearchOpen());
        broadcast(new Intent(PREFIX + "SEARCH_APP_CLOSE"));
        assertFalse(activity.isSearchOpen());
        broadcast(new Intent(PREFIX + "HIDE_MOST"));
        assertTrue(activity.isMostHidden());
        broadcast(new Intent(PREFIX + "SHOW_MOST"));
        assertFalse(activity.isMostHidden());

        broadcast(new Intent(PREFIX + "DIALER"));
        assertEquals("com.example.dialer", nextStarted().getComponent().getPackageName());
        broadcast(new Intent(PREFIX + "SMS"));
        assertEquals("com.example.messages", nextStarted().getComponent().getPackageName());
        broadcast(new Intent(PREFIX + "OPEN_WALL_CHOOSER"));
        assertEquals(Intent.ACTION_SET_WALLPAPER, nextStarted().getAction());

        BroadcastReceiver receiver = null;
        // Keeps the last registered receiver that is an IntentReceiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receiver = wrapper.broadcastReceiver instanceof IntentReceiver ? wrapper.broadcastReceiver : receiver;
        }
        // None of these three starts an activity: the camera action, an intent aimed at
        // MainActivity itself, and a VIEW bound to the launcher's own package.
        receiver.onReceive(activity, new Intent("external:camera_app"));
        receiver.onReceive(activity, new Intent("some.action").setComponent(new ComponentName(activity, MainActivity.class)));
        receiver.onReceive(activity, new Intent(Intent.ACTION_VIEW).setPackage(activity.getPackageName()));
        assertNull(nextStarted());
        // A VIEW intent for an outside URI is started, with FLAG_ACTIVITY_CLEAR_TOP added.
        receiver.onReceive(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")));
        Intent view = nextStarted();
        assertEquals("http://example.com", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        broadcast(new Intent(PREFIX + "SEARCH_APP_OPEN"));
        broadcast(new Intent(PREFIX + "BACK")); // back closes the search
        assertFalse(activity.isSearchOpen());
    }

    @Test
    public void shortcutPickerReturnsAnOperationShortcutThatTheLauncherRuns() {
        // setup() runs the picker through create, start, resume and visible.
        ActivityController<ShortCutActivity> picker = Robolectric.buildActivity(ShortCutActivity.class).setup();
        ListView list = picker.get().findViewById(ResourceHelper.getViewId("lvShortcutList"));
        assertEquals(8, list.getAdapter().getCount());
        // Position 7 is the last of the eight entries.
        list.performItemClick(null, 7, 7); // the wallpaper chooser
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        Intent result = shadowOf(picker.get()).getResultIntent();
        assertNotNull(result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The returned shortcut points back at MainActivity, which runs the chosen operation when
        // the shortcut reaches it.
        assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(picker.get().isFinishing());

        start();
        // newIntent delivers the shortcut to the running launcher, which opens the wallpaper
        // chooser.
        controller.newIntent(shortcut);
        TestLauncher.settle();
        assertEquals(Intent.ACTION_SET_WALLPAPER, nextStarted().getAction());
    }

    @Test
    public void storagePermissionIsAskedThroughTheCurrentActivity() {
        start();
        assertFalse(StoragePermissions.getInstance(activity).checkStoragePermission());
        // With no storage permission the check returns false and requests it with code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        controller.pause().stop().destroy(); // a restarted launcher asks through its new activity
        TestLauncher.settle();
        start();
        assertFalse(StoragePermissions.getInstance(activity).checkStoragePermission());
        // The request goes through the new activity, since shadowOf(activity) now wraps the
        // restarted one.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once both storage permissions are granted, the check returns true.
        assertTrue(StoragePermissions.getInstance(activity).checkStoragePermission());
    }
}

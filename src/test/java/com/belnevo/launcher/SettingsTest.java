/*
 * Drives the launcher's settings drawer with simulated finger input under Robolectric and checks
 * the stored preferences, dialogs and started activities that result. setUp resets shared static
 * state, stores the guide as disabled, opens the drawer by broadcast and finds it in the view
 * tree. tap and scrollUp build on touch to send down, move and up events through the decor view,
 * so each control is reached by scrolling as a finger would. Started activities are read from the
 * application's shadow queue, which setUp empties so that each test sees only what its own taps
 * started.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.belnevo.launcher.drawer.SettingsDrawer;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings drawer opens and each of its controls, tapped, does its job. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;
    private SettingsDrawer drawer;

    @Before
    public void setUp() {
        // Must run before anything touches PrefStore or starts the activity, so singletons and
        // static lists left by an earlier test do not carry over.
        TestLauncher.reset();
        // Stored before the activity starts so it is read at creation;
        // restartGuideClearsTheTipsAndRestarts later checks that the restart button turns this
        // back to false.
        PrefStore.getInstance(TestLauncher.app()).putBoolean("pref_disable_guide", true).apply();
        activity = TestLauncher.start().get();
        // The drawer is opened by broadcast rather than by a gesture, and settle lets the
        // broadcast be delivered and the drawer lay out before it is searched for.
        activity.sendBroadcast(new Intent("com.belnevo.launcher.intent.OPEN_LAUNCHER_SETTINGS"));
        TestLauncher.settle();
        // find returns null if no drawer is attached, and switchesStoreTheirSettings would then
        // fail on isOpened with a NullPointerException.
        drawer = find(activity.getWindow().getDecorView());
        // Clears whatever the start or the broadcast launched, so getNextStartedActivity in a test
        // returns only what a tap started; the assertNull check for the default home depends on
        // this.
        shadowOf(TestLauncher.app()).clearNextStartedActivities();
    }

    /**
     * Depth-first search for the first SettingsDrawer, returning null when there is none; the loop
     * condition tests for ViewGroup on every pass, so a leaf view ends the loop at once.
     */
    static SettingsDrawer find(View view) {
        if (view instanceof SettingsDrawer) {
            return (SettingsDrawer) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SettingsDrawer found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void touch(MainActivity activity, long down, int action, float x, float y) {
        // The event time is now, but downTime comes from the caller, so the down, move and up
        // events read as one gesture; metaState is 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // MotionEvent.obtain takes the event from a pool, so it is recycled once dispatch returns.
        event.recycle();
    }

    /** A finger tap on the middle of the named view of the drawer, once a drag of the list shows it whole. */
    static void tap(MainActivity activity, String id) {
        View view = activity.findViewById(ResourceHelper.getViewId(id));
        int[] at = new int[2];
        Rect shown = new Rect();
        // Makes up to 10 drags until the visible rectangle covers the view's full height. A view
        // below the screen middle is dragged 500 pixels up, and one above it is dragged 500 down
        // through a negative dy. If the view never shows whole, the tap still goes to its centre.
        for (int i = 0; i < 10 && (!view.getGlobalVisibleRect(shown) || shown.height() < view.getHeight()); i++) {
            view.getLocationOnScreen(at);
            scrollUp(activity, at[1] > LauncherDefaults.screenHeight / 2 ? 500 : -500);
        }
        view.getLocationOnScreen(at);
        // The tap point is the view's on-screen centre; for example, a 400x100 view at (40, 900)
        // is tapped at (240, 950).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        // Only 50 ms pass between down and up, well under the platform's long-press timeout, so
        // the gesture counts as a tap.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
        TestLauncher.settle();
    }

    /** A finger drag upwards over the settings list by dy pixels. */
    static void scrollUp(MainActivity activity, int dy) {
        long down = SystemClock.uptimeMillis();
        // Every drag starts at (500, 1800); a positive dy moves the finger up and a negative dy
        // moves it down.
        touch(activity, down, MotionEvent.ACTION_DOWN, 500, 1800);
        for (int s = 1; s <= 10; s++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Ten moves, 20 ms apart, spread the drag evenly; for example, dy 700 gives y values
            // of 1730, 1660 and so on down to 1100.
            touch(activity, down, MotionEvent.ACTION_MOVE, 500, 1800 - dy * s / 10f);
        }
        // Up lands on the last move's point, 1800 - dy, so no extra movement is added at release.
        touch(activity, down, MotionEvent.ACTION_UP, 500, 1800 - dy);
        TestLauncher.settle();
    }

    private boolean pref(String key, boolean def) {
        return PrefStore.getInstance(activity).getBoolean(key, def);
    }

    /**
     * The switch is looked up inside its row because every row holds its CompoundButton under the
     * same id, swSwitch.
     */
    private boolean checked(String id) {
        View row = activity.findViewById(ResourceHelper.getViewId(id));
        return ((CompoundButton) row.findViewById(ResourceHelper.getViewId("swSwitch"))).isChecked();
    }

    /**
     * Reads ResourceHelper's private static variantSuffix by reflection; a reflection failure
     * becomes an AssertionError so the test fails instead of going on.
     */
    static String suffix() {
        try {
            java.lang.reflect.Field field = ResourceHelper.class.getDeclaredField("variantSuffix");
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void switchesStoreTheirSettings() {
        assertTrue(drawer.isOpened());
        assertFalse(pref("pref_blur_enabled", false));
        tap(activity, "swBlur");
        assertTrue(pref("pref_blur_enabled", false));
        assertTrue(activity.isBlurEnabled());

        tap(activity, "swSpring");
        // swSpring changes the stored flag and LauncherDefaults.springTension together: turning it
        // off gives 0, and turning it on again gives 0.05.
        assertEquals(0f, LauncherDefaults.springTension, 0f);
        assertFalse(pref("pref_enable_spring", true));
        tap(activity, "swSpring");
        assertEquals(0.05f, LauncherDefaults.springTension, 0f);

        // Each pair is a switch id and its preference key. Every switch starts checked, and one
        // tap must clear both the switch and the stored value. The read default is true, so only a
        // stored false passes.
        for (String[] row : new String[][]{{"swShowTableAdd", "pref_show_table_add"},
                {"swPageIndicator", "pref_enable_table_indicator"}, {"swAutoRemoveFolders", "pref_autoremove_folders"},
                {"swAnimateFolderOpen", "pref_anim_folder_open"}, {"swDesktopArrows", "pref_enable_desktop_arrows"},
                {"swFolderColor", "pref_folder_color_light"}}) {
            assertTrue(row[0], checked(row[0]));
            tap(activity, row[0]);
            assertFalse(row[0], checked(row[0]));
            assertFalse(row[1], pref(row[1], true));
        }
        // swFolderColor ends the loop switched off, so the suffix is empty, and tapping it on
        // again sets the suffix to _light.
        assertEquals("", suffix());
        tap(activity, "swFolderColor");
        assertEquals("_light", suffix());
        assertTrue(pref("pref_folder_color_light", false));

        // Infinite scroll is premium: unpaid, a tap leaves it off and stores nothing.
        tap(activity, "swInfiniteScroll");
        assertFalse(checked("swInfiniteScroll"));
        assertTrue(pref("reserv_pref_infinite_scroll", true));
        // ... and offers the buy dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so that the next getLatestDialog call returns the dialog opened by the
        // following tap, not this one.
        ShadowDialog.getLatestDialog().dismiss();

        // Icon indicators without notification access: the access dialog; declining turns it off.
        tap(activity, "swIconIndicators");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // performClick runs the button directly instead of through touch events, so settle is
        // still needed before its effects are checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestLauncher.settle();
        assertFalse(checked("swIconIndicators"));
        assertFalse(pref("reserv_pref_icon_indicator", true));
        // Accepting stores it and opens the system's notification access screen.
        tap(activity, "swIconIndicators");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestLauncher.settle();
        assertTrue(pref("reserv_pref_icon_indicator", false));
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(TestLauncher.app()).getNextStartedActivity().getAction());
    }

    /** The command a tap sent to MainActivity (ActivityCommands), or 0. */
    private int command() {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity; when none is waiting the result is 0.
        Intent intent = shadowOf(TestLauncher.app()).getNextStartedActivity();
        return intent == null ? 0 : intent.getIntExtra("com.belnevo.toucher.activity_command", 0);
    }

    @Test
    public void restartGuideClearsTheTipsAndRestarts() {
        // Drags the list up 700 pixels first; tap then scrolls further only if the button is still
        // not fully shown.
        scrollUp(activity, 700);
        tap(activity, "btRestartGuide");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestLauncher.settle();
        assertFalse(pref("pref_disable_guide", true));
        // The positive button destroys this activity, and command then reads the intent that the
        // restart started.
        assertTrue(activity.isDestroyed());
        // The restarted launcher starts the tips over with the greeter.
        assertEquals(1024, command());
    }

    @Test
    public void linksButtonsAndDefaultHome() {
        PackageManager pm = activity.getPackageManager();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        scrollUp(activity, 700);
        // Already the default home: nothing happens.
        tap(activity, "llSelectLauncher");
        assertNull(shadowOf(TestLauncher.app()).getNextStartedActivity());
        // Another home app is the default: the launcher swaps to its alias and asks again.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName other = TestLauncher.installApp("com.example.home", "Other home", home);
        // Registering the other app as the preferred home makes the next tap take the alias-swap
        // path.
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, other);
        tap(activity, "llSelectLauncher");
        assertTrue(shadowOf(TestLauncher.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The swap is read back from the package manager: MainActivity's component is disabled and
        // LauncherAlias1 is enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(activity, MainActivity.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(activity, "com.belnevo.launcher.LauncherAlias1")));

        // Links: the store app, or its web page when no store app is there.
        tap(activity, "tvMusix");
        assertEquals("market://details?id=com.belnevo.musix",
                shadowOf(TestLauncher.app()).getNextStartedActivity().getDataString());
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        TestLauncher.installApp("com.example.web", "Web", web);
        // With checkActivities on, starting an intent that no installed activity resolves fails.
        // The store link therefore falls back to the https page, which needs an app handling https
        // to succeed. It is switched off again after the check.
        shadowOf(TestLauncher.app()).checkActivities(true);
        tap(activity, "tvToucher");
        assertEquals("https://play.google.com/store/apps/details?id=com.belnevo.toucher",
                shadowOf(TestLauncher.app()).getNextStartedActivity().getDataString());
        shadowOf(TestLauncher.app()).checkActivities(false);

        // Each of these taps sends MainActivity an intent whose command extra is compared with a
        // fixed value, and command() consumes that intent so the next tap's intent is the one
        // read.
        tap(activity, "ivAppIcon");
        assertEquals(1024, command());
        tap(activity, "btRate");
        assertEquals(1, command());
        tap(activity, "btSupport");
        assertEquals(2, command());
        tap(activity, "btShare");
        Intent share = shadowOf(TestLauncher.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT, and that intent's text must
        // end with the launcher's own store id.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("?id=com.belnevo.launcher"));

        tap(activity, "btRestart");
        assertTrue(activity.isDestroyed());
    }
}

/*
 * Drives the launcher under Robolectric through its real inputs (swipes, taps and long-press drags
 * from Finger, plus the launcher's own command broadcasts) and checks the app drawer's open state,
 * the labels it shows, the run counts in AppUsageStore, the prefs in PrefStore and the activities
 * it starts. Each test gets a fresh activity from setUp, which also waits for the drawer's
 * background list load, so list() and strip() read real rows. Helpers find views by resource name
 * and collect visible labels depth-first, so lists come back in on-screen order. started() drains
 * the started-activity queue past the launcher's own intents, so each call sees only the next app
 * launch.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belnevo.launcher.data.AppUsageStore;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app drawer and the run counts of its tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppDrawerTest {
    /**
     * Key under which AppUsageStore counts launches of the camera app, in the same form as the
     * browser key used inline below.
     */
    private static final String CAMERA = "activity:com.example.camera:com.example.camera.MainActivity";
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Finger.start();
        waitForAppList();
    }

    /** The drawer builds its list 500 ms after start, in the background after a 1 s (wall clock) pause. */
    static void waitForAppList() {
        // The first idle passes the 500 ms start delay in looper time. The background pause runs
        // on the wall clock, so the loop really sleeps in 100 ms steps and settles between them,
        // for at most 100 tries (about 10 s).
        Finger.idle(600);
        try {
            // The field is read with get(null), so it is static. A null value is taken to mean no
            // load is pending, and the assert after the loop fails if one still is.
            java.lang.reflect.Field task = com.belnevo.launcher.drawer.FragmentAppHeadersSections.class.getDeclaredField("appsLoadTask");
            task.setAccessible(true);
            for (int i = 0; i < 100 && task.get(null) != null; i++) {
                sleep(100);
                TestLauncher.settle();
            }
            assertEquals(null, task.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void broadcast(String action) {
        // The first settle runs the receiver's work. The 1 s idle and the second settle let
        // delayed follow-ups such as drawer animations finish before the caller asserts.
        activity.sendBroadcast(new Intent("com.belnevo.launcher.intent." + action));
        TestLauncher.settle();
        Finger.idle(1000);
        TestLauncher.settle();
    }

    private View view(String name) {
        return activity.findViewById(ResourceHelper.getViewId(name));
    }

    /** The app labels shown under a view, in order. */
    private static List<String> labels(View root) {
        List<String> out = new ArrayList<>();
        // Only shown TextViews whose id entry name is "label" count, so hidden rows and other
        // texts such as headers stay out of the result.
        if (root instanceof TextView && root.isShown() && root.getResources().getResourceEntryName(root.getId()).equals("label")) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(labels(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    private List<String> list() {
        return labels(view("fAppDrawer"));
    }

    private List<String> strip() {
        return labels(view("llMostUsed"));
    }

    /** A screen point on the icon (just above the label) of an app in the drawer list. */
    static float[] at(MainActivity activity, String label) {
        View root = activity.findViewById(ResourceHelper.getViewId("fAppDrawer"));
        List<View> found = new ArrayList<>();
        collect(root, label, found);
        // Exactly one visible view must carry the text, otherwise the test fails with the label as
        // message.
        assertEquals(label, 1, found.size());
        int[] xy = new int[2];
        found.get(0).getLocationOnScreen(xy);
        // The point is the label's horizontal centre, one label height above its top. For example,
        // a label at screen y 800 with height 40 gives y 760, on the icon.
        return new float[]{xy[0] + found.get(0).getWidth() / 2f, xy[1] - found.get(0).getHeight()};
    }

    private static void collect(View root, String text, List<View> out) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), text, out);
            }
        }
    }

    private void tap(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        Finger.tap(activity, xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next app started; the launcher's own command intents to itself are skipped. */
    private ComponentName started() {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && activity.getPackageName().equals(intent.getComponent().getPackageName()));
        return intent == null ? null : intent.getComponent();
    }

    @Test
    public void swipeAndBroadcastOpenAndCloseTheDrawer() {
        ItemField bar = activity.getSideBar();
        float x = bar.getViewX() + bar.getWidth() / 2f;
        float y = bar.getViewY() + bar.getHeight() / 2f;
        // Starts from the middle of the side bar. The extra argument makes this the swipe that
        // turns back, which must leave the drawer closed.
        Finger.swipe(activity, x, y, -500, 300);
        assertFalse("a swipe turned back leaves it closed", activity.isAppsDrawerOpen());
        Finger.swipe(activity, x, y, -500);
        assertTrue(activity.isAppsDrawerOpen());
        // With no sort chosen, the list is alphabetical.
        assertEquals(Arrays.asList("Browser", "Camera", "Launcher", "Messages", "Phone", "Settings"), list());
        // Starts 600 px left of the side bar, inside the open drawer, and swipes right to close
        // it.
        Finger.swipe(activity, x - 600, y, 500);
        assertFalse(activity.isAppsDrawerOpen());
        Finger.swipe(activity, 400, y, -300);
        assertFalse("the work table far from the edge does not pull it", activity.isAppsDrawerOpen());
        broadcast("APPDRAWER");
        assertTrue(activity.isAppsDrawerOpen());
    }

    @Test
    public void launchFromHomeListAndStripCountsRunsAndFollowsInstalls() {
        // A home icon's launch reaches the drawer's store (counted once) and its tabs.
        float[] browser = Finger.center(Finger.find(activity.getSideBar(), "com.example.browser"));
        // Tapping the side bar icon counts the launch once in the store the drawer shares.
        Finger.tap(activity, browser[0], browser[1]);
        assertEquals(new ComponentName("com.example.browser", "com.example.browser.MainActivity"), started());
        assertEquals(1, AppUsageStore.getInstance(activity).getRunCount("activity:com.example.browser:com.example.browser.MainActivity"));
        broadcast("APPDRAWER");
        float[] camera = at(activity, "Camera");
        Finger.tap(activity, camera[0], camera[1]);
        assertEquals(new ComponentName("com.example.camera", "com.example.camera.MainActivity"), started());
        assertEquals(1, AppUsageStore.getInstance(activity).getRunCount(CAMERA));

        // Tabs of the strip: last used lists Camera, then Browser; a tap on Camera launches and counts it again.
        tap(view("thMostTabs")); // middle third: last used
        assertEquals(1, PrefStore.getInstance(activity).getInt("pref_drawer_most_tab", -1));
        // Most recent launch first, so Camera leads Browser.
        assertEquals(Arrays.asList("Camera", "Browser"), strip().subList(0, 2));
        tap(((ViewGroup) view("llMostUsed")).getChildAt(0));
        assertEquals(new ComponentName("com.example.camera", "com.example.camera.MainActivity"), started());
        assertEquals(2, AppUsageStore.getInstance(activity).getRunCount(CAMERA));
        // After only two counted apps, the third slot is blank and must start nothing.
        tap(((ViewGroup) view("llMostUsed")).getChildAt(2));
        assertEquals("a blank slot launches nothing", null, started());

        // An app installed (or removed) while the launcher runs joins (or leaves) the list.
        TestLauncher.installApp("com.example.notes", "Notes");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        TestLauncher.settle();
        // An install triggers a new background load, so the full wait is needed before reading the
        // list.
        waitForAppList();
        assertTrue(list().toString(), list().contains("Notes"));
        shadowOf(activity.getPackageManager()).deletePackage("com.example.notes");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        TestLauncher.settle();
        // Removal is checked after a plain idle, without waiting on the load task.
        Finger.idle(1000);
        TestLauncher.settle();
        assertFalse(list().toString(), list().contains("Notes"));
    }

    @Test
    public void aTapOnTheLastStripSlotLaunchesItsApp() throws Exception {
        broadcast("APPDRAWER");
        ViewGroup strip = (ViewGroup) view("llMostUsed");
        int last = strip.getChildCount() - 1;
        String label = strip().get(last);
        tap(strip.getChildAt(last));
        ComponentName started = started();
        assertNotNull(label, started);
        // The last slot's label must match the label the PackageManager gives for the started
        // package.
        assertEquals(label, activity.getPackageManager().getApplicationLabel(
                activity.getPackageManager().getApplicationInfo(started.getPackageName(), 0)).toString());
    }

    @Test
    public void mostStripSearchAndSortFollowTheSideBarCommands() {
        broadcast("APPDRAWER");
        broadcast("HIDE_MOST");
        // Each pref read uses the opposite default from the value expected, so the assert also
        // fails if the command wrote nothing.
        assertTrue(PrefStore.getInstance(activity).getBoolean("pref_drawer_most_shown", false));
        assertFalse(view("rlMostUsed").isShown());
        broadcast("SHOW_MOST");
        assertFalse(PrefStore.getInstance(activity).getBoolean("pref_drawer_most_shown", true));
        assertTrue(view("rlMostUsed").isShown() && view("rlMostUsed").getHeight() > 100);

        broadcast("SEARCH_APP_OPEN");
        EditText search = (EditText) view("etSearchString");
        assertTrue(search.isShown());
        // "AM" must match Camera alone, a case-insensitive substring match. The 400 ms idle passes
        // the search's typing delay before the list is read.
        search.setText("AM");
        Finger.idle(400);
        TestLauncher.settle();
        assertEquals(Arrays.asList("Camera"), list());
        search.setText("");
        Finger.idle(400);
        TestLauncher.settle();
        // Clearing the query brings back all six apps.
        assertEquals(6, list().size());
        tap(view("ivCloseSearch"));
        assertFalse("the close icon hides the search", search.isShown() || activity.isSearchOpen());
        broadcast("SEARCH_APP_OPEN");
        assertTrue(search.isShown());
        broadcast("SEARCH_APP_CLOSE");
        assertFalse(search.isShown());

        broadcast("SORT_APPS");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Item 1 of the sort dialog is saved as pref_apps_sort 1 and reverses the alphabetical
        // order.
        shadowOf(dialog).clickOnItem(1);
        TestLauncher.settle();
        Finger.idle(500);
        TestLauncher.settle();
        assertEquals(1, PrefStore.getInstance(activity).getInt("pref_apps_sort", -1));
        assertEquals(Arrays.asList("Settings", "Phone", "Messages", "Launcher", "Camera", "Browser"), list());
    }

    @Test
    public void longPressInTheListDragsAnAppOutOrOpensItsMenu() {
        broadcast("APPDRAWER");
        float[] messages = at(activity, "Messages");
        // Long-press 254 px right of Messages lands on a blank cell, which must open no menu.
        Finger.drag(activity, messages[0] + 254, messages[1]);
        assertFalse("a blank cell has no menu", activity.isContextMenuOpen());
        // Long-pressing the icon opens the context menu and lifts the app out of the list into a
        // float, so Messages drops from the list.
        Finger.drag(activity, messages[0], messages[1]);
        assertTrue(activity.isContextMenuOpen());
        assertFalse(list().contains("Messages"));
        // Back closes the menu and ends the float: the app is in the list again.
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Finger.idle(1000);
        assertFalse(activity.isContextMenuOpen());
        assertFalse(activity.isFloatPresent());
        assertTrue(list().contains("Messages"));
        // A row of the menu ends the float too.
        Finger.drag(activity, messages[0], messages[1]);
        List<View> info = new ArrayList<>();
        // The menu's rows are searched under the view named "list". Tapping "App info" must start
        // the details screen for the Messages package and end the float.
        collect(activity.findViewById(ResourceHelper.getViewId("list")), "App info", info);
        tap(info.get(0));
        Finger.idle(1000);
        TestLauncher.settle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("package:com.example.messages", details.getDataString());
        assertFalse(activity.isContextMenuOpen());
        assertFalse(activity.isFloatPresent());
        assertTrue(list().contains("Messages"));

        // Counts the camera icon rows before the drag. The drag path pulls Camera out of the
        // drawer, which closes it, and dropping it adds exactly one icon row.
        int before = Finger.rows("SELECT * FROM item_app_icon WHERE app_package_name LIKE ?", "com.example.camera%").size();
        float[] camera = at(activity, "Camera");
        Finger.drag(activity, camera[0], camera[1], camera[0] + 100, camera[1] + 60, 300, 300, 900, 800);
        assertFalse(activity.isAppsDrawerOpen());
        assertEquals(before + 1, Finger.rows("SELECT * FROM item_app_icon WHERE app_package_name LIKE ?", "com.example.camera%").size());
    }
}

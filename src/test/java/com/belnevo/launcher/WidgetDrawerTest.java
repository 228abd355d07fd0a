/*
 * These tests drive the launcher's widget drawer in Robolectric: setUp installs a shortcut-creator
 * app and two widget providers, then starts the activity. Helpers locate shown text views by their
 * text or by the "title" id, and return screen centers, so Finger taps and drags land on real
 * rows. One test checks collapse, expand, per-section toggling and the sort choice saved in prefs.
 * The other checks that dragging rows stores widgets with the allocated id and a clamped width,
 * and starts the shortcut creator.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.AlertDialog;

import com.belnevo.launcher.prefs.PrefStore;
import com.belnevo.launcher.widgets.WidgetHostHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The widget drawer. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDrawerTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Apps and providers are installed before Finger.start(), so the drawer lists them when
        // the activity first builds it.
        TestLauncher.reset();
        TestLauncher.installApp("com.example.contacts", "Contacts", new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        addWidget("com.example.clock", "Clock", 250, 110);
        // At 4000 px this provider's minimum width is used by the second test to check that the
        // stored width is cut down.
        addWidget("com.example.weather", "Weather", 4000, 110);
        activity = Finger.start();
    }

    /** An app with one widget provider "<label> widget" of the given minimum size (px). */
    private static void addWidget(String pkg, String label, int minWidth, int minHeight) {
        TestLauncher.installApp(pkg, label);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // The provider component and providerInfo.name both use pkg + ".Widget", so they name the
        // same class.
        info.provider = new ComponentName(pkg, pkg + ".Widget");
        info.label = label + " widget";
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = pkg;
        info.providerInfo.name = pkg + ".Widget";
        info.providerInfo.applicationInfo = TestLauncher.app().getApplicationInfo();
        // Registering on the shadow AppWidgetManager is what makes the provider appear in the
        // installed-provider list.
        shadowOf(AppWidgetManager.getInstance(TestLauncher.app())).addInstalledProvider(info);
    }

    private void broadcast(String action) {
        // The action gets the launcher's intent prefix, so "WIDGET_LIST" is sent as
        // "com.belnevo.launcher.intent.WIDGET_LIST".
        activity.sendBroadcast(new Intent("com.belnevo.launcher.intent." + action));
        TestLauncher.settle();
        // Settling again after the one-second idle also runs work that was posted during the idle.
        Finger.idle(1000);
        TestLauncher.settle();
    }

    /** Screen center of the last shown text view with this text. */
    private float[] at(String text) {
        // The search starts from the view returned by fieldRestoredListener(). It returns null
        // when nothing matches, and the next line would then throw.
        View found = find(activity.fieldRestoredListener(), text);
        int[] xy = new int[2];
        found.getLocationOnScreen(xy);
        // For example, a view at (100, 40) with size 200x60 gives the center (200, 70).
        return new float[]{xy[0] + found.getWidth() / 2f, xy[1] + found.getHeight() / 2f};
    }

    private static View find(View root, String text) {
        // Hidden views are skipped, so rows inside collapsed sections never match.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Children are scanned last to first, so of several matching views the one latest in
            // tree order wins.
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The titles (section headers and rows) shown in the drawer list, in order. */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        titles(activity.findViewById(ResourceHelper.getViewId("fWidgetDrawer")), out);
        return out;
    }

    private static void titles(View root, List<String> out) {
        // Only shown TextViews whose id entry name is "title" are counted. The walk is pre-order,
        // so the list follows on-screen order.
        if (root instanceof TextView && root.isShown() && root.getResources().getResourceEntryName(root.getId()).equals("title")) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                titles(((ViewGroup) root).getChildAt(i), out);
            }
        }
    }

    @Test
    public void sectionsCollapseExpandAndSort() {
        // The editor's Widgets button (1) opens the drawer; the edit bar then holds Sort (1),
        // Collapse (2) and Expand (3).
        EditorTest.send(activity, "OPEN_EDITOR");
        EditorTest.press(activity, 1);
        assertTrue(activity.isWidgetDrawerOpen());
        // Each section header is followed by its rows. "Contacts" appears twice because its
        // shortcut activity shows as a row under the header of the same name.
        List<String> all = Arrays.asList("Launcher", "Launcher shortcuts", "Clock", "Clock widget", "Contacts", "Contacts",
                "Weather", "Weather widget");
        assertEquals(all, titles());
        EditorTest.press(activity, 2);
        // Collapse leaves only the section headers.
        assertEquals(Arrays.asList("Launcher", "Clock", "Contacts", "Weather"), titles());
        EditorTest.press(activity, 3);
        assertEquals(all, titles());
        float[] clock = at("Clock");
        // Tapping one header toggles that section alone; here only Clock's row disappears.
        Finger.tap(activity, clock[0], clock[1]);
        assertEquals(Arrays.asList("Launcher", "Launcher shortcuts", "Clock", "Contacts", "Contacts", "Weather", "Weather widget"),
                titles());
        // The same coordinates still hit the Clock header, because only rows below it changed.
        Finger.tap(activity, clock[0], clock[1]);
        assertEquals(all, titles());

        EditorTest.press(activity, 1);
        // Choosing item 1 stores 1 under pref_widget_sort. Sections are then ordered Weather,
        // Contacts, Clock, with Launcher still first.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        TestLauncher.settle();
        Finger.idle(500);
        TestLauncher.settle();
        assertEquals(1, PrefStore.getInstance(activity).getInt("pref_widget_sort", -1));
        assertEquals(Arrays.asList("Launcher", "Launcher shortcuts", "Weather", "Weather widget", "Contacts", "Contacts",
                "Clock", "Clock widget"), titles());
    }

    @Test
    public void longPressAddsTheWidgetOrStartsTheShortcutCreator() {
        // Fixing the next allocated widget id at 7 lets the stored row be matched.
        shadowOf(WidgetHostHolder.getInstance().getWidgetHost(activity)).setAppWidgetIdToAllocate(7);
        broadcast("WIDGET_LIST");
        float[] widget = at("Clock widget");
        Finger.drag(activity, widget[0], widget[1]);
        List<String> rows = Finger.rows("SELECT widget_id, p.position_destination, p.position_width FROM item_widget w"
                + " JOIN item_positions p ON p.item_id = w._id AND p.item_type = ?", "widget");
        assertEquals(1, rows.size());
        // Columns come back joined by "|", so the row reads id, destination, width.
        assertTrue(rows.get(0), rows.get(0).startsWith("7|worktable|"));
        // A widget wider than the screen is cut to the room beside the side bar.
        shadowOf(WidgetHostHolder.getInstance().getWidgetHost(activity)).setAppWidgetIdToAllocate(8);
        float[] weather = at("Weather widget");
        Finger.drag(activity, weather[0], weather[1]);
        rows = Finger.rows("SELECT p.position_width FROM item_widget w JOIN item_positions p ON p.item_id = w._id"
                + " AND p.item_type = ? ORDER BY w._id", "widget");
        assertEquals(2, rows.size());
        // The stored width must fit in screenWidth minus sidebarWidth.
        assertTrue(rows.get(1), Float.parseFloat(rows.get(1)) <= LauncherDefaults.screenWidth - LauncherDefaults.sidebarWidth);

        float[] contacts = at("Contacts");
        Finger.drag(activity, contacts[0], contacts[1]);
        Intent creator;
        // Started activities from the launcher's own package are skipped until a shortcut-create
        // intent or another package's activity comes up.
        do {
            creator = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_CREATE_SHORTCUT.equals(creator.getAction()) && creator.getComponent().getPackageName().equals("com.belnevo.launcher"));
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, creator.getAction());
        assertEquals(new ComponentName("com.example.contacts", "com.example.contacts.MainActivity"), creator.getComponent());
    }
}

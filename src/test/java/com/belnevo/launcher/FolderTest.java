/*
 * Robolectric tests of folders, each starting from the folder that setUp makes by dragging the
 * camera icon onto the browser icon in the side bar. Each test checks both the live item fields
 * and the launcher's database tables, the latter read through Finger.rows. To check what was
 * stored, a test destroys its activity through the kept controller, settles, and starts a fresh
 * launcher. Finger's gestures idle the main looper for fixed times, so the timings in these tests
 * decide whether long presses, scroll zones and delayed writes fire before the next assertion.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A folder made by dropping an app on another, opened, used and renamed. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {
    /**
     * Kept so that a test can pause, stop and destroy the first activity before starting a new one
     * to check what was restored.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The folder built in setUp, or null if the drop made none; the first test asserts it is not
     * null before anything relies on it.
     */
    private FolderItem folder;

    /** Drops the camera on the browser in the side bar: they become a folder. */
    @Before
    public void setUp() {
        // launch resets the launcher and turns the guide off before starting, so the guide's
        // overlay does not take the drag.
        controller = Finger.launch();
        activity = controller.get();
        float[] from = Finger.center(Finger.find(activity.getSideBar(), "com.example.camera"));
        float[] to = Finger.center(Finger.find(activity.getSideBar(), "com.example.browser"));
        // The path is one (x, y, holdMs) triple: the finger moves onto the browser and rests there
        // 300 ms before lifting.
        Finger.drag(activity, from[0], from[1], to[0], to[1], 300);
        folder = folderIn(activity.getSideBar());
    }

    /**
     * Walks the field's item map in its own iteration order and returns the first FolderItem, or
     * null when the field holds none. With two folders in one field, which one comes back depends
     * on that order.
     */
    private static FolderItem folderIn(ItemField field) {
        for (ScaledItem item : field.getItemList().values()) {
            if (item instanceof FolderItem) {
                return (FolderItem) item;
            }
        }
        return null;
    }

    /**
     * The join maps each folder member to its app icon row, and ordering by list_position gives
     * the members in folder order. The expected strings are the package column exactly as stored,
     * which is why the camera shows as "com.example.camera:null" here.
     */
    private static List<String> groupApps() {
        return Finger.rows("SELECT a.app_package_name FROM group_list_items g JOIN item_app_icon a"
                + " ON g.item_id = a._id ORDER BY g.list_position");
    }

    /**
     * There is no ORDER BY, so with two folders the order of names is whatever the database
     * returns.
     */
    private static List<String> groupNames() {
        return Finger.rows("SELECT group_name FROM item_menu_groups");
    }

    private void open() {
        float[] at = Finger.center(folder);
        Finger.tap(activity, at[0], at[1]);
        // The extra second lets the folder finish showing before isFolderVisible is asserted.
        Finger.idle(1000);
        assertTrue(activity.isFolderVisible());
    }

    @Test
    public void droppingAnAppOnAnotherMakesAFolderAndOnAFolderAddsToIt() {
        // On failure the message lists the side bar's items, showing what the drop produced
        // instead of a folder.
        assertTrue(activity.getSideBar().getItemList().values().toString(), folder != null);
        assertNull(Finger.find(activity.getSideBar(), "com.example.camera"));
        assertNull(Finger.find(activity.getSideBar(), "com.example.browser"));
        assertEquals(Arrays.asList("Folder"), groupNames());
        // The app that was dropped on comes first (browser), then the dropped app (camera).
        assertEquals(Arrays.asList("com.example.browser", "com.example.camera:null"), groupApps());
        assertEquals(Arrays.asList("sidebar"),
                Finger.rows("SELECT position_destination FROM item_positions WHERE item_type = ?", "folder"));

        float[] from = Finger.center(Finger.find(activity.getSideBar(), "com.example.messages"));
        float[] to = Finger.center(folder);
        Finger.drag(activity, from[0], from[1], to[0], to[1], 300);
        assertNull(Finger.find(activity.getSideBar(), "com.example.messages"));
        assertEquals(3, groupApps().size());
        assertEquals(3, folder.getItems().size());
        assertEquals(Arrays.asList("Folder"), groupNames());

        // Only an app merges: a folder dropped on an app makes no folder in a folder.
        from = Finger.center(folder);
        // The dialer is the drop target; the assertions below expect it to stay an app, with still
        // one folder and three members.
        to = Finger.center(Finger.find(activity.getSideBar(), "com.example.dialer"));
        Finger.drag(activity, from[0], from[1], to[0], to[1], 300);
        assertNotNull(Finger.find(activity.getSideBar(), "com.example.dialer"));
        assertEquals(Arrays.asList("Folder"), groupNames());
        assertEquals(3, groupApps().size());

        // A new start restores the folder with its apps.
        controller.pause().stop().destroy();
        // Settling after destroy lets work queued by the old activity finish before the new
        // launcher starts and reads the database.
        TestLauncher.settle();
        FolderItem restored = folderIn(TestLauncher.start().get().getSideBar());
        List<String> apps = new ArrayList<>();
        for (ScaledItem item : restored.getItems()) {
            apps.add(((AppItem) item).getPackageName());
        }
        // The restored items give bare package names, so the camera appears without the ":null"
        // seen in the raw column.
        assertEquals(Arrays.asList("com.example.browser", "com.example.camera", "com.example.messages"), apps);
    }

    @Test
    public void afterAMoveOutOfTheSideBarMergesMakeFoldersAndAMergeOnAPageKeepsNoSideBarRow() {
        float[] from = Finger.center(folder);
        // (500, 1200) lies outside the side bar, so the folder lands on a work-table page, as the
        // next assertion checks.
        Finger.drag(activity, from[0], from[1], 500, 1200, 300);
        assertEquals(folder, folderIn(activity.getWorkTable()));

        // After that move, an app dropped on another in the side bar still makes a folder.
        from = Finger.center(Finger.find(activity.getSideBar(), "com.example.dialer"));
        float[] to = Finger.center(Finger.find(activity.getSideBar(), "com.example.settings"));
        Finger.drag(activity, from[0], from[1], to[0], to[1], 300);
        assertNotNull(folderIn(activity.getSideBar()));
        // Two rows now: the moved folder and the one just made in the side bar, both under the
        // default name.
        assertEquals(Arrays.asList("Folder", "Folder"), groupNames());

        // An app from the side bar merged on the page is, after a restart, only in the folder.
        from = Finger.center(Finger.find(activity.getSideBar(), "com.example.messages"));
        to = Finger.center(folder);
        Finger.drag(activity, from[0], from[1], to[0], to[1], 300);
        assertEquals(3, folder.getItems().size());
        // After this restart the messages app must be absent from the side bar and present only as
        // the third member of the page folder.
        controller.pause().stop().destroy();
        TestLauncher.settle();
        MainActivity restarted = TestLauncher.start().get();
        assertNull(Finger.find(restarted.getSideBar(), "com.example.messages"));
        assertEquals(3, folderIn(restarted.getWorkTable()).getItems().size());
    }

    @Test
    public void openFolderReordersLaunchesClosesAndLetsAnAppOut() {
        open();
        Rect box = activity.getFolderBounds();
        // left and right are the quarter and three-quarter points across the folder box, and y
        // sits at 60% of its height. The test treats these as the first two member cells.
        float left = box.left + box.width() / 4f, right = box.left + box.width() * 3 / 4f, y = box.top + box.height() * 0.6f;
        // With no path, Finger.drag is a long press that lifts in place; the folder stays open and
        // the stored order is unchanged.
        Finger.drag(activity, left, y);
        assertTrue(activity.isFolderVisible());
        assertEquals(Arrays.asList("com.example.browser", "com.example.camera:null"), groupApps());
        // Moving the first cell onto the second swaps them, and list_position follows.
        Finger.drag(activity, left, y, right, y, 300);
        assertEquals(Arrays.asList("com.example.camera:null", "com.example.browser"), groupApps());

        // After the swap the left cell holds the camera, so a tap there starts the camera.
        Finger.tap(activity, left, y);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.camera", started.getComponent().getPackageName());

        open();
        activity.onBackPressed();
        Finger.idle(1000);
        assertFalse(activity.isFolderVisible());

        open();
        // The finger goes to (400, 1500), rests 300 ms, then goes to (300, 1600) and rests 300 ms,
        // well outside the folder box. The camera leaves the folder, and the folder is left with
        // the browser only.
        Finger.drag(activity, left, y, 400, 1500, 300, 300, 1600, 300);
        assertFalse(activity.isFolderVisible());
        // The browser, left alone, takes the folder's place (pref_autoremove_folders is on by default).
        assertEquals(Arrays.asList(), groupApps());
        assertEquals(Arrays.asList(), groupNames());
        assertNull(folderIn(activity.getSideBar()));
        assertNotNull(Finger.find(activity.getSideBar(), "com.example.browser"));
        // The camera dragged out now has a position row on the work table; LIKE matches the stored
        // package value with its suffix.
        assertEquals(Arrays.asList("worktable"), Finger.rows("SELECT p.position_destination FROM item_positions p"
                + " JOIN item_app_icon a ON p.item_id = a._id AND p.item_type = ? WHERE a.app_package_name LIKE ?",
                "appicon", "com.example.camera%"));
    }

    @Test
    public void renameIsStoredAfterThePauseEmptyGivesDefaultUnchangedWritesNothingAutoRemoveOffKeepsFolder() {
        open();
        EditText name = (EditText) activity.findViewById(ResourceHelper.getViewId("etFolderName"));
        Rect box = activity.getFolderBounds();
        // Tapping the top strip of the box, at the name field's height, puts the name into edit
        // mode.
        Finger.tap(activity, box.centerX(), box.top + name.getHeight() / 2f);
        assertTrue(name.isFocusableInTouchMode());
        name.setText("Work");
        assertEquals("Work", folder.getTitle());
        Finger.idle(100);
        // 100 ms after the text changed, the title has changed in memory but the stored name is
        // still the old one.
        assertEquals(Arrays.asList("Folder"), groupNames());
        Finger.idle(600);
        TestLauncher.settle();
        // After about 700 ms in all, the delayed write has stored the new name.
        assertEquals(Arrays.asList("Work"), groupNames());
        View check = activity.getCheckButton();
        assertEquals(View.VISIBLE, check.getVisibility());
        int[] at = new int[2];
        check.getLocationOnScreen(at);
        // Tapping the check button ends editing: the field stops taking focus and the button
        // hides.
        Finger.tap(activity, at[0] + check.getWidth() / 2f, at[1] + check.getHeight() / 2f);
        assertFalse(name.isFocusableInTouchMode());
        assertEquals(View.INVISIBLE, check.getVisibility());

        name.setText("");
        Finger.idle(600);
        TestLauncher.settle();
        // An empty name falls back to "Folder" in memory and in the stored row.
        assertEquals("Folder", folder.getTitle());
        assertEquals(Arrays.asList("Folder"), groupNames());

        // The stored name is changed directly. Setting the text to "Folder", which equals the
        // current title, must write nothing, so "Elsewhere" survives.
        DatabaseHelper.getInstance(activity).updateGroupName(folder.getTimestamp(), "Elsewhere");
        TestLauncher.settle();
        name.setText("Folder");
        Finger.idle(600);
        TestLauncher.settle();
        assertEquals(Arrays.asList("Elsewhere"), groupNames());

        // With auto-remove off, a folder keeps its last app.
        PrefStore.getInstance(activity).putBoolean("pref_autoremove_folders", false).apply();
        // With auto-remove off, the right cell (the camera) is dragged out along the same path as
        // before. The browser stays as a one-member folder.
        Finger.drag(activity, box.left + box.width() * 3 / 4f, box.top + box.height() * 0.6f, 400, 1500, 300, 300, 1600, 300);
        assertEquals(Arrays.asList("com.example.browser"), groupApps());
        assertEquals(folder, folderIn(activity.getSideBar()));
    }

    @Test
    public void aDropAfterTheGridScrolledThePlaceholderOutOfSightPutsTheAppThere() {
        // 14 more cameras, each dragged from the drawer that a swipe from the side bar opens, make
        // 16 apps: 6 rows, of which 3 are shown.
        AppDrawerTest.waitForAppList();
        // at is the folder's centre. Each loop swipes left 500 px from its x at y 1500 to open the
        // drawer, then drags the Camera row: first to (+100, +60) for 300 ms, then onto the folder
        // for 300 ms.
        float[] at = Finger.center(folder);
        for (int i = 0; i < 14; i++) {
            Finger.swipe(activity, at[0], 1500, -500);
            float[] camera = AppDrawerTest.at(activity, "Camera");
            Finger.drag(activity, camera[0], camera[1], camera[0] + 100, camera[1] + 60, 300, at[0], at[1], 300);
        }
        // 2 starting members plus 14 cameras give 16.
        assertEquals(16, groupApps().size());
        open();
        // The browser goes to the third row's first cell, in the bottom scroll zone; held there, the
        // grid scrolls to its end and that cell leaves the shown rows before the finger lifts.
        Rect box = activity.getFolderBounds();
        // One sixth of the width is the centre of the first of three columns. With three per row,
        // 16 apps fill 6 rows (5 full rows plus 1).
        float x = box.left + box.width() / 6f;
        // The browser starts in the first row (top + 200), is carried down to 5/6 of the box
        // height, and is held there 2000 ms so the grid can scroll.
        Finger.drag(activity, x, box.top + 200, x, box.top + box.height() * 5 / 6f, 2000);
        assertTrue(activity.isFolderVisible());
        assertEquals(16, groupApps().size());
        // Index 6 is the third row's first cell with three columns (0–2, 3–5, then 6). The drop
        // went to that cell even though it had scrolled out of sight.
        assertEquals(6, groupApps().indexOf("com.example.browser"));
    }
}

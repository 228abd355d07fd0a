package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.GridView;

import com.belnevo.launcher.itemfield.WorkTable;
import com.belnevo.launcher.itemfield.editor.TablePreset;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Entering and leaving the page editor, and the editor side-bar toggles. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    static void send(MainActivity activity, String action) {
        activity.sendBroadcast(new Intent("com.belnevo.launcher.intent." + action));
        TestLauncher.settle();
    }

    /** Taps the edit-bar button at this key of the bar's button layout (0 is Back). */
    static void press(MainActivity activity, int key) {
        float[] at = Finger.center(activity.getEditBar().getItemList().get(key));
        Finger.tap(activity, at[0], at[1]);
        Finger.idle(1000);
        TestLauncher.settle();
    }

    private static void pinch(MainActivity activity, long down, int action, float gap) {
        float cx = LauncherDefaults.screenWidth / 2f;
        float cy = LauncherDefaults.screenHeight / 2f;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -gap : gap);
            coords[i].y = cy + (i == 0 ? -gap : gap);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        Finger.idle(30);
    }

    @Test
    public void pinchOpensEditorTapOnMiniatureAndBackLeaveIt() {
        MainActivity activity = Finger.start();
        assertEquals(0, activity.getEditorMode());
        // Two fingers close in on the work table.
        long down = SystemClock.uptimeMillis();
        MotionEvent first = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                LauncherDefaults.screenWidth / 2f - 300, LauncherDefaults.screenHeight / 2f - 300, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(first);
        first.recycle();
        pinch(activity, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300);
        for (int gap = 280; gap >= 100; gap -= 20) {
            pinch(activity, down, MotionEvent.ACTION_MOVE, gap);
        }
        pinch(activity, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        Finger.touch(activity, MotionEvent.ACTION_UP, LauncherDefaults.screenWidth / 2f - 100,
                LauncherDefaults.screenHeight / 2f - 100);
        TestLauncher.settle();
        assertEquals(1, activity.getEditorMode());
        assertTrue(activity.getItemFieldEditor().isEditorShown());

        // A short tap inside the page miniature leaves it.
        Finger.tap(activity, LauncherDefaults.screenWidth / 2f, LauncherDefaults.screenHeight / 2f);
        assertEquals(0, activity.getEditorMode());
        assertFalse(activity.getItemFieldEditor().isEditorShown());

        // The broadcast opens it too, the edit bar's Back closes it.
        send(activity, "OPEN_EDITOR");
        assertEquals(1, activity.getEditorMode());
        press(activity, 0);
        assertEquals(0, activity.getEditorMode());
        assertFalse(activity.getItemFieldEditor().isEditorShown());
    }

    /** A frame: the work table places its miniature and notes the page shown while it draws. */
    static void draw(MainActivity activity) {
        Bitmap screen = Bitmap.createBitmap(LauncherDefaults.screenWidth, LauncherDefaults.screenHeight, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(screen));
    }

    @Test
    public void marginTapsAddPagesAndHomeIndicatorSetsHome() {
        MainActivity activity = Finger.start();
        send(activity, "OPEN_EDITOR");
        draw(activity);
        WorkTable table = activity.getWorkTable();
        PrefStore prefs = PrefStore.getInstance(activity);
        float maxX = prefs.getFloat("pref_table_max_x", -1);
        int home = table.getHomePage();
        // Taps on the left margin page left to the first page; there the next one asks for a
        // preset and adds a page before it with that preset.
        float y = LauncherDefaults.screenHeight / 2f;
        for (int i = 0; i < 20 && ShadowAlertDialog.getLatestDialog() == null; i++) {
            Finger.tap(activity, 20, y);
            Finger.idle(500);
            draw(activity);
        }
        assertEquals(1, activity.getEditorMode());
        assertEquals(0, table.getCurrentPage());
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        GridView grid = list.findViewById(ResourceHelper.getViewId("gvGridView"));
        ((CheckBox) list.findViewById(ResourceHelper.getViewId("cbDoNotAsk"))).setChecked(true);
        TablePreset picked = (TablePreset) grid.getAdapter().getItem(1);
        shadowOf(grid).performItemClick(1);
        TestLauncher.settle();
        float page = prefs.getFloat("pref_table_max_x", -1) - maxX;
        assertTrue(page > 0);
        assertEquals(picked.getPresetName(), table.getPresetAt(0).getPresetName());
        assertEquals(home + 1, prefs.getInt("pref_table_home_page", -1));

        // "Do not ask" was ticked: once on the new first page, the next tap adds a page with the
        // same preset and no dialog.
        for (int i = 0; i < 6 && prefs.getFloat("pref_table_max_x", -1) < maxX + 2 * page - 1; i++) {
            Finger.tap(activity, 20, y);
            Finger.idle(500);
            draw(activity);
        }
        assertTrue(ShadowAlertDialog.getLatestDialog() == list);
        assertEquals(maxX + 2 * page, prefs.getFloat("pref_table_max_x", -1), 1);
        assertEquals(picked.getPresetName(), table.getPresetAt(0).getPresetName());
        assertEquals(picked.getPresetName(), table.getPresetAt(1).getPresetName());

        // A tap on the home indicator makes the page on screen the home page.
        Finger.tap(activity, activity.findViewById(ResourceHelper.getViewId("ivHomeIndicator")));
        assertEquals(table.getCurrentPage(), prefs.getInt("pref_table_home_page", -1));
        assertTrue(table.getCurrentPage() != home + 2);
    }

    /** Long press on the page in the middle of the screen, drag it to (x, y), hold it there a while, lift. */
    private static void dragPage(MainActivity activity, float x, float y, int holdMoves) {
        float cx = LauncherDefaults.screenWidth / 2f;
        float cy = LauncherDefaults.screenHeight / 2f;
        Finger.touch(activity, MotionEvent.ACTION_DOWN, cx, cy);
        Finger.idle(800);
        draw(activity);
        for (int s = 1; s <= 10 + holdMoves; s++) {
            float step = Math.min(s, 10) / 10f;
            Finger.touch(activity, MotionEvent.ACTION_MOVE, cx + (x - cx) * step - s % 2, cy + (y - cy) * step);
            Finger.idle(s > 10 ? 100 : 30);
            draw(activity);
        }
        Finger.touch(activity, MotionEvent.ACTION_UP, x, y);
        TestLauncher.settle();
        draw(activity);
    }

    @Test
    public void pagesMoveByDragAndGoWhenDroppedOnRemoveButton() {
        MainActivity activity = Finger.start();
        send(activity, "OPEN_EDITOR");
        draw(activity);
        WorkTable table = activity.getWorkTable();
        PrefStore prefs = PrefStore.getInstance(activity);
        int home = table.getCurrentPage();
        String moved = table.getPresetAt(home).getPresetName();
        String before = table.getPresetAt(home - 1).getPresetName();
        // The home page held over the left margin swaps with the page before; home follows it.
        dragPage(activity, 60, LauncherDefaults.screenHeight / 2f, 20);
        assertEquals(moved, table.getPresetAt(home - 1).getPresetName());
        assertEquals(before, table.getPresetAt(home).getPresetName());
        assertEquals(home - 1, prefs.getInt("pref_table_home_page", -1));

        // The page shown dropped on the remove button (the home indicator) goes; its preset stays
        // in the list, unplaced.
        float maxX = prefs.getFloat("pref_table_max_x", -1);
        int page = table.getCurrentPage();
        String name = table.getPresetAt(page).getPresetName();
        Rect remove = activity.getTableRemoveRect();
        dragPage(activity, remove.exactCenterX(), remove.exactCenterY(), 0);
        assertEquals(maxX - table.getViewWidth() / LauncherDefaults.widthRatio, prefs.getFloat("pref_table_max_x", -1), 1);
        for (int i = 0; i < 4; i++) {
            assertTrue(table.getPresetAt(i) == null || !name.equals(table.getPresetAt(i).getPresetName()));
        }
        assertTrue(DatabaseHelper.getInstance(activity).findPresetId("worktable", name) >= 0);
        assertEquals(page <= home - 1 ? home - 2 : home - 1, prefs.getInt("pref_table_home_page", -1));
    }

    @Test
    public void sideBarTogglesSwitchBarsGridWallpaperAndSettings() {
        MainActivity activity = Finger.start();
        send(activity, "OPEN_EDITOR");
        PrefStore prefs = PrefStore.getInstance(activity);
        // Edit-bar buttons 2, 3, 4 and 7 switch the top dock, side bar, bottom dock and grid: each
        // tap flips the switch and the button in its place.
        int[] keys = {2, 3, 4, 7};
        String[] states = {"pref_top_bar_state", "pref_rgt_bar_state", "pref_bot_bar_state", "pref_show_grid_table"};
        boolean[] was = {activity.isTopBarEnabled(), activity.isRightBarEnabled(), activity.isBotBarEnabled(),
                activity.isGridShown()};
        for (int i = 0; i < keys.length; i++) {
            press(activity, keys[i]);
            assertEquals(states[i], !was[i], prefs.getBoolean(states[i], was[i]));
            press(activity, keys[i]);
            assertEquals(states[i], was[i], prefs.getBoolean(states[i], !was[i]));
        }
        press(activity, 2);
        assertFalse(activity.isTopBarEnabled());
        assertEquals(1, activity.getEditorMode());

        press(activity, 5);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_SET_WALLPAPER, started.getAction());

        // Launcher settings opens the settings drawer: the edit bar keeps only Back, which closes it.
        press(activity, 6);
        assertEquals(1, activity.getEditBar().getItemList().size());
        press(activity, 0);
        assertEquals(8, activity.getEditBar().getItemList().size());
        assertEquals(1, activity.getEditorMode());
    }
}

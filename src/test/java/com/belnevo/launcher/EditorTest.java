package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.belnevo.launcher.prefs.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs J27 (enter/leave the page editor) and J34 (editor side-bar toggles). */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    static void send(MainActivity activity, String action) {
        activity.sendBroadcast(new Intent("com.belnevo.launcher.intent." + action));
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

        // The broadcast opens it too, Back (the side bar's BACK) closes it.
        send(activity, "OPEN_EDITOR");
        assertEquals(1, activity.getEditorMode());
        send(activity, "BACK");
        assertEquals(0, activity.getEditorMode());
        assertFalse(activity.getItemFieldEditor().isEditorShown());
    }

    @Test
    public void sideBarTogglesSwitchBarsGridWallpaperAndSettings() {
        MainActivity activity = Finger.start();
        send(activity, "OPEN_EDITOR");
        PrefStore prefs = PrefStore.getInstance(activity);
        String[][] toggles = {{"TOPBAR", "pref_top_bar_state"}, {"RGTBAR", "pref_rgt_bar_state"},
                {"BOTBAR", "pref_bot_bar_state"}, {"SHOWGRID", "pref_show_grid_table"}};
        for (String[] toggle : toggles) {
            send(activity, toggle[0] + "_OFF");
            assertFalse(toggle[0], prefs.getBoolean(toggle[1], true));
            send(activity, toggle[0] + "_ON");
            assertTrue(toggle[0], prefs.getBoolean(toggle[1], false));
        }
        send(activity, "TOPBAR_OFF");
        assertFalse(activity.isTopBarEnabled());
        assertEquals(1, activity.getEditorMode());

        send(activity, "OPEN_WALL_CHOOSER");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_SET_WALLPAPER, started.getAction());

        send(activity, "OPEN_LAUNCHER_SETTINGS");
        assertTrue(activity.editBar() && !activity.isAppsDrawerOpen() && !activity.isWidgetDrawerOpen());
    }
}

/*
 * Checks long-press dragging of app icons through the Finger helper. setUp drags the camera from
 * the side bar onto the work table's home page, and each test then moves it further. Results are
 * read back both from the in-memory fields and from the item_positions rows joined to
 * item_app_icon. A move within the table must keep x and push y down. A drag near the right edge
 * turns the page and widens the stored table extent. A drop in the top dock moves the row there, a
 * drag to the top border removes the item and its row, and a drag to the bottom border opens the
 * bottom panel.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.itemfield.WorkTable;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Long-press drag of an item on a page, between fields and to the screen edges. */
@RunWith(RobolectricTestRunner.class)
public class MoveItemTest {
    private MainActivity activity;
    private WorkTable table;

    /** The camera goes from the side bar onto the work table's home page. */
    @Before
    public void setUp() {
        activity = Finger.start();
        table = activity.getWorkTable();
        // Starts at the camera icon's centre in the side bar and drops at (500, 1200) on the work
        // table.
        float[] from = Finger.center(Finger.find(activity.getSideBar(), "com.example.camera"));
        Finger.drag(activity, from[0], from[1], 500, 1200, 300);
    }

    /** destination|x|y of the camera's position rows. */
    private static List<String> camera() {
        // Joins positions to app icons by item id, restricted to the type "appicon". The trailing
        // % in the LIKE pattern matches the camera's package with any suffix.
        return Finger.rows("SELECT p.position_destination, p.position_x, p.position_y FROM item_positions p"
                + " JOIN item_app_icon a ON p.item_id = a._id AND p.item_type = ?"
                + " WHERE a.app_package_name LIKE ?", "appicon", "com.example.camera%");
    }

    /** Column i (1 = x, 2 = y) of a row of camera(). */
    private static float at(String row, int i) {
        // Splits on a literal pipe, escaped because split takes a regex. For example,
        // "worktable|120.0|340.0" with i = 2 gives 340.0.
        return Float.parseFloat(row.split("\\|")[i]);
    }

    @Test
    public void dragMovesAnItemIntoAnotherFieldAndWithinAPage() {
        // After setUp the camera must have left the side bar and have exactly one position row, on
        // the work table.
        assertNull(Finger.find(activity.getSideBar(), "com.example.camera"));
        AppItem moved = Finger.find(table, "com.example.camera");
        assertNotNull(moved);
        List<String> before = camera();
        assertEquals(1, before.size());
        assertTrue(before.get(0), before.get(0).startsWith("worktable|"));

        float[] at = Finger.center(moved);
        // Drags 800 px straight down from the icon's centre.
        Finger.drag(activity, at[0], at[1], at[0], at[1] + 800, 300);
        List<String> after = camera();
        assertEquals(1, after.size());
        // x must be unchanged within 1, and y must have grown by more than 300 of the 800 px
        // dragged.
        assertEquals(at(before.get(0), 1), at(after.get(0), 1), 1);
        assertTrue(before + " -> " + after, at(after.get(0), 2) > at(before.get(0), 2) + 300);
    }

    @Test
    public void edgesTurnThePageRemoveTheItemAndOpenThePanel() {
        // Page width and home scroll offset; after the edge drag the scroll must be exactly one
        // page further on.
        float page = table.getViewWidth();
        float home = table.getScrollDX();
        float[] at = Finger.center(Finger.find(table, "com.example.camera"));
        // The path passes 20 px short of the side bar at the right edge and ends back at x 500 on
        // the same row.
        Finger.drag(activity, at[0], at[1], page - LauncherDefaults.sidebarWidth - 20, at[1], 700, 500, at[1], 300);
        assertEquals(home + page, table.getScrollDX(), 1);
        float left = at(camera().get(0), 1);
        // The stored left must fall in [home + page, home + 2 * page), that is, on the next page.
        // For example, with page 1080 and home 0 the range is 1080 ≤ left < 2160.
        assertTrue(left + " on page at " + table.getScrollDX(), left >= home + page && left < home + 2 * page);
        // pref_table_max_x times widthRatio must reach the end of the new page, within 1 px, so
        // the stored table extent grew to cover it.
        assertTrue(PrefStore.getInstance(activity).getFloat("pref_table_max_x", 0) * LauncherDefaults.widthRatio >= home + 2 * page - 1);

        // A drop in the top half of the top dock lands there; a drag to the top edge removes.
        at = Finger.center(Finger.find(table, "com.example.camera"));
        // Drops 72 px below the status bar, which the test treats as the top half of the top dock.
        Finger.drag(activity, at[0], at[1], 500, LauncherDefaults.statusBarHeight + 72, 300);
        assertNotNull(Finger.find(activity.getTopBar(), "com.example.camera"));
        assertTrue(camera().toString(), camera().get(0).startsWith("top_dock|"));
        at = Finger.center(Finger.find(activity.getTopBar(), "com.example.camera"));
        // Half the move border from the top edge removes the item: it leaves the top bar and its
        // position row is deleted.
        Finger.drag(activity, at[0], at[1], 500, LauncherDefaults.tableMoveBorder / 2, 300);
        assertNull(Finger.find(activity.getTopBar(), "com.example.camera"));
        assertEquals(Arrays.asList(), camera());

        assertFalse(activity.isBotPanelOpen());
        at = Finger.center(Finger.find(activity.getSideBar(), "com.example.browser"));
        // The same distance from the bottom edge opens the bottom panel instead of removing the
        // browser.
        Finger.drag(activity, at[0], at[1], 500, LauncherDefaults.screenHeight - LauncherDefaults.tableMoveBorder / 2, 700);
        assertTrue(activity.isBotPanelOpen());
    }
}

/*
 * Reads the launcher's SQLite file directly, read-only, and compares it with what PrefStore
 * returns. A first start on a file that holds only program_settings gains the other tables and
 * reads those rows as preferences, and a later broadcast writes a row. A plain first start stores
 * the home page, the table width and the snap grids. The restore test records the side-bar tops,
 * then starts again on a taller screen and expects each top scaled by the height ratio. The @After
 * hook clears the screen flag in LauncherDefaults so that every test measures the screen again.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.prefs.PrefStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database and preference store, the first-run layout, its restore. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private static SQLiteDatabase db() {
        // Read-only so that the test only observes the file; each caller closes it with
        // try-with-resources.
        return SQLiteDatabase.openDatabase(TestLauncher.app().getDatabasePath("database").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    private static String row(String key) {
        try (SQLiteDatabase db = db();
             Cursor c = db.rawQuery("SELECT value FROM program_settings WHERE key = ?", new String[]{key})) {
            // Returns null when no row has the key.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void firstOpenCompletesTheSchemaAndPreferencesAreRows() {
        TestLauncher.reset();
        // A file left with an incomplete schema: the first open adds the missing tables and keeps the rows.
        File file = TestLauncher.app().getDatabasePath("database");
        // The database folder may not exist yet after reset.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // Only program_settings exists, holding two text values for the first open to read.
            old.execSQL("CREATE TABLE program_settings (_id INTEGER PRIMARY KEY, type INTEGER, key TEXT, value TEXT)");
            old.execSQL("INSERT INTO program_settings (key, value) VALUES (?, ?), (?, ?)",
                    new Object[]{"pref_disable_guide", "true", "pref_show_grid_table", "yes"});
        }
        MainActivity activity = TestLauncher.start().get();
        List<String> tables = new ArrayList<>();
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String table : new String[]{"app_executions", "table_preset", "preset_group_list", "item_menu_groups",
                "group_list_items", "item_positions", "program_settings", "item_widget", "item_link", "item_app_icon"}) {
            assertTrue(tables.toString(), tables.contains(table));
        }
        PrefStore prefs = PrefStore.getInstance(activity);
        assertTrue(prefs.getBoolean("pref_disable_guide", false));
        assertFalse(prefs.getBoolean("pref_show_grid_table", true));  // any text but "true" is false
        // The first open also records that the default layout was applied.
        assertEquals("true", row("pref_layout_defaulted"));

        // A setting changed while the launcher runs (a shortcut action here) becomes a row.
        activity.sendBroadcast(new Intent("com.belnevo.launcher.intent.SHOWGRID_ON"));
        TestLauncher.settle();
        assertEquals("true", row("pref_show_grid_table"));
        assertTrue(prefs.getBoolean("pref_show_grid_table", false));
    }

    @Test
    public void firstStartStoresTheHomePageTheWidthAndTheSnapGrids() {
        HomePagesTest.reset();
        TestLauncher.start();
        // The home page is stored as the text 2, and the table spans five screen widths, within 1
        // pixel.
        assertEquals("2", row("pref_table_home_page"));
        assertEquals(5f * LauncherDefaults.screenWidth, Float.parseFloat(row("pref_table_max_x")), 1f);
        // Snap grid 1 on the side bar and 10 on the work table.
        assertEquals(1f, Float.parseFloat(row("pref_snap_grid_cellsidebar")), 0.01f);
        assertEquals(10f, Float.parseFloat(row("pref_snap_grid_cellworktable")), 0.01f);
    }

    /** A new process has not measured the screen yet (a later test must not see this one's ratios). */
    @After
    public void newProcessScreen() throws Exception {
        // The flag is private and static, so reflection sets it back to false.
        Field initialized = LauncherDefaults.class.getDeclaredField("screenInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @Test
    public void restoreOnAnotherScreenSizeScalesThePositions() throws Exception {
        HomePagesTest.reset();
        MainActivity first = TestLauncher.start().get();
        List<Float> tops = new ArrayList<>();
        for (ScaledItem item : first.getSideBar().getItemList().values()) {
            tops.add(item.getTop());
        }
        // The first start's screen height is the denominator of the expected ratio.
        int height = LauncherDefaults.screenHeight;
        first.finish();
        TestLauncher.settle();

        // A later process on a taller screen (e.g. after a system display-size change).
        HomePagesTest.reset();
        newProcessScreen();
        // With the flag cleared and +h1000dp added, the second start measures a new, taller
        // height.
        RuntimeEnvironment.setQualifiers("+h1000dp");
        MainActivity second = TestLauncher.start().get();
        // For example, heights of 800 and then 1000 give 1.25, so a top of 100 should come back as
        // 125, within a pixel.
        float ratio = (float) LauncherDefaults.screenHeight / height;
        List<Float> restored = new ArrayList<>();
        for (ScaledItem item : second.getSideBar().getItemList().values()) {
            restored.add(item.getTop());
        }
        // Both lists follow the item map's iteration order and are compared pair by pair.
        assertEquals(tops.size(), restored.size());
        for (int i = 0; i < tops.size(); i++) {
            assertEquals(tops.get(i) * ratio, restored.get(i), 1f);
        }
    }
}

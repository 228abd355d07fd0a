/*
 * Drives a real MainActivity under Robolectric and checks three things: a simulated tap on a
 * side-bar app icon starts that app and raises its stored run count; an app with no launchable
 * activity left starts nothing; and a tap made in the editor starts nothing and leaves the count
 * alone. tap finds the icon by package and sends a down/up pair through the decor view at the
 * icon's centre. started drains the shadow's queue of started intents, so each assertion sees only
 * what happened since the previous drain. runCount reads the count straight from the app's SQLite
 * database.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.itemfield.ItemField;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A tap on an app placed on a field starts it and counts the run. */
@RunWith(RobolectricTestRunner.class)
public class LaunchItemTest {
    private MainActivity activity;

    /**
     * Keeps the last AppItem in the field whose package matches. The target point is the icon's
     * centre in window terms: the field's view offset plus the item's left/top plus half its size.
     * For example, a field at viewX 0 with an icon at left 40 and width 80 gives x = 80.
     */
    private void tap(ItemField field, String pkg) {
        AppItem app = null;
        for (ScaledItem item : field.getItemList().values()) {
            if (item instanceof AppItem && pkg.equals(((AppItem) item).getPackageName())) {
                app = (AppItem) item;
            }
        }
        assertNotNull(pkg, app);
        float x = field.getViewX() + app.getLeft() + app.getWidth() / 2;
        float y = field.getViewY() + app.getTop() + app.getHeight() / 2;
        if (activity.getEditorMode() > 0) {
            // The editor shows the fields scaled down (the edit bar takes the side bar's place):
            // the tap goes where the icon is drawn.
            PointF origin = activity.getItemFieldEditor().transformPoint(new PointF(0, 0), false);
            // Shifts by the editor's transformed origin and then scales, mapping the unscaled
            // point to where the editor draws the icon.
            x = (x - origin.x) * LauncherDefaults.scaleFactor;
            y = (y - origin.y) * LauncherDefaults.scaleFactor;
        }
        View decor = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Lets 80 ms of main-looper time pass between down and up, so the gesture is a short
        // press.
        ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS);
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);  // past the double-tap timeout
        TestLauncher.settle();
    }

    /** Packages of the apps started since the last call (the launcher's own commands left out). */
    private List<String> started() {
        List<String> packages = new ArrayList<>();
        // Loops until the shadow returns null, which empties the queue. The package comes from the
        // explicit component if there is one, otherwise from the intent's package.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
            // Intents aimed at the launcher's own package are dropped, so only launches of other
            // apps are counted.
            if (!activity.getPackageName().equals(pkg)) {
                packages.add(pkg);
            }
        }
        return packages;
    }

    private static int runCount(String pkg) {
        // Opens the database read-only by file path. A package that has never been run has no row,
        // so moveToFirst fails and 0 is returned.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(TestLauncher.app().getDatabasePath("database").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT run_count FROM app_executions WHERE app_package = ?", new String[]{pkg})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    @Test
    public void tapStartsTheAppOnceCountedButNotWithoutLaunchIntentOrInTheEditor() {
        HomePagesTest.reset();
        activity = TestLauncher.start().get();

        // Drains whatever was started during start-up, so the first assertion sees only the tap's
        // launch.
        started();
        tap(activity.getSideBar(), "com.example.browser");
        assertEquals("[com.example.browser]", started().toString());
        assertEquals(1, runCount("com.example.browser"));

        // Still installed, but with no launchable activity left.
        shadowOf(activity.getPackageManager()).removeActivity(
                new ComponentName("com.example.dialer", "com.example.dialer.MainActivity"));
        // With that activity removed, the expected result is that nothing starts and no run is
        // counted for the dialer.
        tap(activity.getSideBar(), "com.example.dialer");
        assertEquals("[]", started().toString());
        assertEquals(0, runCount("com.example.dialer"));

        activity.sendBroadcast(new Intent("com.belnevo.launcher.intent.OPEN_EDITOR"));  // the pinch's action
        TestLauncher.settle();
        tap(activity.getSideBar(), "com.example.browser");  // in the editor a tap launches nothing
        assertEquals("[]", started().toString());
        // The count stays at 1 from the first tap, which shows the editor tap recorded no run.
        assertEquals(1, runCount("com.example.browser"));
    }
}

package com.belnevo.launcher;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper of the drag/folder/menu tests: a finger on the home screen and database reads. */
final class Finger {
    private Finger() {
    }

    /** A first start with the guide off (its overlay would take the touches). */
    static MainActivity start() {
        return launch().get();
    }

    static ActivityController<MainActivity> launch() {
        TestLauncher.reset();
        PrefStore.getInstance(TestLauncher.app()).putBoolean("pref_disable_guide", true).apply();
        return TestLauncher.start();
    }

    static void idle(long ms) {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    private static long down;

    static void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            down = now;
        }
        MotionEvent event = MotionEvent.obtain(down, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at (x, y). */
    static void tap(MainActivity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        idle(400);
        TestLauncher.settle();
    }

    /** A tap on the middle of a view on screen. */
    static void tap(MainActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** Long press at (x, y), then moves through (x1, y1, holdMs1, x2, y2, holdMs2, ...) and lifts. */
    static void drag(MainActivity activity, float x, float y, float... path) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        idle(800);
        for (int i = 0; i < path.length; i += 3) {
            for (int s = 1; s <= 5; s++) {
                touch(activity, MotionEvent.ACTION_MOVE, x + (path[i] - x) * s / 5, y + (path[i + 1] - y) * s / 5);
                idle(20);
            }
            x = path[i];
            y = path[i + 1];
            idle((long) path[i + 2]);
        }
        touch(activity, MotionEvent.ACTION_UP, x, y);
        idle(500);
        TestLauncher.settle();
    }

    /** A finger swipe from (x, y) by dx, then by each further step. */
    static void swipe(MainActivity activity, float x, float y, float... dxs) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        for (float dx : dxs) {
            for (int s = 1; s <= 10; s++) {
                idle(16);
                touch(activity, MotionEvent.ACTION_MOVE, x + dx * s / 10, y);
            }
            x += dx;
        }
        touch(activity, MotionEvent.ACTION_UP, x, y);
        idle(1000);
        TestLauncher.settle();
    }

    /** Screen point of the item's center. */
    static float[] center(ScaledItem item) {
        ItemField field = item.getItemField();
        return new float[]{field.getViewX() + item.getLeft() - field.getScrollDX() + item.getWidth() / 2,
                field.getViewY() + item.getTop() + item.getHeight() / 2};
    }

    static AppItem find(ItemField field, String pkg) {
        for (ScaledItem item : field.getItemList().values()) {
            if (item instanceof AppItem && pkg.equals(((AppItem) item).getPackageName())) {
                return (AppItem) item;
            }
        }
        return null;
    }

    /** Rows of a query, each as its columns joined by '|'. */
    static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(TestLauncher.app()).getDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                out.add(row.toString());
            }
        }
        return out;
    }
}

/*
 * Robolectric tests of the home pages, their indicator, and vertical gestures, each starting from
 * reset(). The file's own drag sends straight finger moves to the decor view, without
 * Finger.drag's long press, and can end with or without a fling. page() idles and draws the whole
 * window before reading the current page, since the work table takes its page while drawing. The
 * indicator is found by its simple class name, and its private "pages" and "current" fields are
 * read by reflection.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belnevo.launcher.permissions.BackService;
import com.belnevo.launcher.prefs.PrefStore;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The home pages, swiping between them, vertical gestures. */
@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        reset();
    }

    /** TestLauncher.reset(), and the first-run guide dismissed (its endless animation would hold the looper). */
    static void reset() {
        TestLauncher.reset();
        PrefStore.getInstance(TestLauncher.app()).putBoolean("pref_disable_guide", true).apply();
    }

    /** A finger drag on the screen in steps of 16 ms; fast=false rests before lifting (no fling). */
    static void drag(MainActivity activity, float x0, float y0, float x1, float y1, boolean fast) {
        View decor = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        if (!fast) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x1, y1, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Draws the screen (the work table takes its page from the frame) and returns the page. */
    private int page() {
        // 1500 ms lets a page scroll finish before drawing into a bitmap the size of the decor
        // view.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return activity.getWorkTable().getCurrentPage();
    }

    private View indicator() {
        return find(activity.getWindow().getDecorView(), "PageIndicatorView");
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match by simple class name, or null.
     */
    private static View find(View view, String simpleName) {
        if (view.getClass().getSimpleName().equals(simpleName)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), simpleName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int intField(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(owner);
    }

    @Test
    public void swipeSwitchesOnePageAndTheIndicatorFollows() throws Exception {
        activity = TestLauncher.start().get();
        // The launcher starts on page 2, the middle of the five pages 0–4, with the indicator
        // hidden (alpha 0).
        assertEquals(2, page());
        View indicator = indicator();
        assertEquals(5, intField(indicator, "pages"));
        assertEquals(2, intField(indicator, "current"));
        assertEquals(0f, indicator.getAlpha(), 0.01f);

        float y = LauncherDefaults.screenHeight / 2f;
        // A 600 px right-to-left drag, slow enough for no fling, moves one page forward and makes
        // the indicator fully visible.
        drag(activity, 900, y, 300, y, false);
        assertEquals(1f, indicator.getAlpha(), 0.01f);
        assertEquals(3, page());
        assertEquals(3, intField(indicator, "current"));
        Thread.sleep(1100);  // the hide check reads the wall clock, which the paused looper does not move
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, indicator.getAlpha(), 0.01f);

        drag(activity, 300, y, 900, y, false);
        assertEquals(2, page());
        drag(activity, 500, y, 530, y, false);  // shorter than the snap threshold: back to the page
        assertEquals(2, page());
        // The same 600 px left to right, lifted at speed, takes one page back: 2 → 1.
        drag(activity, 300, y, 900, y, true);  // fling
        assertEquals(1, page());
        assertEquals(1, intField(indicator, "current"));
    }

    @Test
    public void pagesStopAtTheEndsUnlessPaidInfiniteScroll() {
        activity = TestLauncher.start().get();
        float y = LauncherDefaults.screenHeight / 2f;
        for (int i = 0; i < 3; i++) {
            // From page 2 the swipes reach 3 and 4; the third finds no further page and leaves it
            // at 4.
            drag(activity, 900, y, 300, y, false);
        }
        assertEquals(4, page());
        activity.finish();

        reset();
        // With the pro package owned, pages wrap around: 2 → 3 → 4 → 0.
        TestLauncher.own("com.belnevo.launcher.pro");
        activity = TestLauncher.start().get();
        for (int i = 0; i < 3; i++) {
            drag(activity, 900, y, 300, y, false);
        }
        assertEquals(0, page());
    }

    @Test
    public void verticalSwipesOpenAndCloseThePanelOrPullDownNotifications() {
        activity = TestLauncher.start().get();
        // Writing the launcher's listener into enabled_notification_listeners gives it
        // notification access, so the downward swipe starts BackService with action_notif.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                activity.getPackageName() + "/" + NotificationListener.class.getName());
        float x = 500;
        float h = LauncherDefaults.screenHeight;
        drag(activity, x, h * 0.3f, x, h * 0.6f, false);  // down on a page: the status bar comes down
        TestLauncher.settle();
        Intent service = shadowOf(TestLauncher.app()).getNextStartedService();
        assertEquals("action_notif", service.getAction());
        assertEquals(BackService.class.getName(), service.getComponent().getClassName());

        drag(activity, x, h * 0.6f, x, h * 0.3f, false);  // up on a page: the bottom panel opens
        TestLauncher.settle();
        assertTrue(activity.isBotPanelVisible());
        // The upward swipe opens the panel and starts no service.
        assertNull(shadowOf(TestLauncher.app()).getNextStartedService());
        drag(activity, x, h * 0.9f, x, h * 0.98f, false);  // down on the panel: it closes
        TestLauncher.settle();
        assertFalse(activity.isBotPanelVisible());

        drag(activity, x, h * 0.6f, x, h * 0.3f, false);
        TestLauncher.settle();
        assertTrue(activity.isBotPanelVisible());
        // Zero movement at 30% height is a plain touch above the panel.
        drag(activity, x, h * 0.3f, x, h * 0.3f, false);  // a touch on the page above it closes it too
        TestLauncher.settle();
        assertFalse(activity.isBotPanelVisible());
    }
}

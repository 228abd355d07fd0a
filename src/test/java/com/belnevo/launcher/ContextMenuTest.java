/*
 * Opens the item menu on a side-bar app icon with Finger's simulated touches, reads the menu's
 * rows as text and taps them by their position on screen. The tests then check the started
 * intents, the item's scale and the rows stored in the database. openMenu asserts that the menu is
 * open, so every test first checks that its press worked. Each row tap idles for a second
 * afterwards, so the menu's fades finish before the next row lookup or assert.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevo.launcher.contextmenu.ContextMenuView;
import com.belnevo.launcher.item.AppItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The item menu (a long press lifted in place) and its rows, resize included. */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
    /**
     * Each test gets its own activity from Finger.start.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Finger.start();
    }

    private AppItem openMenu(String pkg) {
        // Finger.drag at the item's centre opens the menu. The item is returned so that the resize
        // test can read its scale.
        AppItem item = Finger.find(activity.getSideBar(), pkg);
        float[] at = Finger.center(item);
        Finger.drag(activity, at[0], at[1]);
        assertTrue(activity.isContextMenuOpen());
        return item;
    }

    private static String text(View view) {
        // Depth-first: returns the text of the first TextView found, so a row holding an icon and
        // a label yields the label. Returns null when the row has no TextView.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private List<String> rows() {
        // Only the list's attached children are read, which are the rows laid out on screen, in
        // screen order.
        ListView list = (ListView) activity.findViewById(ResourceHelper.getViewId("list"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    private void tapView(View view) {
        int[] at = new int[2];
        // Taps the view's centre in screen coordinates, then idles a second so the tap's effects
        // and fades finish.
        view.getLocationOnScreen(at);
        Finger.tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        Finger.idle(1000);
    }

    private void tapRow(String label) {
        // A label that is not among the rows gives index -1, getChildAt returns null, and the test
        // fails inside tapView.
        tapRow(rows().indexOf(label));
    }

    private void tapRow(int index) {
        tapView(((ListView) activity.findViewById(ResourceHelper.getViewId("list"))).getChildAt(index));
    }

    private static String started(ShadowActivity shadow, String action) {
        // Checks the action of the next started activity and returns its data URI's
        // scheme-specific part, which for these intents is the package name.
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent.getData().getSchemeSpecificPart();
    }

    @Test
    public void menuRowsShowInfoUninstallAndRemoveTheItem() {
        openMenu("com.example.camera");
        assertEquals(Arrays.asList("Resize", "Remove", "App info", "Uninstall"), rows());
        tapRow("App info");
        assertEquals("com.example.camera", started(shadowOf(activity), "android.settings.APPLICATION_DETAILS_SETTINGS"));
        assertFalse(activity.isContextMenuOpen());
        View menu = activity.findViewById(ResourceHelper.getViewId("list"));
        // Walks up from the list to the enclosing ContextMenuView so that its animation state can
        // be checked.
        while (!(menu instanceof ContextMenuView)) {
            menu = (View) menu.getParent();
        }
        assertFalse("both fades of a tapped row are over", ((ContextMenuView) menu).isAnimating());

        openMenu("com.example.camera");
        tapRow("Uninstall");
        assertEquals("com.example.camera", started(shadowOf(activity), Intent.ACTION_DELETE));

        openMenu("com.example.camera");
        tapRow("Remove");
        TestLauncher.settle();
        assertNull(Finger.find(activity.getSideBar(), "com.example.camera"));
        // Remove takes the icon off the side bar and deletes its stored position. The query joins
        // positions to app icons by package name, so an empty result means no row is left.
        assertEquals(Arrays.asList(), Finger.rows("SELECT p._id FROM item_positions p JOIN item_app_icon a"
                + " ON p.item_id = a._id AND p.item_type = ? WHERE a.app_package_name LIKE ?", "appicon", "com.example.camera%"));
        assertFalse(activity.isContextMenuOpen());
    }

    @Test
    public void appWithShortcutActivitiesGetsALinkMenu() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.MainActivity");
        // A CREATE_SHORTCUT filter on the browser's activity gives its menu a fifth row, and that
        // row opens a two-row submenu.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        openMenu("com.example.browser");
        assertEquals(5, rows().size());
        tapRow(4);
        assertEquals(2, rows().size());
        // Row 1 of the submenu goes back to the item menu.
        tapRow(1);
        assertEquals("back to the item menu", 5, rows().size());
        assertTrue(activity.isContextMenuOpen());
        tapRow(4);
        // Row 0 of the submenu starts the shortcut picker on the browser's activity.
        tapRow(0);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, picker.getAction());
        assertEquals(browser, picker.getComponent());
    }

    @Test
    public void resizeRowScalesTheItemAndStoresIt() {
        AppItem camera = openMenu("com.example.camera");
        tapRow("Resize");
        // Each plus tap adds 0.01. Width and height start glued, so both axes go from 1 to 1.01.
        tapView(activity.findViewById(ResourceHelper.getViewId("ivHorizontalPlus")));
        assertEquals(1.01f, camera.getScaleX(), 1e-4);
        assertEquals(1.01f, camera.getScaleY(), 1e-4);
        TestLauncher.settle();
        assertEquals(Arrays.asList("1.01|1.01"), scales());

        // Unglues the axes, so the two minus taps change only Y, from 1.01 down to 0.99, while X
        // stays 1.01.
        tapView(activity.findViewById(ResourceHelper.getViewId("ivWidthHeightGlued")));
        tapView(activity.findViewById(ResourceHelper.getViewId("ivVerticalMinus")));
        tapView(activity.findViewById(ResourceHelper.getViewId("ivVerticalMinus")));
        assertEquals(1.01f, camera.getScaleX(), 1e-4);
        assertEquals(0.99f, camera.getScaleY(), 1e-4);

        // Restore sets both axes back to 1 and stores them as 1|1.
        tapView(activity.findViewById(ResourceHelper.getViewId("ivRestoreIcon")));
        TestLauncher.settle();
        assertEquals(1f, camera.getScaleX(), 1e-4);
        assertEquals(1f, camera.getScaleY(), 1e-4);
        assertEquals(Arrays.asList("1|1"), scales());

        // Opened again, Resize starts from the stored scale and changes nothing by itself.
        for (int i = 0; i < 3; i++) {
            // Three taps take X from 1 to 1.03.
            tapView(activity.findViewById(ResourceHelper.getViewId("ivHorizontalPlus")));
        }
        View decor = activity.getWindow().getDecorView();
        // Back, pressed and released, leaves resize mode without Restore, so 1.03 is the value
        // kept.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Finger.idle(1000);
        openMenu("com.example.camera");
        tapRow("Resize");
        assertEquals(1.03f, camera.getScaleX(), 1e-4);
    }

    private static List<String> scales() {
        // Uses the same join as the removal check and selects the two scale columns of the camera
        // icon's position rows.
        return Finger.rows("SELECT p.position_x_mod, p.position_y_mod FROM item_positions p JOIN item_app_icon a"
                + " ON p.item_id = a._id AND p.item_type = ? WHERE a.app_package_name LIKE ?", "appicon", "com.example.camera%");
    }
}

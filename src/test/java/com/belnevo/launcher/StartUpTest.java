/*
 * Checks that the launcher's first start fills its item fields with a default layout built from
 * the installed apps, and that a later start restores the same layout. describe turns the work
 * table, side bar, top bar, bottom bar and slide panel into one string each, naming the preset of
 * pages 0 to 4 and each item's key and class, plus the package for apps. The tests compare these
 * strings.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.itemfield.BlockHoldingItemField;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.itemfield.editor.TablePreset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The first start builds the default layout, a later start restores it. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void setUp() {
        TestLauncher.reset();
        // Installed here so that the camera test can delete one package before building the
        // activity; TestLauncher.start installs the same apps again.
        TestLauncher.installDefaultApps();
    }

    private static List<String> describe(MainActivity activity) {
        List<String> fields = new ArrayList<>();
        for (ItemField field : new ItemField[]{activity.getWorkTable(), activity.getSideBar(),
                activity.getTopBar(), activity.getBotBar(), activity.getSlidePanel()}) {
            StringBuilder text = new StringBuilder(field.getFieldName()).append(':');
            for (int page = 0; page < 5; page++) {
                // All five fields are cast to BlockHoldingItemField, so describe needs each one to
                // be one; a page with no preset prints as null.
                TablePreset preset = ((BlockHoldingItemField) field).getPresetAt(page);
                text.append(" page").append(page).append('=').append(preset == null ? null : preset.getPresetName());
            }
            // Items appear in the map's own iteration order, so the later equality check also
            // compares that order.
            for (Map.Entry<Integer, ScaledItem> entry : field.getItemList().entrySet()) {
                ScaledItem item = entry.getValue();
                text.append(' ').append(entry.getKey()).append('=').append(item.getClass().getSimpleName());
                if (item instanceof AppItem) {
                    text.append('(').append(((AppItem) item).getPackageName()).append(')');
                }
            }
            fields.add(text.toString());
        }
        return fields;
    }

    @Test
    public void firstStartBuildsDefaultLayoutAndSecondStartRestoresIt() {
        ActivityController<MainActivity> first = TestLauncher.start();
        List<String> built = describe(first.get());
        // Index 1 is the side bar, following the order of the array in describe.
        String sideBar = built.get(1);
        for (String pkg : new String[]{"com.example.camera", "com.example.browser", "com.example.messages",
                "com.example.dialer", "com.example.settings"}) {
            assertTrue(sideBar, sideBar.contains("(" + pkg + ")"));
        }
        assertTrue(sideBar, sideBar.contains("ShortcutItem"));
        assertTrue(built.get(0), built.get(0).contains("page0=Arc left page1=4x6 page2=Newspaper 1"));
        // Destroying the first activity and settling lets its closing work finish before the
        // second start; reset is not called in between, so stored data carries over.
        first.pause().stop().destroy();
        TestLauncher.settle();

        ActivityController<MainActivity> second = TestLauncher.start();
        assertEquals(built, describe(second.get()));
    }

    @Test
    public void firstStartWithoutACameraAppLeavesOnlyItsSideBarSlotEmpty() {
        // The camera package installed in setUp is removed, and the activity is then built
        // directly, because TestLauncher.start would install the camera again.
        shadowOf(TestLauncher.app().getPackageManager()).deletePackage("com.example.camera");
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        TestLauncher.settle();
        String sideBar = describe(activity).get(1);
        assertFalse(sideBar, sideBar.contains("com.example.camera"));
        assertTrue(sideBar, sideBar.contains("(com.example.browser)"));
    }
}

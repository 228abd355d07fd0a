/*
 * Tests the work-table preset editor through the same edit bar a user taps. It covers choosing a
 * preset, adding, deleting and restoring blocks, resizing a block by its top edge, save-as with
 * name checks, deleting a preset, exporting an .mlp file to external storage and importing it
 * under another name, and the bottom panel's height bar. The assertions show editor mode 2 as the
 * preset editor and mode 3 as the block editor. Taps on editor content go through screenPoint,
 * which inverts the editor's workspace transform to find where a workspace point is drawn on
 * screen.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.PointF;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevo.launcher.itemfield.WorkTable;
import com.belnevo.launcher.itemfield.editor.BlockItem;
import com.belnevo.launcher.itemfield.editor.ItemFieldEditor;
import com.belnevo.launcher.itemfield.editor.TablePreset;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The preset editor, the edit-bar commands, the panel height and .mlp export/import. */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {

    /**
     * Depth-first search returning the first EditText under the view, or null when there is none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types a name into the open save-as dialog and presses its positive button. */
    private static AlertDialog saveAs(String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestLauncher.settle();
        // Returns the dialog so the caller can check whether it is still showing after a refused
        // name.
        return dialog;
    }

    private static String string(String name) {
        return TestLauncher.app().getString(ResourceHelper.getStringId(name));
    }

    @Test
    public void editBarAddsBlockSavesAsNamedPresetAndDeletesIt() {
        MainActivity activity = Finger.start();
        EditorTest.send(activity, "OPEN_EDITOR");
        EditorTest.draw(activity);
        activity.getItemFieldEditor().getEditorButton().performClick();
        TestLauncher.settle();
        assertEquals(2, activity.getItemFieldEditor().getMode());
        WorkTable table = activity.getWorkTable();

        // Select preset with one that another page shows: this page gets a copy of it at once.
        TextView select = activity.findViewById(ResourceHelper.getViewId("btPresetSelect"));
        Finger.tap(activity, select);
        TestLauncher.settle();
        GridView grid = ShadowAlertDialog.getLatestDialog().findViewById(ResourceHelper.getViewId("gvGridView"));
        int arc = 0;
        // Finds the adapter position of the preset named Arc right.
        while (!"Arc right".equals(((TablePreset) grid.getAdapter().getItem(arc)).getPresetName())) {
            arc++;
        }
        assertTrue(((TablePreset) grid.getAdapter().getItem(arc)).getPresetLeft() >= 0);
        int arcBlocks = ((TablePreset) grid.getAdapter().getItem(arc)).getBlocks().size();
        shadowOf(grid).performItemClick(arc);
        TestLauncher.settle();
        TablePreset preset = table.getPresetAt(table.getCurrentPage());
        assertEquals("Arc right", preset.getPresetName());
        assertEquals("Arc right", select.getText().toString());
        assertEquals(arcBlocks, preset.getBlocks().size());
        // The page's copy has a positive database id of its own.
        assertTrue(preset.getItemId() > 0);
        int blocks = preset.getBlocks().size();

        // The edit bar's Add block (button 1) puts a new block into the block editor; there
        // button 1 is Delete block and drops it again.
        EditorTest.press(activity, 1);
        // Add block switches to mode 3 with one more block; pressing button 1 again in mode 3
        // deletes it and returns to mode 2.
        assertEquals(3, activity.getItemFieldEditor().getMode());
        assertEquals(blocks + 1, table.getPresetAt(table.getCurrentPage()).getBlocks().size());
        EditorTest.press(activity, 1);
        assertEquals(2, activity.getItemFieldEditor().getMode());
        assertEquals(blocks, table.getPresetAt(table.getCurrentPage()).getBlocks().size());
        // This third press, back in mode 2, adds a block again, which is why the saved preset
        // below has blocks + 1.
        EditorTest.press(activity, 1);

        // Save as (button 2): an empty and a used name are refused, a new one is stored.
        EditorTest.press(activity, 2);
        // An empty name keeps the dialog open and shows the empty-name toast.
        AlertDialog dialog = saveAs("");
        assertTrue(dialog.isShowing());
        assertEquals(string("dialog_preset_save_as_empty_name"), ShadowToast.getTextOfLatestToast());
        // "4x6" is an existing preset name, so it is refused with the name-exists toast.
        saveAs("4x6");
        assertTrue(dialog.isShowing());
        assertEquals(string("dialog_preset_save_as_name_exists"), ShadowToast.getTextOfLatestToast());
        saveAs("Mine");
        // A new name closes the dialog, stores the preset, and renames the page's preset; its
        // block count includes the re-added block.
        assertFalse(dialog.isShowing());
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        assertTrue(db.findPresetId("worktable", "Mine") >= 0);
        preset = table.getPresetAt(table.getCurrentPage());
        assertEquals("Mine", preset.getPresetName());
        assertEquals(blocks + 1, preset.getBlocks().size());

        // In the block editor (a tap on a block) an unsaved delete is undone by Restore (button 4).
        tapMiddle(activity, table.getBlockAt(table.getCurrentPage(), 0));
        assertEquals(3, activity.getItemFieldEditor().getMode());
        EditorTest.press(activity, 1);
        assertEquals(blocks, table.getPresetAt(table.getCurrentPage()).getBlocks().size());
        EditorTest.press(activity, 4);
        assertEquals(blocks + 1, table.getPresetAt(table.getCurrentPage()).getBlocks().size());

        BlockItem block = table.getBlockAt(table.getCurrentPage(), 0);
        tapMiddle(activity, block);
        assertEquals(3, activity.getItemFieldEditor().getMode());

        // Dragging its top edge down shrinks it from the top; Back, Save and Restore keep the new rect.
        float top = block.y;
        float bottom = block.y + block.height;
        // The screen point at the middle of the block's top edge: block coordinates plus the
        // table's view offset, mapped through screenPoint.
        float[] edge = screenPoint(activity, block.x + block.width / 2 + table.getViewX(), block.y + table.getViewY());
        Finger.drag(activity, edge[0], edge[1], edge[0], edge[1] + 200, 100);
        // The top must move down by more than 100 of the 200 px dragged, while the bottom stays
        // within 1, so only the top edge moved.
        assertTrue(block.y > top + 100);
        assertEquals(bottom, block.y + block.height, 1);
        float moved = block.y;
        // Back (button 0) leaves the block editor. After Save preset, Restore (button 4) must give
        // back the saved y, not the old top.
        EditorTest.press(activity, 0);
        assertEquals(2, activity.getItemFieldEditor().getMode());
        activity.findViewById(ResourceHelper.getViewId("btSavePreset")).performClick();
        TestLauncher.settle();
        EditorTest.press(activity, 4);
        assertEquals(moved, table.getBlockAt(table.getCurrentPage(), 0).y, 1);

        // Delete (button 3; the last preset of its group asks, "remove" drops the row), then an
        // empty slot is ignored.
        EditorTest.press(activity, 3);
        AlertDialog delete = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(delete != dialog && delete.isShowing());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestLauncher.settle();
        // After confirming, the lookup returns -2, the value the test expects for a removed name.
        assertEquals(-2, db.findPresetId("worktable", "Mine"));
        EditorTest.press(activity, 3);
        // Pressing delete on the now-empty slot opens no new dialog: the latest dialog is still
        // the confirmed one.
        assertTrue(ShadowAlertDialog.getLatestDialog() == delete);
    }

    @Test
    public void presetExportsToMlpFileAndImportsAsNewPreset() throws Exception {
        MainActivity activity = Finger.start();
        EditorTest.send(activity, "OPEN_EDITOR");
        EditorTest.draw(activity);
        activity.getItemFieldEditor().getEditorButton().performClick();
        TestLauncher.settle();
        WorkTable table = activity.getWorkTable();
        int blocks = table.getPresetAt(table.getCurrentPage()).getBlocks().size();
        String name = table.getPresetAt(table.getCurrentPage()).getPresetName();
        // The expected export path is the external storage root plus the preset name and ".mlp".
        File exported = new File(Environment.getExternalStorageDirectory(), name + ".mlp");
        View export = activity.findViewById(ResourceHelper.getViewId("btExpPreset"));

        // Without the storage permission the tap only asks for it.
        export.performClick();
        TestLauncher.settle();
        assertFalse(exported.exists());
        // The permission request must include WRITE_EXTERNAL_STORAGE.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Grants both storage permissions before the second tap, which must then write the file.
        shadowOf(TestLauncher.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        export.performClick();
        TestLauncher.settle();
        String xml = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        // The exported XML contains the preset name, and the import step below renames it by
        // replacing that name.
        assertTrue(xml, xml.contains(name));

        // The same layout under another name comes back as a new preset on this page.
        File imported = new File(exported.getParentFile(), "Imported.mlp");
        // Replaces every occurrence of the name with "Imported" in a new file and deletes the
        // export, so only the renamed copy is left to import.
        Files.write(imported.toPath(), xml.replace(name, "Imported").getBytes(StandardCharsets.UTF_8));
        assertTrue(exported.delete());
        activity.findViewById(ResourceHelper.getViewId("btImpPreset")).performClick();
        // The first child of the import dialog's content view is taken as the file list.
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewById(android.R.id.content)).getChildAt(0);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Keeps the last position whose item equals "Imported.mlp", or -1 if there is none.
            position = "Imported.mlp".equals(list.getItemAtPosition(i)) ? i : position;
        }
        shadowOf(list).performItemClick(position);
        TestLauncher.settle();
        assertTrue(DatabaseHelper.getInstance(activity).findPresetId("worktable", "Imported") >= 0);
        TablePreset preset = table.getPresetAt(table.getCurrentPage());
        assertEquals("Imported", preset.getPresetName());
        // The same block count shows the layout came back unchanged; only the name differs.
        assertEquals(blocks, preset.getBlocks().size());
    }

    @Test
    public void panelHeightBarResizesBottomPanelAndStoresIt() {
        MainActivity activity = Finger.start();
        // The panel was opened and closed before: the editor's panel button still shows. Edit
        // opens the preset editor, its panel button the panel's.
        EditorTest.send(activity, "BOTPANEL_OPEN");
        EditorTest.send(activity, "BOTPANEL_CLOSE");
        EditorTest.send(activity, "OPEN_EDITOR");
        EditorTest.draw(activity);
        Finger.tap(activity, activity.getItemFieldEditor().getEditorButton());
        Finger.tap(activity, activity.findViewById(ResourceHelper.getViewId("btEditPanelPreset")));
        assertEquals(2, activity.getItemFieldEditor().getMode());
        View bar = activity.getItemFieldEditor().getPanelHeightBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        // The horizontal centre of the bar, in screen coordinates.
        float x = at[0] + bar.getWidth() / 2f;
        int before = activity.getSlidePanel().getViewHeight();
        PrefStore prefs = PrefStore.getInstance(activity);
        float stored = prefs.getFloat("pref_panel_sizepanel", -1);

        // Dragging the bar up to its middle grows the panel to half the bar's range.
        Finger.touch(activity, MotionEvent.ACTION_DOWN, x, at[1] + bar.getHeight() * 0.8f);
        Finger.touch(activity, MotionEvent.ACTION_MOVE, x, at[1] + bar.getHeight() * 0.6f);
        Finger.touch(activity, MotionEvent.ACTION_UP, x, at[1] + bar.getHeight() * 0.5f);
        Finger.idle(1500);
        TestLauncher.settle();
        int grown = activity.getSlidePanel().getViewHeight();
        assertTrue(grown > before);
        // The stored value is the panel height minus the navigation bar height, divided by
        // heightRatio, within 1. For example, grown 1000, navBarHeight 100 and heightRatio 1.5
        // give 600.
        assertEquals((grown - LauncherDefaults.navBarHeight) / LauncherDefaults.heightRatio,
                prefs.getFloat("pref_panel_sizepanel", -1), 1);

        // Down to the bottom: it stops at the dock and navigation bar height at least.
        Finger.touch(activity, MotionEvent.ACTION_DOWN, x, at[1] + bar.getHeight() * 0.5f);
        // Releases one pixel above the bar's bottom edge.
        Finger.touch(activity, MotionEvent.ACTION_UP, x, at[1] + bar.getHeight() - 1);
        TestLauncher.settle();
        int shrunk = activity.getSlidePanel().getViewHeight();
        // The panel shrinks but stays at least navBarHeight tall.
        assertTrue(shrunk < grown && shrunk >= LauncherDefaults.navBarHeight);
    }

    /** A tap on the middle of a block of the work table's page shown. */
    private static void tapMiddle(MainActivity activity, BlockItem block) {
        WorkTable table = activity.getWorkTable();
        // The block's centre in workspace coordinates, offset by the table's view position.
        float[] at = screenPoint(activity, block.x + block.width / 2 + table.getViewX(), block.y + block.height / 2 + table.getViewY());
        Finger.tap(activity, at[0], at[1]);
    }

    /** The screen point whose editor workspace coordinates are (x, y). */
    private static float[] screenPoint(MainActivity activity, float x, float y) {
        ItemFieldEditor editor = activity.getItemFieldEditor();
        // Maps two screen points into workspace coordinates and inverts the mapping linearly on
        // each axis. For example, if (0,0) maps to (-200,-100) and (1000,1000) to (1800,1900),
        // workspace x 800 gives screen x (800+200)*1000/2000 = 500.
        PointF zero = editor.toWorkspaceCoords(new PointF(0, 0));
        PointF unit = editor.toWorkspaceCoords(new PointF(1000, 1000));
        return new float[]{(x - zero.x) * 1000 / (unit.x - zero.x), (y - zero.y) * 1000 / (unit.y - zero.y)};
    }
}

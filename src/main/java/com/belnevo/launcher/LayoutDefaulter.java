/*
 * Fills each kind of launcher field with its first-run default layout. Every createDefault method
 * follows the same path: it writes snap-grid preferences scaled by LauncherDefaults ratios and
 * sets the snap grid on the field. It then builds one TablePreset holding a single
 * FixedPositionBlock grid and installs that preset when the field is a BlockHoldingItemField. When
 * the field is a DbItemField, it saves the preset through DatabaseHelper and copies the returned
 * ids back into it. The sidebar also places a fixed set of app and shortcut items in rows. The
 * work table instead applies preset files collected from the "table-presets" assets.
 */
package com.belnevo.launcher;

import android.content.Context;
import android.content.Intent;

import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.ShortcutItem;
import com.belnevo.launcher.itemfield.BlockHoldingItemField;
import com.belnevo.launcher.itemfield.DbItemField;
import com.belnevo.launcher.itemfield.SideBar;
import com.belnevo.launcher.itemfield.SlideScreen;
import com.belnevo.launcher.itemfield.WorkTable;
import com.belnevo.launcher.itemfield.editor.BlockItem;
import com.belnevo.launcher.itemfield.editor.FixedPositionBlock;
import com.belnevo.launcher.itemfield.editor.PresetApplier;
import com.belnevo.launcher.itemfield.editor.TablePreset;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;
import com.belnevo.launcher.shortcuts.ShortcutIntentFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Class that fills workspace fields with default items
 */
public class LayoutDefaulter {
    /**
     * Records the screen size from LauncherDefaults as it was at first setup. Each value is
     * written and applied as its own edit.
     */
    public static void storeScreenDimens(Context baseCtx) {
        PrefStore.getInstance(baseCtx).putInt("pref_init_screen_height", LauncherDefaults.screenHeight).apply();
        PrefStore.getInstance(baseCtx).putInt("pref_init_screen_width", LauncherDefaults.screenWidth).apply();
    }

    /**
     * Creates a default bottom panel
     * @param baseCtx base Context
     * @param fieldWidth width of the to-be-created SlideScreen
     * @param fieldHeight height of the to-be-created SlideScreen
     * @param slideScreen {@link SlideScreen} to generate items on
     */
    public static void createDefaultBottomPanel(final Context baseCtx, final int fieldWidth, final int fieldHeight, final SlideScreen slideScreen) {
        Logger.log("Defaulter", "Generated default bottom panel");

        // first we save some dimension params
        // snap grid is always 10dp on every device
        PrefStore.getInstance(baseCtx).putFloat("pref_snap_grid_cellpanel", 10.0f / LauncherDefaults.averageRatio).apply();
        slideScreen.setSnapGridDp(10);
        // The panel height preference is the field height divided by heightRatio. For example, 600
        // with ratio 2 stores 300.
        PrefStore.getInstance(baseCtx).putFloat("pref_panel_sizepanel", fieldHeight / LauncherDefaults.heightRatio).apply();
        // now lets generate a single block
        ArrayList<BlockItem> blocks = new ArrayList<>();
        // The preset starts without database ids. The save callback below sets them only for
        // DbItemField fields.
        final TablePreset defaultPreset = new TablePreset(null, 0, 0);
        defaultPreset.setPresetName(baseCtx.getString(ResourceHelper.getStringId("panel_default_preset_name")));

        final FixedPositionBlock block = new FixedPositionBlock();
        // The grid is 4 by 4 and covers the whole field.
        block.fillGrid(4, 4, fieldWidth, fieldHeight);
        // The single block sits at the field's origin and covers the full width and height.
        blocks.add(new BlockItem(defaultPreset, block, 0, 0, fieldWidth, fieldHeight));
        defaultPreset.setBlocks(blocks);

        // Only fields that hold blocks get the preset installed, but the save below does not
        // depend on this check.
        if (slideScreen instanceof BlockHoldingItemField) {
            slideScreen.replacePresets(defaultPreset);
        }

        if (slideScreen instanceof DbItemField) {
            // database support is here, lets save
            DatabaseHelper.getInstance(baseCtx).saveTablePreset(slideScreen.getFieldName(), defaultPreset, new DatabaseHelper.TablePresetSavedListener() {
                @Override
                public void onTablePresetSaved(long presetId, long blocksGroupId, ArrayList<Long> blockIds) {
                    defaultPreset.setItemId(presetId);
                    defaultPreset.setItemGroupId(blocksGroupId);
                    int i = 0;
                    for (BlockItem blk : defaultPreset.getBlocks()) {
                        // Each block gets the id at its own index through setLastUpdate.
                        blk.setLastUpdate(blockIds.get(i));
                        i++;
                    }
                }
            });
        }

    }

    /**
     * Creates a default bottom dock
     * @param baseCtx base Context
     * @param fieldWidth width of the to-be-created SideBar
     * @param fieldHeight height of the to-be-created SideBar
     * @param slideScreen {@link SideBar} to generate items on
     */
    public static void createDefaultBottomDock(final Context baseCtx, final int fieldWidth, final int fieldHeight, final SideBar slideScreen) {
        Logger.log("Defaulter", "Generated default bottom dock");
        // first we save some dimension params
        // snap grid is always 10dp on every device
        PrefStore.getInstance(baseCtx).putFloat("pref_snap_grid_cellbottom_dock", 10.0f / LauncherDefaults.averageRatio).apply();
        slideScreen.setSnapGridDp(10);

        // field size is always fieldWidth x (fieldHeight - navBarHeight)
        // now lets generate a single block
        ArrayList<BlockItem> blocks = new ArrayList<>();
        final TablePreset defaultPreset = new TablePreset(null, 0, 0);
        defaultPreset.setPresetName(baseCtx.getString(ResourceHelper.getStringId("bot_bar_default_preset_name")));

        final FixedPositionBlock block = new FixedPositionBlock();
        // The grid is 5 by 1 and leaves out the navigation bar height. For example, a field 200
        // high with a nav bar of 48 gets a grid 152 high.
        block.fillGrid(5, 1, fieldWidth, fieldHeight - LauncherDefaults.navBarHeight);
        // The block starts at y 0, so the strip left uncovered is at the bottom.
        blocks.add(new BlockItem(defaultPreset, block, 0, 0, fieldWidth, fieldHeight - LauncherDefaults.navBarHeight));
        defaultPreset.setBlocks(blocks);

        if (slideScreen instanceof BlockHoldingItemField) {
            slideScreen.replacePresets(defaultPreset);
        }

        if (slideScreen instanceof DbItemField) {
            // database support is here, lets save
            DatabaseHelper.getInstance(baseCtx).saveTablePreset(slideScreen.getFieldName(), defaultPreset, new DatabaseHelper.TablePresetSavedListener() {
                @Override
                public void onTablePresetSaved(long presetId, long blocksGroupId, ArrayList<Long> blockIds) {
                    defaultPreset.setItemId(presetId);
                    defaultPreset.setItemGroupId(blocksGroupId);
                    int i = 0;
                    for (BlockItem blk : defaultPreset.getBlocks()) {
                        blk.setLastUpdate(blockIds.get(i));
                        i++;
                    }
                }
            });
        }
    }

    /**
     * Creates a default top dock
     * @param baseCtx base Context
     * @param fieldWidth width of the to-be-created SideBar
     * @param fieldHeight height of the to-be-created SideBar
     * @param sideBar {@link SideBar} to generate items on
     */
    public static void createDefaultTopDock(final Context baseCtx, final int fieldWidth, final int fieldHeight, final SideBar sideBar) {
        Logger.log("Defaulter", "Generated default top dock");
        // first we save some dimension params
        // snap grid is always 10dp on every device
        PrefStore.getInstance(baseCtx).putFloat("pref_snap_grid_celltop_dock", 10.0f / LauncherDefaults.averageRatio).apply();
        sideBar.setSnapGridDp(10);

        // field size is always fieldWidth x (fieldHeight - statusBarHeight)
        // now lets generate a single block
        ArrayList<BlockItem> blocks = new ArrayList<>();
        final TablePreset defaultPreset = new TablePreset(null, 0, 0);
        // The top dock reuses the bottom dock's preset name resource.
        defaultPreset.setPresetName(baseCtx.getString(ResourceHelper.getStringId("bot_bar_default_preset_name")));

        final FixedPositionBlock block = new FixedPositionBlock();
        // The grid is 5 by 1 over the height minus the status bar height.
        block.fillGrid(5, 1, fieldWidth, fieldHeight - LauncherDefaults.statusBarHeight);
        // The block starts at y statusBarHeight, so the strip left uncovered is at the top. For
        // example, a field 200 high with a status bar of 24 gets a block from 24 to 200.
        blocks.add(new BlockItem(defaultPreset, block, 0, LauncherDefaults.statusBarHeight, fieldWidth, fieldHeight - LauncherDefaults.statusBarHeight));
        defaultPreset.setBlocks(blocks);

        if (sideBar instanceof BlockHoldingItemField) {
            sideBar.replacePresets(defaultPreset);
        }

        if (sideBar instanceof DbItemField) {
            // database support is here, lets save
            DatabaseHelper.getInstance(baseCtx).saveTablePreset(sideBar.getFieldName(), defaultPreset, new DatabaseHelper.TablePresetSavedListener() {
                @Override
                public void onTablePresetSaved(long presetId, long blocksGroupId, ArrayList<Long> blockIds) {
                    defaultPreset.setItemId(presetId);
                    defaultPreset.setItemGroupId(blocksGroupId);
                    int i = 0;
                    for (BlockItem blk : defaultPreset.getBlocks()) {
                        blk.setLastUpdate(blockIds.get(i));
                        i++;
                    }
                }
            });
        }
    }

    /**
     * Creates a default work table
     * @param baseCtx base context
     * @param fieldWidth width of the to-be-created WorkTable
     * @param fieldHeight height of the to-be-created WorkTable
     * @param defaultTable the {@link WorkTable} to generate items on
     */
    public static void createDefaultWorkTable(final MainActivity baseCtx, final int fieldWidth, final int fieldHeight, WorkTable defaultTable) {
        Logger.log("Defaulter", "Generated default worktable");
        PrefStore.getInstance(baseCtx).putFloat("pref_snap_grid_cellworktable", 10.0f / LauncherDefaults.averageRatio).apply();
        defaultTable.setSnapGridDp(10);
        // The table is five field widths wide. The preference stores that width divided by
        // widthRatio, while the field gets the raw value.
        PrefStore.getInstance(baseCtx).putFloat("pref_table_max_x", 5 * fieldWidth / LauncherDefaults.widthRatio).apply();
        defaultTable.setMaxX(5 * fieldWidth);
        // Home page 2 goes with a scroll of two widths, so pages are counted from 0. For example,
        // a width of 1080 gives maxX 5400 and scroll 2160.
        defaultTable.setHomePage(2);
        defaultTable.setScrollDX(2 * fieldWidth);
        defaultTable.invalidate();
        final ArrayList<String> presets = new ArrayList<String>();
        // The result of the walk is ignored, so a failing asset listing leaves only the paths
        // gathered before it. Sorting applies the presets in path order.
        collectAssetPaths(baseCtx, "table-presets", presets);
        Collections.sort(presets);
        final PresetApplier applier = new PresetApplier();
        for (String preset : presets) {
            Logger.log("PresetsList", preset);
        }
        // The presets go to the work table returned by baseCtx.getWorkTable(), not to the
        // defaultTable argument.
        applier.applyPresets(baseCtx, presets, baseCtx.getWorkTable());
    }

    // helper method to recursively get all files from Assets
    private static boolean collectAssetPaths(Context baseCtx, String path, ArrayList<String> collector) {
        try {
            String assets[] = baseCtx.getAssets().list(path);
            // An empty listing also covers a plain file, so a file adds nothing below itself.
            if (assets.length > 0) {
                for (String asset : assets) {
                    if (!collectAssetPaths(baseCtx, path + "/" + asset, collector)) {
                        return false;
                    }
                    // Every entry is added after its own children, so a directory follows its
                    // contents. For example, "table-presets/a/b" comes before "table-presets/a".
                    collector.add(path + "/" + asset);
                }
            }
        } catch (IOException exception) {
            // One failed listing returns false all the way up and stops the walk there.
            return false;
        }
        return true;
    }

    public static void createDefaultSidebar(final Context baseCtx, final int fieldWidth, final int fieldHeight, final SideBar sideBar) {
        Logger.log("Defaulter", "Generated default sidebar");
        // first we save some dimension params
        // snap grid here is 1dp
        PrefStore.getInstance(baseCtx).putFloat("pref_snap_grid_cellsidebar", 1.0f / LauncherDefaults.averageRatio).apply();
        sideBar.setSnapGridDp(1);
        // now lets generate a single block
        ArrayList<BlockItem> blocks = new ArrayList<>();
        final TablePreset defaultPreset = new TablePreset(null, 0, 0);
        defaultPreset.setPresetName(baseCtx.getString(ResourceHelper.getStringId("sidebar_default_preset_name")));

        final FixedPositionBlock block = new FixedPositionBlock();
        // The grid is 1 by 9 and fits between the status bar and the navigation bar.
        block.fillGrid(1, 9, fieldWidth,fieldHeight - LauncherDefaults.statusBarHeight - LauncherDefaults.navBarHeight);
        // The block starts at y statusBarHeight and is as tall as the height left between the two
        // bars.
        blocks.add(new BlockItem(defaultPreset, block, 0, LauncherDefaults.statusBarHeight, fieldWidth, fieldHeight - LauncherDefaults.navBarHeight - LauncherDefaults.statusBarHeight));
        defaultPreset.setBlocks(blocks);
        // here I begin to adjust icons one-by-one in each cell

        TreeMap<Integer, ScaledItem> defaultServices = new TreeMap<>();
        //-external:camera_app-
        String packageName;
        String className;
        // Each hand-picked slot is filled only when the intent resolves and some activity handles
        // it. Otherwise its key is never added.
        Intent cameraIntent = Operations.resolveIntent(baseCtx, "external:camera_app");
        if ((cameraIntent != null) && (cameraIntent.resolveActivity(baseCtx.getPackageManager()) != null)) {
            packageName = cameraIntent.resolveActivity(baseCtx.getPackageManager()).getPackageName();
            // The row y is (fieldHeight minus navBarHeight) divided by 9 with integer division,
            // then multiplied by the slot's row. For example, 1000 - 100 = 900 gives 100 per row,
            // so the camera is at y 100.
            FixedPositionBlock.Cell position0 = defaultPreset.findBestPosition(0, (fieldHeight - LauncherDefaults.navBarHeight)/9, fieldWidth, fieldWidth, 0.5f, 0.5f, 0);
            // The returned x and y are moved back by half the cell's width and height. For
            // example, a cell at 60, 100 of size 80 by 80 becomes 20, 60.
            position0.x = position0.x - position0.width / 2;
            position0.y = position0.y - position0.height / 2;
            // The camera and browser items are built from a package name only.
            defaultServices.put(1, new AppItem(baseCtx, 0, position0.x, position0.y, position0.width, position0.height, packageName));
            defaultServices.get(1).applyLayout();
        }
        //-external:browser_app-
        Intent browserIntent = Operations.resolveIntent(baseCtx, "external:browser_app");
        if ((browserIntent != null) && (browserIntent.resolveActivity(baseCtx.getPackageManager()) != null)) {
            packageName = browserIntent.resolveActivity(baseCtx.getPackageManager()).getPackageName();
            FixedPositionBlock.Cell position1 = defaultPreset.findBestPosition(0, (fieldHeight - LauncherDefaults.navBarHeight)/9*2, fieldWidth, fieldWidth, 0.5f, 0.5f, 0);
            position1.x = position1.x - position1.width / 2;
            position1.y = position1.y - position1.height / 2;
            defaultServices.put(2, new AppItem(baseCtx, 0, position1.x, position1.y, position1.width, position1.height, packageName));
            defaultServices.get(2).applyLayout();
        }
        //-external:sms_app-
        Intent smsIntent = Operations.resolveIntent(baseCtx, "external:sms_app");
        if ((smsIntent != null) && (smsIntent.resolveActivity(baseCtx.getPackageManager()) != null)) {
            packageName = smsIntent.resolveActivity(baseCtx.getPackageManager()).getPackageName();
            // The SMS and dialer items also take the resolved class name.
            className = smsIntent.resolveActivity(baseCtx.getPackageManager()).getClassName();
            FixedPositionBlock.Cell position2 = defaultPreset.findBestPosition(0, (fieldHeight - LauncherDefaults.navBarHeight)/9*3, fieldWidth, fieldWidth, 0.5f, 0.5f, 0);
            position2.x = position2.x - position2.width / 2;
            position2.y = position2.y - position2.height / 2;
            defaultServices.put(3, new AppItem(baseCtx, 0, position2.x, position2.y, position2.width, position2.height, packageName, className));
            defaultServices.get(3).applyLayout();
        }
        //-external:dialer_app-
        Intent dialIntent = Operations.resolveIntent(baseCtx, "external:dialer_app");
        // Slot 4 is left empty when its intent or activity does not
        // resolve.
        if ((dialIntent != null) && (dialIntent.resolveActivity(baseCtx.getPackageManager()) != null)) {
            packageName = dialIntent.resolveActivity(baseCtx.getPackageManager()).getPackageName();
            className = dialIntent.resolveActivity(baseCtx.getPackageManager()).getClassName();
            FixedPositionBlock.Cell position3 = defaultPreset.findBestPosition(0, (fieldHeight - LauncherDefaults.navBarHeight) / 9 * 4, fieldWidth, fieldWidth, 0.5f, 0.5f, 0);
            position3.x = position3.x - position3.width / 2;
            position3.y = position3.y - position3.height / 2;
            defaultServices.put(4, new AppItem(baseCtx, 0, position3.x, position3.y, position3.width, position3.height, packageName, className));
            defaultServices.get(4).applyLayout();
        }
        //-app_drawer-
        FixedPositionBlock.Cell position5 = defaultPreset.findBestPosition(0, (fieldHeight - LauncherDefaults.navBarHeight)/9*5, fieldWidth, fieldWidth, 0.5f, 0.5f, 0);
        position5.x = position5.x - position5.width / 2;
        position5.y = position5.y - position5.height / 2;
        // The app drawer shortcut is always added. Its key 0 puts it first in the map even though
        // it sits on row 5.
        defaultServices.put(0, new ShortcutItem(baseCtx, 0, position5.x, position5.y, position5.width, position5.height, new ShortcutIntentFactory().createShortcutIntent(baseCtx, Operations.appDrawer)));
        ((ShortcutItem)defaultServices.get(0)).setIcon(baseCtx.getResources().getDrawable(Operations.appDrawer.getIconId()));
        defaultServices.get(0).applyLayout();
        //-external:settings_app-
        Intent settingsIntent = Operations.resolveIntent(baseCtx, "external:settings_app");
        if ((settingsIntent != null) && (settingsIntent.resolveActivity(baseCtx.getPackageManager()) != null)) {
            packageName = settingsIntent.resolveActivity(baseCtx.getPackageManager()).getPackageName();
            // Because of integer division, the settings row can fall short of the bottom. For
            // example, 905 / 9 * 9 = 900.
            FixedPositionBlock.Cell position8 = defaultPreset.findBestPosition(0, (fieldHeight - LauncherDefaults.navBarHeight)/9*9, fieldWidth, fieldWidth, 0.5f, 0.5f, 0);
            position8.x = position8.x - position8.width / 2;
            position8.y = position8.y - position8.height / 2;
            defaultServices.put(8, new AppItem(baseCtx, 0, position8.x, position8.y, position8.width, position8.height, packageName));
            defaultServices.get(8).applyLayout();
        }
        // end of hand picking
        for (ScaledItem item : defaultServices.values()) {
            // Every item is linked to the sidebar before the list is handed over.
            item.setItemField(sideBar);
        }
        // The TreeMap keys are slot numbers, so values() and keySet() run in ascending key order.
        // Keys 5 to 7 are never used.
        sideBar.setItemList(defaultServices);

        if (sideBar instanceof BlockHoldingItemField) {
            sideBar.replacePresets(defaultPreset);
        }

        // Items are saved only for DbItemField fields, each with its slot key, after the preset
        // save has been requested.
        if (sideBar instanceof DbItemField) {
            // database support is here, lets save
            DatabaseHelper.getInstance(baseCtx).saveTablePreset(sideBar.getFieldName(), defaultPreset, new DatabaseHelper.TablePresetSavedListener() {
                @Override
                public void onTablePresetSaved(long presetId, long blocksGroupId, ArrayList<Long> blockIds) {
                    defaultPreset.setItemId(presetId);
                    defaultPreset.setItemGroupId(blocksGroupId);
                    int i = 0;
                    for (BlockItem blk : defaultPreset.getBlocks()) {
                        blk.setLastUpdate(blockIds.get(i));
                        i++;
                    }
                }
            });
            for (Integer serviceNumber : defaultServices.keySet()) {
                sideBar.saveItem(defaultServices.get(serviceNumber), serviceNumber);
            }
        }
    }
}

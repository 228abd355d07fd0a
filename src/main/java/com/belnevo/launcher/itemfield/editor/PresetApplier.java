/*
 * Imports each named asset as a TablePreset sized to the field, then either adds it to the field
 * at a horizontal offset or only saves it to the database. Four preset names map to fixed offsets
 * of 0, 1, 2 and 4 field widths; any other successfully imported preset is saved under the field's
 * name without being added. Database results arrive through a callback that writes the new item
 * id, group id and block ids back into the preset.
 */
package com.belnevo.launcher.itemfield.editor;

import android.content.Context;

import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.itemfield.BlockHoldingItemField;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.prefs.DatabaseHelper;

import java.util.ArrayList;

/**
 * Adds asset presets
 */

public class PresetApplier {
    public void applyPresets(MainActivity activity, ArrayList<String> assets, ItemField field){
        for (String asset : assets) {
            TablePreset preset = new TablePreset(null, 0, 0);
            int presetHeight = field.getViewHeight();
            // Cuts the preset height by the part of the field below the navigation bar. Example:
            // screen 2000, nav bar 100, field y 200, height 1800: bottom 2000 is 100 past 1900, so
            // the height becomes 1700.
            if ((field.getViewY() + field.getViewHeight()) > LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight) {
                int bottomOverlap = (field.getViewY() + field.getViewHeight()) - (LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight);

                presetHeight = field.getViewHeight() - bottomOverlap;
            }

            // Only presets whose XML import succeeds go on; the four named ones require the field
            // to be a BlockHoldingItemField for the cast.
            if (preset.importPresetXml(activity, "asset:" + asset, field.getViewWidth(), presetHeight)) {
                if (preset.getPresetName().equals("Arc left"))
                    addPresetToItem(activity,preset, (BlockHoldingItemField) field, 0);
                else if (preset.getPresetName().equals("4x6"))
                    addPresetToItem(activity,preset, (BlockHoldingItemField) field, 1);
                else if (preset.getPresetName().equals("Newspaper 1")) {
                    addPresetToItem(activity,preset, (BlockHoldingItemField) field, 2);
                } else if (preset.getPresetName().equals("Arc right")) {
                    addPresetToItem(activity,preset, (BlockHoldingItemField) field, 4);
                } else
                    applyPresetByName(activity,preset, field.getFieldName());
            }
        }
    }

    private void applyPresetByName(final Context context, final TablePreset preset, String itemName){
        final String presetName = preset.getPresetName();

        // Left and top are set to -1 for presets that are saved without being placed on the field.
        preset.setPresetLeft(-1);
        preset.setPresetTop(-1);

        DatabaseHelper.getInstance(context).saveTablePreset(itemName, preset, new DatabaseHelper.TablePresetSavedListener() {
            @Override
            public void onTablePresetSaved(long itemId, long itemGroupId, ArrayList<Long> blockIds) {
                preset.setItemId(itemId);
                preset.setItemGroupId(itemGroupId);

                int bb=0;

                // Pairs ids with blocks by index, so blockIds must hold at least one id per block,
                // in block order.
                for (BlockItem block : preset.getBlocks()) {
                    block.setLastUpdate(blockIds.get(bb));
                    bb++;
                }
            }
        });
    }

    private void addPresetToItem(final Context context, final TablePreset preset, final BlockHoldingItemField rf, int offset){
        Logger.log("PresetToTable","Adding "+preset.getPresetName()+" to "+rf.getFieldName()+" on "+(rf.getViewWidth()*offset));
        // The offset counts whole field widths. Example: field width 1080 and offset 2 give left
        // 2160.
        preset.setPresetLeft(rf.getViewWidth()*offset);
        preset.setPresetTop(0);
        rf.addPreset(preset);

        rf.invalidate();

        // Set to -1 before saving; the callback replaces it with the stored item id.
        preset.setItemId(-1);

        DatabaseHelper.getInstance(context).saveTablePreset(rf.getFieldName(), preset, new DatabaseHelper.TablePresetSavedListener() {
            @Override
            public void onTablePresetSaved(long itemId, long itemGroupId, ArrayList<Long> blockIds) {
                preset.setItemId(itemId);
                preset.setItemGroupId(itemGroupId);

                preset.restoreBlockIds(blockIds);
            }
        });
    }
}

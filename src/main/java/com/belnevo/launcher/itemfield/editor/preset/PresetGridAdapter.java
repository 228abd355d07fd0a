/*
 * Supplies the preset grid with one cell per TablePreset, showing its name and a preview bitmap
 * sized from the item field's current view size. setField must be called before the grid asks for
 * views, since getView reads the field for every cell.
 */
package com.belnevo.launcher.itemfield.editor.preset;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.itemfield.editor.TablePreset;

import java.util.List;

public class PresetGridAdapter extends ArrayAdapter<TablePreset> {
    private ItemField field;
    /**
     * View ids are resolved once per adapter instance and reused for every cell.
     */
    int nameViewId = ResourceHelper.getViewId("tvPresetName");
    int previewViewId = ResourceHelper.getViewId("ivPresetPreview");
    private int layoutResId;

    public PresetGridAdapter(Context context, int layoutResourceId, List<TablePreset> presets) {
        super(context, layoutResourceId, presets);
        layoutResId = layoutResourceId;
    }

    public void setField(ItemField field) {
        this.field = field;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        // Recycled cells are reused as they are; both views are refilled below, so no stale name
        // or preview remains.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(layoutResId, parent, false);
        } else {
            row = convertView;
        }

        TextView name = row.findViewById(nameViewId);
        ImageView preview = row.findViewById(previewViewId);

        TablePreset data = getItem(position);

        name.setText(data.getPresetName());
        // Preview size is the field size times 0.4, times the ratio of field width to screen
        // width. Example: a 540 px wide, 800 px high field on a 1080 px screen gives a scale of
        // 0.2 and a 108 by 160 preview; the int casts truncate.
        float scale = ((float)field.getViewWidth()/ LauncherDefaults.screenWidth) * 0.4f;
        preview.setImageBitmap(data.getPreviewBitmap(field.getViewWidth(), field.getViewHeight(),
                (int)(field.getViewWidth()*scale), (int)(field.getViewHeight()*scale)));

        return row;
    }
}

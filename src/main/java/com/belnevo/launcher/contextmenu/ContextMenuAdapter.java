/*
 * Turns an array of context-menu operations into list rows of an icon and a label. It also
 * remembers the launcher item and field the menu was opened for, so ContextMenuView can pass them
 * to ContextMenuActions.performOperation. Rows are recycled through a ViewHolder kept in the row's
 * tag. Link rows take their text and icon from the linked package's own resources. Other rows
 * resolve their label key and icon name by name and tint the icon with the primary color.
 */
package com.belnevo.launcher.contextmenu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.itemfield.ItemField;

public class ContextMenuAdapter extends ArrayAdapter<ContextMenuActions.ContextOperation> {

    private ScaledItem launcherItem;
    private ItemField itemField;

    private class ViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * getView inflates its own row layout, so the resource id passed here does not choose how rows
     * look.
     */
    public ContextMenuAdapter(Context context, int resId, ContextMenuActions.ContextOperation[] items) {
        super(context, resId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (convertView == null) {
            convertView = inflater.inflate(ResourceHelper.getLayoutId("contextmenulistitem"), parent, false);
        }

        ViewHolder h;

        // A recycled row already carries its holder, which saves the two view lookups.
        if(convertView.getTag() != null && convertView.getTag() instanceof ViewHolder){
            h = (ViewHolder)convertView.getTag();
        }else{
            h = new ViewHolder();
            h.icon = (ImageView) convertView.findViewById(ResourceHelper.getViewId("icon"));
            h.label = (TextView) convertView.findViewById(ResourceHelper.getViewId("text"));
            convertView.setTag(h);
        }


        
        if(getItem(position) != null) {
            // Any failure loading the other package's resources, such as a removed package or a
            // missing id, is logged, and the row falls back to the generic link label with no
            // icon.
            if (getItem(position) instanceof ContextMenuActions.LinkItem) {
                try {
                    Resources resources = getContext().getPackageManager().getResourcesForApplication(((ContextMenuActions.LinkItem) getItem(position)).packageName);

                    h.icon.setImageDrawable(resources.getDrawable(((ContextMenuActions.LinkItem) getItem(position)).iconRes));
                    h.label.setText(resources.getString(((ContextMenuActions.LinkItem) getItem(position)).labelRes));
                } catch (Exception e) {
                    Logger.logException(e);
                    h.label.setText(ResourceHelper.getStringId("context_operation_link"));
                    h.icon.setImageDrawable(null);
                }

            } else {
                // A result of 0 means the key has no string; the label then keeps its current
                // text.
                int res = ResourceHelper.getStringId(getItem(position).labelKey);
                if (res != 0)
                    h.label.setText(res);

                if(getItem(position).iconName != null){
                    // The drawable must be a BitmapDrawable for the cast to work; its bitmap is
                    // tinted with colorPrimary.
                    h.icon.setImageBitmap(GraphicsUtils.tintBitmap(((BitmapDrawable) getContext().getResources().getDrawable(ResourceHelper.getDrawableId(getItem(position).iconName))).getBitmap(), getContext().getResources().getColor(ResourceHelper.getColorId("colorPrimary"))));
                }else{
                    h.icon.setImageBitmap(null);
                }
            }
        }

        return convertView;
    }

    public void setLauncherItem(ScaledItem item){
        launcherItem = item;
    }

    public void setItemField(ItemField field){
        itemField = field;
    }

    public ScaledItem getLauncherItem(){
        return launcherItem;
    }

    public ItemField getItemField(){
        return itemField;
    }
}

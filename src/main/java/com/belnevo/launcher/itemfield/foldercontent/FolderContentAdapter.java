/*
 * Feeds app icons, labels and badges to the grid shown inside an opened folder. The adapter keeps
 * its own list of ScaledItem entries and routes the ArrayAdapter item lookup, position, removal
 * and count overrides to it, so those overrides do not use the superclass's list. Display settings
 * (badge drawable and size, label alpha and visibility, and the package names that get a badge)
 * live in fields and are applied each time getView binds a cell. Of the methods here, only
 * addSelectedLabel and removeSelectedLabel call notifyDataSetChanged, so callers of the others
 * must notify themselves.
 */
package com.belnevo.launcher.itemfield.foldercontent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.CustomEllipsizeTextView;
import com.belnevo.launcher.item.ScaledItem;

import java.util.ArrayList;
import java.util.List;

public class FolderContentAdapter extends ArrayAdapter {
    private float badgeSize;
    private Drawable badgeDrawable;
    float spacerSize;
    private float textAlpha;
    private boolean labelVisible;
    private int layoutResId;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public int getPosition(Object item) {
        return indexOfItem((ScaledItem)item);
    }

    @Override
    public void remove(Object item) {
        removeItem((ScaledItem)item);
    }

    private ArrayList<ScaledItem> items;
    private ArrayList<String> selectedLabels = new ArrayList<>();

    /**
     * Reads the badge drawable, badge size and folder spacer size through ResourceHelper and keeps
     * the given layout id for inflating cells in getView.
     */
    public FolderContentAdapter(Context context, int layout) {
        super(context, layout);
        badgeDrawable = ResourceHelper.getDrawable2("notif_badge");
        badgeSize = ResourceHelper.getDimension2("badge_size");

        // Only bitmap badges are recolored: the drawable becomes a new BitmapDrawable around the
        // bitmap that recolorBitmap returns for the source and toning colors, while other drawable
        // types stay as loaded.
        if(badgeDrawable instanceof BitmapDrawable) {

            int toningColor = ResourceHelper.getColor2("badge_toning_color");
            int sourceColor = ResourceHelper.getColor2("badge_source_color");
            badgeDrawable = new BitmapDrawable(getContext().getResources(), GraphicsUtils.recolorBitmap(((BitmapDrawable)badgeDrawable).getBitmap(), sourceColor, toningColor));
        }
        textAlpha = 1f;
        labelVisible = true;
        spacerSize = ResourceHelper.context.getResources().getDimension(ResourceHelper.getDimenId("item_folder_spacer_size"));

        layoutResId = layout;
    }

    public void setBadgeSize(float size) {
        badgeSize = size;
    }

    public Drawable getBadgeDrawable() {
        return badgeDrawable;
    }

    public void setBadgeDrawable(Drawable badgeDrawable) {
        this.badgeDrawable = badgeDrawable;
    }

    /**
     * Returns true when newItems matches the current list element by element under equals, in
     * which case the stored list is kept. Otherwise the list becomes a copy of newItems, so later
     * edits to the caller's list do not reach the adapter. When the lists differ, newItems must
     * not be null, since copying null throws NullPointerException.
     */
    public boolean setItems(ArrayList<ScaledItem> newItems) {
        boolean equal = false;
        if(items != null && newItems != null && items.size() == newItems.size()) {
            equal = true;
            for(int i = 0; i < newItems.size(); i++) {
                if(!newItems.get(i).equals(items.get(i))) {
                    equal = false;
                    break;
                }
            }
        }

        if(!equal) items = new ArrayList<>(newItems);

        return equal;
    }

    public void setTextAlpha(float alpha) {
        textAlpha = alpha;
    }

    public float getTextAlpha() {
        return textAlpha;
    }

    public void setLabelVisible(boolean visible) {
        labelVisible = visible;
    }

    /**
     * Replaces the badge set without notifying, so the grid changes only on the next notify or
     * rebind.
     */
    public void setSelectedLabels(List<String> labels) {
        selectedLabels.clear();
        selectedLabels.addAll(labels);
    }

    /**
     * The return value reports whether the set changed, and notifyDataSetChanged runs only then;
     * addSelectedLabel follows the same rule, so repeated calls with one label cause no redraw.
     */
    public boolean removeSelectedLabel(String label) {
        if(selectedLabels.contains(label)) {
            selectedLabels.remove(label);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public boolean addSelectedLabel(String label) {
        if(!selectedLabels.contains(label)) {
            selectedLabels.add(label);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A cell is inflated only when no recycled view is offered; its holder caches the child
        // views and is stored as the tag, so recycled cells skip findViewById.
        if(convertView == null) {
            convertView = ((LayoutInflater)ResourceHelper.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, parent, false);

            convertView.setLayoutParams(new AbsListView.LayoutParams((int)LauncherDefaults.folderInsideIconWidth, (int)LauncherDefaults.folderInsideIconHeight));

            holder = new ViewHolder();

            holder.labelView = (CustomEllipsizeTextView) convertView.findViewById(ResourceHelper.getViewId("label"));
            holder.iconView = (ImageView) convertView.findViewById(ResourceHelper.getViewId("icon"));
            holder.iconMaskView = (ImageView) convertView.findViewById(ResourceHelper.getViewId("icon_mask"));
            holder.badgeView = convertView.findViewById(ResourceHelper.getViewId("vBadge"));
            holder.labelParams = (RelativeLayout.LayoutParams) holder.labelView.getLayoutParams();

            // Each newly inflated cell registers its holder's listener with ResourceHelper, so
            // later refreshes recolor that cell's label.
            ResourceHelper.addRefreshListener(holder.textColorUpdater);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Badge drawable and size are applied on every bind, not just at inflation, so recycled
        // cells pick up setBadgeDrawable and setBadgeSize changes.
        holder.badgeView.setBackground(badgeDrawable);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.badgeView.getLayoutParams();
        params.width = (int)badgeSize;
        params.height = (int)badgeSize;
        holder.badgeView.setLayoutParams(params);

        // Only AppItem entries are bound; for any other ScaledItem the cell keeps whatever a
        // recycled view last showed.
        if(items.get(position) instanceof AppItem) {
            holder.labelView.setText(((AppItem) items.get(position)).getLabel());
            holder.labelView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);

            if(holder.labelParams == null) holder.labelParams = (RelativeLayout.LayoutParams) holder.labelView.getLayoutParams();
            if(holder.labelParams != null) {}
            // The badge shows when the app's package name is in the selected set, and is otherwise
            // GONE so it takes no space.
            if (selectedLabels.contains(((AppItem) items.get(position)).getPackageName())) holder.badgeView.setVisibility(View.VISIBLE);
            else holder.badgeView.setVisibility(View.GONE);
            holder.labelView.setAlpha(textAlpha);
            holder.labelView.setEllipsis("\u2026");
            if (holder.iconView != null) holder.iconView.setImageDrawable(((AppItem) items.get(position)).getIcon());
        }

        return convertView;
    }

    public void removeItem(ScaledItem item) {
        if(items.contains(item)) items.remove(item);
    }

    public void clearItems() {
        if(items != null) items.clear();
    }

    public void insertItem(int index, ScaledItem item) {
        // An index past the end is clamped to an append; a negative index is not clamped, and
        // ArrayList.add then throws IndexOutOfBoundsException.
        if(index > items.size()) {
            index = items.size();
        }
        items.add(index, item);
    }

    /**
     * Out-of-range indexes yield null rather than an exception, and getItem passes that null on.
     */
    public ScaledItem getItemAt(int index) {
        if(index < 0 || index >= items.size()) return null;
        return items.get(index);
    }

    public int indexOfItem(ScaledItem item) {
        return items == null ? -1 : items.indexOf(item);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    private class ViewHolder {
        ImageView iconView;
        ImageView iconMaskView;
        View badgeView;
        CustomEllipsizeTextView labelView;
        RelativeLayout.LayoutParams labelParams;
        /**
         * Sets the label color from folder_opened_icontext_color and a shadow (radius 5, offset
         * -1, 1) from folder_opened_icontext_shadow_color. Each color is read from
         * ResourceHelper.getAppResources first. On NameNotFoundException, the same-named color
         * from the adapter context's own resources is used.
         */
        ResourceHelper.RefreshListener textColorUpdater = new ResourceHelper.RefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    labelView.setTextColor(ResourceHelper.getAppResources().getColor(ResourceHelper.getColorId("folder_opened_icontext_color")));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    labelView.setTextColor(getContext().getResources().getColor(ResourceHelper.getOwnColorId("folder_opened_icontext_color")));
                }
                try {
                    labelView.setShadowLayer(5f, -1f, 1f, ResourceHelper.getAppResources().getColor(ResourceHelper.getColorId("folder_opened_icontext_shadow_color")));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    labelView.setShadowLayer(5f, -1f, 1f, getContext().getResources().getColor(ResourceHelper.getOwnColorId("folder_opened_icontext_shadow_color")));
                }
            }
        };
    }
}

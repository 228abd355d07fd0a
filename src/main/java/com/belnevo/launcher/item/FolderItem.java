/*
 * Represents a launcher folder that keeps an ordered list of child items and draws its own icon by
 * rendering those children into an offscreen grid over a folder background drawable. Removing or
 * moving a child writes the order to the database, rebuilds the icon and re-applies the layout,
 * and a resource refresh rebuilds the icon through the listener registered in init. applyLayout
 * inflates the folder view once and reuses its icon, badge and label views afterwards. A badge is
 * shown when any package name in itemNames matches a plain app child.
 */
package com.belnevo.launcher.item;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.itemfield.foldercontent.FolderContentAdapter;
import com.belnevo.launcher.itemfield.foldercontent.FolderContentLayout;
import com.belnevo.launcher.itemfield.foldercontent.PreviewCachingGridView;
import com.belnevo.launcher.prefs.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class FolderItem extends MaskedIconItem {
    private PreviewCachingGridView previewGrid;
    private FolderContentAdapter previewAdapter;
    private Bitmap previewBitmap;
    private ImageView iconView;
    private RelativeLayout folderView;
    Drawable iconDrawable;
    private ViewGroup contentLayout;
    private ArrayList<ScaledItem> items = new ArrayList<>();
    private String title;
    /**
     * Resolved once from the launcher's string resources when the item is built, and later changes
     * to resources do not update it.
     */
    private String defaultName = getContext().getString(ResourceHelper.getStringId("folder_name_default"));
    protected View badgeView;

    private ArrayList<String> itemNames = new ArrayList<>();

    private float previousWidth = 0;

    private float titleTextSize = GraphicsUtils.dpToPx(14, getContext());

    /**
     * Registered with ResourceHelper in init so that a resource refresh redraws the folder icon
     * with the new background drawable.
     */
    ResourceHelper.RefreshListener titleListener = new ResourceHelper.RefreshListener() {
        @Override
        public void onRefresh() {
            refreshIcon();
        }
    };

    /**
     * The passed list is kept as the live child list, not copied, and maskThreshold is set before
     * init so it is in place before the first icon is built.
     */
    public FolderItem(Context context, long id, float x, float y, float width, float height, String title, ArrayList<ScaledItem> items) {
        super(context, id, x, y, width, height);
        maskThreshold = 128;
        this.items = items;
        this.title = title;
        init();
    }

    /**
     * The icon is built before applyLayout so that iconDrawable already exists when it is put into
     * the icon view. Each child gets a back-reference to this folder and is detached from any item
     * field.
     */
    private void init() {
        refreshIcon();
        applyLayout();
        ResourceHelper.addRefreshListener(titleListener);
        for (ScaledItem item : items) {
            item.setFolder(this);
            item.setItemField(null);
        }
    }

    public String getDefaultName() {
        return defaultName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String s) {
        title = s;
        if (labelView != null) labelView.setText(title);
    }

    /**
     * Only works with a FolderContentLayout; the cast fails on any other ViewGroup passed to
     * setContentLayout.
     */
    public void refreshContent() {
        if (contentLayout != null) ((FolderContentLayout)contentLayout).invalidateGrid();
    }

    public void setContentLayout(ViewGroup layout) {
        this.contentLayout = layout;
    }

    public void removeItem(ScaledItem item) {
        items.remove(item);
        saveItems();
        refreshIcon();
        applyLayout();
    }

    /**
     * Both indices must be below the size, or the call does nothing. For example, with [A, B, C]
     * and moveItem(0, 2), A is removed to give [B, C] and reinserted at index 2 to give [B, C, A].
     */
    public void moveItem(int from, int to) {
        if (items.size() > from && items.size() > to) {
            ScaledItem item = items.get(from);
            items.remove(item);
            items.add(to, item);
            saveItems();
            refreshIcon();
            applyLayout();
        }
    }

    /**
     * Writes the current order of the children for this item's groupId.
     */
    public void saveItems() {
        DatabaseHelper.getInstance(context).updateItemInGroupPosition(groupId, items);
    }

    @Override
    public void setSize(float width, float height) {
        // The label is always reapplied and onContentChanged always runs, but the icon is rebuilt
        // only when the size really changed.
        boolean sizeChanged = height != this.getHeight() || width != this.getWidth();
        super.setSize(width, height);
        setLabel(title, folderView);
        if (sizeChanged) refreshIcon();
        onContentChanged();
    }

    @Override
    public void setWidth(float width) {
        // Unlike setSize, onContentChanged runs here only when the width changed.
        boolean sizeChanged = width != this.getWidth();
        super.setWidth(width);
        setLabel(title, folderView);
        if (sizeChanged) {
            refreshIcon();
            onContentChanged();
        }
    }

    @Override
    public void setHeight(float height) {
        boolean sizeChanged = height != this.getHeight();
        super.setHeight(height);
        setLabel(title, folderView);
        if (sizeChanged) {
            refreshIcon();
            onContentChanged();
        }
    }

    /**
     * Matches only plain AppItems. Shortcut and info subtypes are skipped even when they share the
     * package, and the search returns at the first match.
     */
    public boolean hasItemNamed(String packageName) {
        for (ScaledItem item : items) {
            if (item instanceof AppItem && !(item instanceof ShortcutItem) && !(item instanceof InfoAppItem)) {
                AppItem i = (AppItem)item;
                if (i.getPackageName().equals(packageName)) return true;
            }
        }
        return false;
    }

    /**
     * badgeView is assigned in applyLayout, which runs from the constructor, so it must exist
     * before this call. The badge is changed only when its current visibility differs from the
     * wanted one.
     */
    public void updateBadge() {
        boolean shouldShow = false;
        for (String s : itemNames) {
            if (hasItemNamed(s)) {
                shouldShow = true;
                break;
            }
        }
        if (shouldShow && badgeView.getVisibility() != View.VISIBLE) {
            setBadgeVisible(true);
        } else if (!shouldShow && badgeView.getVisibility() != View.GONE) {
            setBadgeVisible(false);
        }
    }

    public ArrayList<String> getItemNames() {
        return itemNames;
    }

    /**
     * The names are copied into the existing list, so the caller's list is not kept.
     */
    public void setItemNames(List<String> names) {
        itemNames.clear();
        itemNames.addAll(names);
        updateBadge();
    }

    /**
     * Keeps the name list free of duplicates and re-evaluates the badge only when the list
     * actually changes.
     */
    public void updateItemName(String name, boolean add) {
        if (add && !itemNames.contains(name)) {
            itemNames.add(name);
            updateBadge();
        } else if (!add && itemNames.contains(name)) {
            itemNames.remove(name);
            updateBadge();
        }
    }

    /**
     * An empty name list always hides the badge, even when visible is true. Every change is
     * followed by refreshLayout, which repositions the badge.
     */
    public void setBadgeVisible(boolean visible) {
        if (badgeView != null) {
            if (visible && badgeView.getVisibility() != View.VISIBLE && !itemNames.isEmpty()) {
                badgeView.setVisibility(View.VISIBLE);
                refreshLayout();
            } else if (itemNames.isEmpty() || (!visible && badgeView.getVisibility() != View.GONE)) {
                badgeView.setVisibility(View.GONE);
                refreshLayout();
            }
        }
    }

    /**
     * Side length is scaleFor(width) times the field's badge size, or 1 outside a field, capped by
     * the icon area. For example, width 100, height 120 and label height 30 give a cap of 90, so a
     * computed 120 becomes 90. The badge is square.
     */
    public void layoutBadge(Point offset) {
        if (badgeView != null && badgeView.getLayoutParams() != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badgeView.getLayoutParams();
            params.leftMargin = offset.x;
            params.topMargin = offset.y;
            float scale = LauncherDefaults.scaleFor(getWidth());
            float badgeSize = getItemField() == null ? 1 : getItemField().getBadgeSize();
            params.width = (int)(scale * badgeSize);
            float maxSize = Math.min(getWidth(), getHeight() - labelView.getHeight());
            if (params.width > maxSize) params.width = (int)maxSize;
            params.height = params.width;
            badgeView.setLayoutParams(params);
        }
    }

    /**
     * The icon area is treated as a square of side height minus margin, centred horizontally or
     * vertically. For example, width 100, height 80 and margin 20 give an area of 60, so
     * paddingLeft is (100 - 60) / 2 = 20 and paddingTop is 0, which puts the badge at that
     * square's top-left corner.
     */
    private void positionBadge() {
        if (badgeView != null && badgeView.getLayoutParams() != null) {
            int paddingLeft = 0;
            int paddingTop = 0;
            float mg = getMargin();
            if (this.getWidth() > this.getHeight() - mg) {
                paddingLeft = (int)((this.getWidth() - (this.getHeight() - mg)) / 2);
            }
            if (this.getWidth() < this.getHeight() - mg) {
                paddingTop = (int)(((this.getHeight() - mg) - this.getWidth()) / 2);
            }
            layoutBadge(new Point(paddingLeft, paddingTop));
        }
    }

    private Point computeGridSize() {
        //Number of items also depends on folderContentMaxWidth
        ArrayList<ScaledItem> items = this.getItems();
        // Columns and rows are how many inside icons fit the maximum content size. The grid is
        // then shrunk to the item count: no items gives 1×1, fewer items than columns gives one
        // row, and otherwise rows become ceil(items / columns). For example, 3 columns, 4 rows and
        // 5 items give a 3×2 grid.
        int x = (int)(LauncherDefaults.folderContentMaxWidth / LauncherDefaults.folderInsideIconWidth),
                y = (int)(LauncherDefaults.folderContentMaxHeight / LauncherDefaults.folderInsideIconHeight);
        if (items.size() == 0) {
            x = 1;
            y = 1;
        } else if (x > items.size()) {
            x = items.size();
            y = 1;
        } else if (y > (items.size() / x) + (items.size() % x > 0 ? 1 : 0)) {
            y = (items.size() / x) + (items.size() % x > 0 ? 1 : 0);
        }
        return new Point(x, y);
    }

    //Creates a preview bitmap
    private Bitmap createPreview(int maxWidth) {
        float headerHeight = getContext().getResources().getDimension(ResourceHelper.getDimenId("folder_header_height")) + GraphicsUtils.dpToPx(12, getContext()),
            folderMargin = getContext().getResources().getDimension(ResourceHelper.getDimenId("folder_shadow_margin")) * 2;
        // The rows are shortened by 10 dp to match the grid's negative vertical spacing, so they
        // overlap.
        Point grid = computeGridSize();
        float width = grid.x * LauncherDefaults.folderInsideIconWidth;
        //Unscrollable (3 rows)
        float height = Math.min(grid.y, 3) * (LauncherDefaults.folderInsideIconHeight + GraphicsUtils.dpToPx(-10, getContext()));
        //Prepare a grid
        RectF bounds = new RectF(0, 0, width, height);
        // The grid and its adapter are built on first use and reused. They use 3 fixed 80 dp
        // columns without stretching and hide labels.
        if (previewGrid == null || previewAdapter == null) {
            previewGrid = new PreviewCachingGridView(getContext());
            previewGrid.setAdapter(new FolderContentAdapter(getContext(), ResourceHelper.getLayoutId("item_folder_inside_icon")));
            previewAdapter = (FolderContentAdapter)previewGrid.getAdapter();
            previewAdapter.setLabelVisible(false);
            previewGrid.setNumColumns(3);
            previewGrid.setColumnWidth((int)GraphicsUtils.dpToPx(80, getContext()));
            previewGrid.setStretchMode(GridView.NO_STRETCH);
            previewGrid.setVerticalSpacing((int)GraphicsUtils.dpToPx(-10, getContext()));
        }
        // The adapter is refilled with the current children on each call.
        previewAdapter.clear();
        previewAdapter.setItems(items);
        // The grid is never attached to a window, so it has to be measured and laid out by hand at
        // exactly the target size before draw produces anything.
        int wms = View.MeasureSpec.makeMeasureSpec((int)width, View.MeasureSpec.EXACTLY),
                hms = View.MeasureSpec.makeMeasureSpec((int)height, View.MeasureSpec.EXACTLY);
        previewGrid.measure(wms, hms);
        previewAdapter.notifyDataSetChanged();
        previewGrid.layout((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
        Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        previewGrid.draw(canvas);
        // The result is always maxWidth wide, and its height keeps the row-to-column ratio of a
        // grid clamped to 3×3. For example, 2 columns, 1 row and maxWidth 90 give a ratio of 2/3
        // and a height of (1/3 × 90) / (2/3) = 45, so the preview is 90×45.
        float ratio = (float)Math.min(grid.x, 3) / 3;
        // The result is stored in previewBitmap, which createIcon reads directly.
        previewBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, (int) ((float)Math.min(grid.y, 3) / 3 * maxWidth / ratio), true);
        return previewBitmap;
    }

    public void refreshIcon() {
        createIcon(getWidth(), getHeight(), true);
    }

    /**
     * maxItems is the column count. Only AppItem children are gathered, and gathering stops once
     * maxItems² of them have been counted. Whether any app was found decides between a bare folder
     * background and a background with a preview.
     */
    protected Bitmap createIcon(float width, float height, boolean apply) {
        int maxItems = (int)(LauncherDefaults.folderContentMaxWidth / LauncherDefaults.folderInsideIconWidth);
        //AppItem'ы для всех
        ArrayList<AppItem> apps = new ArrayList<>();
        int i = 0;
        for (ScaledItem item : items) {
            if (item instanceof AppItem) {
                i++;
                //When first maxItems^2 are full, we can ignore all other items
                apps.add((AppItem)item);
            }
            if (i >= maxItems*maxItems) break;
        }
        Drawable d;
        Bitmap bitmap;
        Canvas canvas;
        int size;
        // With no app children the icon is just the background drawable, sized to min(width,
        // height) without subtracting the label height.
        if (apps.size() == 0) {
            size = (int)Math.min(width, height);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // The drawable is taken from ResourceHelper's app resources first, and the launcher's
            // own copy is used when that package cannot be found.
            try {
                d = ResourceHelper.getAppResources().getDrawable(ResourceHelper.getDrawableId("ic_folder_1"));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                d = getContext().getResources().getDrawable(ResourceHelper.getOwnDrawableId("ic_folder_1"));
            }
            d.setBounds(0, 0, size, size);
            d.draw(canvas);
            if (apply) {
                iconDrawable = d;
                icon = iconDrawable;
                if (iconView != null) {
                    // A Bitmap left as the view's tag is recycled before it is replaced, unless it
                    // is the drawable being applied.
                    if (iconView.getTag() != null && iconView.getTag() != iconDrawable && iconView.getTag() instanceof Bitmap && !((Bitmap)iconView.getTag()).isRecycled()) ((Bitmap)iconView.getTag()).recycle();
                    iconView.setImageDrawable(iconDrawable);
                    iconView.setTag(iconDrawable);
                }
            }
            //end of "zero-case"
        } else {
            //If it isn't zero and less than maxItems, we shall add several icons to a "folder"
            int count = Math.min(maxItems, apps.size());
            // The label height is subtracted here so that the square icon leaves room for the
            // title below it.
            size = (int)Math.min(width, height - (labelView == null ? 0 : labelView.getHeight()));
            int iconSize = size / count;
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            try {
                d = ResourceHelper.getAppResources().getDrawable(ResourceHelper.getDrawableId("ic_folder_1"));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                d = getContext().getResources().getDrawable(ResourceHelper.getOwnDrawableId("ic_folder_1"));
            }
            d.setBounds(0, 0, size, size);
            d.draw(canvas);
            //Preview
            createPreview(size);
            // The preview is centred in the square. For example, size 90 and a 90×45 preview give
            // a left offset of 0 and a top offset of (int) 22.5 = 22.
            canvas.drawBitmap(previewBitmap, new Rect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight()), new Rect((int)((size - previewBitmap.getWidth()) / 2f), (int)((size - previewBitmap.getHeight()) / 2f), (int)((size - previewBitmap.getWidth()) / 2f) + previewBitmap.getWidth(), (int)((size - previewBitmap.getHeight()) / 2f) +  previewBitmap.getHeight()), new Paint());
            if (apply) {
                // In this branch the composited bitmap becomes the icon, whereas the empty branch
                // applies the raw background drawable.
                iconDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                icon = iconDrawable;
                if (iconView != null) {
                    if (iconView.getTag() != null && iconView.getTag() != iconDrawable && iconView.getTag() instanceof Bitmap && !((Bitmap)iconView.getTag()).isRecycled()) ((Bitmap)iconView.getTag()).recycle();
                    iconView.setImageDrawable(iconDrawable);
                    iconView.setTag(iconDrawable);
                }
            }
        }
        return bitmap;
    }

    /**
     * Each new child is sized as an inside icon and laid out before being appended after the
     * existing children.
     */
    public void addItems(ArrayList<ScaledItem> items) {
        for (ScaledItem item : items) {
            item.setFolder(this);
            item.setItemField(null);
            item.setSize(LauncherDefaults.folderInsideIconWidth, LauncherDefaults.folderInsideIconHeight);
            item.applyLayout();
        }
        this.items.addAll(items);
        refreshIcon();
        applyLayout();
    }

    /**
     * Reserves the label's current height as margin below the icon.
     */
    public void adjustTitleHeight() {
        if (labelView != null) {
            setMargin(labelView.getHeight());
        }
    }

    public ImageView getIconView() {
        return iconView;
    }

    /**
     * The badge image comes from the item field, so it is refreshed only when a non-null field is
     * attached.
     */
    @Override
    public void setItemField(ItemField field) {
        super.setItemField(field);
        if (field != null) updateBadgeIcon();
    }

    @Override
    public void applyLayout() {
        // The view tree is inflated once, and later calls only rewire the icon and label.
        if (folderView == null) {
            folderView = (RelativeLayout)LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("item_folder"), null);
        }
        if (iconView == null) iconView = (ImageView)folderView.findViewById(ResourceHelper.getViewId("ivFolderIcon"));
        if (iconView.getTag() instanceof Bitmap && iconView.getTag() != iconDrawable && !((Bitmap)iconView.getTag()).isRecycled()) ((Bitmap)iconView.getTag()).recycle();
        // The badge background is set only on the first lookup, and then only when an item field
        // is present; later changes go through updateBadgeIcon.
        if (badgeView == null) {
            badgeView = folderView.findViewById(ResourceHelper.getViewId("vBadge"));
            if (getItemField() != null) {
                badgeView.setBackground(getItemField().getBadgeBitmap());
            }
        }
        iconView.setImageDrawable(this.iconDrawable);
        iconView.setTag(this.iconDrawable);
        onContentChanged();
        initLabelView(folderView);
        labelView.setText(this.title);
        // The label may have no height until it has been measured, so the margin is set again
        // after the next layout pass as well as immediately below.
        labelView.post(new Runnable() {
            @Override
            public void run() {
                setMargin(labelView.getHeight());
            }
        });
        setLabel(title, folderView);
        setView(folderView);
        super.applyLayout();
        setMargin(labelView.getHeight());
        // Runs after the margin is set, because badge centring depends on it.
        positionBadge();
    }

    /**
     * Requires an item field, since getItemField() is dereferenced. setItemField calls this only
     * with a non-null field.
     */
    public void updateBadgeIcon() {
        if (badgeView != null) {
            badgeView.setBackground(getItemField().getBadgeBitmap());
            applyLayout();
        }
    }

    @Override
    public void clearLabelState() {
        setLabel(title, folderView);
    }

    /**
     * Hiding uses INVISIBLE so the views keep their space. Showing lets updateBadge decide whether
     * the badge reappears, rather than forcing it visible.
     */
    public void setContentVisible(boolean visible) {
        if (visible) {
            iconView.setVisibility(View.VISIBLE);
            updateBadge();
        } else {
            iconView.setVisibility(View.INVISIBLE);
            badgeView.setVisibility(View.INVISIBLE);
        }
        refreshLayout();
    }

    /**
     * The badge is positioned before the base refresh so the refreshed layout includes its new
     * margins.
     */
    @Override
    public void refreshLayout() {
        positionBadge();
        super.refreshLayout();
        onContentChanged();
    }

    /**
     * Empty hook that runs after layout and size changes.
     */
    public void onContentChanged() {

    }

    /**
     * Empty hook.
     */
    public void onPositionChanged(float left, float top, ImageView imageView) {

    }


    public ArrayList<ScaledItem> getItems() { return items; }
}

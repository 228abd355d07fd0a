/*
 * Keeps a launcher item field in sync with a database keyed by the field's name. restore() loads
 * the stored items on a background task, merges them into itemsByKey under itemLock, and hands a
 * snapshot to restoreItems(), which rebuilds the views on the work table's queue and then marks
 * the field restored. When an item is released, onItemReleased() either inserts it through
 * saveItem() under a fresh key or updates its stored position. Each insert is asynchronous: the
 * database reports the new row id through an IdCallback, and that id becomes the item's timestamp.
 */
package com.belnevo.launcher.itemfield;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherApplication;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.InfoAppItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.ShortcutItem;
import com.belnevo.launcher.item.WidgetItem2;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DbItemField extends ItemField {

    /**
     * Set to true only by the post-restore step in restore(), and reset to false by init().
     */
    protected boolean restored = false;
    protected OnFieldRestoredListener restoredListener;
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    public DbItemField(Context context) {
        super(context);
    }

    public DbItemField(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DbItemField(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public DbItemField(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * Only stores the listener; it is replaced on each call.
     */
    public void setOnFieldRestored(OnFieldRestoredListener onFieldRestoredListener) {
        restoredListener = onFieldRestoredListener;
    }

    @Override
    public ArrayList<ScaledItem> extractItems(final FolderItem folderItem) {
        ArrayList<ScaledItem> extractItems;
        if (PrefStore.getInstance(workTable).getBoolean("pref_autoremove_folders", true)) {
            // The folder row is removed permanently before its children are pulled out, so that
            // the children can be saved again as top-level items.
            removeItemFromDb(folderItem, true);
            extractItems = super.extractItems(folderItem);
            Iterator it = extractItems.iterator();
            while (it.hasNext()) {
                ScaledItem scaledItem = (ScaledItem) it.next();
                synchronized (itemLock) {
                    // Each extracted item is saved under whatever key it now has in itemsByKey;
                    // saveItem unboxes that key, so an item with no key would throw.
                    saveItem(scaledItem, GraphicsUtils.findKeyByValue(itemsByKey, scaledItem));
                }
            }
        } else {
            extractItems = new ArrayList<>();
        }
        return extractItems;
    }

    /**
     * Inserts the item's row for its concrete type, with key as its slot in this field. The
     * ShortcutItem test must come before AppItem because a ShortcutItem is also an AppItem
     * (restoreItems relies on this too), so putting it later would store it as a plain app icon.
     * Types other than the four listed are not saved. key must be non-null.
     */
    public void saveItem(final ScaledItem item, Integer key) {
        synchronized (itemLock) {
            if (item instanceof ShortcutItem) {
                DatabaseHelper.getInstance(getContext()).createLink(item.getTimestamp(), item.getOriginX(), item.getOriginY(), item.getScaleX(), item.getScaleY(), item.getBaseWidth(), item.getBaseHeight(), key.intValue(), ((ShortcutItem) item).getLabel(), ((ShortcutItem) item).layoutBadge(), ((ShortcutItem) item).applyAlpha(), getFieldName(), new DatabaseHelper.IdCallback() {
                    Integer fieldKey;

                    {
                        // The key is copied into the callback so the id can find the item in
                        // itemsByKey when it arrives later.
                        this.fieldKey = key;
                    }

                    @Override
                    public void onIdAvailable(long j) {
                        synchronized (itemLock) {
                            // The item is looked up again by key because it may have been removed
                            // before the id arrived; in that case the id is dropped.
                            if (itemsByKey.get(fieldKey) != null) {
                                itemsByKey.get(fieldKey).setTimestamp(j);
                                // The icon and label are written only after the id exists, since
                                // setLinkIconName addresses the row by that id.
                                DatabaseHelper.getInstance(getContext()).setLinkIconName(j, ((ShortcutItem) itemsByKey.get(fieldKey)).saveIcon(), ((ShortcutItem) itemsByKey.get(fieldKey)).getLabel());
                            }
                        }
                    }
                });
            } else if (item instanceof AppItem) {

                // App icons are identified in the database by "package:activity", e.g.
                // "org.example:org.example.Main".
                DatabaseHelper.getInstance(getContext()).createAppIcon(item.getTimestamp(), item.getOriginX(), item.getOriginY(), item.getScaleX(), item.getScaleY(), item.getBaseWidth(), item.getBaseHeight(), key.intValue(), ((AppItem) item).getPackageName() + ":" + ((AppItem) item).getActivityName(), getFieldName(), new DatabaseHelper.IdCallback() {
                    Integer fieldKey;

                    {
                        this.fieldKey = key;
                    }

                    @Override
                    public void onIdAvailable(long j) {
                        if (itemsByKey.get(fieldKey) != null) {
                            itemsByKey.get(fieldKey).setTimestamp(j);
                        }
                    }
                });
            } else if (item instanceof WidgetItem2) {

                DatabaseHelper.getInstance(getContext()).createOrUpdateWidget(((WidgetItem2) item).getWidgetId(), item.getOriginX(), item.getOriginY(), item.getScaleX(), item.getScaleY(), item.getBaseWidth(), item.getBaseHeight(), key.intValue(), ((WidgetItem2) item).getProviderInfo(), getFieldName(), new DatabaseHelper.IdCallback() {
                    Integer fieldKey;

                    {
                        this.fieldKey = key;
                    }

                    @Override
                    public void onIdAvailable(long j) {
                        if (itemsByKey.get(fieldKey) != null) {
                            itemsByKey.get(fieldKey).setTimestamp(j);
                        }
                    }
                });
            } else if (item instanceof FolderItem) {
                final FolderItem itm = (FolderItem) item;
                // A folder is stored under the passed key and the default folder name.
                DatabaseHelper.getInstance(getContext()).createGroup(itm.getTimestamp(), itm.getOriginX(), itm.getOriginY(), itm.getScaleX(), itm.getScaleY(), itm.getBaseWidth(), itm.getBaseHeight(), key.intValue(), getContext().getString(ResourceHelper.getStringId("folder_name_default")), "folder", 0, getFieldName(), new DatabaseHelper.IdCallback() {
                    FolderItem folder;
                    ArrayList<ScaledItem> items;

                    {
                        this.items = itm.getItems();
                        folder = itm;
                    }

                    @Override
                    public void onIdAvailable(long j) {
                        this.folder.setTimestamp(j);
                        // Each child is linked to the new group id at its index in the folder's
                        // current list; the cast means every child must be an AppItem.
                        for (int i = 0; i < this.items.size(); i++) {
                            final int index = i;
                            DatabaseHelper.getInstance(getContext()).addItemToGroup(j, (AppItem) this.items.get(i), this.folder.getItems().indexOf(this.items.get(i)), this.items.get(i).getTimestamp(), GraphicsUtils.getItemTypeName(this.items.get(i)), new DatabaseHelper.IdCallback() {
                                ScaledItem item;

                                {
                                    this.item = (ScaledItem) items.get(index);
                                }

                                @Override
                                public void onIdAvailable(long j) {
                                    // The child's own row id becomes its timestamp, just as it
                                    // does for top-level items.
                                    this.item.setTimestamp(j);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onItemReleased(final ScaledItem item) {
        Logger.log("Methoder "+this.getFieldName(),"DBSavingItemField floatReleased");
        super.onItemReleased(item);
        Integer key = null;
        if (!suppressSave) {

            this.invalidate();
            if ((!(item instanceof ShortcutItem) || item.getTimestamp() >= 0) && !workTable.isBusy() && this.getFieldName() != null && this.getFieldName().length() != 0) {
                synchronized (itemLock) {
                    // A null key means the item is not yet in this field.
                    key = GraphicsUtils.findKeyByValue(this.itemsByKey, item);
                }
                // A new row is inserted instead of updated when the item has no key, when
                // skipNextSave was requested, or when a negative timestamp shows it was never
                // saved.
                if (key == null || this.skipNextSave || item.getTimestamp() < 0) {
                    synchronized (itemLock) {
                        this.skipNextSave = false;
                        // For example, if getMaxKey() returns 5, the item gets key 6. Any old
                        // entry for the same item is removed first, so the map never holds it
                        // under two keys.
                        key = this.getMaxKey() + 1;
                        if (this.itemsByKey.values().contains(item)) {
                            this.itemsByKey.remove(GraphicsUtils.findKeyByValue(this.itemsByKey, item));
                        }
                        this.itemsByKey.put(key , item);
                    }

                    this.saveItem(item, key);
                } else {
                    // For a known item only the geometry and key are rewritten, using its
                    // timestamp as the row id.
                    DatabaseHelper.getInstance(this.getContext()).setItemPosition(item.getTimestamp(), this.getFieldName(), GraphicsUtils.getItemTypeName(item), item.getOriginX(), item.getOriginY(), item.getScaleX(), item.getScaleY(), item.getBaseWidth(), item.getBaseHeight(), key.intValue(), null);
                }
            }
        }
    }

    public void onItemsRestored() {
    }

    /**
     * The work is queued on the work table rather than run here, because the caller is a database
     * callback and the views must be rebuilt in the work table's order. The container is cleared
     * first so that restoring twice does not duplicate views.
     */
    protected void restoreItems(final ArrayList<ScaledItem> items, final Runnable postrestore) {
        this.workTable.runQueued(new Runnable() {

            @Override
            public void run() {
                if (contentContainer != null) {
                    contentContainer.removeAllViews();
                }

                for (ScaledItem item : items) {
                    if (item instanceof WidgetItem2) {
                        Logger.log("RestoreItem", "On field "+getFieldName()+" Widget:"+((WidgetItem2) item).getProviderInfo().provider);
                        addWidgetView(((WidgetItem2) item).getWidgetId());
                        item.setItemField(DbItemField.this);
                    } else if (item instanceof AppItem) {
                        Logger.log("RestoreItem", "On field "+getFieldName()+" Icon:"+((AppItem) item).getPackageName());
                        addItemView(item);
                        item.setItemField(DbItemField.this);

                        // Badges are shown only for plain app items whose package is in
                        // badgeNames; shortcuts and info items are always hidden, and folders
                        // receive the whole name list to decide for their children.
                        if (!(item instanceof ShortcutItem) && !(item instanceof InfoAppItem) && badgeNames.contains(((AppItem) item).getPackageName())) {
                            Logger.log("NotifCatcher", "Showing on restore "+((AppItem) item).getPackageName()+" badge on "+getFieldName());
                            ((AppItem) item).setBadgeVisible(true);
                        } else {
                            Logger.log("NotifCatcher", "Hiding on restore "+((AppItem) item).getPackageName()+" badge on "+getFieldName());
                            ((AppItem) item).setBadgeVisible(false);
                        }


                    } else if (item instanceof FolderItem) {
                        ((FolderItem)item).setItemNames((List)badgeNames);
                    }

                    item.setItemField(DbItemField.this);
                    Logger.log("ItemContext", "Item context:"+item.getContext()+" Field context:"+getContext()+" App context:"+LauncherApplication.appContext);
                }
                // Layout and view updates run after every item has been added, and postrestore
                // runs only after that, so listeners see a complete field.
                relayoutItems();
                updateItemViews();

                if (postrestore != null){
                    postrestore.run();
                }

                DbItemField.this.invalidate();


            }
        });
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        restored = false;
    }

    /**
     * Does nothing besides clearing the views when the field has no name, because rows are looked
     * up by that name.
     */
    public void restore() {
        clearViews();
        Logger.log("Methoder "+this.getFieldName(),"DBSavingItemField restore");
        if (this.getFieldName() != null && this.getFieldName().length() != 0) {

            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return this.loadInBackground((Void[])params);
                }

                protected Void loadInBackground(Void... v) {
                    DatabaseHelper.getInstance(getContext()).getAllItems(getContext(), getFieldName(), new DatabaseHelper.ItemsLoadedListener() {
                        @Override
                        public void onItemsLoaded(HashMap<Integer, ScaledItem> items) {
                            synchronized (itemLock) {
                                // putAll merges into the existing map, so a loaded entry replaces
                                // any in-memory item with the same key.
                                if (itemsByKey == null) {
                                    itemsByKey = new TreeMap<>();
                                }
                                if (items != null) {
                                    itemsByKey.putAll(items);
                                }
                                Logger.log("RestoreTime "+getFieldName(), "items loaded");
                                // A copy of the values is passed because restoreItems runs later
                                // on another queue while itemsByKey can still change; the TreeMap
                                // gives the items in key order.
                                DbItemField.this.restoreItems(new ArrayList<ScaledItem>(itemsByKey.values()), new Runnable() {
                                    @Override
                                    public void run() {
                                        restored = true;
                                        onItemsRestored();
                                        Logger.log("RestoreTime "+getFieldName(), "items restored");

                                    }
                                });
                            }
                        }
                    });
                    return null;
                }
            }.execute(new Void[0]);
        }
    }



    @Override
    public void removeItemFromDb(ScaledItem item, boolean permanent) {
        if(permanent) {
            Logger.log("Methoder "+this.getFieldName(),"Worktable removeItemFromDB");
            if(item instanceof AppItem) {
                DatabaseHelper.getInstance(getContext()).removeItem(item, this.getFieldName());
            } else if(item instanceof WidgetItem2) {
                DatabaseHelper.getInstance(getContext()).removeItem(item, this.getFieldName());
            } else if(item instanceof FolderItem) {
                DatabaseHelper.getInstance(getContext()).removeItem(item, this.getFieldName());
            }
        }
    }

    public interface OnFieldRestoredListener {
        void onRestored();
    }
}

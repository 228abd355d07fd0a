/*
 * Puts a set of items into a folder and records this in the database. With no folder, it builds a
 * new one at the given bounds (or at the first item's spot with the default folder size), adds it
 * to the work table, requests a group row through FolderItemsCallback, which then links the
 * children, and registers it in itemsByKey. With an existing folder, it appends the items and
 * links each one to the folder's row through ItemRestoreCallback. Either way it finishes by
 * posting an InvalidateTask to redraw the field. The initial* fields keep the arguments as given,
 * while the working fields can be replaced during run().
 */
package com.belnevo.launcher.itemfield;

import android.content.Context;
import android.graphics.RectF;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.prefs.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

class FolderBuildTask implements Runnable {
   final ItemField itemField;
   final String fieldName;
   final FolderItem initialFolder;
   final ArrayList initialItems;
   final RectF initialBounds;
   final float initialPadding;
   FolderItem folder;
   ArrayList<ScaledItem> items;
   RectF bounds;
   float padding;

   FolderBuildTask(ItemField itemField, FolderItem folder, ArrayList items, RectF bounds, float padding, String fieldName) {
      this.itemField = itemField;
      this.initialFolder = folder;
      this.initialItems = items;
      this.initialBounds = bounds;
      this.initialPadding = padding;
      this.fieldName = fieldName;
      this.folder = this.initialFolder;
      this.items = this.initialItems;
      this.bounds = this.initialBounds;
      this.padding = this.initialPadding;
   }

   @Override
   public void run() {
      // items must be non-empty on this path, because the new folder takes its size from item 0.
      if(this.folder == null) {
         // Without given bounds the new folder takes the first item's position and the default folder size
         if(this.bounds == null) {
            float left = this.items.get(0).getLeft();
            float top = this.items.get(0).getTop();
            float right = this.items.get(0).getLeft() + LauncherDefaults.folderImageWidth;
            float bottom = this.items.get(0).getTop() + LauncherDefaults.folderImageHeight;
            this.bounds = new RectF(left, top, right, bottom);
         }

         Context context = this.itemField.getContext();
         // Values are truncated to whole pixels; for example, a left edge of 12.8 and a width of
         // 96.7 become 12 and 96.
         float x = (float)((int)this.bounds.left);
         float y = (float)((int)this.bounds.top);
         float width = (float)((int)this.items.get(0).getWidth());
         float height = (float)((int)this.items.get(0).getHeight());
         String name = this.itemField.getContext().getString(ResourceHelper.getStringId("folder_name_default"));
         ArrayList folderItems = this.items;
         // -1 marks the folder as not yet saved until the group id arrives.
         this.folder = new FolderItem(context, -1L, x, y, width, height, name, folderItems);
         this.folder.setPadding(this.padding);
         this.folder.setItemField(this.itemField);
         this.folder.setMargin(this.itemField.itemMargin);
         this.itemField.workTable.addItem(this.folder);
         FolderItem newFolder = this.folder;
         DatabaseHelper.getInstance(this.itemField.getContext()).createGroup(newFolder.getTimestamp(), newFolder.getOriginX(), newFolder.getOriginY(), newFolder.getScaleX(), newFolder.getScaleY(), newFolder.getBaseWidth(), newFolder.getBaseHeight(), this.itemField.getMaxKey() + 1, this.itemField.getContext().getString(ResourceHelper.getStringId("folder_name_default")), "folder", 0, this.fieldName, new FolderItemsCallback(this, newFolder));
         synchronized(this.itemField.itemLock) {
            // getMaxKey()+1 is read again after createGroup, so the map key matches the stored key
            // only if nothing was added in between.
            this.itemField.itemsByKey.put(this.itemField.getMaxKey() + 1, this.folder);
         }

         this.folder.setItemNames((List) this.itemField.badgeNames);
      } else {
         this.folder.addItems(this.items);

         for(int i = 0; i < this.items.size(); ++i) {
            // The folder already has a row here, so each child is linked directly to its timestamp
            // at its new index; every child must be an AppItem.
            DatabaseHelper.getInstance(this.itemField.getContext()).addItemToGroup(this.folder.getTimestamp(), (AppItem)this.items.get(i), this.folder.getItems().indexOf(this.items.get(i)), this.items.get(i).getTimestamp(), GraphicsUtils.getItemTypeName(this.items.get(i)), new ItemRestoreCallback(this, i));
         }

         this.folder.updateBadge();
      }

      this.itemField.post(new InvalidateTask(this));
   }
}

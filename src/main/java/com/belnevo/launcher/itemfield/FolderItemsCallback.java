/*
 * Runs once the new folder's group row exists: it records the id as the folder's timestamp, then
 * links each captured item to that group at its index in the folder's list. Each child gets a
 * FolderItemCallback to receive its own id.
 */
package com.belnevo.launcher.itemfield;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.prefs.DatabaseHelper;

import java.util.ArrayList;

class FolderItemsCallback implements DatabaseHelper.IdCallback {
   final FolderItem capturedFolder;
   final FolderBuildTask outerTask;
   FolderItem folder;
   ArrayList<ScaledItem> items;

   FolderItemsCallback(final FolderBuildTask outerTask, FolderItem folder) {
      this.outerTask = outerTask;
      this.capturedFolder = folder;
      // Shares the task's item list, so the children linked are the ones the folder was built
      // from.
      this.items = this.outerTask.items;
      this.folder = folder;
   }

   @Override
   public void onIdAvailable(long id) {
      this.folder.setTimestamp(id);

      for(int i = 0; i < this.items.size(); ++i) {
         DatabaseHelper.getInstance(this.outerTask.itemField.getContext()).addItemToGroup(id, (AppItem)this.items.get(i), this.folder.getItems().indexOf(this.items.get(i)), this.items.get(i).getTimestamp(), GraphicsUtils.getItemTypeName(this.items.get(i)), new FolderItemCallback(this, i));
      }

   }
}

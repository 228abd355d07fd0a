/*
 * Stores the database id of an item added to an existing folder as that item's timestamp, taking
 * the item from the task's initialItems at the given index when the callback is created.
 */
package com.belnevo.launcher.itemfield;

import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.prefs.DatabaseHelper;

class ItemRestoreCallback implements DatabaseHelper.IdCallback {
   final int index;
   final FolderBuildTask outerTask;
   ScaledItem item;

   ItemRestoreCallback(final FolderBuildTask outerTask, int index) {
      this.outerTask = outerTask;
      this.index = index;
      this.item = (ScaledItem) this.outerTask.initialItems.get(index);
   }
   @Override
   public void onIdAvailable(long id) {
      this.item.setTimestamp(id);
   }
}

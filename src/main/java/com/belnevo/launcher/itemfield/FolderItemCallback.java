/*
 * Stores the database id of one child linked into a newly created folder as that child's
 * timestamp, fixing the child from the outer callback's list when it is created.
 */
package com.belnevo.launcher.itemfield;

import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.prefs.DatabaseHelper;

class FolderItemCallback implements DatabaseHelper.IdCallback {
   final int index;
   final FolderItemsCallback outerCallback;
   ScaledItem item;

   FolderItemCallback(final FolderItemsCallback outerCallback, int index) {
      this.outerCallback = outerCallback;
      this.index = index;
      this.item = this.outerCallback.items.get(index);
   }
   @Override
   public void onIdAvailable(long id) {
      this.item.setTimestamp(id);
   }
}

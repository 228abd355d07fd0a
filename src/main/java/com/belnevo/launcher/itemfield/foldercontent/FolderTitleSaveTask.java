/*
 * Runnable that writes a folder's new title to the database once the delay posted by
 * FolderTitleWatcher ends, keyed by the folder captured at construction and skipping saves a newer
 * rename of that folder has superseded.
 */
package com.belnevo.launcher.itemfield.foldercontent;

import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.prefs.DatabaseHelper;

class FolderTitleSaveTask implements Runnable {
    final FolderTitleWatcher watcher;
    String queuedText;
    FolderItem targetItem;

    FolderTitleSaveTask(final FolderTitleWatcher watcher, String text) {
        super();
        this.watcher = watcher;
        this.queuedText = text;
        this.targetItem = this.watcher.layout.folder;
    }

    @Override
    public void run() {
        // Only the most recently queued rename of each folder gets persisted
        Object pending = watcher.pendingRunnable;
        // Typing "a" then "ab" within 500 ms queues two tasks; when the first runs, pending is the
        // second for the same folder, so only "ab" is written.
        if(this == pending || (pending instanceof FolderTitleSaveTask && ((FolderTitleSaveTask) pending).targetItem != this.targetItem)) {
            DatabaseHelper.getInstance(watcher.layout.getContext()).updateGroupName(this.targetItem.getTimestamp(), this.queuedText);
        }
    }
}

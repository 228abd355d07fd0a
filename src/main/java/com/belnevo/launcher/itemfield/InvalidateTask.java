/*
 * Redraws the task's item field when posted to it, so the invalidate happens on the field's own
 * thread after a folder is built.
 */
package com.belnevo.launcher.itemfield;

class InvalidateTask implements Runnable {
   final FolderBuildTask outerTask;

   InvalidateTask(final FolderBuildTask outerTask) {
      this.outerTask = outerTask;
   }

   @Override
   public void run() {
      this.outerTask.itemField.invalidate();
   }
}

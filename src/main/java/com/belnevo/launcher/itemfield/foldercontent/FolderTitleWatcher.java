/*
 * Watches the folder title field and persists the edited title after a 500 ms pause. Each real
 * change updates the in-memory folder title at once and posts a new FolderTitleSaveTask. Earlier
 * posted tasks stay queued, but each checks pendingRunnable when it runs and skips itself if
 * superseded.
 */
package com.belnevo.launcher.itemfield.foldercontent;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

class FolderTitleWatcher implements TextWatcher {
    Runnable pendingRunnable;
    final FolderContentLayout layout;
    Handler handler;

    FolderTitleWatcher(final FolderContentLayout layout) {
        super();
        this.layout = layout;
        // new Handler() binds to the constructing thread's Looper, so the watcher must be built on
        // a thread that has one, and saves run there.
        this.handler = new Handler();
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Folders with a negative timestamp are not renamed; an empty field stores the layout's
        // default name instead.
        if(this.layout.folder != null && this.layout.folder.getTimestamp() >= 0L) {
            String title;
            if(editable.toString().length() == 0) {
                title = this.layout.defaultName;
            }
            else {
                title = editable.toString();
            }

            if(!this.layout.folder.getTitle().equals(title)) {
                this.layout.folder.setTitle(title);
                this.pendingRunnable = new FolderTitleSaveTask(this, title);
                this.handler.postDelayed(this.pendingRunnable, 500);
            }
        }

    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }
}

/*
 * Fades an item's icon view to a target alpha with a 100 ms decelerating ValueAnimator. Fading in
 * when there is no image view yet first runs an AsyncTask whose background step does nothing. Its
 * onPostExecute, on the main thread, builds the mask, applies the icon, finds the view and calls
 * animateTo again. Fading to 0 wraps the finish action so the icon is released once the fade ends.
 * targetAlpha filters repeated requests, and identity checks on maskTask and animator make stale
 * tasks and animators do nothing.
 */
package com.belnevo.launcher.item;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.belnevo.launcher.Logger;

/**
This class helps animating masked icons (appear/disappear)
 */

public class IconAnimator {
    /**
     * May be null and is then looked up lazily through findImageView.
     */
    ImageView imageView;
    /**
     * Typed as Object, and each step branches on its runtime type.
     */
    Object owner;
    Drawable drawable;

    ValueAnimator animator;
    float alpha = 0f;
    /**
     * -1 means no target, so any real destination passes the repeat check.
     */
    private float targetAlpha = -1f;
    /**
     * The pending mask task, compared by identity when it completes so that replaced tasks are
     * ignored.
     */
    AsyncTask<Void, Void, Void> maskTask;

    public IconAnimator(ImageView imageView, Object owner, Drawable drawable) {
        this.imageView = imageView;
        this.owner = owner;
        this.drawable = drawable;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public void animateTo(final float destination, Runnable finishAction, final Runnable updateAction) {
        // Runs before the repeat check, so even a repeated request prepares the icon.
        if (owner instanceof MaskedIconItem) ((MaskedIconItem) owner).prepareIconAnimation();
        Logger.log("IconAnimator", "Destination=" + destination + " Item=" + owner);
        // Uses exact float equality, so a request for the current target does nothing.
        if (targetAlpha == destination) {
            Logger.log("IconAnimator", "Destination same as before, exiting");
            return;
        }
        targetAlpha = destination;
        //If appearing, first create a mask
        final float target = destination;
        // Fading out cancels any pending mask creation; a cancelled AsyncTask does not run
        // onPostExecute.
        if (destination == 0f) {
            if (maskTask != null) {
                maskTask.cancel(true);
                maskTask = null;
            }
            if (imageView == null && owner instanceof MaskedIconItem)
                imageView = ((MaskedIconItem) owner).findImageView();
            // The caller's finish action runs after the icon is released.
            if (imageView != null && owner instanceof MaskedIconItem) {
                Logger.log("IconAnimator", "Animating down");
                final Runnable oldFinish = finishAction;
                finishAction = new Runnable() {
                    @Override
                    public void run() {
                        Logger.log("IconAnimator", "Flushing mask");
                        if (owner instanceof MaskedIconItem) ((MaskedIconItem) owner).releaseIcon();
                        if (oldFinish != null) oldFinish.run();
                    }
                };
            }

        } else {
            // With no view and no pending task, the fade-in is deferred until the mask exists, and
            // the finish action is carried along to the retry.
            if (imageView == null && maskTask == null) {
                //Create mask
                if (owner instanceof MaskedIconItem) {
                    Logger.log("IconAnimator", "Creating mask");
                    final Runnable pendingFinish = finishAction;
                    maskTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // A task replaced or cleared in the meantime neither builds the mask
                            // nor retries.
                            if (maskTask == this) {
                                if (owner instanceof MaskedIconItem)
                                    ((MaskedIconItem) owner).createMask();
                                Logger.log("IconAnimator", "Mask done");
                            }
                            if (maskTask == this) {
                                if (owner instanceof AppItem)
                                    ((AppItem) owner).applyIconTo(((AppItem) owner).getIconView());
                                if (owner instanceof FolderItem)
                                    ((FolderItem) owner).applyIconTo(((FolderItem) owner).getIconView());
                                imageView = ((MaskedIconItem) owner).findImageView();
                                maskTask = null;
                                // targetAlpha is reset so that the retry with the same destination
                                // is not rejected as a repeat.
                                targetAlpha = -1f;
                                animateTo(destination, pendingFinish, updateAction);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                }
            } else if (maskTask != null) {
                Logger.log("IconAnimator", "Mask creating, exiting");
                return;
            }
        }
        // The fade starts from the view's current alpha, so an interrupted fade continues from
        // where it stopped.
        if (imageView != null) {
            if (animator != null) animator.cancel();
            //В процессе анимации дергаем invalidate parent view
            animator = ValueAnimator.ofFloat(imageView.getAlpha(), destination);
            animator.setInterpolator(new DecelerateInterpolator());
            final Runnable pendingFinish = finishAction;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                Runnable finish = pendingFinish;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // After cancel or restart, updates from an older animator are ignored because
                    // it is no longer the current one.
                    if (animation == animator) {
                        alpha = (float) animation.getAnimatedValue();
                        if (imageView != null) imageView.setAlpha(alpha);
                        // Each frame redraws only the first available target: the item field, then
                        // the parent folder, then updateAction, then the owner itself if it is a
                        // View.
                        if (owner instanceof MaskedIconItem && ((MaskedIconItem) owner).getItemField() != null) {
                            Logger.log("IconAnimator", "Alpha=" + alpha + " on parent field");
                            ((MaskedIconItem) owner).getItemField().invalidate();
                        } else if (owner instanceof AppItem && ((AppItem) owner).getFolder() != null) {
                            Logger.log("IconAnimator", "Alpha=" + alpha + " on parent folder");
                            ((AppItem) owner).getFolder().refreshContent();
                        } else if (updateAction != null) {
                            Logger.log("IconAnimator", "Alpha=" + alpha + " on runnable");
                            updateAction.run();
                        } else if (owner instanceof View) {
                            Logger.log("IconAnimator", "Alpha=" + alpha + " on view");
                            ((View) owner).invalidate();
                        }
                        // The finish action runs and the animator is cleared only when the
                        // animated value equals the target exactly.
                        if (alpha == target) {
                            animator = null;
                            if (finish != null) finish.run();
                        }
                    }
                }
            });
            animator.setDuration(100);
            animator.start();
        }
    }

    /**
     * Stays true until the last frame reaches the target and clears animator.
     */
    public boolean isAnimating() {
        return animator != null;
    }
}

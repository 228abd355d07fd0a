/*
 * Implements an edge drawer whose visible width is the width of its parent's layout params. The
 * drawer opens by animating that width up to maxWidth with a SpringAnimator and closes by
 * animating it down to 0 with a ValueAnimator. Every touch reaches handleTouch, directly or
 * through onInterceptTouchEvent while the drawer is open. handleTouch feeds a GestureDetector
 * whose inner listener turns the events into one of three actions: rightward drags that narrow the
 * drawer, vertical drags that scroll the section list and collapse the most-used header, or
 * long-press drags of a floating icon. The outer class and its listener share one set of gesture
 * flags. setActivity and setMaxWidth must run before any touch or animation, because both read
 * activity and maxWidth.
 */
package com.belnevo.launcher.drawer;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.mmin18.widget.RealtimeBlurView;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.SpringAnimator;
import com.belnevo.launcher.TouchEventHandler;
import com.belnevo.launcher.itemfield.FieldMoveController;

/**
 * Abstract base for the drawers. Subclasses supply onDrawerOpened, onDrawerClosed and setContent,
 * and can override getCheckFragment. getCheckFragment returns false here, which switches off every
 * fragment-dependent branch.
 */
public abstract class SwipeDrawer extends RelativeLayout {

    /**
     * Offset between the finger and the floating icon's position, taken when a long-press drag
     * first leaves the noise radius. Each later move subtracts it from the finger position, so the
     * icon keeps its grip point.
     */
    protected int startDy;
    protected int startDx;

    /**
     * Finger distance from the floating icon's center, taken at the same moment as
     * startDx/startDy. Every ACTION_DOWN resets it to 0.
     */
    protected int offsetX;
    protected int offsetY;

    /**
     * Finger position in drawer-local coordinates, recomputed on every touch event: raw X minus
     * leftOffset, and status-bar-adjusted Y minus the header height from getDY. getCurrentCoords
     * returns it.
     */
    protected Point coords;

    /**
     * Turns GestureDetector callbacks into drawer resizing, list scrolling, fling continuation and
     * long-press handling. It reads and writes the enclosing drawer's flags (resizingDrawer,
     * scrollingList, lockClose, scrollPending, firstScroll, swipeDirection), so each callback
     * depends on what earlier callbacks in the same gesture left behind.
     */
    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Each animator runs a scaled fling velocity down to 0, and every frame value goes to
         * handleFlingScroll as a distance. The field is set to null when the animator stops, so
         * that late update callbacks skip their work.
         */
        ValueAnimator flingAnimatorX;
        ValueAnimator flingAnimatorY;

        /**
         * Horizontal offset of the current gesture from startX. Fling frames also add to it, and
         * onRelease compares it with 30 dp to pick a direction when none has been committed.
         */
        private float deltaX;
        /**
         * Current offsets from the down point. During a fling, handleFlingScroll keeps adding
         * frame distances, so the list-scroll threshold also counts fling travel.
         */
        private float totalDx;
        private float totalDy;
        /**
         * Raw X of the down event, captured on the first scroll callback of each gesture.
         */
        private float startX;
        /**
         * Status-bar-adjusted Y of the previous point used for list scrolling. onDown seeds it, so
         * the first scroll step is measured from the touch-down.
         */
        private float lastY;

        /**
         * handleFlingScroll sets this flag when a fling has to stop. On their next frame, both
         * fling animators then finish through maybeFinishFling. Only onScroll clears it.
         */
        private boolean listScrolling = false;
        /**
         * True only when a fling continues a drawer resize (X velocity with lockClose set) or a
         * list scroll (Y velocity with scrollingList set). While it is true, handleTouch does not
         * settle the drawer on finger-up, and the animators settle it instead.
         */
        private boolean flinging = false;
        /**
         * Set by onRelease and cleared by onScroll. While it is set, fling frames cannot start
         * list scrolling.
         */
        private boolean released = false;
        /**
         * While set, handleTouch passes events to activity.passTouchEvent and skips the gesture
         * detector. handleTouch clears it on every up or cancel.
         */
        private boolean locked = false;
        /**
         * handleTouch assigns this view before each event, so onLongPress can convert the press
         * into screen coordinates.
         */
        public View touchedView = null;

        public boolean isLocked() {
            return locked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public boolean isFlinging() {
            return flinging;
        }

        /**
         * deltaX from the previous scroll callback. Its difference from the new deltaX is the step
         * that is added to directionSum.
         */
        private float lastDeltaX = 0.0f;

        /**
         * handleTouch clears this once a long-press drag moves past edgeNarrowB, so onFingerUp
         * then does nothing for that drag.
         */
        public void setLongPressed(boolean longPressed) {
            this.longPressed = longPressed;
        }

        public Point getPressPoint() {
            return pressPoint;
        }

        /**
         * Screen point of the last long press. It is null when the long press was not accepted,
         * and onFingerUp and handleTouch read it only while longPressed is true.
         */
        protected Point pressPoint;

        public boolean isLongPressed() {
            return longPressed;
        }

        private boolean longPressed = false;

        /**
         * Running sum of horizontal steps in one direction: positive means the finger moved left,
         * negative means it moved right. Example: deltaX going 0, -10, -25 gives sums 10 and 25.
         */
        private float directionSum = 0.0f;
        /**
         * True until the first scroll after a down or a release, so lastDeltaX is seeded and the
         * first step counts as zero.
         */
        private boolean firstDelta = true;
        /**
         * totalDx at the moment the horizontal resize began. It is subtracted so the width starts
         * changing from zero travel and does not jump by edgeWideA.
         */
        private float initDx = -1.0f;
        /**
         * onDown re-arms this flag, so the one-time setup for a horizontal resize runs once per
         * gesture.
         */
        private boolean firstHorizontal = true;

        /**
         * Returns true whenever both events are present and the gesture did not start in the
         * most-used strip. The move is classified as a list scroll or as a drawer resize, and
         * swipeDirection is updated for onRelease.
         */
        @Override
        public boolean onScroll(MotionEvent startEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            // Clears any press highlight in the most-used strip before the move is handled.
            if (SwipeDrawer.this instanceof AppDrawer) {
                ((AppDrawer) SwipeDrawer.this).clearHighlight();
            }
            boolean result = false;
            // onDown sets this flag for touches inside the most-used rectangle, and those gestures
            // get no scroll handling here.
            if (!mostUsedTouched) {
                if (startEvent != null && moveEvent != null) {

                    Logger.log("swipeDrawer", "onScroll");
                    // Re-arms the gesture on each move. released is cleared so list scrolling
                    // works again. scrollPending is cleared so a running fling is not taken for a
                    // new touch stopping it.
                    released = false;
                    scrollPending = false;
                    listScrolling = false;

                    if (activity.isBlurActive())
                        activity.setBlurEnabled(false, (RealtimeBlurView) null);

                    // Each step is measured from the down event, not from the previous callback,
                    // so totalDx and totalDy below hold the current offsets. deltaX holds
                    // the current offset.
                    float stepX = moveEvent.getRawX() - startEvent.getRawX();
                    // X uses raw screen coordinates, while Y uses the view-relative value adjusted
                    // for the status bar, the same as lastY.
                    float stepY = GraphicsUtils.adjustForStatusBar(moveEvent.getY()) - GraphicsUtils.adjustForStatusBar(startEvent.getY());

                    // firstScroll is set in onDown and after every non-trivial onRelease, so
                    // startX is captured once per gesture.
                    if (firstScroll) {
                        totalDx = stepX;
                        totalDy = stepY;
                        startX = startEvent.getRawX();
                        firstScroll = false;
                    } else {
                        totalDx = stepX;
                        totalDy = stepY;
                    }

                    // Same value as totalDx here, but handleFlingScroll later grows the two values
                    // on their own.
                    deltaX = moveEvent.getRawX() - startX;
                    if (firstDelta) {
                        lastDeltaX = deltaX;
                        directionSum = 0.0f;
                        firstDelta = false;
                    }

                    // Accumulate horizontal movement per direction; reset the sum when the direction flips
                    if (directionSum > 0 && lastDeltaX - deltaX < 0 || directionSum < 0 && lastDeltaX - deltaX > 0) {
                        Logger.log("swipeDrawerActivity", "Swipe changed direction, lastDX=" + directionSum + " new=" + (lastDeltaX - deltaX));
                        // Example of a flip: sum 12, previous deltaX -30, new deltaX -20. The step
                        // is -10 against a positive sum, so the sum restarts at -10.
                        directionSum = lastDeltaX - deltaX;
                    } else {
                        directionSum += (lastDeltaX - deltaX);
                        Logger.log("swipeDrawerActivity", "Swipe continues direction, lastDX=" + directionSum);
                    }

                    lastDeltaX = deltaX;

                    // A direction is committed only after more than edgeNarrowC of travel in one
                    // direction, so jitter does not flip it. Below that threshold the previously
                    // committed value stands.
                    if (Math.abs(directionSum) > LauncherDefaults.edgeNarrowC) {
                        Logger.log("swipeDrawerActivity", "check direction in onScroll=" + swipeDirection);
                        // A negative sum means the finger moved right, which onRelease treats as
                        // closing. A positive sum means it moved left, which is treated as
                        // opening.
                        if (directionSum < 0 && swipeDirection != SWIPE_CLOSE) {
                            Logger.log("swipeDrawerActivity", "Swipe changed direction to RIGHT");
                            swipeDirection = SWIPE_CLOSE;
                        } else if (directionSum > 0 && swipeDirection != SWIPE_OPEN) {
                            Logger.log("swipeDrawerActivity", "Swipe changed direction to LEFT");
                            swipeDirection = SWIPE_OPEN;
                        }
                    }

                    Logger.log("swipeDrawer", "Scroll: " + totalDx + "x" + totalDy + " resizingDrawer=" + resizingDrawer + " released=" + released + " lockClose=" + lockClose);
                    // While the section fragment shows a highlight, the fragment is locked for the
                    // rest of the scroll.
                    if (fragment != null && fragment instanceof FragmentAppHeadersSections) {
                        if (((FragmentAppHeadersSections) fragment).hasHighlight()) {
                            fragment.setLocked(true);
                        }
                    }

                    // Takes the vertical path when the drawer is not opened, when the list is
                    // already scrolling, or when horizontal travel from startX is below edgeWideA.
                    // Once scrollingList is set, later moves stay vertical even if the finger
                    // drifts sideways.
                    if (mostUsedTouched || !isOpened() || scrollingList || Math.abs(moveEvent.getRawX() - startX) < LauncherDefaults.edgeWideA) {
                        // List scrolling needs the fragment check, no release since the last move,
                        // no active resize, no lockClose from an earlier horizontal branch, and at
                        // least edgeWideB of vertical travel from the down point.
                        if (getCheckFragment() && !released && !resizingDrawer && !lockClose && Math.abs(totalDy) >= LauncherDefaults.edgeWideB) {
                            // The first qualifying callback only hides blur, item fields and the
                            // dock, and logs the lock. The list itself moves from the next
                            // callback on, because scrollingList is still false at this point.
                            if (!scrollingList) {
                                activity.setBlurEnabled(false, (RealtimeBlurView) null);
                                activity.refreshItemFields(false);
                                activity.botDockContainer(false);
                            }

                            if (scrollingList) {
                                // diff is positive when the finger moves up. The header absorbs
                                // its share first: with diff 30 and a 20 px header, shrinkHeader
                                // returns 20, and the list scrolls by 10.
                                float diff = lastY - GraphicsUtils.adjustForStatusBar(moveEvent.getY());
                                float listDiff = diff;
                                float shrinkOffset = shrinkHeader(diff);
                                listDiff -= shrinkOffset;
                                scrollList((int) listDiff);
                                Logger.log("swipeDrawer", "Scroll amount=" + listDiff);
                            } else {
                                Logger.log("swipeDrawer", "ScrollLock");
                            }
                            scrollingList = true;

                            lastY = GraphicsUtils.adjustForStatusBar(moveEvent.getY());
                        }

                    } else {
                        Logger.log("swipeDrawer", "Catched horizontal swipe, margin=" + LauncherDefaults.edgeWideA);
                        // Only rightward travel resizes. Leftward travel past the threshold
                        // changes nothing here, but the callback still returns true.
                        if (moveEvent.getRawX() - startX > 0) {
                            // Both flags block list scrolling for the rest of the gesture, and
                            // lockClose also marks the gesture as a resize for maybeFinishFling.
                            resizingDrawer = true;
                            lockClose = true;
                            if (firstHorizontal) {
                                activity.setBlurEnabled(false, (RealtimeBlurView) null);
                                activity.botDockContainer(true);
                                activity.refreshItemFields(true);
                                firstHorizontal = false;
                                initDx = totalDx;
                                Logger.log("swipeDrawer", "Horizontal swipe init scroll=" + initDx);
                            }
                            // Width equals the gap minus the travel beyond initDx, clamped to the
                            // range 0 to gap. Example: gap 600, initDx 50, finger 200 px right of
                            // startX gives 600 - 150 = 450.
                            float result2 = activity.getAppDrawerWidthGap() - (moveEvent.getRawX() - startX - initDx);
                            if (result2 > activity.getAppDrawerWidthGap()) {
                                result2 = activity.getAppDrawerWidthGap();
                            }
                            if (result2 < 0) {
                                result2 = 0;
                            }
                            Logger.log("swipeDrawer", "Resizing drawer from drawer: " + result2 + " initDX=" + initDx);
                            setDrawerWidth((int) result2);
                            invalidate();
                        }
                    }
                    result = true;
                }
            }
            return result;
        }

        /**
         * Always returns false. onFling builds one animator per axis from the release velocity,
         * and each frame value is passed as a distance to handleFlingScroll until the value
         * reaches 0 or a stop is requested.
         */
        @Override
        public boolean onFling(MotionEvent startEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
            if (!mostUsedTouched) {
                Logger.log("swipeDrawer", "onFling");

                // Marks a fling only when it continues a horizontal resize or a list scroll. Other
                // flings leave finger-up settling to handleTouch.
                if (velocityX != 0 && lockClose || velocityY != 0 && scrollingList) {
                    flinging = true;
                }

                final float initVelocityX = velocityX;
                final float initVelocityY = velocityY;

                // The X start value is the velocity divided by flingMaxVelocityScaled, and it
                // decays linearly in value space toward 0 under the interpolator.
                flingAnimatorX = ValueAnimator.ofFloat(initVelocityX / LauncherDefaults.flingMaxVelocityScaled, 0.0f);

                // The Y start value is curved: (|v|/maxFlingVelocity)^1.2 * maxFlingVelocity /
                // flingMaxVelocityScaled, and the sign is restored on the next lines. At |v| =
                // max/2 this is about 0.435 of the start value at full velocity.
                final float initVelocityYScaled = (float) (Math.pow(Math.abs(initVelocityY) / LauncherDefaults.maxFlingVelocity, 1.2) * LauncherDefaults.maxFlingVelocity / LauncherDefaults.flingMaxVelocityScaled);
                // For a velocityY of 0 this is 0/0, which gives NaN. The check before the Y
                // animator starts then evaluates to 0, so that animator is never started.
                final float direction = velocityY / Math.abs(velocityY);
                final float initVelocityYScaledSigned = initVelocityYScaled * direction;

                Logger.log("FlingSpeed", "velocityY=" + initVelocityY + " velPathY=" + initVelocityYScaledSigned + " max=" + LauncherDefaults.maxFlingVelocity + " div=" + LauncherDefaults.flingMaxVelocityScaled);

                flingAnimatorY = ValueAnimator.ofFloat(initVelocityYScaledSigned, 0.0f);

                // The X animator starts only when its start value is non-zero, which means any
                // non-zero velocityX.
                if ((initVelocityX / LauncherDefaults.flingMaxVelocityScaled) != 0) {
                    Logger.log("swipeDrawer", "onFling creating X velocity=" + initVelocityX);
                    flingAnimatorX.setInterpolator(new DecelerateInterpolator());
                    flingAnimatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (flingAnimatorX != null) {
                                Logger.log("swipeDrawer", "onFling updating X=" + ((Float) animation.getAnimatedValue()).intValue());
                                // Frame values are truncated to int. Reaching 0, or a stop flag
                                // set by handleFlingScroll, ends the fling through
                                // maybeFinishFling, which may release the drawer.
                                if (((Float) animation.getAnimatedValue()).intValue() == 0 || listScrolling) {
                                    maybeFinishFling(true, false);
                                    flingAnimatorX.cancel();
                                    flingAnimatorX = null;
                                    Logger.log("swipeDrawer", "onFling animX end normally");
                                } else {
                                    // A false result means handleFlingScroll has already dealt
                                    // with the stop (it releases or halts by itself), so the
                                    // animator is only cancelled here.
                                    if (!handleFlingScroll(((Float) animation.getAnimatedValue()).intValue(), 0)) {
                                        flingAnimatorX.cancel();
                                        flingAnimatorX = null;
                                        Logger.log("swipeDrawer", "onFling animX end from child");
                                    } else {
                                        Logger.log("swipeDrawer", "onFling animX: " + ((Float) animation.getAnimatedValue()).intValue());
                                    }
                                }
                            }
                        }
                    });
                    // Duration in milliseconds is |velocityX / flingMinVelocityScaled|.
                    flingAnimatorX.setDuration(Math.abs((long) (initVelocityX / LauncherDefaults.flingMinVelocityScaled)));
                    flingAnimatorX.start();
                } else {
                    flingAnimatorX = null;
                }

                // This is non-zero for any non-zero velocityY. A negative velocity makes the
                // square root NaN, which also compares unequal to 0, so only exactly 0 skips the Y
                // animator.
                if (((float) (Math.sqrt(initVelocityY / LauncherDefaults.maxFlingVelocity) * LauncherDefaults.maxFlingVelocity)) / LauncherDefaults.flingMaxVelocityScaled != 0) {
                    Logger.log("swipeDrawer", "onFling creating Y velocity=" + initVelocityY);
                    flingAnimatorY.setInterpolator(new DecelerateInterpolator());
                    flingAnimatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (flingAnimatorY != null) {
                                Logger.log("swipeDrawer", "onFling updating Y=" + ((Float) animation.getAnimatedValue()).intValue());
                                if (((Float) animation.getAnimatedValue()).intValue() == 0 || listScrolling) {
                                    maybeFinishFling(false, true);
                                    flingAnimatorY.cancel();
                                    flingAnimatorY = null;
                                    Logger.log("swipeDrawer", "onFling animY end normally");
                                } else {
                                    // The value is negated so that a downward fling yields a
                                    // negative distance, matching onScroll, where upward finger
                                    // travel is positive.
                                    if (!handleFlingScroll(0, -((Float) animation.getAnimatedValue()).intValue())) {
                                        flingAnimatorY.cancel();
                                        flingAnimatorY = null;
                                        Logger.log("swipeDrawer", "onFling animY end from child");
                                    } else {
                                        Logger.log("swipeDrawer", "onFling animY: " + ((Float) animation.getAnimatedValue()).intValue());
                                    }
                                }
                            }
                        }
                    });
                    // Duration follows a square-root curve: sqrt(|v|/maxFlingVelocity) *
                    // maxFlingVelocity / flingMinVelocityScaled milliseconds.
                    flingAnimatorY.setDuration(Math.abs((long) (Math.pow(Math.abs(initVelocityY) / LauncherDefaults.maxFlingVelocity, 0.5) * LauncherDefaults.maxFlingVelocity / LauncherDefaults.flingMinVelocityScaled)));
                    flingAnimatorY.start();
                } else {
                    flingAnimatorY = null;
                }
            }
            return false;
        }

        /**
         * A tap inside the most-used rectangle launches the app at the tap's X and returns at
         * once. Any other tap snaps a partly open drawer, unless a resize is running, and unlocks
         * the fragment.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Logger.log("swipeDrawer", "onSingleTapUp");

            if (SwipeDrawer.this instanceof AppDrawer) {
                ((AppDrawer) SwipeDrawer.this).clearHighlight();
                if(((AppDrawer) SwipeDrawer.this).getMostRect().contains((int)event.getRawX(),(int)GraphicsUtils.adjustForStatusBar(event.getY()))) {
                    ((AppDrawer) SwipeDrawer.this).launchApp((int) event.getRawX());
                    return true;
                }
            }

            if (!resizingDrawer) {
                snapDrawer();
            }
            if (getCheckFragment()) {
                fragment.setLocked(false);
            }
            return true;
        }

        /**
         * handleTouch calls this on every up or cancel, and it acts only after an accepted long
         * press. A drag that never left the noise radius is reported with zero offset, otherwise
         * with start minus current raw position. After that, a press in the most-used strip goes
         * to onGestureMove and any other press opens the fragment's menu.
         */
        public void onFingerUp(MotionEvent event) {
            Logger.log("swipeDrawer", "onFingerUp");
            if (longPressed) {
                if(dragPending) {
                    activity.onDragReleased(0, 0);
                } else {
                    activity.onDragReleased((int)(startMovePoint.x-event.getRawX()), (int)(startMovePoint.y-event.getRawY()));
                }
                if (SwipeDrawer.this instanceof AppDrawer) {
                    ((AppDrawer) SwipeDrawer.this).clearHighlight();
                    if(((AppDrawer) SwipeDrawer.this).getMostRect().contains(pressPoint.x,pressPoint.y)) {
                        Logger.log("swipeDrawer", "Preparing long menu for most used");
                        ((AppDrawer) SwipeDrawer.this).onGestureMove(pressPoint.x,pressPoint.y);
                        return;
                    }
                }
                ((FragmentAppHeadersSections) fragment).showMenuAt((int) (pressPoint.x - leftOffset), (int) ((pressPoint.y - getDY()) - LauncherDefaults.statusBarHeight));
            }
        }

        /**
         * Accepts a long press only when the fragment check passes. The strip, the app sections
         * and the widget sections each handle it in their own way, and any case that does not set
         * longPressed clears pressPoint again.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            Logger.log("swipeDrawer", "onLongPress");

            if (getCheckFragment()) {
                // The point mixes raw X with view-relative Y before touchedView converts it to
                // screen coordinates.
                pressPoint = GraphicsUtils.toScreenPoint(touchedView, new Point((int) event.getRawX(), (int) event.getY()));
                if (mostUsedTouched) {
                    longPressed = ((AppDrawer) SwipeDrawer.this).handleGestureStart((int) event.getRawX(), (int)GraphicsUtils.adjustForStatusBar(event.getY()));
                } else if (fragment instanceof FragmentAppHeadersSections) {
                    // Fragment coordinates subtract leftOffset from X, and subtract the header
                    // height and the status bar height from Y.
                    longPressed = ((FragmentAppHeadersSections) fragment).prepareFloatingIcon(null, (int) (pressPoint.x - leftOffset), (int) ((pressPoint.y - getDY()) - LauncherDefaults.statusBarHeight), pressPoint.x, pressPoint.y, true);
                    Logger.log("swipeDrawer", "Long press coordinates:" + pressPoint);
                } else if (fragment instanceof FragmentWidgetHeadersSections) {
                    fragment.setBounds(pressPoint.x, pressPoint.y, pressPoint.x, pressPoint.y);
                    // The widget-section case locks the listener without setting longPressed, so
                    // handleTouch passes the following events to the activity.
                    this.setLocked(true);
                }
                if (longPressed) {
                    GraphicsUtils.vibrateAsync(10, getContext());
                    activity.setBlurEnabled(false, (RealtimeBlurView) null);
                } else {
                    pressPoint = null;
                }
            }
        }

        @Override
        public void onShowPress(MotionEvent event) {

            // Fires when the detector sees a press that has not yet moved or lifted, and the
            // activity blurs every active view.
            activity.blurAllActive();
            Logger.log("swipeDrawer", "onShowPress");
        }

        /**
         * Resets the per-gesture state and returns true so the detector keeps delivering the
         * gesture. A touch inside the most-used strip highlights the app under the finger and
         * returns before the resets below, so flags such as firstScroll keep their earlier values.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            Logger.log("swipeDrawer", "onDown");
            Logger.log("swipeDrawer", "Preparing stop by touch in drawer");

            longPressed = false;
            firstHorizontal = true;

            if (SwipeDrawer.this instanceof AppDrawer) {
                ((AppDrawer) SwipeDrawer.this).clearHighlight();
                if(((AppDrawer) SwipeDrawer.this).getMostRect().contains((int)event.getRawX(),(int)GraphicsUtils.adjustForStatusBar(event.getY()))) {
                    ((AppDrawer) SwipeDrawer.this).highlightApp((int) event.getRawX());
                    mostUsedTouched = true;
                    return true;
                } else {
                    mostUsedTouched = false;
                }
            }

            // Header height is the most-used rectangle's height, plus the search rectangle's
            // height while search is active, which is the same sum getDY returns.
            float dy = 0;
            if (SwipeDrawer.this instanceof AppDrawer) {
                dy = ((AppDrawer) SwipeDrawer.this).getMostRect().height();
                if(((AppDrawer) SwipeDrawer.this).isSearchActive()) {
                    dy+=((AppDrawer) SwipeDrawer.this).getSearchRect().height();
                }
            }

            firstScroll = true;
            scrollingList = false;
            lockClose = false;

            // Stays set until the first onScroll. A fling frame that finds it set takes it as a
            // new touch and stops the fling.
            scrollPending = true;

            flinging = false;
            locked = false;

            deltaX = 0;
            lastY = GraphicsUtils.adjustForStatusBar(event.getY());

            // Only the opening spring is stopped. The close animator is local to animateClose and
            // keeps running.
            cancelAnimation();

            if (getCheckFragment()) {
                fragment.setSize((int) (event.getRawX() - leftOffset), (int) (event.getY() - dy));
            }

            // A touch on a drawer below full width makes it jump to maxWidth and marks it opened.
            // getDrawerWidth already includes the negative padding used beyond the maximum.
            if (getDrawerWidth() != maxWidth) {
                Logger.log("swipeDrawer", "Adjusting drawer width");
                setDrawerWidth((int) maxWidth);
                resizingDrawer = false;
                onDrawerOpened();
                opened = true;
                Logger.log("DrawerOpened", "gestureListener " + opened);
                resized = false;
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent arg0) {
            Logger.log("swipeDrawer", "onDoubleTap");
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent arg0) {
            Logger.log("swipeDrawer", "onDoubleTapEvent");
            return false;
        }

        /**
         * Passes the confirmed tap to the fragment in local coordinates. Here Y is the unadjusted
         * view Y minus the header height.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent arg0) {
            Logger.log("swipeDrawer", "onSingleTapConfirmed");
            if (getCheckFragment()) {
                float dy = 0;
                if (SwipeDrawer.this instanceof AppDrawer) {
                    dy = ((AppDrawer) SwipeDrawer.this).getMostRect().height();
                    if(((AppDrawer) SwipeDrawer.this).isSearchActive()) {
                        dy+=((AppDrawer) SwipeDrawer.this).getSearchRect().height();
                    }
                }
                fragment.setOffsets((int) (arg0.getRawX() - leftOffset), (int) (arg0.getY() - dy));
            }
            return true;
        }

        @Override
        public boolean onContextClick(MotionEvent e) {
            Logger.log("swipeDrawer", "onContextClick");
            return false;
        }

        /**
         * Ends a gesture or fling. If no scroll happened, only the resize flag is cleared.
         * Otherwise the drawer animates closed or open according to swipeDirection, or is restored
         * after a list scroll, and the direction state is reset for the next gesture.
         */
        private void onRelease(float distanceX, float distanceY) {
            released = true;
            if (firstScroll == true) {
                resizingDrawer = false;
            } else {

                Logger.log("swipeDrawerActivity", "check direction in release=" + swipeDirection);
                // With no committed direction, any travel of at most 30 dp counts as closing, and
                // that includes any leftward travel. Example: a 20 px rightward drag with 30 dp =
                // 90 px gives SWIPE_CLOSE.
                if (swipeDirection != SWIPE_OPEN && swipeDirection != SWIPE_CLOSE && deltaX <= GraphicsUtils.dpToPx(30.0f, activity)) {
                    swipeDirection = SWIPE_CLOSE;
                    Logger.log("swipeDrawerActivity", "Swipe changed direction to RIGHT in release");
                }

                Logger.log("swipeDrawer", "Release: " + deltaX);
                if (!scrollingList) {
                    // Closing needs the drawer to be marked opened. A closing direction on a
                    // closed drawer, or SWIPE_NONE, triggers no animation.
                    if (isOpened() && swipeDirection == SWIPE_CLOSE) {
                        Logger.log("swipeDrawer", "Release close drawer");

                        close(new Runnable() {
                            @Override
                            public void run() {
                                // After the close, the edit bar width is restored only when the
                                // sidebar is hidden and the work table's editor mode is 0. Blur is
                                // then turned back on.
                                if (!activity.isSideBarShown()) {
                                    if (activity.getWorkTable().getEditorMode() == 0) {
                                        activity.setEditBarWidth(true);
                                    }
                                }
                                activity.setBlurEnabled(true, (RealtimeBlurView) null);
                                resizingDrawer = false;
                            }
                        });
                    } else if (swipeDirection == SWIPE_OPEN) {
                        Logger.log("swipeDrawer", "Release open drawer");

                        animateOpen(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBlurEnabled(true, (RealtimeBlurView) null);
                                resizingDrawer = false;
                            }
                        }, true, new DecelerateInterpolator());
                    }
                } else {
                    Logger.log("swipeDrawer", "Release no resize drawer");
                    // A list-scroll gesture leaves the width alone and only brings back blur,
                    // color and dock.
                    restoreState();
                    resizingDrawer = false;
                }

                firstScroll = true;

                Logger.log("swipeDrawerActivity", "Swipe resetting direction");
                swipeDirection = SWIPE_NONE;

                lastDeltaX = 0.0f;
                firstDelta = true;
            }
        }

        /**
         * Releases only a horizontal resize (checkX with lockClose), or a vertical list scroll
         * that was not stopped by listScrolling. Both fling animators call it when they end, and
         * handleTouch calls it on finger-up when no fling is running.
         */
        private void maybeFinishFling(boolean checkX, boolean checkY) {
            if ((checkX && lockClose) || (checkY && scrollingList && !listScrolling)) {
                flinging = false;
                onRelease(totalDx, totalDy);
            }
        }

        /**
         * Applies one fling frame and returns false when the fling must stop. A touch-down since
         * the last scroll stops it at once. Horizontal frames resize a nearly open drawer.
         * Vertical frames scroll the list once past edgeWideB. Frames that continue are added to
         * the offsets.
         */
        private boolean handleFlingScroll(float distanceX, float distanceY) {
            if (scrollPending) {
                scrollPending = false;
                Logger.log("swipeDrawer", "Stop by touch");
                listScrolling = true;
                resizingDrawer = false;
                return false;
            } else if (distanceX != 0 && !scrollingList) {
                resizingDrawer = true;

                // Only a drawer that is opened, or within edgeWideA of maxWidth, is resized by the
                // fling.
                if (isNearlyOpen() && !scrollingList) {
                    lockClose = true;
                    // A rightward fling frame narrows the drawer: width 500 with a frame value of
                    // 40 gives 460. A result below 0 pins the width at 0 and releases at once.
                    float result = getDrawerWidth() - distanceX;
                    if (result < 0) {
                        setDrawerWidth((int) 0);
                        listScrolling = true;
                        onRelease(totalDx, totalDy);
                        return false;
                    } else {
                        if (result > activity.getAppDrawerWidthGap()) {
                            result = activity.getAppDrawerWidthGap();
                        }
                        if (result < 0) {
                            result = 0;
                        }
                        setDrawerWidth((int) result);
                        Logger.log("swipeDrawer", "Fling from drawer width: " + result + ", flingForceEnd=" + listScrolling + ", x=" + distanceX);

                        // Frames of 100 px or less end the fling, so the decelerating value never
                        // creeps to 0 here, and onRelease then decides whether the drawer opens or
                        // closes.
                        if (listScrolling || Math.abs(distanceX) <= 100) {
                            listScrolling = true;
                            onRelease(totalDx, totalDy);
                            return false;
                        }
                    }
                }
            } else if (distanceY != 0 && !released && !resizingDrawer && !lockClose && Math.abs(totalDy + distanceY) >= LauncherDefaults.edgeWideB) {
                scrollingList = true;

                if (activity.isBlurActive())
                    activity.setBlurEnabled(false, (RealtimeBlurView) null);

                if (fragment != null) {
                    scrollList((int) distanceY);
                    // Here the list gets the whole distance and the header is resized as well,
                    // because the header's return value is not subtracted.
                    shrinkHeader(distanceY);
                }
                Logger.log("swipeDrawer", "Scroll List in fling: " + distanceY);
                if (scrollPending) {
                    Logger.log("swipeDrawer", "Scroll List in fling stop");
                    onRelease(totalDx + distanceX, totalDy + distanceY);
                    return false;
                }
            }

            // Offsets keep growing during a fling, so a later release sees the total travel.
            totalDx += distanceX;
            deltaX += distanceX;
            totalDy += distanceY;

            Logger.log("swipeDrawer", "Fling: " + distanceX + ":" + distanceY);
            return true;
        }
    }

    /**
     * Returned by getCatcher, and given the move controller in setItemMoveHelper when it is not
     * null.
     */
    TouchEventHandler catcher;

    /**
     * Section content the drawer drives. Most uses sit behind getCheckFragment, but the long-press
     * drag paths in handleTouch and onFingerUp cast it directly to FragmentAppHeadersSections.
     */
    ResizableDrawerSection fragment;

    /**
     * Stays at -1 until setMaxWidth runs. Width checks and the fraction in setDrawerWidth divide
     * by it or compare against it.
     */
    protected float maxWidth = -1;
    /**
     * Subtracted from raw X to get fragment coordinates. It is 0 here and protected so subclasses
     * can shift it.
     */
    protected float leftOffset = 0;

    public float getMaxWidth() {
        return maxWidth;
    }

    /**
     * Marked true when an opening starts or on a touch that snaps the drawer to full width, and
     * false when a closing starts, not when the animations finish.
     */
    private boolean opened = false;
    /**
     * True while the width lies strictly between 0 and maxWidth.
     */
    private boolean resized = false;

    GestureDetector gestureDetector;
    /**
     * Created by a field initializer, so it exists before init builds the GestureDetector around
     * it.
     */
    protected GestureListener gestureListener = new GestureListener();

    /**
     * Set by horizontal drags and fling frames. It blocks list scrolling and the tap snap, and the
     * release callbacks clear it.
     */
    private boolean resizingDrawer = false;
    /**
     * Armed in onDown and cleared by onScroll. A fling frame that sees it set stops the fling as a
     * touch-down.
     */
    private boolean scrollPending = false;
    private boolean firstScroll = true;
    /**
     * True once a gesture is classified as a list scroll. It keeps later moves vertical and makes
     * onRelease restore state without changing the width.
     */
    private boolean scrollingList = false;
    /**
     * Set by a horizontal resize. It blocks list scrolling for the gesture and marks X flings as
     * resize flings.
     */
    private boolean lockClose = false;

    public boolean isResized() {
        return resized;
    }

    protected MainActivity activity;

    /**
     * Status-bar-adjusted point of the latest ACTION_DOWN, used for the long-press drag radius.
     */
    private Point downPoint;
    /**
     * Raw point where a long-press drag left the noise radius. onFingerUp reports the release
     * offset relative to it.
     */
    private Point startMovePoint;

    private TouchInterceptor interceptListener;

    public boolean isOpened() {
        return opened;
    }

    protected RecyclerView recyclerView;

    /**
     * Full header height the most-used strip grows back to. The field initializer can call
     * getResources because the View constructor has already run.
     */
    protected float mostUsedHeight = getResources().getDimension(ResourceHelper.getDimenId("most_used_height"));
    private boolean mostUsedTouched = false;

    /**
     * Stores the width at once but posts the layout update and the fragment call, so they run on
     * the UI thread after the view is attached and has layout params.
     */
    public void setMaxWidth(final float width) {
        maxWidth = width;
        post(new Runnable() {
            @Override
            public void run() {
                updateLayoutSize();
                if (getCheckFragment()) {
                    fragment.setIndex((int)width);
                }
            }
        });
    }

    /**
     * Sizes both this view and the recycler to maxWidth and the usable screen height. Example:
     * screen 1920, navigation bar 144 and status bar 72 give 1704. The recycler's params must be
     * LinearLayout params.
     */
    protected void updateLayoutSize() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        if (params != null) {
            params.width = (int) maxWidth;
            params.height = LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight - LauncherDefaults.statusBarHeight;
            setLayoutParams(params);
        }
        recyclerView = (RecyclerView) findViewById(ResourceHelper.getViewId("recycler_view"));
        if (recyclerView != null) {
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            params2.width = (int) maxWidth;
            params2.height = LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight - LauncherDefaults.statusBarHeight;
            recyclerView.setLayoutParams(params2);
        }
    }

    public TouchEventHandler getCatcher() {
        return catcher;
    }

    /**
     * Returns false here, which disables every fragment-dependent branch unless a subclass
     * overrides it.
     */
    protected boolean getCheckFragment() {
        return false;
    }

    public void notifyFragment() {
        if (getCheckFragment()) {
            if (fragment instanceof FragmentAppHeadersSections) {
                ((FragmentAppHeadersSections) fragment).showFloatingView();
            }
        }
    }

    /**
     * Main touch entry, and it always returns true. It records coords, handles an open context
     * menu on down, routes events to the detector or the activity, moves a long-pressed icon, and
     * on up or cancel settles the drawer and ends any long press.
     */
    protected boolean handleTouch(final View view, final MotionEvent event) {
        Logger.log("touchEventWorkoutDrawer","Event: "+event.toString());

        gestureListener.touchedView = view;

        coords = new Point((int) (event.getRawX() - leftOffset), (int) ((GraphicsUtils.adjustForStatusBar(event.getY())) - getDY()));
        // Action 0 is ACTION_DOWN. Per-gesture drag state is reset here, before the detector sees
        // the event.
        if (event.getAction() == 0) {
            Logger.log("touchEventWorkoutDrawer",">It's down event");
            startDx = 0;
            startDy = 0;
            offsetX = 0;
            offsetY = 0;
            dragPending = true;
            startMovePoint = null;
            downPoint = new Point((int) event.getRawX(), (int) (GraphicsUtils.adjustForStatusBar(event.getY())));
            // A down while a context menu is open, and not already closing, only closes the menu.
            // contextMenuActive then keeps the rest of this gesture out of the detector until the
            // up.
            if (activity.isContextMenuOpen() && !activity.isContextMenuClosing()) {
                Logger.log("touchEventWorkoutDrawer",">>Context menu present and not closing");
                activity.contextMenuClosing();
                activity.closeContextMenuAll();
                activity.closeContextMenu(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment instanceof FragmentAppHeadersSections) {
                            ((FragmentAppHeadersSections) fragment).showFloatingView();
                        }
                    }
                }, false);
                gestureListener.setLocked(false);
                contextMenuActive = true;
            } else {
                Logger.log("touchEventWorkoutDrawer",">>No context menu present or it's closing");
                contextMenuActive = false;
            }
        }
        if (!contextMenuActive) {
            Logger.log("touchEventWorkoutDrawer",">Not context event");
            // A locked listener hands the whole event stream to the activity, for example during a
            // drag that has left the drawer.
            if (gestureListener.isLocked()) {
                Logger.log("touchEventWorkoutDrawer",">>Requested to transfer on top");
                activity.passTouchEvent(event);
            } else {
                Logger.log("touchEventWorkoutDrawer",">>Working out gestureDetector");
                gestureDetector.onTouchEvent(event);
                // The generic motion call exists only from API 23, which is why it is
                // version-gated.
                if (Build.VERSION.SDK_INT >= 23) {
                    gestureDetector.onGenericMotionEvent(event);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (gestureListener.isLongPressed()) {
                    Logger.log("touchEventWorkoutDrawer",">>It's move after long hold");
                    // Moving beyond edgeNarrowB from the down point in either axis turns the long
                    // press into a drag out of the drawer. longPressed is cleared and the listener
                    // locked, so later events go to the activity.
                    if (Math.abs((int) event.getRawX() - downPoint.x) > LauncherDefaults.edgeNarrowB ||
                            Math.abs((int) (GraphicsUtils.adjustForStatusBar(event.getY())) - downPoint.y) > LauncherDefaults.edgeNarrowB) {
                        Logger.log("touchEventWorkoutDrawer",">>>With reaching long move radius");
                        activity.editBarContainer(true);
                        Logger.log("swipeDrawer", "Preparing float");
                        gestureListener.setLongPressed(false);
                        Point fingerPos = GraphicsUtils.toScreenPoint(view, new Point((int) event.getRawX(), (int) event.getY()));
                        Point request = ((FragmentAppHeadersSections) fragment).getFloatingOffset();
                        if (SwipeDrawer.this instanceof AppDrawer) {
                            Logger.log("touchEventWorkoutDrawer",">>>>Inside AppDrawer");
                            ((AppDrawer) SwipeDrawer.this).clearHighlight();
                            if(((AppDrawer) SwipeDrawer.this).getMostRect().contains(gestureListener.getPressPoint().x,gestureListener.getPressPoint().y)) {
                                Logger.log("touchEventWorkoutDrawer",">>>>>Inside AppDrawers most - passing and returning");
                                Logger.log("swipeDrawer", "Moving most used");
                                ((AppDrawer) SwipeDrawer.this).onGestureEnd(gestureListener.getPressPoint().x,gestureListener.getPressPoint().y-LauncherDefaults.statusBarHeight);
                                gestureListener.setLocked(true);
                                return true;
                            }
                        }
                        Logger.log("touchEventWorkoutDrawer",">>>Sending long press to fragment on "+downPoint);
                        // The fragment receives the down point, and the press point reduced by the
                        // absolute travel on each axis.
                        fragment.setBounds(downPoint.x, downPoint.y, gestureListener.getPressPoint().x - Math.abs((int) event.getRawX() - downPoint.x), gestureListener.getPressPoint().y - Math.abs((int) (GraphicsUtils.adjustForStatusBar(event.getY())) - downPoint.y));
                        request = ((FragmentAppHeadersSections) fragment).getFloatingOffset();
                        gestureListener.setLocked(true);
                        activity.startDrawerItemDrag();
                        return true;
                    } else {
                        // Within the radius, the floating icon follows the finger inside the
                        // drawer.
                        Logger.log("touchEventWorkoutDrawer",">>>Inside long move radius");
                        Point request = ((FragmentAppHeadersSections) fragment).getFloatingPosition();

                        Point fingerPos = GraphicsUtils.toScreenPoint(view, new Point((int) event.getRawX(), (int) event.getY()));

                        Logger.log("swipeDrawer","Finger move old:"+ request+" new:"+fingerPos);

                        int diff_x = fingerPos.x - request.x;
                        int diff_y = fingerPos.y - request.y;

                        Logger.log("swipeDrawer","Finger move diff:"+ diff_x+ "x" + diff_y);

                        if (dragPending) {
                            // The first move beyond edgeNarrowC records the finger-to-icon offset,
                            // so the icon does not jump. Example: finger (300,500) and icon
                            // (280,470) give an offset of (20,30), and a later finger at (320,520)
                            // puts the icon at (300,490).
                            if (Math.abs(diff_x) >= LauncherDefaults.edgeNarrowC || Math.abs(diff_y) >= LauncherDefaults.edgeNarrowC) {
                                Logger.log("touchEventWorkoutDrawer",">>>And first move outside noise compensation");
                                Logger.log("swipeDrawer", "Reached freeze radius");

                                startDy = diff_y;
                                startDx = diff_x;
                                offsetX = fingerPos.x - ((FragmentAppHeadersSections) fragment).getFloatingCenter().x;
                                offsetY = fingerPos.y - ((FragmentAppHeadersSections) fragment).getFloatingCenter().y;
                                startMovePoint = null;

                                dragPending = false;

                                activity.setBlurEnabled(false, (RealtimeBlurView) null);
                                activity.refreshItemFields(false);
                            }
                        }
                        if (!dragPending) {
                            Logger.log("touchEventWorkoutDrawer",">>>Reached outside noise compensation");
                            if (startMovePoint == null) {
                                startMovePoint = new Point((int)event.getRawX(),(int)event.getRawY());
                                Logger.log("touchEventWorkoutDrawer",">>>>new startMovePoint="+startMovePoint);
                            }
                            Logger.log("swipeDrawer", "Moving float inside drawer for " + diff_x + "x" + diff_y + " with init " + startDx + "x" + startDy + " oldFinger " + request.x + "x" + request.y + " newFinger " + fingerPos.x + "x" + fingerPos.y);
                            ((FragmentAppHeadersSections) fragment).moveFloatingIcon(fingerPos.x - startDx, fingerPos.y - startDy);

                            Logger.log("DrawerIconFinger","Updating coords="+new Point(fingerPos.x - startDx, fingerPos.y - startDy));

                            activity.setDrawersVisible(fingerPos.x - startDx, fingerPos.y - startDy);
                        }
                        return true;
                    }
                }
            }
        }
        // On up or cancel outside a context menu, the drawer is settled unless a fling or a lock
        // owns the gesture. The listener is then unlocked and the long press ended.
        // contextMenuActive is cleared for the next gesture either way.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            Logger.log("touchEventWorkoutDrawer",">It's release event");
            if (!contextMenuActive) {
                Logger.log("touchEventWorkoutDrawer",">>Outside of context");
                if (!gestureListener.isFlinging() && !gestureListener.isLocked()) {
                    Logger.log("touchEventWorkoutDrawer",">>>Ending fling");
                    gestureListener.maybeFinishFling(true, true);
                }
                gestureListener.setLocked(false);
                gestureListener.onFingerUp(event);
            }
            contextMenuActive = false;
        }
        return true;
    }

    /**
     * Every constructor funnels into init, so inflation, the detector and the listeners exist
     * regardless of how the view was created.
     */
    public SwipeDrawer(Context context) {
        super(context);
        init(context);
    }

    public SwipeDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(21)
    public SwipeDrawer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Inflates the drawer layout into this view, posts the margin setup, builds the detector, and
     * installs the touch listener and the interceptor. Saving view state is turned off.
     */
    private void init(final Context context) {
        setSaveEnabled(false);

        inflate(context, ResourceHelper.getLayoutId("appdrawer"), this);

        // Posted because layout params are not assigned while the constructor runs. The posted
        // code also looks up the most-used header that shrinkHeader resizes.
        post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                params.topMargin = LauncherDefaults.statusBarHeight;
                params.bottomMargin = LauncherDefaults.extraOffset;
                setLayoutParams(params);
                mostUsedLayout = (RelativeLayout) findViewById(ResourceHelper.getViewId("rlMostUsed"));
            }
        });

        // maxWidth is still -1 from its initializer during construction, so sizing normally
        // happens later through setMaxWidth.
        if (maxWidth >= 0) {
            updateLayoutSize();
        }

        gestureDetector = new GestureDetector(getContext(), gestureListener);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return handleTouch(view, event);
            }
        });

        // While the drawer is open, steal vertical drags and taps from the children
        setOnTouchEventInterceptedListener(new TouchInterceptor() {
            // downX and downRawX both hold the raw X of the down event. downY is view-relative and
            // downAdjY is adjusted for the status bar.
            float downX;
            float downY;
            float downRawX;
            float downAdjY;
            boolean moved = false;

            @Override
            public boolean intercept(MotionEvent motionEvent) {
                boolean result = false;

                // result starts as true whenever the drawer is opened, so every event is
                // intercepted in that state. The branches only record the down position and
                // whether a vertical move happened.
                if (isOpened()) {
                    result = true;
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getY();
                        downRawX = motionEvent.getRawX();
                        downAdjY = GraphicsUtils.adjustForStatusBar(motionEvent.getY());
                        moved = false;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        // A move counts as vertical when horizontal travel stays within edgeWideA
                        // and vertical travel exceeds edgeWideB, so the following up is not logged
                        // as a tap.
                        if (!(Math.abs(motionEvent.getRawX() - downX) > LauncherDefaults.edgeWideA)
                                && Math.abs(motionEvent.getY() - downY) > LauncherDefaults.edgeWideB) {
                            moved = true;
                            return true;
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (!moved) {
                            Logger.log("swipeDrawer", "Up: " + (motionEvent.getRawX() - downRawX));
                            return true;
                        }
                    }
                }

                return result;
            }
        });
    }

    /**
     * Parent width minus the left padding. Beyond the maximum the padding is negative, so the
     * result exceeds maxWidth: setDrawerWidth(700) with a maximum of 600 leaves a parent width of
     * 600 and padding of -100, and this returns 700.
     */
    public int getDrawerWidth() {
        int width = ((ViewGroup) getParent()).getLayoutParams().width - getPaddingLeft();

        Logger.log("swipeDrawer", "Getting width=" + width);

        return width;
    }

    /**
     * Reports the open fraction to the activity. Subclasses can override it to react as well.
     */
    protected void dispatchFraction(float fraction) {
        activity.setDrawerFraction(fraction);
    }

    /**
     * Negative widths are clamped to 0. The fraction is d / maxWidth, so 300 of 600 dispatches
     * 0.5, and widths above the maximum dispatch values above 1.
     */
    public void setDrawerWidth(int d) {
        if (d < 0)
            d = 0;
        if (d == 0 || d == maxWidth) {
            resized = false;
        } else {
            resized = true;
        }

        dispatchFraction((float) d / maxWidth);

        Logger.log("swipeDrawer", "Setting width=" + d);

        final ViewGroup.LayoutParams params = ((ViewGroup) getParent()).getLayoutParams();
        params.width = d;
        // Widths above the maximum are shown as a negative left padding instead
        if (params.width > maxWidth) {
            setPadding((int) (maxWidth - params.width), 0, 0, 0);
            params.width = (int) maxWidth;
        } else {
            setPadding(0, 0, 0, 0);
        }
        ((ViewGroup) getParent()).setLayoutParams(params);

        invalidate();
    }

    /**
     * Stops the opening spring if one was started.
     */
    public void cancelAnimation() {
        if (openAnimator != null) {
            openAnimator.cancel();
        }
    }

    /**
     * Settles a drawer that is not exactly at full width. More than half of maxWidth opens it,
     * anything else closes it. Example: with a maximum of 600, a width of 350 opens and 250
     * closes.
     */
    private void snapDrawer() {
        final ViewGroup.LayoutParams params2 = ((ViewGroup) getParent()).getLayoutParams();
        if (params2.width - getPaddingLeft() != maxWidth) {
            if (params2.width - getPaddingLeft() > maxWidth / 2) {
                animateOpen(null, true, new AccelerateDecelerateInterpolator());
            } else {
                animateClose(null, true);
            }
        }
    }

    /**
     * A spring friction of 0 uses a decelerating curve, and any other value uses an
     * accelerate-decelerate curve.
     */
    public void open(Runnable runnable) {
        if(LauncherDefaults.springFriction==0.f) {
            animateOpen(runnable, false, new DecelerateInterpolator());
        } else {
            animateOpen(runnable, false, new AccelerateDecelerateInterpolator());
        }
    }

    /**
     * Latest opening spring, kept so that cancelAnimation and onDown can stop it.
     */
    SpringAnimator openAnimator;

    protected abstract void onDrawerOpened();

    /**
     * Runs only when the drawer is not already opened, or when force is set. The spring moves the
     * width from its current value to maxWidth, and opened is set as soon as it starts. The end
     * callback is posted so the runnable, onDrawerOpened and the activity updates run after the
     * last width update.
     */
    public void animateOpen(final Runnable runnable, boolean force, Interpolator interpolator) {
        if (!opened || force) {
            activity.refreshItemFields(true);

            openAnimator = new SpringAnimator();
            openAnimator.setCallback(new SpringAnimator.Callback() {
                @Override
                public void onStart() {}
                @Override
                public void onCancel() {}

                @Override
                public void onUpdate(Object arg) {
                    setDrawerWidth(((Float) arg).intValue());
                }

                @Override
                public void onEnd() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (runnable != null) {
                                runnable.run();
                            }
                            onDrawerOpened();
                            activity.unblurredNormalColor();
                            activity.botDockContainer(true);
                        }
                    });
                }
            });
            // 100 ms with friction, or 150 ms when friction is 0.
            int duration = 100;
            if(LauncherDefaults.springFriction==0.f) {
                duration = 150;
            }
            openAnimator.animate(duration, 0L, getDrawerWidth(), maxWidth, -1, LauncherDefaults.springFriction, interpolator);
            opened = true;
            Logger.log("DrawerOpened", "AnimateOpen " + opened);
        }
    }

    protected abstract void onDrawerClosed();

    /**
     * Height of the headers above the list: the most-used rectangle, plus the search rectangle
     * while search is active. It is 0 for drawers that are not an AppDrawer.
     */
    private float getDY() {
        float dy = 0;
        if (SwipeDrawer.this instanceof AppDrawer) {
            dy = ((AppDrawer) SwipeDrawer.this).getMostRect().height();
            if(((AppDrawer) SwipeDrawer.this).isSearchActive()) {
                dy+=((AppDrawer) SwipeDrawer.this).getSearchRect().height();
            }
        }
        return dy;
    }

    public void close(Runnable runnable) {
        animateClose(runnable, false);
    }

    /**
     * Always resets the activity's color and dock first. An open or forced drawer with non-zero
     * width animates to 0 over 150 ms. Otherwise the runnable runs at once and onDrawerClosed is
     * posted. opened becomes false as soon as the close starts.
     */
    public void animateClose(final Runnable runnable, final boolean force) {
        activity.unblurredNormalColor();
        activity.botDockContainer(true);
        Logger.log("swipeDrawer", "Animating close asking");
        if (opened || force) {
            if (getDrawerWidth() != 0) {
                Logger.log("swipeDrawer", "Animating close creating");
                ValueAnimator animator = ValueAnimator.ofFloat(getDrawerWidth(), 0);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        setDrawerWidth(((Float) animation.getAnimatedValue()).intValue());
                        // The final frame delivers the end value 0, which runs the runnable.
                        // onDrawerClosed is posted only when a runnable was supplied on this path.
                        if (((Float) animation.getAnimatedValue()).floatValue() == 0.0f) {
                            if (runnable != null) {
                                runnable.run();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDrawerClosed();
                                    }
                                });
                            }
                        }
                        Logger.log("swipeDrawer", "Animating close:" + ((Float) animation.getAnimatedValue()).intValue());
                    }
                });
                animator.setDuration(150);
                animator.start();
                opened = false;
                Logger.log("DrawerOpened", "AnimateClose " + opened);
            } else {
                Logger.log("swipeDrawer", "Animating close width=0");
                if (runnable != null) {
                    runnable.run();
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        onDrawerClosed();
                    }
                });
                opened = false;
                Logger.log("DrawerOpened", "AnimateClose getDrawerWidth()==0 " + opened);
            }
        } else {
            Logger.log("swipeDrawer", "Animating close not opened");
            if (runnable != null) {
                runnable.run();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    onDrawerClosed();
                }
            });
        }
    }

    public abstract void setContent(int what);

    /**
     * Decides whether the drawer takes an event away from its children. onInterceptTouchEvent
     * returns its answer.
     */
    public interface TouchInterceptor {
        boolean intercept(MotionEvent motionEvent);
    }

    public void setOnTouchEventInterceptedListener(TouchInterceptor listener) {
        interceptListener = listener;
    }

    /**
     * Returning true sends the rest of the stream to this view's own touch listener, and so to
     * handleTouch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (interceptListener != null) {
            return interceptListener.intercept(motionEvent);
        } else {
            return false;
        }
    }

    /**
     * True when opened, or when the width is within edgeWideA of maxWidth.
     */
    private boolean isNearlyOpen() {
        return isOpened() || Math.abs(getDrawerWidth() - maxWidth) < LauncherDefaults.edgeWideA;
    }

    /**
     * Stores the controller and passes it on to the catcher when one is present.
     */
    public void setItemMoveHelper(FieldMoveController helper) {
        itemMoveHelper = helper;
        if (catcher != null) {
            catcher.setItemMoveHelper(helper);
        }
    }

    /**
     * Must run before any touch or animation, because those paths dereference activity without a
     * null check.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Passes the amount to fragment.setPage, so fragment must be set. onScroll and
     * handleFlingScroll call it from their list-scroll paths.
     */
    public void scrollList(int amount) {
        Logger.log("swipeDrawer", "Scrolling list by " + amount);
        fragment.setPage(amount);
    }

    private RelativeLayout mostUsedLayout;
    /**
     * True for the rest of a gesture whose down closed a context menu. While it is true,
     * handleTouch skips the detector and the release handling.
     */
    private boolean contextMenuActive = false;
    /**
     * True from each down until a long-press drag leaves the noise radius. onFingerUp reports a
     * zero offset while it is still true.
     */
    private boolean dragPending = true;

    // Resizes the most-used header by dy and returns the part of dy it absorbed
    protected int shrinkHeader(float dy) {
        int consumed;
        // A positive dy shrinks the header, down to a floor of 0. Example: height 50 and dy 80
        // give -30, so 50 is consumed and the height becomes 0. A header that is already at 0
        // consumes nothing.
        if (dy > 0) {
            if (mostUsedLayout != null && mostUsedLayout.getHeight() > 0) {
                Logger.log("HeaderResize", "Decreasing. Height=" + mostUsedLayout.getHeight() + " Target=0");
                ViewGroup.LayoutParams params = mostUsedLayout.getLayoutParams();
                params.height = (int) (mostUsedLayout.getHeight() - dy);
                if (params.height < 0) {
                    consumed = (int) (params.height + dy);
                    params.height = 0;
                } else {
                    consumed = (int) dy;
                }
                mostUsedLayout.setLayoutParams(params);
                return consumed;
            }
        } else if (mostUsedLayout != null && mostUsedLayout.getHeight() < (int) mostUsedHeight) {
            Logger.log("HeaderResize", "Increasing. Height=" + mostUsedLayout.getHeight() + " Target=" + mostUsedHeight);
            ViewGroup.LayoutParams params = mostUsedLayout.getLayoutParams();
            params.height = (int) (mostUsedLayout.getHeight() - dy);
            if (params.height > mostUsedHeight) {
                consumed = (int) (dy + (params.height - mostUsedHeight));
                params.height = (int) mostUsedHeight;
            } else {
                consumed = (int) dy;
            }
            mostUsedLayout.setLayoutParams(params);
            return consumed;
        }
        return 0;
    }

    public GestureListener getGestureListener() {
        return gestureListener;
    }

    public boolean isMostUsedTouched() {
        return mostUsedTouched;
    }

    public Point getCurrentCoords() {
        return coords;
    }

    /**
     * swipeDirection values: onScroll commits OPEN or CLOSE from directionSum, and onRelease reads
     * the value and then resets it to NONE.
     */
    private static final int SWIPE_NONE = 0;
    private static final int SWIPE_OPEN = 1;
    private static final int SWIPE_CLOSE = 2;
    private int swipeDirection = SWIPE_NONE;

    /**
     * Lets other code clear a committed direction outside a gesture.
     */
    public void resetSwipeDirection() {
        swipeDirection = SWIPE_NONE;
        Logger.log("swipeDrawerActivity", "Swipe resetted direction from method");
    }

    /**
     * Move controller passed in through setItemMoveHelper.
     */
    FieldMoveController itemMoveHelper;

    /**
     * Undoes what list scrolling hid: blur back on, normal color, and the dock shown.
     */
    protected void restoreState() {
        activity.setBlurEnabled(true, (RealtimeBlurView) null);
        activity.unblurredNormalColor();
        activity.botDockContainer(true);
    }
}

/*
 * Turns horizontal drags on a paged item field into whole-page switches and settles each gesture
 * with a spring animation. A touch starts with onTouchStart, which resets the per-touch state and
 * records the page-aligned start scroll. scrollBy then locks the gesture to one axis: vertical
 * gestures send panel or notification broadcasts, and horizontal ones count pages into pageSwap.
 * On release, fling or finishSwitch picks the final page and hands it to animatePage, which drives
 * a SpringAnimator whose callbacks scroll the field and reset the shared counters. prepareWrap
 * arms delayed handler runnables that add a page at either edge and step onto it, re-arming
 * themselves until dismissWrap clears them.
 */
package com.belnevo.launcher.itemfield;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.Operations;
import com.belnevo.launcher.SpringAnimator;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.WidgetItem2;
import com.belnevo.launcher.prefs.DatabaseHelper;

/**
 * Field that snaps to pages. Most state lives in plain fields that touch callbacks, fling steps
 * and spring callbacks all read and write, so the order in which they reset matters.
 */
public class DiscreteSwitchingItemField extends BlockHoldingItemField {

    /**
     * Monitor held while a new spring animation and its callbacks are set up in
     * animatePageDirection.
     */
    private final Object lock = new Object();
    // prepareWrap codes at or above this value mark a wrap that follows a previous one
    private final int wrapPeriod = 500;
    /**
     * Set when addPageLeft or addPageRight grows the field. Cleared when a spring ends or is
     * cancelled, or when a wrap step adds no page.
     */
    protected boolean pageAddBlocked;
    /**
     * True from onTouchStart until onTouchDown or onRelease; scrollBy applies its gesture logic
     * only while it holds.
     */
    protected boolean touchActive;
    /**
     * Axis locks chosen by scrollBy for the current gesture. Both are cleared at touch start and
     * by alignFloat.
     */
    protected boolean xLocked;
    protected boolean yLocked;
    /**
     * Stops a vertical gesture from firing panel actions. It is set when a touch lands on a bound
     * widget or after one action has fired.
     */
    private boolean blockGesture;
    /**
     * Spring currently moving the page, or null when none runs; onRelease waits for it to be null
     * before settling.
     */
    private SpringAnimator animator;
    /**
     * Page-aligned scroll position where the current swipe began; page targets are initScroll plus
     * pageSwap pages.
     */
    private float initScroll;
    /**
     * Spring start and target in scroll coordinates. animationStart advances with each spring
     * frame to give per-frame deltas.
     */
    private float animationTarget;
    private float animationStart;
    /**
     * True while a horizontal fling is still moving freely, before a fling step releases it toward
     * a page.
     */
    private boolean flinging;
    /**
     * Handler and runnable of the last page animation request; both are nulled once the runnable
     * has started the spring.
     */
    private Handler animateHandler;
    private Runnable animateRunnable;
    /**
     * Pending wrap step posted by prepareWrap. A runnable only acts while it is still the one
     * stored here, so nulling the fields cancels it.
     */
    private Handler tableMoveHandler;
    private Runnable tableMoveRunnable;
    /**
     * False only between a spring's onStart and its onEnd or onCancel; while false, drag deltas
     * are not added to fixedDx.
     */
    private boolean notAnimating = true;
    private float lastDx;
    /**
     * True from touch start until scrollBy has handled the first horizontal movement of the touch.
     */
    private boolean firstScrollPending;
    /**
     * Net horizontal travel of the gesture: drag deltas, fling steps and spring frames. Its sign
     * gives the swipe direction, and zero means nothing to settle.
     */
    private int fixedDx;
    /**
     * Allows the first movement of a touch to restart page counting. It is cleared after that
     * movement and set again when a spring ends or an item is attached.
     */
    private boolean swapAllowed = true;
    private int lastScrollDx;
    /**
     * Running totals used to pick the gesture axis. After locking, they are clamped to plus or
     * minus their threshold.
     */
    private int xGestureDx;
    private int yGestureDy;

    /**
     * Sign of fixedDx at the previous counted movement; a change of sign adjusts pageSwap.
     */
    private int lastSwipeDirection;
    /**
     * Last non-zero dx seen by scrollBy, used to notice when the drag reverses.
     */
    private int lastRealScrollDx;

    /**
     * Offset added to spring values so frames stay correct after shiftInitScroll moves the scroll
     * origin.
     */
    private float lastSpringX;
    /**
     * Signed number of pages the swipe should move from initScroll; 0 means no swipe has been
     * counted yet.
     */
    private int pageSwap;
    /**
     * Requests that the running fling stop at its next step; the fling listener clears it once
     * honoured.
     */
    private boolean forceFlingStop;
    /**
     * Distance dragged since the last change of drag direction; finishSwitch reads it to detect a
     * reversed swipe.
     */
    private int directionSwipeD;
    /**
     * Set when this touch started a horizontal fling, so onRelease leaves settling to that fling.
     */
    private boolean flingPresent;

    public DiscreteSwitchingItemField(Context context) {
        super(context);
    }

    public DiscreteSwitchingItemField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscreteSwitchingItemField(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
    }

    public DiscreteSwitchingItemField(Context context, AttributeSet attrs,
                                      int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Clears both axis locks, so the next scrollBy of a touch chooses the axis again.
     */
    public void alignFloat() {
        xLocked = false;
        yLocked = false;
    }

    /**
     * Flings only along the locked axis. A vertical fling returns 0 for every step, so no
     * horizontal motion is passed on. A horizontal fling steers each step toward the page given by
     * initScroll and pageSwap, then hands the step back clamped.
     */
    @Override
    public void fling(int dx, int dy, float velocityX, float velocityY,
                      final FlingListener flingListener) {
        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField fling");
        // A Y-locked gesture flings only vertically. Its listener drops a pending forceFlingStop
        // and otherwise forwards each step to the caller's listener.
        if (yLocked) {
            super.fling(0, dy, 0, velocityY, new FlingListener() {
                @Override
                public float onFlingStep(float dx, float vY) {
                    if (forceFlingStop) {
                        Logger.log("blockGestureWork", "forcing fling stop");
                        flinging = false;
                        forceFlingStop = false;
                    } else if (flingListener != null) {
                        flingListener.onFlingStep(dx, vY);
                    }

                    return 0;
                }
            });
        } else {
            Logger.log("TableFlingWrap", "Creating fling velocityX=" + velocityX + " velocityY=" + velocityY + " swipeCount=" + pageSwap + " lastScrollDx=" + lastScrollDx);

            // A fling with no counted swipe takes its direction from the velocity sign: negative
            // velocity means pageSwap -1, zero or positive means +1.
            if (pageSwap == 0) {
                if (velocityX < 0) {
                    pageSwap = -1;
                } else {
                    pageSwap = 1;
                }
            }

            // When the counted direction and the last drag delta disagree, the X velocity is cut
            // to 1, so the fling barely carries.
            if ((pageSwap < 0) && lastScrollDx > 0 || pageSwap > 0 && lastScrollDx <= 0) {
                Logger.log("TableFlingWrap", "swipeCount differs from lastScrollDx, bypassing X fling");
                velocityX = 1;
            }
            if (!launcher.isFlingBlocked()) {
                forceFlingStop = false;
                flingPresent = true;
                flinging = true;
                // The value returned from each step is what the base fling receives for that step.
                // Returning 0 after a forced stop ends horizontal progress.
                super.fling(dx, 0, velocityX, 0, new FlingListener() {
                    @Override
                    public float onFlingStep(float dx, float vX) {
                        if (forceFlingStop && dx != 0) {
                            Logger.log("TableFlingWrap", "forcing fling stop");
                            flinging = false;
                            forceFlingStop = false;
                            vX = 0;
                        } else {
                            cancelPageAnimation();
                            Logger.log("TableFlingWrap", "Testing fling at dx=" + dx + " (scrollDX+dx)=" + (scrollDX + dx) + " (pageSwapInitScroll+swipeCount*viewWidth)=" + (initScroll + pageSwap * viewWidth));
                            // A step is released toward a page when it is small (under 50 outside
                            // scroll mode 0, under 100 in mode 0), or in mode 0 when it passes the
                            // swipe target by more than springTension pages, or when it passes
                            // either field edge.
                            if (dx != 0 && (Math.abs(dx) < 50 && (scrollMode != 0) || Math.abs(dx) < 100 && (scrollMode == 0)) ||
                                    scrollMode == 0 && (((dx > 0) && (scrollDX + dx) - (initScroll + pageSwap * viewWidth) > viewWidth * LauncherDefaults.springTension) ||
                                            ((dx < 0) && (scrollDX + dx) - (initScroll + pageSwap * viewWidth) < -viewWidth * LauncherDefaults.springTension)) ||
                                    (scrollDX + dx <= (isWrapAround() ? minX - viewWidth : minX) - LauncherDefaults.springTension * viewWidth && fixedDx < 0) || ((scrollDX + dx) >= (isWrapAround() ? maxX + viewWidth : maxX) - viewWidth + LauncherDefaults.springTension * viewWidth && fixedDx >= 0)) {
                                Logger.log("TableFlingWrap", "Released fling at dx=" + dx + " diff=" + Math.abs(initScroll - scrollDX) + " swipe count=" + pageSwap);
                                // Overshoot past the target is pulled back to the nearest page
                                // edge plus the tension margin. Example with viewWidth 1000,
                                // springTension 0.1, initScroll 2000, pageSwap 1, scrollDX 3050,
                                // dx 80: 3130 - 3000 = 130 > 100, so dx = 3000 + 100 - 3050 = 50
                                // and the step ends at 3100.
                                if (dx > 0 && (scrollDX + dx) - (initScroll + pageSwap * viewWidth) > viewWidth * LauncherDefaults.springTension) {
                                    dx = Math.round((scrollDX + dx) / viewWidth) * viewWidth + viewWidth * LauncherDefaults.springTension - scrollDX;
                                }

                                if (dx < 0 && (scrollDX + dx) - (initScroll + pageSwap * viewWidth) < -viewWidth * LauncherDefaults.springTension) {
                                    dx = Math.round((dx + scrollDX) / viewWidth) * viewWidth - viewWidth * LauncherDefaults.springTension - scrollDX;
                                }

                                // Past the left bound the step stops a tension margin beyond minX,
                                // or one page further left when wrapping around.
                                if (scrollDX + dx <= (isWrapAround() ? minX - viewWidth : minX - LauncherDefaults.springTension * viewWidth)) {
                                    dx = (isWrapAround() ? minX - viewWidth : minX) - LauncherDefaults.springTension * viewWidth - scrollDX;
                                }

                                // Past the right bound the step stops so the last page's left edge
                                // is a tension margin beyond maxX - viewWidth, or one page further
                                // when wrapping.
                                if (scrollDX + dx >= (isWrapAround() ? maxX + viewWidth : (maxX - viewWidth + LauncherDefaults.springTension * viewWidth))) {
                                    // Last page detected
                                    dx = (isWrapAround() ? maxX + viewWidth : maxX) - viewWidth + LauncherDefaults.springTension * viewWidth - scrollDX;

                                }

                                // A released step is returned as-is. forceFlingStop makes the next
                                // non-zero step return 0.
                                vX = dx;
                                forceFlingStop = true;
                                flinging = false;
                            } else if (!(vX > 0)) {
                                lastDx = dx;
                                fixedDx += dx;
                                Logger.log("TableFlingWrap", "Animation fling DX=" + dx + " scrollDX=" + scrollDX + " minX=" + minX);
                                Logger.log("TableFlingWrap", "Updating dx=" + dx + " dy=" + vX + " diff=" + Math.abs(initScroll - scrollDX) + " swipe limit=" + (Math.abs(pageSwap * viewWidth) + viewWidth * LauncherDefaults.springTension));
                                vX = dx;
                            }
                        }
                        return vX;
                    }
                });
            }
        }
    }

    /**
     * Stops both kinds of pending page motion: the queued animation runnable and any running
     * spring.
     */
    private void cancelPageAnimation() {
        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField cancelAnimatePage");
        cancelAnimateHandler();
        cancelSpring();
        Logger.log("TableFlingWrap", "Cancelling spring in cancelAnimatePage");
    }

    /**
     * Removes the queued runnable if one is posted and forgets both references. onRelease treats
     * null references as no animation pending.
     */
    private void cancelAnimateHandler() {
        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField cancelAnimateHandler");
        if (animateHandler != null && animateRunnable != null) {
            Logger.log("TableFlingWrap", "Cancel animation Handler");
            animateHandler.removeCallbacks(animateRunnable);
        }
        animateRunnable = null;
        animateHandler = null;
    }

    /**
     * Stops and drops the running spring; with no spring it only nulls the field.
     */
    private void cancelSpring() {
        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField cancelAnimationSpring");
        if (animator != null) {
            Logger.log("TableFlingWrap", "Cancel animation itself");
            animator.stop();
        }

        animator = null;
    }

    /**
     * Starts a spring that scrolls by dx: a positive dx uses direction code 2 and a negative one
     * code 1. returning selects the accelerate-decelerate curve. The runnable is run at once on
     * the calling thread, not posted.
     */
    private void animatePage(final float dx, final boolean returning) {
        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField prepareAnimatePage");
        cancelAnimateHandler();
        Logger.log("TableFlingWrap", "Starting prepareAnimatePage");

        animateHandler = new Handler(Looper.getMainLooper());
        animateRunnable = new Runnable() {
            float target = dx;
            boolean isReturning = returning;

            @Override
            public void run() {
                // The runnable acts only if it is still the current request, so a request replaced
                // by cancelAnimateHandler does nothing.
                if (animateHandler != null && animateRunnable == this) {
                    cancelSpring();
                    Logger.log("TableFlingWrap", "Cancelling spring in prepareAnimatePage");
                    Logger.log("TableFlingWrap", "Animating for " + target);
                    animatePageDirection(target > 0 ? 2 : 1, Math.abs(target), null, isReturning);

                    // Cleared after the spring is created, so a finished request does not keep
                    // onRelease from settling.
                    animateHandler = null;
                    animateRunnable = null;
                }
            }
        };

        Logger.log("TableFlingWrap", "Animating spring NOW");
        animateRunnable.run();
    }


    @Override
    protected void bindItem(WidgetItem2 widget, int screenX, int screenY) {

        super.bindItem(widget, screenX, screenY);
        // A touch that lands on a bound widget starts with panel gestures blocked, so a vertical
        // drag over the widget opens nothing.
        blockGesture = touchedItem != null && touchOnWidget;
    }

    @Override
    public void scrollBy(int dx, int dy, boolean freeMode) {

        // A new touch that arrives before the previous spring has ended starts fixedDx again from
        // zero.
        if (firstScrollPending && !swapAllowed) {

            fixedDx = 0;
        }
        lastScrollDx = dx;

        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField scrollBy");
        // Gesture handling runs only for a live user touch, in interaction mode 1, with no held
        // item. Any other scroll goes straight to the final scroll step.
        if (touchActive && !programmaticScroll && heldItem == null && launcher.getInteractionMode() == 1) {
            if (!xLocked && !yLocked) {
                blockGesture = false;
                Logger.log("blockGestureWork", "" + blockGesture);
                float gestureBlockTreshX = LauncherDefaults.gapMedium;
                float gestureBlockTreshY = LauncherDefaults.gapLarge;

                // X is checked first. Once pages are counted, any X movement locks X at once;
                // otherwise the X total must reach gapMedium and beat the Y total.
                if (pageSwap != 0 || xGestureDx < gestureBlockTreshX) {
                    xGestureDx += dx;
                    if (pageSwap != 0 || (Math.abs(xGestureDx) >= gestureBlockTreshX && Math.abs(xGestureDx) > Math.abs(yGestureDy + dy))) {
                        // Clamps the total to the threshold with the drag's sign.
                        // Math.abs(xGestureDx) / xGestureDx is integer division, so it is exactly
                        // +1 or -1.
                        xGestureDx = (int) (gestureBlockTreshX * (Math.abs(xGestureDx) / xGestureDx));
                        yGestureDy = 0;
                        xLocked = true;

                    }

                    Logger.log("blockGestureWork", "X gesture " + xGestureDx + " locked: " + xLocked);
                }

                // Y locks only if X did not, once the Y total reaches gapLarge; the X total is
                // then zeroed.
                if (!xLocked && (yGestureDy < gestureBlockTreshY)) {

                    yGestureDy += dy;
                    if (Math.abs(yGestureDy) >= gestureBlockTreshY) {

                        yGestureDy = (int) (gestureBlockTreshY * (Math.abs(yGestureDy) / yGestureDy));
                        xGestureDx = 0;
                        yLocked = true;

                    }

                    Logger.log("blockGestureWork", "Y gesture " + yGestureDy + " locked: " + yLocked);
                }
            }


            // In scroll mode 0 a Y-locked drag fires one panel action per gesture: down-positive
            // opens the bottom panel, negative closes it when open, and otherwise sends the
            // notifications broadcast. blockGesture then stays set because the unlocked branch no
            // longer runs.
            if (yLocked && heldItem == null && (scrollMode == 0)) {
                Logger.log("blockGestureWork", "Y checking block: " + blockGesture + " widget: " + touchOnWidget + " DY=" + yGestureDy);
                if (!blockGesture && !touchOnWidget) {
                    if (yGestureDy > 0) {
                        Intent intent = new Intent(Operations.botPanelOpenAction);
                        if (intent != null) {
                            getContext().sendBroadcast(intent);
                        }
                        blockGesture = true;
                        forceFlingStop = true;
                        Logger.log("blockGestureWork", blockGesture + " up gesture");
                    } else if (yGestureDy < 0) {
                        if (launcher.isBotPanelOpen()) {
                            launcher.closeBotPanel((Runnable) null);
                            blockGesture = true;
                            forceFlingStop = true;
                            Logger.log("blockGestureWork", blockGesture + " close botpanel");
                        } else {
                            Intent intent = new Intent(Operations.notificationsAction);
                            if (intent != null) {
                                getContext().sendBroadcast(intent);
                            }
                            blockGesture = true;
                            forceFlingStop = true;
                            Logger.log("blockGestureWork", blockGesture + " down intent");
                        }
                    }

                    yGestureDy = 0;
                }
                // Vertical gestures never scroll the field; the method returns before
                // super.scrollBy and invalidate.
                return;
            }

            // Until an axis is locked, no movement reaches the field.
            if (!xLocked) {
                return;
            }


            if (launcher.isBotPanelOpen()) {
                launcher.closeBotPanel((Runnable) null);
            }

            // Outside free mode, a drag stops any page animation and adds its delta to fixedDx
            // while no spring is running.
            if (!freeMode) {
                cancelPageAnimation();
                if (notAnimating) {
                    fixedDx += dx;
                    Logger.log("TableFlingWrap", "New FixedDX=" + fixedDx);
                }
            }

            // Page counting runs only while the finger is down, nothing is being moved, dragged or
            // resized, and, outside scroll mode 0, no fling is in progress.
            if (touchActive && movingItem == null && (scrollMode == 0 || !flinging) && !dragging && !resizing) {
                Logger.log("TableFlingWrap", "Animation scroll DX=" + dx);
                if ((Math.abs(fixedDx) > 0 && Math.abs(dx) > 0)) {
                    Logger.log("TableFlingWrap", "Got X movement");
                    lastDx = 0;

                    // The first horizontal movement of a touch marks the launcher busy and stops
                    // any page animation or fling still running.
                    if (firstScrollPending) {
                        launcher.setIdle(false);
                        cancelPageAnimation();
                        forceFlingStop = true;
                    }


                    int swipeDirection;

                    if (fixedDx < 0) {
                        swipeDirection = -1;
                    } else {
                        swipeDirection = 1;
                    }


                    // When a new count may start, it begins one page in the drag direction from
                    // the nearest page boundary.
                    if (swapAllowed && firstScrollPending) {
                        pageSwap = swipeDirection;
                        initScroll = Math.round(scrollDX / viewWidth) * viewWidth;
                        Logger.log("TableFlingWrap", "New pageSwap=" + pageSwap);
                    } else if (
                            (!firstScrollPending && lastSwipeDirection == swipeDirection)
                                    || Math.abs(fixedDx) <= LauncherDefaults.gapSmall) {

                        if (lastSwipeDirection != swipeDirection) {
                            pageSwap += swipeDirection;
                            Logger.log("TableFlingWrap", "Updating pageSwap while not animating=" + pageSwap);
                        }
                    } else {
                        forceFlingStop = true;
                        pageSwap += swipeDirection;
                        Logger.log("TableFlingWrap", "Updating pageSwap while animating=" + pageSwap);
                        dx = 0;
                    }


                    // A delta of opposite sign to the last non-zero one, or any non-zero delta
                    // after a zero, restarts the reversal distance.
                    if ((lastRealScrollDx >= 0 && dx < 0) || (lastRealScrollDx <= 0 && dx > 0)) {
                        Logger.log("TableFlingWrap", "Changed direction");
                        directionSwipeD = 0;
                    }

                    directionSwipeD += dx;
                    Logger.log("TableFlingWrap", "directionSwipeD=" + directionSwipeD + " lastRealScrollDx=" + lastRealScrollDx);
                    float pageEndX;

                    // Pulls pageSwap back until the target page plus the tension margin fits
                    // inside the field, allowing one extra page each side when wrapping. Example,
                    // no wrap, viewWidth 1000, tension 0.1, maxX 3000, initScroll 2000, pageSwap
                    // 2: 4100 and 3100 both exceed 3000, so pageSwap ends at 0.
                    while (maxX > viewWidth) {
                        pageEndX = pageSwap * viewWidth + viewWidth * LauncherDefaults.springTension;


                        if ((initScroll + pageEndX) > (isWrapAround() ? maxX + viewWidth : maxX)) {
                            pageSwap--;
                            Logger.log("TableFlingWrap", "Reached max swipeCount");
                        } else {
                            break;
                        }
                    }

                    while (maxX > viewWidth) {
                        pageEndX = pageSwap * viewWidth + viewWidth * LauncherDefaults.springTension;

                        if (initScroll + pageEndX < (isWrapAround() ? minX - viewWidth : minX)) {
                            pageSwap++;
                            Logger.log("TableFlingWrap", "Reached min swipeCount");
                        } else {
                            break;
                        }
                    }

                    // After the first counted movement, later movements of this touch only adjust
                    // the existing count.
                    lastSwipeDirection = swipeDirection;
                    firstScrollPending = false;
                    swapAllowed = false;
                }
            }
        }

        if (dx != 0) {
            lastRealScrollDx = dx;
        }

        // The base scroll is applied only in interaction mode 1. scrollDY is zeroed every time, so
        // the field never keeps a vertical offset.
        if (launcher.getInteractionMode() == 1) {
            super.scrollBy(dx, dy, freeMode);
        }
        scrollDY = 0;

        invalidate();
    }

    @Override
    public void attachItem(ScaledItem widget) {
        super.attachItem(widget);
        // Attaching an item drops any page count in progress and lets the next touch start a fresh
        // one.
        swapAllowed = true;
        pageSwap = 0;
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        touchActive = false;
        return super.onTouchDown(x, y);
    }

    @Override
    public void onRelease(float velocityX, float velocityY) {
        // Gesture totals are cleared after the base release. Settling happens here only when no
        // animation request, spring, resize or fling of this touch is active.
        super.onRelease(velocityX, velocityY);
        xGestureDx = 0;
        yGestureDy = 0;
        firstScrollPending = false;
        touchActive = false;
        Logger.log("TableFlingWrap", "Release animatePageHandler=" + animateHandler + " animatePageRunnable=" + animateRunnable + " flinging=" + flinging + " flingPresent=" + flingPresent + " resizing=" + resizing + " animationHelper=" + animator);
        if (animateHandler == null && animateRunnable == null && !resizing && !flingPresent && animator == null) {
            Logger.log("TableFlingWrap", "performTableSwitchFinaling in anyRelease");
            finishSwitch();
        }
    }

    /**
     * Moves every stored scroll position by x - offset when the scroll origin shifts. lastSpringX
     * is set to that delta, so later spring values land in the new coordinates. Example: offset
     * 3000, x 1000 moves initScroll from 4000 to 2000.
     */
    @Override
    protected void shiftInitScroll(float offset, float x) {
        Logger.log("TableFlingWrap", "Changing initial scroll from" + initScroll + " to " + (initScroll - offset + x) + " on dx wrap");
        initScroll = initScroll - offset + x;
        animationTarget = animationTarget - offset + x;
        lastSpringX = -offset + x;
        animationStart = animationStart - offset + x;
    }

    /**
     * Chooses where a finished swipe comes to rest and animates there, or reports the page as
     * settled when no move is needed. Without any counted travel, it only snaps an unaligned field
     * to its nearest page.
     */
    protected void finishSwitch() {
        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField performTableSwitchFinaling");
        Logger.log("TableFlingWrap", "Finaling FixedDX=" + fixedDx);
        if (notAnimating && (fixedDx != 0)) {

            // relRet is the distance to the nearest page and ret the distance to the counted
            // target, clamped to the bounds. Example: viewWidth 1000, scrollDX 2400, initScroll
            // 2000, pageSwap 1, minX 0, maxX 5000 gives relRet -400 and ret 600.
            float velocitySign = fixedDx / Math.abs(fixedDx);
            float aligned = Math.round(scrollDX / viewWidth) * viewWidth;
            float relRet = aligned - scrollDX;
            // swipe target clamped to the scrollable range
            float boundedSwipe = Math.min(isWrapAround() ? maxX + viewWidth : maxX,
                    Math.max(isWrapAround() ? minX - viewWidth : minX, initScroll + pageSwap * viewWidth));
            float ret = boundedSwipe - scrollDX;
            Logger.log("TableFlingWrap", "Finaling initScroll=" + initScroll + " swipe count=" + pageSwap + " relRet=" + relRet + " ret=" + ret + " scrollDX=" + scrollDX);
            float returnDx;
            // Outside scroll mode 0, a swipe that is still nearest its start page moves one page
            // in the swipe direction; otherwise it goes to the nearest page.
            if (scrollMode != 0) {
                if (scrollDX + relRet == initScroll) {
                    returnDx = initScroll + velocitySign * viewWidth - scrollDX;
                } else {
                    returnDx = relRet;
                }
            } else if (Math.abs(relRet) < LauncherDefaults.snapThreshold) {
                Logger.log("TableFlingWrap", "Too close to border, returning to it");
                returnDx = relRet;
            } else if ((directionSwipeD < 0 && (fixedDx > 0)) || (directionSwipeD > 0 && (fixedDx < 0))) {
                // After a long reversal, the field snaps to the page edge in the reversed
                // direction. Example: scrollDX 2300, viewWidth 1000 gives -300 toward 2000, or 700
                // toward 3000 when directionSwipeD is positive.
                if (!(Math.abs(directionSwipeD) < LauncherDefaults.longSwipeThreshold) && !(scrollDX % viewWidth < LauncherDefaults.snapThreshold)) {
                    Logger.log("TableFlingWrap", "Direction change, long swipe, returning regarding last direction swipe");

                    if (scrollDX % viewWidth == 0) {
                        Logger.log("TableFlingWrap", "Jackpot?");
                        returnDx = 0;
                    } else {
                        returnDx = (int) (scrollDX / viewWidth) * viewWidth - scrollDX;
                        if (directionSwipeD > 0) {
                            returnDx += viewWidth;
                            Logger.log("TableFlingWrap", "to right " + returnDx);
                        } else {
                            Logger.log("TableFlingWrap", "to left " + returnDx);
                        }
                    }

                } else {
                    Logger.log("TableFlingWrap", "Direction change, small swipe, returning to closest");
                    returnDx = relRet;
                }
            } else {
                returnDx = ret;
            }


            // Without wrap-around, a target that would leave the field falls back to the nearest
            // page.
            if (!isWrapAround() && ((scrollDX + returnDx < minX) || (scrollDX + viewWidth + returnDx > maxX))) {
                returnDx = relRet;
            }

            Logger.log("TableFlingWrap", "Returning to=" + (scrollDX + returnDx) + " calc. target=" + ret + " real diff=" + (relRet));

            if (returnDx != 0) {
                // Scroll modes other than 0 animate with the returning, accelerate-decelerate
                // curve.
                animatePage(returnDx, scrollMode != 0);
            } else {
                launcher.onPageSettled(true);
            }
        } else {
            if ((scrollDX % viewWidth) != 0) {
                animatePage(Math.round(scrollDX / viewWidth) * viewWidth - scrollDX, false);
            }
        }
    }

    @Override
    public void onTouchStart(int x, int y) {
        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField touchCoordinates");
        super.onTouchStart(x, y);
        xGestureDx = 0;
        yGestureDy = 0;
        xLocked = false;
        yLocked = false;
        touchActive = true;
        firstScrollPending = true;
        directionSwipeD = 0;
        lastRealScrollDx = 0;
        flingPresent = false;
        fixedDx = 0;
        notAnimating = true;
        // The page count and start position are kept only when a swipe is still unfinished far
        // from a page in scroll mode 0, so a quick new swipe extends the previous one. Otherwise
        // both restart at the nearest boundary.
        if (swapAllowed || ((Math.abs(Math.round(scrollDX / viewWidth) * viewWidth - scrollDX) < LauncherDefaults.snapThreshold) || scrollMode != 0)) {
            pageSwap = 0;
            initScroll = Math.round(scrollDX / viewWidth) * viewWidth;
            Logger.log("TableFlingWrap", "Saving initial scroll=" + scrollDX);
        }

    }

    /**
     * Moves by x in the given direction code with the forward, decelerating curve and no end
     * callback.
     */
    protected void animatePageBy(int direction, float x) {
        animatePageDirection(direction, x, null, false);
    }

    /**
     * Starts a spring from scrollDX toward scrollDX - dx for direction 1 or scrollDX + dx for
     * direction 2. It replaces any running spring and stops a fling still in progress.
     */
    protected void animatePageDirection(final int direction, float dxCandidate, final Runnable onEnd, final boolean isReturning) {

        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField animatePageDirection");
        Logger.log("prepareWrap " + getFieldName(), "Wrapping " + direction);

        final float dx = dxCandidate;
        synchronized (lock) {
            Logger.log("TableFlingWrap", "Cancelling spring in animatePageDirection");
            cancelSpring();
            forceFlingStop = true;
            float target = 0;
            if (direction == 1) {
                target = -dx;
            } else if (direction == 2) {
                target = dx;
            }
            animationTarget = target + scrollDX;
            animationStart = scrollDX;
            lastSpringX = 0;
            animator = new SpringAnimator();
            animator.setCallback(new SpringAnimator.Callback() {
                @Override
                public void onStart() {
                    notAnimating = false;
                }


                @Override
                public void onUpdate(Object value) {
                    // The spring value must be a Float. Each frame turns it into a position and
                    // adds the change since the last frame to fixedDx.
                    float vX = lastSpringX + (Float) value;
                    lastDx = vX - animationStart;
                    fixedDx += lastDx;

                    Logger.log("TableFlingWrap", "Animation spring DX=" + lastDx + " lastX=" + lastSpringX + " scrollDX=" + scrollDX);
                    animationStart = vX;
                    // programmaticScroll is raised around the move, which scrollBy checks to skip
                    // its gesture handling.
                    programmaticScroll = true;
                    scrollToPosition((int) vX, 0, true);
                    programmaticScroll = false;
                    invalidate();
                }

                // A finished spring resets fixedDx and allows a fresh page count. It then runs the
                // caller's callback, updates the background scroll and reports the page settled.
                @Override
                public void onEnd() {
                    swapAllowed = true;
                    Logger.log("TableFlingWrap", "Updating pageSwap ended");
                    lastDx = 0;
                    notAnimating = true;
                    animator = null;
                    pageAddBlocked = false;
                    fixedDx = 0;
                    if (onEnd != null) {
                        onEnd.run();
                    }
                    Logger.log("BgScrollUpdater", "unblocked");
                    launcher.updateBackgroundScroll();
                    launcher.onPageSettled(true);
                }

                // A cancelled spring resets the same state as a finished one but leaves
                // swapAllowed unchanged and does not report the page settled.
                @Override
                public void onCancel() {
                    notAnimating = true;
                    animator = null;
                    pageAddBlocked = false;
                    fixedDx = 0;
                    if (onEnd != null) {
                        onEnd.run();
                    }
                    Logger.log("BgScrollUpdater", "unblocked");
                    launcher.updateBackgroundScroll();
                }
            });

            BaseInterpolator interpolator;
            if (isReturning) {
                Logger.log("TableFlingWrap", "Returning interpolator");
                interpolator = new AccelerateDecelerateInterpolator();
            } else {
                Logger.log("TableFlingWrap", "Forward interpolator");
                interpolator = new DecelerateInterpolator();
            }

            // The target matches animationTarget for codes 1 and 2; the last two arguments are the
            // tension and the curve chosen above.
            animator.animate(150, -20L, scrollDX, scrollDX + (direction == 1 ? -1 : 1) * dx, direction == 1 ? -1 : 1, LauncherDefaults.springTension, interpolator);
        }
    }

    /**
     * Passes page on as the direction code with one page of distance: 1 moves one page left and 2
     * one page right.
     */
    @Override
    protected void animateToPage(int page) {
        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField animatePageDirection2");
        animatePageBy(page, viewWidth);
    }

    @Override
    public void dismissWrap() {


        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField dismissWrap");
        Logger.log("prepareWrap " + getFieldName(), "Dismissing wrap");
        // If a wrap step was still pending while the field sits between pages, that step is
        // dropped and the field scrolls to the nearest page. Handler callbacks are not removed;
        // nulling the fields makes the posted runnable do nothing.
        if ((scrollDX % viewWidth) != 0) {

            if (tableMoveHandler != null && tableMoveRunnable != null) {
                tableMoveHandler = null;
                tableMoveRunnable = null;
                int page = Math.round(scrollDX / viewWidth);
                Logger.log("prepareWrap " + getFieldName(), "Dismissing between, switch to " + page);
                scrollToPage(page);
            }
        }

        tableMoveHandler = null;
        tableMoveRunnable = null;
    }

    /**
     * Inserts an empty page at the left. Every item moves one page right, its new position is
     * stored, and scrollDX moves by the same page, so nothing shifts on screen.
     */
    protected void addPageLeft() {
        maxX += viewWidth;
        // Re-applies the current infiniteScroll setting after the field width changes.
        setInfiniteScroll(infiniteScroll);
        pageAddBlocked = true;
        Logger.log("BgScrollUpdater", "blocked");
        synchronized (itemsLock) {
            for (ScaledItem widget : items.values()) {
                widget.setLeft(widget.getLeft() + viewWidth);
                DatabaseHelper.getInstance(getContext()).setItemPosition(widget.getTimestamp(), getFieldName(), GraphicsUtils.getItemTypeName(widget), widget.getOriginX(), widget.getOriginY(), widget.getScaleX(), widget.getScaleY(), widget.getBaseWidth(), widget.getBaseHeight(), GraphicsUtils.findKeyByValue(items, widget).intValue(), null);
            }
        }


        scrollDX += viewWidth;
        Logger.log("WatcherScrollDX", "scrollDX=" + scrollDX + " in addPageLeft");

        // Keeps the widget layout's scroll equal to the truncated scrollDX after the shift.
        if (widgetLayout != null && widgetLayout.getScrollX() != (int) scrollDX) {
            Logger.log("WidgLayoutScroll", "In DiscreteSwitchingItemField addPageLeft to " + (int) scrollDX);
            widgetLayout.scrollTo((int) scrollDX, 0);
        }

        updateItemPositions();
        invalidate();

    }

    /**
     * Appends an empty page on the right; nothing on screen moves, so only the width grows.
     */
    protected void addPageRight() {

        maxX += viewWidth;
        setInfiniteScroll(infiniteScroll);
        pageAddBlocked = true;
        invalidate();
        Logger.log("BgScrollUpdater", "blocked");
    }


    /**
     * Animates to the page whose left edge is page * viewWidth. It returns false, without
     * animating, when the field is already there.
     */
    public boolean scrollToPage(int page) {
        boolean result = false;
        if (viewWidth * page != scrollDX) {
            float offset = (viewWidth * page);

            firstScrollPending = false;
            if (offset > scrollDX) {
                animatePageBy(2, offset - scrollDX);
            } else {
                animatePageBy(1, scrollDX - offset);
            }
            result = true;
        }
        return result;
    }

    /**
     * Direction 0 dismisses a pending wrap, 1 wraps left and 2 wraps right. Values at or above
     * wrapPeriod mean the same direction chained after a previous step, and such steps wait
     * longer.
     */
    @Override
    public void prepareWrap(int direction) {
        if (resizing || dragging || isEditMode()) {
            return;
        }
        boolean rightAnimating = false;
        if (direction >= wrapPeriod) {
            rightAnimating = true;
        }

        final int wrapDirection = direction % wrapPeriod;

        Logger.log("Methoder " + getFieldName(), "DiscreteSwitchingItemField prepareWrap direction=" + wrapDirection + " tableMoveHand=" + tableMoveHandler + " animationHelper=" + animator);
        if (wrapDirection == 0) {
            dismissWrap();
        } else if (wrapDirection == 1 && tableMoveHandler == null && animator == null) {

            if (notAnimating) {
                Logger.log("prepareWrap " + getFieldName(), "Creating wrap left");
                tableMoveHandler = new Handler(Looper.getMainLooper());
                tableMoveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final int currentDirection = wrapDirection;
                        Logger.log("prepareWrap " + getFieldName(), "Running wrap left tableMoveRun != this: " + (tableMoveRunnable != this) + " tableMoveHand == null: " + (tableMoveHandler == null));

                        // The step acts only if it is still the pending one and has not been
                        // dismissed.
                        if (tableMoveRunnable == this) {
                            if (tableMoveHandler == null) {
                                return;
                            }
                            if (((scrollDX - viewWidth) < 0) && items != null) {
                                addPageLeft();
                            } else {
                                pageAddBlocked = false;
                                Logger.log("BgScrollUpdater", "unblocked");
                            }
                            tableMoveHandler = null;
                            tableMoveRunnable = null;
                            // Re-arms the same direction as a chained step before moving, so
                            // wrapping continues until dismissed. Example: prepareWrap(1) runs
                            // after 500 ms and then calls prepareWrap(501), which waits 1000 ms.
                            prepareWrap(currentDirection + wrapPeriod);
                            animateToPage(1);
                        }
                    }
                };
                // The delay is 500 ms for a first step and 1000 ms for a chained one.
                tableMoveHandler.postDelayed(tableMoveRunnable, (!rightAnimating ? 0 : wrapPeriod) + 500L);
            }
        } else if (wrapDirection == 2 && tableMoveHandler == null && animator == null) {
            if (notAnimating) {
                Logger.log("prepareWrap " + getFieldName(), "Creating wrap right");
                tableMoveHandler = new Handler(Looper.getMainLooper());
                tableMoveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final int currentDirection = wrapDirection;
                        Logger.log("prepareWrap " + getFieldName(), "Running wrap right tableMoveRun != this: " + (tableMoveRunnable != this) + " tableMoveHand == null: " + (tableMoveHandler == null));
                        if (tableMoveRunnable == this) {
                            if (tableMoveHandler == null) {
                                return;
                            }

                            Logger.log("animatesize", (scrollDX + viewWidth) + ":" + maxX);
                            // A right step appends a page only when the current page is the last,
                            // that is when its right edge reaches maxX.
                            if ((scrollDX + viewWidth) >= maxX) {

                                addPageRight();
                            } else {
                                pageAddBlocked = false;
                                Logger.log("BgScrollUpdater", "unblocked");
                            }
                            tableMoveHandler = null;
                            tableMoveRunnable = null;
                            prepareWrap(currentDirection + wrapPeriod);
                            animateToPage(2);
                        }
                    }
                };
                tableMoveHandler.postDelayed(tableMoveRunnable, (rightAnimating ? wrapPeriod : 0) + 500L);
            }
        }

        // Whatever the outcome, the widget layout is scrolled to the truncated scrollDX if it
        // differs.
        if (widgetLayout != null && widgetLayout.getScrollX() != (int) scrollDX) {
            Logger.log("WidgLayoutScroll", "In DiscreteSwitchingItemField prepareWrap to " + (int) scrollDX);
            widgetLayout.scrollTo((int) scrollDX, 0);
        }
    }
}

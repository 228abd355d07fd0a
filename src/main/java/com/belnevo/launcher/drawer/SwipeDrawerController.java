/*
 * Installs one scroll listener on the given TouchEventHandler, and that listener's private fields
 * carry a single swipe's state across callbacks. onLongMove accepts swipes that start on the
 * sidebar, or near the right edge of the worktable while the sidebar is hidden. It adds up
 * horizontal movement to track direction, prepares the blur and drawer on the first accepted move,
 * and resizes the sidebar container and then the drawer. onFlingConsumed continues a sidebar swipe
 * as width updates and hands off to onSwipeMove, which opens, closes or resets the drawer by
 * direction and then resets the swipe state.
 */
package com.belnevo.launcher.drawer;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.TouchEventHandler;

/**
 * Controls opening the drawer panel by swiping from the sidebar or from the
 * right edge of the worktable.
 * While swiping, the sidebar container and the drawer panel are resized with the finger.
 * When the swipe is released, the last swipe direction decides whether the drawer
 * is opened or closed.
 */
public class SwipeDrawerController {
    /**
     * When true, the next sidebar fling stops at once and sets forceFinish instead of widening the
     * drawer; onLongMove clears it when a move is accepted and no fling forced a finish.
     */
    private boolean stoppedByTouch = false;
    MainActivity activity;
    public SwipeDrawerController(MainActivity mainActivity) {
        this.activity= mainActivity;
    }
    /**
     * Each call adds a new listener with its own swipe state. startThreshold is 20dp converted to
     * pixels once, and it is the starting base width that drawer resizing subtracts.
     */
    public void attachSwipeListener(final com.belnevo.launcher.TouchEventHandler handler) {
        final float startThreshold = GraphicsUtils.dpToPx(20, activity);
        handler.addScrollListener(new TouchEventHandler.ScrollListener() {
            private boolean bgPrepared = false;
            private boolean swiping = false;
            private boolean layoutResizing = false;
            // 0 while undecided, 1 once the summed lastDx goes below -edgeNarrowC, 2 once it goes
            // above edgeNarrowC; onSwipeMove opens the drawer for 1 and closes it for 2.
            private int direction = 0;
            private float offsetX;
            private float offsetY;
            private float prevOffsetX = 0;
            // Running sum of offset steps since the last reversal. When the sign flips, it
            // restarts from the new step, so small jitters do not build up against the main
            // motion.
            private float lastDx = 0;
            private boolean firstMove = true;
            // Width already taken by the sidebar; the drawer width is the swipe distance minus
            // this. It starts at the threshold and becomes sidebarWidth once the sidebar has grown
            // to full width.
            private float baseWidth = startThreshold;
            // Set when a fling has already ended the swipe itself, so onAnimationEnd must not end
            // it a second time.
            private boolean forceFinish = false;
            @Override
            public void onAnimationEnd(boolean wasFinished, boolean wasFling) {
                // Ends the swipe at the last offset when the scroll animation finishes by itself;
                // after a forced finish the fling has already called onSwipeMove.
                if (wasFinished && !forceFinish) {
                    onSwipeMove(-offsetX, offsetY);
                }
            }
            @Override
            public void onSwipeMove(float dx, float dy) {
                // Nothing happens while the drawer is open or a context menu is shown, and the
                // swipe state is left as it is.
                if (activity.getAppDrawer().isOpened() || activity.isContextMenuOpen())
                    return;

                // A swipe that never crossed the direction threshold and moved at most 30dp counts
                // as closing; for example, a 10dp drag closes the drawer.
                if (direction != 1 && direction != 2 && offsetX <= GraphicsUtils.dpToPx(30, activity)) {
                    direction = 2;
                }
                if (swiping && !activity.getAppDrawer().isOpened() && direction == 1) {
                    // If the sidebar was being revealed with the swipe, its container is snapped
                    // to full width before the drawer opens.
                    if (!activity.isSideBarShown()) {
                        ViewGroup.LayoutParams lp = activity.getEditBar().getContainer().getLayoutParams();
                        if (lp.width != LauncherDefaults.sidebarWidth) {
                            lp.width = (int) LauncherDefaults.sidebarWidth;
                            activity.getEditBar().getContainer().setLayoutParams(lp);
                        }
                    }
                    Logger.log("swipeDrawerActivity", "Release from sidebar open");
                    activity.openAppDrawer(false, new DecelerateInterpolator());
                } else if (swiping && direction == 2) {
                    Logger.log("swipeDrawerActivity", "Release from sidebar close");
                    activity.closeAppDrawer(true);
                } else if (swiping) {
                    // Reached only when direction is still 0, meaning the swipe went past 30dp
                    // without the summed movement crossing edgeNarrowC.
                    activity.cancelAppDrawerSwipe();
                    activity.resetAppDrawer(true);
                    Logger.log("swipeDrawerActivity", "Release from sidebar no action");
                }
                // The reset runs whether or not a swipe was in progress, so the next gesture
                // starts with direction 0, first-move handling and the threshold base width.
                bgPrepared = false;
                swiping = false;
                layoutResizing = false;
                baseWidth = startThreshold;
                direction = 0;
                prevOffsetX = 0;
                firstMove = true;
            }
            @Override
            public void onLongMove(float dx, float dy, float x, float y) {
                com.belnevo.launcher.itemfield.ItemField field = handler.getStartField();
                // Accepted starts are the sidebar field, or the worktable while the sidebar is
                // hidden and x is within tableMenuOpen of the right screen edge. Any other start
                // clears swiping and leaves the rest of the state untouched.
                if (activity.getAppDrawer().isOpened() || activity.isContextMenuOpen() ||
                        !(field != null && (field.getFieldName().equals("sidebar") ||
                                (!activity.isSideBarShown() && field.getFieldName().equals("worktable") &&
                                        x > LauncherDefaults.screenWidth - LauncherDefaults.tableMenuOpen)))) {
                    swiping = false;
                    return;
                } else {
                    if (!forceFinish)
                        stoppedByTouch = false;
                    activity.getSideBar().cancelScroll();
                    forceFinish = false;
                }
                // Offsets are the negated scroll deltas; a negative offsetX, a move back past the
                // start, is stored but then ignored.
                offsetX = -dx;
                offsetY = -dy;
                if (offsetX < 0)
                    return;
                // The first move only sets the reference point, so its step is 0 and lastDx starts
                // from 0.
                if (firstMove) {
                    prevOffsetX = offsetX;
                    firstMove = false;
                    lastDx = 0;
                }
                // Example: lastDx 12 and a new step of -3 have opposite signs, so lastDx becomes
                // -3; a further step of -4 keeps the sign and gives -7.
                if (((lastDx) > 0 && prevOffsetX - offsetX < 0) ||
                        ((lastDx) < 0 && prevOffsetX - offsetX > 0)) {
                    Logger.log("swipeDrawerActivity", "Swipe changed direction, lastDX=" + (lastDx) + " new=" + (prevOffsetX - offsetX));
                    lastDx = prevOffsetX - offsetX;
                } else {
                    lastDx = lastDx + (prevOffsetX - offsetX);
                    Logger.log("swipeDrawerActivity", "Swipe continues direction, lastDX=" + (lastDx));
                }
                prevOffsetX = offsetX;
                // Direction changes only after the summed movement exceeds edgeNarrowC in either
                // sign, so small reversals keep the current direction.
                if (Math.abs(lastDx) > LauncherDefaults.edgeNarrowC) {
                    if ((lastDx) < 0 && direction != 1) {
                        Logger.log("swipeDrawerActivity", "Swipe changed direction to LEFT");
                        direction = 1;
                    } else if ((lastDx) > 0 && direction != 2) {
                        Logger.log("swipeDrawerActivity", "Swipe changed direction to RIGHT");
                        direction = 2;
                    }
                }
                if (!swiping)
                    activity.startAppDrawerSwipe();
                swiping = true;
                // Done once per gesture: the blur area covers the screen minus the sidebar width,
                // status bar and navigation bar, and the drawer is made visible. If the sidebar is
                // hidden, its container is prepared at width 0 so it can grow with the finger.
                if (!bgPrepared) {
                    Point size = GraphicsUtils.getScreenSize(activity);
                    activity.prepareBlur(false, activity.getAppDrawerBlur());
                    activity.getAppDrawerBlur().setBlurArea(0, LauncherDefaults.statusBarHeight,
                            (int) (size.x - LauncherDefaults.sidebarWidth), size.y - LauncherDefaults.navBarHeight, 1);
                    activity.getAppDrawer().setVisibility(View.VISIBLE);
                    Logger.log("swipeDrawerActivity", "Preparing BG");
                    bgPrepared = true;
                    if (!activity.isSideBarShown()) {
                        activity.getEditBar().setPresetApps(activity);
                        activity.prepareSideBar();
                        layoutResizing = true;
                        ViewGroup.LayoutParams lp = activity.getEditBar().getContainer().getLayoutParams();
                        lp.width = 0;
                        activity.getEditBar().getContainer().setLayoutParams(lp);
                        activity.getEditBar();
                    }
                    activity.refreshItemFields(true);
                }
                if (!activity.getAppDrawer().isOpened()) {
                    // Positive dx is clamped to 0, so a move back past the start cannot give the
                    // container or drawer a size from the wrong side.
                    if (dx > 0) dx = 0;
                    /* Case for resizing */
                    if (!activity.isSideBarShown()) {
                        if (layoutResizing) {
                            // Example with sidebarWidth 200: dx -120 sets the container to 120. dx
                            // -250 snaps it to 200, ends resizing and sets baseWidth to 200, and
                            // the same move then gives the drawer 250 - 200 = 50.
                            if (-dx <= LauncherDefaults.sidebarWidth) {
                                ViewGroup.LayoutParams lp = activity.getEditBar().getContainer().getLayoutParams();
                                if (lp.width==0) {
                                    // Alpha is set to full only on the step that starts from width
                                    // 0.
                                    activity.setSideBarAlpha(1f, true);
                                }
                                lp.width = (int) -dx;
                                activity.getEditBar().getContainer().setLayoutParams(lp);
                            } else {
                                ViewGroup.LayoutParams lp = activity.getEditBar().getContainer().getLayoutParams();
                                lp.width = (int) LauncherDefaults.sidebarWidth;
                                activity.getEditBar().getContainer().setLayoutParams(lp);
                                layoutResizing = false;
                                baseWidth = LauncherDefaults.sidebarWidth;
                            }
                        }
                    }
                    /* Resizing the drawer once the sidebar is fully shown */
                    if (!layoutResizing) {
                        Logger.log("swipeDrawerActivity", "Resizing drawer from sidebar");
                        // With the sidebar already shown, baseWidth is still the threshold; for
                        // example, a 60px threshold and dx -100 give a drawer width of 40.
                        activity.getAppDrawer().setDrawerWidth((int) -(baseWidth + dx));
                    }
                }
            }
            @Override
            public boolean onFlingConsumed(final float dx, final float dy) {
                boolean ret;
                com.belnevo.launcher.itemfield.ItemField field = handler.getStartField();
                if ( activity.getAppDrawer().isOpened() || activity.isContextMenuOpen() ||
                        field==null || !field.getFieldName().equals("sidebar")) {
                    ret = false; // Resuming normal scrolling if field is not sidebar
                } else {
                    ret = true;
                    Logger.log("swipeDrawerActivity", "Fling: "+dx+"x"+dy);
                    if (dx==0 && !(dy==0)) return false;
                    if (stoppedByTouch) {
                        stoppedByTouch = false;
                        Logger.log("swipeDrawerActivity", "Stop by touch");
                        forceFinish = true;
                        return ret;
                    }
                    if (!activity.getAppDrawer().isOpened() && dx != 0) {
                        // Flings extend the drawer from the current offset: offsetX - baseWidth +
                        // dx, floored at 0. The cap is the drawer width gap times springFriction +
                        // 1; for example, a gap of 400 with friction 0.25 caps it at 500, where
                        // the width is pinned, the swipe is ended and the fling released.
                        float newWidth = offsetX - baseWidth + dx;
                        if (newWidth < 0) newWidth = 0;
                        if (newWidth >= activity.getAppDrawerWidthGap() *
                                (LauncherDefaults.springFriction + 1f)) {
                            Logger.log("swipeDrawerActivity","Width from sidebar overrun: "+newWidth+
                                    " of "+activity.getAppDrawerWidthGap() *
                                    (LauncherDefaults.springFriction + 1f));
                            forceFinish = true;
                            newWidth = activity.getAppDrawerWidthGap() *
                                            (LauncherDefaults.springFriction + 1f);
                            activity.getAppDrawer().setDrawerWidth((int)newWidth);
                            onSwipeMove(-offsetX, offsetY);
                            return false;
                        } else {
                            Logger.log("swipeDrawerActivity", "Fling from sidebar width: "+newWidth);
                            activity.getAppDrawer().setDrawerWidth((int)newWidth);
                        }
                        // Once a fling step falls below 500, the swipe ends, and forceFinish is
                        // set so onAnimationEnd does not end it again.
                        if (forceFinish || dx < 500f) {
                            Logger.log("swipeDrawerActivity","Fling from sidebar end DX: "+dx+" Force: "+forceFinish);
                            onSwipeMove(-offsetX, offsetY);
                            forceFinish = true;
                            return false;
                        }
                    }
                    // Larger steps add into offsetX, so the next step widens the drawer from the
                    // new position.
                    offsetX += dx;
                }
                return ret;
            }
        });
    }
}

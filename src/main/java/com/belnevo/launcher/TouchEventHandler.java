/*
 * Turns raw touch events from one view into launcher actions: a two-finger pinch in, drag and
 * resize moves, folder forwarding, editor-preview taps and flings with decaying inertia.
 * handleTouch first runs a gate built from activity state (editor mode, bot panel, widget drawer,
 * folder, float) and may consume, reject or redirect an event before feeding it to an Android
 * GestureDetector. The detector's GestureListener turns scrolls, flings, long presses and taps
 * into calls on the ItemField under the finger and on the registered listeners. Both share
 * underLayout, startLayout, the down coordinates and the holding, longHold and scrolled flags,
 * which ACTION_DOWN resets. setActivity and setItemMoveHelper must be called before the first
 * touch, because handleTouch dereferences both without null checks.
 */
package com.belnevo.launcher;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.belnevo.launcher.itemfield.BlockHoldingItemField;
import com.belnevo.launcher.itemfield.FieldMoveController;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.itemfield.SideBar;
import com.belnevo.launcher.itemfield.SlideScreen;

import java.util.ArrayList;

public class TouchEventHandler
{
	/**
	 * Built in init around a GestureListener; handleTouch feeds it only events that pass the gate
	 * and are not aimed at a float or an open folder.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Previous finger position in screen coordinates, y corrected for the status bar; set on down
	 * and after each onScroll, whose scrollBy uses the difference to the new position.
	 */
	private float lastY, lastRawX;
	private MainActivity activity;
	/**
	 * Vertical counterpart of pinchStartDistance: the y offset between the down point and the
	 * point where the finger left the holding radius; null until then.
	 */
	private Float holdOffsetY;
	/**
	 * Despite its name, holds the x offset between the down point and the point where the finger
	 * left the holding radius. Moves pass rawX minus this offset, so the field sees no jump: down
	 * at x=100, leaving at x=130 gives 30, and a later x=150 is reported as 120.
	 */
	private Float pinchStartDistance;
	
	/**
	 * Bounds of the open folder, refreshed on every event that passes the gate and null when no
	 * folder is visible; non-null routes moves and some releases to the folder.
	 */
	Rect folderRect;

	/**
	 * FlingListener targets; each receives one direction code per gesture from onScroll.
	 */
	private ArrayList<FlingListener> gestureListeners = new ArrayList<FlingListener>();
	private ArrayList<ScrollListener> scrollListeners = new ArrayList<ScrollListener>();
	private ArrayList<TouchListener> touchListeners = new ArrayList<TouchListener>();
	private ArrayList<ReleaseListener> releaseListeners = new ArrayList<ReleaseListener>();
	private ArrayList<TapListener> tapListeners = new ArrayList<TapListener>();
	private ArrayList<LongPressListener> longPressListeners = new ArrayList<LongPressListener>();
	/**
	 * Caps the magnitude of horizontal fling velocity in onFling; 60000 is clamped to 50000 and
	 * -60000 to -50000.
	 */
	private long flingLimitX = 50000;
	/**
	 * No vertical cap while this is not positive, since every clamp checks for a value above zero.
	 */
	private long flingLimitY = -1;
	/**
	 * Set by onScroll; on release it makes every ScrollListener get onSwipeMove, then it is
	 * cleared.
	 */
	private boolean scrolled = false;
	/**
	 * True from ACTION_DOWN until a move leaves the edgeNarrowA radius; while true, moves do not
	 * reach the field as swipe or long moves.
	 */
	private boolean holding = true;
	/**
	 * Set by onLongPress; at release it selects onLongRelease before the plain onRelease, then it
	 * is cleared.
	 */
	private boolean longHold = false;
	/**
	 * When true, single-pointer events return true right after the down bookkeeping, so nothing
	 * reaches fields, listeners or the gesture detector.
	 */
	private boolean blocked = false;
	private boolean flinged = false;
	private boolean releasePending = false;
	/**
	 * Set when a down lands on the sidebar or editbar; at release it schedules clearing of the app
	 * drawer cache.
	 */
	private boolean cachePending = false;
	/**
	 * True when the down falls in the right-edge zone while the sidebar is hidden; it suppresses
	 * swipe and long moves and onScroll's scrollBy, so the gesture can open the drawer instead of
	 * scrolling.
	 */
	private boolean openingDrawer = false;
	/**
	 * Field currently receiving the gesture. It can change mid-gesture when a float crosses fields
	 * or when a detector callback looks the field up again.
	 */
	private ItemField underLayout;
	/**
	 * Field found under the down point. Release falls back to it when underLayout is null and the
	 * finger is not over the float.
	 */
	private ItemField startLayout;
	private Context context;
	/**
	 * Down point in screen coordinates. It is written twice on ACTION_DOWN and used for the
	 * holding radius and the remove-button check.
	 */
	private float downRawX;
	private float downRawY;
	
	/**
	 * Finger positions when a two-pointer gesture began; cleared on a release with fewer than two
	 * pointers, so the next pinch measures from fresh positions.
	 */
	RectF pinchRect = null;

	/**
	 * Editor mode of the field under the latest down, or 0 when no field was looked up; taps reach
	 * a field only while it is 0.
	 */
	int editorMode = 0;
	
	

	/**
	 * Stores the context, creates the gesture detector and installs the touch listener on the
	 * view.
	 */
	public TouchEventHandler(Context context, View view)
	{
		init(context, view);
	}

	/**
	 * Set corresponding activity
	 */
	public void setActivity(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Finds the field or sidebar at a screen point and moves float items between fields.
	 */
	private FieldMoveController itemMoveHelper;

	/**
	 * Set moving helper
	 */
	public void setItemMoveHelper(FieldMoveController helper)
	{
		itemMoveHelper = helper;
	}

	public void addScrollListener(ScrollListener listener)
	{
		scrollListeners.add(listener);
	}

	/**
	 * Builds a new PointF on each call, so callers cannot change the stored down point.
	 */
	public PointF getDownPoint() {
		PointF result = new PointF(downRawX, downRawY);
		
		return result;
	}
	
	/**
	 * Pointer count of the most recent event passed to handleTouch.
	 */
	private int pointerCount = 0;
	
	public int getPointerCount() {
		return pointerCount;
	}
	/**
	 * Returns true when the event is consumed and false to let the view ignore it. Most early
	 * returns end the event after one action, such as closing the bot panel, releasing floats or
	 * forwarding to a folder, so the order of the checks below decides precedence.
	 */
	public boolean handleTouch(MotionEvent event) {
		pointerCount = event.getPointerCount();
		// Multi-pointer events start a pinch only when the worktable editor mode is 0. Otherwise
		// they take the single-pointer path.
		if (event.getPointerCount() >= 2 && activity.getWorkTable().getEditorMode() == 0) {
			Logger.log("touchEventWorkout", "Preparing pinch");
			if (pinchRect == null) {
				pinchRect = new RectF(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
			}
			RectF currentPinch = new RectF(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
		
			// diagA is the gap between the two fingers at pinch start and diagB the current gap.
			// Starting 300 px apart and now 180 apart gives 120, and the editor broadcast fires if
			// that exceeds pinchEventTrigger. Spreading the fingers gives a negative value and
			// never triggers.
			float diagA = (float) Math.sqrt(Math.pow(pinchRect.left - pinchRect.right,2) + Math.pow(pinchRect.top - pinchRect.bottom,2));
			float diagB = (float) Math.sqrt(Math.pow(currentPinch.left - currentPinch.right,2) + Math.pow(currentPinch.top - currentPinch.bottom,2));
			if (diagA - diagB > LauncherDefaults.pinchEventTrigger){
				Intent intent = new Intent(Operations.openEditorFallbackAction);
				if (intent != null)
				{
					activity.sendBroadcast(intent);
				}
			}
		}
		else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				holding = true;
				// This bookkeeping runs before the blocked check, so the edge-zone decision is
				// made even for blocked gestures.
				downRawX = Math.abs(event.getRawX());
				downRawY = Math.abs(GraphicsUtils.adjustForStatusBar(event.getRawY()));
				// The open zone is the strip at the right edge: with screenWidth 1080 and
				// tableMenuOpen 40, any down with x above 1040.
				if (!activity.isSideBarShown() && downRawX > LauncherDefaults.screenWidth - LauncherDefaults.tableMenuOpen) {
					Logger.log("touchEventWorkout", "Preparing open drawer without sidebar");
					openingDrawer = true;
					Logger.log("DrawerOpen", "Touched open zone");
				}
				else {
					openingDrawer = false;
				}
			}
			if (blocked) {
				Logger.log("touchEventWorkout", "Returning on blocking gestures");
				return true;
			}
			// Used only by the gate below; the down branch looks up its target again.
			ItemField fieldUnder = itemMoveHelper.findFieldOrSidebarAt((int) event.getRawX(), (int) GraphicsUtils.adjustForStatusBar(event.getRawY()));
			Logger.log("touchEventWorkout", "itemField=" + fieldUnder);
			// Because && binds tighter than ||, the event passes when the editor mode is at most 1
			// and neither the bot panel nor the widget drawer is open. It also passes when a field
			// is under the finger, that field is the editbar or the mode is at most 0, and it is
			// the sidebar or the mode is not 0. In mode 2 over the editbar both clauses of the
			// second branch hold; failing events return false at the end.
			if ((activity.getEditorMode() <= 1) && !activity.isBotPanelOpen() && !activity.isWidgetDrawerOpen() ||
					fieldUnder != null && (fieldUnder.getFieldName().equals("editbar") || activity.getEditorMode() <= 0) &&
					(fieldUnder.getFieldName().equals("sidebar") || activity.getEditorMode() != 0)) {
				
				
				// In editor mode 1 a down on the editor sidebar is swallowed, and one on the
				// remove button removes the table. A down that is neither on a SideBar nor inside
				// the working rect is rejected.
				if (activity.getEditorMode() == 1) {
					if (event.getAction() == MotionEvent.ACTION_DOWN &&
							activity.getEditorSideBarRect().contains((int)event.getRawX(), (int) GraphicsUtils.adjustForStatusBar(event.getRawY())))
					{
						Logger.log("touchEventWorkout", "Returning on hitted editor sidebar by coordinates on preview" );
						return true;
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN &&
							activity.getTableRemoveRect().contains((int)event.getRawX(), (int) GraphicsUtils.adjustForStatusBar(event.getRawY())))
					{
						Logger.log("touchEventWorkout", "Returning on hitted table remove button" );
						activity.getWorkTable().onRemoveButtonPressed();
						return true;
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN &&
							!(itemMoveHelper.findFieldOrSidebarAt((int)event.getRawX(), (int) GraphicsUtils.adjustForStatusBar(event.getRawY())) instanceof SideBar))
					{
						Logger.log("touchEventWorkout", "Returning on hitted editor sidebar by fieldUnder" );
						if (!activity.getWorkTable().getWorkingRect().contains(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY())))
							return false;
					}
				}
				// A down on the sidebar or editbar hides a closed app drawer's fragment and marks
				// the cache for clearing at release.
				if (fieldUnder != null && (fieldUnder.getFieldName().equals("sidebar") || fieldUnder.getFieldName().equals("editbar")) &&
						event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Logger.log("touchEventWorkout", "Hitted sidebar - attemting cache of appdrawer" );
					if (!activity.appDrawer.isOpened())
					{
						Logger.log("touchEventWorkout", "Appdrawer closed - doing cache" );
						activity.appDrawer.setFragmentNotVisible();
					}
					cachePending = true;
				}
				
				
				// folderRect is refreshed on every event that passes the gate, so a folder opened
				// or closed mid-gesture changes routing on the next event.
				if (activity.isFolderVisible())
				{
					Logger.log("touchEventWorkout", "Folder opened - getting coords" );
					folderRect = activity.getFolderBounds();
				}
				else
				{
					Logger.log("touchEventWorkout", "No folder opened" );
					folderRect = null;
				}
				
				Logger.log("DrawerToTable", "Received x="+event.getX()+" y="+event.getY() + " "+(event.getAction() == MotionEvent.ACTION_DOWN ? "Down" : (event.getAction() == MotionEvent.ACTION_UP ? "Up" : (event.getAction() == MotionEvent.ACTION_CANCEL ? "Cancel" : (event.getAction() == MotionEvent.ACTION_MOVE ? "Move" : "")))));

				// ACTION_DOWN decides the target field for the whole gesture and resets all
				// per-gesture offsets.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					editorMode = 0;
					Logger.log("touchEventWorkout", ">It is down event" );
					// While a field is resizing, underLayout is cleared and startLayout keeps its
					// previous value, so the resize owns the gesture.
					if (underLayout != null && underLayout.isResizing() || itemMoveHelper == null) {
						Logger.log("touchEventWorkout", ">>Float resizing or no itemMoveHelper present, forgetting underLayout" );
						underLayout = null;
					}
					else {
						Logger.log("touchEventWorkout", ">>No float resizing and itemMoveHelper present" );
						underLayout = itemMoveHelper.findFieldOrSidebarAt((int) event.getRawX(), (int) GraphicsUtils.adjustForStatusBar(event.getRawY()));
						startLayout = underLayout;
						// While a drawer animates, only the sidebar or editbar may take the
						// gesture; otherwise any field under the finger is required.
						if (activity.isAppDrawerAnimating() || activity.isSettingsDrawerAnimating())
						{
							Logger.log("touchEventWorkout", ">>>Drawer opened" );
							if (underLayout == null || !underLayout.getFieldName().equals("sidebar") && !underLayout.getFieldName().equals("editbar"))
							{
								Logger.log("touchEventWorkout", ">>>>Returning on sidebar hit" );
								return false;
							}
						}
						else
						{
							Logger.log("touchEventWorkout", ">>>Drawer closed" );
							if (underLayout == null) {
								Logger.log("touchEventWorkout", ">>>>Returning on underLayout == null" );
								return false;
							}
						}
						// Assumes every field found here is a BlockHoldingItemField; any other
						// type would throw ClassCastException.
						editorMode = ((BlockHoldingItemField)underLayout).getEditorMode();
						
					}
					// A folder hit is ignored while a context menu is open, so the menu keeps the
					// touch.
					boolean folderHit = (!activity.isContextMenuOpen() && folderRect != null && folderRect.contains((int)event.getRawX(), (int)GraphicsUtils.adjustForStatusBar(event.getRawY())));
					Logger.log("touchEventWorkout", ">folderHit="+folderHit);
					// With the bot panel shown and no folder or float, a down outside the slide
					// screen closes the panel and ends the event. This check runs before the
					// folder hit.
					if (activity.isBotPanelVisible() && !activity.isFolderVisible() && !activity.isFloatPresent() &&
							activity.getSlidePanel().getEditorMode() == 0 &&
							!(itemMoveHelper.findFieldOrSidebarAt((int) event.getRawX(), (int) GraphicsUtils.adjustForStatusBar(event.getRawY())) instanceof SlideScreen) &&
							!folderHit) {
						Logger.log("touchEventWorkout", ">>Closing bot panel" );
						activity.closeBotPanel(null);
						return false;
					}
					if (folderHit)
					{
						Logger.log("touchEventWorkout", ">>Passing event to folder" );
						activity.forwardToFolder(event);
						return true;
					}
					if (touchListeners != null && touchListeners.size() != 0) {
						Logger.log("touchEventWorkout", ">>Cycling gestureTouch" );
						Logger.log("gestures", "Raw touch");
						for (TouchListener listener : touchListeners)
						{
							listener.onTouch2(event.getX(), event.getY());
						}
					}
					// Reset here so the first onScroll and the holding-radius test measure from
					// this down.
					lastRawX = event.getRawX();
					lastY = GraphicsUtils.adjustForStatusBar(event.getRawY());
					downRawX = event.getRawX();
					downRawY = GraphicsUtils.adjustForStatusBar(event.getRawY());
					// Clearing these means swipe and long moves only start once a move has left
					// the holding radius and set them again.
					pinchStartDistance = null;
					holdOffsetY = null;
					if (underLayout != null) {
						Logger.log("touchEventWorkout", ">>Still having underLayout" );
						// With the bot panel visible and the field neither editbar nor panel, a
						// down outside the float releases the floats and one with no float closes
						// the panel. Only when the panel is hidden or the field is editbar or
						// panel are the coordinates forwarded.
						if (activity.isBotPanelVisible() && !underLayout.getFieldName().equals("editbar") &&
								!underLayout.getFieldName().equals("panel")) {
							if (activity.isFloatPresent() && !activity.getFloatRect().contains(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY()))) {
								Logger.log("touchEventWorkout", ">>>It's outside present float - releasing and exiting" );
								activity.releaseFloatItems();
								return false;
							}
							if (activity.isBotPanelVisible() && !activity.isFolderVisible() && !activity.isFloatPresent()) {
								Logger.log("touchEventWorkout", ">>>It's outside opened bot panel - close and exit" );
								activity.closeBotPanel(null);
								return false;
							}
						}
						else {
							Logger.log("touchEventWorkout", ">>>It's neither a bot panel, nor editbar - passing event to it" );
							underLayout.onTouchCoordinates((int) event.getRawX(), (int) GraphicsUtils.adjustForStatusBar(event.getRawY()));
						}
					}
				}
				// A gesture that began on the remove button is consumed for all its moves, so
				// nothing below reacts to it.
				if (event.getAction() == MotionEvent.ACTION_MOVE && activity.getTableRemoveRect().contains((int)downRawX, (int)downRawY)) {
					Logger.log("touchEventWorkout", ">It is move event inside table remove button - returning" );
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE && !activity.isFloatPresent()  && folderRect != null) {
					Logger.log("touchEventWorkout", ">It is move event inside opened folder - passing and returning" );
					activity.forwardToFolder(event);
					return true;
				}
				// The detector is fed only with no float present and the finger off the folder, so
				// float drags produce no scroll, fling or long press and are driven by the move
				// branch below.
				if (!activity.isFloatPresent() && (folderRect == null || !folderRect.contains((int)event.getRawX(), (int)GraphicsUtils.adjustForStatusBar(event.getRawY())))) {
					Logger.log("touchEventWorkout", ">No float and folder either closed or mishitted - passing to gestureDetector" );
					gestureDetector.onTouchEvent(event);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					Logger.log("touchEventWorkout", ">It's move event" );
					if (activity.getEditorSideBarRect().contains((int)event.getRawX(), (int)GraphicsUtils.adjustForStatusBar(event.getRawY())))
					{
						Logger.log("touchEventWorkout", ">>Inside editors sidebar - returning" );
						return true;
					}
					// The remove highlight follows the finger: each move sets or clears it
					// depending on whether the finger is over the button.
					if (activity.getTableRemoveRect().contains((int)event.getRawX(), (int)GraphicsUtils.adjustForStatusBar(event.getRawY())))
					{
						Logger.log("touchEventWorkout", ">>Inside table remove button - setting remove" );
						activity.getWorkTable().setTableRemove(true);
					}
					else {
						Logger.log("touchEventWorkout", ">>Outside table remove button - unsetting remove" );
						activity.getWorkTable().setTableRemove(false);
					}
					if (!activity.isFloatPresent() && folderRect != null) {
						Logger.log("touchEventWorkout", ">>With opened folder - passing to it and returning" );
						activity.forwardToFolder(event);
						return true;
					}
					ItemField newLayout = null;
					if (itemMoveHelper != null) {
						newLayout = itemMoveHelper.findFieldOrSidebarAt((int) event.getRawX(), (int) GraphicsUtils.adjustForStatusBar(event.getRawY()));
						Logger.log("touchEventWorkout", ">>itemMoveHelper present, trying new layout " + newLayout );
					}
					Logger.log("itemMove", "Layout :" + ((newLayout == null) ? "null" : newLayout.getFieldName()));
					// When the float is dragged onto a different field and no resize or drawer
					// animation is running, the float item is handed over and that field becomes
					// underLayout.
					if ((underLayout == null || !underLayout.isResizing()) && !activity.isAppDrawerAnimating() && newLayout != null && newLayout != underLayout && activity.isFloatPresent()) {
						Logger.log("touchEventWorkout", ">>new Layout differs from old with float present and no resizing or drawer opening performed" );
						// Dragging a float out of the slide screen while it is not in editor mode
						// closes any open folder. It then closes the bot panel and opens the
						// settings drawer once the panel has closed.
						if (underLayout instanceof SlideScreen && !(newLayout instanceof SlideScreen) && (activity.getSlidePanel().getEditorMode() == 0)) {
							Logger.log("touchEventWorkout", ">>>It's from SlideScreen to outside" );
							if (activity.isFolderVisible()) {
								Logger.log("touchEventWorkout", ">>>>Closing folder inside SlideScreen" );
								activity.closeFolder();
							}
							activity.closeBotPanel(new Runnable() {
								@Override
								public void run() {
									activity.openSettingsDrawer.execute();
								}
							});
						}
						Logger.log("itemMove", "Old Layout :" + ((underLayout == null) ? "null" : underLayout.getFieldName()));
						Logger.log("touchEventWorkout", ">>Transferring float and swapping layouts" );
						itemMoveHelper.transferFloatItem(underLayout, newLayout);
						underLayout = newLayout;
					}
					// The radius is tested on each axis on its own: with edgeNarrowA 20 and a down
					// at (100,500), a move to (125,505) exceeds 20 on x. holding becomes false
					// with offsets (25,5).
					if (holding && ((Math.abs(downRawX - event.getRawX()) > LauncherDefaults.edgeNarrowA) ||
							(Math.abs(downRawY - GraphicsUtils.adjustForStatusBar(event.getRawY())) > LauncherDefaults.edgeNarrowA))) {
						Logger.log("touchEventWorkout", ">>Reached holding radius - preparing longMoveD" );
						holding = false;
						pinchStartDistance = event.getRawX() - downRawX;
						holdOffsetY = GraphicsUtils.adjustForStatusBar(event.getRawY()) - downRawY;
					}
					else if (holding) {
						Logger.log("touchEventWorkout", ">>Inside holding radius" );
					}
					// Moves inside the radius or inside the drawer-opening strip never reach the
					// field.
					if (!holding && !openingDrawer) {
						Logger.log("touchEventWorkout", ">>It was a real move outside of drawer opening side" );
						if (longHold) {
							Logger.log("touchEventWorkout", ">>>After long hold" );
							// After a long press the field gets onLongMove; the first pair of
							// arguments is the down-anchored position and the second the actual
							// finger position.
							if (underLayout != null && pinchStartDistance != null && holdOffsetY != null) {
								Logger.log("touchEventWorkout", ">>>>Performing longMove on underLayout" );
								underLayout.onLongMove(event.getRawX() - pinchStartDistance, GraphicsUtils.adjustForStatusBar(event.getRawY()) - holdOffsetY, event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY()));
							}
						}
						else {
							Logger.log("touchEventWorkout", ">>>Plain swipe" );
							if (underLayout != null)
							{
								Logger.log("touchEventWorkout", ">>>>Performing swipeMove on underLayout" );
								// Without a long press the same positions go to onSwipeMove.
								underLayout.onSwipeMove(event.getRawX() - pinchStartDistance, GraphicsUtils.adjustForStatusBar(event.getRawY()) - holdOffsetY, event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY()));
							}
						}
					}
				}
				// Up and cancel share this path: folder, editor-preview tap, listeners, long
				// release, plain release, then scroll listeners.
				if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					Logger.log("touchEventWorkout", ">Release event" );
					if (event.getPointerCount() < 2){
						Logger.log("touchEventWorkout", ">>With less, than 2 fingers" );
						pinchRect = null;
					}
					// A release over the folder goes to the folder. The field still gets onRelease
					// so it can end its gesture before the event is consumed.
					if (folderRect != null && folderRect.contains((int)event.getRawX(), (int)GraphicsUtils.adjustForStatusBar(event.getRawY())))
					{
						Logger.log("touchEventWorkout", ">>Inside folder - passing to it and returning" );
						activity.forwardToFolder(event);
						if (underLayout != null)
							underLayout.onRelease(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY()));
						return true;
					}
					// A short touch in editor mode 1 is mapped into the worktable miniature by
					// transformPoint. If it lands within the full-screen rect there, the editor
					// closes.
					if (activity.getEditorMode() == 1 && editorMode == 1 && holding && !longHold) {
						Logger.log("touchEventWorkout", ">>Short touch on preview" );
						PointF miniCoods = activity.getItemFieldEditor().transformPoint(new PointF(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY())), false);
						RectF workTableMiniRect = new RectF(0,0,LauncherDefaults.screenWidth, LauncherDefaults.screenHeight);
						if (workTableMiniRect.contains(miniCoods.x, miniCoods.y)) {
							Logger.log("touchEventWorkout", ">>>Inside worktable miniature - closing editor and returning" );
							activity.exitEditorMode();
							return true;
						}
					}
					releasePending = false;
					if (releaseListeners != null && releaseListeners.size() != 0) {
						Logger.log("touchEventWorkout", ">>Cycling gestureRelease" );
						Logger.log("gestures", "Raw touch");
						for (ReleaseListener listener : releaseListeners)
						{
							listener.onRelease(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY()));
						}
					}
					// After a long press the field gets onLongRelease before onRelease, and
					// longHold is cleared for the next gesture.
					if (longHold) {
						Logger.log("touchEventWorkout", ">>Was long hold" );
						if (underLayout != null) {
							Logger.log("touchEventWorkout", ">>>Passing release to " + underLayout.getFieldName() );
							underLayout.onLongRelease(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY()));
						}
						else {
							Logger.log("touchEventWorkout", ">>>Without underLayout" );
						}
						longHold = false;
					}
					// When the finger ends over the float, the fallback release to startLayout is
					// skipped.
					boolean onFloat = (activity.isFloatPresent() && activity.getFloatRect().contains(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY())));
					if (underLayout != null)
					{
						Logger.log("touchEventWorkout", ">>Passing release to current " + underLayout.getFieldName() );
						underLayout.onRelease(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY()));
					}
					else if (!onFloat && startLayout != null) {
						Logger.log("touchEventWorkout", ">>Passing release to start " + startLayout.getFieldName() );
						startLayout.onRelease(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY()));
					}
					if (scrolled && scrollListeners != null) {
						Logger.log("touchEventWorkout", ">>Was scroll - cycling gestureScroll" );
						for (ScrollListener listener : scrollListeners) {
							listener.onSwipeMove(event.getRawX(), GraphicsUtils.adjustForStatusBar(event.getRawY()));
						}
					}
					scrolled = false;
				}
				// GestureDetector.onGenericMotionEvent exists from API 23 on, so older devices
				// skip this step.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					Logger.log("touchEventWorkout", "onGenericMotionEvent" );
					gestureDetector.onGenericMotionEvent(event);
				}
				if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
				{

					// The cache is cleared after 500 ms only if no drawer is animating by then; an
					// opening drawer keeps its cache.
					if (cachePending)
					{
						Logger.log("touchEventWorkout", "Scheduling appDrawer cache cleaning" );
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!activity.isSettingsDrawerAnimating() && !activity.isAppDrawerAnimating())
								{
									Logger.log("touchEventWorkout", "Firing appDrawer cache cleaning" );
									activity.appDrawer.clearCache();
								}
								else
								{
									Logger.log("touchEventWorkout", "Forgetting appDrawer cache cleaning - it either opened, or in process" );
								}
							}
						}, 500);
					}
					cachePending = false;
				}
			}
			else {
				// Events that fail the gate are not consumed.
				Logger.log("touchEventWorkout", "Returning on 2?");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Every touch on the view goes through handleTouch, and its result tells the view whether the
	 * event was consumed.
	 */
	private void attachTouchListener(View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return handleTouch(event);
			}
		});
	}  
	/**
	 * @return the startLayout
	 */
	public ItemField getStartField() {
		// Field found under the most recent down point; it stays the same through the gesture even
		// when underLayout changes.
		return startLayout;
	}

	/**
	 * The detector is built before the listener is attached, so the first event already has a
	 * detector to feed.
	 */
	private void init(Context context, View view)
	{
		this.context = context;
		gestureDetector = new GestureDetector(context, new GestureListener());
		attachTouchListener(view);
	}

	/**
	 * Keeps its own down coordinates, which hide the outer fields of the same name, so onLongPress
	 * uses the point recorded by onDown.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		private float downRawX, downRawY;
		private float downX, downY;
		/**
		 * Gap between the down point and the first onScroll point. It is added to the first
		 * scrollBy and to scroll-listener offsets, then reset to 0 after that scrollBy.
		 */
		private Float scrollOffsetX = 0f;
		private Float scrollOffsetY = 0f;
		private boolean firstScroll = true;
		private boolean directionSent = false;
		/**
		 * Set by onDown and cleared by onFling; any fling animation update that sees it true ends
		 * that animation.
		 */
		private boolean awaitingFling = false;
		ValueAnimator horizontalAnimator, verticalAnimator;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Scrolls are ignored while a float is dragged, because the move branch of handleTouch
			// handles that movement.
			if (!activity.isFloatPresent())
			{
				flinged = false;
				// The target is looked up again unless it is resizing or dragging or the app
				// drawer animates, so a scroll can move to the field now under the finger.
				if ((underLayout == null || !underLayout.isResizing()) && !activity.isAppDrawerAnimating() && (underLayout == null || !underLayout.isDragging()) && itemMoveHelper != null) {
					underLayout = itemMoveHelper.findFieldOrSidebarAt((int) e2.getRawX(), (int) GraphicsUtils.adjustForStatusBar(e2.getRawY()));
				}
				Logger.log("gestures", "onScroll");
				// Positive when the finger has moved left or up since the down.
				float diffX = downX - e2.getX();
				float diffY = downY - e2.getY();
				if (firstScroll) {
					scrollOffsetX = e2.getX() - downX;
					scrollOffsetY = e2.getY() - downY;
					firstScroll = false;
				}
				// Sent once per gesture when either axis passes cellSizeLarge. The larger axis
				// wins: 1 for left, 2 for right, 4 for down, 8 for up. With cellSizeLarge 100,
				// diffX -150 and diffY 30 give 2.
				if (!directionSent && gestureListeners != null && (Math.abs(diffX) > LauncherDefaults.cellSizeLarge || Math.abs(diffY) > LauncherDefaults.cellSizeLarge)) {
					// Direction flags: 1 and 2 horizontal, 4 and 8 vertical
					int direction = (Math.abs(diffX) > Math.abs(diffY)) ? ((diffX > 0) ? 1 : 2) : ((diffY < 0) ? 4 : 8);
					for (FlingListener listener : gestureListeners) {
						listener.onDirection(direction, downX, downY);
					}
					directionSent = true;
				}
				// Scroll listeners get the total offset from the down point minus the first-scroll
				// gap, plus the down point itself.
				for (ScrollListener listener : scrollListeners) {
					listener.onLongMove(e2.getRawX() - downRawX - scrollOffsetX, GraphicsUtils.adjustForStatusBar(e2.getRawY()) - downRawY - scrollOffsetY, downRawX, downRawY);
				}
				if (underLayout != null && !openingDrawer)
				{
					// Deltas are previous minus current, positive for leftward or upward motion:
					// lastRawX 400 and a new x of 380 scroll by 20.
					underLayout.scrollBy((int)(lastRawX - e2.getRawX() + scrollOffsetX), (int)(lastY - GraphicsUtils.adjustForStatusBar(e2.getRawY()) + scrollOffsetY));
					scrollOffsetX = 0f;
					scrollOffsetY = 0f;
				}
				scrolled = true;
				lastRawX = e2.getRawX();
				lastY = GraphicsUtils.adjustForStatusBar(e2.getRawY());
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// e1 can be null when the detector lost the start of the gesture, so the fling is
			// ignored then.
			if (e1 != null && e2 != null && !activity.isFloatPresent())
			{
				if ((underLayout == null || !underLayout.isResizing()) && !activity.isAppDrawerAnimating() && (underLayout == null || !underLayout.isDragging()) && itemMoveHelper != null) {
					underLayout = itemMoveHelper.findFieldOrSidebarAt((int) e2.getRawX(), (int) GraphicsUtils.adjustForStatusBar(e2.getRawY()));
				}
				flinged = true;
				awaitingFling = false;
				Logger.log("gestures", "onFling: " + velocityX + "x" + velocityY + " lim: " + flingLimitX + "x" + flingLimitY + " ev: " + e1.getX() + "x" + e2.getX());
				// Clamps both signs of horizontal velocity to flingLimitX and, when flingLimitY is
				// positive, vertical velocity to it.
				if (flingLimitX > 0 && velocityX > flingLimitX) {
					velocityX = flingLimitX;
					Logger.log("gestures", "onFling limit X: " + velocityX);
				}
				if (flingLimitX > 0 && velocityX < -flingLimitX) {
					velocityX = -flingLimitX;
					Logger.log("gestures", "onFling limit X: " + velocityX);
				}
				if (flingLimitY > 0 && velocityY > flingLimitY) {
					velocityY = flingLimitY;
					Logger.log("gestures", "onFling limit Y: " + velocityY);
				}
				if (flingLimitY > 0 && velocityY < -flingLimitY) {
					velocityY = -flingLimitY;
					Logger.log("gestures", "onFling limit Y: " + velocityY);
				}
				if (underLayout != null) {
					// The field gets the negated velocities, matching the sign of scrollBy, where
					// leftward motion is positive.
					underLayout.onFling((int) e2.getRawX(), (int) GraphicsUtils.adjustForStatusBar(e2.getRawY()), -velocityX, -velocityY, null);
				}
				if (scrollListeners == null) {
					return true;
				}
				// Each axis animates from velocity/flingMaxVelocityScaled down to 0 with
				// deceleration, lasting |velocity/flingMinVelocityScaled| ms. With values 100 and
				// 10, a velocity of 3000 starts at 30 and runs 300 ms.
				horizontalAnimator = ValueAnimator.ofFloat(velocityX / LauncherDefaults.flingMaxVelocityScaled, 0);
				verticalAnimator = ValueAnimator.ofFloat(velocityY / LauncherDefaults.flingMaxVelocityScaled, 0);
				if (velocityX != 0) {
					horizontalAnimator.setInterpolator(new DecelerateInterpolator());
					horizontalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator updatedAnimator) {
							if (horizontalAnimator == null)
								return;
							// intValue truncates, so the animation ends once the value drops below
							// 1 in magnitude or a new down arrives. Each listener is then told
							// which axis finished.
							if (((Float) updatedAnimator.getAnimatedValue()).intValue() == 0 || awaitingFling) {
								for (ScrollListener listener : scrollListeners) {
									listener.onAnimationEnd(true, false);
								}
								horizontalAnimator.cancel();
								horizontalAnimator = null;
								Logger.log("gestures", "onFling animX end normally");
								return;
							}
							boolean anyTrue = false;
							for (ScrollListener listener : scrollListeners) {
								// Each frame passes the negated value on; if no listener returns
								// true, the animation stops without onAnimationEnd.
								anyTrue = listener.onFlingConsumed(-((Float) updatedAnimator.getAnimatedValue()).intValue(), 0) ? true : anyTrue;
							}
							if (!anyTrue) {
								horizontalAnimator.cancel();
								horizontalAnimator = null;
								Logger.log("gestures", "onFling animX end from child");
								return;
							}
							Logger.log("gestures", "onFling animX: " + ((Float) updatedAnimator.getAnimatedValue()).intValue());
						}
					});
					// Duration grows with velocity, so faster flings coast longer.
					horizontalAnimator.setDuration(Math.abs((long) ((velocityX / LauncherDefaults.flingMinVelocityScaled))));
					horizontalAnimator.start();
				} else {
					horizontalAnimator = null;
				}
				if (velocityY != 0) {
					verticalAnimator.setInterpolator(new DecelerateInterpolator());
					verticalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator updatedAnimator) {
							if (verticalAnimator == null)
								return;
							if (((Float) updatedAnimator.getAnimatedValue()).intValue() == 0 || awaitingFling) {
								for (ScrollListener listener : scrollListeners) {
									listener.onAnimationEnd(false, true);
								}
								verticalAnimator.cancel();
								verticalAnimator = null;
								Logger.log("gestures", "onFling animY end normally");
								return;
							}
							boolean anyTrue = false;
							for (ScrollListener listener : scrollListeners) {
								anyTrue = listener.onFlingConsumed(0, -((Float) updatedAnimator.getAnimatedValue()).intValue()) ? true : anyTrue;
							}
							if (!anyTrue) {
								verticalAnimator.cancel();
								verticalAnimator = null;
								Logger.log("gestures", "onFling animY end from child");
								return;
							}
							Logger.log("gestures", "onFling animY: " + ((Float) updatedAnimator.getAnimatedValue()).intValue());
						}
					});
					// Uses the same duration rule as the horizontal axis; the two axes run and
					// stop independently.
					verticalAnimator.setDuration(Math.abs((long) ((velocityY / LauncherDefaults.flingMinVelocityScaled))));
					verticalAnimator.start();
				} else {
					verticalAnimator = null;
				}
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			Logger.log("gestures", "onSingleTapUp");
			// Taps are acted on in onSingleTapConfirmed, so this only consumes the event.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			Logger.log("gestures", "onLongPress");
			// Looks up the field under the finger again unless a resize or drawer animation is
			// running.
			if ((underLayout == null || !underLayout.isResizing()) && !activity.isAppDrawerAnimating() && itemMoveHelper != null) {
				underLayout = itemMoveHelper.findFieldOrSidebarAt((int) e.getRawX(), (int) GraphicsUtils.adjustForStatusBar(e.getRawY()));
			}
			if (longPressListeners != null && longPressListeners.size() != 0)
			{
				Logger.log("gestures", "Raw touch");
				for (LongPressListener listener : longPressListeners)
				{
					listener.onLongPress2(e.getX(), e.getY());
				}
			}
			// Set before notifying the field, so later moves and the release take the long-hold
			// path.
			longHold = true;
			if (underLayout != null) {
				// Uses this class's own down point from onDown, not the point of the current
				// event.
				underLayout.onLongPress((int) downRawX, (int) downRawY);
			}
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			Logger.log("gestures", "onShowPress");
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			Logger.log("gestures", "onDown");
			// A new touch stops any running fling inertia at once.
			if (horizontalAnimator != null) {
				Logger.log("gestures", "Cancel animatorX");
				horizontalAnimator.cancel();
				horizontalAnimator = null;
			}
			if (verticalAnimator != null) {
				Logger.log("gestures", "Cancel animatorY");
				verticalAnimator.cancel();
				verticalAnimator = null;
			}
			// Clears the per-gesture state so the next scroll sends a direction again and measures
			// its first gap anew.
			directionSent = false;
			downX = e.getX();
			downY = e.getY();
			downRawX = e.getRawX();
			downRawY = GraphicsUtils.adjustForStatusBar(e.getRawY());
			firstScroll = true;
			awaitingFling = true;
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			Logger.log("gestures", "onDoubleTap");
			// Returning false leaves double taps unhandled, so single taps still arrive after the
			// double-tap timeout.
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			Logger.log("gestures", "onDoubleTapEvent");
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Looks up the field under the tap again, as onLongPress does.
			if ((underLayout == null || !underLayout.isResizing()) && !activity.isAppDrawerAnimating() && itemMoveHelper != null) {
				underLayout = itemMoveHelper.findFieldOrSidebarAt((int) e.getRawX(), (int) GraphicsUtils.adjustForStatusBar(e.getRawY()));
			}
			if (tapListeners != null && tapListeners.size() != 0)
			{
				Logger.log("gestures", "Raw touch");
				for (TapListener listener : tapListeners)
				{
					listener.onTap(e.getX(), e.getY());
				}
			}
			Logger.log("gestures", "onSingleTapConfirmed");
			// Fields get taps only when the down was not on a field in editor mode. Tap listeners
			// are notified either way, with view-local coordinates.
			if (underLayout != null && editorMode == 0) {
				underLayout.onTap((int) e.getRawX(), (int) GraphicsUtils.adjustForStatusBar(e.getRawY()));
			}
			return true;
		}

		@Override
		public boolean onContextClick(MotionEvent e)
		{
			// Returns false, so context clicks from onGenericMotionEvent do nothing here.
			Logger.log("gestures", "onContextClick");
			return false;
		}
	}


	/**
	 * onLongMove gets scroll offsets from onScroll, onFlingConsumed gets fling frames and returns
	 * true to keep the animation going. onAnimationEnd names the axis that finished, and
	 * onSwipeMove comes at release after a scroll.
	 */
	public interface ScrollListener
	{
		public void onLongMove(float distanceListener, float ditanceReleaseY, float absoluteX, float absoluteY);
		public void onAnimationEnd(boolean horizontal, boolean vertical);
		public boolean onFlingConsumed(float velocityListener, float velocityListenerY);
		public void onSwipeMove(float rawX, float rawY);
	}

	/**
	 * The direction is a code from 1, 2, 4 or 8, given with the view-local down point.
	 */
	public interface FlingListener
	{
		public void onDirection(int direction, float x, float y);
	}


	/**
	 * Called from onSingleTapConfirmed with view-local coordinates.
	 */
	public interface TapListener
	{
		public void onTap(float x, float y);
	}


	/**
	 * Called on up or cancel with screen coordinates, before the fields get their release.
	 */
	public interface ReleaseListener
	{
		public void onRelease( float x, float y);
	}


	/**
	 * Called from onLongPress with view-local coordinates, before the field is told.
	 */
	public interface LongPressListener
	{
		public void onLongPress2(float x, float y);
	}

	/**
	 * Called on ACTION_DOWN with view-local coordinates, after the gate and the bot-panel and
	 * folder checks have let the down through.
	 */
	public interface TouchListener
	{
		public void onTouch2(float x, float y);
	}
}

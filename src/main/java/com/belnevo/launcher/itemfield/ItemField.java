package com.belnevo.launcher.itemfield;

import android.animation.ValueAnimator;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.RectUtils;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.contextmenu.ContextMenuView;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.InfoAppItem;
import com.belnevo.launcher.item.MaskedIconItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.ShortcutItem;
import com.belnevo.launcher.item.ShortcutResolver;
import com.belnevo.launcher.item.WidgetItem2;
import com.belnevo.launcher.itemfield.editor.BlockItem;
import com.belnevo.launcher.itemfield.editor.ItemFieldEditor;
import com.belnevo.launcher.itemfield.editor.preset.PresetDialogManager;
import com.belnevo.launcher.itemfield.foldercontent.FolderContentLayout;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;
import com.belnevo.launcher.widgets.WidgetHostHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * Base of every page, dock and bar. A view that draws its ScaledItems itself, keyed by int in one
 * TreeMap guarded by one lock (reachable as items/itemsByKey/itemMap and itemsLock/itemLock).
 * Item coordinates are content coordinates: the field shows them shifted by scrollDX/scrollDY.
 * While an item floats (long press drag) its left/top and pointer are screen coordinates; it goes
 * back to content coordinates when it is placed.
 *
 * Touch comes from TouchEventHandler in screen coordinates: onTouchCoordinates at down, scrollBy
 * while swiping, onLongPress/onLongMove/onLongRelease for drags, onTap, onFling and onRelease.
 * Moves between fields go through the FieldMoveListener (FieldMoveController).
 */
public class ItemField extends View {

	/**
	 * Told about the float of this field: lifted, moved, finger up and finally released.
	 */
	public interface FieldMoveListener {
		void fingerReleased(ScaledItem item);

		void itemFloated(ScaledItem item, int offsetX, int offsetY, Runnable afterAction);

		boolean itemReleased(ScaledItem item, int x, int y);

		void itemUpdated(ScaledItem item, int x, int y, int dx, int dy, boolean restrictedX);
	}

	/**
	 * Gets every fling step, as dx and again as step, and returns the step actually applied.
	 * A zero return for a non-zero step ends the fling.
	 */
	public interface FlingListener {
		float onFlingStep(float dx, float step);
	}

	/**
	 * Told where the float settled: field position, finger position and drag state.
	 */
	public interface FloatMoveListener {
		void onFloatMoved(ScaledItem item, int viewX, int viewY, int x, int y, int dragState);
	}

	// The same activity under the names the subclasses use (set by setActivity).
	protected MainActivity activity;
	protected MainActivity launcher;
	protected MainActivity workTable;
	protected MainActivity settings;

	// Editor controls shown over the fields (the slide panel uses its panel controls).
	protected ItemFieldEditor overlay;
	// Layout keeping the live widget views; it is also the content container and widget layout.
	protected WidgetHostLayout widgetHost;
	protected ViewGroup contentContainer;
	protected View widgetLayout;
	protected View contentView;

	// One map and one lock, under the names the subclasses use. SideBar swaps items for its
	// button layouts and puts the user's map back afterwards.
	protected Object itemLock = new Object();
	protected Object itemsLock = itemLock;
	protected TreeMap<Integer, ScaledItem> items = new TreeMap<Integer, ScaledItem>();
	protected TreeMap<Integer, ScaledItem> itemsByKey = items;
	protected TreeMap<Integer, ScaledItem> itemMap = items;

	protected ArrayList<String> badgeNames = new ArrayList<String>();

	// Geometry
	protected int viewWidth;
	protected int viewHeight;
	private int viewX;
	private int viewY;
	private boolean dimensionsSet = false;
	public float offsetX;
	public float offsetY;
	protected float fieldHeight;
	protected float cellSize;
	protected float itemMargin;
	protected int panelHeight;
	protected int panelOffset;
	protected int panelWidth;
	// The work table's miniature slides left by half of this in the editor: by sidebarWidth *
	// scaleFactor, where ItemFieldEditor.transformPoint maps the touches on it.
	protected float editorPanelWidth = 2 * LauncherDefaults.sidebarWidth * LauncherDefaults.scaleFactor;

	// Scrolling
	protected float scrollDX;
	protected float scrollDY;
	protected float minX;
	protected float maxX;
	protected int scrollMode;
	protected int scrollLimit;
	protected int pendingScroll;
	protected int springDistance;
	protected boolean infiniteScroll;
	protected boolean programmaticScroll;
	private ValueAnimator flingAnimator;

	// Grid and placement
	protected float gridStep;
	protected float gridSize;
	protected float gridCell;
	private int snapGridDp;
	protected RectF placementFreeZone;
	protected ArrayList<RectF> restrictZones = new ArrayList<RectF>();
	protected int placementMode;

	// State
	protected int editorMode;
	protected boolean attached;
	protected boolean ready;
	protected boolean itemsLoaded;
	protected boolean itemsRestored;
	protected boolean presetEnabled = true;
	protected boolean suppressSave;
	protected boolean skipNextSave;
	protected boolean ghostingAllowed = true;
	protected boolean onFirstPage;
	protected PresetDialogManager presetManager;
	protected DbItemField.OnFieldRestoredListener restoreListener;
	private String fieldName;
	private boolean editable = true;

	// Touch and drag state
	protected float touchX;
	protected float touchY;
	protected ScaledItem touchedItem;
	protected boolean touchOnWidget;
	protected ScaledItem pressedItem;
	protected ScaledItem heldItem;
	protected ScaledItem draggedItem;
	protected ScaledItem movingItem;
	protected boolean dragging;
	protected boolean floating;
	protected boolean resizing;
	protected int resizeDirection;
	protected int dragState;
	protected boolean fingerOffsetPending = true;

	// Float
	protected ScaledItem floatItem;
	protected float floatOffsetX;
	protected float floatOffsetY;
	protected float longTouchDX;
	protected float longTouchDY;
	// Item under the float that it would be merged with into a folder (null blocks nothing)
	protected ScaledItem hoverTarget;
	protected FloatMoveListener floatMoveListener;
	private FieldMoveListener moveListener;
	private boolean floatMoved;
	// The float was last placed by a free move (not held in a preset cell), so it is aligned to
	// the grid when it is put down.
	private boolean floatFree = true;
	private boolean floatReleasePending;
	private Point lastDragPoint;
	private float floatStartLeft;
	private float floatStartTop;
	private int wrapDirection;

	// Page moving (WorkTable)
	protected boolean pageMoving;
	protected boolean captureMoving;
	protected Bitmap movingBitmap;
	protected Canvas movingCanvas;
	protected Rect movingRect;
	protected Point movingTarget;

	private ContextMenuView contextMenu;
	private Drawable badgeDrawable;
	private int badgeTone;

	public ItemField(Context context) {
		super(context);
		init(context);
	}

	public ItemField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ItemField(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public ItemField(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	/**
	 * Called from every constructor (subclasses may call it again). Resets the gesture state and
	 * takes the activity from the context when the field lives in the launcher activity.
	 */
	protected void init(Context context) {
		setWillNotDraw(false);
		clearState();
		if (activity == null && context instanceof MainActivity) {
			setActivity((MainActivity) context);
		}
		if (presetManager == null) {
			presetManager = PresetDialogManager.getInstance(context);
		}
	}

	/**
	 * Forgets touch, drag and float state.
	 */
	protected void clearState() {
		touchedItem = null;
		touchOnWidget = false;
		pressedItem = null;
		heldItem = null;
		draggedItem = null;
		movingItem = null;
		dragging = false;
		floating = false;
		resizing = false;
		resizeDirection = 0;
		floatItem = null;
		hoverTarget = null;
		floatReleasePending = false;
		wrapDirection = 0;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
		this.launcher = activity;
		this.workTable = activity;
		this.settings = activity;
		if (activity != null && overlay == null) {
			overlay = activity.getItemFieldEditor();
		}
	}

	/**
	 * Field name used as database key: the view's tag, else its id name ("worktable", "sidebar",
	 * "editbar", "panel", "top_dock", "bottom_dock").
	 */
	public String getFieldName() {
		if (getTag() instanceof String) {
			fieldName = (String) getTag();
		} else if (fieldName == null && getId() != View.NO_ID) {
			try {
				fieldName = getResources().getResourceEntryName(getId());
			} catch (RuntimeException e) {
				Logger.logException(e);
			}
		}
		return fieldName == null ? "" : fieldName;
	}

	// ---------------------------------------------------------------- items and data

	public TreeMap<Integer, ScaledItem> getItemList() {
		return items;
	}

	/**
	 * The items shown and, while a SideBar shows a button layout (then getItemList() holds the
	 * buttons), the field's own items, which wait in itemsByKey.
	 */
	public ArrayList<ScaledItem> getAllItems() {
		synchronized (itemLock) {
			ArrayList<ScaledItem> all = new ArrayList<ScaledItem>();
			if (items != null) {
				all.addAll(items.values());
			}
			if (itemsByKey != items) {
				all.addAll(itemsByKey.values());
			}
			return all;
		}
	}

	/**
	 * Replaces the item map; all names of the map follow it.
	 */
	public void setItemList(TreeMap<Integer, ScaledItem> itemList) {
		synchronized (itemLock) {
			items = itemList != null ? itemList : new TreeMap<Integer, ScaledItem>();
			itemsByKey = items;
			itemMap = items;
			for (ScaledItem item : items.values()) {
				item.setItemField(this);
			}
		}
		itemsLoaded = true;
		invalidate();
	}

	/**
	 * Largest key in use, -1 for an empty field; a new item gets getMaxKey() + 1.
	 */
	public int getMaxKey() {
		synchronized (itemLock) {
			int max = -1;
			if (itemsByKey != null && !itemsByKey.isEmpty()) {
				max = itemsByKey.lastKey();
			}
			if (items != null && items != itemsByKey && !items.isEmpty()) {
				max = Math.max(max, items.lastKey());
			}
			return max;
		}
	}

	/**
	 * Lays out the item's view so it can be drawn; widgets go to the widget host.
	 */
	public void addItemView(ScaledItem item) {
		if (item == null) {
			return;
		}
		if (item instanceof WidgetItem2) {
			attachWidgetView((WidgetItem2) item);
		} else if (item.getView() != null) {
			item.applyLayout();
		}
		postInvalidate();
	}

	/**
	 * Adds the view of the widget with this app widget id to the widget host.
	 */
	public void addWidgetView(int widgetId) {
		synchronized (itemLock) {
			for (ScaledItem item : items.values()) {
				if (item instanceof WidgetItem2 && ((WidgetItem2) item).getWidgetId() == widgetId) {
					attachWidgetView((WidgetItem2) item);
				}
			}
		}
	}

	private void attachWidgetView(final WidgetItem2 widget) {
		// Laying the widget out also gives a restored widget its host view.
		widget.applyLayout();
		final View view = widget.getView();
		if (view == null || widgetHost == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (widgetHost == null || floatItem == widget) {
					return;
				}
				if (view.getParent() != null && view.getParent() != widgetHost) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				widgetHost.placeView(view, widget);
			}
		});
	}

	private void detachWidgetView(ScaledItem item) {
		if (item instanceof WidgetItem2 && item.getView() != null && item.getView().getParent() instanceof ViewGroup) {
			final View view = item.getView();
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * Drops the item views (ghosts, widget views); the item map is kept.
	 */
	public void clearViews() {
		synchronized (itemLock) {
			for (ScaledItem item : items.values()) {
				item.clearGhost();
			}
		}
		if (widgetHost != null) {
			widgetHost.removeAllViews();
		}
		invalidate();
	}

	/**
	 * Removes invalid entries (null items, items without a size).
	 */
	protected void validateItems() {
		synchronized (itemLock) {
			ArrayList<Integer> invalid = new ArrayList<Integer>();
			for (Integer key : items.keySet()) {
				ScaledItem item = items.get(key);
				if (item == null || item.getBaseWidth() <= 0 || item.getBaseHeight() <= 0) {
					invalid.add(key);
				}
			}
			for (Integer key : invalid) {
				Logger.log("ItemField " + getFieldName(), "Dropping invalid item at " + key);
				items.remove(key);
			}
		}
	}

	/**
	 * Lays out every item view again.
	 */
	public void relayoutItems() {
		validateItems();
		synchronized (itemLock) {
			for (ScaledItem item : items.values()) {
				item.setItemField(this);
				if (item instanceof WidgetItem2) {
					attachWidgetView((WidgetItem2) item);
				} else if (item.getView() != null) {
					item.applyLayout();
				}
			}
		}
		makePositions();
	}

	/**
	 * Refreshes every item view after a restore; the field counts as restored from here on.
	 */
	public void updateItemViews() {
		synchronized (itemLock) {
			for (ScaledItem item : items.values()) {
				item.refreshLayout();
			}
		}
		itemsLoaded = true;
		itemsRestored = true;
		updateItemPositions();
		postInvalidate();
	}

	/**
	 * Computes the scroll range from the items: at least one page, up to the page of the item
	 * furthest right.
	 */
	protected void makePositions() {
		if (viewWidth <= 0) {
			return;
		}
		minX = 0;
		float right = Math.max(maxX, viewWidth);
		synchronized (itemLock) {
			for (ScaledItem item : items.values()) {
				if (item == floatItem) {
					continue;
				}
				float pageEnd = ((int) ((item.getLeft() + item.getWidth() / 2f) / viewWidth) + 1) * viewWidth;
				if (pageEnd > right) {
					right = pageEnd;
				}
			}
		}
		maxX = right;
		scrollLimit = (int) maxX;
	}

	public void removeItem(ScaledItem item) {
		removeItem(item, true);
	}

	/**
	 * Takes the item out of the field; with dropDatabase its record is deleted too.
	 */
	public void removeItem(ScaledItem item, boolean dropDatabase) {
		if (item == null) {
			return;
		}
		Logger.log("ItemField " + getFieldName(), "removeItem " + item);
		if (dropDatabase) {
			removeItemFromDb(item, true);
		}
		synchronized (itemLock) {
			removeFromMaps(item);
		}
		if (item == floatItem) {
			floatItem = null;
			endDrag();
		}
		// A float that moved on to another field must not be dropped there after its removal.
		ItemField holder = item.getItemField();
		if (holder != null && holder != this && holder.getFloatItem() == item) {
			holder.clearFloatItem();
			holder.endDrag();
		}
		detachWidgetView(item);
		item.clearGhost();
		invalidate();
	}

	/**
	 * Deletes the item's record under this field's name.
	 */
	public void removeItemFromDb(ScaledItem item, boolean permanent) {
		if (permanent && item != null && getFieldName().length() != 0) {
			DatabaseHelper.getInstance(getContext()).removeItem(item, getFieldName());
		}
	}

	private void removeFromMaps(ScaledItem item) {
		Integer key = GraphicsUtils.findKeyByValue(items, item);
		if (key != null) {
			items.remove(key);
		}
		if (itemsByKey != items) {
			key = GraphicsUtils.findKeyByValue(itemsByKey, item);
			if (key != null) {
				itemsByKey.remove(key);
			}
		}
		if (itemMap != items && itemMap != itemsByKey && itemMap != null) {
			key = GraphicsUtils.findKeyByValue(itemMap, item);
			if (key != null) {
				itemMap.remove(key);
			}
		}
	}

	/**
	 * Takes an item out of this field without touching its record (it moves to another field).
	 * With release the widget view leaves the widget host too.
	 */
	public void detachItem(ScaledItem item, boolean release) {
		if (item == null) {
			return;
		}
		synchronized (itemLock) {
			removeFromMaps(item);
		}
		if (item == floatItem) {
			floatItem = null;
		}
		// The hover target stays: FieldMoveController also detaches a drop from fields it left
		// earlier, which may be the field it is now merged in.
		if (item == heldItem || item == draggedItem) {
			ScaledItem target = hoverTarget;
			endDrag();
			hoverTarget = target;
		}
		if (release) {
			detachWidgetView(item);
		}
		invalidate();
	}

	/**
	 * Puts an item into the field under a free key: its old key when it already sits here, else
	 * getMaxKey() + 1.
	 */
	public void attachItem(ScaledItem item) {
		synchronized (itemLock) {
			Integer key = GraphicsUtils.findKeyByValue(items, item);
			if (key == null) {
				items.put(getMaxKey() + 1, item);
			}
		}
		item.setItemField(this);
		addItemView(item);
		makePositions();
		invalidate();
	}

	/**
	 * Moves an item to (x, y) in content coordinates.
	 */
	public void onItemMoved(ScaledItem item, float x, float y) {
		item.setLeft(x);
		item.setTop(y);
		if (item instanceof WidgetItem2) {
			attachWidgetView((WidgetItem2) item);
		}
		invalidate();
	}

	/**
	 * The item was dropped on this field; the base only redraws, DbItemField stores it.
	 */
	public void onItemReleased(ScaledItem item) {
		Logger.log("ItemField " + getFieldName(), "onItemReleased " + item);
		invalidate();
	}

	/**
	 * Takes the children out of a folder and puts them next to it on this field; the folder
	 * itself leaves the field. Returns the children.
	 */
	public ArrayList<ScaledItem> extractItems(FolderItem folder) {
		ArrayList<ScaledItem> extracted = new ArrayList<ScaledItem>();
		if (folder == null) {
			return extracted;
		}
		float left = folder.getLeft();
		float top = folder.getTop();
		synchronized (itemLock) {
			removeFromMaps(folder);
			int index = 0;
			for (ScaledItem child : new ArrayList<ScaledItem>(folder.getItems())) {
				float x = left + index * (child.getWidth() + itemMargin);
				if (viewWidth > 0 && x + child.getWidth() > ((int) (left / viewWidth) + 1) * viewWidth) {
					x = left;
				}
				child.setLeft(alignHorizontal(x, false));
				child.setTop(top);
				child.setFolder(null);
				child.setItemField(this);
				items.put(getMaxKey() + 1, child);
				extracted.add(child);
				index++;
			}
		}
		for (ScaledItem child : extracted) {
			addItemView(child);
		}
		invalidate();
		return extracted;
	}

	public void placeItems(FolderItem folder, ArrayList<ScaledItem> newItems) {
		placeItems(folder, newItems, null, null);
	}

	/**
	 * Puts items into a folder: a new folder at releaseRect (or at the first item) when folder is
	 * null, else the given folder. The items leave the field; FolderBuildTask stores the result.
	 */
	public void placeItems(FolderItem folder, ArrayList<ScaledItem> newItems, RectF releaseRect, Point position) {
		if (newItems == null || newItems.isEmpty()) {
			return;
		}
		float padding = newItems.get(0).getPadding();
		for (ScaledItem item : newItems) {
			boolean wasHere;
			synchronized (itemLock) {
				wasHere = GraphicsUtils.findKeyByValue(items, item) != null;
			}
			// The item becomes a child of the group, so its own position record goes; a float from
			// another field has it under the field its drag began in (the board field).
			if (item.getTimestamp() >= 0 && (wasHere || item.getItemField() == this)) {
				(wasHere ? this : activity.getFieldManager().getBoardField()).removeItemFromDb(item, true);
			}
			detachItem(item, true);
			if (item == floatItem) {
				floatItem = null;
			}
		}
		FolderBuildTask task = new FolderBuildTask(this, folder, newItems, releaseRect, padding, getFieldName());
		task.run();
		if (task.folder != null) {
			if (position != null) {
				task.folder.setPosition(position);
			}
			addItemView(task.folder);
		}
		makePositions();
		invalidate();
	}

	public void setBadgeForApp(String packageName) {
		if (packageName == null) {
			return;
		}
		if (!badgeNames.contains(packageName)) {
			badgeNames.add(packageName);
		}
		updateBadges(packageName, true);
	}

	public void clearBadgeForApp(String packageName) {
		if (packageName == null) {
			return;
		}
		badgeNames.remove(packageName);
		updateBadges(packageName, false);
	}

	private void updateBadges(final String packageName, final boolean visible) {
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (itemLock) {
					for (ScaledItem item : getAllItems()) {
						if (item instanceof FolderItem) {
							((FolderItem) item).updateItemName(packageName, visible);
						} else if (item instanceof AppItem && !(item instanceof ShortcutItem) && !(item instanceof InfoAppItem)
								&& packageName.equals(((AppItem) item).getPackageName())) {
							((AppItem) item).setBadgeVisible(visible);
						}
					}
				}
				invalidate();
			}
		});
	}

	/**
	 * Reloads the labels of the package's apps from the package manager; with reloadIcon the
	 * icons are rebuilt too.
	 */
	public void updateAppName(final String packageName, final boolean reloadIcon) {
		if (packageName == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				ArrayList<ScaledItem> all = new ArrayList<ScaledItem>();
				synchronized (itemLock) {
					for (ScaledItem item : items.values()) {
						all.add(item);
						if (item instanceof FolderItem) {
							all.addAll(((FolderItem) item).getItems());
						}
					}
				}
				PackageManager pm = getContext().getPackageManager();
				for (ScaledItem item : all) {
					if (item instanceof AppItem && !(item instanceof ShortcutItem) && !(item instanceof InfoAppItem)
							&& packageName.equals(((AppItem) item).getPackageName())) {
						AppItem app = (AppItem) item;
						try {
							CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
							if (app.getActivityName() != null && app.getActivityName().length() != 0) {
								try {
									label = pm.getActivityInfo(new android.content.ComponentName(packageName, app.getActivityName()), 0).loadLabel(pm);
								} catch (PackageManager.NameNotFoundException e) {
									Logger.log("ItemField", "No activity " + app.getActivityName());
								}
							}
							app.setLabel(label.toString());
							app.resetText();
							if (reloadIcon) {
								app.rebuildIcon();
							}
						} catch (PackageManager.NameNotFoundException e) {
							Logger.logException(e);
						}
					} else if (item instanceof FolderItem) {
						((FolderItem) item).refreshContent();
					}
				}
				invalidate();
			}
		});
	}

	/**
	 * Gives the app items the keys (drawing order) of the package order; positions stay.
	 */
	public void applyAppOrder(String[] order) {
		if (order == null) {
			return;
		}
		final ArrayList<String> packages = new ArrayList<String>();
		Collections.addAll(packages, order);
		ArrayList<ScaledItem> changed = new ArrayList<ScaledItem>();
		synchronized (itemLock) {
			ArrayList<Integer> keys = new ArrayList<Integer>();
			ArrayList<AppItem> apps = new ArrayList<AppItem>();
			for (Integer key : items.keySet()) {
				ScaledItem item = items.get(key);
				if (item instanceof AppItem && packages.contains(((AppItem) item).getPackageName())) {
					keys.add(key);
					apps.add((AppItem) item);
				}
			}
			Collections.sort(apps, new Comparator<AppItem>() {
				@Override
				public int compare(AppItem a, AppItem b) {
					return packages.indexOf(a.getPackageName()) - packages.indexOf(b.getPackageName());
				}
			});
			for (int i = 0; i < keys.size(); i++) {
				if (items.get(keys.get(i)) != apps.get(i)) {
					items.put(keys.get(i), apps.get(i));
					changed.add(apps.get(i));
				}
			}
			for (ScaledItem item : changed) {
				if (item.getTimestamp() >= 0 && getFieldName().length() != 0) {
					DatabaseHelper.getInstance(getContext()).setItemPosition(item.getTimestamp(), getFieldName(), GraphicsUtils.getItemTypeName(item),
							item.getOriginX(), item.getOriginY(), item.getScaleX(), item.getScaleY(), item.getBaseWidth(), item.getBaseHeight(),
							GraphicsUtils.findKeyByValue(items, item), null);
				}
			}
		}
		if (!changed.isEmpty()) {
			postInvalidate();
		}
	}

	/**
	 * Runs off the UI thread (FieldMoveController): reloads the icons of the listed packages.
	 */
	public void refreshApps(ArrayList packageNames) {
		if (packageNames == null) {
			return;
		}
		ArrayList<AppItem> apps = new ArrayList<AppItem>();
		synchronized (itemLock) {
			for (ScaledItem item : items.values()) {
				if (item instanceof AppItem) {
					apps.add((AppItem) item);
				} else if (item instanceof FolderItem) {
					for (ScaledItem child : ((FolderItem) item).getItems()) {
						if (child instanceof AppItem) {
							apps.add((AppItem) child);
						}
					}
				}
			}
		}
		for (AppItem app : apps) {
			if (packageNames.contains(app.getPackageName())) {
				app.refreshCacheBitmap();
			}
		}
		postInvalidate();
	}

	/**
	 * Refreshes the given items in the background, then lays them out and redraws.
	 */
	public void refreshFieldsAsync(final ArrayList<ScaledItem> updated, final Runnable onDone) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (updated != null) {
					for (ScaledItem item : updated) {
						item.setItemField(ItemField.this);
						if (item instanceof AppItem) {
							((AppItem) item).refreshCacheBitmap();
						}
					}
				}
				post(new Runnable() {
					@Override
					public void run() {
						if (updated != null) {
							for (ScaledItem item : updated) {
								addItemView(item);
							}
						}
						invalidate();
						if (onDone != null) {
							onDone.run();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Hands an intent (a drop of content while an item floats) to the app under the float, or
	 * to the floating app itself; not to the app it came from.
	 */
	public void dispatchIntent(Intent intent, String fromPackage) {
		ScaledItem target = hoverTarget instanceof AppItem ? hoverTarget : floatItem;
		if (intent == null || !(target instanceof AppItem) || target instanceof InfoAppItem) {
			return;
		}
		String pkg = ((AppItem) target).getPackageName();
		if (pkg == null || pkg.equals(fromPackage)) {
			return;
		}
		Intent delivered = new Intent(intent);
		delivered.setPackage(pkg);
		delivered.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(delivered);
		} catch (ActivityNotFoundException e) {
			Logger.logException(e);
		}
	}

	/**
	 * Adds a widget dropped from the widget drawer at the screen point (x, y). An unbound id first
	 * asks the user for the bind permission (the activity places the widget once it is granted);
	 * a widget with a configure activity is placed and gets that activity started.
	 */
	public void addWidget(int x, int y, float width, float height, AppWidgetProviderInfo info, int appWidgetId) {
		Context context = getContext();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager.getAppWidgetInfo(appWidgetId) == null && info != null) {
			Intent bind = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
			bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
			startForResult(bind, MainActivity.REQUEST_BIND_WIDGET);
			return;
		}
		if (info != null && info.configure != null) {
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			configure.setComponent(info.configure);
			configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startForResult(configure, MainActivity.REQUEST_CONFIGURE_WIDGET);
		}
		AppWidgetHostView view = WidgetHostHolder.getInstance().getHost(context).createView(context, appWidgetId, info);
		float left = alignHorizontal(x - getViewX() + scrollDX - width / 2f, false);
		float top = alignVertical(y - getViewY() + scrollDY - height / 2f, false);
		onWidgetAdded(getMaxKey() + 1, view, info, new PointF(left, top), width, height, appWidgetId);
	}

	private void startForResult(Intent intent, int requestCode) {
		try {
			if (activity != null) {
				activity.startActivityForResult(intent, requestCode);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
		} catch (RuntimeException e) {
			Logger.logException(e);
		}
	}

	/**
	 * A widget view was created for this field: the widget item is stored under uniqueKey at
	 * itemTopLeft (content coordinates). Returns the key.
	 */
	public Integer onWidgetAdded(int uniqueKey, AppWidgetHostView view, AppWidgetProviderInfo info, PointF itemTopLeft) {
		float width = LauncherDefaults.iconWidth;
		float height = LauncherDefaults.iconHeight;
		if (info != null) {
			width = Math.max(width, info.minWidth);
			height = Math.max(height, info.minHeight);
		}
		return onWidgetAdded(uniqueKey, view, info, itemTopLeft, width, height, view != null ? view.getAppWidgetId() : -1);
	}

	private Integer onWidgetAdded(int uniqueKey, AppWidgetHostView view, AppWidgetProviderInfo info, PointF itemTopLeft, float width, float height, int appWidgetId) {
		WidgetItem2 widget = new WidgetItem2(getContext(), -1, itemTopLeft.x, itemTopLeft.y, width, height, appWidgetId, info);
		if (view != null) {
			widget.setView2(view);
		}
		widget.setItemField(this);
		synchronized (itemLock) {
			if (items.containsKey(uniqueKey)) {
				uniqueKey = getMaxKey() + 1;
			}
			items.put(uniqueKey, widget);
		}
		addItemView(widget);
		makePositions();
		onItemReleased(widget);
		invalidate();
		return uniqueKey;
	}

	/**
	 * Adds an activity shortcut dropped from the widget drawer: the shortcut's creator activity
	 * is started; its result comes back to the activity, which places it at the catcher point.
	 */
	public void addShortcut(int x, int y, float width, float height, ResolveInfo info) {
		if (info == null || info.activityInfo == null || activity == null) {
			return;
		}
		Logger.log("ItemField " + getFieldName(), "addShortcut at " + x + "x" + y + " size " + width + "x" + height);
		ShortcutResolver.getInstance(getContext()).startShortcutPicker(activity, info.activityInfo.packageName, info.activityInfo.name);
	}

	// ---------------------------------------------------------------- badges and labels

	public Drawable getBadgeBitmap() {
		// Rebuilt when the badge colour was changed (badge dialog).
		int tone = ResourceHelper.getColor2("badge_toning_color");
		if (badgeDrawable == null || tone != badgeTone) {
			badgeTone = tone;
			Drawable source = ResourceHelper.getDrawable2("notif_badge");
			if (source instanceof BitmapDrawable && ((BitmapDrawable) source).getBitmap() != null) {
				Bitmap colored = GraphicsUtils.recolorBitmap(((BitmapDrawable) source).getBitmap(),
						ResourceHelper.getColor2("badge_source_color"), tone);
				badgeDrawable = colored != null ? new BitmapDrawable(getResources(), colored) : source;
			} else {
				badgeDrawable = source;
			}
		}
		if (badgeDrawable == null) {
			return null;
		}
		return badgeDrawable.getConstantState() != null ? badgeDrawable.getConstantState().newDrawable() : badgeDrawable;
	}

	public float getBadgeSize() {
		return ResourceHelper.getDimension2("badge_size");
	}

	/**
	 * Whether labels on this field are shown and fitted (the icon-text setting of the field).
	 */
	public boolean getAutoSize() {
		String key;
		String name = getFieldName();
		if (name.equals("worktable")) {
			key = "pref_show_icon_text_table";
		} else if (name.equals("top_dock")) {
			key = "pref_show_icon_text_top_bar";
		} else if (name.equals("bottom_dock")) {
			key = "pref_show_icon_text_bottom_bar";
		} else if (name.equals("panel")) {
			key = "pref_show_icon_text_panel";
		} else {
			key = "pref_show_icon_text_side_bar";
		}
		return PrefStore.getInstance(getContext()).getBoolean(key, true);
	}

	// ---------------------------------------------------------------- geometry

	public ItemFieldContainer getContainer() {
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent instanceof ItemFieldContainer) {
				return (ItemFieldContainer) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public int getViewX() {
		if (dimensionsSet) {
			return viewX;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		return location[0];
	}

	public int getViewY() {
		if (dimensionsSet) {
			return viewY;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		return (int) GraphicsUtils.adjustForStatusBar(location[1]);
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	/**
	 * Sets the field's screen rectangle (FieldMoveController trims overlapping fields with it).
	 */
	public void setDimensions(int x, int y, int width, int height) {
		int oldWidth = viewWidth;
		int oldHeight = viewHeight;
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
		fieldHeight = height;
		dimensionsSet = true;
		if (oldWidth != width || oldHeight != height) {
			onFieldSizeChanged(width, height, oldWidth, oldHeight);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A rectangle given by setDimensions (possibly trimmed by overlapping fields) wins over
		// the layout size.
		if (!dimensionsSet) {
			viewWidth = w;
			viewHeight = h;
			fieldHeight = h;
		}
		if (panelWidth == 0) {
			panelWidth = w;
		}
		if (panelHeight == 0) {
			panelHeight = h;
		}
		if (cellSize == 0) {
			cellSize = Math.min(w, LauncherDefaults.sidebarWidth);
		}
		if (maxX < viewWidth) {
			maxX = viewWidth;
		}
		onFieldSizeChanged(viewWidth, viewHeight, oldw, oldh);
		if (viewWidth > 0 && viewHeight > 0 && !ready) {
			ready = true;
			onPresetsLoaded();
		}
	}

	/**
	 * The field's size changed: the grid, the range and the free placement zone follow.
	 */
	public void onFieldSizeChanged(int w, int h, int oldw, int oldh) {
		updateGridStep();
		makePositions();
		updatePlacementFreeZone();
	}

	/**
	 * The field became ready or its presets were loaded; the preset list follows the field.
	 */
	public void onPresetsLoaded() {
		Logger.log("ItemField " + getFieldName(), "presets ready");
		updatePlacementFreeZone();
		postInvalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		if (overlay == null && activity != null) {
			overlay = activity.getItemFieldEditor();
		}
		post(new Runnable() {
			@Override
			public void run() {
				createWidgetHost();
				// A restore that finished before the field was attached is reported now.
				if (itemsRestored && ItemField.this instanceof DbItemField) {
					((DbItemField) ItemField.this).onItemsRestored();
				}
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		if (flingAnimator != null) {
			flingAnimator.cancel();
			flingAnimator = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Puts a widget host layout over the field, in the same parent, so live widget views stay
	 * attached to the window.
	 */
	private void createWidgetHost() {
		if (widgetHost != null || !(getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup parent = (ViewGroup) getParent();
		widgetHost = new WidgetHostLayout(getContext(), this);
		ViewGroup.LayoutParams lp = getLayoutParams();
		int index = parent.indexOfChild(this);
		if (lp != null) {
			parent.addView(widgetHost, index + 1, copyLayoutParams(lp));
		} else {
			parent.addView(widgetHost, index + 1);
		}
		contentContainer = widgetHost;
		widgetLayout = widgetHost;
		if (editorMode != 0) {
			widgetHost.enterEditMode();
		}
		relayoutItems();
		updateItemPositions();
	}

	private static ViewGroup.LayoutParams copyLayoutParams(ViewGroup.LayoutParams lp) {
		if (lp instanceof android.widget.RelativeLayout.LayoutParams) {
			return new android.widget.RelativeLayout.LayoutParams((android.widget.RelativeLayout.LayoutParams) lp);
		}
		if (lp instanceof FrameLayout.LayoutParams) {
			return new FrameLayout.LayoutParams((FrameLayout.LayoutParams) lp);
		}
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			return new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) lp);
		}
		return new ViewGroup.LayoutParams(lp);
	}

	/**
	 * Grid point (screen coordinates) of a content position.
	 */
	public Point getPositionAt(float x, float y) {
		return new Point((int) (snapToGridX(x - scrollDX, false) + getViewX()), (int) (snapToGridY(y - scrollDY, false) + getViewY()));
	}

	/**
	 * Shows or hides the live widget views; hidden widgets are drawn by the field itself.
	 */
	public void setWidgetVisible(boolean visible) {
		if (widgetHost != null) {
			widgetHost.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
		invalidate();
	}

	/**
	 * Before the editor shows the field: floats go back, presses and the context menu close.
	 */
	public void prepareEditMode() {
		if (floatItem != null) {
			stopFloat();
		}
		closeContextMenu();
		pressedItem = null;
		touchedItem = null;
		cancelScroll();
	}

	/**
	 * Nothing is drawn until the field has a size.
	 */
	public boolean isDrawLocked() {
		return viewWidth <= 0 || viewHeight <= 0;
	}

	public boolean isGridVisible() {
		return editorMode == 0 && settings != null && settings.isGridShown();
	}

	/**
	 * Stops a running fling or scroll animation; a field between pages goes to the nearest one.
	 */
	public void cancelScroll() {
		if (flingAnimator != null) {
			flingAnimator.cancel();
			flingAnimator = null;
		}
		dismissWrap();
	}

	public boolean isOverlayField() {
		return !"worktable".equals(getFieldName());
	}

	/**
	 * The field takes drops while it is shown on screen with a size.
	 */
	public boolean isFieldActive() {
		return isShown() && viewWidth > 0 && getViewHeight() > 0 && getGlobalVisibleRect(new Rect());
	}

	public boolean isEditMode() {
		return editorMode != 0;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		if (!editable && floatItem != null) {
			stopFloat();
		}
	}

	public float getSideBarWidth() {
		boolean shown = activity != null ? activity.isRightBarEnabled()
				: PrefStore.getInstance(getContext()).getBoolean("pref_rgt_bar_state", true);
		return shown ? LauncherDefaults.sidebarWidth : 0;
	}

	// ---------------------------------------------------------------- grid and placement

	private String gridPrefKey() {
		return "pref_snap_grid_cell" + getFieldName();
	}

	public int getSnapGridDp() {
		if (snapGridDp == 0) {
			float stored = PrefStore.getInstance(getContext()).getFloat(gridPrefKey(), -1);
			snapGridDp = stored > 0 && LauncherDefaults.averageRatio > 0 ? Math.round(stored * LauncherDefaults.averageRatio) : 10;
			updateGridStep();
		}
		return snapGridDp;
	}

	/**
	 * Sets the snap grid (dp) and stores it the way LayoutDefaulter does (dp / averageRatio).
	 */
	public void setSnapGridDp(int dp) {
		snapGridDp = Math.max(1, dp);
		if (LauncherDefaults.averageRatio > 0) {
			PrefStore.getInstance(getContext()).putFloat(gridPrefKey(), snapGridDp / LauncherDefaults.averageRatio).apply();
		}
		updateGridStep();
		invalidate();
	}

	public float getSnapGridPx() {
		getSnapGridDp();
		return gridStep;
	}

	private void updateGridStep() {
		int dp = snapGridDp > 0 ? snapGridDp : 10;
		gridStep = Math.max(1f, GraphicsUtils.dpToPx(dp, getContext()));
		gridCell = gridStep;
		gridSize = gridStep;
	}

	private float gridRest(float size) {
		return (size - ((int) (size / gridStep)) * gridStep) / 2f;
	}

	/**
	 * Snaps a field x to the drawn grid lines; with force the result stays inside the field.
	 */
	public float snapToGridX(float x, boolean force) {
		getSnapGridDp();
		float rest = gridRest(viewWidth);
		float result = rest + Math.round((x - rest) / gridStep) * gridStep;
		if (force) {
			result = Math.max(0, Math.min(viewWidth, result));
		}
		return result;
	}

	public float snapToGridY(float y, boolean force) {
		getSnapGridDp();
		float rest = gridRest(viewHeight);
		float result = rest + Math.round((y - rest) / gridStep) * gridStep;
		if (force) {
			result = Math.max(0, Math.min(viewHeight, result));
		}
		return result;
	}

	/**
	 * A distance in px rounded to whole grid steps.
	 */
	public float toGridX(float dx) {
		return Math.round(dx / getSnapGridPx()) * gridStep;
	}

	public float toGridY(float dy) {
		return Math.round(dy / getSnapGridPx()) * gridStep;
	}

	/**
	 * Aligns a free item x to the grid (no snapping while gridSize is 0).
	 */
	public float alignHorizontal(float x, boolean force) {
		if (gridSize <= 0) {
			return x;
		}
		return snapToGridX(x, force);
	}

	public float alignVertical(float y, boolean force) {
		if (gridSize <= 0) {
			return y;
		}
		return snapToGridY(y, force);
	}

	/**
	 * Top offset of the drawn grid.
	 */
	public float getGridAddY() {
		getSnapGridDp();
		return gridRest(panelHeight > 0 ? panelHeight : viewHeight);
	}

	/**
	 * Vertical snap delta of an item.
	 */
	public float computeItemDelta(ScaledItem item) {
		return alignVertical(item.getTop(), false) - item.getTop();
	}

	protected float alignItem(ScaledItem item) {
		return computeItemDelta(item);
	}

	/**
	 * Block rectangle (x, y, width, height) inset by padding and kept inside the field.
	 */
	public RectF computeBounds(BlockItem block, float x, float y, float width, float height, int padding, PointF hotPoint) {
		float bottomLimit = panelHeight > 0 ? panelHeight : viewHeight;
		RectF rect = new RectF(x + padding, y + padding, x + width - padding, y + height - padding);
		if (rect.left < 0) {
			rect.offset(-rect.left, 0);
		}
		if (rect.top < 0) {
			rect.offset(0, -rect.top);
		}
		if (rect.right > viewWidth) {
			rect.offset(viewWidth - rect.right, 0);
		}
		if (rect.bottom > bottomLimit) {
			rect.offset(0, bottomLimit - rect.bottom);
		}
		if (hotPoint != null && block != null && !rect.contains(hotPoint.x, hotPoint.y)) {
			Logger.log("ItemField " + getFieldName(), "hot point " + hotPoint + " outside " + rect);
		}
		return rect;
	}

	/**
	 * Zones where nothing may be placed (null clears); the free zone is the field minus them.
	 */
	public void setPlacementRestrictZones(ArrayList<RectF> zones) {
		restrictZones = zones != null ? zones : new ArrayList<RectF>();
		updatePlacementFreeZone();
	}

	private void updatePlacementFreeZone() {
		if (viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		RectF free = new RectF(0, 0, viewWidth, viewHeight);
		for (RectF zone : new ArrayList<RectF>(restrictZones)) {
			RectF cut = RectUtils.cutByPrimaryDirection(free, new RectF(zone), null, -1);
			if (cut != null && cut.width() > 0 && cut.height() > 0) {
				free = cut;
			}
		}
		placementFreeZone = free;
	}

	public RectF getPlacementFreeZone() {
		if (placementFreeZone == null) {
			updatePlacementFreeZone();
		}
		if (placementFreeZone == null) {
			return new RectF(0, 0, Math.max(viewWidth, LauncherDefaults.screenWidth), Math.max(viewHeight, LauncherDefaults.screenHeight));
		}
		return new RectF(placementFreeZone);
	}

	// ---------------------------------------------------------------- hit tests and highlights

	/**
	 * Item under a screen point (the float excluded), topmost first.
	 */
	public ScaledItem getItemAt(int x, int y) {
		float cx = x - getViewX() + scrollDX;
		float cy = y - getViewY() + scrollDY;
		synchronized (itemLock) {
			ArrayList<ScaledItem> list = new ArrayList<ScaledItem>(items.values());
			for (int i = list.size() - 1; i >= 0; i--) {
				ScaledItem item = list.get(i);
				if (item == floatItem) {
					continue;
				}
				if (contains(item, cx, cy) || (isWrapAround() && (contains(item, cx + (maxX - minX), cy) || contains(item, cx - (maxX - minX), cy)))) {
					return item;
				}
			}
		}
		return null;
	}

	private boolean contains(ScaledItem item, float x, float y) {
		return x >= item.getLeft() && x < item.getLeft() + item.getWidth() && y >= item.getTop() && y < item.getTop() + item.getHeight();
	}

	/**
	 * Rectangles of the items on the page that starts at content x = left, page coordinates.
	 */
	public ArrayList<Rect> getPageItems(int left) {
		ArrayList<Rect> result = new ArrayList<Rect>();
		if (viewWidth <= 0) {
			return result;
		}
		int pageStart = (int) Math.floor((float) left / viewWidth) * viewWidth;
		synchronized (itemLock) {
			for (ScaledItem item : items.values()) {
				if (item == floatItem) {
					continue;
				}
				float centerX = item.getLeft() + item.getWidth() / 2f;
				if (centerX >= pageStart && centerX < pageStart + viewWidth) {
					result.add(new Rect((int) (item.getLeft() - pageStart), (int) item.getTop(),
							(int) (item.getLeft() - pageStart + item.getWidth()), (int) (item.getTop() + item.getHeight())));
				}
			}
		}
		return result;
	}

	/**
	 * Occupied cells to leave unmarked when the preset at scroll x is drawn.
	 */
	public ArrayList<Rect> getHighlightAt(int scrollX) {
		return getPageItems(scrollX);
	}

	/**
	 * Item rectangles in field coordinates plus the float's own rectangle; with symmHeight the
	 * rectangles are also mirrored into a field of that height.
	 */
	protected ArrayList<Rect> getDropRects(int symmHeight) {
		ArrayList<Rect> rects = new ArrayList<Rect>();
		synchronized (itemLock) {
			for (ScaledItem item : items.values()) {
				if (item == floatItem) {
					continue;
				}
				Rect r = new Rect((int) (item.getLeft() - scrollDX), (int) (item.getTop() - scrollDY),
						(int) (item.getLeft() - scrollDX + item.getWidth()), (int) (item.getTop() - scrollDY + item.getHeight()));
				rects.add(r);
				if (symmHeight > 0) {
					rects.add(new Rect(r.left, symmHeight - r.bottom, r.right, symmHeight - r.top));
				}
			}
		}
		if (floatItem != null) {
			rects.add(new Rect((int) floatItem.getLeft(), (int) floatItem.getTop(),
					(int) (floatItem.getLeft() + floatItem.getWidth()), (int) (floatItem.getTop() + floatItem.getHeight())));
		}
		return rects;
	}

	// ---------------------------------------------------------------- scrolling

	public float getScrollDX() {
		return scrollDX;
	}

	public void setScrollDX(int scroll) {
		scrollDX = scroll;
		updateItemPositions();
		invalidate();
	}

	public void setMaxX(int max) {
		maxX = Math.max(max, viewWidth);
		scrollLimit = (int) maxX;
		setInfiniteScroll(infiniteScroll);
		invalidate();
	}

	public boolean isInfiniteScroll() {
		return infiniteScroll && editorMode == 0;
	}

	public void setInfiniteScroll(boolean infiniteScroll) {
		this.infiniteScroll = infiniteScroll;
		invalidate();
	}

	/**
	 * Paging wraps from the last page to the first while infinite scroll is on and there are
	 * several pages.
	 */
	public boolean isWrapAround() {
		return isInfiniteScroll() && maxX - minX > viewWidth;
	}

	public boolean isDragging() {
		return dragging || floatItem != null;
	}

	public boolean isResizing() {
		return resizing;
	}

	/**
	 * Two-finger-free view scroll from TouchEventHandler: the field scrolls its content, the
	 * view itself never moves.
	 */
	@Override
	public void scrollBy(int dx, int dy) {
		scrollBy(dx, dy, false);
	}

	/**
	 * Moves the content by (dx, dy). Without wrap-around the position stays within the range plus
	 * springDistance; with it, a position a full page past an end continues at the other end.
	 */
	public void scrollBy(int dx, int dy, boolean freeMode) {
		if (floatItem != null && !freeMode) {
			return;
		}
		scrollDX += dx;
		scrollDY += dy;
		normalizeScroll();
		updateItemPositions();
		invalidate();
	}

	public void scrollToPosition(int x, int y, boolean animated) {
		scrollDX = x;
		scrollDY = y;
		normalizeScroll();
		updateItemPositions();
		if (!animated) {
			onFirstPage = viewWidth > 0 && scrollDX < viewWidth;
		}
		invalidate();
	}

	private void normalizeScroll() {
		float range = maxX - minX;
		if (isWrapAround()) {
			float old = scrollDX;
			if (scrollDX <= minX - viewWidth) {
				scrollDX += range;
			} else if (scrollDX >= maxX) {
				scrollDX -= range;
			}
			if (old != scrollDX) {
				shiftInitScroll(old, scrollDX);
			}
		} else {
			float low = minX - springDistance;
			float high = Math.max(minX, maxX - viewWidth) + springDistance;
			if (scrollDX < low) {
				scrollDX = low;
			} else if (scrollDX > high) {
				scrollDX = high;
			}
		}
		if (viewHeight > 0 && Math.abs(scrollDY) > viewHeight) {
			scrollDY = Math.signum(scrollDY) * viewHeight;
		}
	}

	/**
	 * The scroll origin moved from offset to x (wrap-around); positions kept from before move
	 * by the same amount.
	 */
	protected void shiftInitScroll(float offset, float x) {
		touchX = touchX - offset + x;
		Logger.log("ItemField " + getFieldName(), "scroll origin shifted by " + (x - offset));
	}

	/**
	 * Keeps the widget layout and the page flag in step with the scroll position.
	 */
	public void updateItemPositions() {
		if (widgetLayout != null && (widgetLayout.getScrollX() != (int) scrollDX || widgetLayout.getScrollY() != (int) scrollDY)) {
			widgetLayout.scrollTo((int) scrollDX, (int) scrollDY);
		}
		onFirstPage = viewWidth > 0 && scrollDX < viewWidth;
	}

	/**
	 * Animated scroll: direction 1 left, 2 right, 3 up, 4 down, by distance px, then onEnd. With
	 * programmatic the steps skip the gesture handling of subclasses.
	 */
	public void animateScroll(final int direction, final float distance, final Runnable onEnd, final boolean programmatic) {
		final float startX = scrollDX;
		final float startY = scrollDY;
		ValueAnimator animator = ValueAnimator.ofFloat(0f, distance);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				float x = startX;
				float y = startY;
				if (direction == 1) {
					x = startX - value;
				} else if (direction == 2) {
					x = startX + value;
				} else if (direction == 3) {
					y = startY - value;
				} else if (direction == 4) {
					y = startY + value;
				}
				boolean old = programmaticScroll;
				programmaticScroll = programmatic;
				scrollToPosition((int) x, (int) y, true);
				programmaticScroll = old;
				if (value == distance && onEnd != null) {
					onEnd.run();
				}
			}
		});
		animator.start();
	}

	/**
	 * Page animation hook: direction 1 one page left, 2 one page right.
	 */
	protected void animateToPage(int direction) {
		animateScroll(direction, viewWidth, null, true);
	}

	public void onFling(int x, int y, float velocityX, float velocityY, FlingListener listener) {
		fling(x, y, velocityX, velocityY, listener);
	}

	/**
	 * Decelerating fling: every frame the step (velocity * frame time) goes through the listener,
	 * which returns the step to apply. Velocities are px per second.
	 */
	public void fling(int dx, int dy, float velocityX, float velocityY, final FlingListener listener) {
		if (flingAnimator != null) {
			flingAnimator.cancel();
		}
		final boolean horizontal = velocityX != 0 || dy == 0;
		final float velocity = horizontal ? velocityX : velocityY;
		if (velocity == 0) {
			onFlingEnd();
			return;
		}
		final long duration = (long) Math.min(1000, Math.max(200, Math.abs(velocity) / 4f));
		final ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			long lastTime = -1;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (flingAnimator != animator) {
					return;
				}
				long time = animation.getCurrentPlayTime();
				float elapsed = lastTime < 0 ? 16f : Math.max(1, time - lastTime);
				lastTime = time;
				float current = velocity * (Float) animation.getAnimatedValue();
				float step = current * elapsed / 1000f;
				float applied = listener != null ? listener.onFlingStep(step, step) : step;
				// Fling steps are no finger moves: subclasses skip their gesture handling for them.
				boolean old = programmaticScroll;
				programmaticScroll = true;
				if (horizontal) {
					scrollBy((int) applied, 0, true);
				} else {
					scrollBy(0, (int) applied, true);
				}
				programmaticScroll = old;
				if ((applied == 0 && step != 0) || (Float) animation.getAnimatedValue() == 0f) {
					flingAnimator = null;
					animation.cancel();
					onFlingEnd();
				}
			}
		});
		flingAnimator = animator;
		animator.start();
	}

	/**
	 * The fling has ended; the content settles.
	 */
	protected void onFlingEnd() {
		updateItemPositions();
		invalidate();
	}

	/**
	 * Hook for paging fields: direction 0 (or a multiple of 500) ends a pending wrap.
	 */
	public void prepareWrap(int direction) {
		if (direction % 500 == 0) {
			dismissWrap();
		}
	}

	/**
	 * Ends a pending wrap: a field left between pages goes to the nearest page.
	 */
	public void dismissWrap() {
		if (viewWidth > 0 && scrollDX % viewWidth != 0 && floatItem == null) {
			float target = Math.round(scrollDX / viewWidth) * viewWidth;
			animateScroll(target > scrollDX ? 2 : 1, Math.abs(target - scrollDX), null, true);
		}
	}

	/**
	 * Edge paging while a float is dragged: 0 none, 1 left, 2 right.
	 */
	public void setWrap(int direction) {
		if (direction != wrapDirection) {
			wrapDirection = direction;
			prepareWrap(direction);
		}
	}

	// ---------------------------------------------------------------- drawing

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		offsetX = getTranslationX();
		offsetY = getTranslationY();
		ArrayList<ScaledItem> list;
		synchronized (itemLock) {
			if (items == null) {
				return;
			}
			list = new ArrayList<ScaledItem>(items.values());
		}
		float range = maxX - minX;
		for (ScaledItem item : list) {
			if (item == floatItem || item.getView() == null) {
				continue;
			}
			if (item instanceof WidgetItem2 && widgetHost != null && widgetHost.getVisibility() == View.VISIBLE && item.getView().getParent() == widgetHost) {
				continue;
			}
			drawItem(canvas, item, item.getLeft() - scrollDX, item.getTop() - scrollDY);
			if (isWrapAround()) {
				drawItem(canvas, item, item.getLeft() - scrollDX + range, item.getTop() - scrollDY);
				drawItem(canvas, item, item.getLeft() - scrollDX - range, item.getTop() - scrollDY);
			}
		}
	}

	private void drawItem(Canvas canvas, ScaledItem item, float x, float y) {
		// Tested against the current clip and matrix, so items of neighbour pages drawn by a scaled
		// editor canvas are kept.
		if (canvas.quickReject(x, y, x + item.getWidth(), y + item.getHeight(), Canvas.EdgeType.AA)) {
			return;
		}
		canvas.save();
		canvas.translate(x, y);
		try {
			item.drawView(canvas);
		} catch (RuntimeException e) {
			Logger.logException(e);
		}
		canvas.restore();
	}

	// ---------------------------------------------------------------- touch

	public void onTouchCoordinates(int x, int y) {
		touchX = x;
		touchY = y;
		onTouchStart(x, y);
	}

	/**
	 * Start of a gesture at a screen point: the item under the finger is remembered; a widget
	 * there is bound to the gesture.
	 */
	public void onTouchStart(int x, int y) {
		programmaticScroll = false;
		if (flingAnimator != null) {
			flingAnimator.cancel();
			flingAnimator = null;
		}
		if (floatItem == null) {
			floatReleasePending = false;
		}
		touchedItem = getItemAt(x, y);
		touchOnWidget = touchedItem instanceof WidgetItem2;
		pressedItem = touchedItem;
		if (touchedItem instanceof WidgetItem2) {
			bindItem((WidgetItem2) touchedItem, x, y);
		}
	}

	/**
	 * The gesture started on a widget.
	 */
	protected void bindItem(WidgetItem2 widget, int screenX, int screenY) {
		touchedItem = widget;
		touchOnWidget = true;
		Logger.log("ItemField " + getFieldName(), "touch on widget " + widget.getWidgetId() + " at " + screenX + "x" + screenY);
	}

	/**
	 * The finger moved: a press further than the touch slop is cancelled.
	 */
	public void onTouchMove(int x, int y) {
		if (pressedItem != null && (Math.abs(x - touchX) > LauncherDefaults.edgeNarrowA || Math.abs(y - touchY) > LauncherDefaults.edgeNarrowA)) {
			pressedItem = null;
		}
	}

	public void onSwipeMove(float x, float y, float rawX, float rawY) {
		onTouchMove((int) rawX, (int) rawY);
	}

	public void onTap(int x, int y) {
		onTapped(x, y);
	}

	/**
	 * Launches the app or opens the folder under the finger; true when something was hit.
	 */
	public boolean onTapped(int x, int y) {
		if (editorMode != 0) {
			return false;
		}
		ScaledItem item = getItemAt(x, y);
		if (item instanceof AppItem) {
			((AppItem) item).launch();
			return true;
		}
		if (item instanceof FolderItem) {
			openFolder((FolderItem) item, x, y);
			return true;
		}
		return false;
	}

	private void openFolder(FolderItem folder, int x, int y) {
		FolderContentLayout layout = findInTree(getRootView(), FolderContentLayout.class);
		if (layout != null) {
			folder.setContentLayout(layout);
			layout.showFolderContentBy(folder, x, y);
		} else {
			Logger.log("ItemField " + getFieldName(), "No folder content layout to open " + folder.getTitle());
		}
	}

	private static <T> T findInTree(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = findInTree(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Long press: the item under the finger is lifted into a float.
	 */
	public void onLongPress(int x, int y) {
		if (!editable || editorMode != 0 || floatItem != null) {
			return;
		}
		ScaledItem item = getItemAt(x, y);
		if (item == null) {
			return;
		}
		floatStartLeft = item.getLeft();
		floatStartTop = item.getTop();
		float shownLeft = item.getLeft() - scrollDX;
		// With wrap-around the item may be shown one range to the left or right of its position.
		if (isWrapAround() && shownLeft + item.getWidth() < 0) {
			shownLeft += maxX - minX;
		} else if (isWrapAround() && shownLeft > viewWidth) {
			shownLeft -= maxX - minX;
		}
		item.setLeft(shownLeft + getViewX());
		item.setTop(item.getTop() - scrollDY + getViewY());
		item.setPosition(new Point(x, y));
		item.setItemField(this);
		floatItem = item;
		heldItem = item;
		draggedItem = item;
		floating = true;
		floatMoved = false;
		floatReleasePending = false;
		fingerOffsetPending = true;
		dragState = 1;
		longTouchDX = x - item.getLeft();
		longTouchDY = y - item.getTop();
		floatOffsetX = longTouchDX;
		floatOffsetY = longTouchDY;
		lastDragPoint = new Point(x, y);
		detachWidgetView(item);
		onLongTouch();
		if (moveListener != null) {
			moveListener.itemFloated(item, (int) floatOffsetX, (int) floatOffsetY, null);
		}
		invalidate();
	}

	/**
	 * The float was lifted: haptic feedback.
	 */
	protected void onLongTouch() {
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	}

	public void onLongMove(float x, float y, float rawX, float rawY) {
		float dx = lastDragPoint != null ? rawX - lastDragPoint.x : 0;
		float dy = lastDragPoint != null ? rawY - lastDragPoint.y : 0;
		lastDragPoint = new Point((int) rawX, (int) rawY);
		touchX = rawX;
		touchY = rawY;
		onDragMoved(rawX, rawY, dx, dy);
	}

	/**
	 * The float follows the finger (screen coordinates).
	 */
	public void onDragMoved(float screenX, float screenY, float moveX, float moveY) {
		if (floatItem == null) {
			return;
		}
		if (moveX != 0 || moveY != 0) {
			floatMoved = true;
			dragState = 2;
		}
		// The hover target is found first: while it is set the float is not held in a cell.
		updateHover(new Point((int) screenX, (int) screenY));
		// A preset cell (BlockHoldingItemField.moveFloatTo) reads the finger from the float's position.
		floatItem.setPosition(new Point((int) screenX, (int) screenY));
		moveFloatTo(screenX - floatOffsetX, screenY - floatOffsetY, new Point((int) screenX, (int) screenY));
		if (moveListener != null && floatItem != null) {
			moveListener.itemUpdated(floatItem, (int) screenX, (int) screenY, (int) moveX, (int) moveY, false);
		}
	}

	protected void moveFloatTo(float x, float y, Point rawPosition) {
		moveFloatDefault(x, y, false, rawPosition);
	}

	/**
	 * Free float move: the float's top left goes to (x, y), its pointer to rawPosition.
	 */
	public void moveFloatDefault(float x, float y, boolean pending, Point rawPosition) {
		if (floatItem == null || rawPosition == null) {
			return;
		}
		floatItem.setPosition(new Point(rawPosition));
		floatFree = true;
		if (!pending || floatItem.getLeft() != x || floatItem.getTop() != y) {
			floatItem.setLeft(x);
			floatItem.setTop(y);
		}
		if (floatMoveListener != null) {
			floatMoveListener.onFloatMoved(floatItem, getViewX(), getViewY(), rawPosition.x, rawPosition.y, dragState);
		}
		invalidate();
	}

	/**
	 * The app or folder under the pointer becomes the hover target for a folder merge.
	 */
	private void updateHover(Point rawPosition) {
		ScaledItem under = null;
		if (floatItem instanceof AppItem && !(floatItem instanceof InfoAppItem)) {
			under = getItemAt(rawPosition.x, rawPosition.y);
			if (!(under instanceof FolderItem) && !(under instanceof AppItem) || under instanceof InfoAppItem) {
				under = null;
			} else {
				// Only the middle half of the icon merges; near its edges the float is placed.
				float cx = rawPosition.x - getViewX() + scrollDX - (under.getLeft() + under.getWidth() / 2f);
				float cy = rawPosition.y - getViewY() + scrollDY - (under.getTop() + under.getHeight() / 2f);
				if (Math.abs(cx) > under.getWidth() / 4f || Math.abs(cy) > under.getHeight() / 4f) {
					under = null;
				}
			}
		}
		if (under != hoverTarget) {
			setHoverHighlight(hoverTarget, false);
			hoverTarget = under;
			setHoverHighlight(hoverTarget, true);
			invalidate();
		}
	}

	private void setHoverHighlight(ScaledItem item, boolean highlighted) {
		if (item instanceof MaskedIconItem) {
			((MaskedIconItem) item).setHighlighted(highlighted);
		}
	}

	public void resetHover() {
		setHoverHighlight(hoverTarget, false);
		hoverTarget = null;
		wrapDirection = 0;
		invalidate();
	}

	/**
	 * Redraws the float after its size or padding changed.
	 */
	public void refreshFloat() {
		floatFree = false;
		if (floatItem != null) {
			floatItem.applyLayout();
		}
		postInvalidate();
	}

	/**
	 * The float leaves a preset cell: it follows the finger again with its grip offsets.
	 */
	public void releaseFloatHold() {
		if (floatItem != null && floatItem.getPosition() != null) {
			floatItem.setLeft(floatItem.getPosition().x - floatOffsetX);
			floatItem.setTop(floatItem.getPosition().y - floatOffsetY);
			refreshFloat();
		}
	}

	public void onLongRelease(float x, float y) {
		if (floatItem == null) {
			return;
		}
		float dx = lastDragPoint != null ? x - lastDragPoint.x : 0;
		float dy = lastDragPoint != null ? y - lastDragPoint.y : 0;
		onDragEnd(x, y, dx, dy);
		releaseFloat();
	}

	/**
	 * Last move of a drag.
	 */
	public void onDragEnd(float screenX, float screenY, float moveX, float moveY) {
		if (floatItem == null) {
			return;
		}
		moveFloatTo(screenX - floatOffsetX, screenY - floatOffsetY, new Point((int) screenX, (int) screenY));
		dragState = 3;
	}

	private void releaseFloat() {
		if (floatItem == null || floatReleasePending) {
			return;
		}
		floatReleasePending = true;
		final ScaledItem item = floatItem;
		if (!floatMoved && editorMode == 0) {
			showContextMenu(item);
		}
		if (moveListener != null) {
			moveListener.fingerReleased(item);
			// The float layer ends the move with finishItemMove after its return animation; if it
			// never does (no float layer item), the float is put down here.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (floatItem == item && floatReleasePending) {
						Logger.log("ItemField " + getFieldName(), "float not finished by the float layer, dropping it");
						finishFloat();
					}
				}
			}, 2000);
		} else {
			finishItemMove();
		}
	}

	/**
	 * Finger up. A float still held (no long release came) is released here.
	 */
	public void onRelease(float x, float y) {
		if (floatItem != null && !floatReleasePending) {
			releaseFloat();
		}
		pressedItem = null;
		touchedItem = null;
		touchOnWidget = false;
		lastDragPoint = null;
		if (floatItem == null) {
			heldItem = null;
		}
	}

	/**
	 * Puts the float down at its position in this field; true when it was placed here.
	 */
	public boolean onTouchDown(float x, float y) {
		ScaledItem item = draggedItem;
		if (item == null) {
			return false;
		}
		if (hoverTarget != null && hoverTarget != item && item instanceof AppItem) {
			ScaledItem target = hoverTarget;
			setHoverHighlight(target, false);
			hoverTarget = null;
			ArrayList<ScaledItem> merged = new ArrayList<ScaledItem>();
			if (target instanceof FolderItem) {
				merged.add(item);
				placeItems((FolderItem) target, merged);
			} else {
				merged.add(target);
				merged.add(item);
				item.setLeft(target.getLeft());
				item.setTop(target.getTop());
				placeItems(null, merged, new RectF(target.getLeft(), target.getTop(),
						target.getLeft() + LauncherDefaults.folderImageWidth, target.getTop() + LauncherDefaults.folderImageHeight), target.getPosition());
			}
			commitItem(item, false);
			return false;
		}
		placeItemAt(item, longTouchDX, longTouchDY);
		return true;
	}

	/**
	 * Places a released float (screen coordinates) into the field: back to content
	 * coordinates, aligned, attached and saved. x/y is the finger offset inside the item.
	 */
	public void placeItemAt(ScaledItem item, float x, float y) {
		float left = item.getLeft() - getViewX() + scrollDX;
		float top = item.getTop() - getViewY() + scrollDY;
		if (isWrapAround() && left + item.getWidth() / 2f < minX) {
			left += maxX - minX;
		} else if (isWrapAround() && left + item.getWidth() / 2f >= maxX) {
			left -= maxX - minX;
		}
		if (left < minX - viewWidth || left > maxX + viewWidth) {
			left = floatStartLeft;
		}
		RectF free = getPlacementFreeZone();
		float pageStart = viewWidth > 0 ? (float) Math.floor((left + item.getWidth() / 2f) / viewWidth) * viewWidth : 0;
		if (top < free.top) {
			top = free.top;
		}
		if (top + item.getHeight() > free.bottom && free.bottom - item.getHeight() >= free.top) {
			top = free.bottom - item.getHeight();
		}
		if (left - pageStart < free.left) {
			left = pageStart + free.left;
		}
		if (left - pageStart + item.getWidth() > free.right && free.right - item.getWidth() >= free.left) {
			left = pageStart + free.right - item.getWidth();
		}
		if (floatItem == item) {
			floatItem = null;
		}
		item.setItemField(this);
		if (floatFree) {
			onItemMoved(item, alignHorizontal(left, false), top);
			item.setTop(item.getTop() + alignItem(item));
		} else {
			onItemMoved(item, left, top);
		}
		floatFree = true;
		attachItem(item);
		onItemReleased(item);
		commitItem(item, false);
	}

	/**
	 * The drag of this item is over.
	 */
	public void commitItem(ScaledItem item, boolean keepFloat) {
		if (item != null && item == draggedItem) {
			draggedItem = null;
		}
		if (!keepFloat) {
			if (item == floatItem) {
				floatItem = null;
			}
			endDrag();
		}
		invalidate();
	}

	/**
	 * An item leaves this field after a move: drag state and ghost go.
	 */
	public void releaseItem(ScaledItem item, boolean keepRecord) {
		if (item == null) {
			return;
		}
		if (item == heldItem || item == draggedItem || item == touchedItem || item == pressedItem) {
			endDrag();
			touchedItem = null;
			pressedItem = null;
		}
		if (!keepRecord) {
			item.clearGhost();
		}
		invalidate();
	}

	private void endDrag() {
		heldItem = null;
		draggedItem = null;
		dragging = false;
		floating = false;
		resizing = false;
		resizeDirection = 0;
		dragState = 0;
		floatReleasePending = false;
		setHoverHighlight(hoverTarget, false);
		hoverTarget = null;
		wrapDirection = 0;
	}

	public ScaledItem getFloatItem() {
		return floatItem;
	}

	public float getLongTouchDX() {
		return longTouchDX;
	}

	public float getLongTouchDY() {
		return longTouchDY;
	}

	/**
	 * Takes over the float of another field; dx/dy is the finger offset inside the item.
	 */
	public void acceptFloatItem(ScaledItem item, float dx, float dy) {
		floatItem = item;
		heldItem = item;
		draggedItem = item;
		floating = true;
		floatMoved = true;
		floatReleasePending = false;
		dragState = 2;
		longTouchDX = dx;
		longTouchDY = dy;
		floatOffsetX = dx;
		floatOffsetY = dy;
		floatStartLeft = scrollDX;
		floatStartTop = 0;
		item.setItemField(this);
		if (item.getPosition() != null) {
			lastDragPoint = new Point(item.getPosition());
		}
		invalidate();
	}

	/**
	 * A transfer into this field is complete: the float is placed under the finger here.
	 */
	public void finishTransfer() {
		if (floatItem != null && floatItem.getPosition() != null) {
			Point p = floatItem.getPosition();
			moveFloatTo(p.x - floatOffsetX, p.y - floatOffsetY, new Point(p));
		}
	}

	public void clearFloatItem() {
		floatItem = null;
		dragging = false;
		floating = false;
		setHoverHighlight(hoverTarget, false);
		hoverTarget = null;
		invalidate();
	}

	/**
	 * Aborts the float: the item goes back where it was lifted.
	 */
	public void stopFloat() {
		ScaledItem item = floatItem;
		if (item == null) {
			return;
		}
		floatItem = null;
		item.setLeft(floatStartLeft);
		item.setTop(floatStartTop);
		attachItem(item);
		endDrag();
		invalidate();
	}

	/**
	 * Ends the float: it is released through the move listener, which drops it on the field
	 * under it, or dropped here.
	 */
	public void finishFloat() {
		ScaledItem item = floatItem;
		if (item == null) {
			return;
		}
		Point p = item.getPosition() != null ? item.getPosition() : new Point((int) item.getLeft(), (int) item.getTop());
		boolean handled = false;
		if (moveListener != null) {
			draggedItem = item;
			handled = !moveListener.itemReleased(item, p.x, p.y);
		}
		if (!handled && floatItem == item) {
			dropItem(item);
		}
		if (floatItem == item) {
			floatItem = null;
		}
		endDrag();
		invalidate();
	}

	/**
	 * The float's return animation ended (FloatLayout): the move is finished.
	 */
	public void finishItemMove() {
		if (floatItem != null) {
			finishFloat();
		} else {
			endDrag();
			invalidate();
		}
	}

	/**
	 * A float is dropped on this field at its current position.
	 */
	public void dropItem(ScaledItem item) {
		if (item == null) {
			return;
		}
		draggedItem = item;
		if (floatItem != item) {
			floatOffsetX = item.getPosition() != null ? item.getPosition().x - item.getLeft() : longTouchDX;
			floatOffsetY = item.getPosition() != null ? item.getPosition().y - item.getTop() : longTouchDY;
			longTouchDX = floatOffsetX;
			longTouchDY = floatOffsetY;
		}
		Point p = item.getPosition() != null ? item.getPosition() : new Point((int) item.getLeft(), (int) item.getTop());
		onTouchDown(p.x, p.y);
		if (floatItem == item) {
			floatItem = null;
		}
		invalidate();
	}

	public void setOnItemMoveListener(FieldMoveListener listener) {
		moveListener = listener;
	}

	// ---------------------------------------------------------------- context menu

	private void showContextMenu(ScaledItem item) {
		if (activity == null) {
			return;
		}
		ContextMenuView menu = findInTree(getRootView(), ContextMenuView.class);
		if (menu == null) {
			return;
		}
		contextMenu = menu;
		menu.prepareItemMenu(activity, item, this);
		menu.show();
	}

	public void closeContextMenu() {
		if (contextMenu != null) {
			contextMenu.hide(null);
			contextMenu = null;
		}
	}
}

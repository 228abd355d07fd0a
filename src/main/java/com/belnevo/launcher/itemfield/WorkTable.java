/*
 * Adds page editing to a paged item field. Outside editor mode it draws the page grid and each
 * page's preset behind the items. It also reports the horizontal scroll as a percentage to a
 * listener. In editor mode it draws the table scaled down, with dimmed bands and margins, add
 * buttons in the out-of-range slots, and per-page presets. A long press lifts a page as a bitmap:
 * onLongPress sets movingRect and movingTarget and posts the creation of floatingItem. onDragMoved
 * then moves movingTarget to page starts taken from snapPositions, which onDraw refills on every
 * editor frame. onRelease reorders or removes the page, shifts the other presets and items, saves
 * them through DatabaseHelper, and clears the drag state. The home page and the table width are
 * kept in PrefStore.
 */
package com.belnevo.launcher.itemfield;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.ItemBounds;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.WidgetItem2;
import com.belnevo.launcher.itemfield.editor.FixedPositionBlock;
import com.belnevo.launcher.itemfield.editor.ItemFieldEditor;
import com.belnevo.launcher.itemfield.editor.TablePreset;
import com.belnevo.launcher.itemfield.editor.preset.PresetDialogManager;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkTable extends DiscreteSwitchingItemField {

    /**
     * Drawing scale used in editor mode, animated between 1 and LauncherDefaults.scaleFactor by
     * setSwipeCountBlocking. getScrollZone and getWorkingRect also read it to locate the scaled
     * table on screen.
     */
    protected float scaleFactor;
    /**
     * Horizontal translation applied before scaling in the editor branch of onDraw. getScrollZone
     * shifts the margins by the same amount so that hit-testing matches the drawing.
     */
    protected float scrollOffsetX;

    private ItemFieldEditor editor;
    private TableMoveListener tableMoveListener;
    private TableScrollListener tableScrollListener;

    /**
     * Time of the last horizontal scroll step. The indicator-hiding runnable in scrollBy compares
     * the current time against it.
     */
    private long lastScrollTime;
    private Handler scrollResetHandler;

    /**
     * Bounds of the page lifted by a long press. While it is non-null in editor mode, onDragMoved
     * and onRelease take their page-drag paths instead of the base item handling.
     */
    private ItemBounds floatingItem;
    /**
     * Drag offsets seen in the previous onDragMoved call, so each call moves floatingItem only by
     * the change since then. onLongPress seeds them with the press position.
     */
    private float touchDownX;
    private float touchDownY;

    /**
     * Index of the home page, persisted under "pref_table_home_page". It stays -1 until
     * makePositions reads the stored value.
     */
    private int homePage = -1;

    private int rightPadding = 0;

    private boolean scrollBlocked = false;
    /**
     * editorMode as it was when the current touch began. onRelease only treats a short tap as an
     * edge tap if the editor was already active at touch start.
     */
    private int previousEditorMode = 0;

    /**
     * Last percentage sent to the scroll listener, so unchanged values are not sent again. The
     * initial -1 lets the first real value through.
     */
    float lastScrollPercent = -1;
    /**
     * Set when a release was consumed as an edge tap, so the following onTapped skips the normal
     * tap handling. onTapped clears it again.
     */
    boolean switchedEditor = false;
    /**
     * Multiplier on the table's top offset in editor modes above 1, animated between 1 and
     * LauncherDefaults.moveFactor in setEditorMode.
     */
    private float moveFactor = 1;
    /**
     * Page nearest the view, recomputed in onDraw as (scrollDX + viewWidth/2) / viewWidth. For
     * example, with a viewWidth of 1080 and a scrollDX of 600, (600+540)/1080 truncates to page 1.
     */
    private int currentPage = 0;

    // Scaled page edges mapped to the page start they snap to while a page is dragged
    private HashMap<Float, Integer> snapPositions = new HashMap<>();

    /**
     * This listener receives onItemReleased when a page is lifted, onItemMoved on each drag step,
     * and onItemDropCheck when the page is dropped.
     */
    public void setOnTableMoveListener(TableMoveListener listener) {
        Logger.log("Methoder "+getFieldName(),"ItemField setOnItemMoveListener");
        tableMoveListener = listener;
    }

    public void setEditor(ItemFieldEditor itemFieldEditor) {
        editor = itemFieldEditor;
    }

    /**
     * Goes through setHomePage so the new index is persisted and the home indicator is refreshed.
     */
    private void incrementHomePage() {
        homePage++;
        setHomePage(homePage);
    }

    private void decrementHomePage() {
        homePage--;
        setHomePage(homePage);

    }

    /**
     * Persists the page index, then refreshes the home indicator and the onFirstPage flag through
     * cancelAnimateHandler.
     */
    public void setHomePage(int page) {
        homePage = page;
        PrefStore.getInstance(getContext()).putInt("pref_table_home_page", homePage).apply();
        cancelAnimateHandler(); }
    /**
     * Makes the page now in view the home page and lights the indicator directly. The editor set
     * through setEditor must therefore exist before this is called.
     */
    public void cancelPageAnimation() {
        homePage = currentPage;
        PrefStore.getInstance(getContext()).putInt("pref_table_home_page", homePage).apply();
        editor.setHomeIndicatorOn();
    }

    /**
     * Callbacks for a page being dragged in editor mode. Positions passed in are the view's screen
     * position from getViewX and getViewY.
     */
    public interface TableMoveListener {

        void onItemMoved(ItemBounds itemBounds, int positionX, int positionY, int moveX, int moveY);
        boolean onItemDropCheck(ItemBounds itemBounds, int positionX, int positionY);
        void onItemReleased(ItemBounds itemBounds, int positionX, int positionY);

    }

    /**
     * Rebuilds the page layout and jumps the scroll to the home page, so the new listener gets a
     * percentage right away. For example, with home page 2 and a viewWidth of 1080, scrollDX
     * becomes 2160.
     */
    public void setOnTableScroll(TableScrollListener tableScrollListener) {
        Logger.log("Methoder "+getFieldName(),"Worktable setOnTableScroll");
        this.tableScrollListener = tableScrollListener;
        makePositions();
        scrollDX = viewWidth * homePage;
        updateScrollListener();
    }

    public interface TableScrollListener {

        void onScrollPercent(float scrollPercent);

    }

    public WorkTable(Context context) {
        super(context);
        initView();
    }

    public WorkTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WorkTable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public WorkTable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Runs when currentPage changes in onDraw and when the home page is set. In editor mode it
     * shows the home indicator only while the current page equals homePage. In every mode it sets
     * onFirstPage from currentPage.
     */
    protected void cancelAnimateHandler() {
        if (editorMode != 0) {
            Logger.log("scrollDX", "pageSwitched");
            if (currentPage == homePage) {
                editor.setHomeIndicatorOn();
            } else {
                editor.setHomeIndicatorOff();
            }
        }
        if (currentPage == 0)
            onFirstPage = true;
        else
            onFirstPage = false;
    }

    public void cancelSpring() {
        Logger.log("Methoder "+getFieldName(),"Worktable onResume");
    }

    /**
     * Once the view is both attached and restored, this pushes the page count, home page and table
     * width to the activity, restores its scroll, and notifies restoredListener. The page count
     * (int)(maxX / viewWidth) truncates, so maxX is expected to be a whole number of pages.
     */
    @Override
    public void onItemsRestored() {
        super.onItemsRestored();

        if (attached && itemsRestored) {
            activity.updatePages((int) (maxX / viewWidth), homePage, (int)maxX);
            activity.setPageScroll((int) scrollDX);
            if (restoredListener != null) {
                restoredListener.onRestored();
            }
        }
    }

    private void initView() {
        Logger.log("Methoder "+getFieldName(),"Worktable init");
        prepareAppIcons(getContext());
    }

    /**
     * springDistance is only computed here while it is still 0. Infinite scroll over more than one
     * page gets a full page width; every other case gets viewWidth times
     * LauncherDefaults.springTension.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.log("Methoder "+getFieldName(),"Worktable onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (springDistance == 0) {
            if (isInfiniteScroll()) {
                if (maxX > viewWidth)
                    springDistance = viewWidth;
                else
                    springDistance = (int)(viewWidth * LauncherDefaults.springTension);
            } else {
                springDistance = (int)(viewWidth * LauncherDefaults.springTension);
            }
        }
    }

    @Override
    public void setInfiniteScroll(boolean infiniteScroll) {
        super.setInfiniteScroll(infiniteScroll);
        if (isInfiniteScroll()) {
            if (maxX > viewWidth)
                springDistance = viewWidth;
            else
                springDistance = (int)(viewWidth * LauncherDefaults.springTension);
        } else {
            springDistance = (int)(viewWidth * LauncherDefaults.springTension);
        }
    }

    private void prepareAppIcons(Context context) {
        Logger.log("Methoder "+getFieldName(),"Worktable prepareAppIcons");
    }

    @Override
    public void setActivity(MainActivity activity) {
        super.setActivity(activity);
    }

    /**
     * After the base layout, the width is rounded up to whole pages and then replaced by the
     * stored width if one exists. For example, with a maxX of 2500 and a viewWidth of 1080,
     * minPages is 2; since 2160 < 2500 the count becomes 3. The default is 3240, which is scaled
     * by widthRatio together with any stored value.
     */
    @Override
    protected void makePositions() {
        Logger.log("Methoder "+getFieldName(),"Worktable makePositions");
        super.makePositions();
        int minPages = (int)(maxX/viewWidth);
        int pageCount = viewWidth*minPages < maxX ? minPages+1 : minPages;
        // The stored width is divided by widthRatio on save (onRelease, addPageRight, addPageLeft)
        // and multiplied back here on read.
        maxX = PrefStore.getInstance(getContext()).getFloat("pref_table_max_x", pageCount*viewWidth)*LauncherDefaults.widthRatio;
        setInfiniteScroll(infiniteScroll);
        // homePage is read here rather than at construction, so setOnTableScroll and
        // onItemsRestored see the stored value only after this has run.
        homePage = PrefStore.getInstance(getContext()).getInt("pref_table_home_page", 0);
        if (activity != null) {
            activity.updatePages((int) (maxX / viewWidth), homePage, (int)maxX);
        }
        updateScrollListener();
        // Discards any pending scroll queued before the layout was rebuilt.
        pendingScroll = 0;
    }

    public void setRightPadding(int pixels) {
        Logger.log("Methoder "+getFieldName(),"Worktable setRightPadding");
        rightPadding = pixels;
    }

    /**
     * Clears the floating flag before the base class attaches the item.
     */
    @Override
    public void attachItem(ScaledItem itemView) {
        Logger.log("Methoder "+getFieldName(),"Worktable floatReleased");
        floating = false;
        super.attachItem(itemView);
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        Logger.log("Methoder " + getFieldName(), "Worktable releaseFloat");

        // Records the grid cell under the dragged item's center, in scrolled table coordinates,
        // before the base class handles the touch.
        draggedItem.setPosition(getPositionAt(scrollDX + draggedItem.getLeft() + draggedItem.getWidth() / 2.0F, scrollDY + draggedItem.getTop() + draggedItem.getHeight() / 2.0F));

        boolean result = super.onTouchDown(x, y);
        if (draggedItem != null) {

            // The item is committed when the base handling reports true, or when the item belongs
            // to a different field.
            if (result || draggedItem.getField() != this) {
                commitItem(draggedItem, false);
            }
        }
        return result;
    }

    /**
     * Handles the end of a touch. It first checks for an edge tap in editor mode. Then, if a page
     * is being dragged, it applies the page move or removal to presets, items, the home page and
     * the width. Other releases go to the base class.
     */
    @Override
    public void onRelease(float x, float y) {
        Logger.log("Methoder "+getFieldName(),"Worktable anyRelease");
        addPressed = false;

        invalidate();
        Logger.log("Worktable anyRelease","editorMode!=EDIT_STATE_NONE:"+(editorMode != 0)+" !switchedEditor"+ (!switchedEditor)+" floatTable==null"+(floatingItem == null)+" x="+x+" y="+y+" touchX="+touchX+" touchY="+touchY+"");
        // A short tap at the edge of the scaled table while editing
        if (editorMode != 0 && !switchedEditor && floatingItem == null && previousEditorMode != 0) {
            // A tap counts only if the finger moved less than LauncherDefaults.edgeNarrowA on both
            // axes since touchX and touchY.
            if (Math.abs(x-touchX) < LauncherDefaults.edgeNarrowA && Math.abs(y-touchY) < LauncherDefaults.edgeNarrowA) {
                switchedEditor = true;
                handleEdgeTap((int)x);
            }
        } else {
            switchedEditor = false;
        }

        if (editorMode != 0 && floatingItem != null) {
            if (movingRect != null) {
                for (TablePreset preset : presets) {
                    Logger.log("PresetReorder","Before "+preset.getPresetName()+" from "+getFieldName()+" on "+preset.getPresetLeft());
                }
                // Left edge of the home page in table coordinates, compared below with the dragged
                // page's rect.
                float homePageLeft = homePage*viewWidth;
                // Removal branch. The removed page's preset is marked unplaced with left and top
                // set to -1, saved, and dropped from the list. Every preset to its right moves one
                // page left.
                if (removing) {
                    TablePreset preset = getPresetAtX(movingRect.left);
                    if (preset != null) {
                        preset.setPresetLeft(-1);
                        preset.setPresetTop(-1);
                        DatabaseHelper.getInstance(getContext()).updateTablePreset(getFieldName(), preset);
                        presets.remove(preset);
                    }
                    for (TablePreset p : presets) {
                        if (p.getPresetLeft() > movingRect.left) {
                            p.setPresetLeft(p.getPresetLeft()-viewWidth);
                            DatabaseHelper.getInstance(getContext()).updateTablePreset(getFieldName(), p);
                        }
                    }
                    // The home page moves left if it was the removed page or lay to its right, but
                    // never below 0. For example, removing the page at 1080 with home page 2 (left
                    // 2160) makes page 1 the home page.
                    if (homePageLeft >= movingRect.left && homePage > 0) {
                        decrementHomePage();
                    }
                } else {
                    // Move the dragged page's preset to the target and shift the pages in between
                    for (TablePreset p : presets) {
                        // A preset whose left edge lies inside the dragged page's rect is the
                        // dragged page's own preset, so it moves to the target.
                        if (p.getPresetLeft() >= movingRect.left && p.getPresetLeft() < movingRect.right) {
                            p.setPresetLeft(movingTarget.x);
                            p.setPresetTop(movingTarget.y);
                            DatabaseHelper.getInstance(getContext()).updateTablePreset(getFieldName(), p);
                        } else {
                            boolean needUpdate = false;
                            float moveX = 0;
                            // Target left of the source: presets from the target up to the source
                            // shift right by one page. For example, dragging the page at 3240 to
                            // 1080 moves the presets at 1080 and 2160 to 2160 and 3240.
                            if (movingTarget.x < movingRect.left && p.getPresetLeft() < movingRect.left && p.getPresetLeft() >= movingTarget.x) {
                                moveX += movingRect.right - movingRect.left;
                                needUpdate = true;
                            } else if (movingTarget.x > movingRect.left && p.getPresetLeft() >= movingRect.left && p.getPresetLeft() < movingTarget.x + (movingRect.right - movingRect.left)) {
                                moveX -= movingRect.right - movingRect.left;
                                needUpdate = true;
                            }
                            if (needUpdate) {
                                p.setPresetLeft(p.getPresetLeft() + moveX);
                                DatabaseHelper.getInstance(getContext()).updateTablePreset(getFieldName(), p);
                            }
                        }
                    }
                    // The home page follows the same shift as the presets. If it was the dragged
                    // page itself, it becomes the target page, with movingTarget.x / viewWidth
                    // truncated to an index.
                    if (movingTarget.x < movingRect.left && homePageLeft < movingRect.left && homePageLeft >= movingTarget.x) {
                        incrementHomePage();
                    } else if (movingTarget.x > movingRect.left && homePageLeft > movingRect.left && homePageLeft < movingTarget.x + (movingRect.right - movingRect.left)) {
                        decrementHomePage();
                    } else if (homePageLeft == movingRect.left) {
                        setHomePage(movingTarget.x / viewWidth);
                    }

                }

                for (TablePreset preset : presets) {
                    Logger.log("PresetReorder","After "+preset.getPresetName()+" from "+getFieldName()+" on "+preset.getPresetLeft());
                }
            }
            // Items whose center lies on the removed page are collected here and removed only
            // after the loop and the lock, so the items map is not changed while it is iterated.
            ArrayList<ScaledItem> itemsNeedSave = new ArrayList<>();
            synchronized (itemsLock) {
                for (ScaledItem si : items.values()) {
                    boolean needSave = false;
                    if (removing) {
                        if (si.getLeft()+si.getWidth()/2.0F > movingRect.left && si.getLeft()+si.getWidth()/2.0F < movingRect.right && si.getTop()+si.getHeight()/2.0F > movingRect.top && si.getTop()+si.getHeight()/2.0F < movingRect.bottom) {
                            itemsNeedSave.add(si);
                        } else {
                            // Surviving items to the right of the removed page move one page left.
                            // Otherwise, items below its bottom move up by one view height.
                            if (si.getLeft() + si.getWidth() / 2.0F > movingRect.right) {
                                si.setLeft(si.getLeft() - viewWidth);
                                needSave = true;
                            } else if (si.getTop() + si.getHeight() / 2.0F > movingRect.bottom) {
                                si.setTop(si.getTop()-viewHeight);
                                needSave = true;
                            }
                        }
                    } else {
                        int moveX = 0;
                        int moveY = 0;
                        if (movingRect != null) {
                            if (si.getLeft() + si.getWidth() / 2.0F > movingRect.left && si.getLeft() + si.getWidth() / 2.0F < movingRect.right && si.getTop() + si.getHeight() / 2.0F > movingRect.top && si.getTop() + si.getHeight() / 2.0F < movingRect.bottom) {
                                // Items on the dragged page keep their offset within the page and
                                // are re-based on the target. They are saved only if that changes
                                // their position. For example, a center of 2700 with a viewWidth
                                // of 1080 keeps 2700 % 1080 = 540, and with target 0 the new
                                // center is 540.
                                if ((si.getLeft() + si.getWidth() / 2.0F) % viewWidth + movingTarget.x != si.getLeft() + si.getWidth() / 2.0F || (si.getTop() + si.getHeight() / 2.0F) % viewHeight + movingTarget.y != si.getTop() + si.getHeight() / 2.0F) {
                                    si.setLeft((si.getLeft() + si.getWidth() / 2.0F) % viewWidth + movingTarget.x - si.getWidth() / 2.0F);
                                    si.setTop((si.getTop() + si.getHeight() / 2.0F) % viewHeight + movingTarget.y - si.getHeight() / 2.0F);
                                    needSave = true;
                                }
                            } else {
                                // Items between the source and the target shift by the dragged
                                // rect's width or height, in the same direction as the presets
                                // above.
                                if (movingTarget.x < movingRect.left && si.getLeft() + si.getWidth() / 2.0F < movingRect.left && si.getLeft() + si.getWidth() / 2.0F > movingTarget.x) {
                                    moveX += movingRect.right - movingRect.left;
                                    needSave = true;
                                } else if (movingTarget.x > movingRect.left && si.getLeft() + si.getWidth() / 2.0F > movingRect.left && si.getLeft() + si.getWidth() / 2.0F < movingTarget.x + (movingRect.right - movingRect.left)) {
                                    moveX -= movingRect.right - movingRect.left;
                                    needSave = true;
                                }
                                if (movingTarget.y < movingRect.top && si.getTop() + si.getHeight() / 2.0F < movingRect.top && si.getTop() + si.getHeight() / 2.0F > movingTarget.y) {
                                    moveY += movingRect.bottom - movingRect.top;
                                    needSave = true;
                                } else if (movingTarget.y > movingRect.top && si.getTop() + si.getHeight() / 2.0F > movingRect.top && si.getTop() + si.getHeight() / 2.0F < movingTarget.y + (movingRect.bottom - movingRect.top)) {
                                    moveY -= movingRect.bottom - movingRect.top;
                                    needSave = true;
                                }
                                if (needSave) {
                                    si.setLeft(moveX + si.getLeft());
                                    si.setTop(moveY + si.getTop());
                                }
                            }
                        }
                    }
                    if (needSave) {
                        // Saves the item's origin, scale, base size and its key in the items map.
                        DatabaseHelper.getInstance(getContext()).setItemPosition(si.getTimestamp(), getFieldName(), GraphicsUtils.getItemTypeName(si), si.getOriginX(), si.getOriginY(), si.getScaleX(), si.getScaleY(), si.getBaseWidth(), si.getBaseHeight(), GraphicsUtils.findKeyByValue(items, si).intValue(), null);
                    }
                }
            }
            for (ScaledItem si : itemsNeedSave) {
                removeItem(si, true);
            }
            if (removing) {
                // If the view showed the last page, this asks the base class for an animated
                // scroll before the width shrinks. For example, with a maxX of 3240 and a
                // viewWidth of 1080, this holds for any scrollDX above 1080.
                if (scrollDX + viewWidth > maxX-viewWidth) {
                    floating = false;
                    scrollBlocked = false;
                    animateScroll(1, viewWidth, null, true);
                }
                // The table loses one page width. The width is persisted in widthRatio-independent
                // units, and the spring distance and the activity's page count are updated to
                // match.
                maxX -= viewWidth;
                PrefStore.getInstance(getContext()).putFloat("pref_table_max_x", maxX/LauncherDefaults.widthRatio).apply();
                setInfiniteScroll(infiniteScroll);
                activity.updatePages((int) (maxX / viewWidth), homePage, (int)maxX);
            }
            if (tableMoveListener != null) {
                tableMoveListener.onItemDropCheck(floatingItem, getViewX(), getViewY());
            }

            // Clears the drag state, so onDraw stops shifting previews and later drags start
            // without a stale target.
            movingRect = null;
            movingTarget = null;
            floatingItem = null;
            invalidate();
        } else {
            super.onRelease(x, y);
        }
    }

    /**
     * In editor mode, a touch in the left margin while on the first page, or in the right margin
     * while on the last page, shows the add button as pressed. addPressed is cleared again in
     * onRelease.
     */
    @Override
    public void onTouchStart(int x, int y) {
        Logger.log("Methoder "+getFieldName(),"Worktable touchCoordinates");
        if (editorMode != 0) {
            if ((getScrollZone(x) < 0 && scrollDX < viewWidth) || (getScrollZone(x) > 0 && scrollDX >= maxX - viewWidth)) {
                addPressed = true;
                invalidate();
            }
        }
        activity.setPageHintVisible(false);
        super.onTouchStart(x, y);
        // In editor mode any item pressed by the base handling is released at once, so no item
        // stays pressed while editing.
        if (editorMode != 0 && pressedItem != null) {
            pressedItem.cancelPress();
            pressedItem = null;
        }
        // Read by onRelease to tell whether the editor was active before this touch began.
        previousEditorMode = editorMode;
    }

    // -1 for the left margin of the scaled table, 1 for the right one, 0 for the table itself
    private int getScrollZone(int x){
        if (x <= (viewWidth-(viewWidth*scaleFactor))/2+scrollOffsetX)
            return -1;
        else if (x >= viewWidth-(viewWidth-(viewWidth*scaleFactor))/2+scrollOffsetX)
            return 1;
        else return 0;
    }

    /**
     * A left-margin tap on the first page adds a page on the left. A right-margin tap on the last
     * page adds a page on the right. Elsewhere in a margin, the tap dismisses the editor menu and
     * calls animateToPage with 1 for left or 2 for right. A tap on the table only dismisses the
     * menu.
     */
    private void handleEdgeTap(int x) {
        if (editorMode != 0) {
            if (getScrollZone(x) < 0) {
                if (scrollDX <= 0) {
                    // With "pref_show_table_add" on (the default is true), the page is added only
                    // after a preset is picked in the dialog. Otherwise it is added at once with
                    // the stored default preset id, where -1 means no preset.
                    if (PrefStore.getInstance(getContext()).getBoolean("pref_show_table_add", true)) {
                        switchedEditor = false;
                        PresetDialogManager.getInstance(getContext()).showPresetList(this, new PresetDialogManager.PresetPickListener() {
                            @Override
                            public void onPresetPicked(TablePreset preset) {
                                addPresetId = preset.getItemId();
                                addPageLeft();
                            }
                        }, false);
                    } else {
                        if (scrollDX - viewWidth < 0) {
                            addPresetId = PrefStore.getInstance(getContext()).getLong("pref_table_add_preset_id", -1L);
                        }
                        addPageLeft();
                    }
                } else {
                    activity.dismissEditorMenu();
                    animateToPage(1);
                }
            } else if (getScrollZone(x) > 0) {
                // Right-margin tap: the view already reaches the table's end, so there is no page
                // further right to scroll to.
                if (scrollDX + viewWidth >= maxX) {
                    if (PrefStore.getInstance(getContext()).getBoolean("pref_show_table_add", true)) {
                        switchedEditor = false;
                        PresetDialogManager.getInstance(getContext()).showPresetList(this, new PresetDialogManager.PresetPickListener() {
                            @Override
                            public void onPresetPicked(TablePreset preset) {
                                addPresetId = preset.getItemId();
                                addPageRight();
                            }
                        }, false);
                    } else {
                        if (scrollDX + viewWidth >= maxX) {
                            addPresetId = PrefStore.getInstance(getContext()).getLong("pref_table_add_preset_id", -1L);
                        }
                        addPageRight();
                    }
                } else {
                    activity.dismissEditorMenu();
                    animateToPage(2);
                }
            } else
                activity.dismissEditorMenu();
        }
    }

    /**
     * Runs the base tap only outside editor mode and only if the release was not already used as
     * an edge tap. It always returns false and resets switchedEditor for the next gesture.
     */
    @Override
    public boolean onTapped(int x, int y) {
        Logger.log("Methoder "+getFieldName(),"Worktable tapCoordinates");
        boolean handled = false;
        if (!switchedEditor && editorMode == 0)
            super.onTapped(x, y);
        switchedEditor = false;
        return handled;
    }

    /**
     * Sends nothing while pageAddBlocked is set. A single-page table reports 50 at rest, moved by
     * the overscroll. For example, a scrollDX of -108 with a width of 1080 gives -0.1 × 50 + 50 =
     * 45.
     */
    private void updateScrollListener() {
        Logger.log("Methoder "+getFieldName(),"Worktable updateScroll");
        if (tableScrollListener != null && !pageAddBlocked) {
            if (maxX == viewWidth) {
                Logger.log("UpdateScroll","Centering");
                tableScrollListener.onScrollPercent((scrollDX%viewWidth) / viewWidth * 50 + 50);
            } else {
                // Several pages map the scroll range 0 to maxX - viewWidth onto 0 to 100. For
                // example, with a maxX of 3240, a viewWidth of 1080 and a scrollDX of 1080, the
                // result is 50.
                float scrollPercent = (scrollDX / (maxX-viewWidth) * 100);
                if (lastScrollPercent != scrollPercent) {
                    Logger.log("UpdateScroll","To "+scrollPercent+" percent: scrollDX="+scrollDX+" maxX="+maxX+" viewWidth="+viewWidth);
                    tableScrollListener.onScrollPercent((scrollDX / (maxX - viewWidth) * 100));
                    lastScrollPercent = scrollPercent;
                }
            }
        }
    }

    /**
     * After the base scroll, this passes the scroll position to the activity and refreshes the
     * listener percentage.
     */
    @Override
    public void scrollBy(int dx, int dy, boolean drag) {
        super.scrollBy(dx, dy, drag);
        if (activity != null ) {
            activity.setPageScroll((int)scrollDX);
            if(dx!=0){
                // Keep the indicator visible until scrolling has been idle for a second
                activity.setPageIndicatorVisible(true);
                // A single polling runnable is posted only when none exists. It checks every 200
                // ms and hides the indicator, then drops the handler, once more than 1000 ms have
                // passed since the last horizontal step.
                lastScrollTime = System.currentTimeMillis();
                if(scrollResetHandler==null){
                    scrollResetHandler = new android.os.Handler(Looper.getMainLooper());
                    scrollResetHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(scrollResetHandler!=null){
                                if(System.currentTimeMillis()-lastScrollTime>1000){
                                    activity.setPageIndicatorVisible(false);
                                    scrollResetHandler = null;
                                }else{
                                    scrollResetHandler.postDelayed(this, 200);
                                }
                            }
                        }
                    }, 200);
                }
            }
            updateScrollListener();

        }
    }

    /**
     * Passing true enters editor mode 1 and shrinks the table from 1 to
     * LauncherDefaults.scaleFactor. Passing false grows it back and leaves editor mode only on the
     * frame where scaleFactor reaches exactly 1, so the scaled drawing stays in place until the
     * animation ends.
     */
    public void setSwipeCountBlocking(boolean block) {
        Logger.log("Methoder "+getFieldName(),"Worktable setSwipeCountBlocking");
        switchedEditor = false;
        if (block) {
            setEditorMode(1);
            ValueAnimator animator = ValueAnimator.ofFloat(1, LauncherDefaults.scaleFactor);
            // The start value is set immediately, so frames drawn before the first animation
            // update already use it.
            scaleFactor = 1;
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scaleFactor = (float)animation.getAnimatedValue();
                    Logger.log("FieldEditorScale", getFieldName() + " setSwipeCountBlocking+ scaleFactor=" + scaleFactor);
                    invalidate();
                }
            });
            animator.setDuration(200);
            // The shrink animation starts 100 ms late and runs for 200 ms with deceleration.
            animator.setStartDelay(100);
            animator.start();
        } else {
            ValueAnimator animator = ValueAnimator.ofFloat(LauncherDefaults.scaleFactor, 1);
            scaleFactor = LauncherDefaults.scaleFactor;
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scaleFactor = (float)animation.getAnimatedValue();
                    Logger.log("FieldEditorScale",getFieldName()+" setSwipeCountBlocking- scaleFactor="+scaleFactor);
                    if (scaleFactor == 1) {
                        setEditorMode(0);
                    }
                    invalidate();
                }
            });
            animator.setDuration(200);
            animator.start();
        }
        invalidate();
    }

    /**
     * Field initializers run after the super constructor has returned, so getContext() is already
     * available for loading the add-button images.
     */
    Drawable addDrawable = getContext().getResources().getDrawable(ResourceHelper.getDrawableId("btn_page_add"));
    Drawable addPressedDrawable = getContext().getResources().getDrawable(ResourceHelper.getDrawableId("btn_page_add_p"));
    /**
     * Chooses the pressed image for the add buttons that onDraw places in out-of-range page slots.
     */
    private boolean addPressed = false;
    /**
     * Gap of 15 dp between an add button and the edge of the table page it sits next to.
     */
    int addButtonMargin = (int) GraphicsUtils.dpToPx(15.0F, getContext());

    @Override
    public void setEditorMode(int mode) {
        // Mode 0 is applied at once and shows widgets again. Any other new mode hides widgets, and
        // its value is set further down.
        if (editorMode != mode) {
            if (mode == 0) {
                editorMode = mode;
                setInfiniteScroll(infiniteScroll);
                setWidgetVisible(true);
            } else {
                setWidgetVisible(false);
            }
            invalidate();
        }
        // Entering mode 1 from 0 saves the origin bounds and prepares editing before the mode is
        // set and the scroll rules are reapplied.
        if (editorMode < 1 && mode == 1) {
            // The editor's preset previews read the table's bounds from the origin values.
            saveOriginBounds();
            prepareEditMode();
            if (editorMode != mode) {
                editorMode = mode;
                setInfiniteScroll(infiniteScroll);
            }
        } else if (editorMode == 1 && mode > 1) {
            ValueAnimator animator = ValueAnimator.ofFloat(1, LauncherDefaults.moveFactor);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    moveFactor = (float)animation.getAnimatedValue();
                    Logger.log("FieldEditorScale",getFieldName()+" setEditorMode+ moveFactor="+moveFactor);
                    if (moveFactor == LauncherDefaults.moveFactor)
                        WorkTable.super.setEditorMode(mode);
                    invalidate();
                }
            });
            animator.setDuration(200);
            animator.start();
            if (editorMode != mode) {
                editorMode = mode;
                setInfiniteScroll(infiniteScroll);
            }
        } else if (editorMode > 1 && mode == 1) {
            ValueAnimator animator = ValueAnimator.ofFloat(LauncherDefaults.moveFactor, 1);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    moveFactor = (float)animation.getAnimatedValue();
                    Logger.log("FieldEditorScale",getFieldName()+" setEditorMode- moveFactor="+moveFactor);
                    if (moveFactor == 1)
                        WorkTable.super.setEditorMode(mode);
                    invalidate();
                }
            });
            animator.setDuration(200);
            animator.start();
        }
    }

    /**
     * Returns the full view outside editor mode. In editor mode it returns the vertical band the
     * scaled table fills. For example, with a viewHeight of 2000 and a scale of 0.8 this is 200 to
     * 1800; with a moveFactor of 0.5 above mode 1 it is 100 to 1700.
     */
    public RectF getWorkingRect() {
        RectF result = new RectF(0, 0, viewWidth, viewHeight);
        if (editorMode >= 1) {
            float heightDiff = (viewHeight*(1-scaleFactor))/2f*(editorMode > 1 ? moveFactor : 1);
            result.top = heightDiff;
            result.bottom = result.top+viewHeight*scaleFactor;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (isDrawLocked()) {
            return;
        }
        // Nearest page by rounding the view's center. It is compared with the stored currentPage
        // after drawing.
        int currentPage = (int) ((scrollDX + viewWidth*0.5f)/viewWidth);

        if (editorMode != 0) {
            Logger.log("scrollDX_"+getFieldName(),"ScrollDX="+scrollDX+" viewHeight="+viewHeight);

            // Draw the table scaled down: widen the logical view and shift the scroll to keep it centered
            int realViewWidth = viewWidth;
            // viewWidth and scrollDX are overwritten for the scaled draw and must be restored at
            // the end of this branch. For example, 1080 / 0.8 gives a logical width of 1350, and
            // scrollDX drops by 135 so the real page stays centered.
            float realScrollDX = scrollDX;
            viewWidth = (int)(viewWidth/scaleFactor);

            scrollDX -= ((float)viewWidth-(float)realViewWidth)/2f;

            // Dim bands above and below the scaled table, drawn in unscaled coordinates before the
            // canvas is transformed.
            canvas.drawRect(0, 0, realViewWidth, viewHeight*(1-scaleFactor)/2f*(editorMode > 1 ? moveFactor : 1), dimPaint);
            canvas.drawRect(0, viewHeight*scaleFactor+viewHeight*(1-scaleFactor)/2f*(editorMode > 1 ? moveFactor: 1), realViewWidth, viewHeight, dimPaint);

            canvas.save();

            // Moves the table left by half the editor panel width at full shrink and by nothing at
            // scale 1, interpolating in between. For example, a 400 px panel at the target scale
            // gives -200.
            scrollOffsetX = -((float)editorPanelWidth/2f*(1f- ((scaleFactor-LauncherDefaults.scaleFactor)/(1f-LauncherDefaults.scaleFactor))));
            canvas.translate(scrollOffsetX, (viewHeight-viewHeight*scaleFactor)/2f*(editorMode > 1 ? moveFactor : 1));
            canvas.scale(scaleFactor, scaleFactor);

            super.onDraw(canvas);
            snapPositions.clear();
            boolean hasAddLeft = false;
            // Three page slots are laid out from the left neighbour. Each slot's edges, scaled by
            // LauncherDefaults.scaleFactor, go into snapPositions mapped to the page start that
            // edge begins, and onDragMoved reads that map.
            for (int i=0; i<3; i++) {
                float x1 = i*realViewWidth+(-scrollDX%realViewWidth);
                float x2 = x1+realViewWidth;
                snapPositions.put(x1*LauncherDefaults.scaleFactor, (int) (Math.abs(scrollDX) / realViewWidth + i) * realViewWidth);
                snapPositions.put(x2*LauncherDefaults.scaleFactor, (int) (Math.abs(scrollDX) / realViewWidth + i+1) * realViewWidth);

                // The remainder of a negative scrollDX keeps its sign, so the slots move back by
                // one page to stay aligned.
                if (scrollDX<0) {
                    x1 -= realViewWidth;
                    x2 -= realViewWidth;
                }

                Logger.log("TableDraw","i="+i+" x1="+x1+" x2="+x2+" realScrollDX="+realScrollDX+" maxX="+maxX);

                // The first slot while scrolled before the table start, or the third slot past
                // maxX, is out of range. It is dimmed and, in mode 1, carries the add button: at
                // the slot's right edge on the left side, at its left edge on the right side,
                // centred vertically.
                if ((i == 0 && scrollDX<0) || (i==2 && scrollDX+x2>maxX)) {
                    Logger.log("TableDraw","SideDim");
                    canvas.drawRect(x1, 0, x2, viewHeight, dimPaint);
                    if (i == 0) {
                        hasAddLeft = true;
                        if (editorMode == 1) {
                            Drawable currentDrawable;
                            if (addPressed)
                                currentDrawable = addPressedDrawable;
                            else
                                currentDrawable = addDrawable;
                            currentDrawable.setBounds((int) (x2 - currentDrawable.getIntrinsicWidth()) - addButtonMargin, viewHeight / 2 - currentDrawable.getIntrinsicHeight() / 2, (int) (x2) - addButtonMargin, viewHeight / 2 + currentDrawable.getIntrinsicHeight() / 2);
                            currentDrawable.draw(canvas);
                        }
                    } else if (i == 2) {
                        Drawable currentDrawable;
                        if (editorMode == 1) {
                            if (addPressed)
                                currentDrawable = addPressedDrawable;
                            else
                                currentDrawable = addDrawable;
                            currentDrawable.setBounds((int) x1+addButtonMargin, viewHeight / 2 - currentDrawable.getIntrinsicHeight() / 2, (int) (x1+currentDrawable.getIntrinsicWidth())+addButtonMargin, viewHeight / 2 + currentDrawable.getIntrinsicHeight() / 2);
                            currentDrawable.draw(canvas);
                        }
                    }
                } else {
                    // In-range slot: outlined, with a grid in the higher modes or in preset mode.
                    // viewWidth is set back to the real width while the preset draws, then swapped
                    // again.
                    Logger.log("TableDraw","Center "+"realScrollDX="+realScrollDX+" scrollDX="+scrollDX);
                    canvas.drawRect(x1, 0, x2, viewHeight, borderPaint);
                    if (editorMode > 1 || (editorMode == 1 && activity.isPresetMode())) {
                        canvas.save();
                        canvas.translate(x1, 0);
                        drawGrid(realViewWidth, viewHeight, canvas);
                        canvas.restore();
                    }
                    int tempViewWidth = viewWidth;
                    viewWidth = realViewWidth;

                    float modX = 0;

                    if (hasAddLeft) {
                        float leftModX = -realViewWidth;
                    }

                    // Shift presets of pages lying between the dragged page and its drop target
                    TablePreset preset = getPresetAtX(scrollDX + x1);
                    // While a page is dragged, presets between the source and the target are drawn
                    // one page over, previewing the shift that onRelease will apply.
                    if (movingRect != null && movingTarget != null && preset != null) {
                        if (movingTarget.x < movingRect.left && preset.getPresetLeft() < movingRect.left && preset.getPresetLeft() >= movingTarget.x) {
                            modX = realViewWidth;
                        } else if (movingTarget.x > movingRect.left && preset.getPresetLeft() > movingRect.left && preset.getPresetLeft() < movingTarget.x + (movingRect.right - movingRect.left)) {
                            modX = -realViewWidth;
                        }
                        Logger.log("EditorPresetDraw","i="+i+" modX="+modX);
                    }
                    // The slot at the dragged page's origin shows the default selection rect
                    // instead of its preset. The highlight flag is true for the slot the unshifted
                    // scroll rests on.
                    if ((editorMode > 1 || (editorMode == 1 && activity.isPresetMode())) && preset != null && !(movingTarget != null && movingRect.left == scrollDX + x1)) {
                        canvas.save();
                        canvas.translate(x1+modX, 0);
                        preset.drawPreset(canvas, null, realViewWidth, viewHeight, fieldEditing && realScrollDX == scrollDX + x1);
                        canvas.restore();
                    } else {
                        defaultPreset.drawSelectedRect(canvas, 1, realViewWidth, viewHeight, fieldEditing && realScrollDX == scrollDX + x1);
                    }

                    viewWidth = tempViewWidth;
                    // Above mode 1 the side slots are dimmed, so only the middle page stands out.
                    if (editorMode >= 2) {
                        if (i == 0)
                            canvas.drawRect(x1, -5, x2, viewHeight + 5, dimPaint);
                        if (i == 2)
                            canvas.drawRect(x1, -5, x2, viewHeight + 5, dimPaint);
                    }
                }
            }
            canvas.restore();

            // Restores the real scroll and width changed at the start of the scaled draw.
            scrollDX = realScrollDX;
            viewWidth = realViewWidth;
        } else {
            // Normal mode draws the grid and preset while the grid is visible or still fading out
            // (gridAlpha > 0). The left page is clamped when overscrolled: to the last page before
            // the start with infinite scroll (otherwise page 0), and to the last page past the
            // end.
            if (isGridVisible() || gridAlpha>0) {
                if (isGridVisible())
                    gridAlpha = 1;
                float left;
                this.scrollOffsetX = 0;
                if (scrollDX < 0) {
                    if (isInfiniteScroll())
                        left = maxX - viewWidth;
                    else
                        left = 0;

                } else if (scrollDX > maxX - viewWidth) {
                    left = maxX - viewWidth;
                } else {
                    left = (int) (scrollDX / viewWidth) * viewWidth;
                }
                TablePreset preset = getPresetAtX(left);

                // Offset of the left page on screen. For example, a scrollDX of 1300 with a width
                // of 1080 draws page 1080 at -220 and its right neighbour at 860.
                float diff = (-scrollDX % viewWidth);
                if (isInfiniteScroll() && scrollDX<0)
                    diff -= viewWidth;

                if (preset != null) {
                    Logger.log("BlockDraw", "onDraw preset scroll=" + scrollDX + " diff=" + diff + " left=" + (getPresetAtX(left)).getPresetLeft());
                    canvas.save();
                    canvas.translate(diff, 0);
                    drawGridScaled(viewWidth, viewHeight, canvas, gridAlpha);
                    preset.drawPresetScaled(canvas, getPageItems((int) left), gridAlpha, viewWidth, viewHeight, false);
                    canvas.restore();
                } else {
                    canvas.save();
                    canvas.translate(-scrollDX % viewWidth, 0);
                    drawGridScaled(viewWidth, viewHeight, canvas, gridAlpha);
                    canvas.restore();
                }

                // With infinite scroll past either end, the right neighbour wraps to page 0,
                // because left + viewWidth becomes 0.
                if (isInfiniteScroll()) {
                    if (scrollDX < 0) {
                        left = -viewWidth;
                    } else if (scrollDX > maxX - viewWidth) {
                        left = -viewWidth;
                    }
                }

                if (diff != 0 && getPresetAtX(left+viewWidth) != null) {
                    Logger.log("BlockDraw", "onDraw preset scroll=" + scrollDX + " diff=" + diff + " right=" + getPresetAtX(left+viewWidth).getPresetLeft());
                    canvas.save();
                    canvas.translate(viewWidth+diff, 0);
                    drawGridScaled(viewWidth, viewHeight, canvas, gridAlpha);
                    getPresetAtX(left+viewWidth).drawPresetScaled(canvas, getPageItems((int) (left+viewWidth + 1)), gridAlpha, viewWidth, viewHeight, false);
                    canvas.restore();

                } else if (!isInfiniteScroll() && scrollDX > maxX - viewWidth) {
                } else {
                    canvas.save();
                    canvas.translate(viewWidth-scrollDX%viewWidth, 0);
                    drawGridScaled(viewWidth, viewHeight, canvas, gridAlpha);
                    canvas.restore();
                }

            }
            super.onDraw(canvas);
        }
        // The page change is applied after drawing, so the home indicator and onFirstPage follow
        // the page now in view.
        if (currentPage != this.currentPage) {
            this.currentPage = currentPage;
            cancelAnimateHandler();
        }
    }

    /**
     * Returns the value computed during the most recent onDraw.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * The remove button was tapped in the editor: the current page is removed the way a page
     * dropped on the button is (preset unplaced, its items deleted, later pages move left).
     */
    public void onRemoveButtonPressed() {
        // Does nothing outside editor mode, on a single-page table, during a page drag, or before
        // presets are loaded.
        if (editorMode == 0 || maxX <= viewWidth || floatingItem != null || presets == null) {
            return;
        }
        // Builds the state a dropped page would leave, with the target equal to the source, so the
        // removal branch of onRelease handles the current page.
        movingRect = new Rect(currentPage * viewWidth, 0, (currentPage + 1) * viewWidth, viewHeight);
        movingTarget = new Point(movingRect.left, movingRect.top);
        floatingItem = new ItemBounds(null, null, 0, 0, movingRect.width(), movingRect.height());
        // removing is set only for the synchronous onRelease call and cleared right after,
        // mirroring each change to the activity.
        setTableRemove(true);
        onRelease(touchX, touchY);
        setTableRemove(false);
    }

    public int getHomePage() {
        return homePage;
    }

    @Override
    protected void addPageRight() {
        // The stored width is written as maxX plus one page before the base class grows maxX, so
        // both end up agreeing.
        PrefStore.getInstance(getContext()).putFloat("pref_table_max_x", (maxX + viewWidth)/LauncherDefaults.widthRatio).apply();
        super.addPageRight();
        activity.updatePages((int) (maxX/viewWidth), homePage, (int)maxX);
        // A non-negative addPresetId loads that preset asynchronously and places it on the new
        // last page at maxX - viewWidth. A preset already placed elsewhere gets id -1, so saving
        // creates a new record. The ids from the save callback are then written back to the
        // preset.
        if (addPresetId >= 0) {
            DatabaseHelper.getInstance(getContext()).loadTablePresetsAsync(getFieldName(), true, new DatabaseHelper.PresetsLoadedListener() {
                @Override
                public void onPresetsLoaded(ArrayList<TablePreset> presets) {
                    if (presets != null && presets.size() >= 1) {
                        final TablePreset preset = presets.get(0);
                        WorkTable.this.presets.add(preset);
                        // A preset already placed on a page is stored as a new copy
                        boolean wasSaved = preset.getPresetLeft() >= 0 && preset.getPresetTop() >= 0;
                        preset.setPresetLeft(maxX-viewWidth);
                        preset.setPresetTop(0);
                        if (wasSaved)
                            preset.setItemId(-1);
                        DatabaseHelper.getInstance(getContext()).saveTablePreset(getFieldName(), preset, new DatabaseHelper.TablePresetSavedListener() {
                            @Override
                            public void onTablePresetSaved(long id, long groupId, ArrayList<Long> blockIds) {
                                preset.setItemId(id);
                                preset.setItemGroupId(groupId);
                                preset.restoreBlockIds(blockIds);
                            }
                        });
                        invalidate();
                    }
                }
            }, addPresetId);
        }
    }

    @Override
    protected void addPageLeft() {
        // Same as addPageRight, except the new page is at the start. The home page index and every
        // preset's left edge move one page right and are saved, and a picked preset is placed at
        // 0.
        PrefStore.getInstance(getContext()).putFloat("pref_table_max_x", (maxX + viewWidth)/LauncherDefaults.widthRatio).apply();
        super.addPageLeft();
        incrementHomePage();
        activity.updatePages((int) (maxX/viewWidth), homePage, (int)maxX);
        for (TablePreset preset : presets) {
            preset.setPresetLeft(preset.getPresetLeft()+viewWidth);
            DatabaseHelper.getInstance(getContext()).updateTablePreset(getFieldName(), preset);
        }
        if (addPresetId >= 0) {
            DatabaseHelper.getInstance(getContext()).loadTablePresetsAsync(getFieldName(), true, new DatabaseHelper.PresetsLoadedListener() {
                @Override
                public void onPresetsLoaded(ArrayList<TablePreset> presets) {
                    if (presets != null && presets.size() >= 1) {
                        final TablePreset preset = presets.get(0);
                        WorkTable.this.presets.add(preset);
                        // A preset already placed on a page is stored as a new copy
                        boolean wasSaved = preset.getPresetLeft() >= 0 && preset.getPresetTop() >= 0;
                        preset.setPresetLeft(0);
                        preset.setPresetTop(0);
                        if (wasSaved)
                            preset.setItemId(-1);
                        DatabaseHelper.getInstance(getContext()).saveTablePreset(getFieldName(), preset, new DatabaseHelper.TablePresetSavedListener() {
                            @Override
                            public void onTablePresetSaved(long id, long groupId, ArrayList<Long> blockIds) {
                                preset.setItemId(id);
                                preset.setItemGroupId(groupId);
                                preset.restoreBlockIds(blockIds);
                            }
                        });
                        invalidate();
                    }
                }
            }, addPresetId);
        }
    }

    private long pendingTableId = -1;
    /**
     * Preset id to apply to the next added page, set by handleEdgeTap. -1 means no preset.
     */
    protected long addPresetId = -1;

    @Override
    public void onDragMoved(float dx, float dy, float x, float y) {
        // During a page drag, the floating page moves by the change in dx and dy since the last
        // call, and the listener gets the raw offsets.
        if (editorMode != 0 && floatingItem != null) {
            boolean needUpdate = false;
            floatingItem.setLeft(floatingItem.getLeft() + dx - touchDownX);
            floatingItem.setTop(floatingItem.getTop()+dy-touchDownY);
            touchDownX = dx;
            touchDownY = dy;

            if (tableMoveListener != null) {
                tableMoveListener.onItemMoved(floatingItem, getViewX(), getViewY(), (int)dx, (int)dy);
            }

            // The target becomes the page start before the snap edge whose preceding span of one
            // scaled page contains dx. For example, with a width of 1080 and a scale of 0.8, a key
            // of 864 mapped to 1080 catches a dx of 500 and sets the target to 0.
            if (snapPositions != null && snapPositions.size() > 0) {
                for (Float d : snapPositions.keySet()) {
                    if (dx < d && dx > d - viewWidth * LauncherDefaults.scaleFactor) {
                        if (movingTarget.x != snapPositions.get(d) - viewWidth) {
                            movingTarget.x = snapPositions.get(d) - viewWidth;
                            needUpdate = true;
                        }
                    }
                }
            }

            if (needUpdate)
                invalidate();
        } else {
            super.onDragMoved(dx, dy, x, y);
        }
    }

    /**
     * Read by onRelease to choose between removing the dragged page and moving it.
     */
    private boolean removing = false;

    /**
     * Acts only on a change of state and passes each change on to the activity.
     */
    public void setTableRemove(boolean isRemove){
        if (!removing && isRemove) {
            Logger.log("TableRemove","Catched");
            removing = true;
            activity.setTableRemoveMode(removing);
        } else if (removing && !isRemove) {
            Logger.log("TableRemove","Uncatched");
            removing = false;
            activity.setTableRemoveMode(removing);

        }
    }

    @Override
    public void placeItems(FolderItem folderItem, ArrayList<ScaledItem> appItems) {

        // Without a folder, a current page whose preset has blocks picks the best cell for the
        // drop. The finger's relative offset is computed once per drag while fingerOffsetPending
        // is set. For example, a pointer at 150 on an item with left 100 and width 200 gives 0.25.
        if (folderItem == null) {
            RectF releaseRect = null;
            if (!(getPresetAt(currentPage) == null) && (getPresetAt(currentPage).getBlocks() != null) && getPresetAt(currentPage).getBlocks().size() > 0) {
                if (fingerOffsetPending) {
                    float itemCenterX = draggedItem.getPointer().x - draggedItem.getLeft();
                    float itemCenterY = draggedItem.getPointer().y - draggedItem.getTop();
                    fingerPercentX = itemCenterX / draggedItem.getWidth();
                    fingerPercentY = itemCenterY / draggedItem.getHeight();
                    fingerOffsetPending = false;
                    Logger.log("BlockPositioning", "Calculating init finger in WorkTable: pointer=" + draggedItem.getPointer() + " item=" + draggedItem.getLeft() + "x" + draggedItem.getTop() + " fingerD=" + itemCenterX + "x" + itemCenterY);
                }
                FixedPositionBlock.Cell bestCell = null;
                // Widgets are placed with their own posX and posY span and the finger offset.
                // Other items use a 1×1 span centred at 0.5.
                if (draggedItem instanceof WidgetItem2) {
                    bestCell = getPresetAt(currentPage).findBestPosition(draggedItem.getPointer().x, draggedItem.getPointer().y, ((WidgetItem2) draggedItem).getPosX(), ((WidgetItem2) draggedItem).getPosY(), fingerPercentX, fingerPercentY, placementMode);
                } else {
                    bestCell = getPresetAt(currentPage).findBestPosition(draggedItem.getPointer().x, draggedItem.getPointer().y, 1, 1, 0.5f, 0.5f, placementMode);
                }
                if (bestCell != null) {
                    // Cell coordinates are relative to the view, so adding the scroll gives the
                    // release rect in table coordinates.
                    releaseRect = new RectF(scrollDX + bestCell.x - bestCell.width / 2.0F, scrollDY + bestCell.y - bestCell.height / 2.0F, scrollDX + bestCell.x + bestCell.width / 2.0F, scrollDY + bestCell.y + bestCell.height / 2.0F);
                }
            }
            // Without a cell, the rect is the first item's aligned box, one folder image plus the
            // label height.
            if (releaseRect == null) {
                float left;
                float top;
                float right;
                float bottom;
                left = alignHorizontal(appItems.get(0).getLeft(), false);
                top = alignVertical(appItems.get(0).getTop(), false);
                right = alignHorizontal(appItems.get(0).getLeft() + LauncherDefaults.folderImageWidth, false);
                bottom = alignVertical(appItems.get(0).getTop() + LauncherDefaults.folderImageHeight + LauncherDefaults.itemLabelSize, false);
                releaseRect = new RectF(left, top, right, bottom);
            }
            // The rect's center also gives the grid position handed to the base placement.
            super.placeItems(folderItem, appItems, releaseRect, getPositionAt(releaseRect.left + (releaseRect.right - releaseRect.left) / 2, releaseRect.top + (releaseRect.bottom - releaseRect.top) / 2));
        } else {
            super.placeItems(folderItem, appItems);
        }
    }

    @Override
    public void placeItemAt(ScaledItem itemView, float x, float y) {
        // Stores the grid cell at the item's top-left plus the given offset, in scrolled
        // coordinates, before the base class places the item.
        itemView.setPosition(getPositionAt(scrollDX+itemView.getLeft()+x, scrollDY+itemView.getTop()+y));
        super.placeItemAt(itemView, x, y);
    }

    @Override
    public void onLongPress(int x, int y) {
        // In editor mode a long press lifts a page: the current page, or its neighbour if the
        // press was in a margin. For example, from page 2 a left-margin press gives
        // movingRect.left = 1 × viewWidth. A bitmap of page size is prepared, with captureMoving
        // set for the next draw.
        if (editorMode != 0) {
            // Pick up the pressed page as a floating bitmap
            touchDownX = x;
            touchDownY = y;
            pageMoving = true;
            movingRect = new Rect();
            movingRect.left = (currentPage+getScrollZone(x))*viewWidth;
            movingRect.right = movingRect.left+viewWidth;
            movingRect.top = 0;
            movingRect.bottom = viewHeight;

            movingBitmap = Bitmap.createBitmap(movingRect.width(), movingRect.height(), Bitmap.Config.ARGB_8888);
            movingCanvas = new Canvas(movingBitmap);
            movingTarget = new Point(movingRect.left, movingRect.top);
            captureMoving = true;
            invalidate();
            // floatingItem is created only when this runnable runs. Until then, onDragMoved and
            // onRelease still take their non-page paths.
            post(new Runnable() {
                @Override
                public void run() {
                    if (tableMoveListener != null) {
                        float leftOffset = 0;
                        float rightOffset = 0;

                        // A neighbour page starts one scaled page left or right of the centred
                        // table, plus the current scrollOffsetX.
                        if (movingRect.left < scrollDX) {
                            leftOffset = -viewWidth * LauncherDefaults.scaleFactor;
                        }
                        if (movingRect.left > scrollDX) {
                            rightOffset = viewWidth * LauncherDefaults.scaleFactor;
                        }

                        floatingItem = new ItemBounds(null, movingBitmap, (int) scrollOffsetX + leftOffset + rightOffset, 0, movingRect.width(), movingRect.height());
                        tableMoveListener.onItemReleased(floatingItem, getViewX(), getViewY());
                    }
                }
            });
        } else {
            super.onLongPress(x, y);
        }
    }

    @Override
    public float alignHorizontal(float x, boolean force) {
        // The page base is split off, only the in-page part is aligned, and the base is added
        // back. For example, with a width of 1080, an x of 2300 aligns 140 and adds 2160.
        float value = (int) x % viewWidth;
        float add = x - value;
        float result = super.alignHorizontal(value, force);
        RectF rect = getPlacementFreeZone();
        // When forced, a result that lands outside the placement free zone, or farther away than a
        // zone edge, is clamped to that edge. The right edge is checked first.
        if (force) {
            if (Math.abs(result-value) > Math.abs(rect.right-value) || result > rect.right) {
                return rect.right+add;
            } else if (Math.abs(result-value) > Math.abs(rect.left-value) || result < rect.left) {
                return rect.left+add;
            }
        }
        Logger.log("DimenAlign","Aligning horizontal "+value+" to "+result+add);
        return result+add;
    }

    @Override
    public float alignVertical(float y, boolean force) {
        // Same split as alignHorizontal, using viewHeight. When forced, the result is clamped to
        // the zone's bottom, checked first, or its top.
        float value = (int)y%viewHeight;
        float add = y-value;
        float result = super.alignVertical(value, force);
        if (force) {
            RectF rect = getPlacementFreeZone();
            if (Math.abs(result-value) > Math.abs(rect.bottom-value) || result > rect.bottom) {
                return rect.bottom + add;
            } else if (Math.abs(result-value) > Math.abs(rect.top-value) || result < rect.top) {
                return rect.top + add;
            }
        }
        Logger.log("DimenAlign","Aligning vertical "+value+" to "+result+add);
        return result+add;
    }
}

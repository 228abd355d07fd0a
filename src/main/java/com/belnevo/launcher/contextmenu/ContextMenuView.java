/*
 * Shows the long-press menu as a list beside a launcher item, fades it in and out, and places a
 * resize dialog next to the item when asked. A caller first runs one of the prepare methods. These
 * store the item and activity, build a new adapter, record the item's center and which screen half
 * it is in, size the list and leave the view invisible. show then posts showContent, which fades
 * the list in, and while an item is set, onMeasure recomputes the size from the adapter and moves
 * the view beside, above or below the item. A row click records selectedPosition and opens the
 * resize dialog, starts the shortcut picker or calls performOperation; hide fades the other rows
 * before the chosen one and then runs its callback.
 */
package com.belnevo.launcher.contextmenu;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.ShortcutItem;
import com.belnevo.launcher.item.ShortcutResolver;
import com.belnevo.launcher.itemfield.ItemField;

import java.util.ArrayList;

public class ContextMenuView extends RelativeLayout {

    /**
     * Both are non-null only while hide's fades run, which is what isAnimating reports.
     */
    ValueAnimator fadeAnimator;
    ValueAnimator itemFadeAnimator;
    /**
     * While non-null, onMeasure positions the menu; hide clears it once the unselected rows have
     * faded.
     */
    ScaledItem launcherItem;

    private View titleView;
    private View footerView;
    private ListView listView;
    private ContextMenuAdapter adapter;
    private MainActivity activity;

    private int screenWidth;
    private int screenHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Center of the item in pixels, -1 until a prepare method runs computeItemPosition.
     */
    private float itemCenterX = -1.0f;
    private float itemCenterY = -1.0f;
    /**
     * The item's size enlarged by 30 percent, which keeps the menu and the resize dialog a gap
     * away from the item.
     */
    private float itemWidth;
    private float itemHeight;

    /**
     * Sum of one horizontal bit (1 when the item is right of center, 2 otherwise) and one vertical
     * bit (4 when it is in the lower half, 8 otherwise). onMeasure reads bits 2 and 8 and skips
     * placement when the value is 0.
     */
    private int directionFlags;

    /**
     * When true, hide only removes the resize dialog and runs its callback, without any fade.
     */
    private boolean resizeDialogShown=false;
    /**
     * Row index chosen by the last click, -1 when none; hide fades that row last and uses it to
     * decide which animator runs the callback.
     */
    private int selectedPosition = -1;
    private ResizeView resizeDialog;
    /**
     * Read once per instance from dimension resources, in pixels, and used to place and clamp the
     * resize dialog.
     */
    private float dialogWidth = getContext().getResources().getDimension(ResourceHelper.getDimenId("resize_dialog_width"));
    private float dialogHeight = getContext().getResources().getDimension(ResourceHelper.getDimenId("resize_dialog_height"));
    private float dialogOffset = 0;

    public ContextMenuView(Context context) {
        super(context);
        initView(context);
    }

    public ContextMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ContextMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ContextMenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Every constructor ends here, so the list view and its click handling exist before any
     * prepare method runs.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("contextmenulist"), this);
        listView = (ListView) findViewById(ResourceHelper.getViewId("list"));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Stored before the action so that any hide the action triggers treats this row as
                // the chosen one.
                selectedPosition = position;
                if (adapter != null && adapter.getItem(position) != null) {
                    // Resize (id 2) is handled here by the dialog rather than by performOperation.
                    if(adapter != null && adapter.getItem(position) != null && adapter.getItem(position).id == 2){
                        showResizeDialog();
                    }else {
                        if (adapter.getItem(position) instanceof ContextMenuActions.LinkItem) {
                            // Link rows start the shortcut picker for their package and activity;
                            // the menu itself is not hidden here.
                            ShortcutResolver.getInstance(getContext()).startShortcutPicker(activity, ((ContextMenuActions.LinkItem) adapter.getItem(position)).packageName, (((ContextMenuActions.LinkItem) adapter.getItem(position)).activityName));

                        } else {
                            ContextMenuActions.performOperation(activity, ContextMenuView.this, adapter.getItem(position).id, adapter.getLauncherItem(), adapter.getItemField());
                        }
                    }
                }

            }
        });
    }

    /**
     * Places the dialog below the enlarged item box, centered on it, and then clamps it. For
     * example, with itemCenterX 100 and dialogWidth 300, the x of -50 becomes 0; the later x check
     * fires only when the dialog is wider than the screen.
     */
    private void showResizeDialog(){
        if(resizeDialog == null){
            resizeDialog  = new ResizeView(activity);
        }
        resizeDialog.setItem(adapter.getLauncherItem());
        resizeDialog.setY(itemCenterY + itemHeight / 2 + dialogOffset);
        resizeDialog.setX(itemCenterX - dialogWidth / 2);

        if(resizeDialog.getX() < 0)
            resizeDialog.setX(0);
        if(resizeDialog.getX() + dialogWidth > LauncherDefaults.screenWidth)
            resizeDialog.setX(LauncherDefaults.screenWidth - dialogWidth);

        Logger.log("ResizeDialog", "itemCen=" + itemCenterY + " itemHeight=" + itemHeight + " resizeDialog.getHeight()=" + resizeDialog.getHeight());
        // If the dialog would reach into the navigation bar, it moves above the item instead.
        if(resizeDialog.getY() + dialogHeight > LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight){
            resizeDialog.setY(itemCenterY - itemHeight / 2 - dialogHeight - dialogOffset);
        }

        if(resizeDialog.getX() < 0)
            resizeDialog.setX(itemCenterX - dialogWidth / 2);

        // If it then leaves the top of the screen, it is centered vertically on the item.
        if(resizeDialog.getY() < 0)
            resizeDialog.setY(itemCenterY - dialogHeight / 2);

        Logger.log("ResizeDialog", "Dialog position " + resizeDialog.getX() + "x" + resizeDialog.getY() + "(" + resizeDialog.getWidth() + "-" + resizeDialog.getHeight() + ")");

        // The dialog is added to the parent only after the menu rows have faded, once the activity
        // has prepared for it.
        hide(new Runnable() {
            @Override
            public void run() {
                activity.prepareResizeDialog();
                ((ViewGroup) getParent()).addView(resizeDialog);
            }
        });

        // Set right away, before the fade ends, so the next hide call takes the dialog path and
        // removes it.
        resizeDialogShown = true;
    }

    /**
     * Builds the link list: one row per activity the shortcut resolver finds in the item's
     * package, then the back row. itemField must not be null, since the first log line reads its
     * name, and the item must be an AppItem for the cast below.
     */
    public void prepareAppMenu(MainActivity activity, ScaledItem launcherItem, ItemField itemField) {
        Logger.log("ContextMenu", "Preparing for " + launcherItem + " on " + itemField.getFieldName());
        this.launcherItem = launcherItem;
        this.activity = activity;

        computeItemPosition(launcherItem.getLeft(), launcherItem.getTop(), launcherItem.getWidth(), launcherItem.getHeight());

        ArrayList<ResolveInfo> links = ShortcutResolver.getInstance(activity).findActivitiesByPackage(((AppItem) launcherItem).getPackageName());
        // One slot per link plus the back row. With three links the back row lands at index 3;
        // with no list, only the back row exists.
        ContextMenuActions.ContextOperation[] operations = new ContextMenuActions.ContextOperation[(links == null ? 1 : links.size() + 1)];
        int cIndex = 0;
        if(links != null) {
            for (ResolveInfo link : links) {
                // Every link row gets id 6; clicks on link rows are routed by type, not by id.
                operations[cIndex] = new ContextMenuActions.LinkItem(6, link.activityInfo.labelRes, link.activityInfo.packageName, link.activityInfo.name, link.activityInfo.icon, true);
                cIndex++;
            }
        }
        operations[cIndex] = ContextMenuActions.backOperation;

        adapter = new ContextMenuAdapter(getContext(), 0, operations);
        adapter.setItemField(itemField);
        adapter.setLauncherItem(launcherItem);

        listView.setAdapter(adapter);

        // The list is first sized for five rows whatever the link count; onMeasure later
        // recomputes the height from the adapter's count.
        int childCount = ContextMenuActions.appOperations.length + 1;
        viewHeight = computeContentHeight(childCount);
        viewWidth = (int) getResources().getDimension(ResourceHelper.getDimenId("context_menu_width"));
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = viewHeight;
        params.width = viewWidth;
        listView.setLayoutParams(params);
        // Kept invisible until showContent, which acts only when the view is not already visible.
        setVisibility(View.INVISIBLE);
        selectedPosition = -1;
    }

    /**
     * Builds the regular item menu. itemField may be null here, in which case performOperation
     * closes the menu by broadcast.
     */
    public void prepareItemMenu(MainActivity activity, ScaledItem launcherItem, ItemField itemField) {
        Logger.log("ContextMenu", "Preparing for " + launcherItem + " on " + (itemField == null ? null : itemField.getFieldName()));
        this.launcherItem = launcherItem;
        this.activity = activity;

        computeItemPosition(launcherItem.getLeft(), launcherItem.getTop(), launcherItem.getWidth(), launcherItem.getHeight());

        int childCount;
        ContextMenuActions.ContextOperation[] items = null;
        // Only a plain app item, not a shortcut, can get the link entry.
        if(launcherItem instanceof AppItem && !(launcherItem instanceof ShortcutItem)){
            ArrayList<ResolveInfo> links = ShortcutResolver.getInstance(activity).findActivitiesByPackage(((AppItem) launcherItem).getPackageName());
            if(links != null && links.size() > 0) {
                // With links, appOperations is copied into a five-slot array whose last slot is
                // the link entry, leaving the shared array unchanged; otherwise the shared array
                // is used as is.
                items = new ContextMenuActions.ContextOperation[ContextMenuActions.appOperations.length + 1];
                for (int i = 0; i < ContextMenuActions.appOperations.length; i++){
                    items[i] = new ContextMenuActions.ContextOperation(ContextMenuActions.appOperations[i]);
                }
                if(links.size() > 0)
                    items[ContextMenuActions.appOperations.length] = ContextMenuActions.selectLinkOperation;
            }else{
                items = ContextMenuActions.appOperations;
            }

        }else{
            items = ContextMenuActions.appOperations;
        }

        adapter = new ContextMenuAdapter(getContext(), 0, items);
        adapter.setItemField(itemField);
        adapter.setLauncherItem(launcherItem);

        listView.setAdapter(adapter);

        childCount = ContextMenuActions.appOperations.length + 1;
        viewHeight = computeContentHeight(childCount);
        viewWidth = (int) getResources().getDimension(ResourceHelper.getDimenId("context_menu_width"));
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = viewHeight;
        params.width = viewWidth;
        listView.setLayoutParams(params);
        setVisibility(View.INVISIBLE);
        selectedPosition = -1;
    }

    /**
     * Like prepareItemMenu, but centered on the given left and top instead of the item's own
     * position, without the resize entry, and sized at four rows.
     */
    public void prepareMenuAt(MainActivity activity, ScaledItem launcherItem, ItemField itemField, float left, float top) {
        Logger.log("ContextMenu", "Preparing for " + launcherItem + " on " + (itemField == null ? null : itemField.getFieldName()));
        this.launcherItem = launcherItem;
        this.activity = activity;

        computeItemPosition(left, top, launcherItem.getWidth(), launcherItem.getHeight());

        int childCount;
        ContextMenuActions.ContextOperation[] items = null;

        items = ContextMenuActions.noResizeOperations;


        adapter = new ContextMenuAdapter(getContext(), 0, items);
        adapter.setItemField(itemField);
        adapter.setLauncherItem(launcherItem);

        listView.setAdapter(adapter);

        childCount = ContextMenuActions.noResizeOperations.length + 1;
        viewHeight = computeContentHeight(childCount);
        viewWidth = (int) getResources().getDimension(ResourceHelper.getDimenId("context_menu_width"));
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = viewHeight;
        params.width = viewWidth;
        listView.setLayoutParams(params);
        setVisibility(View.INVISIBLE);
        selectedPosition = -1;
    }

    /**
     * Offers only info and uninstall. No field is set on the adapter, and the list is first sized
     * for five rows until onMeasure recounts it as two.
     */
    public void prepareShortMenu(MainActivity activity, ScaledItem launcherItem) {
        this.activity = activity;
        this.launcherItem = launcherItem;

        computeItemPosition(launcherItem.getLeft(), launcherItem.getTop(), launcherItem.getWidth(), launcherItem.getHeight());

        ContextMenuActions.ContextOperation[] items = ContextMenuActions.infoDeleteOperations;

        adapter = new ContextMenuAdapter(getContext(), 0, items);
        adapter.setLauncherItem(launcherItem);
        listView.setAdapter(adapter);

        int childCount = ContextMenuActions.appOperations.length + 1;
        viewHeight = computeContentHeight(childCount);
        viewWidth = (int) getResources().getDimension(ResourceHelper.getDimenId("context_menu_width"));
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = viewHeight;
        params.width = viewWidth;
        listView.setLayoutParams(params);
        setVisibility(View.INVISIBLE);
        selectedPosition = -1;
    }

    /**
     * Stores the item center and enlarged size, reads the display size, and sets directionFlags.
     * For left 100 and width 200, the center x is 200 and itemWidth is 260. The horizontal test
     * compares against half of the screen width minus the status and navigation bar heights: with
     * a width of 1080 and bars of 60 and 120, the threshold is 450.
     */
    private void computeItemPosition(float left, float top, float width, float height) {
        itemCenterX = left + width / 2;
        itemCenterY = top + height / 2;
        itemWidth = width * 1.3f;
        itemHeight = height * 1.3f;
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        directionFlags = 0;
        if (itemCenterX > (screenWidth - LauncherDefaults.statusBarHeight - LauncherDefaults.navBarHeight) / 2) {
            // Context Menu should appear on Left side
            Logger.log("ContextPosition", "Left");
            directionFlags += 1;
        } else {
            Logger.log("ContextPosition", "Right");
            directionFlags += 2;
        }

        if (itemCenterY > screenHeight / 2) {
            // Context Menu should appear on Up side
            Logger.log("ContextPosition", "Up");
            directionFlags += 4;
        } else {
            Logger.log("ContextPosition", "Down");
            directionFlags += 8;
        }
    }

    /**
     * Fades the menu out and runs callback at the end; with the resize dialog showing, it instead
     * removes the dialog and runs callback at once. Otherwise two animators run: the first fades
     * every row but the selected one over 200 ms, and the second starts 200 ms later and fades the
     * selected row over 300 ms. The callback runs at the end of the first when nothing is
     * selected, and 50 ms after the end of the second when a row is, so it runs once either way.
     */
    public void hide(final Runnable callback) {

        if(resizeDialogShown){
            ((ViewGroup)getParent()).removeView(resizeDialog);
            resizeDialogShown = false;

            if(callback != null)
                callback.run();


        }else {

            fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
            fadeAnimator.setInterpolator(new DecelerateInterpolator());

            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value= (float)animation.getAnimatedValue();
                    if(value != 0){
                        if(listView != null){
                            for (int i = listView.getChildCount() - 1; i >= 0; i--) {
                                if ( listView.getChildAt(i) != null && i != selectedPosition) {
                                    listView.getChildAt(i).setAlpha(value);
                                }
                            }
                        }
                    }else{
                        // Clearing the item stops onMeasure from repositioning the menu while it
                        // hides.
                        launcherItem = null;

                        if(listView != null){
                            for (int i = listView.getChildCount() - 1; i >= 0; i--) {
                                if (listView.getChildAt(i) != null && i != selectedPosition) {
                                    listView.getChildAt(i).setVisibility(View.INVISIBLE);
                                    listView.getChildAt(i).setAlpha(1f);
                                }
                            }
                        }

                        // With no selected row there is nothing left for the second animator to
                        // show, so the menu is finished here.
                        if(selectedPosition < 0){
                            if(callback != null)
                                callback.run();
                            setVisibility(GONE);
                        }
                        fadeAnimator = null;

                        directionFlags = 0;
                    }
                }
            });
            fadeAnimator.setDuration(200);
            fadeAnimator.start();

            itemFadeAnimator = ValueAnimator.ofFloat(1f, 0f);
            itemFadeAnimator.setInterpolator(new DecelerateInterpolator());
            itemFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();

                        if (listView != null && listView.getChildAt(selectedPosition) != null) {
                            listView.getChildAt(selectedPosition).setAlpha(value);
                        }


                    if (value == 0) {
                        // The short delay lets the last frame draw before the callback and the
                        // reset.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(selectedPosition >= 0 && callback != null)
                                    callback.run();
                                if (listView != null && listView.getChildAt(selectedPosition) != null) {
                                    // The row is hidden and its alpha and scale are reset, so a
                                    // recycled row starts clean the next time the menu shows.
                                    listView.getChildAt(selectedPosition).setVisibility(View.INVISIBLE);
                                    listView.getChildAt(selectedPosition).setAlpha(1f);
                                    listView.getChildAt(selectedPosition).setScaleX(1f);
                                    listView.getChildAt(selectedPosition).setScaleY(1f);
                                }
                                setVisibility(GONE);
                                directionFlags = 0;
                                itemFadeAnimator = null;
                            }
                        }, 50);
                    }
                }
            });
            itemFadeAnimator.setStartDelay(200);
            itemFadeAnimator.setDuration(300);
            itemFadeAnimator.start();
        }
    }

    /**
     * True while either of hide's fades is still running.
     */
    public boolean isAnimating(){
        return fadeAnimator != null || itemFadeAnimator != null;
    }
    
    /**
     * Posting defers showContent until the current message finishes, after the prepare call's
     * layout changes are queued.
     */
    public void show() {
        post(showRunnable);
    }

    Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            showContent( );
        }
    };

    Runnable measureRunnable = new Runnable() {
        @Override
        public void run() {
            measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
        }
    };

    /**
     * After the children are measured, and only while an item is set, the size is recomputed from
     * the adapter's row count and the menu is placed. It goes beside the enlarged item box on the
     * side chosen by bit 2. If that would cross a screen edge, it is centered over the item and
     * placed below it (bit 8) or above it with a 40 dp overlap. For example, with center x 500,
     * itemWidth 260, viewWidth 600 and bit 2 clear, the left edge of -230 is off screen, so the
     * menu is centered at x 200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (launcherItem != null) {
            viewWidth = (int) getResources().getDimension(ResourceHelper.getDimenId("context_menu_width"));
            viewHeight = computeContentHeight(adapter.getCount());
            Logger.log("ContextPosition", "viewWidth=" + viewWidth + " viewHeight=" + viewHeight + " itemCenX=" + itemCenterX + " itemCenY=" + itemCenterY + " itemHeight=" + itemHeight + " itemWidth=" + itemWidth);

            // Measuring can happen again after show, so the show request is repeated here;
            // showContent ignores it once the view is visible.
            post(showRunnable);

            if (directionFlags != 0) {
                // Place the menu beside the item; if it leaves the screen horizontally, place it above or below the item instead
                int flagRight = directionFlags & 2;
                int flagDown = directionFlags & 8;
                int leftC = (int) (flagRight > 0 ? itemCenterX + itemWidth / 2 : itemCenterX - itemWidth / 2 - viewWidth);
                boolean hitted = false;
                Logger.log("ContextPosition", "left=" + leftC);
                if (leftC + viewWidth > screenWidth) {
                    Logger.log("ContextPosition", "Hitted right, trying vertical");
                    leftC = screenWidth - viewWidth;
                    hitted = true;
                } else if (leftC < 0) {
                    Logger.log("ContextPosition", "Hitted left, trying vertical");
                    leftC = 0;
                    hitted = true;
                }
                // By default the menu is centered vertically on the item.
                int topC = (int) (itemCenterY - viewHeight / 2);
                if (hitted) {
                    leftC = (int) (itemCenterX - viewWidth / 2.0f);

                    topC = (int) (flagDown > 0 ? itemCenterY + itemHeight / 2 : itemCenterY - itemHeight / 2 - viewHeight + GraphicsUtils.dpToPx(40f, getContext()));
                    if (topC + viewHeight > screenHeight) {
                        Logger.log("ContextPosition", "Hitted bottom");
                    } else {
                        Logger.log("ContextPosition", "Centering horizontally by icon");
                    }
                }

                // A menu above the screen top starts just below the status bar, and one reaching
                // the navigation bar is pulled up to end at it.
                if (topC < 0)
                    topC = LauncherDefaults.statusBarHeight;

                if (topC + viewHeight > screenHeight - LauncherDefaults.navBarHeight)
                    topC = screenHeight - LauncherDefaults.navBarHeight - viewHeight;

                setX(leftC + 0);
                setY(topC + 0);
            }
        }

        // The measured size is always the computed one, whatever the parent asked for; without an
        // item, the last computed values are kept.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Does nothing if already visible, so the repeated posts from onMeasure are harmless. Blur is
     * turned off during the fade, the rows that hide left invisible are shown again, and the list
     * fades in over 200 ms.
     */
    private void showContent() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);

            if(activity != null){
                activity.setBlurEnabled(false, null);
            }

            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                if(child.getTag() != titleView && child.getTag() != footerView)
                    child.setVisibility(View.VISIBLE);
            }

            listView.setAlpha(0f);

            ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
            fadeAnimator.setInterpolator(new DecelerateInterpolator());
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value= (float)animation.getAnimatedValue();
                    listView.setAlpha(value);
                    if(value == 1f){
                        // 250 ms after the fade-in ends, blur is restored and the list height is
                        // recomputed for the rows actually laid out.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(activity != null){
                                    activity.setBlurEnabled(true, null);
                                }

                                ViewGroup.LayoutParams params = listView.getLayoutParams();
                                params.height = computeContentHeight(listView.getChildCount());
                                listView.setLayoutParams(params);
                            }
                        }, 250);
                    }
                }
            });
            fadeAnimator.setStartDelay(0);
            fadeAnimator.setDuration(200);
            fadeAnimator.start();
        }
    }

    /**
     * Height in pixels: each row's height plus its divider, with three bottom margins added once.
     * With rows of 48, a divider of 1, a margin of 8 and five rows, the result is 5 x 49 + 24 =
     * 269.
     */
    private int computeContentHeight(int itemsCount) {
        int dividerHeight = 3;
        return (int) (
                ( itemsCount *
                        ( getResources().getDimension(ResourceHelper.getDimenId("context_menu_layout_height")) + getResources().getDimension(ResourceHelper.getDimenId("context_menu_item_divider")) )
                      +  (dividerHeight * getResources().getDimension(ResourceHelper.getDimenId("context_menu_item_bot_margin")) )
                )
        );
    }
}

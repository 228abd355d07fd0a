package com.belnevo.launcher;

import android.animation.ValueAnimator;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevo.launcher.contextmenu.ContextMenuView;
import com.belnevo.launcher.detection.BillingManager;
import com.belnevo.launcher.dialogs.ActivityCommands;
import com.belnevo.launcher.dialogs.DialogManager;
import com.belnevo.launcher.drawer.AppDrawer;
import com.belnevo.launcher.drawer.DrawerMarker;
import com.belnevo.launcher.drawer.SettingsDrawer;
import com.belnevo.launcher.drawer.SwipeDrawer;
import com.belnevo.launcher.drawer.SwipeDrawerController;
import com.belnevo.launcher.drawer.WidgetDrawerView;
import com.belnevo.launcher.guide.GuideManager;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.LabeledItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.ShortcutItem;
import com.belnevo.launcher.itemfield.BlockHoldingItemField;
import com.belnevo.launcher.itemfield.DbItemField;
import com.belnevo.launcher.itemfield.FieldMoveController;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.itemfield.ItemFieldContainer;
import com.belnevo.launcher.itemfield.SideBar;
import com.belnevo.launcher.itemfield.SlideScreen;
import com.belnevo.launcher.itemfield.WorkTable;
import com.belnevo.launcher.itemfield.WorkTableMoveController;
import com.belnevo.launcher.itemfield.editor.ItemFieldEditor;
import com.belnevo.launcher.itemfield.editor.preset.PresetDialogManager;
import com.belnevo.launcher.itemfield.foldercontent.FolderContentLayout;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;
import com.github.mmin18.widget.RealtimeBlurView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * The launcher's home activity and the hub the other parts call. It builds the view tree in code
 * (drag layer, item fields, editor, folder view, context menu and the three drawers), joins the
 * controllers, registers the receivers, and restores the fields (or builds the default layout on
 * the first run). Several member names do not say what their callers use them for; the comment of
 * each such member tells what it does.
 */
public class MainActivity extends FragmentActivity implements DrawerMarker {
    private static final String TAG = "MainActivity";

    /** Int extra with the activity-command bits handed to DialogManager. */
    public static final String EXTRA_ACTIVITY_COMMAND = "com.belnevo.toucher.activity_command";
    private static final String INTENT_PREFIX = "com.belnevo.launcher.intent.";
    /** The store's public key is not part of the sources; the billing helper answers unpaid. */
    private static final String BILLING_KEY = "";
    private static final int REQUEST_STORAGE = 1;
    /** Request code for ACTION_APPWIDGET_BIND: on success the widget is placed at getCatcherPoint(). */
    public static final int REQUEST_BIND_WIDGET = 11;
    /** Request code for a widget's configure activity: on cancel the widget id is released. */
    public static final int REQUEST_CONFIGURE_WIDGET = 12;

    // Public state read by the other parts
    /** Licence and purchase state; created before any drawer or dialog that reads it. */
    public BillingManager licenseChecker;
    /** The app drawer (same object as getAppDrawer()). */
    public AppDrawer appDrawer;
    /**
     * True while the activity is resumed. DialogManager and FloatLayout poll it and act only while
     * it is true.
     */
    public boolean isActivityResumed = false;
    /** Time of the last rate/store action (RateDialog writes it). */
    public long lastTimestamp = 0;
    /** Command that opens the settings drawer; execute() may be called any number of times. */
    public DrawerCommand openSettingsDrawer = new DrawerCommand();

    // Views
    private FloatLayout floatLayout;
    private PageIndicatorView pageIndicator;
    private WorkTable workTable;
    private SideBar sideBar;
    private SideBar editBar;
    private SideBar topDock;
    private SideBar bottomDock;
    private SlideScreen slidePanel;
    private ItemFieldContainer workTableContainer;
    private ItemFieldContainer sideBarContainer;
    private ItemFieldContainer editBarContainer;
    private ItemFieldContainer topDockContainer;
    private ItemFieldContainer bottomDockContainer;
    private ItemFieldContainer panelContainer;
    private ImageView floatTop;
    private ItemFieldEditor itemFieldEditor;
    private ContextMenuView contextMenuView;
    private FolderContentLayout folderContentLayout;
    private CheckButton checkButton;
    private TouchGate folderGate;
    private RealtimeBlurView appDrawerBlur;
    private View dimView;
    private RelativeLayout appDrawerParent;
    private RelativeLayout settingsDrawerParent;
    private RelativeLayout widgetDrawerParent;
    private SettingsDrawer settingsDrawer;
    private WidgetDrawerView widgetDrawer;

    // Controllers
    private FieldMoveController fieldMoveController;
    private WorkTableMoveController workTableMoveController;
    private SwipeDrawerController swipeDrawerController;
    private final ArrayList<ItemField> fields = new ArrayList<>();

    // Receivers
    private IntentReceiver intentReceiver;
    private NotificationCatcher notificationCatcher;
    private BroadcastReceiver packageReceiver;

    // State
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean firstLaunch = false;
    private boolean guideRequested = false;
    private boolean sideBarShown = true;
    private boolean topBarShown = true;
    private boolean botBarShown = true;
    private boolean gridShown = false;
    private boolean searchShown = false;
    private boolean mostHidden = false;
    private boolean blurActive = false;
    private boolean liveBlur = true;
    private boolean touchEnabled = true;
    private boolean swipeEnabled = true;
    private boolean editorActive = false;
    private boolean editorOpen = false;
    private boolean wallpaperUnavailable = false;
    private boolean tableRemoveMode = false;
    private boolean drawerClosing = false;
    private boolean appDrawerSwiping = false;
    private boolean contextMenuOpen = false;
    private boolean resizeShown = false;
    private final HashMap<ScaledItem, float[]> resizeScales = new HashMap<>();
    private boolean contextMenuClosing = false;
    private boolean tableIndicatorEnabled = true;
    private boolean indicatorAnimated = true;
    private boolean iconIndicators = false;
    private boolean purchaseFlowActive = false;
    private boolean dragInProgress = false;
    private boolean floatFlyingBack = false;
    private ItemField drawerDragField;
    private boolean dragRoutedHere = false;
    private AppItem folderDragItem;
    private Point folderDragOffset = new Point();
    private boolean folderDragCancelPending = false;
    private Point lastDropPoint = new Point();
    private float drawerFraction = 0;
    private int pageCount = 1;
    private int homePage = 0;
    private int maxScroll = 0;
    private int pageScroll = 0;
    private Intent pendingIntent;
    private Runnable pendingAction;
    private String uninstallPackage;
    private final HashSet<String> badgedPackages = new HashSet<>();
    private final LinkedList<Runnable> itemQueue = new LinkedList<>();
    private int queuedCount = 0;
    private final UiState uiState = new UiState();
    private static boolean greetAfterRestart = false;

    // Start

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        if (LauncherApplication.appContext == null) {
            LauncherApplication.appContext = getApplicationContext();
        }
        ResourceHelper.init(getApplicationContext());

        // Resources and database: opening the store creates the tables on the first run.
        PrefStore prefs = PrefStore.getInstance(this);
        DatabaseHelper.getInstance(this);
        firstLaunch = !prefs.getBoolean("pref_layout_defaulted", false);
        guideRequested = !prefs.getBoolean("pref_disable_guide", false)
                && !prefs.getBoolean("pref_disable_guide2", false);
        sideBarShown = prefs.getBoolean("pref_rgt_bar_state", true);
        topBarShown = prefs.getBoolean("pref_top_bar_state", true);
        botBarShown = prefs.getBoolean("pref_bot_bar_state", true);
        gridShown = prefs.getBoolean("pref_show_grid_table", false);
        mostHidden = prefs.getBoolean("pref_drawer_most_shown", false);
        tableIndicatorEnabled = prefs.getBoolean("pref_enable_table_indicator", true);
        iconIndicators = prefs.getBoolean("reserv_pref_icon_indicator", false);

        LauncherDefaults.initFromActivity(this);
        ResourceHelper.setVariantSuffix(prefs.getBoolean("pref_folder_color_light", true) ? "_light" : "");

        licenseChecker = new BillingManager(this, BILLING_KEY, new BillingManager.PremiumStateListener() {
            @Override
            public void onPremiumChanged(boolean premium) {
                Logger.log(TAG, "premium=" + premium);
                applyInfiniteScroll(premium);
            }
        });
        licenseChecker.scanInstalledApps(null);
        GuideManager.init(this);
        DialogManager.getInstance(this);

        buildViews();
        joinParts();
        registerReceivers();

        floatLayout.post(new Runnable() {
            @Override
            public void run() {
                loadFields();
            }
        });
    }

    private int dimen(String name) {
        return (int) getResources().getDimension(ResourceHelper.getDimenId(name));
    }

    private ItemFieldContainer wrap(ItemField field, String name) {
        field.setTag(name);
        ItemFieldContainer container = new ItemFieldContainer(this);
        container.setActivity(this);
        container.setClipChildren(false);
        container.addView(field, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fields.add(field);
        return container;
    }

    private ImageView handle(String idName, String drawable, int... rules) {
        ImageView view = new ImageView(this);
        view.setId(ResourceHelper.getViewId(idName));
        view.setImageResource(ResourceHelper.getDrawableId(drawable));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(0f);
        int w = rules[0] == RelativeLayout.ALIGN_PARENT_TOP || rules[0] == RelativeLayout.ALIGN_PARENT_BOTTOM
                ? ViewGroup.LayoutParams.MATCH_PARENT : (int) LauncherDefaults.tableMoveBorder;
        int h = w == ViewGroup.LayoutParams.MATCH_PARENT ? (int) LauncherDefaults.tableMoveBorder : ViewGroup.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        for (int rule : rules) {
            lp.addRule(rule);
        }
        floatLayout.addView(view, lp);
        return view;
    }

    private RelativeLayout drawerParent(SwipeDrawer drawer) {
        RelativeLayout parent = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = (int) LauncherDefaults.sidebarWidth;
        parent.setClipChildren(true);
        floatLayout.addView(parent, lp);
        RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(getAppDrawerWidthGap(),
                LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight - LauncherDefaults.statusBarHeight);
        dlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        parent.addView(drawer, dlp);
        return parent;
    }

    /** Builds the view tree: the drag layer with the fields, overlays and drawers on top. */
    private void buildViews() {
        setContentView(ResourceHelper.getLayoutId("activity_main"));
        ViewGroup root = (ViewGroup) findViewById(ResourceHelper.getViewId("rlMain"));
        floatLayout = new FloatLayout(this);
        floatLayout.setClipChildren(false);
        root.addView(floatLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        workTable = new WorkTable(this);
        sideBar = new SideBar(this);
        editBar = new SideBar(this);
        // The edit bar holds no items of its own: setPresetCommon brings this empty list back.
        editBar.setItemList(new TreeMap<Integer, ScaledItem>());
        topDock = new SideBar(this);
        bottomDock = new SideBar(this);
        slidePanel = new SlideScreen(this);

        // Stacking order: later fields win in FieldMoveController.
        workTableContainer = wrap(workTable, "worktable");
        topDockContainer = wrap(topDock, "top_dock");
        bottomDockContainer = wrap(bottomDock, "bottom_dock");
        panelContainer = wrap(slidePanel, "panel");
        sideBarContainer = wrap(sideBar, "sidebar");
        editBarContainer = wrap(editBar, "editbar");

        floatLayout.addView(workTableContainer, new RelativeLayout.LayoutParams(0, 0));
        pageIndicator = new PageIndicatorView(this);
        RelativeLayout.LayoutParams pil = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) GraphicsUtils.dpToPx(16, this));
        pil.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        floatLayout.addView(pageIndicator, pil);
        floatLayout.addView(topDockContainer, new RelativeLayout.LayoutParams(0, 0));
        floatLayout.addView(bottomDockContainer, new RelativeLayout.LayoutParams(0, 0));
        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams(LauncherDefaults.screenWidth, 0);
        panelLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        floatLayout.addView(panelContainer, panelLp);
        floatLayout.addView(sideBarContainer, new RelativeLayout.LayoutParams(0, 0));
        floatLayout.addView(editBarContainer, new RelativeLayout.LayoutParams(0, 0));

        dimView = new View(this);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        dimView.setVisibility(View.GONE);
        floatLayout.addView(dimView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        appDrawerBlur = new RealtimeBlurView(this);
        appDrawerBlur.setVisibility(View.GONE);
        floatLayout.addView(appDrawerBlur, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        appDrawer = new AppDrawer(this);
        settingsDrawer = new SettingsDrawer(this);
        widgetDrawer = new WidgetDrawerView(this);
        appDrawerParent = drawerParent(appDrawer);
        settingsDrawerParent = drawerParent(settingsDrawer);
        widgetDrawerParent = drawerParent(widgetDrawer);

        itemFieldEditor = new ItemFieldEditor(this);
        itemFieldEditor.setVisibility(View.GONE);
        // The editor takes every touch in modes 2 and 3: it stops at the edit bar, which takes its own.
        RelativeLayout.LayoutParams efl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        efl.rightMargin = (int) LauncherDefaults.sidebarWidth;
        floatLayout.addView(itemFieldEditor, efl);

        // The folder takes no touches of its own: TouchEventHandler hands them on (forwardToFolder).
        folderContentLayout = new FolderContentLayout(this);
        folderGate = new TouchGate(this);
        folderGate.addView(folderContentLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        floatLayout.addView(folderGate, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        contextMenuView = new ContextMenuView(this);
        contextMenuView.setVisibility(View.GONE);
        floatLayout.addView(contextMenuView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        checkButton = new CheckButton(this);
        int checkSize = (int) GraphicsUtils.dpToPx(48, this);
        RelativeLayout.LayoutParams cbl = new RelativeLayout.LayoutParams(checkSize, checkSize);
        cbl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cbl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cbl.topMargin = LauncherDefaults.statusBarHeight + (int) GraphicsUtils.dpToPx(8, this);
        floatLayout.addView(checkButton, cbl);

        // The drag handles must be direct children of the FloatLayout.
        handle("ivFloatLeft", "page_hover_left", RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.ALIGN_PARENT_BOTTOM);
        handle("ivFloatRight", "page_hover_right", RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.ALIGN_PARENT_BOTTOM);
        floatTop = handle("ivFloatTop", "page_hover_top", RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.ALIGN_PARENT_RIGHT);
        handle("ivFloatBottom", "page_hover_bottom", RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutFields();
    }

    /** Places the field containers from the screen metrics and the bar states. */
    private void layoutFields() {
        int w = LauncherDefaults.screenWidth;
        int h = LauncherDefaults.screenHeight;
        int sbw = (int) LauncherDefaults.sidebarWidth;
        int dock = dimen("dock_height");
        int status = LauncherDefaults.statusBarHeight;
        int nav = LauncherDefaults.navBarHeight;
        int dockWidth = w - (sideBarShown ? sbw : 0);

        placeField(workTable, workTableContainer, 0, 0, w, h, true);
        placeField(topDock, topDockContainer, 0, 0, dockWidth, status + dock, topBarShown);
        placeField(bottomDock, bottomDockContainer, 0, h - nav - dock, dockWidth, dock + nav, botBarShown);
        placeField(sideBar, sideBarContainer, w - sbw, 0, sbw, h, sideBarShown);
        placeField(editBar, editBarContainer, w - sbw, 0, sbw, h, true);
        RelativeLayout.LayoutParams elp = (RelativeLayout.LayoutParams) editBarContainer.getLayoutParams();
        elp.width = editorOpen ? sbw : 0;
        elp.leftMargin = 0;
        elp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        editBarContainer.setLayoutParams(elp);
        slidePanel.setDimensions(0, h - dock - nav, w, dock + nav);
        // FloatLayout puts the top handle under the status bar and removes what is dropped above
        // its bottom edge: over a shown top dock it has no height, so the dock takes its drops and
        // only the status bar strip above the dock removes.
        floatTop.getLayoutParams().height = topBarShown ? 0 : (int) LauncherDefaults.tableMoveBorder;
        floatTop.requestLayout();
        if (pageIndicator != null) {
            RelativeLayout.LayoutParams pil = (RelativeLayout.LayoutParams) pageIndicator.getLayoutParams();
            pil.bottomMargin = nav + (botBarShown ? dock : 0) + (int) LauncherDefaults.indicatorDotMarginBottom;
            pil.rightMargin = sideBarShown ? sbw : 0;
            pageIndicator.setLayoutParams(pil);
        }
    }

    private void placeField(ItemField field, ItemFieldContainer container, int x, int y, int width, int height, boolean shown) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = width;
        lp.height = height;
        container.setLayoutParams(lp);
        container.setVisibility(shown ? View.VISIBLE : View.GONE);
        field.setVisibility(shown ? View.VISIBLE : View.GONE);
        field.setDimensions(x, y, width, height);
    }

    /** Joins fields, editor, folder view, drawers and the touch/drag controllers. */
    private void joinParts() {
        floatLayout.setThisActivity(this);
        fieldMoveController = new FieldMoveController(this, floatLayout);
        floatLayout.setItemMoveHelper(fieldMoveController);
        for (ItemField field : fields) {
            field.setActivity(this);
            fieldMoveController.addField(field);
        }
        slidePanel.setAnimationContainer(panelContainer);
        workTableMoveController = new WorkTableMoveController(this, floatLayout);
        workTableMoveController.addTable(workTable);

        itemFieldEditor.setActivity(this);
        itemFieldEditor.setWorkTable(workTable);
        workTable.setEditor(itemFieldEditor);
        workTable.setShowGrid(gridShown);
        applyInfiniteScroll(licenseChecker.isPremium());
        folderContentLayout.setMainActivity(this);
        folderContentLayout.setBlurEnabled(isBlurEnabled());

        appDrawer.setActivity(this);
        settingsDrawer.setActivity(this);
        widgetDrawer.setActivity(this);
        appDrawer.setContent(ResourceHelper.getLayoutId("drawer_apps_content"));
        settingsDrawer.setContent(ResourceHelper.getLayoutId("drawer_settings_content"));
        widgetDrawer.setContent(ResourceHelper.getLayoutId("drawer_widgets_content"));
        for (SwipeDrawer drawer : new SwipeDrawer[]{appDrawer, settingsDrawer, widgetDrawer}) {
            drawer.setMaxWidth(getAppDrawerWidthGap());
            drawer.setItemMoveHelper(fieldMoveController);
        }
        swipeDrawerController = new SwipeDrawerController(this);
        swipeDrawerController.attachSwipeListener(floatLayout.getCatcher());
        fieldMoveController.scheduleZoneBuild();
    }

    /** Infinite scroll is a pro feature: on only for premium users who left the switch on. */
    private void applyInfiniteScroll(boolean premium) {
        if (workTable != null) {
            workTable.setInfiniteScroll(premium && PrefStore.getInstance(this).getBoolean("reserv_pref_infinite_scroll", true));
        }
    }

    /** First run: the default layout and the greeter; later runs: every field from the database. */
    private void loadFields() {
        if (isFinishing()) {
            return;
        }
        layoutFields();
        if (firstLaunch) {
            int w = LauncherDefaults.screenWidth;
            int h = LauncherDefaults.screenHeight;
            int sbw = (int) LauncherDefaults.sidebarWidth;
            int dock = dimen("dock_height");
            int status = LauncherDefaults.statusBarHeight;
            int nav = LauncherDefaults.navBarHeight;
            LayoutDefaulter.storeScreenDimens(this);
            LayoutDefaulter.createDefaultWorkTable(this, w, h, workTable);
            LayoutDefaulter.createDefaultSidebar(this, sbw, h, sideBar);
            LayoutDefaulter.createDefaultTopDock(this, w - sbw, status + dock, topDock);
            LayoutDefaulter.createDefaultBottomDock(this, w - sbw, dock + nav, bottomDock);
            LayoutDefaulter.createDefaultBottomPanel(this, w, dock * 4 + nav, slidePanel);
            PrefStore.getInstance(this).putBoolean("pref_layout_defaulted", true).apply();
            ActivityCommands.sendCommand1024(this);
        } else {
            for (ItemField field : fields) {
                if (field instanceof DbItemField) {
                    ((DbItemField) field).restore();
                }
            }
            if (greetAfterRestart) {
                greetAfterRestart = false;
                ActivityCommands.sendCommand1024(this);
            }
        }
        workTable.setOnTableScroll(new WorkTable.TableScrollListener() {
            @Override
            public void onScrollPercent(float scrollPercent) {
                // Also told when the table first settles on its home page: the dots and the
                // wallpaper follow the table's scroll.
                setPageScroll((int) workTable.getScrollDX());
            }
        });
        fieldMoveController.scheduleZoneBuild();
    }

    // Receivers

    private void register(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"OPEN_LAUNCHER_SETTINGS", "PRESET_RESTORE", "PRESET_SAVE_AS", "PRESET_DELETE",
                "SHOWGRID_ON", "SHOWGRID_OFF", "OPEN_EDITOR", "ADD_BLOCK", "DELETE_BLOCK", "CLOSE_CONTEXT_MENU",
                "HIDE_MOST", "SHOW_MOST", "INC_RUN_COUNT", "SEARCH_APP_OPEN", "SEARCH_APP_CLOSE", "SORT_APPS",
                "SORT_WIDGETS", "COLLAPSE_WIDGETS", "EXPAND_WIDGETS", "BOTBAR_ON", "BOTBAR_OFF", "BOTBAR_SWITCH",
                "TOPBAR_ON", "TOPBAR_OFF", "TOPBAR_SWITCH", "RGTBAR_ON", "RGTBAR_OFF", "RGTBAR_SWITCH",
                "BOTPANEL_OPEN", "BOTPANEL_CLOSE", "APPDRAWER", "BACK", "WIDGET_LIST", "OPEN_WALL_CHOOSER",
                "NOTIFICATIONS", "DIALER", "SMS"}) {
            filter.addAction(INTENT_PREFIX + action);
        }
        for (Operations.Operation op : new Operations.Operation[]{Operations.notifications, Operations.dialer,
                Operations.openNotifications}) {
            if (op != null && op.getAction() != null && !filter.hasAction(op.getAction())) {
                filter.addAction(op.getAction());
            }
        }
        intentReceiver = new IntentReceiver(this);
        register(intentReceiver, filter, false);

        notificationCatcher = new NotificationCatcher();
        register(notificationCatcher, new IntentFilter("com.belnevo.toucher.activity_command_app_notification"), true);
        notificationCatcher.setListener(new NotificationCatcher.Listener() {
            @Override
            public void onAppearanceChanged(boolean appear, String pkgName) {
                applyBadge(pkgName, appear);
            }

            @Override
            public void onPackagesRefreshed(String[] pkgNameList) {
                applyBadgeList(pkgNameList);
            }
        });

        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null || intent.getData() == null) {
                    return;
                }
                String pkg = intent.getData().getSchemeSpecificPart();
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                    if (!replacing) {
                        onPackageRemoved(pkg);
                    }
                } else {
                    onPackageAdded(pkg);
                }
            }
        };
        IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        pkgFilter.addDataScheme("package");
        register(packageReceiver, pkgFilter, false);
    }

    /** Keeps the drawer and the fields in step with an installed or changed app. */
    private void onPackageAdded(String pkg) {
        Logger.log(TAG, "package added " + pkg);
        appDrawer.applyAppSelection(new String[]{pkg}, true);
        fieldMoveController.updateAppNames(new String[]{pkg});
    }

    /** Drops a removed app from the drawer and the fields. */
    private void onPackageRemoved(String pkg) {
        Logger.log(TAG, "package removed " + pkg);
        appDrawer.applyAppSelection(new String[]{pkg}, false);
        ArrayList<String> removed = new ArrayList<>();
        removed.add(pkg);
        fieldMoveController.refreshFieldsAsync(removed);
        badgedPackages.remove(pkg);
        if (pkg.equals(uninstallPackage)) {
            uninstallPackage = null;
        }
    }

    private void applyBadge(String pkg, boolean appear) {
        if (appear) {
            badgedPackages.add(pkg);
        } else {
            badgedPackages.remove(pkg);
        }
        if (!iconIndicators) {
            return;
        }
        fieldMoveController.setBadges(pkg, appear);
        appDrawer.setBadgeFor(pkg, appear);
        if (folderContentLayout.getFolder() != null) {
            // The open folder's badge list: "removed" marks the package badged, "added" clears it.
            if (appear) {
                folderContentLayout.onPackageRemoved(pkg);
            } else {
                folderContentLayout.onPackageAdded(pkg);
            }
        }
    }

    private void applyBadgeList(String[] packages) {
        HashSet<String> next = new HashSet<>(Arrays.asList(packages == null ? new String[0] : packages));
        if (iconIndicators) {
            for (String old : badgedPackages) {
                if (!next.contains(old)) {
                    fieldMoveController.setBadges(old, false);
                }
            }
            for (String pkg : next) {
                fieldMoveController.setBadges(pkg, true);
            }
            appDrawer.setBadgedApps(next.toArray(new String[0]));
        }
        badgedPackages.clear();
        badgedPackages.addAll(next);
    }

    // Lifecycle, intents, results, back

    @Override
    protected void onStart() {
        super.onStart();
        try {
            com.belnevo.launcher.widgets.WidgetHostHolder.getInstance().getHost(this).startListening();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Saves nothing: every start rebuilds the screen from the database, and a restart
     * (restartApp) must not bring back a dialog without the texts its caller set.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityResumed = true;
        if (pendingAction != null) {
            Runnable r = pendingAction;
            pendingAction = null;
            r.run();
        }
        handleCommand(getIntent());
        askForRatingWhenDue();
    }

    /**
     * The like/rate reminder (command 0x800) comes back a week after the first start or the last
     * "later", and not within a week of lastTimestamp (a store visit; RateDialog sets it 3.5 days
     * back after a mailed rating); -1 in reserv_pref_rate_show_date means never again.
     */
    private void askForRatingWhenDue() {
        PrefStore prefs = PrefStore.getInstance(this);
        long date = prefs.getLong("reserv_pref_rate_show_date", 0);
        long now = System.currentTimeMillis();
        if (date == 0) {
            prefs.putLong("reserv_pref_rate_show_date", now).apply();
        } else if (date > 0 && now - date > 7L * 24 * 60 * 60 * 1000
                && now - lastTimestamp > 7L * 24 * 60 * 60 * 1000) {
            prefs.putLong("reserv_pref_rate_show_date", now).apply();
            DialogManager.getInstance(this).showDialog(this, 0x800);
        }
    }

    @Override
    protected void onPause() {
        isActivityResumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            com.belnevo.launcher.widgets.WidgetHostHolder.getInstance().getHost(this).stopListening();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{intentReceiver, notificationCatcher, packageReceiver}) {
            if (receiver != null) {
                try {
                    unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                    Logger.logException(e);
                }
            }
        }
        if (notificationCatcher != null) {
            notificationCatcher.setListener(null);
        }
        if (licenseChecker != null) {
            licenseChecker.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!handleCommand(intent) && intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_HOME)) {
            // Home pressed while home: close what is open, then go to the home page.
            closeAll();
            if (workTable != null && getEditorMode() == 0) {
                workTable.scrollToPage(workTable.getHomePage());
            }
        }
    }

    /**
     * Activity commands go to DialogManager; launcher shortcut actions are broadcast to the
     * IntentReceiver. Each intent is handled once.
     */
    private boolean handleCommand(Intent intent) {
        if (intent == null || intent.getBooleanExtra("com.belnevo.launcher.handled", false)) {
            return false;
        }
        boolean handled = false;
        if (intent.hasExtra(EXTRA_ACTIVITY_COMMAND)) {
            int command = intent.getIntExtra(EXTRA_ACTIVITY_COMMAND, 0);
            Logger.log(TAG, "activity command " + command);
            DialogManager.getInstance(this).showDialog(this, command);
            handled = true;
        } else if (intent.getAction() != null && intent.getAction().startsWith(INTENT_PREFIX)) {
            Intent broadcast = new Intent(intent.getAction());
            if (intent.getExtras() != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.setPackage(getPackageName());
            sendBroadcast(broadcast);
            handled = true;
        }
        if (handled) {
            intent.putExtra("com.belnevo.launcher.handled", true);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log(TAG, "result " + requestCode + " " + resultCode);
        if (licenseChecker != null && (purchaseFlowActive || requestCode == 10001)) {
            purchaseFlowActive = false;
            if (licenseChecker.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        if (requestCode == REQUEST_BIND_WIDGET || requestCode == REQUEST_CONFIGURE_WIDGET
                || (data != null && data.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))) {
            int widgetId = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) : -1;
            if (widgetId < 0) {
                return;
            }
            if (resultCode != RESULT_OK) {
                com.belnevo.launcher.widgets.WidgetHostHolder.getInstance().deleteWidgetId(widgetId);
            } else if (requestCode == REQUEST_BIND_WIDGET) {
                com.belnevo.launcher.widgets.WidgetHostHolder.getInstance().createWidget(this, widgetId,
                        AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId), getCatcherPoint());
            }
            refreshItemFields(true);
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.hasExtra(Intent.EXTRA_SHORTCUT_INTENT)) {
            addShortcutFromResult(data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Places a shortcut returned by a shortcut-creating activity at the last drop point. The item
     * reads intent, name and icon from the result itself; placeItemAt stores it.
     */
    private void addShortcutFromResult(Intent data) {
        Point at = getCatcherPoint();
        ItemField field = getDropTarget(at);
        float w = LauncherDefaults.iconWidth;
        float h = LauncherDefaults.iconHeight;
        ShortcutItem item = new ShortcutItem(this, -1L, at.x - w / 2, at.y - h / 2, w, h, data);
        item.setItemField(field);
        item.setPosition(new Point(at));
        item.applyLayout();
        field.placeItemAt(item, 0, 0);
        field.invalidate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (requestCode == ShortcutItem.requestCode && pendingIntent != null) {
            Intent intent = pendingIntent;
            pendingIntent = null;
            if (granted) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } else if (requestCode == REQUEST_STORAGE) {
            Logger.log(TAG, "storage permission granted=" + granted);
        }
    }

    @Override
    public void onBackPressed() {
        closeInnermost();
    }

    /** Closes every open layer at once (Home pressed). */
    private void closeAll() {
        if (isContextMenuOpen()) {
            closeContextMenu(null, true);
        }
        closeFolder();
        if (appDrawer.isSearchActive()) {
            setAppSearchVisible(false);
        }
        for (SwipeDrawer drawer : new SwipeDrawer[]{widgetDrawer, settingsDrawer, appDrawer}) {
            if (drawer.isOpened()) {
                drawer.animateClose(new Runnable() {
                    @Override
                    public void run() {
                        afterDrawerClosed();
                    }
                }, false);
            }
        }
        closeBotPanel(null);
        if (getEditorMode() > 0) {
            exitEditorMode();
        }
    }

    /** Closes the innermost open layer; returns false when nothing was open. */
    private boolean closeInnermost() {
        if (isContextMenuOpen()) {
            closeContextMenuAll();
            return true;
        }
        if (isFolderVisible()) {
            closeFolder();
            return true;
        }
        if (appDrawer.isOpened() && appDrawer.isSearchActive()) {
            setAppSearchVisible(false);
            return true;
        }
        if (widgetDrawer.isOpened()) {
            widgetDrawer.animateClose(null, false);
            return true;
        }
        if (settingsDrawer.isOpened()) {
            closeDrawerThen(settingsDrawer, null);
            return true;
        }
        if (appDrawer.isOpened()) {
            closeAppDrawer(false);
            return true;
        }
        if (isBotPanelVisible()) {
            closeBotPanel(null);
            return true;
        }
        if (getEditorMode() > 0) {
            return itemFieldEditor.goBack();
        }
        return false;
    }

    // Drawers

    /** Opens the app drawer (shortcut action). */
    public void openAppDrawer() {
        if (appDrawer.isOpened()) {
            return;
        }
        startAppDrawerSwipe();
        prepareBlur(false, appDrawerBlur);
        if (!isSideBarShown()) {
            getEditBar().setPresetApps(this);
            prepareSideBar();
            setEditBarWidth(false);
            setSideBarAlpha(1f, true);
        }
        openAppDrawer(false, new DecelerateInterpolator());
    }

    /** Animated open, from a swipe release. */
    public void openAppDrawer(boolean immediate, Interpolator interpolator) {
        closeOtherDrawers(appDrawer);
        appDrawer.setVisibility(View.VISIBLE);
        appDrawerSwiping = false;
        drawerClosing = false;
        setBlurActive(true, null);
        appDrawer.animateOpen(new Runnable() {
            @Override
            public void run() {
                setBlurEnabled(true, (RealtimeBlurView) null);
            }
        }, immediate, interpolator == null ? new DecelerateInterpolator() : interpolator);
    }

    public void closeAppDrawer(boolean force) {
        appDrawerSwiping = false;
        if (appDrawer.isSearchActive()) {
            appDrawer.hideSearch();
            searchShown = false;
        }
        appDrawer.animateClose(new Runnable() {
            @Override
            public void run() {
                afterDrawerClosed();
            }
        }, force);
    }

    /** The drawer swipe was abandoned: the drawer springs back closed. */
    public void cancelAppDrawerSwipe() {
        appDrawerSwiping = false;
        appDrawer.animateClose(new Runnable() {
            @Override
            public void run() {
                afterDrawerClosed();
            }
        }, true);
    }

    /** Resets scroll and search state of the app drawer after a cancelled swipe. */
    public void resetAppDrawer(boolean hideSearch) {
        if (hideSearch && appDrawer.isSearchActive()) {
            appDrawer.hideSearch();
            searchShown = false;
        }
        appDrawer.resetFragmentState();
        appDrawer.scrollList(0);
    }

    private void afterDrawerClosed() {
        drawerClosing = false;
        setBlurActive(false, null);
        dimView.setVisibility(View.GONE);
        if (!isSideBarShown() && getEditorMode() == 0) {
            setEditBarWidth(true);
        }
        refreshItemFields(false);
    }

    private void closeOtherDrawers(SwipeDrawer keep) {
        for (SwipeDrawer drawer : new SwipeDrawer[]{appDrawer, settingsDrawer, widgetDrawer}) {
            if (drawer != keep && drawer.isOpened()) {
                drawer.animateClose(null, true);
            }
        }
    }

    /** Closes whichever drawer or panel is open, then runs the callback. */
    public void closeDrawer(final Runnable onClosed) {
        if (appDrawer.isOpened()) {
            closeDrawerThen(appDrawer, onClosed);
        } else if (settingsDrawer.isOpened()) {
            closeDrawerThen(settingsDrawer, onClosed);
        } else if (widgetDrawer.isOpened()) {
            widgetDrawer.animateClose(onClosed, false);
        } else if (isBotPanelVisible()) {
            closeBotPanel(onClosed);
        } else if (onClosed != null) {
            onClosed.run();
        }
    }

    /** Closes the app or settings drawer, then runs the callback. */
    private void closeDrawerThen(SwipeDrawer drawer, final Runnable onClosed) {
        drawer.animateClose(new Runnable() {
            @Override
            public void run() {
                afterDrawerClosed();
                if (onClosed != null) {
                    onClosed.run();
                }
            }
        }, false);
    }

    /** Closes the open drawer with the default animation (a drag leaves the drawer). */
    public void closeDrawerDefault() {
        dragInProgress = true;
        closeDrawer(null);
    }

    /**
     * Closes the bottom panel (the panel "drawer" that a folder or a drag leaves), then runs the
     * callback. Settings drawer callers use closeDrawer.
     */
    public void closeSettingsDrawer(Runnable onClosed) {
        if (isBotPanelVisible()) {
            closeBotPanel(onClosed);
        } else if (settingsDrawer.isOpened()) {
            closeDrawerThen(settingsDrawer, onClosed);
        } else if (onClosed != null) {
            onClosed.run();
        }
    }

    /** Opens the settings drawer. */
    public void openSettingsDrawer() {
        if (settingsDrawer.isOpened()) {
            return;
        }
        closeOtherDrawers(settingsDrawer);
        settingsDrawer.setVisibility(View.VISIBLE);
        prepareBlur(false, appDrawerBlur);
        setBlurActive(true, null);
        if (!isSideBarShown() && getEditorMode() == 0) {
            setEditBarWidth(false);
        }
        settingsDrawer.refreshSettings();
        settingsDrawer.animateOpen(null, false, new DecelerateInterpolator());
    }

    /** Opens the widget drawer. */
    public void openWidgetDrawer() {
        if (widgetDrawer.isOpened()) {
            return;
        }
        closeOtherDrawers(widgetDrawer);
        widgetDrawer.setVisibility(View.VISIBLE);
        prepareBlur(false, appDrawerBlur);
        setBlurActive(true, null);
        if (!isSideBarShown() && getEditorMode() == 0) {
            setEditBarWidth(false);
        }
        widgetDrawer.animateOpen(null, false, new DecelerateInterpolator());
    }

    /** Collapses all widget-drawer sections. */
    public void collapseWidgets() {
        widgetDrawer.onDrawerHidden();
    }

    /** Expands all widget-drawer sections. */
    public void expandWidgets() {
        widgetDrawer.onDrawerShown();
    }

    /** Shows the sort choice of the widget drawer. */
    public void sortWidgets() {
        widgetDrawer.onDrawerRefreshed();
    }

    /** Shows the sort choice of the app drawer. */
    public void sortApps() {
        appDrawer.clearSearchState();
    }

    /** Returns the widget drawer view (the widget fragment pushes sections and updates to it). */
    public WidgetDrawerView fieldRestoredListener() {
        return widgetDrawer;
    }

    public AppDrawer getAppDrawer() {
        return appDrawer;
    }

    public AppDrawer getAppsDrawer() {
        return appDrawer;
    }

    /** true hides the most-used strip of the app drawer, false shows it. */
    public void hideMostUsed(boolean hide) {
        mostHidden = hide;
        appDrawer.setMostHidden(hide);
        refreshPresetViews();
    }

    /**
     * Counts one launch of an app in the drawer's store and tabs. The drawer keys an app by its
     * launch activity ("activity:package:class", the key its strip sends); icons on the fields send
     * the package, having counted the launch under it themselves.
     */
    public void incrementRunCount(String appKey) {
        if (appKey == null || appKey.length() == 0) {
            return;
        }
        Intent launch = appKey.startsWith("activity:") ? null : getPackageManager().getLaunchIntentForPackage(appKey);
        if (launch != null && launch.getComponent() != null) {
            appKey = "activity:" + appKey + ":" + launch.getComponent().getClassName();
        }
        appDrawer.searchApps(appKey);
    }

    public boolean isAppDrawerAnimating() {
        return appDrawer.isResized() || (drawerClosing && appDrawer.getDrawerWidth() > 0);
    }

    public boolean isAppsDrawerOpen() {
        return appDrawer.isOpened();
    }

    public boolean isSettingsDrawerAnimating() {
        return settingsDrawer.isResized();
    }

    /** true while the activity is resumed (see the field of the same name). */
    public boolean isWidgetDrawerOpen() {
        return widgetDrawer.isOpened();
    }

    /** The app list finished loading: the first run shows the greeter-led guide afterwards. */
    public void onAppsLoaded() {
        setTouchEnabled(true);
        if (iconIndicators && !badgedPackages.isEmpty()) {
            appDrawer.setBadgedApps(badgedPackages.toArray(new String[0]));
        }
    }

    /** The app drawer starts closing. */
    public void onDrawerClosing() {
        dragInProgress = dragInProgress && isFloatPresent();
        if (appDrawer.isSearchActive()) {
            searchShown = false;
        }
    }

    /** Opens the app drawer with the search field focused. */
    public void openAppSearch() {
        if (!appDrawer.isOpened()) {
            openAppDrawer();
        }
        setAppSearchVisible(true);
    }

    public void setAppSearchVisible(boolean visible) {
        if (visible) {
            appDrawer.showSearch();
            appDrawer.focusSearchField();
        } else {
            appDrawer.hideSearch();
        }
        setSearchShown(visible);
    }

    public void setDrawerClosing(boolean closing) {
        drawerClosing = closing;
    }

    /** Dims the home screen as the drawer opens (fraction 0..1). */
    public void setDrawerFraction(float fraction) {
        drawerFraction = Math.max(0f, Math.min(1f, fraction));
        if (fraction <= 0) {
            drawerClosing = false;
        }
        dimView.setVisibility(drawerFraction > 0 ? View.VISIBLE : View.GONE);
        dimView.setAlpha(drawerFraction * (isBlurEnabled() ? 0.2f : 0.5f));
        if (blurActive) {
            appDrawerBlur.setAlpha(drawerFraction);
        }
        if (!isSideBarShown() && getEditorMode() == 0 && !appDrawerSwiping && fraction > 0) {
            setSideBarAlpha(Math.min(1f, drawerFraction * 2), false);
        }
    }

    /** Records whether the drawer search is shown (side-bar buttons follow it). */
    public void setSearchShown(boolean shown) {
        if (!shown && appDrawer.isSearchActive()) {
            // The close icon in the drawer's search bar ends the search.
            appDrawer.hideSearch();
        }
        searchShown = shown;
        refreshPresetViews();
    }

    /** A finger swipe starts pulling the app drawer out. */
    public void startAppDrawerSwipe() {
        appDrawerSwiping = true;
        closeOtherDrawers(appDrawer);
        if (isContextMenuOpen()) {
            closeContextMenu(null, false);
        }
        appDrawer.setVisibility(View.VISIBLE);
    }

    private void refreshPresetViews() {
        if (appDrawer != null && appDrawer.isOpened()) {
            getPresetManager().setPresetApps(this);
            getPresetManager().invalidate();
        }
    }

    // Item fields & pages

    /** Adds a folder built by FolderBuildTask to its field. */
    public void addItem(final FolderItem folder) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                ItemField field = folder.getItemField() != null ? folder.getItemField() : workTable;
                field.addItemView(folder);
                field.invalidate();
            }
        });
    }

    /** Closes editor menus (preset dialogs) and the context menu. */
    public void dismissEditorMenu() {
        PresetDialogManager.getInstance(this).cancelDialogs();
        if (isContextMenuOpen()) {
            closeContextMenu(null, false);
        }
    }

    public BlockHoldingItemField getBotBar() {
        return bottomDock;
    }

    /** The field under a screen point (widgets from the drawer land on it). */
    public ItemField getDropTarget(Point point) {
        lastDropPoint = new Point(point);
        ItemField field = fieldMoveController.findFieldOrSidebarAt(point.x, point.y);
        if (field == null) {
            field = fieldMoveController.findFieldAt(point.x, point.y);
        }
        return field != null ? field : workTable;
    }

    public SideBar getEditBar() {
        return editBar;
    }

    public FieldMoveController getFieldManager() {
        return fieldMoveController;
    }

    public SideBar getSideBar() {
        return sideBar;
    }

    public SlideScreen getSlidePanel() {
        return slidePanel;
    }

    public WorkTable getTableEditor() {
        return workTable;
    }

    public BlockHoldingItemField getTopBar() {
        return topDock;
    }

    /**
     * Brings the top dock back after an app was launched from (or dragged out of) the drawer and
     * returns it.
     */
    public BlockHoldingItemField getTopBar(boolean refresh) {
        if (refresh && topBarShown) {
            topDockContainer.setVisibility(View.VISIBLE);
            topDock.setVisibility(View.VISIBLE);
            topDock.invalidate();
        }
        return topDock;
    }

    public WorkTable getWorkTable() {
        return workTable;
    }

    /** true while the shared item queue has work (fields skip saving meanwhile). */
    public boolean isBusy() {
        synchronized (itemQueue) {
            return queuedCount > 0;
        }
    }

    /** true while page switching is locked (preset and block editing, an open folder). */
    public boolean isPagingLocked() {
        return getEditorMode() > 1 || isFolderVisible();
    }

    /** true while a preset is edited (editor modes 2 and 3). */
    public boolean isPresetMode() {
        return itemFieldEditor.getMode() >= 2;
    }

    /** A page switch finished. */
    public void onPageSettled(boolean settled) {
        // The page spring moves the table without reporting, so the settled scroll is read here.
        pageScroll = (int) workTable.getScrollDX();
        pageIndicator.setCurrent(currentPage());
        if (settled) {
            pageIndicator.setHint(false);
        }
        updateBackgroundScroll();
    }

    /** Returns the FieldMoveController (same as getFieldManager()). */
    public FieldMoveController pendingRunnables() {
        return fieldMoveController;
    }

    /** Redraws all item fields; a full refresh also re-lays them out. */
    public void refreshItemFields(boolean full) {
        for (ItemField field : fields) {
            if (full) {
                field.requestLayout();
            }
            field.invalidate();
        }
        if (full) {
            fieldMoveController.scheduleZoneBuild();
        }
    }

    /** Rebuilds the page views after an item removal. */
    public void refreshPages() {
        fieldMoveController.refreshGridFields();
        refreshItemFields(true);
        pageIndicator.setPages(pageCount, homePage, currentPage());
    }

    /** Resets page state after an item removal: back to the page on screen, no hints. */
    public void resetPages() {
        setPageHintVisible(false);
        tableRemoveMode = false;
        workTable.scrollToPage(workTable.getCurrentPage());
    }

    /** Runs the Runnable on the shared item queue (in order, on the UI thread). */
    public void runQueued(final Runnable runnable) {
        synchronized (itemQueue) {
            itemQueue.add(runnable);
            queuedCount++;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Runnable next;
                synchronized (itemQueue) {
                    next = itemQueue.poll();
                }
                try {
                    if (next != null) {
                        next.run();
                    }
                } finally {
                    synchronized (itemQueue) {
                        queuedCount--;
                    }
                }
            }
        });
    }

    public void setIndicatorAnimated(boolean animated, boolean immediate) {
        indicatorAnimated = animated;
        if (immediate) {
            pageIndicator.animate().cancel();
            pageIndicator.setAlpha(tableIndicatorEnabled && !animated ? 1f : 0f);
        }
    }

    public void setPageHintVisible(boolean visible) {
        pageIndicator.setHint(visible);
    }

    public void setPageIndicatorVisible(boolean visible) {
        if (!tableIndicatorEnabled) {
            pageIndicator.setAlpha(0f);
            return;
        }
        pageIndicator.animate().cancel();
        if (indicatorAnimated) {
            pageIndicator.animate().alpha(visible ? 1f : 0f).setDuration(200).start();
        } else {
            pageIndicator.setAlpha(1f);
        }
    }

    /** WorkTable reports its scroll position. */
    public void setPageScroll(int scroll) {
        pageScroll = scroll;
        pageIndicator.setCurrent(currentPage());
        updateBackgroundScroll();
    }

    private int currentPage() {
        int width = LauncherDefaults.screenWidth > 0 ? LauncherDefaults.screenWidth : 1;
        int page = Math.round((float) pageScroll / width);
        return Math.max(0, Math.min(pageCount - 1, page));
    }

    public void setShowGridOnTable(boolean show) {
        gridShown = show;
        workTable.setShowGrid(show);
        PrefStore.getInstance(this).putBoolean("pref_show_grid_table", show).apply();
        workTable.invalidate();
        refreshPresetViews();
        if (getEditorMode() > 0) {
            editBar.setPresetTableEditor(this);
            editBar.invalidate();
        }
    }

    /** Turns the page indicator on or off (settings switch). */
    public void setTableIndicator(boolean enabled) {
        tableIndicatorEnabled = enabled;
        pageIndicator.setVisibility(enabled ? View.VISIBLE : View.GONE);
        pageIndicator.setAlpha(enabled && !indicatorAnimated ? 1f : 0f);
    }

    /** Shows the remove-page zone (the home indicator turns into a delete icon). */
    public void setTableRemoveMode(boolean removing) {
        tableRemoveMode = removing;
        if (removing) {
            itemFieldEditor.animateToDeleteIcon();
        } else {
            itemFieldEditor.animateToHomeIcon();
        }
        floatLayout.setTableBgRemove(removing);
    }

    public void setWorkTableVisible(boolean visible) {
        workTableContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        workTable.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Moves the wallpaper with the home pages. */
    public void updateBackgroundScroll() {
        if (maxScroll <= LauncherDefaults.screenWidth || LauncherDefaults.screenWidth <= 0) {
            applyWallpaperOffset(0.5f);
        } else {
            applyWallpaperOffset((float) pageScroll / (maxScroll - LauncherDefaults.screenWidth));
        }
    }

    private void applyWallpaperOffset(float percent) {
        if (wallpaperUnavailable || floatLayout == null || floatLayout.getWindowToken() == null) {
            return;
        }
        try {
            WallpaperManager manager = WallpaperManager.getInstance(this);
            manager.setWallpaperOffsetSteps(pageCount > 1 ? 1f / (pageCount - 1) : 1f, 0f);
            manager.setWallpaperOffsets(floatLayout.getWindowToken(), Math.max(0f, Math.min(1f, percent)), 0f);
        } catch (Exception | LinkageError e) {
            // A host whose WallpaperManager can't load (Robolectric's wallpaper support on SDK 35
            // needs classes that SDK lacks) or has no wallpaper service: the pages scroll without
            // moving the wallpaper.
            wallpaperUnavailable = true;
            Logger.logException(e);
        }
    }

    /** WorkTable reports page count, home page and the scroll width. */
    public void updatePages(int pages, int home, int maxX) {
        pageCount = Math.max(1, pages);
        homePage = home;
        maxScroll = maxX;
        pageIndicator.setPages(pageCount, homePage, currentPage());
        if (getEditorMode() > 0) {
            if (workTable.getCurrentPage() == workTable.getHomePage()) {
                itemFieldEditor.setHomeIndicatorOn();
            } else {
                itemFieldEditor.setHomeIndicatorOff();
            }
        }
    }

    // Bars & panel

    /** Toggles the RIGHT (side) bar (shortcut action RGTBAR_SWITCH). */
    public void botBar() {
        setRightBarVisible(!sideBarShown);
    }

    /** Toggles the BOTTOM dock (shortcut action BOTBAR_SWITCH). */
    public void sideBar() {
        setBottomBarVisible(!botBarShown);
    }

    public void toggleTopBar() {
        setTopBarVisible(!topBarShown);
    }

    /** Shows or hides the bottom-dock container while the widget drawer scrolls or drawers move. */
    public void botDockContainer(boolean visible) {
        if (!botBarShown) {
            bottomDockContainer.setVisibility(View.GONE);
            return;
        }
        bottomDockContainer.animate().cancel();
        if (visible) {
            bottomDockContainer.setVisibility(View.VISIBLE);
            bottomDockContainer.animate().alpha(1f).setDuration(150).start();
        } else {
            bottomDockContainer.animate().alpha(0f).setDuration(150).start();
        }
    }

    public void closeBotPanel(Runnable onClosed) {
        if (slidePanel.getEditorMode() == 0 && isBotPanelVisible()) {
            final Runnable after = onClosed;
            slidePanel.collapsePanel(new Runnable() {
                @Override
                public void run() {
                    refreshItemFields(false);
                    if (after != null) {
                        after.run();
                    }
                }
            });
        } else if (onClosed != null) {
            onClosed.run();
        }
    }

    public void closeBottomPanel(Runnable onClosed) {
        closeBotPanel(onClosed);
    }

    /**
     * true while a drawer is open outside the editor: then only the side bar and the edit bar take
     * touches. In the editor the edit bar takes them as an editor field (canEditField).
     */
    public boolean editBar() {
        return (appDrawer.isOpened() || settingsDrawer.isOpened() || widgetDrawer.isOpened()) && !dragInProgress
                && getEditorMode() == 0;
    }

    /** Shows or hides the edit-bar container. */
    public void editBarContainer(boolean visible) {
        editBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        editBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            editBarContainer.setAlpha(1f);
        }
    }

    public boolean isBotBarShown() {
        return botBarShown;
    }

    /**
     * true while the panel is opened beyond its normal height (full screen, after an item was
     * dragged onto the bottom handle); then only the side bar takes touches.
     */
    public boolean isBotPanelOpen() {
        ViewGroup.LayoutParams lp = panelContainer.getLayoutParams();
        return lp != null && lp.height > slidePanel.getViewHeight();
    }

    /** true while the bottom panel is on screen at all. */
    public boolean isBotPanelVisible() {
        ViewGroup.LayoutParams lp = panelContainer.getLayoutParams();
        return lp != null && lp.height > 0 && panelContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isSideBarShown() {
        return sideBarShown;
    }

    public boolean isSidebarVisible() {
        return sideBarShown && sideBarContainer.getVisibility() == View.VISIBLE;
    }

    public void openBottomPanel(boolean fullScreen, final Runnable onOpened) {
        if (isBotPanelVisible()) {
            if (onOpened != null) {
                onOpened.run();
            }
            return;
        }
        if (isContextMenuOpen()) {
            closeContextMenu(null, false);
        }
        panelContainer.setVisibility(View.VISIBLE);
        slidePanel.setVisibility(View.VISIBLE);
        slidePanel.animatePanel(fullScreen, new Runnable() {
            @Override
            public void run() {
                fieldMoveController.scheduleZoneBuild();
                if (onOpened != null) {
                    onOpened.run();
                }
            }
        });
    }

    /** The edit bar is about to be revealed by a drawer swipe while the side bar is hidden. */
    public void prepareSideBar() {
        editBarContainer(true);
        editBarContainer.setAlpha(0f);
        editBar.setPresetApps(this);
        editBar.invalidate();
    }

    public void setBottomBarVisible(boolean visible) {
        botBarShown = visible;
        PrefStore.getInstance(this).putBoolean("pref_bot_bar_state", visible).apply();
        applyBars();
    }

    /**
     * true puts the edit bar back to its width for the current mode (the editor's button column,
     * otherwise hidden); false widens it to the side-bar column, for a drawer opened while the
     * side bar is off.
     */
    public void setEditBarWidth(boolean restore) {
        boolean column = !restore || editorOpen;
        ViewGroup.LayoutParams lp = editBarContainer.getLayoutParams();
        lp.width = column ? (int) LauncherDefaults.sidebarWidth : 0;
        editBarContainer.setLayoutParams(lp);
        if (column) {
            editBarContainer(true);
        }
    }

    public void setRightBarVisible(boolean visible) {
        sideBarShown = visible;
        PrefStore.getInstance(this).putBoolean("pref_rgt_bar_state", visible).apply();
        applyBars();
    }

    public void setSideBarAlpha(float alpha, boolean animate) {
        View target = isSideBarShown() ? sideBarContainer : editBarContainer;
        target.animate().cancel();
        if (animate) {
            target.animate().alpha(alpha).setDuration(150).start();
        } else {
            target.setAlpha(alpha);
        }
    }

    public void setTopBarVisible(boolean visible) {
        topBarShown = visible;
        PrefStore.getInstance(this).putBoolean("pref_top_bar_state", visible).apply();
        applyBars();
    }

    private void applyBars() {
        layoutFields();
        refreshItemFields(true);
        if (getEditorMode() > 0) {
            editBar.setPresetTableEditor(this);
            editBar.invalidate();
        }
    }

    // Folders

    public void closeFolder() {
        if (folderContentLayout.isFolderShown()) {
            checkButton.setVisibility(View.INVISIBLE);
            folderContentLayout.hideFolder(null);
        }
    }

    /** A drag left the open folder: its editing ends (title and item drag). */
    public void closeFolderEdit() {
        checkButton.setVisibility(View.INVISIBLE);
        View title = folderContentLayout.findViewById(ResourceHelper.getViewId("etFolderName"));
        if (title instanceof TextView && title.hasFocus()) {
            ((TextView) title).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        folderContentLayout.clearDragItem();
    }

    /** true when the top dock takes room above a widget (it is shown). */
    public boolean folderContent() {
        return topBarShown && topDockContainer.getVisibility() == View.VISIBLE;
    }

    /** Passes a touch to the open folder. */
    public void forwardToFolder(MotionEvent event) {
        if (!isFolderVisible()) {
            return;
        }
        // The event is in FloatLayout coordinates, which the full-size folder gate shares.
        MotionEvent local = MotionEvent.obtain(event);
        folderGate.deliver(local);
        local.recycle();
    }

    /** The folder's "done" button, shown while a new title is typed. */
    public CheckButton getCheckButton() {
        return checkButton;
    }

    public Rect getFolderBounds() {
        return folderContentLayout.getRect();
    }

    public boolean isFolderVisible() {
        return folderContentLayout != null && folderContentLayout.isFolderShown();
    }

    /** Moves the dragged item inside the open folder (x,y relative to the folder rect). */
    public void updateFolderDrag(int x, int y) {
        folderContentLayout.onDragMove(x, y);
    }

    // Drag layer

    /** Flies the floating item to target, then runs onDone and clears the drag layer. */
    public void animateFloatItemTo(final Runnable onDone, RectF target) {
        floatFlyingBack = true;
        floatLayout.releaseItemTo(new Runnable() {
            @Override
            public void run() {
                floatFlyingBack = false;
                if (onDone != null) {
                    onDone.run();
                }
                floatLayout.clearItem();
                dragInProgress = false;
            }
        }, true, target);
    }

    public void cancelItemDrop() {
        fieldMoveController.stopFloatItems();
        floatLayout.clearItem();
        dragInProgress = false;
    }

    /** Point where a new widget or shortcut is placed: the last drop point or touch. */
    public Point getCatcherPoint() {
        if (lastDropPoint != null && (lastDropPoint.x != 0 || lastDropPoint.y != 0)) {
            return new Point(lastDropPoint);
        }
        PointF down = floatLayout.getCatcher().getDownPoint();
        return new Point((int) down.x, (int) down.y);
    }

    /** Bounds of the floating item; the centre of the screen when nothing floats. */
    public RectF getFloatItemRect() {
        if (floatLayout.getItem() != null) {
            RectF rect = floatLayout.getFloatRect();
            if (rect.width() > 0 && rect.height() > 0) {
                return rect;
            }
            ScaledItem item = floatLayout.getItem();
            return new RectF(item.getLeft(), item.getTop(), item.getLeft() + item.getWidth(), item.getTop() + item.getHeight());
        }
        float cx = LauncherDefaults.screenWidth / 2f;
        float cy = LauncherDefaults.screenHeight / 2f;
        return new RectF(cx - LauncherDefaults.iconWidth / 2, cy - LauncherDefaults.iconHeight / 2,
                cx + LauncherDefaults.iconWidth / 2, cy + LauncherDefaults.iconHeight / 2);
    }

    public RectF getFloatRect() {
        return floatLayout.getFloatRect();
    }

    public boolean isDragInProgress() {
        return dragInProgress || isFloatPresent();
    }

    /** true while a drop target other than the fields (open folder, remove-page zone) is active. */
    public boolean isDropTargetActive() {
        return tableRemoveMode || isFolderVisible();
    }

    public boolean isFloatPresent() {
        return floatLayout.isFloating() && floatLayout.getItem() != null;
    }

    /** A drawer drag was released; (x,y) is the distance moved since the drag started. */
    public void onDragReleased(int dx, int dy) {
        // The floating icon stays: the drawer shows the item menu over it next, and closing that
        // menu takes the icon away.
        lastDropPoint = new Point(lastDropPoint.x - dx, lastDropPoint.y - dy);
        dragInProgress = false;
        setDrawersVisible((Runnable) null);
    }

    /** A float was dropped on a field at the pointer. */
    public void onFloatDropped(int x, int y) {
        lastDropPoint = new Point(x, y);
        dragInProgress = false;
        floatLayout.hideHandles(true);
    }

    /** An item was removed by dropping it on the remove handle or from the context menu. */
    public void onItemRemoved() {
        dragInProgress = false;
        floatLayout.clearItem();
        refreshItemFields(false);
        GraphicsUtils.vibrateAsync(20, this);
    }

    /** Puts an item back into the drag layer at (x,y) and lets it settle there. */
    public void placeFloatItem(final ScaledItem item, Object source, float x, float y) {
        if (floatFlyingBack) {
            // animateFloatItemTo already flies it to its cell and clears the layer.
            dragInProgress = false;
            return;
        }
        if (floatLayout.getItem() != null) {
            floatLayout.animateReturnTo(new Runnable() {
                @Override
                public void run() {
                    floatLayout.clearItem();
                }
            }, (int) x, (int) y);
        } else {
            item.setLeft(x);
            item.setTop(y);
            item.applyLayout();
        }
        dragInProgress = false;
    }

    /** Drops every floating item back to where it came from. */
    public void releaseFloatItems() {
        fieldMoveController.stopFloatItems();
        floatLayout.releaseItem(clearFloatLayer, true);
        dragInProgress = false;
    }

    /** Clears the drag layer once a float flew back. */
    private final Runnable clearFloatLayer = new Runnable() {
        @Override
        public void run() {
            floatLayout.clearItem();
        }
    };

    /** Shows the drawers again after a drag, then runs the callback. */
    public void setDrawersVisible(final Runnable after) {
        for (RelativeLayout parent : new RelativeLayout[]{appDrawerParent, settingsDrawerParent, widgetDrawerParent}) {
            parent.setVisibility(View.VISIBLE);
            parent.setAlpha(1f);
        }
        if (after != null) {
            floatLayout.post(after);
        }
    }

    /** While an item is dragged at (x,y), the drawers fade out of its way. */
    public void setDrawersVisible(int x, int y) {
        lastDropPoint = new Point(x, y);
        for (RelativeLayout parent : new RelativeLayout[]{appDrawerParent, settingsDrawerParent, widgetDrawerParent}) {
            parent.setAlpha(0.5f);
        }
    }

    /** Gives a drawer icon a view and a finger point before it enters the drag layer. */
    private Point prepareDrawerIcon(AppItem item, Point point) {
        Point at = point != null ? new Point(point)
                : new Point((int) (item.getLeft() + item.getWidth() / 2), (int) (item.getTop() + item.getHeight() / 2));
        if (item.getView() == null) {
            item.applyLayout();
        }
        item.setPosition(at);
        return at;
    }

    /** Shows a drawer icon in the drag layer at the point, then runs the callback. */
    public void showFloatingIcon(AppItem item, Point point, Runnable onShown) {
        prepareDrawerIcon(item, point);
        floatLayout.addFloatItem(item, 0, 0, onShown);
    }

    /** A drag of a drawer item started (drawer closes, fields take the drag). */
    public void startDrawerItemDrag() {
        dragInProgress = true;
        setBlurEnabled(false, (RealtimeBlurView) null);
        refreshItemFields(false);
    }

    /** Starts dragging an icon taken out of a folder. */
    public void startFloatDrag(AppItem item, Point point) {
        dragInProgress = true;
        Point at = prepareDrawerIcon(item, point);
        folderDragItem = item;
        folderDragOffset = new Point(at.x - (int) item.getLeft(), at.y - (int) item.getTop());
        folderDragCancelPending = true;
        floatLayout.addFloatItem(item, 0, 0, null);
    }

    /**
     * Drives a drag that started in a folder: inside the folder the item reorders there; once it
     * leaves the folder, the folder closes and the field under the finger takes the drag.
     */
    private void handleFolderDrag(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) GraphicsUtils.adjustForStatusBar(event.getRawY());
        AppItem item = folderDragItem;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            item.setPosition(new Point(x, y));
            item.setLeft(x - folderDragOffset.x);
            item.setTop(y - folderDragOffset.y);
            floatLayout.onItemMoved(x, y, (int) item.getLeft(), (int) item.getTop(), false);
            Rect rect = folderContentLayout.getRect();
            if (isFolderVisible() && rect.contains(x, y)) {
                folderContentLayout.onDragMove(x - rect.left, y - rect.top);
            } else {
                // Out of the folder: it closes (the item leaves its group) and a field takes over;
                // a folder left with one icon gives way to it (DbItemField.extractItems).
                folderDragItem = null;
                final FolderItem folder = folderContentLayout.getFolder();
                blurSideBar(new Runnable() {
                    @Override
                    public void run() {
                        if (folder.getItems().size() <= 1 && folder.getItemField() != null) {
                            folder.getItemField().extractItems(folder);
                        }
                    }
                });
                closeFolderEdit();
                if (blurSettingsDrawer()) {
                    closeSettingsDrawer(null);
                }
                ItemField field = getDropTarget(new Point(x, y));
                item.setItemField(field);
                field.acceptFloatItem(item, folderDragOffset.x, folderDragOffset.y);
                field.finishTransfer();
                fieldMoveController.getMoveListener().itemFloated(item, folderDragOffset.x, folderDragOffset.y, null);
                drawerDragField = field;
                dragRoutedHere = true;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            folderDragItem = null;
            dragInProgress = false;
            if (isFolderVisible()) {
                folderContentLayout.finishDrag();
            } else {
                floatLayout.releaseItem(clearFloatLayer, true);
            }
        }
    }

    /** Hands the floating drawer icon to the field under the point; the drag goes on there. */
    public void startIconDrag(AppItem item, Point point) {
        dragInProgress = true;
        Point at = prepareDrawerIcon(item, point);
        ItemField field = getDropTarget(at);
        item.setItemField(field);
        field.acceptFloatItem(item, at.x - item.getLeft(), at.y - item.getTop());
        field.finishTransfer();
        // The shared move listener learns where this drag starts (the icon already floats).
        fieldMoveController.getMoveListener().itemFloated(item, at.x - (int) item.getLeft(), at.y - (int) item.getTop(), null);
        drawerDragField = field;
    }

    /** A drawer forwards the rest of a gesture: it drives the drawer drag, or the home touch. */
    public void passTouchEvent(MotionEvent event) {
        if (drawerDragField == null) {
            floatLayout.getCatcher().handleTouch(event);
            return;
        }
        int x = (int) event.getRawX();
        int y = (int) GraphicsUtils.adjustForStatusBar(event.getRawY());
        lastDropPoint = new Point(x, y);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            ItemField under = fieldMoveController.findFieldOrSidebarAt(x, y);
            if (under != null && under != drawerDragField && drawerDragField.getFloatItem() != null) {
                fieldMoveController.transferFloatItem(drawerDragField, under);
                drawerDragField = under;
            }
            drawerDragField.onLongMove(x, y, x, y);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ItemField field = drawerDragField;
            drawerDragField = null;
            dragRoutedHere = false;
            field.onLongRelease(x, y);
            field.onRelease(x, y);
            dragInProgress = false;
            setDrawersVisible((Runnable) null);
        }
    }

    // Blur

    private RealtimeBlurView blurTarget(RealtimeBlurView view) {
        return view != null ? view : appDrawerBlur;
    }

    /** Turns the blur layer on for every open drawer. */
    public void blurAllActive() {
        setBlurActive(true, null);
        setBlurEnabled(true, (RealtimeBlurView) null);
    }

    /** Rect of the open folder (the drag is measured relative to it). */
    public Rect blurBotDock() {
        return folderContentLayout.getRect();
    }

    /** true while the bottom panel is open. */
    public boolean blurSettingsDrawer() {
        return isBotPanelVisible();
    }

    /** Hides the open folder (after a launch from it, or when a drag leaves it). */
    public void blurSideBar() {
        blurSideBar(null);
    }

    private void blurSideBar(Runnable onHidden) {
        if (isFolderVisible() && !folderContentLayout.isTransitioning()) {
            checkButton.setVisibility(View.INVISIBLE);
            folderContentLayout.hideFolder(onHidden);
        }
    }

    /** true while the folder view still owns the dragged item (it is inside the folder). */
    public boolean blurWidgetDrawer() {
        if (!isFolderVisible() || floatLayout.getItem() == null) {
            return false;
        }
        ScaledItem item = floatLayout.getItem();
        return item.getPosition() != null && folderContentLayout.getRect().contains(item.getPosition().x, item.getPosition().y);
    }

    public RealtimeBlurView getAppDrawerBlur() {
        return appDrawerBlur;
    }

    public boolean isBlurActive() {
        return blurActive;
    }

    public boolean isBlurEnabled() {
        return PrefStore.getInstance(this).getBoolean("pref_blur_enabled", false);
    }

    /** Readies a blur view before a drawer swipe. */
    public void prepareBlur(boolean immediate, RealtimeBlurView view) {
        RealtimeBlurView target = blurTarget(view);
        target.setAlpha(immediate ? 1f : 0f);
        target.setEnabled(isBlurEnabled());
        target.setVisibility(isBlurEnabled() ? View.VISIBLE : View.GONE);
    }

    public void refreshBlur() {
        appDrawerBlur.invalidate();
    }

    /** Runs the Runnable once the next frame (with the blur capture) is drawn. */
    public void runAfterBlur(final Runnable runnable) {
        appDrawerBlur.invalidate();
        floatLayout.post(runnable);
    }

    /** Shows (true) or hides the blur layer behind the drawers. */
    public void setBlurActive(boolean active, RealtimeBlurView view) {
        blurActive = active;
        RealtimeBlurView target = blurTarget(view);
        if (active && isBlurEnabled()) {
            target.setVisibility(View.VISIBLE);
            target.setAlpha(1f);
            target.setEnabled(liveBlur);
        } else {
            target.setVisibility(View.GONE);
        }
    }

    /** The user switch: blur on or off. */
    public void setBlurEnabled(boolean enabled) {
        PrefStore.getInstance(this).putBoolean("pref_blur_enabled", enabled).apply();
        folderContentLayout.setBlurEnabled(enabled);
        setBlurActive(blurActive, null);
    }

    /** Pauses (false) or resumes the live blur of a view while things move. */
    public void setBlurEnabled(boolean enabled, RealtimeBlurView view) {
        liveBlur = enabled;
        RealtimeBlurView target = blurTarget(view);
        target.setEnabled(enabled && isBlurEnabled());
        if (enabled) {
            target.invalidate();
        }
    }

    /** Back to the normal (unblurred) overlay colour. */
    public void unblurredNormalColor() {
        appDrawerBlur.setOverlayColor(Color.argb(isBlurEnabled() ? 60 : 0, 0, 0, 0));
        if (!blurActive) {
            dimView.setAlpha(0f);
        }
    }

    public void updateBlur(boolean enabled, RealtimeBlurView view) {
        setBlurEnabled(enabled, view);
        refreshBlur();
    }

    // Context menu & overlays

    /** A resize step of the context menu changed an item: its field redraws and stores it. */
    public void appToRemovePkg() {
        for (ItemField field : fields) {
            if (field.getItemList() == null) {
                continue;
            }
            ArrayList<ScaledItem> changed = new ArrayList<>();
            synchronized (field.getItemList()) {
                for (ScaledItem item : field.getItemList().values()) {
                    float[] old = resizeScales.get(item);
                    if (old != null && (old[0] != item.getScaleX() || old[1] != item.getScaleY())) {
                        changed.add(item);
                    }
                }
            }
            for (ScaledItem item : changed) {
                resizeScales.put(item, new float[]{item.getScaleX(), item.getScaleY()});
                if (field instanceof DbItemField) {
                    ((DbItemField) field).onItemReleased(item);
                }
            }
            field.invalidate();
        }
    }

    /** Removes the resize overlay (the field outside the item is shown normally again). */
    public void clearOverlay() {
        dimView.animate().cancel();
        dimView.setAlpha(0f);
        dimView.setVisibility(View.GONE);
    }

    public void closeContextMenu(final Runnable onClosed, boolean immediate) {
        if (!menuShown()) {
            contextMenuClosing = false;
            if (onClosed != null) {
                onClosed.run();
            }
            return;
        }
        contextMenuClosing = true;
        Runnable done = new Runnable() {
            @Override
            public void run() {
                contextMenuOpen = false;
                contextMenuClosing = false;
                resizeShown = false;
                contextMenuView.setVisibility(View.GONE);
                clearOverlay();
                if (onClosed != null) {
                    onClosed.run();
                }
            }
        };
        if (immediate) {
            done.run();
        } else {
            contextMenuView.hide(done);
        }
    }

    /** The menu's own rows close it through the CLOSE_CONTEXT_MENU broadcast: like Back, that ends a drawer float. */
    @Override
    public void closeContextMenu() {
        closeContextMenuAll();
    }

    /** Closes every context menu: the item menu and the resize dialog. */
    public void closeContextMenuAll() {
        if (!contextMenuClosing) {
            closeContextMenu(null, false);
        }
        // The drawer icon floating under the menu goes with it, and the list shows the app again.
        if (isFloatPresent() && drawerDragField == null && !dragInProgress) {
            floatLayout.clearItem();
            appDrawer.notifyFragment();
        }
    }

    /** The context menu starts closing. */
    public void contextMenuClosing() {
        contextMenuClosing = true;
    }

    /** The editor selected a block: an open item menu is closed so it does not cover it. */
    public void contextMenuOpen() {
        if (isContextMenuOpen()) {
            closeContextMenu(null, true);
        }
    }

    /** Hides the overlays (dim, resize mask, menu). */
    public void hideOverlays() {
        clearOverlay();
        if (isContextMenuOpen()) {
            closeContextMenu(null, true);
        }
    }

    public boolean isContextMenuClosing() {
        return contextMenuClosing && menuShown();
    }

    /** true while an item menu (opened here or by a field) or its resize dialog is on screen. */
    public boolean isContextMenuOpen() {
        return menuShown() && !isContextMenuClosing();
    }

    private boolean menuShown() {
        if (contextMenuView == null) {
            return false;
        }
        if (contextMenuView.getVisibility() == View.GONE && !resizeShown) {
            contextMenuOpen = false;
            return false;
        }
        return contextMenuOpen || resizeShown || contextMenuView.getVisibility() == View.VISIBLE;
    }

    /** Remembers the package whose uninstall was started (its removal then clears it). */
    public void onUninstallRequested(String packageName) {
        uninstallPackage = packageName;
    }

    /**
     * The resize dialog is about to be attached: it counts as an open menu, and the scales of the
     * items are noted so appToRemovePkg can store the one that changes.
     */
    public void prepareResizeDialog() {
        resizeShown = true;
        contextMenuClosing = false;
        resizeScales.clear();
        for (ItemField field : fields) {
            if (field.getItemList() != null) {
                for (ScaledItem item : field.getItemList().values()) {
                    resizeScales.put(item, new float[]{item.getScaleX(), item.getScaleY()});
                }
            }
        }
    }

    /** Shows the info/uninstall menu for an app icon taken from the drawer. */
    public void showIconMenu(AppItem item) {
        contextMenuView.prepareShortMenu(this, item);
        contextMenuOpen = true;
        contextMenuClosing = false;
        contextMenuView.show();
    }

    /** Dims the field around the item while it is resized. */
    public void widgetMaskPending() {
        dimView.setVisibility(View.VISIBLE);
        dimView.animate().cancel();
        dimView.animate().alpha(0.15f).setDuration(150).start();
    }

    // Editor & presets

    /** Animates the fields into (true) or out of the editor layout, then runs the Runnable. */
    public void animateLayout(final boolean toEditor, final Runnable onEnd) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                float alpha = toEditor ? 1f - value * 0.5f : 0.5f + value * 0.5f;
                workTableContainer.setAlpha(alpha);
                if (value == 1f && onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    /**
     * Moves the page dots up by offset px, above the editor controls under the preview (false
     * moves them back).
     */
    public void animateLayoutOffset(boolean up, int offset) {
        float target = up ? -Math.max(0, offset) : 0f;
        pageIndicator.animate().cancel();
        pageIndicator.animate().translationY(target).alpha(up && tableIndicatorEnabled ? 1f : pageIndicator.getAlpha())
                .setDuration(200).start();
    }

    /** The page and the edit bar take touches while the editor is shown (the edit bar in every editor mode). */
    public boolean canEditField(ItemField field) {
        return getEditorMode() > 0 && (field == null || field == workTable || field == editBar);
    }

    /**
     * Opens the item-field editor (intent OPEN_EDITOR): the fields shrink into the preview and
     * the edit bar shows the editor buttons.
     */
    public void closeEditorAndPadding() {
        if (getEditorMode() > 0 || isFloatPresent()) {
            return;
        }
        closeDrawer(null);
        if (isContextMenuOpen()) {
            closeContextMenu(null, true);
        }
        closeFolder();
        editorOpen = true;
        // showEditor puts every field into the preview (editor mode 1).
        itemFieldEditor.showEditor();
        setEditBarWidth(false);
        editBar.setPresetTableEditor(this);
        editBar.invalidate();
        pageIndicator.setAlpha(tableIndicatorEnabled ? 1f : 0f);
    }

    /** Leaves edit mode (after a context-menu action). */
    public void exitEditMode() {
        if (getEditorMode() > 0) {
            exitEditorMode();
        }
        floatLayout.setBorderVisible(false);
    }

    /** Leaves the editor: fields back to full size, side bar back. */
    public void exitEditorMode() {
        if (getEditorMode() == 0 && !itemFieldEditor.isEditorShown()) {
            return;
        }
        editorOpen = false;
        // hideEditor zooms the work table back and ends its editor mode; the other fields go back
        // here.
        itemFieldEditor.hideEditor();
        topDock.setEditorMode(0);
        sideBar.setEditorMode(0);
        bottomDock.setEditorMode(0);
        slidePanel.setEditorMode(0);
        editBar.setEditorMode(0);
        animateLayoutOffset(false, 0);
        setWorkTableVisible(true);
        editBar.setPresetCommon(this);
        setEditBarWidth(true);
        layoutFields();
        fieldMoveController.scheduleZoneBuild();
    }

    /** The side bar that shows the common buttons (side bar, or edit bar when it is hidden). */
    public SideBar getCommonOverlay() {
        return getPresetManager();
    }

    /** Current editor mode: 0 normal, 1 preview, 2 preset editor, 3 block editor. */
    public int getEditorMode() {
        return workTable == null ? 0 : workTable.getEditorMode();
    }

    /** The editor's own side bar: the panel height bar while it is shown, else empty. */
    public Rect getEditorSideBarRect() {
        return itemFieldEditor.getSideBarHeightRect();
    }

    public ItemFieldEditor getItemFieldEditor() {
        return itemFieldEditor;
    }

    /** The side bar used as main preset view (normal mode). */
    public SideBar getMainPresetView() {
        return sideBar;
    }

    /** The side bar that shows the drawer buttons: side bar, or edit bar when it is hidden. */
    public SideBar getPresetManager() {
        return isSideBarShown() && getEditorMode() == 0 ? sideBar : editBar;
    }

    /** The edit bar, in table-editor mode. */
    public SideBar getTableEditorOverlay() {
        return editBar;
    }

    /** The edit bar as table preset view. */
    public SideBar getTablePresetView() {
        return editBar;
    }

    /** Screen rect of the remove-page zone (the editor's home indicator); empty outside the editor. */
    public Rect getTableRemoveRect() {
        if (getEditorMode() == 0 || !itemFieldEditor.isEditorShown()) {
            return new Rect();
        }
        return itemFieldEditor.getIndicatorRect();
    }

    public boolean isEditMode() {
        return getEditorMode() > 0;
    }

    public boolean isEditorPanelShown() {
        return itemFieldEditor.isEditorShown();
    }

    /** true when the side bar (not the edit bar) is the active button bar. */
    public boolean isMainViewActive() {
        return isSideBarShown();
    }

    /** Marks the editor busy while a page of the work table is moved (no page swipes meanwhile). */
    public void setEditorActive(boolean active) {
        editorActive = active;
    }

    /** Sets (or clears, with null) an action run when the activity next resumes. */
    public void setPendingAction(Runnable action) {
        pendingAction = action;
    }

    /** Adds a block to the edited preset (intent ADD_BLOCK). */
    public void startEditor() {
        itemFieldEditor.markPresetEdited();
    }

    /** Deletes the selected block (intent DELETE_BLOCK). */
    public void stopEditor() {
        itemFieldEditor.deleteSelectedBlock();
    }

    // Billing, dialogs, guide

    /** A purchase flow started: its result is handed to BillingManager in onActivityResult. */
    public void onPurchaseFlowLaunched(boolean launched) {
        purchaseFlowActive = launched;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public boolean isGuideRequested() {
        return guideRequested;
    }

    /**
     * Stamps the time of a user action that should hold the rate reminder back (true), or clears
     * it (false).
     */
    public void lastTimestamp(boolean stamp) {
        lastTimestamp = stamp ? System.currentTimeMillis() : 0;
    }

    // Touch, threading & state

    /** 1 = paging mode (pages may be swiped), 0 while something else owns the touches. */
    public int getInteractionMode() {
        boolean drawerOpen = appDrawer.isOpened() || settingsDrawer.isOpened() || widgetDrawer.isOpened();
        return touchEnabled && !drawerOpen && !editorActive && !isContextMenuOpen() ? 1 : 0;
    }

    public boolean isFlingBlocked() {
        return !swipeEnabled || isFloatPresent() || isFolderVisible();
    }

    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postToUi(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** false while pages are scrolled by a finger: an open item menu is closed. */
    public void setIdle(boolean isIdle) {
        if (!isIdle && isContextMenuOpen()) {
            closeContextMenu(null, false);
        }
    }

    /** false blocks page flings (a drawer list scrolls itself); setTouchEnabled(true) lifts it. */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    /** Blocks new touches while a drawer list scrolls itself; enabling again also re-enables swipes. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
        if (enabled) {
            swipeEnabled = true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!touchEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (folderDragItem != null || dragRoutedHere) {
            if (folderDragCancelPending) {
                // The views that saw the gesture so far are told it ended.
                folderDragCancelPending = false;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (folderDragItem != null) {
                handleFolderDrag(event);
            } else if (drawerDragField != null) {
                passTouchEvent(event);
            } else {
                dragRoutedHere = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    // Dimensions

    /** Full width of a drawer: the screen less the side bar column. */
    public int getAppDrawerWidthGap() {
        return (int) (LauncherDefaults.screenWidth - LauncherDefaults.sidebarWidth);
    }

    public float getBotBarHeight() {
        return botBarShown ? bottomDock.getViewHeight() : 0;
    }

    public int getScreenWidth() {
        return floatLayout != null && floatLayout.getWidth() > 0 ? floatLayout.getWidth() : LauncherDefaults.screenWidth;
    }

    public float getSideBarWidth() {
        return sideBarShown ? LauncherDefaults.sidebarWidth : 0;
    }

    public int getTopBarHeight() {
        return topBarShown ? topDock.getViewHeight() : 0;
    }

    // App-level & misc; the UI state read by the side bar buttons

    /** The launcher UI state (the field containers scale while the editor preview is shown). */
    public UiState isNotificationsEnabled() {
        return uiState;
    }

    public boolean isMostHidden() {
        return mostHidden;
    }

    public boolean isSearchOpen() {
        return searchShown;
    }

    public boolean isTopBarEnabled() {
        return topBarShown;
    }

    public boolean isRightBarEnabled() {
        return sideBarShown;
    }

    public boolean isBotBarEnabled() {
        return botBarShown;
    }

    public boolean isGridShown() {
        return gridShown;
    }

    /** Applies the icon-label preferences to every field, to a side bar's items put aside for its buttons too. */
    public void refreshIconText() {
        for (ItemField field : fields) {
            for (ScaledItem item : field.getAllItems()) {
                if (item instanceof LabeledItem) {
                    ((LabeledItem) item).refreshLabel();
                }
            }
            field.requestLayout();
            field.invalidate();
        }
    }

    /** Reloads the icons of every field and of the drawer. */
    public void refreshIcons(boolean force) {
        for (ItemField field : fields) {
            if (field.getItemList() != null) {
                for (ScaledItem item : field.getItemList().values()) {
                    if (item instanceof AppItem) {
                        if (force) {
                            ((AppItem) item).rebuildIcon();
                        }
                        ((AppItem) item).updateBadge();
                    }
                }
            }
            field.invalidate();
        }
        if (force) {
            appDrawer.refreshApps();
        }
    }

    /** Restarts the launcher activity: it is built again from onCreate (new screen size, guide reset). */
    public void restartApp() {
        // After "show tips again" the tips start over with the greeter (which leads to guide 1).
        PrefStore prefs = PrefStore.getInstance(this);
        greetAfterRestart = !prefs.getBoolean("pref_disable_guide", false) && !prefs.getBoolean("pref_disable_guide1", false);
        if (floatLayout == null) {
            // Called from onCreate itself (LauncherDefaults found a new screen size): restart once
            // the start has finished.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        } else {
            recreate();
        }
    }

    /** Turns the notification badges on icons on or off. */
    public void setIconIndicators(boolean enabled) {
        iconIndicators = enabled;
        if (enabled) {
            for (String pkg : badgedPackages) {
                fieldMoveController.setBadges(pkg, true);
            }
            appDrawer.setBadgedApps(badgedPackages.toArray(new String[0]));
        } else {
            for (String pkg : badgedPackages) {
                fieldMoveController.setBadges(pkg, false);
            }
            appDrawer.setBadgedApps(null);
        }
    }

    /** Stores an Intent to start after a permission request (null clears it). */
    public void setPendingIntent(Intent intent) {
        pendingIntent = intent;
    }

    // Small own types

    /** The UI state returned by isNotificationsEnabled(). */
    public class UiState {
        /** true while the editor preview scales the field containers. */
        public boolean isScaleEnabled() {
            return getEditorMode() > 0;
        }
    }

    /** The command behind the field openSettingsDrawer: execute() opens the settings drawer. */
    public class DrawerCommand {
        public void execute() {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    openSettingsDrawer();
                }
            });
        }
    }

    /** The folder's round "done" button; a tap ends the title editing, which stores the title. */
    public class CheckButton extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path tick = new Path();

        public CheckButton(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    View title = folderContentLayout.findViewById(ResourceHelper.getViewId("etFolderName"));
                    if (title instanceof TextView) {
                        ((TextView) title).onEditorAction(EditorInfo.IME_ACTION_DONE);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
                    }
                    setVisibility(View.INVISIBLE);
                }
            });
        }

        /** Pops the button in, then runs the callback (may be null). */
        public void show(final Runnable onShown) {
            setScaleX(0.5f);
            setScaleY(0.5f);
            setAlpha(0f);
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(150).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (onShown != null) {
                        onShown.run();
                    }
                }
            }).start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = Math.min(getWidth(), getHeight()) / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF2196F3);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 5f);
            paint.setColor(Color.WHITE);
            tick.reset();
            tick.moveTo(getWidth() / 2f - r * 0.45f, getHeight() / 2f);
            tick.lineTo(getWidth() / 2f - r * 0.1f, getHeight() / 2f + r * 0.35f);
            tick.lineTo(getWidth() / 2f + r * 0.45f, getHeight() / 2f - r * 0.3f);
            canvas.drawPath(tick, paint);
        }
    }

    /** A layer that takes touches only when they are handed to it (deliver). */
    public static class TouchGate extends RelativeLayout {
        private boolean open = false;

        public TouchGate(Context context) {
            super(context);
        }

        public boolean deliver(MotionEvent event) {
            open = true;
            try {
                return super.dispatchTouchEvent(event);
            } finally {
                open = false;
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return open && super.dispatchTouchEvent(event);
        }
    }

    /** Page dots above the bottom dock; the home page is drawn as a ring. */
    public static class PageIndicatorView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int pages = 1;
        private int home = 0;
        private int current = 0;
        private boolean hint = false;

        public PageIndicatorView(Context context) {
            super(context);
            setAlpha(0f);
        }

        public void setPages(int pages, int home, int current) {
            this.pages = Math.max(1, pages);
            this.home = home;
            this.current = current;
            invalidate();
        }

        public void setCurrent(int current) {
            if (this.current != current) {
                this.current = current;
                invalidate();
            }
        }

        public void setHint(boolean hint) {
            this.hint = hint;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float dot = getHeight() / 4f;
            float gap = LauncherDefaults.indicatorDotMarginSide > 0 ? LauncherDefaults.indicatorDotMarginSide : dot;
            float total = pages * dot * 2 + (pages - 1) * gap;
            float x = (getWidth() - total) / 2f + dot;
            float y = getHeight() / 2f;
            for (int i = 0; i < pages; i++) {
                paint.setColor(i == current ? Color.WHITE : (hint ? 0xCCFFFFFF : 0x80FFFFFF));
                paint.setStyle(i == home && i != current ? Paint.Style.STROKE : Paint.Style.FILL);
                paint.setStrokeWidth(dot / 2f);
                canvas.drawCircle(x, y, i == current ? dot : dot * 0.75f, paint);
                x += dot * 2 + gap;
            }
        }
    }
}

/*
 * Holds launcher-wide sizes and tuning values as static fields. Most are read from dimension
 * resources or converted from dp when the class loads. The screen-dependent ones are filled in
 * later by initFromActivity. That method reads fling limits and bar heights and adjusts the screen
 * height per platform level. It then calls updateScreenSize, which compares the current size with
 * the first size stored in preferences and may restart the app, and finally derives scaleFactor,
 * moveFactor and the spring constants. scaleFor looks sizes up in scaleCurve, and textStyles holds
 * per-size label settings.
 */
package com.belnevo.launcher;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.belnevo.launcher.prefs.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;

public class LauncherDefaults {
	
	/**
	 * Every initializer here dereferences LauncherApplication.appContext, so that context must be
	 * set before this class is first touched; otherwise class initialization fails and the class
	 * cannot be used afterwards.
	 */
	public static float minCrossSize = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("min_cross_size"));
	
	public static float iconWidth = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("icon_width"));
	public static float iconHeight = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("icon_height"));
	public static float itemLabelSize = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("item_label_size"));
	public static float folderImageWidth = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("folder_image_width"));
	public static float folderImageHeight = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("folder_image_height"));
	public static float folderContentMaxWidth = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("folder_content_max_width"));
	public static float folderContentMaxHeight = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("folder_content_max_height"));
	public static float folderInsideIconWidth = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("folder_inside_icon_width"));
	public static float folderInsideIconHeight = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("folder_inside_icon_height"));
	public static float minMargin = GraphicsUtils.dpToPx(5,LauncherApplication.appContext);
	/**
	 * dragSlop and flingSlop are plain numbers, not converted from dp like the neighbouring
	 * fields.
	 */
	public static float dragSlop = 40;
    public static float flingSlop = 60f;
    public static final float pinchEventTrigger = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("pinch_event_trigger"));
    public static final float tableMoveBorder = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("table_move_border"));
    public static final float tableGroupResizeArea = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("table_group_resize_area"));
    public static final float tableGroupItemMargin = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("table_group_item_margin"));

    /**
     * The int cast drops any fractional pixel from the dpToPx result, so 137.5 would be stored as
     * 137.
     */
    public static final int cellSizeLarge = (int)GraphicsUtils.dpToPx(50,LauncherApplication.appContext);
    public static final int cellSizeSmall = (int)GraphicsUtils.dpToPx(5,LauncherApplication.appContext);
    public static final int gapMedium = (int)GraphicsUtils.dpToPx(10,LauncherApplication.appContext);
    public static final int gapLarge = (int)GraphicsUtils.dpToPx(50,LauncherApplication.appContext);
    public static final int gapSmall = (int)GraphicsUtils.dpToPx(5,LauncherApplication.appContext);

    public static final int edgeWideA = (int)GraphicsUtils.dpToPx(30,LauncherApplication.appContext);
    public static final int edgeWideB = (int)GraphicsUtils.dpToPx(30,LauncherApplication.appContext);
    public static final int edgeNarrowA = (int)GraphicsUtils.dpToPx(10,LauncherApplication.appContext);
    public static final int edgeNarrowB = (int)GraphicsUtils.dpToPx(7,LauncherApplication.appContext);
    public static final int edgeNarrowC = (int)GraphicsUtils.dpToPx(10,LauncherApplication.appContext);
    // A page switch that ends closer than snapThreshold to a page border returns to it; a final
    // stretch against the swipe direction at least longSwipeThreshold long decides the page.
    public static final int snapThreshold = (int)GraphicsUtils.dpToPx(20,LauncherApplication.appContext);
    public static final int longSwipeThreshold = (int)GraphicsUtils.dpToPx(80,LauncherApplication.appContext);

    /**
     * The value is cast to int before being widened back to float, so these sizes, like the cell
     * paddings below, hold whole pixel counts.
     */
    public static final float bubbleSizeA = (int)GraphicsUtils.dpToPx(20,LauncherApplication.appContext);
    public static final float bubbleSizeB = (int)GraphicsUtils.dpToPx(20,LauncherApplication.appContext);

    /**
     * Defaults that initFromActivity overwrites: 0.05 and 0.2 when the spring preference is on,
     * both 0 when it is off.
     */
    public static float springTension = 0.05f;
    public static float springFriction = 0.2f;

    /**
     * Placeholders until initFromActivity derives both from the platform's maximum fling velocity;
     * maxFlingVelocity stays 0 until then.
     */
    public static float flingMaxVelocityScaled = 50;
    public static float flingMinVelocityScaled = 10;

    public static float maxFlingVelocity = 0;
    public static float scaleFactor=0.6f;
    public static float moveFactor=0.2f;

    public static final float editorDesiredSize=LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("editor_desired_size"));
	/**
	 * Bar heights and screen size stay 0 until initFromActivity fills them in from the running
	 * activity.
	 */
	public static int statusBarHeight = 0;
    public static int translucentStatusBarHeight = 0;
	public static int navBarHeight = 0;
    public static int extraOffset = 0;

    public static int screenHeight = 0;
    public static int screenWidth = 0;
    public static int initScreenHeight = 0;
    public static int initScreenWidth = 0;
    /**
     * -1 marks ratios that have not yet been computed; initFromActivity treats any positive value
     * as proof that an earlier pass already set them.
     */
    public static float widthRatio = -1;
    public static float heightRatio = -1;
    public static float averageRatio = -1;

    public static float sidebarWidth = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("sidebar_width"));
    public static float tableMenuOpen = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("table_menu_open"));

    public static final float indicatorDotMarginBottom = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("indicator_dot_margin_bot"));
    public static final float indicatorDotMarginSide = LauncherApplication.appContext.getResources().getDimension(ResourceHelper.getDimenId("indicator_dot_margin_side"));

    public static final float cellPaddingSmall = (int)GraphicsUtils.dpToPx(20,LauncherApplication.appContext);
    public static final float cellPaddingMedium = (int)GraphicsUtils.dpToPx(20,LauncherApplication.appContext);
    public static final float cellPaddingLarge = (int)GraphicsUtils.dpToPx(20,LauncherApplication.appContext);

    /**
     * Becomes true after the first updateScreenSize call, so that first call never reports a
     * change.
     */
    private static boolean screenInitialized = false;

    public static final ArrayList<TextStyle> textStyles = new ArrayList<>();

    public static class TextStyle{
        public float minSize;
        public float maxSize;
        public TextUtils.TruncateAt ellipsize;
        public float textSize;

        /**
         * Arguments come in the order min, ellipsize, text size, max, which differs from the field
         * order, so callers must not pass max second.
         */
        public TextStyle(float minSize,TextUtils.TruncateAt ellipsize,float textSize,float maxSize)
        {
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.ellipsize = ellipsize;
            this.textSize = textSize;
        }
    }

    static{
        // The first style spans 0 to 50 dp with no truncation and size 12; the second spans 50 dp
        // to 10000 dp, truncates at the end and uses size 14. The two text sizes are passed as
        // plain numbers, not converted from dp.
        textStyles.add(new TextStyle(GraphicsUtils.dpToPx(0,LauncherApplication.appContext), null, 12, GraphicsUtils.dpToPx(50,LauncherApplication.appContext)));
        textStyles.add(new TextStyle(GraphicsUtils.dpToPx(50,LauncherApplication.appContext), TextUtils.TruncateAt.END, 14, GraphicsUtils.dpToPx(10000,LauncherApplication.appContext)));
    }

    /**
     * Maps a size range to a scale: a key's x is the inclusive lower bound and y the exclusive
     * upper bound, as scaleFor reads them.
     */
    public static HashMap<PointF,Float> scaleCurve = new HashMap<>();

	
	/**
	 * Must run before the screen-dependent fields are read; calling it again rechecks the screen
	 * ratios and may restart the app.
	 */
	public static void initFromActivity(MainActivity activity) {
		// getScaledMaximumFlingVelocity returns an int, so these are integer divisions. For 8000
		// px/s the maximum becomes 8000*50/24000 = 16 and the minimum 8000*5/24000 = 1, both
		// truncated.
		flingMaxVelocityScaled = ViewConfiguration.get(activity).getScaledMaximumFlingVelocity()*50/24000;
        maxFlingVelocity = ViewConfiguration.get(activity).getScaledMaximumFlingVelocity();
        flingMinVelocityScaled = ViewConfiguration.get(activity).getScaledMaximumFlingVelocity()*5/24000;

        // The platform's status_bar_height dimen is looked up by name; if it is not found the id
        // is 0 and statusBarHeight keeps its previous value.
        int statusBarResourceId = activity.getResources().
                getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarResourceId > 0) {
            statusBarHeight = activity.getResources().
                    getDimensionPixelSize(statusBarResourceId);
        }

        Logger.log("Defaults","FlingVelocity="+ViewConfiguration.get(activity).getScaledMaximumFlingVelocity());

        navBarHeight = new DisplayInfo().getNavBarRect(activity).y;

        Point point = new DisplayInfo().getScreenPoint(activity);
        screenWidth = point.x;
        screenHeight = point.y;

        // Below API 19 both bar heights are taken off screenHeight and then zeroed, so later
        // formulas such as scaleFactor do not subtract them a second time. The status height is
        // kept in translucentStatusBarHeight.
        if(Build.VERSION.SDK_INT<19)
        {
            screenHeight-=statusBarHeight;
            screenHeight-=navBarHeight;
            navBarHeight=0;
            translucentStatusBarHeight = statusBarHeight;
            statusBarHeight=0;
        }
        else if(Build.VERSION.SDK_INT<=19)
        {
            screenHeight-=navBarHeight;
            navBarHeight=0;
        }

        // Ratios start at -1, so this is false on the first run. The app restarts only when an
        // earlier call had stored ratios and updateScreenSize now reports different ones.
        boolean screenSizeChanged = ( heightRatio>0||widthRatio>0||averageRatio>0 );
        if(updateScreenSize(activity) && screenSizeChanged)
        {
            activity.restartApp();
        }

        // Share of the screen height left after the bars and the editor. With a 1920 px height, a
        // 72 px status bar, no nav bar and a 500 px editor, (1920-72-0-500)/1920 is about 0.702.
        scaleFactor=((float)screenHeight-statusBarHeight-navBarHeight-editorDesiredSize)/screenHeight;

        // Scales moveFactor in step with scaleFactor so that 0.6 maps to 0.2; the example above
        // gives 0.702/0.6*0.2, about 0.234.
        moveFactor=scaleFactor/0.6f*0.2f;

        Logger.log("Defaults","ScaleFactor="+scaleFactor+" MoveFactor="+moveFactor);

        // The preference defaults to on; when it is off both spring constants become 0.
        if(PrefStore.getInstance(activity).getBoolean("pref_enable_spring",true))
        {
            springTension=0.05f;
            springFriction=0.2f;
        }
        else
        {
            springTension=0f;
            springFriction=0f;
        }
    }

    /**
     * Returns whether the current width, height or average ratio differs from the values computed
     * on the previous call; the first call always returns false. Example: a stored initial size of
     * 1080x1920 and a current size of 1080x1800 give a height ratio of 0.9375, a width ratio of
     * 1.0 and an average of 0.96875.
     */
    public static boolean updateScreenSize(MainActivity activity)
    {

        // Initial dimensions that read as -1 make it call LayoutDefaulter.storeScreenDimens before
        // reading them back.
        if(PrefStore.getInstance(activity).getInt("pref_init_screen_width",-1)<0||PrefStore.getInstance(activity).getInt("pref_init_screen_height",-1)<0)
            LayoutDefaulter.storeScreenDimens(activity);

        initScreenHeight = PrefStore.getInstance(activity).getInt("pref_init_screen_height",-1);
        initScreenWidth = PrefStore.getInstance(activity).getInt("pref_init_screen_width",-1);

        Logger.log("Defaults"," Screen WxH="+screenWidth+"x"+screenHeight+" Init screen WxH="+initScreenWidth+"x"+initScreenHeight+" Navbar height="+navBarHeight+" Statusbar height="+statusBarHeight);

        float heightRatioNow = (float)screenHeight/initScreenHeight;
        float widthRatioNow = (float)screenWidth/initScreenWidth;
        float averageNow = (heightRatioNow+widthRatioNow)/2;

        boolean changed = false;

        // Ratios are compared with exact float equality, so any change in either dimension counts.
        changed = (screenInitialized&&(heightRatioNow!=heightRatio||widthRatioNow!=widthRatio||averageNow!=averageRatio));

        screenInitialized = true;

        heightRatio = heightRatioNow;
        widthRatio = widthRatioNow;
        averageRatio = averageNow;

        return changed;
    }

    /**
     * Returns the scale of the first scaleCurve range with x <= size < y, and 1.0 when none
     * matches. HashMap order is unspecified, so ranges must not overlap for the result to be
     * fixed. With the current curve, a 30 dp size gives 0.65 and a 41 dp size gives 1.0.
     */
    public static float scaleFor(float size)
    {
        for(PointF curvePoint : scaleCurve.keySet())
        {
            if(size>=curvePoint.x&&size<curvePoint.y)
            {
                return scaleCurve.get(curvePoint);
            }
        }

        return 1.0f;
    }

    static{

        // Two adjoining ranges split at 41 dp: smaller sizes get 0.65, and sizes from 41 dp up to
        // 100000 px get 1.0. Anything outside both ranges falls back to 1.0 in scaleFor.
        scaleCurve.put(new PointF(0,GraphicsUtils.dpToPx(41,LauncherApplication.appContext)),0.65f);
        scaleCurve.put(new PointF(GraphicsUtils.dpToPx(41,LauncherApplication.appContext),100000),1.0f);
    }
	
}

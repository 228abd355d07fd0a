/*
 * Wraps one installed app as a launcher item: it keeps a package name and an optional activity
 * name, loads the icon from that app's own resources and the label from the package manager, and
 * builds its view from a layout holding an icon, a label and a badge. The constructors load icon
 * and label at once. bindView inflates the layout and puts icon2 into iconView, tagging the view
 * with the drawable it shows so that checkIcon can spot a stale image. Within this class, icon2
 * and the inherited icon are set together, and launch starts the app and records the run.
 */
package com.belnevo.launcher.item;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.prefs.DatabaseHelper;

import java.util.Comparator;

/**
 * App item
 */
public class AppItem extends MaskedIconItem {
    /**
     * Found in the inflated layout under the id "icon"; its tag records the drawable last put into
     * it.
     */
    protected RectImageView iconView;
    private RelativeLayout itemView;
    /**
     * Found under "vBadge"; its background comes from the item field, and its size and margins
     * come from setBadgeMargins.
     */
    protected View badgeView;
    /**
     * Used as the alpha of the label and cache views by applyAlpha; 1.0 means fully opaque.
     */
    protected float scale = 1.0f;

    /**
     * Layout that bindView inflates; a value of 0 makes bindView do nothing.
     */
    protected int layoutRes = ResourceHelper.getLayoutId("item_appicon");
    /**
     * When non-null, the icon, the label and the launch target this activity instead of the
     * package defaults.
     */
    protected String activityName;

    protected String label;

    protected String packageName;
    /**
     * Drawable read from the app's resources; null means not loaded, and getIcon, checkIcon and
     * ensureIcon reload it in that case.
     */
    protected Drawable icon2;
    private int[] densities = {DisplayMetrics.DENSITY_XXXHIGH,
            DisplayMetrics.DENSITY_XXHIGH,
            DisplayMetrics.DENSITY_XHIGH,
            DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_TV,
            DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_LOW};
    private int iconMaskRes = ResourceHelper.getViewId("icon_mask");

    /**
     * Layout id that itemView was last inflated from; -1 before the first inflation, so any change
     * of layoutRes makes bindView inflate again.
     */
    private int inflatedLayoutRes = -1;

    private float padding3 = 0;
    private float textSize = GraphicsUtils.dpToPx(14, getContext());


    public AppItem(Context ctx) {
        super(ctx);
    }

    /**
     * Loads the icon and label at once; this constructor sets neither packageName nor
     * activityName.
     */
    public AppItem(Context ctx, long id, float x, float y,
                   float w, float h) {
        super(ctx, id, x, y, w, h);
        refreshCacheBitmap();

        loadLabel2();
    }

    /**
     * Accepts "package:activity" in one string, e.g. "com.example:com.example.Main" gives package
     * com.example and activity com.example.Main. A plain "com.example" sets only the package, and
     * an activity part that is the text "null" is ignored.
     */
    public AppItem(Context ctx, long id, float x, float y,
                   float w, float h, String packageName) {
        super(ctx, id, x, y, w, h);
        if (packageName != null && packageName.length() > 0) {
            String[] pkgdata = packageName.split(":");
            if (pkgdata.length > 0) this.packageName = pkgdata[0];
            if (pkgdata.length > 1 && !pkgdata[1].equals("null")) activityName = pkgdata[1];
        } else {
            // A null or empty name is stored unchanged.
            this.packageName = packageName;
        }

        refreshCacheBitmap();

        loadLabel2();
    }

    public AppItem(Context ctx, long id, float x, float y,
                   float w, float h,
                   String packageName, String activityName) {
        super(ctx, id, x, y, w, h);
        this.packageName = packageName;
        this.activityName = activityName;
        refreshCacheBitmap();

        loadLabel2();
    }

    /**
     * Copies the identity fields and shares the source's drawable instead of reloading it;
     * getLabel and getIcon on the source load those values there first if they were missing.
     */
    public AppItem(Context c, AppItem appItem) {
        super(c, appItem);
        packageName = appItem.packageName;
        label = appItem.getLabel();
        packageName = appItem.getPackageName();
        activityName = appItem.getActivityName();

        if (appItem.getIcon() != null) {
            icon2 = appItem.getIcon();
            icon = appItem.getIcon();
        }
    }

    /**
     * Reads the icon after temporarily raising the target app's Resources density (XXXHIGH on API
     * 18 and up, XXHIGH on 17), so the highest-density variant available is chosen. The activity's
     * own icon is tried first, then the application icon. On success icon2 and icon are both
     * replaced; if the package or resource is missing they keep their previous values.
     */
    public void refreshCacheBitmap() {
        if (context == null) return;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);


            Resources res = pm.getResourcesForApplication(ai);

            Configuration config = res.getConfiguration();
            // Copy taken before the edit so the finally block can restore it; without the restore,
            // the target app's Resources would stay at the raised density.
            final Configuration originalConfig = new Configuration(config);

            if (Build.VERSION.SDK_INT >= 18) {
                config.densityDpi = DisplayMetrics.DENSITY_XXXHIGH;
            } else if (Build.VERSION.SDK_INT >= 17) {
                config.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
            }

            DisplayMetrics displayMetrics = res.getDisplayMetrics();
            // Must run before getDrawable so the density-specific variant is the one resolved.
            res.updateConfiguration(config, displayMetrics);

            try {
                int resId = -1;
                if (activityName != null) {
                    try {
                        ActivityInfo activityInfo = pm.getActivityInfo(new ComponentName(packageName, activityName), 0);
                        resId = activityInfo.icon;
                        Logger.log("AppIconBitmap", "Getted bitmap from activity for " + packageName + ":" + activityName);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.logException(e);
                    }
                }

                // Falls back to the application icon when no activity is set, the activity can't
                // be found, or it declares no icon of its own (icon id 0).
                if (resId <= 0 && packageName != null) {
                    ai = pm.getApplicationInfo(packageName, 0);
                    resId = ai.icon;
                    Logger.log("AppIconBitmap", "Getted bitmap from package for " + packageName);
                }

                if (resId > 0) {
                    try {
                        Drawable drawable = res.getDrawable(resId);
                        if (drawable != null) {
                            icon2 = drawable;
                            icon = icon2;
                        }
                    } catch (Resources.NotFoundException e) {
                        Logger.logException(e);
                    }
                }
            } finally {
                // Runs even if getDrawable throws, so the configuration is put back in every case.
                res.updateConfiguration(originalConfig, displayMetrics);
            }

        } catch (PackageManager.NameNotFoundException ex) {
        }

    }

    /**
     * Does nothing when the package has no launch intent. Otherwise, once the launch succeeds, it
     * counts the run in the database and also broadcasts the increment.
     */
    public void launch() {

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is required when starting an activity from a context that isn't an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                if (activityName != null) {
                    // The package's launch intent is reused and redirected to the chosen activity;
                    // REORDER_TO_FRONT brings an existing instance forward rather than starting
                    // another one.
                    intent.setComponent(new ComponentName(packageName, activityName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                } else {
                    context.startActivity(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            DatabaseHelper.getInstance(context).incrementRunCount(packageName);
            // The extra carries the package whose count went up, so listeners can update without
            // querying the database.
            final Intent incRcIntent = new Intent("com.belnevo.launcher.intent.INC_RUN_COUNT");
            incRcIntent.putExtra("com.belnevo.launcher.param.INC_RUN_COUNT_app", packageName);
            context.sendBroadcast(incRcIntent);
        }


    }

    /**
     * Clears the label and reloads it: the activity label when an activity is set, otherwise the
     * application label. If the lookup fails it uses "(unknown)", so once a context exists label
     * is non-null after this call.
     */
    protected void loadLabel2() {
        if (context == null) return;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        label = null;
        if (activityName != null) {
            try {
                ActivityInfo activityInfo = pm.getActivityInfo(new ComponentName(packageName, activityName), 0);
                label = activityInfo.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logException(e);
            }
            if (label == null) {
                label = "(unknown)";
            }

        } else {
            try {
                appInfo = pm.getApplicationInfo(packageName, 0);
            } catch (final PackageManager.NameNotFoundException e) {
            }

            label = appInfo != null ? appInfo.loadLabel(pm).toString() : "(unknown)";
        }

    }

    /**
     * Lazily reloads a missing icon; the result can still be null if the package or its icon can't
     * be found.
     */
    public Drawable getIcon() {
        if (icon2 == null) refreshCacheBitmap();
        return icon2;
    }

    public void setIcon(Drawable icon2) {
        this.icon2 = icon2;
        icon = icon2;
    }

    public String getLabel() {
        if (label == null) loadLabel2();
        return label;
    }

    /**
     * Only stores the text; the view shows it at the next setLabel(label, itemView) call, as in
     * clearLabelState, bindView or a resize.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getPackageName() {
        return packageName;
    }

    public RectImageView getIconView() {
        return iconView;
    }

    public void setIconView(RectImageView iconView) {
        this.iconView = iconView;
    }

    /**
     * Re-lays out only when the visibility actually changes, so repeated calls with the same value
     * cost nothing; GONE removes the badge from layout, not just from sight.
     */
    public void setBadgeVisible(boolean visible) {
        if (badgeView == null) return;
        if (visible && badgeView.getVisibility() != View.VISIBLE) {
            badgeView.setVisibility(View.VISIBLE);
            refreshLayout();
        } else if (!visible && badgeView.getVisibility() != View.GONE) {
            badgeView.setVisibility(View.GONE);
            refreshLayout();
        }
    }

    @Override
    public void clearLabelState() {
        setLabel(label, itemView);
    }

    public void setItemVisible(boolean visible) {
        setCached(visible, itemView);
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /**
     * Same as setLayoutRes; nothing is re-inflated until bindView or applyLayout runs.
     */
    public void setLayout(int layoutRes) {
        setLayoutRes(layoutRes);
    }

    /**
     * An attached field supplies the badge drawable, so the badge is refreshed as soon as a
     * non-null field arrives.
     */
    @Override
    public void setItemField(ItemField itemField) {
        super.setItemField(itemField);
        if (itemField != null) {
            updateBadge();
        }
    }

    @Override
    public void resetLabelState() {
        findLabelView(itemView);
    }

    @Override
    public void applyLayout() {
        bindView(false);
    }


    /**
     * Inflates layoutRes when nothing is inflated yet or the layout id has changed, then finds the
     * badge and icon views again in the new tree, shows icon2 and the label, and finally lets the
     * superclass and layoutBadge position everything. The views must be looked up before the icon
     * is set and before the badge is sized against iconView.
     */
    public void bindView(boolean reInflate) {
        if (layoutRes == 0) {
            return;
        }
        boolean inflated = false;
        if (itemView == null || (layoutRes != inflatedLayoutRes)) {
            itemView = (RelativeLayout) LayoutInflater.from(context).inflate(layoutRes, null);
            initLabelView(itemView);

            labelView.setText(label);
            // Posted so the item is marked visible only after the current message, including this
            // inflation and its refresh, has finished.
            labelView.post(new Runnable() {
                @Override
                public void run() {
                    setItemVisible(true);
                }
            });
            refreshLayout();
            // Recorded so that later calls reuse this view until layoutRes changes.
            inflatedLayoutRes = layoutRes;
            inflated = true;
        }

        if (badgeView == null || inflated) {
            badgeView = itemView.findViewById(ResourceHelper.getViewId("vBadge"));
            if (getItemField() != null) {
                badgeView.setBackground(getItemField().getBadgeBitmap());
            }
        }

        // On re-inflation the old icon view is emptied so it stops holding the drawable; a Bitmap
        // in its tag that differs from icon2 is recycled to free its pixels.
        if (iconView == null || inflated) {
            if (iconView != null) {
                if (iconView.getTag() instanceof Bitmap) {
                    //Only if bitmaps are different
                    if (iconView.getTag() != icon2) {
                        ((Bitmap) iconView.getTag()).recycle();
                        Logger.log("AppIconBitmap", "Bmp from tag is old, recycling");
                    }

                }
                Logger.log("AppIconBitmap", "ImgView have some bitmap, cleaning");
                iconView.setImageDrawable(null);
                iconView.setTag(null);
            }
            iconView = (RectImageView) itemView.findViewById(ResourceHelper.getViewId("icon"));
        }

        if (iconView != null) {
            iconView.setImageDrawable(icon2);
            // The tag tells checkIcon which drawable is on screen, so it can compare that with
            // icon2.
            iconView.setTag(icon2);

            setLabel(label, itemView);
            setView(itemView);
        }
        super.applyLayout();
        layoutBadge();
    }

    /**
     * Expects an item field to be set, as setItemField ensures before calling it. Does nothing
     * until bindView has found the badge view; after the background changes it binds again so the
     * badge is laid out anew.
     */
    public void updateBadge() {
        if (badgeView != null) {
            badgeView.setBackground(getItemField().getBadgeBitmap());
            applyLayout();
        }
    }

    /**
     * Reloads the icon if it was dropped, and puts icon2 back into iconView whenever the view's
     * tag shows a different drawable.
     */
    public void checkIcon() {
        if (icon2 == null) {
            Logger.log("AppIconBitmap", "Forcing rebuild while check in ondraw");
            rebuildIcon();
        }
        if (iconView != null && iconView.getTag() != icon2) {
            Logger.log("AppIconBitmap", "Updating iconView while check in ondraw");
            if (iconView.getTag() instanceof Bitmap) ((Bitmap) iconView.getTag()).recycle();
            iconView.setImageDrawable(icon2);
            iconView.setTag(icon2);
        }
    }

    /**
     * Reloads even when an icon is present, and shows it at once if the view exists.
     */
    public void rebuildIcon() {
        refreshCacheBitmap();
        if (iconView != null) {
            iconView.setImageDrawable(icon2);
            iconView.setTag(icon2);
        }
    }


    /**
     * Each size setter re-applies the label to the view after the superclass has stored the new
     * size.
     */
    @Override
    public void setWidth(float width) {
        super.setWidth(width);
        setLabel(label, itemView);
    }

    @Override
    public void setHeight(float height) {
        super.setHeight(height);
        setLabel(label, itemView);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        setLabel(label, itemView);
    }


    /**
     * Applies the same alpha to the label and cache views so text and icon fade together.
     */
    private void applyAlpha() {
        if (labelView != null) {
            labelView.setAlpha(scale);
        }
        if (cacheView != null) {
            cacheView.setAlpha(scale);
        }
    }

    /**
     * Takes effect immediately through applyAlpha; nothing is interpolated here.
     */
    public void animateTo(float scale) {
        this.scale = scale;

        applyAlpha();
    }


    /**
     * Puts the stored label back into the label view and re-applies the current alpha.
     */
    public void resetText() {
        if (labelView != null) {
            labelView.setText(label);
            applyAlpha();
        }
    }

    /**
     * The label view's height is 0 until it has been laid out.
     */
    public void updateHeight() {
        if (labelView != null) {
            setLabelHeight(labelView.getHeight());
        }
    }

    /**
     * Returns (0,0) when the badge or its layout params are missing; otherwise returns the left
     * and top margins as x and y.
     */
    public Point getBadgeMargins() {
        return badgeView != null && badgeView.getLayoutParams() != null
                ? new Point(((RelativeLayout.LayoutParams) badgeView.getLayoutParams()).leftMargin,
                ((RelativeLayout.LayoutParams) badgeView.getLayoutParams()).topMargin) : new Point(0, 0);
    }

    /**
     * Also sizes the badge: width is scaleFor(item width) times the field's badge size (1 with no
     * field), capped at the icon's smaller side, and height equals width. For example, scale 2 and
     * badge size 40 give 80, which is cut to 64 for a 64 by 72 icon.
     */
    public void setBadgeMargins(Point margins) {
        if (badgeView == null || badgeView.getLayoutParams() == null) return;
        RelativeLayout.LayoutParams badgeLayoutParams =
                (RelativeLayout.LayoutParams) badgeView.getLayoutParams();
        badgeLayoutParams.leftMargin = margins.x;
        badgeLayoutParams.topMargin = margins.y;

        float scale = LauncherDefaults.scaleFor(getWidth());

        float badgeSize = 1;
        if (getItemField() != null) {
            badgeSize = getItemField().getBadgeSize();
        }
        badgeLayoutParams.width = (int) (scale * badgeSize);

        float minDimen = Math.min(iconView.getWidth(), iconView.getHeight());
        // minDimen is 0 before the icon has been laid out, so the cap is skipped then.
        if (minDimen > 0 && badgeLayoutParams.width > minDimen)
            badgeLayoutParams.width = (int) minDimen;

        badgeLayoutParams.height = badgeLayoutParams.width;
        badgeView.setLayoutParams(badgeLayoutParams);

    }

    /**
     * Offsets the badge to the top-left of a square with side min(width, height − margin), centred
     * in that space. For example, width 100, height 90 and margin 10 give a side of 80, a left
     * offset of (100 − 80) / 2 = 10, and a top offset of 0.
     */
    private void layoutBadge() {
        if (badgeView == null || badgeView.getLayoutParams() == null) return;

        float margin = getMargin();
        int realPadTop = 0;
        int realPadLeft = 0;
        if (getWidth() > getHeight() - margin) {
            realPadLeft = (int) (((getWidth() - (getHeight() - margin)) / 2));
        }
        if (getWidth() < (getHeight() - margin)) {
            realPadTop = (int) (((getHeight() - margin - getWidth()) / 2));
        }

        setBadgeMargins(new Point(realPadLeft, realPadTop));
    }

    /**
     * Badge margins are recomputed before the superclass refresh so they match the current size.
     */
    @Override
    public void refreshLayout() {
        layoutBadge();
        super.refreshLayout();
    }

    @Override
    public void clearGhost() {
        super.clearGhost();
    }


    /**
     * Drops views and drawables. Afterwards getIcon or ensureIcon reload the icon, and bindView
     * inflates a fresh tree because itemView is null.
     */
    @Override
    public void release() {
        super.release();
        if (iconView != null) iconView.setImageDrawable(null);
        icon2 = null;
        icon = null;
        iconView = null;
        badgeView = null;
        itemView = null;
        labelView = null;
    }

    /**
     * Loads the icon only when it is missing; if no icon view exists yet it binds the layout,
     * which also displays the icon.
     */
    public void ensureIcon() {
        if (icon2 == null) {
            refreshCacheBitmap();
            if (iconView != null) {
                iconView.setImageDrawable(icon2);
                iconView.setTag(icon2);
            } else {
                applyLayout();
            }
        }

    }

    /**
     * Orders by label, ignoring case through toUpperCase. Two items compare equal when either
     * label is null, and getLabel may load a label from the package manager during a sort.
     */
    public static Comparator<AppItem> nameComparator = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem lhs, AppItem rhs) {
            return compareNames(lhs, rhs);
        }

        public int compareNames(AppItem lhs, AppItem rhs) {

            if (lhs.getLabel() != null && rhs.getLabel() != null)
                return lhs.getLabel().toUpperCase().compareTo(rhs.getLabel().toUpperCase());
            else return 0;
        }
    };

}

/*
 * Runs the launcher's app drawer: a swipe panel whose header holds a strip of recent apps under
 * three tabs, with a fast scroller and a search field above an app list owned by a
 * FragmentAppHeadersSections, which getCheckFragment looks up lazily and most methods delegate to.
 * setContent inflates the layout and finds the views; most view work assumes it has already run.
 * Strip contents live in currentApps, and slotAt maps a touch x to an index in it for launching,
 * highlighting and gestures. Badge state (badgedApps, badgeDrawable, badgeSize) is applied to the
 * strip by updateBadges whenever badges or apps change. handleTouch routes each event to the
 * search field, the tab strip, the fast scroller or the parent drawer, in that order.
 */
package com.belnevo.launcher.drawer;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.mmin18.widget.RealtimeBlurView;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.guide.GuideManager;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppDrawer extends SwipeDrawer
{
    /**
     * Replaced by a new main-looper Handler on every search text change; pending runnables check
     * it together with searchRunnable before applying a query.
     */
    Handler searchHandler;
    EditText searchEdit;
    /**
     * Most recent debounced search runnable; an older runnable that finds it is no longer this one
     * returns without searching.
     */
    Runnable searchRunnable;
    RelativeLayout searchPanel;
    ImageView searchCloseIcon;
    /**
     * Apps currently shown in the header strip, in view order; slotAt divides the strip width by
     * its size, so strip actions need it non-empty.
     */
    ArrayList<AppItem2> currentApps;
    View hatDivider;

    /**
     * List position where each fast-scroller caption's section starts, parallel to the caption
     * list passed to setFastScrollerSections.
     */
    ArrayList<Integer> sectionIndexes;
    float badgeSize;
    /**
     * Stays null until refreshBadges loads it; bitmap badges are recolored by snapDrawer before
     * being stored here.
     */
    Drawable badgeDrawable;
    /**
     * Kept so onDetachedFromWindow can unregister the same listener instance that
     * registerBadgeListener added.
     */
    private ResourceHelper.ChangeListener badgeListener;
    FastScroller fastScroller;
    LinearLayout appsContainer;
    /**
     * Replaced on each scroller release, so a blur-restoring poll from an earlier release sees a
     * different handler and stops.
     */
    private Handler scrollHandler;
    LinearLayout tabIndicator;
    RelativeLayout mostUsedPanel;
    /**
     * Read from preferences in a field initializer, which runs after the SwipeDrawer constructor
     * returns and before the constructor body. true means setMostHidden collapses the strip.
     */
    private boolean mostShown = PrefStore.getInstance(getContext()).getBoolean("pref_drawer_most_shown", false);
    TabHost tabHost;
    /**
     * Package names whose strip icon shows a badge; setBadgeFor never adds a name that is already
     * present.
     */
    private ArrayList<String> badgedApps;
    int indicatorColor;
    private float gridColumnWidth;
    private float gridColumnHeight;
    /**
     * App glowing from highlightApp, remembered so clearHighlight can turn the same glow off.
     */
    private AppItem2 pressedApp;
    /**
     * True from an ACTION_DOWN on the fast scroller until ACTION_UP or ACTION_CANCEL; while set,
     * handleTouch keeps sending events to the scroller and restoreState does nothing.
     */
    private boolean scrolling;
    /**
     * Guards showSearch and hideSearch so each runs its body only on a real state change.
     */
    boolean searchActive;

    /**
     * The four constructors do the same setup. currentApps is created before registerBadgeListener
     * because that call refreshes badges at once, and updateBadges iterates currentApps.
     */
    public AppDrawer(Context context)
    {
        super(context);
        leftOffset = getResources().getDimension(ResourceHelper.getDimenId("app_drawer_left_shift"));
        badgedApps = new ArrayList<>();
        badgeDrawable = null;
        badgeSize = ResourceHelper.getDimension2("badge_size");
        indicatorColor = getResources().getColor(ResourceHelper.getColorId("app_drawer_divisor_indicator"));
        currentApps = new ArrayList<AppItem2>();
        gridColumnWidth = getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_column_width"));
        gridColumnHeight = getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_column_height"));
        scrolling = false;
        searchActive = false;
        registerBadgeListener();
    }

    public AppDrawer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        leftOffset = getResources().getDimension(ResourceHelper.getDimenId("app_drawer_left_shift"));
        badgedApps = new ArrayList<>();
        badgeDrawable = null;
        badgeSize = ResourceHelper.getDimension2("badge_size");
        indicatorColor = getResources().getColor(ResourceHelper.getColorId("app_drawer_divisor_indicator"));
        currentApps = new ArrayList<AppItem2>();
        gridColumnWidth = getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_column_width"));
        gridColumnHeight = getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_column_height"));
        scrolling = false;
        searchActive = false;
        registerBadgeListener();
    }

    public AppDrawer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        leftOffset = getResources().getDimension(ResourceHelper.getDimenId("app_drawer_left_shift"));
        badgedApps = new ArrayList<>();
        badgeDrawable = null;
        badgeSize = ResourceHelper.getDimension2("badge_size");
        indicatorColor = getResources().getColor(ResourceHelper.getColorId("app_drawer_divisor_indicator"));
        currentApps = new ArrayList<AppItem2>();
        gridColumnWidth = getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_column_width"));
        gridColumnHeight = getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_column_height"));
        scrolling = false;
        searchActive = false;
        registerBadgeListener();
    }

    public AppDrawer(Context context, AttributeSet attrs, int defStyle, int styleRes)
    {
        super(context, attrs, defStyle, styleRes);
        leftOffset = getResources().getDimension(ResourceHelper.getDimenId("app_drawer_left_shift"));
        badgedApps = new ArrayList<>();
        badgeDrawable = null;
        badgeSize = ResourceHelper.getDimension2("badge_size");
        indicatorColor = getResources().getColor(ResourceHelper.getColorId("app_drawer_divisor_indicator"));
        currentApps = new ArrayList<AppItem2>();
        gridColumnWidth = getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_column_width"));
        gridColumnHeight = getContext().getResources().getDimension(ResourceHelper.getDimenId("grid_column_height"));
        scrolling = false;
        searchActive = false;
        registerBadgeListener();
    }

    /**
     * Stores the shift and applies it as the left margin of the fAppDrawer view; that view must
     * already be inflated, since findViewById is used without a null check.
     */
    public void setLeftShift(int border)
    {
        leftOffset = border;
        ((RelativeLayout.LayoutParams)findViewById(ResourceHelper.getViewId("fAppDrawer")).getLayoutParams()).
                leftMargin = border;
    }

    /**
     * Uses INVISIBLE rather than GONE so the scroller keeps its layout space; getFastScrollerRect
     * then returns an empty rect, so touches no longer reach it.
     */
    public void setScrollerVisible(boolean visible)
    {
        if(fastScroller != null)
        {
            if(visible)
            {
                fastScroller.setVisibility(View.VISIBLE);
            } else
            {
                fastScroller.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Casts fragment directly, so the fragment must already have been resolved by an earlier
     * getCheckFragment call.
     */
    public Rect getRandomIcon()
    {
        return ((FragmentAppHeadersSections)fragment).getRandomAppRect();
    }

    /**
     * A null key clears every badge; otherwise the key is added or removed only when its presence
     * differs from value, so repeated calls are harmless. The fragment's filter is updated first,
     * then the strip is redrawn.
     */
    public void setBadgeFor(String key, boolean value)
    {
        if(getCheckFragment())
            ((FragmentAppHeadersSections)fragment).applyFilter(key, value);
        if(key == null)
            badgedApps.clear();
        else if(value && !badgedApps.contains(key))
            badgedApps.add(key);
        else if(!value && badgedApps.contains(key))
            badgedApps.remove(key);
        updateBadges();
    }

    /**
     * A null array counts as empty. The whole badge set is replaced, the fragment gets the same
     * selection, and the strip is refreshed.
     */
    public void setBadgedApps(String[] apps)
    {
        if(apps == null)
            apps = new String[0];
        badgedApps.clear();
        badgedApps.addAll(Arrays.asList(apps));
        if(getCheckFragment())
            ((FragmentAppHeadersSections)fragment).setSelectedPackages(apps);
        updateBadges();
    }
    /**
     * Reapplies the current drawable and square size to every strip badge, then shows a badge only
     * when the app's package name is in badgedApps and hides it with GONE otherwise. Example:
     * badgedApps holds one package and the strip shows four apps, so only that app's badge is
     * VISIBLE.
     */
    private void updateBadges()
    {
        for(AppItem2 app : currentApps)
        {
            app.getViewHolder().badgeView.setBackground(badgeDrawable);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) app.getViewHolder().badgeView.getLayoutParams();
            layoutParams.width = (int)badgeSize;
            layoutParams.height = (int)badgeSize;
            app.getViewHolder().badgeView.setLayoutParams(layoutParams);
            if(badgedApps.contains(app.getPackageName()))
                app.getViewHolder().badgeView.setVisibility(View.VISIBLE);
            else app.getViewHolder().badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the notif_badge drawable. When it is a bitmap, it is recolored from badge_source_color
     * to badge_toning_color with GraphicsUtils; any other drawable type is used unchanged.
     */
    public void snapDrawer()
    {
        badgeDrawable = ResourceHelper.getDrawable2("notif_badge");
        if(badgeDrawable instanceof BitmapDrawable)
        {
            int to = ResourceHelper.getColor2("badge_toning_color");
            int from = ResourceHelper.getColor2("badge_source_color");
            badgeDrawable = new BitmapDrawable(getResources(), GraphicsUtils.recolorBitmap(((BitmapDrawable)badgeDrawable).getBitmap(), from, to));
        }
    }

    /**
     * Registers for resource changes, then forces a first refresh with "all" so badgeDrawable and
     * badgeSize are loaded before any strip is shown.
     */
    private void registerBadgeListener()
    {
        ResourceHelper.addChangeListener(badgeListener = new ResourceHelper.ChangeListener()
        {
            @Override
            public void onChange(String name)
            {
                refreshBadges(name);
            }
        });
        refreshBadges("all");
    }

    /**
     * The drawer leaves the window only with its activity, so the shared helper lets go of it.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        ResourceHelper.removeChangeListener(badgeListener);
        super.onDetachedFromWindow();
    }

    /**
     * Only the names "badge" and "all" reload the drawable and size and pass them to the fragment
     * and the strip; any other name just invalidates the view. name must not be null, since equals
     * is called on it.
     */
    private void refreshBadges(String name)
    {
        if(name.equals("badge") || name.equals("all"))
        {
            Drawable old = badgeDrawable;
            snapDrawer();
            badgeSize = ResourceHelper.getDimension2("badge_size");
            if(getCheckFragment())
            {
                ((FragmentAppHeadersSections)fragment).setBlurBackground(badgeDrawable);
                ((FragmentAppHeadersSections)fragment).setBadgeSize(badgeSize);
            }
            updateBadges();
        }
        invalidate();
    }

    /**
     * Returns the stored collapse flag that setMostHidden persists.
     */
    public boolean isNearlyOpen()
    {
        return mostShown;
    }

    /**
     * Latest height animation of the strip; each update listener captures the animator current
     * when it was built and cancels that animator once a newer one replaces it.
     */
    ValueAnimator heightAnimator;

    /**
     * Writes the preference only when the value changes, then always animates over 100 ms. true
     * shrinks the strip from its current height to 0 and sets it GONE; false makes it visible and
     * grows it to mostUsedHeight. Blur stays off during the animation and is turned back on at the
     * final value. mostUsedPanel must be set, so this runs only after setContent finds it.
     */
    public void setMostHidden(boolean value)
    {
        if(mostShown != value)
        {
            PrefStore.getInstance(getContext()).
                    putBoolean("pref_drawer_most_shown", value).apply();
        }
        mostShown = value;
        if(value)
        {
            activity.setBlurActive(false, (RealtimeBlurView) null);
            heightAnimator = ValueAnimator.ofFloat(mostUsedPanel.getLayoutParams().height, 0);
            heightAnimator.setInterpolator(new DecelerateInterpolator());
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                // Captured when the listener is built, which is after heightAnimator was assigned
                // above, so it holds this animation's own animator.
                ValueAnimator expected = heightAnimator;

                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    if (heightAnimator != expected)
                        expected.cancel();
                    else
                    {
                        float value1 = (float) animation.getAnimatedValue();
                        if (mostUsedPanel != null)
                        {
                            Logger.log("HeaderResize", "Decreasing animated:" + value1);
                            ViewGroup.LayoutParams params = mostUsedPanel.getLayoutParams();
                            params.height = (int) value1;
                            mostUsedPanel.setLayoutParams(params);

                        }
                        if(value1 == 0)
                        {
                            mostUsedPanel.setVisibility(View.GONE);
                            activity.setBlurActive(true, (RealtimeBlurView) null);

                        }
                    }
                }
            });
            heightAnimator.setDuration(100);
            heightAnimator.start();
        } else
        {
            activity.setBlurActive(false, (RealtimeBlurView) null);
            heightAnimator = ValueAnimator.ofFloat(mostUsedPanel.getLayoutParams().height, mostUsedHeight);
            mostUsedPanel.setVisibility(View.VISIBLE);
            heightAnimator.setInterpolator(new DecelerateInterpolator());
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                ValueAnimator expected = heightAnimator;

                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    if (heightAnimator != expected)
                        expected.cancel();
                    else
                    {
                        float value1 = (float) animation.getAnimatedValue();
                        if (mostUsedPanel != null)
                        {
                            Logger.log("HeaderResize", "Increasing animated:" + value1);
                            ViewGroup.LayoutParams params = mostUsedPanel.getLayoutParams();
                            params.height = (int) value1;
                            mostUsedPanel.setLayoutParams(params);

                        }
                        if(value1 == mostUsedHeight)
                        {
                            activity.setBlurActive(true, (RealtimeBlurView) null);
                        }
                    }
                }
            });
            heightAnimator.setDuration(100);
            heightAnimator.start();
        }
    }

    /**
     * Reloads the list only when the fragment can be found; otherwise the call does nothing.
     */
    public void refreshApps()
    {
        if(getCheckFragment())
            fragment.refresh();
    }

    /**
     * Casts fragment without resolving it first, so getCheckFragment must have found it earlier.
     */
    public ArrayList<String> getAllApps()
    {
        return ((FragmentAppHeadersSections)fragment).getPackageNames();
    }

    /**
     * Passes the callback straight to the fragment's computeAppDiff, which expects the fragment to
     * be resolved already.
     */
    public void setAppsListener(FragmentAppHeadersSections.DiffCallback callback)
    {
        ((FragmentAppHeadersSections)fragment).computeAppDiff(callback);
    }

    /**
     * For an addition, a load callback is queued to refresh the current tab. Then every launcher
     * activity on the device is queried, and for each selected package every matching activity is
     * added as an "activity:<package>:<class>" label, so a package with two launcher activities
     * adds two labels. Sections are then disabled and the apps reloaded. For a removal, the
     * packages go to removePackages.
     */
    public void applyAppSelection(String[] selected, boolean addition)
    {
        if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
        {
            if(addition)
            {
                ((FragmentAppHeadersSections) fragment).addLoadCallback(new FragmentAppHeadersSections.LoadCallback()
                {
                    @Override
                    public void onLoaded()
                    {
                        ((FragmentAppHeadersSections) fragment).refreshCurrentTab();
                    }
                });
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setPackage(null);
                List<ResolveInfo> pkgAppsList = getContext().getPackageManager().queryIntentActivities( mainIntent, 0);
                for(String key : selected)
                {
                    for(ResolveInfo info : pkgAppsList)
                        if(key.equals(info.activityInfo.packageName))
                        {
                            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(key);
                            ((FragmentAppHeadersSections) fragment).addSectionLabel("activity:"+info.activityInfo.packageName+":"+info.activityInfo.name);
                        }
                }
                ((FragmentAppHeadersSections)fragment).setSectionsEnabled(false);
                ((FragmentAppHeadersSections)fragment).reloadApps();
            } else
            {
                ((FragmentAppHeadersSections)fragment).removePackages(selected);
            }

        }
    }

    /**
     * A collapsed or hidden strip has nothing to shrink, so it reports 0 instead of letting the
     * parent shrink the header.
     */
    @Override
    protected int shrinkHeader(float toShrink)
    {
        if(mostUsedPanel.getVisibility() != View.VISIBLE)
            return 0;
        return super.shrinkHeader(toShrink);
    }

    /**
     * Resolves the fragment once from the activity's support fragment manager by the fAppDrawer
     * id, then keeps it. Any exception during lookup, such as a missing activity or a failed cast,
     * is swallowed and leaves fragment null, so callers check the return value before use.
     */
    @Override
    protected boolean getCheckFragment()
    {
        if(fragment == null)
        {
            try{
                fragment = (FragmentAppHeadersSections)(activity.getSupportFragmentManager().findFragmentById(ResourceHelper.getViewId("fAppDrawer")));
            }catch(Exception e){}
        }
        return fragment != null;
    }

    /**
     * Indicator children line up with tabs by index; only the child at current gets indicatorColor
     * and all others turn transparent.
     */
    private void setTabsIndicator(int current)
    {
        for(int i = 0; i < tabIndicator.getChildCount(); i++)
        {
            if(i == current)
                tabIndicator.getChildAt(i).setBackgroundColor(indicatorColor);
            else
                tabIndicator.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Updates the indicator bar before the TabHost, so both always show the same index.
     */
    private void setCurrentTab(int index)
    {
        setTabsIndicator(index);
        tabHost.setCurrentTab(index);
    }

    /**
     * The order matters. Views are found before setMostHidden animates mostUsedPanel, setup runs
     * before any addTab because the TabHost is not inside a TabActivity, and the saved tab
     * (default 2) is restored only once the fragment is reachable.
     */
    @Override
    public void setContent(int layoutRes)
    {
        LayoutInflater.from(getContext()).inflate(layoutRes, this);
        appsContainer = (LinearLayout)findViewById(ResourceHelper.getViewId("llMostUsed"));
        mostUsedPanel = (RelativeLayout)findViewById(ResourceHelper.getViewId("rlMostUsed"));
        setMostHidden(mostShown);
        tabHost = (TabHost) findViewById(ResourceHelper.getViewId("thMostTabs"));
        tabHost.setup();
        tabIndicator = (LinearLayout)findViewById(ResourceHelper.getViewId("llTabIndicator"));

        // The localized label is used as both the tag and the indicator text of each tab; the tabs
        // only switch lists, so their content comes from EmptyTabContentFactory.
        TabHost.TabSpec tab1 = tabHost.newTabSpec(getResources().getString(ResourceHelper.getStringId("apps_most_used")));
        tab1.setIndicator(getResources().getString(ResourceHelper.getStringId("apps_most_used")));
        tab1.setContent(new EmptyTabContentFactory());
        tabHost.addTab(tab1);

        TabHost.TabSpec tab2 = tabHost.newTabSpec(getResources().getString(ResourceHelper.getStringId("apps_last_used")));
        tab2.setIndicator(getResources().getString(ResourceHelper.getStringId("apps_last_used")));
        tab2.setContent(new EmptyTabContentFactory());
        tabHost.addTab(tab2);

        TabHost.TabSpec tab3 = tabHost.newTabSpec(getResources().getString(ResourceHelper.getStringId("apps_last_installed")));
        tab3.setIndicator(getResources().getString(ResourceHelper.getStringId("apps_last_installed")));
        tab3.setContent(new EmptyTabContentFactory());
        tabHost.addTab(tab3);

        tabHost.requestFocus();

        // Walks the TabHost's first child and its children, restyling every TextView found two
        // levels down: 13 sp, one line, ellipsized at the end, all caps.
        ViewGroup tabRoot = ((ViewGroup)(tabHost.getChildAt(0)));
        for(int i = 0; i < tabRoot.getChildCount(); i++)
        {
            ViewGroup viewGroup = ((ViewGroup)(tabRoot.getChildAt(i)));
            for(int k = 0; k < viewGroup.getChildCount(); k++)
            {
                View v = viewGroup.getChildAt(k);
                if (v instanceof TextView) {
                    ((TextView) v).setTextSize(13);
                    ((TextView) v).setEllipsize(TextUtils.TruncateAt.END);
                    ((TextView) v).setMaxLines(1);
                    ((TextView) v).setSingleLine();
                    ((TextView) v).setAllCaps(true);
                }
            }
        }
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
        {
            View v = tabHost.getTabWidget().getChildAt(i);
        }
        if(getCheckFragment())
            setCurrentTab(PrefStore.getInstance(getContext()).getInt("pref_drawer_most_tab", 2));

        hatDivider = findViewById(ResourceHelper.getViewId("vHatDivider"));
        fastScroller = (FastScroller) findViewById(ResourceHelper.getViewId("fsFastScroller"));

        // Delayed 100 ms so the list has been laid out before its height is read; the scroller
        // height leaves room for the navigation bar.
        fastScroller.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
                {
                    fastScroller.setHeight(
                            ((FragmentAppHeadersSections)fragment).getListHeight()
                                    - LauncherDefaults.navBarHeight);
                }
                fastScroller.invalidate();
            }
        }, 100);
        fastScroller.setIvScrollerBg((ImageView)findViewById(ResourceHelper.getViewId("ivScrollerBg")));
    }

    /**
     * Keeps the strip and tabs at maxWidth and the divider 30 dp narrower. The strip may be looked
     * up here because this can run before setContent stores it; the divider and tabs are only
     * null-checked.
     */
    @Override
    protected void updateLayoutSize()
    {
        super.updateLayoutSize();
        if(mostUsedPanel == null)
            mostUsedPanel = (RelativeLayout)findViewById(ResourceHelper.getViewId("rlMostUsed"));
        if(mostUsedPanel != null)
        {
            ViewGroup.LayoutParams params = mostUsedPanel.getLayoutParams();
            params.width = (int) maxWidth;
            mostUsedPanel.setLayoutParams(params);
        }

        if(hatDivider != null)
        {
            ViewGroup.LayoutParams hatParams = hatDivider.getLayoutParams();
            hatParams.width = (int)(maxWidth - GraphicsUtils.dpToPx(30, getContext()));
            hatDivider.setLayoutParams(hatParams);
        }

        if(tabHost != null)
        {
            ViewGroup.LayoutParams tabParams = tabHost.getLayoutParams();
            tabParams.width = (int)maxWidth;
            tabHost.setLayoutParams(tabParams);
        }
    }

    /**
     * captions and startIndexes are parallel: choosing caption i scrolls to list position
     * startIndexes.get(i). Example: captions A, B, C with starts 0, 5, 12 make selecting B scroll
     * to position 5. On release, scrollList(0) recomputes the highlights without moving the list.
     */
    public void setFastScrollerSections(ArrayList<String> captions, ArrayList<Integer> startIndexes)
    {
        if(fastScroller != null)
        {
            sectionIndexes = startIndexes;
            fastScroller.setLetterList(captions);
            fastScroller.setOnIndexSelectedListener(new FastScroller.IndexListener()
            {
                @Override
                public void onIndexChanged(int value)
                {
                    if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
                        ((FragmentAppHeadersSections)fragment).scrollToPositionWithBlur(sectionIndexes.get(value));
                }

                @Override
                public void onSelectionReleased()
                {
                    scrollList(0);
                }
            });
        }
    }

    /**
     * Every scroll, including the zero scroll sent on scroller release, refreshes which captions
     * are highlighted.
     */
    @Override
    public void scrollList(int distanceX)
    {
        super.scrollList(distanceX);
        updateFastScrollerHighlights();
    }

    /**
     * Skipped while the scroller reports itself highlighted, and when no sections are known. Each
     * visible header position that starts a section becomes that section's index; other positions
     * are ignored. Example: starts 0, 5, 12 and visible headers 5, 12 give indexes 1 and 2.
     * fastScroller is read without a null check, so setContent must have run.
     */
    public void updateFastScrollerHighlights()
    {
        if(!fastScroller.isHighlighted() && getCheckFragment() && fragment instanceof FragmentAppHeadersSections
                && sectionIndexes != null && sectionIndexes.size() > 0)
        {
            ArrayList<Integer> visibleHeaders = ((FragmentAppHeadersSections)fragment).getVisibleHeaderIndexes();
            ArrayList<Integer> highlightedIdxs = new ArrayList<>();
            for(int i = 0; i < visibleHeaders.size(); i++)
            {
                if(sectionIndexes.contains(visibleHeaders.get(i)))
                {
                    highlightedIdxs.add(sectionIndexes.indexOf(visibleHeaders.get(i)));
                }
            }
            fastScroller.setHeight(
                    ((FragmentAppHeadersSections)fragment).getListHeight() -
                            LauncherDefaults.navBarHeight);
            fastScroller.setHighlightedIdxs(highlightedIdxs);
        }
    }

    /**
     * Tabs here only select which app list fills the strip, so each tab gets a blank view as
     * content.
     */
    private class EmptyTabContentFactory implements TabHost.TabContentFactory
    {
        @Override
        public View createTabContent(String s)
        {
            return (new View(getContext()));
        }
    }

    /**
     * Replaces the strip: old views are removed and old badges detached, then each app gets a slot
     * whose width, held in paddingLeft, is the screen width beside the sidebar split evenly.
     * Example: 1080 px wide, a 120 px sidebar and 4 apps give 240 px slots. The list is divided by
     * its size, so callers pass only non-empty lists.
     */
    private void setUsed(ArrayList<AppItem2> apps)
    {
        appsContainer.removeAllViews();
        if(currentApps != null)
        {
            for(AppItem2 app : currentApps)
            {
                app.getViewHolder().badgeView.setBackground(null);
            }
        }
        currentApps = apps;
        float stopLeftMargin = LauncherDefaults.sidebarWidth;
        int paddingLeft = (int)((LauncherDefaults.screenWidth - stopLeftMargin)/apps.size());
        for(AppItem2 app : apps)
        {
            View values = LayoutInflater.from(getContext()).inflate(ResourceHelper.getLayoutId("drawer_app"), null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(paddingLeft, (int)gridColumnHeight);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            values.setLayoutParams(layoutParams);
            ImageView icon = (ImageView)values.findViewById(ResourceHelper.getViewId("icon"));
            ImageView iconMask = (ImageView)values.findViewById(ResourceHelper.getViewId("icon_mask"));
            TextView text = (TextView)values.findViewById(ResourceHelper.getViewId("label"));
            app.attachViews(values, text, icon, iconMask);
            text.setText(app.getAppLabel());
            // Icons load asynchronously through the fragment; the callback ignores a null target,
            // otherwise it shows the bitmap, passes it to setDefaultIcon and redraws the slot's
            // parent.
            if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
                ((FragmentAppHeadersSections)fragment).loadIcon(app.getKey(), new PictureLoader.BitmapCallback()
                {
                    @Override
                    public void onBitmapLoaded(Bitmap b, ImageView target)
                    {
                        if(target != null)
                        {
                            target.setImageBitmap(b);
                            Logger.log("ReleaseCache", "Releasing cache in setUsed");
                            ((FragmentAppHeadersSections)fragment).setDefaultIcon(b);
                            ((ViewGroup)target.getParent()).invalidate();
                        }
                    }
                }, icon);
            appsContainer.addView(values);
        }
        updateBadges();
    }

    /**
     * Null or empty lists and calls made before setContent are ignored. The tab index 0 matches
     * the order the tabs were added in setContent, as do 1 and 2 in the next two setters.
     */
    public void setMostUsed(ArrayList<AppItem2> mostUsed)
    {
        if(appsContainer != null && mostUsed != null && mostUsed.size() != 0)
        {
            setUsed(mostUsed);
            setCurrentTab(0);
        }
    }

    public void setLastUsed(ArrayList<AppItem2> lastUsed)
    {
        if(appsContainer != null && lastUsed != null && lastUsed.size() != 0)
        {
            setUsed(lastUsed);
            setCurrentTab(1);
        }
    }

    public void setLastInstalled(ArrayList<AppItem2> recentInstalled)
    {
        if(appsContainer != null && recentInstalled != null && recentInstalled.size() != 0)
        {
            setUsed(recentInstalled);
            setCurrentTab(2);
        }
    }

    /**
     * Routing order: an active drag goes straight to the parent. With search shown, taps on the
     * edit field or close icon are handled here and return false at once. Next a DOWN on the tabs,
     * then fast-scroller events, and finally everything else goes to the parent.
     */
    @Override
    protected boolean handleTouch(View touched, MotionEvent e)
    {
        boolean toReturn = true;
        if(activity.isDragInProgress())
        {
            toReturn = super.handleTouch(touched, e);
        } else
        {
            if(isSearchActive())
            {
                if( getSearchEditRect().contains((int)e.getX(), (int)e.getY()))
                {
                    focusSearchField();
                    return false;
                } else if(getSearchCloseRect().contains((int)e.getX(), (int)e.getY()))
                {
                    activity.setSearchShown(false);
                    return false;
                }
            }
            // The tab index is raw x scaled over three equal parts of the TabHost width. Example:
            // width 900 and x 650 give 650 / 900 * 3 = 2.17, which truncates to tab 2.
            if(new Rect(tabHost.getLeft(), tabHost.getTop(), tabHost.getRight(), tabHost.getBottom()).contains((int)e.getRawX(), (int) GraphicsUtils.adjustForStatusBar(e.getRawY()) - LauncherDefaults.statusBarHeight)
                    && e.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Three tabs share the width equally
                int position = (int)((e.getRawX()/tabHost.getWidth())*3);
                setCurrentTab(position);
                if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
                    ((FragmentAppHeadersSections)fragment).setSortTab(position);
                toReturn = false;
            } else if(isOpened() && !isResized() &&
                    (scrolling ||
                            (getFastScrollerRect().contains((int)e.getRawX(), (int)GraphicsUtils.adjustForStatusBar(e.getRawY())) &&
                                    e.getAction() == MotionEvent.ACTION_DOWN)))
            {
                // Blur is turned off for the whole scroller drag and restored only after the list
                // stops moving.
                if(e.getAction() == MotionEvent.ACTION_DOWN)
                {
                    scrolling = true;
                    activity.setBlurActive(false, (RealtimeBlurView) null);
                }
                if(e.getAction() == MotionEvent.ACTION_UP
                        || e.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    scrolling = false;
                    scrollHandler = new Handler(Looper.getMainLooper());
                    // Re-enable blur once the list has stopped scrolling
                    scrollHandler.postDelayed(new Runnable()
                    {
                        // Captured when the runnable is built at release time; after 150 ms it is
                        // compared with the live offset. Equal offsets turn blur back on,
                        // otherwise the new offset is stored and checked again every 50 ms until
                        // the list settles.
                        int lastOffset = ((FragmentAppHeadersSections) fragment).getScrollOffset();
                        Handler handler = scrollHandler;
                        @Override
                        public void run()
                        {
                            if(handler != scrollHandler)
                                return;
                            if(lastOffset == ((FragmentAppHeadersSections)fragment).getScrollOffset())
                            {
                                activity.setBlurActive(true, (RealtimeBlurView) null);
                            } else
                            {
                                lastOffset = ((FragmentAppHeadersSections)fragment).getScrollOffset();
                                scrollHandler.postDelayed(this, 50);
                            }
                        }
                    }, 150);
                }
                toReturn = fastScroller.onTouch(touched, e);
            }
            else
            {
                // A DOWN outside the scroller ends any scroller drag, so later MOVE events are no
                // longer routed to the scroller.
                if(e.getAction() == MotionEvent.ACTION_DOWN)
                    scrolling = false;
                toReturn = super.handleTouch(touched, e);
            }
        }

        return toReturn;
    }

    /**
     * Returns quietly for an empty strip, a zero activity screen width or an empty key. Otherwise
     * it records the launch time, increments the app's position value, starts the app and
     * broadcasts INC_RUN_COUNT with the key. The broadcast is sent even when no launch intent is
     * found.
     */
    public void launchApp(int positionX)
    {
        if(currentApps == null || currentApps.size() == 0)
            return;
        if(activity.getScreenWidth() == 0)
            return;
        int index = slotAt(positionX);
        if(currentApps.get(index).getKey().length() != 0)
        {
            currentApps.get(index).setLastUsed(System.currentTimeMillis());
            currentApps.get(index).setPosition(currentApps.get(index).getPosition() + 1);

            PackageManager pm = getContext().getPackageManager();
            String key = currentApps.get(index).getKey();
            Intent intent = new Intent("com.belnevo.launcher.intent.INC_RUN_COUNT");
            // Activity keys have the form "activity:<package>:<class>"
            if(key.startsWith("activity:"))
            {
                intent.putExtra("com.belnevo.launcher.param.INC_RUN_COUNT_app", currentApps.get(index).getKey());
                // Splits "activity:<package>:<class>" at the first colon after the prefix.
                // Example: "activity:com.x:com.x.Main" has its first remaining colon at offset 5,
                // giving package "com.x" from characters 9 to 14 and class "com.x.Main" from
                // character 15.
                String pkg = key.substring("activity:".length(), key.substring("activity:".length()).indexOf(":") + "activity:".length());
                String cls = key.substring(key.substring("activity:".length()).indexOf(":") + "activity:".length() + 1);
                Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
                if(launchIntent != null)
                {
                    launchIntent.addCategory("android.intent.category.LAUNCHER");
                    // The package's default launch intent is retargeted to the stored activity
                    // class, so a package with several launcher activities opens the one that was
                    // shown.
                    launchIntent.setComponent(new ComponentName(pkg,
                            cls));
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getContext().startActivity(launchIntent);
                }
            } else
            {
                intent.putExtra("com.belnevo.launcher.param.INC_RUN_COUNT_app", currentApps.get(index).getKey());
                Intent launchIntent = pm.getLaunchIntentForPackage(currentApps.get(index).getKey());
                if(launchIntent != null)
                {
                    launchIntent.addCategory("android.intent.category.LAUNCHER");
                    getContext().startActivity(launchIntent);
                }
            }
            intent.putExtra("com.belnevo.launcher.param.INC_RUN_COUNT_app", currentApps.get(index).getKey());
            getContext().sendBroadcast(intent);

        }
    }

    /**
     * Strip slots are as wide as setUsed makes them: the width beside the sidebar split evenly.
     * Example: screen 1080, sidebar 120 and 4 apps give 240 per slot, so x = 600 selects index 2.
     * The last pixels past the slots belong to the last one.
     */
    private int slotAt(int positionX)
    {
        return Math.min(positionX/(int)((LauncherDefaults.screenWidth - LauncherDefaults.sidebarWidth)/currentApps.size()), currentApps.size() - 1);
    }

    /**
     * Does nothing for an empty strip. The chosen app is kept in pressedApp and glows at full
     * strength until clearHighlight sets it back to 0.
     */
    public void highlightApp(int positionX)
    {
        if(currentApps.size() == 0)
            return;
        int index = slotAt(positionX);
        pressedApp = currentApps.get(index);
        if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
            ((FragmentAppHeadersSections)fragment).glowApp(1.0f, pressedApp);
    }

    public void clearHighlight()
    {
        if(pressedApp != null)
        {
            if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
                ((FragmentAppHeadersSections)fragment).glowApp(0.0f, pressedApp);
            pressedApp = null;
        }
    }

    /**
     * Starts a floating icon for the strip app under x, using the gesture listener's press point
     * as the origin; it returns false when the fragment cannot be found. The strip must be
     * non-empty, because slotAt divides by its size.
     */
    public boolean handleGestureStart(int positionX, int positionY)
    {
        int index = slotAt(positionX);
        boolean success = false;
        if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
        {
            success = ((FragmentAppHeadersSections) fragment).prepareFloatingIcon(currentApps.get(index),
                    getGestureListener().getPressPoint().x,
                    getGestureListener().getPressPoint().y,
                    positionX,
                    positionY,
                    true);
        }
        return success;
    }

    /**
     * Shows the fragment's menu for whichever strip app lies under the current x, so the target
     * can change as the finger moves.
     */
    public void onGestureMove(int positionX, int positionY)
    {
        int index = slotAt(positionX);
        if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
            ((FragmentAppHeadersSections)fragment).showMenu(currentApps.get(index), positionX, positionY);
    }

    /**
     * Child index equals the currentApps index because setUsed adds the slot views in list order.
     */
    public View getAppView(int positionX)
    {
        int index = slotAt(positionX);
        return appsContainer.getChildAt(index);
    }



    /**
     * Hands the app under the final x to the fragment's prepareFloatDrag.
     */
    public void onGestureEnd(int positionX, int positionY)
    {
        int index = slotAt(positionX);
        if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
            ((FragmentAppHeadersSections)fragment).prepareFloatDrag(currentApps.get(index), positionX, positionY);
    }

    /**
     * Restoring while a fast-scroller drag is in progress would undo the drag's state, so the
     * parent's restore runs only when not scrolling.
     */
    @Override
    protected void restoreState()
    {
        if(scrolling == false)
            super.restoreState();
    }

    /**
     * Switches the activity to the app-drawer preset only when the drawer ends fully opened or
     * resized; closing sets the common preset back.
     */
    @Override
    protected void onDrawerOpened()
    {
        if(isOpened() || isResized())
            activity.getPresetManager().setPresetApps(getContext());
    }

    @Override
    protected void onDrawerClosed()
    {
        activity.getPresetManager().setPresetCommon(getContext());
    }

    /**
     * Delegates to the fragment's showSortDialog when the fragment is available.
     */
    public void clearSearchState()
    {
        if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
            ((FragmentAppHeadersSections)fragment).showSortDialog();
    }

    /**
     * The field is made enabled and focusable before requestFocus, because a view that cannot take
     * focus ignores the request; the soft keyboard is then asked for implicitly. searchEdit must
     * have been found by showSearch.
     */
    public void focusSearchField()
    {
        searchEdit.setEnabled(true);
        searchEdit.setActivated(true);
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    public boolean isSearchActive()
    {
        return searchActive;
    }

    /**
     * The views are looked up once and the text watcher is attached only on that first lookup, so
     * reopening search never adds a second watcher. Clearing the text fires the watcher, which
     * applies an empty query 300 ms later.
     */
    public void showSearch()
    {
        if(searchActive)
            return;
        searchActive = true;
        if(searchPanel == null)
            searchPanel = (RelativeLayout)findViewById(ResourceHelper.getViewId("rlSearchString"));
        if(searchCloseIcon == null)
            searchCloseIcon = (ImageView)findViewById(ResourceHelper.getViewId("ivCloseSearch"));
        if(searchEdit == null)
        {
            searchEdit = (EditText) findViewById(ResourceHelper.getViewId("etSearchString"));
            searchEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                // Debounces typing. Each change posts a fresh runnable holding that moment's text,
                // and an earlier runnable returns once searchRunnable no longer points to it.
                // Example: typing "m" then "ma" within 300 ms applies only "ma", 300 ms after the
                // last key.
                @Override
                public void afterTextChanged(final Editable s)
                {
                    // Debounce: only the latest runnable applies the query
                    searchHandler = new Handler(Looper.getMainLooper());
                    searchRunnable = new Runnable()
                    {
                        String query = s.toString();
                        @Override
                        public void run()
                        {
                            if(searchHandler == null || searchRunnable != this || query == null)
                                return;
                            if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
                                ((FragmentAppHeadersSections) fragment).setSearchText(query);
                        }
                    };
                    searchHandler.postDelayed(searchRunnable, 300);
                }
            });
        }
        searchPanel.setVisibility(View.VISIBLE);
        searchEdit.setText("");
        focusSearchField();
        // Posted so the panel has been laid out and has a height; the fragment.u() view is then
        // pushed down by that height so the panel does not cover it.
        searchEdit.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(!getCheckFragment() || fragment.u() == null)
                    return;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)fragment.u().getLayoutParams();
                layoutParams.topMargin = searchPanel.getHeight();
                fragment.u().setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Passes the query to the fragment's recordLaunch when the fragment is available.
     */
    public void searchApps(String query)
    {
        if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
            ((FragmentAppHeadersSections)fragment).recordLaunch(query);
    }

    /**
     * Gives an empty rect until showSearch has found the panel; the bounds are in the panel's
     * parent's coordinates.
     */
    public Rect getSearchRect()
    {
        Rect rect = new Rect();
        if(searchPanel != null)
        {
            rect.top = searchPanel.getTop();
            rect.bottom = searchPanel.getBottom();
            rect.left = searchPanel.getLeft();
            rect.right = searchPanel.getRight();
        }
        return rect;
    }

    /**
     * Shifts the field's bounds by its parent's top-left corner so they can be compared with the
     * event x and y in handleTouch. An empty rect, returned before showSearch runs, contains no
     * point.
     */
    public Rect getSearchEditRect()
    {
        Rect rect = new Rect();
        if(searchEdit != null)
        {
            rect.top = searchEdit.getTop() + ((View)searchEdit.getParent()).getTop();
            rect.bottom = searchEdit.getBottom() + ((View)searchEdit.getParent()).getTop();
            rect.left = searchEdit.getLeft() + ((View)searchEdit.getParent()).getLeft();
            rect.right = searchEdit.getRight() + ((View)searchEdit.getParent()).getLeft();
        }
        return rect;
    }

    public Rect getSearchCloseRect()
    {
        Rect rect = new Rect();
        if(searchCloseIcon != null)
        {
            rect.top = searchCloseIcon.getTop() + ((View)searchCloseIcon.getParent()).getTop();
            rect.bottom = searchCloseIcon.getBottom() + ((View)searchCloseIcon.getParent()).getTop();
            rect.left = searchCloseIcon.getLeft() + ((View)searchCloseIcon.getParent()).getLeft();
            rect.right = searchCloseIcon.getRight() + ((View)searchCloseIcon.getParent()).getLeft();
        }
        return rect;
    }

    /**
     * Only a strip at the scroller's right edge, app_drawer_scroller_touch_width wide, counts as a
     * scroller touch. A hidden or missing scroller yields a zero rect, which contains no point, so
     * handleTouch never routes to it.
     */
    public Rect getFastScrollerRect()
    {
        Rect rect = new Rect(0, 0, 0, 0);
        if(fastScroller != null && fastScroller.getVisibility() == View.VISIBLE)
        {
            rect.top = fastScroller.getTop();
            rect.bottom = fastScroller.getBottom();
            rect.right = fastScroller.getRight();
            rect.left = (int)(rect.right - getResources().getDimension(ResourceHelper.getDimenId("app_drawer_scroller_touch_width")));
        }
        return rect;
    }

    /**
     * A zero rect when the strip is collapsed or not yet found, so hit tests against it fail.
     */
    public Rect getMostRect()
    {
        Rect rect = new Rect(0, 0, 0, 0);
        if(mostUsedPanel != null && mostUsedPanel.getVisibility() == View.VISIBLE)
        {
            rect.top = mostUsedPanel.getTop();
            rect.bottom = mostUsedPanel.getBottom();
            rect.left = mostUsedPanel.getLeft();
            rect.right = mostUsedPanel.getRight();
        }
        return rect;
    }

    /**
     * The flag is cleared before the views are checked, so search counts as hidden even if its
     * views were never found. The fragment.u() view goes back to full height with no top margin,
     * the query is cleared at once without the debounce, and the keyboard is dismissed.
     */
    public void hideSearch()
    {
        if(!searchActive)
            return;
        searchActive = false;
        if(searchEdit == null || searchPanel == null)
            return;
        searchPanel.setVisibility(View.GONE);
        if(getCheckFragment() && fragment.u() != null)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fragment.u().getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.topMargin = 0;
            fragment.u().setLayoutParams(layoutParams);
        }
        if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
            ((FragmentAppHeadersSections)fragment).setSearchText("");
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    /**
     * Each call resolves the fragment separately, then redraws its decorations and then refreshes
     * its adapter.
     */
    public void resetFragmentState()
    {
        if(getCheckFragment())
            ((FragmentAppHeadersSections)fragment).refreshDecorations();
        if(getCheckFragment())
            ((FragmentAppHeadersSections)fragment).refreshAdapter();
    }

    public void prepareShow()
    {
        if(getCheckFragment())
        {
        }
    }

    /**
     * Disables the fragment's section headers when the fragment can be found.
     */
    public void setFragmentNotVisible()
    {
        if(getCheckFragment())
            ((FragmentAppHeadersSections)fragment).setSectionsEnabled(false);
    }

    /**
     * Lets go of the icon bitmaps loaded by setFragmentNotVisible: they are held weakly and
     * marked for reload, so the next load brings them back. Skipped while the drawer is open.
     */
    public void clearCache()
    {
        if(!isOpened() && getCheckFragment() && fragment instanceof FragmentAppHeadersSections && ((FragmentAppHeadersSections)fragment).iconAdapter != null)
            ((FragmentAppHeadersSections)fragment).iconAdapter.flushCache();
    }

    /**
     * The activity is told the drawer is closing and the sort dialog is dismissed before the
     * animation starts; after it finishes, the fragment is reset before the caller's callback
     * runs.
     */
    @Override
    public void animateClose(final Runnable r, boolean force)
    {
        activity.onDrawerClosing();
        activity.setDrawerClosing(true);
        if(getCheckFragment() && fragment instanceof FragmentAppHeadersSections)
            ((FragmentAppHeadersSections)fragment).dismissSortDialog();
        super.animateClose(new Runnable()
        {
            @Override
            public void run()
            {
                resetFragmentState();
                if(r != null)
                    r.run();
            }
        }, force);
    }

    /**
     * Highlights are refreshed before the animation so the scroller is correct while it opens;
     * when it ends, the caller's callback runs and then guide step 2 is shown.
     */
    @Override
    public void animateOpen(final Runnable r, boolean force, Interpolator shape)
    {
        prepareShow();
        updateFastScrollerHighlights();
        super.animateOpen(new Runnable()
        {
            @Override
            public void run()
            {
                if(r != null)
                    r.run();
                GuideManager.getInstance().showGuide(2);
            }
        }, force, shape);
    }

    /**
     * Only delegates; no extra work is done when the width changes.
     */
    @Override
    public void setDrawerWidth(int value)
    {
        super.setDrawerWidth(value);
    }
}

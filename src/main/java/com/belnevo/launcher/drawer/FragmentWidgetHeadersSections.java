/*
 * Builds a scrolling drawer that lists installed packages as expandable headers, each followed by
 * that package's launcher activities and its app widget providers ordered by cell size. loadItems
 * gathers package names from launcher activities and widget providers, removes duplicates, and
 * sorts the headers with the chosen comparator. It then inserts each header's child items right
 * after it and sets up a PictureLoader, which finds drawables by matching a
 * "key:widgetInfo:shortcutInfo" string against adapter items. setupRecycler, showSortDialog and
 * refreshAdapter all rebuild the list through that same loadItems path, while the touch callbacks
 * map coordinates to adapter positions to toggle headers or hand a shortcut or widget to the
 * MainActivity drop target. The shared handler field lets only the latest scrollToPosition poll
 * keep running.
 */
package com.belnevo.launcher.drawer;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.mmin18.widget.RealtimeBlurView;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.ShortcutResolver;
import com.belnevo.launcher.prefs.PrefStore;
import com.belnevo.launcher.widgets.WidgetHostHolder;

import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FragmentWidgetHeadersSections extends ResizableDrawerSection {

    public static final String TAG = FragmentWidgetHeadersSections.class.getSimpleName();


    private DrawerAdapter adapter;
    SmoothScrollGridLayoutManager layoutManager;
    private int recyclerId;


    /**
     * Layout id compared with the value adapter.b(i) returns in the span lookup of
     * createLayoutManager, so rows of this type fill the whole width.
     */
    int headerViewType;
    AlertDialog dialog;
    /**
     * Set by setSize only when the item under the press is an AppItem2, and cleared to null for
     * anything else.
     */
    eu.davidea.flexibleadapter.b.a pressedItem;
    /**
     * When showSections is true, loadItems wraps the list in a top and a bottom FooterItem spacer.
     */
    private boolean showSections = true, pendingRefresh = false;
    /**
     * True only for the two title sorts; it decides both scrollbar fading on the recycler and
     * whether the activity's scroller is shown.
     */
    boolean fadeScrollbar;
    Comparator<HeaderItem2> sortOrder = HeaderItem2.titleComparator;
    /**
     * Position in this list is the index shown in the sort dialog and stored under
     * "pref_widget_sort", so the list order is part of the saved preference format.
     */
    ArrayList<Comparator<HeaderItem2>> sortOrders = new ArrayList<Comparator<HeaderItem2>>();

    {
        // The order of these four adds maps stored preference values 0 to 3 onto comparators;
        // reordering them would change what existing saved values mean.
        sortOrders.add(HeaderItem2.titleComparator);
        sortOrders.add(HeaderItem2.titleDescComparator);
        sortOrders.add(HeaderItem2.timestampDescComparator);
        sortOrders.add(HeaderItem2.timestampAscComparator);
        // View and layout ids are looked up by name once per instance, before any lifecycle call
        // uses them.
        recyclerId = ResourceHelper.getViewId("recycler_view");
        headerViewType = ResourceHelper.getLayoutId("drawer_widget_header");
    }

    public FragmentWidgetHeadersSections() {
    }


    /**
     * Does nothing when the count is unchanged; otherwise, if the recycler exists, it installs a
     * new layout manager built with the new span count and then calls adapter.f() and invalidates.
     * Example: setupRecycler calls setColumnCount(2), which swaps managers only if columnCount was
     * not already 2.
     */
    public void setColumnCount(int count) {
        if (columnCount != count) {
            columnCount = count;
            if (recyclerView != null) {
                //Simple refresh :)
                recyclerView.setLayoutManager(createLayoutManager());
                if (adapter != null)
                    adapter.f();
                recyclerView.invalidate();
            }
        }
    }

    /**
     * Expects recyclerView to be set by setupRecycler first.
     */
    public int getRecyclerHeight() {
        return recyclerView.getHeight();
    }


    /**
     * Before scrolling, the dock and blur are switched off; a poll then turns them back on only
     * once the scroll offset stops changing.
     */
    public void scrollToPosition(int position) {
        recyclerView.c(position);
        ((MainActivity) m()).refreshItemFields(false);
        ((MainActivity) m()).botDockContainer(false);
        ((MainActivity) m()).setBlurEnabled(false, (RealtimeBlurView) null);
        // A new Handler is made on each call, and the runnable keeps its own copy, so a later call
        // replaces the field and earlier poll chains stop at the identity check below.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            // Captured when the runnable is built, before the 150 ms delay, so the first run
            // compares against the offset at scroll start.
            int scrollOffset = getScrollOffset();
            Handler expectedHandler = handler;

            public void run() {
                // Any poll started by an older scrollToPosition call sees a different handler here
                // and ends without touching the UI.
                if (expectedHandler == handler) {
                    if (((MainActivity) m()) == null)
                        return;
                    if (((MainActivity) m()).fieldRestoredListener() != null) {
                        ((MainActivity) m()).fieldRestoredListener().updateHighlight();
                    }
                    // Example: the offset reads 1200, then 1500 after the delay, so it reposts
                    // every 50 ms; once two reads are both 1500, the dock and blur come back.
                    if (scrollOffset == getScrollOffset()) {
                        ((MainActivity) m()).unblurredNormalColor();
                        ((MainActivity) m()).botDockContainer(true);
                        ((MainActivity) m()).setBlurEnabled(true, (RealtimeBlurView) null);
                    } else {
                        scrollOffset = getScrollOffset(); //To support repeated checks for slow scrolling
                        handler.postDelayed(this, 50);
                    }

                }
            }
        }, 150);

    }

    /**
     * For each header with a non-empty title between positions layoutManager n() and p()
     * inclusive, it adds that index and every earlier header index whose title starts with the
     * same uppercase letter. The list is not deduplicated: visible "Alarm" at 3 and "Atlas" at 5
     * give 3, 5, 3.
     */
    public ArrayList<Integer> getFastHighlightIndexes() {
        ArrayList<Integer> highlightIndex = new ArrayList<Integer>();
        Logger.log("FastHighlight", "Checking indexes");
        int first = ((GridLayoutManager) recyclerView.getLayoutManager()).n();
        int last = ((GridLayoutManager) recyclerView.getLayoutManager()).p();
        for (int i = first; i < last + 1; i++) {
            if (adapter.j(i) instanceof HeaderItem2 && ((HeaderItem2) adapter.j(i)).getTitle().length() > 0) {
                Logger.log("FastHighlight", "Found index:" + i);
                highlightIndex.add(i);
                String checkLetter = ((HeaderItem2) adapter.j(i)).getTitle().substring(0, 1).toUpperCase();
                for (int x = i - 1; x >= 0; x--) {
                    if (adapter.j(x) instanceof HeaderItem2 && ((HeaderItem2) adapter.j(x)).getTitle().length() > 0 && (((HeaderItem2) adapter.j(x)).getTitle().substring(0, 1).toUpperCase().equals(checkLetter))) {
                        Logger.log("FastHighlight", "Found additional index:" + x);
                        highlightIndex.add(x);
                    }
                }
            }
        }
        // When no header is visible, it walks back from the first visible position to the nearest
        // header above. It returns that header with its earlier same-letter headers, or an empty
        // list if none exists.
        if (highlightIndex.size() == 0) {
            for (int i = first; i >= 0; i--) {
                if (adapter.j(i) instanceof HeaderItem2 && ((HeaderItem2) adapter.j(i)).getTitle().length() > 0) {
                    Logger.log("FastHighlight", "Found index:" + i);
                    highlightIndex.add(i);
                    String checkLetter = ((HeaderItem2) adapter.j(i)).getTitle().substring(0, 1).toUpperCase();
                    for (int x = i - 1; x >= 0; x--) {
                        if (adapter.j(x) instanceof HeaderItem2 && ((HeaderItem2) adapter.j(x)).getTitle().length() > 0 && (((HeaderItem2) adapter.j(x)).getTitle().substring(0, 1).toUpperCase().equals(checkLetter))) {
                            Logger.log("FastHighlight", "Found additional index:" + x);
                            highlightIndex.add(x);
                        }
                    }
                    return highlightIndex;
                }
            }
        }

        return highlightIndex;

    }

    /**
     * Multiplies the height of the view at position n() by that position and adds its top.
     * Example: height 200, position 4, top -50 gives 750. The result is only meaningful while rows
     * share one height.
     */
    public int getScrollOffset() {
        int itemHeight = layoutManager.c(layoutManager.n()).getHeight();
        int itemTop = layoutManager.c(layoutManager.n()).getTop();
        int offset = itemHeight * layoutManager.n() + itemTop;
        //This does not include items not yet loaded, so inaccurate
        return offset;
    }


    /**
     * Shared between scrollToPosition and its posted runnables as an identity token for the
     * current poll.
     */
    private Handler handler;

    /**
     * Walks the full list, spacers included, so the recorded positions match adapter positions.
     * Only the first header for each uppercase initial is kept, skipping empty titles and the
     * fixed package key. Example: footer, "Maps", "Mail", "Notes" gives labels M and N at
     * positions 1 and 3.
     */
    @SuppressWarnings("rawtypes")
    private void updateSectionIndexes(List<eu.davidea.flexibleadapter.b.a> items) {
        ArrayList<String> stringList = new ArrayList<String>();
        ArrayList<Integer> golist = new ArrayList<Integer>();
        int i = 0;
        for (eu.davidea.flexibleadapter.b.a item : items) {
            if (item instanceof HeaderItem2 && ((HeaderItem2) item).getTitle().length() > 0 && !((HeaderItem2) item).getKey().equals("com.belnevo.launcher") && !stringList.contains(((HeaderItem2) item).getTitle().toUpperCase().substring(0, 1))) {
                stringList.add(((HeaderItem2) item).getTitle().toUpperCase().substring(0, 1));
                golist.add(i);
            }
            i++;
        }
        ((MainActivity) m()).fieldRestoredListener().setIndexLabels(stringList, golist);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        // setupRecycler runs before setupViews, so the recycler and adapter exist when setupViews
        // runs.
        super.d(savedInstanceState);
        setupRecycler(savedInstanceState);
        setupViews();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void collapseAll() {
        adapter.r();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void expandAll() {
        adapter.s();
    }

    /**
     * Generates the required Headers and Items for the adapter.
     *
     * @param context the context
     * @return the list of items that will be displayed on the RecyclerView
     */
    @SuppressWarnings("rawtypes")
    private List<eu.davidea.flexibleadapter.b.a> loadItems(Context context) {
        // Installed widget providers; each one later becomes a child item under the header for its
        // provider package.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> widgets = appWidgetManager.getInstalledProviders();


        ArrayList<ResolveInfo> activities = new ArrayList<ResolveInfo>();
        List<HeaderItem2> headers = new ArrayList<HeaderItem2>();
        List<eu.davidea.flexibleadapter.b.a> allItems = new ArrayList<eu.davidea.flexibleadapter.b.a>();

        HashMap<AppWidgetProviderInfo, String> widgetList = new HashMap<AppWidgetProviderInfo, String>();


        // Generating array of existing packages from currently installed apps.
        // Used to match activities.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> packages = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        ArrayList<String> dataHelper = new ArrayList<String>();

        // A package enters dataHelper from this loop only if ShortcutResolver gives at least one
        // activity not already collected, so repeat launcher entries for the same package add
        // nothing.
        for (ResolveInfo pack : packages) {
            boolean added = false;
            for (ResolveInfo activity : ShortcutResolver.getInstance(context).findActivitiesByPackage(pack.activityInfo.packageName)) {
                if (!activities.contains(activity)) {
                    added = true;
                    activities.add(activity);
                }
            }
            if (added)
                dataHelper.add(pack.activityInfo.packageName);
        }

        // Maps each provider to its package; several providers can share one package value.
        for (AppWidgetProviderInfo pack : widgets) {
            Logger.log(TAG, "Name: " + pack.label);
            Logger.log(TAG, "Provider Name: " + pack.provider);
            Logger.log(TAG, "Configure Name: " + pack.configure);
            widgetList.put((AppWidgetProviderInfo) pack, pack.provider.getPackageName());
        }
        // Widget packages are appended once per provider, so duplicates are expected here and
        // removed after sorting.
        for (String pk : widgetList.values()) {
            dataHelper.add(pk);
        }
        // With no packages at all, null is returned, and callers pass it straight into the
        // DrawerAdapter constructor.
        if (dataHelper.size() == 0)
            return null;
        // Sorting puts equal names next to each other, so one pass comparing neighbours removes
        // duplicates: a, b, b, c becomes a, b, c.
        Collections.sort(dataHelper);
        ArrayList<String> packagesGet = new ArrayList<String>();
        packagesGet.add(dataHelper.get(0));

        // Remove duplicate package names from the sorted list
        for (int i = 1; i < dataHelper.size(); i++) {
            if (!(dataHelper.get(i - 1)).equals(dataHelper.get(i))) {
                packagesGet.add(dataHelper.get(i));
            }
        }

        // Each package gets one header built from its icon (null if lookup fails or memory runs
        // out), its label ("Unknown" on failure) and its first install time (0 on failure), which
        // the timestamp sorts use.
        for (String pack : packagesGet) {
            Drawable appIcon = null;
            try {
                appIcon = context.getPackageManager().getApplicationIcon(pack);
            } catch (PackageManager.NameNotFoundException | OutOfMemoryError e) {
                Logger.logError(e);
            }

            String applicationName;
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(pack, 0);
                applicationName = ai.loadLabel(pm).toString();
            } catch (final PackageManager.NameNotFoundException e) {
                Logger.logError(e);
                applicationName = "Unknown";
            }
            long timestamp = 0;
            try {
                timestamp = context.getPackageManager().getPackageInfo(pack, 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logError(e);
            }
            HeaderItem2 tempHeader = new HeaderItem2(pack, applicationName, appIcon);
            tempHeader.b(true);
            tempHeader.a(true);
            tempHeader.setTimestamp(timestamp);
            headers.add(tempHeader);


        }
        Collections.sort(headers, sortOrder);


        allItems.addAll(headers);


        // Headers starting with a letter go behind the others
        if (sortOrder == HeaderItem2.titleComparator || sortOrder == HeaderItem2.titleDescComparator) {
            HeaderItem2 break2 = null;
            // The list size stays the same because each move removes one item and appends it, so
            // this bound stays valid.
            int lo2 = allItems.size();
            for (int i = 0; i < lo2; i++) {
                if (allItems.get(i) instanceof HeaderItem2 && ((HeaderItem2) allItems.get(i)).getTitle().length() > 0 && ((HeaderItem2) allItems.get(i)).getTitle().toUpperCase().charAt(0) >= 'A'
                        && ((HeaderItem2) allItems.get(i)).getTitle().toUpperCase().charAt(0) <= 'Z') {
                    HeaderItem2 itemToMove = (HeaderItem2) allItems.get(i);
                    // Reaching the first moved header again means every letter header has gone
                    // round once, so the loop must stop here or it would cycle.
                    if (break2 == itemToMove)
                        break;
                    else if (break2 == null)
                        break2 = itemToMove;
                    allItems.remove(itemToMove);
                    allItems.add(itemToMove);

                    // Removal shifts the next item into slot i, so i is stepped back to examine
                    // it.
                    i--;


                }
            }


        }
        // Moves the header with the fixed package key to the very front. The break comes right
        // after changing the list, so the for-each iterator is not advanced again.
        for (eu.davidea.flexibleadapter.b.a item : allItems) {
            if (item instanceof HeaderItem2 && (((HeaderItem2) item).getKey().equals("com.belnevo.launcher"))) {
                allItems.remove(item);
                allItems.add(0, item);
                break;

            }

        }


        // Loops over the sorted header list rather than allItems and looks up each header's
        // current position, so children land right after their header even after earlier
        // insertions.
        for (final HeaderItem2 hI : headers) {
            final String pk = hI.getKey();
            String header = hI.getTitle();
            final ArrayList<AppWidgetProviderInfo> currentWidgets = new ArrayList<AppWidgetProviderInfo>();

            int index = allItems.indexOf(hI) + 1;
            int activityAdded = 0;
            // Each launcher activity of this package becomes a child item, labelled from its
            // labelRes if set and otherwise from the header title. Activities whose package
            // resources cannot be found are skipped.
            for (ResolveInfo info : activities) {
                if (info.activityInfo.packageName.equals(pk)) {
                    try {
                        Resources res = k().getPackageManager().getResourcesForApplication(info.activityInfo.packageName);
                        WidgetItem tempItem = new WidgetItem(k(), info.activityInfo.packageName, index, info.activityInfo.labelRes != 0 ? res.getString(info.activityInfo.labelRes) : header, info, this);

                        allItems.add(index, tempItem);
                        index++;
                        activityAdded++;
                        hI.addSubItem(tempItem);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.logError(e);
                    }

                }
            }

            for (AppWidgetProviderInfo info : widgetList.keySet()) {
                if (widgetList.get(info).equals(pk)) {
                    currentWidgets.add(info);
                    Logger.log("CompareWidget", "Presort " + info.provider.getPackageName() + " " + GraphicsUtils.dpToCellCount(info.minWidth, k()) + "x" + GraphicsUtils.dpToCellCount(info.minHeight, k()));
                }
            }
            // Orders by width in cells, then height, with each dimension raised to at least 1.
            // Example: 1x3 comes before 2x1 because width 1 < 2, and 2x1 comes before 2x2. aPos
            // and bPos are only used for logging.
            Collections.sort(currentWidgets, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareSizes((AppWidgetProviderInfo) o1, (AppWidgetProviderInfo) o2);
                }

                // Orders by width in cells, then by height in cells
                public int compareSizes(AppWidgetProviderInfo one, AppWidgetProviderInfo two) {
                    int aWidth = (GraphicsUtils.dpToCellCount(one.minWidth, k()));
                    int aHeight = (GraphicsUtils.dpToCellCount(one.minHeight, k()));
                    if (aWidth < 1) aWidth = 1;
                    if (aHeight < 1) aHeight = 1;
                    String aPos = "" + aWidth + "x" + aHeight;
                    int bWidth = (GraphicsUtils.dpToCellCount(two.minWidth, k()));
                    int bHeight = (GraphicsUtils.dpToCellCount(two.minHeight, k()));
                    if (bWidth < 1) bWidth = 1;
                    if (bHeight < 1) bHeight = 1;
                    String bPos = "" + bWidth + "x" + bHeight;
                    Logger.log("CompareWidget", "Comparing " + one.provider.getPackageName() + " " + aPos + " with " + bPos + " = " + aPos.toUpperCase().compareTo(bPos.toUpperCase()));
                    return aWidth == bWidth ?
                            (aHeight < bHeight ? -1 : (aHeight == bHeight ? 0 : 1)) :
                            (aWidth < bWidth ? -1 : 1);
                }
            });
            {
                // Widget items follow the activity items, continuing from the same running index.
                for (AppWidgetProviderInfo pack : currentWidgets) {
                    Logger.log("CompareWidget", "Postsort " + pack.provider.getPackageName() + " " + GraphicsUtils.dpToCellCount(pack.minWidth, k()) + "x" + GraphicsUtils.dpToCellCount(pack.minHeight, k()));
                    WidgetItem tempItem = new WidgetItem(k(), pack.provider.getPackageName(), index, pack.label, pack, this);
                    allItems.add(index, tempItem);
                    Logger.log("CompareWidget", "Postsort items " + pack.provider.getPackageName() + " " + GraphicsUtils.dpToCellCount(((WidgetItem) allItems.get(index)).getWidgetInfo().minWidth, k()) + "x" + GraphicsUtils.dpToCellCount(((WidgetItem) allItems.get(index)).getWidgetInfo().minHeight, k()));

                    index++;
                    hI.addSubItem(tempItem);
                }
            }

            // Joins the widget_plurals quantity string for the widget count and the link_plurals
            // string for the activity count with ", ". Either part is left out when its count is
            // zero; with both zero the subtitle is empty.
            hI.setSubtitle((currentWidgets.size() == 0 ? "" : (n().getQuantityString(ResourceHelper.getPluralsId("widget_plurals"), currentWidgets.size(), currentWidgets.size()))) + ((currentWidgets.size() == 0 || activityAdded == 0) ? "" : ", ") + (activityAdded == 0 ? "" : n().getQuantityString(ResourceHelper.getPluralsId("link_plurals"), activityAdded, activityAdded)));
        }

        // The loader is created only on the first build; later rebuilds reuse it and do not reset
        // its entries.
        if (imageCache == null) {
            imageCache = new PictureLoader((int) n().getDimension(ResourceHelper.getDimenId("grid_widget_width")), (int) n().getDimension(ResourceHelper.getDimenId("grid_widget_width")), false);
            imageCache.setEnabled(false);
            // Looks up the adapter item whose joined key matches. A widget gives its preview
            // drawable at display density, or its app icon when previewImage is 0; a shortcut
            // gives its activity icon or the app icon. Lookup failures give null.
            imageCache.setDrawableProvider(new PictureLoader.DrawableProvider() {
                @Override
                public Drawable getDrawable(String key) {
                    WidgetItem item = findWidgetItem(key);
                    if (item == null)
                        return null;

                    if (item.getWidgetInfo() != null) {
                        Drawable resi;

                        try {
                            Resources r = k().getPackageManager()
                                    .getResourcesForApplication(item.getWidgetInfo().provider.getPackageName());

                            if (item.getWidgetInfo().previewImage == 0) {
                                resi = k().getPackageManager().getApplicationIcon(item.getWidgetInfo().provider.getPackageName());

                            } else {
                                resi = r.getDrawableForDensity(item.getWidgetInfo().previewImage, r.getDisplayMetrics().densityDpi);
                            }

                            return resi;
                        } catch (OutOfMemoryError e) {
                            Logger.logError(e);
                        } catch (PackageManager.NameNotFoundException e1) {
                            Logger.logError(e1);
                        } catch (Resources.NotFoundException e) {
                            Logger.logError(e);
                        }
                    } else if (item.getShortcutInfo() != null) {
                        try {

                            Resources r = k().getPackageManager().getResourcesForApplication(item.getShortcutInfo().activityInfo.packageName);
                            if (item.getShortcutInfo().activityInfo.icon != 0) {
                                return r.getDrawable(item.getShortcutInfo().activityInfo.icon);
                            } else {
                                return k().getPackageManager().getApplicationIcon(item.getKey());
                            }
                        } catch (Exception e) {
                            Logger.logError(e);
                        }
                    }
                    return null;
                }
            });

            // Entry keys use the same "key:widgetInfo:shortcutInfo" format built from the objects'
            // string forms as findWidgetItem, so both places must change together.
            ArrayList<PictureLoader.CacheEntry> entries = new ArrayList<PictureLoader.CacheEntry>();
            for (eu.davidea.flexibleadapter.b.a item : allItems) {
                if (item instanceof WidgetItem)
                    entries.add(new PictureLoader.CacheEntry(((WidgetItem) item).getKey() + ":" + ((WidgetItem) item).getWidgetInfo()+":"+((WidgetItem) item).getShortcutInfo()));
            }
            imageCache.setEntries(entries);
        }

        fadeScrollbar = sortOrder == HeaderItem2.titleComparator || sortOrder == HeaderItem2.titleDescComparator;
        // Fading and always-on scrollbars are opposites: title sorts fade, timestamp sorts keep
        // the bar shown. Without a recycler, the settings are posted to run later.
        if (recyclerView != null) {
            recyclerView.setScrollbarFadingEnabled(fadeScrollbar);
            recyclerView.setScrollBarEnabled(!fadeScrollbar);
        } else {
            ((MainActivity) m()).fieldRestoredListener().post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setScrollbarFadingEnabled(fadeScrollbar);
                    recyclerView.setScrollBarEnabled(!fadeScrollbar);
                }
            });
        }


        // The top spacer is one grid_column_height tall, which is the amount setupRecycler scrolls
        // by after the first layout, so it starts out of view. The bottom spacer is a third of the
        // screen height and takes the list size after the top insert as its id.
        if (showSections) {
            FooterItem zone = new FooterItem("0", "0");
            zone.setFooterHeight((int) n().getDimension(ResourceHelper.getDimenId("grid_column_height")));
            allItems.add(0, zone);
            zone = new FooterItem("" + allItems.size(), "" + allItems.size());


            zone.setFooterHeight((int) (LauncherDefaults.screenHeight / 3f));
            allItems.add(zone);
        }
        // Runs after the spacers are added so section positions line up with adapter positions.
        updateSectionIndexes(allItems);
        // Logging only; it does not change the list.
        for (eu.davidea.flexibleadapter.b.a item : allItems) {
            if (item instanceof WidgetItem)
                Logger.log("WidgetLinkGetter", "WidgetLink:" + ((WidgetItem) item).getKey()+":"+((WidgetItem) item).getWidgetInfo()+":"+((WidgetItem) item).getShortcutInfo()+(((WidgetItem) item).getWidgetInfo() == null ? "" : (" " + GraphicsUtils.dpToCellCount(((WidgetItem) item).getWidgetInfo().minWidth, k()) + "x" + GraphicsUtils.dpToCellCount(((WidgetItem) item).getWidgetInfo().minHeight, k()))));
            else
                Logger.log("WidgetLinkGetter", "WidgetLink:" + item);


        }
        return allItems;
    }


    /**
     * Linear scan from 0 up to adapter.a(), returning the first WidgetItem whose joined key
     * matches, or null.
     */
    private WidgetItem findWidgetItem(String key) {
        for (int x = 0; x < adapter.a(); x++) {
            eu.davidea.flexibleadapter.b.a item = (eu.davidea.flexibleadapter.b.a) adapter.j(x);
            if (item instanceof WidgetItem && (((WidgetItem) item).getKey() + ":" + ((WidgetItem) item).getWidgetInfo()+":"+((WidgetItem) item).getShortcutInfo()).equals(key)) {
                return (WidgetItem) item;
            }
        }

        return null;
    }

    /**
     * Stays null until the first loadItems; the image helper methods below check for that.
     */
    PictureLoader imageCache;

    /**
     * Without a cache, the callback is answered right away with a null bitmap, so callers are not
     * left waiting.
     */
    public void loadImage(String model, final PictureLoader.BitmapCallback callback, final ImageView mImageView) {
        if (imageCache == null) {
            if (callback != null)
                callback.onBitmapLoaded(null, mImageView);
            return;
        }

        imageCache.requestPicture(model, callback, mImageView);
    }

    public void cacheBitmap(Bitmap bitmap) {
        if (imageCache == null || bitmap == null)
            return;
        imageCache.releaseBitmap(bitmap);


    }

    /**
     * Only acts once the cache exists.
     */
    public void pauseImageLoading() {
        if (imageCache != null) {
            imageCache.buildCache(true);
        }
    }

    /**
     * Flushes the cache first, then calls clearIcon on every WidgetItem the adapter holds.
     */
    public void releaseResources() {
        if (imageCache != null)
            imageCache.flushCache();
        if (adapter != null) {
            for (int x = 0; x < adapter.a(); x++) {
                if (adapter.j(x) instanceof WidgetItem && adapter.j(x) != null) {
                    ((WidgetItem) adapter.j(x)).clearIcon();
                }
            }
        }

    }

    public void resetAdapter() {
        refreshAdapter(false);
    }

    /**
     * A full refresh releases item images and flushes the cache through refresh(), then rebuilds
     * the list with a different flag chain than setupRecycler uses. A partial refresh only calls
     * adapter.f(), and only when an adapter exists.
     */
    public void refreshAdapter(boolean full) {
        if (full) {
            refresh();
            adapter = new DrawerAdapter(this.loadItems(m()), m());
            recyclerView.setAdapter(adapter);
            adapter.e(false).f(false).g(false).c(false).d(true).o();

        } else if (adapter != null) {
            adapter.f();
        }
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * The checked entry is the current comparator's index in sortOrders. Choosing one rebuilds the
     * whole list with that comparator, saves the index under "pref_widget_sort" and closes the
     * dialog; negative which values are ignored.
     */
    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m());
        builder.setTitle(ResourceHelper.getStringId("dialog_sort_header"))
                .setSingleChoiceItems(ResourceHelper.getArrayId("sort_widgets"), sortOrders.indexOf(sortOrder), new DialogInterface.OnClickListener() {
                    @SuppressWarnings("unchecked")
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0) {
                            sortOrder = sortOrders.get(which);
                            adapter = new DrawerAdapter(loadItems(m()), m());
                            recyclerView.setAdapter(adapter);
                            PrefStore.getInstance(k()).putInt("pref_widget_sort", which).apply();
                            FragmentWidgetHeadersSections.this.dialog.dismiss();
                        }
                    }
                });
        builder.create();
        // Keeps the shown dialog so dismissDialog and the click handler can close it.
        dialog = builder.show();
    }


    /**
     * The recycler stays hidden while the adapter is built; after the first layout pass it is
     * shown and resized, and one pass later it scrolls past the top spacer.
     */
    private void setupRecycler(Bundle savedInstanceState) {
        Logger.log("WidgetDrawerOpener", "Initializing recycler");
        eu.davidea.flexibleadapter.b_2.d("ExpandableSectionAdapter");
        recyclerView = ((TouchSkippingRecycleView) u().findViewById(recyclerId));
        //Hide recycler while loading adapter
        recyclerView.setVisibility(View.GONE);


        recyclerView.setHasFixedSize(true); //Size of RV will not change

        // The stored value indexes sortOrders directly, so it must be 0 to 3; a missing value
        // falls back to the title sort.
        sortOrder = sortOrders.get(PrefStore.getInstance(k()).getInt("pref_widget_sort", 0));
        adapter = new DrawerAdapter(this.loadItems(m()), m());
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(null);

        adapter
                .e(false)
                .f(true)
                .g(true)
                .c(true)
                .d(true)
                .d(true).o();
        recyclerView.post(new Runnable() {
            public void run() {
                Logger.log("WidgetDrawerOpener", "Initialized recycler");
                recyclerView.setVisibility(View.VISIBLE);
                setIndex(((MainActivity) m()).getAppDrawerWidthGap());

                recyclerView.post(new Runnable() {
                    public void run() {
                        recyclerView.scrollBy(0, (int) n().getDimension(ResourceHelper.getDimenId("grid_column_height")));
                        ((MainActivity) m()).fieldRestoredListener().setScrollerVisible(fadeScrollbar);
                    }
                });
            }
        });
        // Runs after the manager from createLayoutManager is installed and replaces it only if
        // columnCount was not already 2.
        setColumnCount(2);
    }

    @Override
    public void setIndex(int width) {
        if (recyclerView != null) {
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.width = width;
            recyclerView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setPage(int page) {
        // Scrolls vertically by the given pixel amount.
        recyclerView.scrollBy(0, page);
        Logger.log("swipeDrawer", "ScrollList: " + page);
    }

    private int getPositionAt(int x, int y) {
        // Callers treat a negative result as no item at the point.
        return recyclerView.f(recyclerView.a(x, y));
    }

    @Override
    public void setOffsets(int offsetX, int offsetY) {
        // Only headers react: depending on HeaderItem2.b(), the tap goes to adapter.p or adapter.n
        // at that position. Negative positions and other items are ignored.
        int position = getPositionAt(offsetX, offsetY);
        Logger.log("WidgetDrawer", "Tapped position " + position);
        if (position >= 0) {
            eu.davidea.flexibleadapter.b.a item = (eu.davidea.flexibleadapter.b.a) adapter.j(position);
            if (item != null && item instanceof HeaderItem2) {
                Logger.log("WidgetDrawer", "Header tapped");
                if (((HeaderItem2) item).b())
                    adapter.p(position);
                else
                    adapter.n(position);
            }
        }
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            for (int x = 0; x < adapter.a(); x++) {
                eu.davidea.flexibleadapter.b.a item = (eu.davidea.flexibleadapter.b.a) adapter.j(x);
                if (item instanceof HeaderItem2) {
                    ((HeaderItem2) item).releaseImage();
                } else if (item instanceof WidgetItem) {
                    ((WidgetItem) item).clearImages();
                }
            }
        }
        imageCache.flushCache();
    }

    @Override
    public void setBounds(int x2, int y2, int x, int y) {
        setLocked(false);
        int position = getPositionAt(x2, y2);
        if (position >= 0) {
            eu.davidea.flexibleadapter.b.a item = (eu.davidea.flexibleadapter.b.a) adapter.j(position);
            if (item != null && item instanceof WidgetItem && m() instanceof MainActivity) {
                ((MainActivity) m()).lastTimestamp(true);
                WidgetItem itemI = (WidgetItem) item;

                if (itemI.isShortcut()) {
                    float w = LauncherDefaults.iconWidth;
                    float h = LauncherDefaults.iconHeight;

                    ((MainActivity) m()).getDropTarget(new Point(x, y)).addShortcut(x, y, w, h, (itemI).getShortcutInfo());
                } else {
                    float h2 = GraphicsUtils.cellCountToDp(itemI.getWidgetInfo().minHeight, k());
                    float w2 = (GraphicsUtils.cellCountToDp(itemI.getWidgetInfo().minWidth, k()));

                    // Height cap is screen height minus small padding and any visible top and
                    // bottom bars. Example: h2 900, screen 800, padding 20, top bar 60 shown,
                    // bottom bar hidden gives min(900, 720) = 720.
                    float minHeight = Math.min(h2, LauncherDefaults.screenHeight - LauncherDefaults.cellPaddingSmall - (((MainActivity) m()).folderContent() ? ((MainActivity) m()).getTopBar().getViewHeight() : 0) - (((MainActivity) m()).isBotBarShown() ? ((MainActivity) m()).getBotBar().getViewHeight() : 0));
                    float minWidth = Math.min(w2, LauncherDefaults.screenWidth - LauncherDefaults.sidebarWidth - LauncherDefaults.cellPaddingMedium);


                    // Start the appropriate bind request or configure activity.
                    int appWidgetId = (WidgetHostHolder.getInstance().getWidgetHost(k())).allocateAppWidgetId();
                    // Create a widget creation request that will either be resolved with some
                    // configuration activity, or deposited directly into the workspace

                    if (itemI.getWidgetInfo().configure != null) {
                        Logger.log("WidgetCreator", "Waiting configuration id=" + appWidgetId);
                        ((MainActivity) m()).getDropTarget(new Point(x, y)).addWidget(x, y, minWidth, minHeight, itemI.getWidgetInfo(), appWidgetId);
                        // Start the configuration of the widget in an activity where the user
                        // can select their preferred settings
                    } else {
                        // If binding is refused, the widget goes to the drop target the same way
                        // as a widget needing configuration; if allowed, it is created directly at
                        // the activity's catcher point.
                        boolean allowed = WidgetHostHolder.getInstance().getWidgetHost(m()).bindAppWidgetIdIfAllowed(appWidgetId, itemI.getWidgetInfo().provider);
                        if (!allowed) {
                            Logger.log("WidgetCreator", "Binding not allowed id=" + appWidgetId);
                            ((MainActivity) m()).getDropTarget(new Point(x, y)).addWidget(x, y, minWidth, minHeight, itemI.getWidgetInfo(), appWidgetId);
                        } else if (m() instanceof MainActivity) {
                            Logger.log("WidgetCreator", "Straight creating id=" + appWidgetId);
                            WidgetHostHolder.getInstance().createWidget(k(), appWidgetId, itemI.getWidgetInfo(), ((MainActivity) m()).getCatcherPoint());
                        }
                    }
                }
            }
        }
    }

    private void setHighlight(float alpha, boolean force) {
    }

    @Override
    public void setSize(int x, int y) {
        // Clears any earlier press, then remembers the item under the point only if it is an
        // AppItem2.
        setLocked(false);
        int position = getPositionAt(x, y);
        if (position >= 0) {
            pressedItem = (eu.davidea.flexibleadapter.b.a) adapter.j(position);
            if (!(pressedItem instanceof AppItem2)) {
                pressedItem = null;
            } else {
                setHighlight(1f, false);
            }
        }
    }

    @Override
    public void setLocked(boolean lock) {

        // Only acts when a press is being tracked.
        if (pressedItem != null) {
            setHighlight(0f, lock);
        }
    }

    @Override
    protected GridLayoutManager createLayoutManager() {
        // Stored in layoutManager because getScrollOffset reads row positions and heights from
        // this field.
        layoutManager = new SmoothScrollGridLayoutManager(m(), columnCount);
        layoutManager.a(new GridLayoutManager.c() {
            @Override
            public int a(int i) {
                // Headers span all columns, other items take one
                return (adapter.b(i) == headerViewType ? columnCount : 1);
            }
        });
        return layoutManager;
    }


    @SuppressWarnings("rawtypes")
    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
    }

    @Override
    public void a(Menu menu) {
        super.a(menu);
    }
}

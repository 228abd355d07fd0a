/*
 * Builds and runs the launcher's app drawer grid. Launchable activities are queried, sorted by
 * label or install time, and turned into one flat list of section headers, spacers, dividers, apps
 * and footers for a DrawerAdapter. A background load publishes into apps and listItems.
 * filterItems, removePackages and the sort dialog rebuild what the adapter shows from those two
 * lists. An icon loader fetches app icons at a raised density. Touch callbacks find the grid cell
 * under a point to launch, glow, menu or drag that app, and the most-used, last-used and
 * last-installed strips are rebuilt from apps after loads, launches and removals.
 */
package com.belnevo.launcher.drawer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.mmin18.widget.RealtimeBlurView;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.data.AppUsageStore;
import com.belnevo.launcher.prefs.PrefStore;

import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * columnCount and recyclerView are not declared here, so they come from ResizableDrawerSection.
 * Most methods below dereference recyclerView and listAdapter, which initViews assigns.
 */
public class FragmentAppHeadersSections extends ResizableDrawerSection {
    /**
     * Static, so only one load is in flight across every instance. loadApps cancels the task
     * stored here, and a running task stops retrying once it is no longer the stored one.
     */
    private static AsyncTask appsLoadTask = null;
    public static final String TAG = FragmentAppHeadersSections.class.getSimpleName();
    PictureLoader iconAdapter;
    GridLayoutManager layoutManager;
    AlertDialog sortDialog;
    Drawable blurBackground;
    /**
     * Strip tab: 0 is most used, 1 is last used and 2 is last installed, as read by
     * refreshCurrentTab. initViews replaces this default with the pref_drawer_most_tab preference,
     * whose default is 2.
     */
    private int sortTab = 1;
    /**
     * When true, buildItems adds a footer at the top of the built list and another at the bottom.
     */
    private boolean showHeaderFooter = true;

    /**
     * Sets both the order of apps and the layout mode. The two name comparators give letter
     * sections with spacers and dividers, and the two timestamp comparators give date sections. It
     * is compared by identity everywhere, so it has to be one of the entries in sortComparators.
     */
    Comparator<AppItem2> sortComparator = AppItem2.nameAscComparator;

    /**
     * A comparator's position in this list is the value stored as pref_apps_sort and the checked
     * row of the sort dialog. The order of the four additions must therefore match the rows of the
     * sort_widgets array.
     */
    ArrayList<Comparator<AppItem2>> sortComparators = new ArrayList<>();
    {
        sortComparators.add(AppItem2.nameAscComparator);
        sortComparators.add(AppItem2.nameDescComparator);
        sortComparators.add(AppItem2.timestampDescComparator);
        sortComparators.add(AppItem2.timestampAscComparator);
    }

    /**
     * Running total of every dy passed to setPage.
     */
    private int scrollDelta;


    private boolean blurred = false;
    /**
     * Master list of app items, one per launcher activity. buildItems replaces it and
     * removePackages trims it in place. The three strip builders also sort it by name in place.
     */
    ArrayList<AppItem2> apps;
    float badgeSize = ResourceHelper.getDimension2("badge_size");
    /**
     * Grid item under the finger, set by setSize. glowHighlighted casts it to AppItem2, and the
     * unglow animation clears it when it finishes.
     */
    private eu.davidea.flexibleadapter.b.a highlightedItem;
    private DrawerAdapter listAdapter;
    /**
     * Complete built list for the current sort, with no search filtering. filterItems derives what
     * the adapter shows from it, and removePackages edits it in place.
     */
    private List<eu.davidea.flexibleadapter.b.a> listItems;
    /**
     * Empty-label header used as a filler cell. This one instance is inserted many times.
     * Throughout the class, a header with an empty label is treated as a spacer, not as the start
     * of a section.
     */
    com.belnevo.launcher.drawer.HeaderItem spacerItem = new com.belnevo.launcher.drawer.HeaderItem("", "");
    /**
     * Shared row separator placed in front of labelled letter headers. removePackages finds it by
     * identity, so an equal copy would not be recognised.
     */
    com.belnevo.launcher.drawer.AppItem dividerItem = new com.belnevo.launcher.drawer.AppItem("", "");
    /**
     * Set by setSearchText. loadLaunchableApps skips apps whose label does not contain it,
     * buildItems moves prefix matches to the front, and the three strip builders do nothing while
     * it is non-empty.
     */
    private String searchText = "";
    /**
     * Run once after the next load in loadApps that publishes, then cleared.
     */
    private ArrayList<LoadCallback> loadCallbacks = new ArrayList<>();

    /**
     * Written by saveScrollPosition and read by restoreScrollPosition around every list swap.
     */
    private int topIndex;
    private int topOffset;
    private int recyclerViewId = ResourceHelper.getViewId("recycler_view");

    /**
     * Poll handler of the latest scrollToPositionWithBlur call. Replacing it stops runnables that
     * earlier calls posted.
     */
    private Handler scrollHandler;

    /**
     * Animator reused by glow tasks. The unglow path replaces it with a new one for the item being
     * faded.
     */
    private com.belnevo.launcher.item.IconAnimator glowEffect;
    /**
     * Glow task that is waiting to start or running. The delayed start executes it only if it is
     * still this value, and its onPostExecute animates only if it still is.
     */
    private AsyncTask<Void, Void, Void> glowTask = null;
    /**
     * Fade-out held back while a glow is in progress. The glow animation's end callback runs it,
     * or it runs at once when no glow task is pending.
     */
    private Runnable pendingUnglow = null;
    /**
     * Grid or strip view that a floating copy stands in for. It is hidden while the copy is shown
     * and made visible again after a drag starts.
     */
    View floatingView;
    com.belnevo.launcher.item.AppItem floatingIcon;

    /**
     * Notified on the main thread after a background load has been published to the adapter.
     */
    interface LoadCallback {
        void onLoaded();
    }

    /**
     * Uses listAdapter without a null check, so it needs initViews to have created the adapter.
     * The setters below check for null instead.
     */
    public void setBadgeSize(float size) {
        badgeSize = size;
        listAdapter.setBadgeSize(size);
        listAdapter.f();
    }

    /**
     * Does nothing before the adapter exists. Only then is the drawable kept in blurBackground and
     * passed to the adapter as its badge drawable.
     */
    public void setBlurBackground(Drawable drawable) {
        if (listAdapter != null) {
            blurBackground = drawable;
            listAdapter.setBadgeDrawable(drawable);
            listAdapter.f();
        }
    }

    /**
     * Hands the whole package array to the adapter as its filter set. Ignored before the adapter
     * exists.
     */
    public void setSelectedPackages(String[] packages) {
        if (listAdapter != null) {
            listAdapter.setFilters(packages);
            listAdapter.f();
        }
    }

    /**
     * A null packageFilter clears every filter, whatever enabled says. Otherwise enabled true adds
     * the package and false removes it.
     */
    public void applyFilter(String packageFilter, boolean enabled) {
        if (listAdapter != null) {
            if (packageFilter == null) listAdapter.clearFilters();
            else {
                if (enabled) {
                    listAdapter.addFilter(packageFilter);
                } else {
                    listAdapter.removeFilter(packageFilter);
                }
            }
            listAdapter.f();
        }
    }

    /**
     * A grid layout manager's span count is fixed when it is built, so a changed count installs a
     * new one from createLayoutManager. While recyclerView is null only the field changes, and a
     * later createLayoutManager call reads it. Passing the current count does nothing.
     */
    public void setColumnCount(int columnCount) {
        if (this.columnCount != columnCount) {
            this.columnCount = columnCount;
            if (recyclerView != null) {
                recyclerView.setLayoutManager(createLayoutManager());
                if (listAdapter != null) {
                    listAdapter.f();
                }
                recyclerView.invalidate();
            }
        }
    }

    /**
     * Calls initViews and then setupViews after the superclass call. initViews assigns
     * recyclerView and listAdapter, which most other methods depend on.
     */
    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        initViews(savedInstanceState);
        setupViews();
    }

    /**
     * Layout ids that createLayoutManager's span lookup compares against the value each item
     * returns from p().
     */
    int headerViewType = ResourceHelper.getLayoutId("drawer_header");
    int dateHeaderType = ResourceHelper.getLayoutId("drawer_date_header");
    int dividerType = ResourceHelper.getLayoutId("drawer_app_divisor");
    int footerType = ResourceHelper.getLayoutId("drawer_app_footer");

    /**
     * Rebuilds what the adapter shows from listItems. A null or empty filter shows listItems as
     * they are. Otherwise only AppItem2 entries whose a(filter) is true are kept, and headers,
     * spacers and dividers are rebuilt around them the way buildItems lays out the current sort
     * mode. The adapter gets a new list, so listItems itself is not reordered by filtering.
     */
    public void filterItems(String filter) {
        if (listItems == null) return;
        ArrayList<eu.davidea.flexibleadapter.b.a> filteredItems = new ArrayList<>();

        if (filter != null && filter.length() > 0) {
            // lastHeaderIndex is the output position the current section's header would take.
            // lastTypedItem holds that header until a match in the section replaces it, so it
            // shows whether the section kept any app.
            int lastHeaderIndex = 0;
            eu.davidea.flexibleadapter.b.a lastHeader = null;
            eu.davidea.flexibleadapter.b.a lastTypedItem = null;
            for (int index = 0; index < listItems.size(); index++) {
                if (listItems.get(index) instanceof AppItem2) {
                    if (((AppItem2) listItems.get(index)).a(filter)) {
                        lastTypedItem = listItems.get(index);
                        filteredItems.add(listItems.get(index));
                    }
                }
                // An item of the drawer AppItem type, such as dividerItem, closes a section here.
                // The section's header is inserted at its saved position only if a match followed
                // it, and the tracker is reset for the next section either way.
                if (listItems.get(index) instanceof com.belnevo.launcher.drawer.AppItem) {
                    if (!(lastTypedItem instanceof com.belnevo.launcher.drawer.HeaderItem) &&
                            lastHeader != null) {
                        filteredItems.add(lastHeaderIndex, lastHeader);
                    }
                    lastTypedItem = null;
                }
                if (listItems.get(index) instanceof com.belnevo.launcher.drawer.HeaderItem) {
                    // Only labelled headers open a section. Spacers have empty labels and are
                    // skipped, so none of the old spacers are copied over.
                    if (((com.belnevo.launcher.drawer.HeaderItem) listItems.get(index)).getLabel().length() > 0) {
                        lastHeaderIndex = filteredItems.size();
                        lastTypedItem = listItems.get(index);
                        lastHeader = listItems.get(index);
                    }
                }
            }
            // The last section has no divider after it, so it is closed here.
            if ((sortComparator == AppItem2.nameAscComparator || sortComparator == AppItem2.nameDescComparator)
                    && lastTypedItem != null && !(lastTypedItem instanceof com.belnevo.launcher.drawer.HeaderItem)
                    && lastHeader != null) {
                filteredItems.add(lastHeaderIndex, lastHeader);
            }
            // Re-pads the kept items for the letter grid. A spacer goes in front of any non-header
            // item that would land in column 0, and headers are pushed by spacers until they start
            // a row. With 4 columns, [H, a, b, H2] becomes [H, a, b, spacer, H2]. itemCount and
            // index grow with each insertion so the loop steps past the new spacer.
            if (sortComparator == AppItem2.nameAscComparator ||
                    sortComparator == AppItem2.nameDescComparator) {
                int itemCount = filteredItems.size();

                for (int index = 0; index < itemCount; index++) {
                    if (index % columnCount == 0 &&
                            !(filteredItems.get(index) instanceof com.belnevo.launcher.drawer.HeaderItem)) {
                        filteredItems.add(index, spacerItem);
                        itemCount++;
                        index++;
                        continue;
                    }
                    while (index % columnCount != 0
                            && (filteredItems.get(index) instanceof com.belnevo.launcher.drawer.HeaderItem)) {
                        filteredItems.add(index, spacerItem);
                        itemCount++;
                        index++;
                    }
                }
                // Dividers are added only after padding. The scan runs from the end so that
                // insertions do not shift items still to be visited. Index 0 is excluded, so a
                // header at the very top gets no divider.
                itemCount = filteredItems.size();
                for (int index = itemCount - 1; index > 0; index--) {
                    if (filteredItems.get(index) instanceof com.belnevo.launcher.drawer.HeaderItem) {
                        if (((com.belnevo.launcher.drawer.HeaderItem) filteredItems.get(index)).getLabel().length() > 0) {
                            filteredItems.add(index, dividerItem);
                            itemCount++;
                        }
                    }
                }
            } else {
                // Date mode walks the kept items from the end and labels each AppItem2 with the
                // range from buildDateHeaders that holds its timestamp. When the label changes,
                // the header for the later run is inserted just after the current item, which
                // leaves lower indexes unchanged. The first run's header goes to index 0. [A
                // today, B today, C week] becomes [Today, A, B, Week, C].
                int defaultDefaultPosition = filteredItems.size() - 1;
                HashMap<DateRange, String> dateRanges = buildDateHeaders();
                String lastTimeHeader = "";
                eu.davidea.flexibleadapter.b.a lastHeader2 = null;
                String currentHeader = "";
                for (int index = defaultDefaultPosition; index >= 0; index--) {
                    if (filteredItems.get(index) instanceof AppItem2) {
                        for (DateRange key : dateRanges.keySet()) {
                            // Both bounds are exclusive. A timestamp that falls in no range keeps
                            // the label found for the previous item, which starts out empty.
                            if (((AppItem2) filteredItems.get(index)).getTimestamp() > key.lowerBound
                                    && ((AppItem2) filteredItems.get(index)).getTimestamp() < key.upperBound) {
                                currentHeader = dateRanges.get(key);
                                break;
                            }
                        }
                        if (!currentHeader.equals(lastTimeHeader)) {
                            if (lastHeader2 != null) {
                                filteredItems.add(index + 1, lastHeader2);
                            }
                            // Date headers get the date-header layout and a(true), like the ones
                            // buildItems makes, and each app is attached to its header as a
                            // sub-item.
                            lastHeader2 = new com.belnevo.launcher.drawer.HeaderItem(currentHeader, currentHeader);
                            ((com.belnevo.launcher.drawer.HeaderItem) lastHeader2).setLayoutId(ResourceHelper.getLayoutId("drawer_date_header"));
                            ((com.belnevo.launcher.drawer.HeaderItem) lastHeader2).a(true);
                            lastTimeHeader = currentHeader;
                        }
                        if (lastHeader2 != null) {
                            ((com.belnevo.launcher.drawer.HeaderItem) lastHeader2).addSubItem((AppItem2) filteredItems.get(index));
                        }
                    }
                }
                if (lastHeader2 != null) filteredItems.add(0, lastHeader2);
            }
        } else {
            filteredItems.addAll(listItems);
        }

        listAdapter.d(0, listAdapter.a());
        listAdapter.a(0, filteredItems);
    }

    /**
     * Builds five ranges, each keyed by a DateRange with the upper bound first: now back to one
     * day (86400000 ms), one to seven days (604800000), seven to thirty days (2592000000), thirty
     * to 365 days (31536000000), and older back to the epoch. The labels come from a(...) with
     * string resource ids. The clock is read separately for every bound.
     */
    private HashMap<DateRange, String> buildDateHeaders() {
        HashMap<DateRange, String> dateRanges = new HashMap<>();
        dateRanges.put(new DateRange(System.currentTimeMillis(), System.currentTimeMillis() - 86400000L),
                a(ResourceHelper.getStringId("sort_apps_date_today")));
        dateRanges.put(new DateRange(System.currentTimeMillis() - 86400000L, System.currentTimeMillis() - 604800000L),
                a(ResourceHelper.getStringId("sort_apps_date_week")));
        dateRanges.put(new DateRange(System.currentTimeMillis() - 604800000L, System.currentTimeMillis() - 2592000000L),
                a(ResourceHelper.getStringId("sort_apps_date_month")));
        dateRanges.put(new DateRange(System.currentTimeMillis() - 2592000000L, System.currentTimeMillis() - 31536000000L),
                a(ResourceHelper.getStringId("sort_apps_date_year")));
        dateRanges.put(new DateRange(System.currentTimeMillis() - 31536000000L, 0L),
                a(ResourceHelper.getStringId("sort_apps_date_old")));
        return dateRanges;
    }

    /**
     * Time window in epoch milliseconds. Callers count a timestamp as inside only when it lies
     * strictly between lowerBound and upperBound. Equality is by identity, so every key in the map
     * is distinct.
     */
    private class DateRange {
        long upperBound;
        long lowerBound;

        DateRange(long upper, long lower) {
            upperBound = upper;
            lowerBound = lower;
        }
    }

    /**
     * Adds one name per app item, so a package with several launcher activities appears several
     * times. The list is empty when apps is null or empty.
     */
    public ArrayList<String> getPackageNames() {
        ArrayList<String> packages = new ArrayList<>();
        if (apps != null && apps.size() > 0) {
            for (AppItem2 appItem2 : apps) {
                packages.add(appItem2.getPackageName());
            }
        }
        return packages;
    }

    /**
     * Queries every MAIN/LAUNCHER activity and keeps those whose package has a launch intent. Each
     * one becomes an AppItem2 with a label, first-install time, and last use and run count read
     * from AppUsageStore under the item's key. Apps whose label does not contain searchText,
     * ignoring case, are skipped. loadApps calls it off the main thread, and PackageDiffTask calls
     * it from doInBackground.
     */
    private ArrayList<AppItem2> loadLaunchableApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(null);
        List<ResolveInfo> resolvedInfos = pm.queryIntentActivities(intent, 0);
        ArrayList<AppItem2> appItems = new ArrayList<>();

        AppItem2 appItem = null;
        for (ResolveInfo resolveInfo : resolvedInfos) {
            // Activities whose package has no launch intent are only logged and left out.
            if (pm.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName) != null) {
                com.belnevo.launcher.Logger.log("PackageList", resolveInfo.activityInfo.packageName + " have launch intent");

                // Kept as the label when the label lookup throws NameNotFoundException.
                String appName = "Unknown";
                if (resolveInfo.activityInfo.name != null) {
                    try {
                        appName = context.getPackageManager().getActivityInfo(new ComponentName(
                                resolveInfo.activityInfo.packageName,
                                resolveInfo.activityInfo.name), 0).
                                loadLabel(context.getPackageManager()).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        com.belnevo.launcher.Logger.logError(e);
                    }
                } else {
                    try {
                        appName = context.getPackageManager().getApplicationInfo(resolveInfo.activityInfo.packageName, 0).
                                loadLabel(context.getPackageManager()).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        com.belnevo.launcher.Logger.logError(e);
                    }
                }
                // Containment ignores case, so the text ma keeps a label such as Camera.
                if (searchText != null && searchText.length() > 0) {
                    if (!appName.toUpperCase().contains(searchText.toUpperCase())) continue;
                }
                // Stays 0 when package info is missing, which also keeps the app out of the
                // last-installed strip.
                long installTimestamp = 0;
                try {
                    installTimestamp = context.getPackageManager().getPackageInfo(
                            resolveInfo.activityInfo.packageName, 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    com.belnevo.launcher.Logger.logError(e);
                }
                if (resolveInfo.activityInfo.name != null) {
                    // The key is activity:, then the package, a colon and the activity name, or
                    // the bare package when the activity name is null. Every activity: parser in
                    // this class splits at the first colon after that prefix.
                    appItem = new AppItem2(k(), "activity:" + resolveInfo.activityInfo.packageName + ":" + resolveInfo.activityInfo.name, appName, this);
                } else {
                    appItem = new AppItem2(k(), resolveInfo.activityInfo.packageName, appName, this);
                }
                appItem.setTimestamp(installTimestamp);
                if (resolveInfo.activityInfo.name != null) {
                    appItem.setLastUsed(AppUsageStore.getInstance(k()).getLastUsed("activity:" + resolveInfo.activityInfo.packageName + ":" + resolveInfo.activityInfo.name));
                    // Throughout this class, getPosition and setPosition carry the run count, not
                    // a place in the list.
                    appItem.setPosition(AppUsageStore.getInstance(k()).getRunCount("activity:" + resolveInfo.activityInfo.packageName + ":" + resolveInfo.activityInfo.name));
                } else {
                    appItem.setLastUsed(AppUsageStore.getInstance(k()).getLastUsed(resolveInfo.activityInfo.packageName));
                    appItem.setPosition(AppUsageStore.getInstance(k()).getRunCount(resolveInfo.activityInfo.packageName));
                }
                appItems.add(appItem);
            } else {
                com.belnevo.launcher.Logger.log("PackageList", resolveInfo.activityInfo.packageName + " have no launch intent");
            }
        }
        return appItems;
    }

    /**
     * Turns apps into the flat grid list for the current sortComparator. createNew reloads from
     * the package manager; otherwise the existing apps list is reused and sorted again in place.
     * The sort dialog passes deliver true, which hides the date-mode scroller at once and updates
     * the fast-scroll index here. loadApps passes false and leaves the index to its onPostExecute.
     */
    private List<eu.davidea.flexibleadapter.b.a> buildItems(final MainActivity activity, boolean createNew, boolean deliver) {
        com.belnevo.launcher.Logger.log("PackageList", "Build start");
        List<eu.davidea.flexibleadapter.b.a> mItems = new ArrayList<>();
        // A fresh load is built in a local list and published to apps once the build is done.
        ArrayList<AppItem2> apps = createNew ? loadLaunchableApps(activity) : this.apps;
        // With no apps, it publishes the null or empty list and returns an empty list, so neither
        // footers nor the icon loader are set up.
        if (apps == null || apps.size() == 0) {
            this.apps = apps;
            return mItems;
        }

        Collections.sort(apps, sortComparator);
        mItems.addAll(apps);

        // Name mode sets the drawer's left shift, shows the letter scroller, turns scrollbars off
        // and lays out letter sections.
        if (sortComparator == AppItem2.nameAscComparator || sortComparator == AppItem2.nameDescComparator) {
            activity.getAppDrawer().setLeftShift((int) n().getDimension(ResourceHelper.getDimenId("app_drawer_left_shift")));
            activity.getAppDrawer().setScrollerVisible(true);
            if (recyclerView != null) setScrollBarsEnabled(false);
            int length = apps.size();
            // With a search active, apps whose label starts with the text move to the front in
            // sorted order. apps and mItems get the same moves so the two lists stay parallel, and
            // front counts how many have moved.
            if (searchText != null && searchText.length() > 0) {
                int front = 0;
                for (int i = 0; i < length; i++) {
                    if (apps.get(i).getAppLabel().toUpperCase().startsWith(searchText.toUpperCase())) {
                        AppItem2 app = apps.get(i);
                        apps.remove(app);
                        apps.add(front, app);
                        AppItem2 item = (AppItem2) mItems.get(i);
                        mItems.remove(item);
                        mItems.add(front, item);
                        front++;
                    }
                }
            }

            // Moves every app whose upper-cased label starts with A to Z to the end, so labels
            // starting with digits, symbols or other scripts come first. appItem remembers the
            // first app moved, and meeting it again means every letter app has gone round once.
            // [9x, Alpha, Beta] becomes [9x, Beta, Alpha], then [9x, Alpha, Beta], and the loop
            // stops at Alpha. i-- re-reads the slot the next item shifted into.
            AppItem2 appItem = null;
            for (int i = 0; i < length; i++) {
                if (apps.get(i).getAppLabel().toUpperCase().charAt(0) >= 'A'
                        && apps.get(i).getAppLabel().toUpperCase().charAt(0) <= 'Z') {
                    AppItem2 app = apps.get(i);
                    if (appItem == app) break;
                    if (appItem == null) appItem = app;
                    apps.remove(app);
                    apps.add(app);
                    AppItem2 item = (AppItem2) mItems.get(i);
                    mItems.remove(item);
                    mItems.add(item);
                    i--;
                }
            }

            // Walks back from the last app, grouping by upper-cased first character. When the
            // character changes, the header for the later group is inserted at i + 1, just after
            // the current app, so lower indexes stay valid. [Alpha, Apex, Beta] gives [Alpha,
            // Apex, B, Beta], and because index 0 is not a header, then [A, Alpha, Apex, B, Beta].
            // Every app is also a sub-item of its header.
            String lastHeaderLabel = apps.get(apps.size() - 1).getAppLabel().substring(0, 1).toUpperCase();
            com.belnevo.launcher.drawer.HeaderItem header = new com.belnevo.launcher.drawer.HeaderItem(lastHeaderLabel.toUpperCase(), lastHeaderLabel.toUpperCase());
            header.a(true);
            for (int i = apps.size() - 1; i >= 0; i--) {

                if (!apps.get(i).getAppLabel().substring(0, 1).toUpperCase().equals(lastHeaderLabel)) {
                    mItems.add(i + 1, header);
                    lastHeaderLabel = apps.get(i).getAppLabel().substring(0, 1).toUpperCase();
                    header = new com.belnevo.launcher.drawer.HeaderItem(lastHeaderLabel.toUpperCase(), lastHeaderLabel.toUpperCase());
                    header.a(true);
                }
                header.addSubItem(apps.get(i));
            }
            if (!(mItems.get(0) instanceof com.belnevo.launcher.drawer.HeaderItem)) mItems.add(0, header);

            // Same padding as in filterItems: column 0 of every row holds a header or a spacer and
            // apps fill the rest. With 4 columns a row shows at most 3 apps.
            int itemCount = mItems.size();
            for (int index = 0; index < itemCount; index++) {
                if (index % columnCount == 0 && !(mItems.get(index) instanceof com.belnevo.launcher.drawer.HeaderItem)) {
                    mItems.add(index, spacerItem);
                    itemCount++;
                    index++;
                    continue;
                }
                while (index % columnCount != 0
                        && (mItems.get(index) instanceof com.belnevo.launcher.drawer.HeaderItem)) {
                    mItems.add(index, spacerItem);
                    itemCount++;
                    index++;
                }
            }
            // Puts dividers in front of labelled headers, scanning backwards so insertions do not
            // disturb the part not yet visited. A header at index 0 gets none.
            itemCount = mItems.size();
            for (int index = itemCount - 1; index > 0; index--) {
                if (mItems.get(index) instanceof com.belnevo.launcher.drawer.HeaderItem) {
                    if (((com.belnevo.launcher.drawer.HeaderItem) mItems.get(index)).getLabel().length() > 0) {
                        mItems.add(index, dividerItem);
                    }
                }
            }

        } else if (sortComparator == AppItem2.timestampDescComparator ||
                sortComparator == AppItem2.timestampAscComparator) {
            // Date mode uses the date left shift and turns scrollbars on. With deliver, the letter
            // scroller is hidden at once. Otherwise it is shown by a posted runnable and hidden by
            // another 200 ms later.
            activity.getAppDrawer().setLeftShift((int) n().getDimension(ResourceHelper.getDimenId("app_drawer_date_left_shift")));
            if (deliver) activity.getAppDrawer().setScrollerVisible(false);
            else {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.getAppDrawer().setScrollerVisible(true);
                    }
                });
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.getAppDrawer().setScrollerVisible(false);
                    }
                }, 200);
            }
            if (recyclerView != null) setScrollBarsEnabled(true);
            // Same backward grouping as the date branch of filterItems, over apps. Insertions at i
            // + 1 keep indexes 0 to i of apps and mItems aligned, so apps.get(i) still matches the
            // item being grouped.
            int length = apps.size();
            int defaultDefaultPosition = length - 1;
            HashMap<DateRange, String> dateRanges = buildDateHeaders();
            String lastTimeHeader = "";
            String currentHeader = "";
            com.belnevo.launcher.drawer.HeaderItem lastHeader = null;
            for (int i = defaultDefaultPosition; i >= 0; i--) {
                for (DateRange key : dateRanges.keySet()) {
                    if (apps.get(i).getTimestamp() > key.lowerBound
                            && apps.get(i).getTimestamp() < key.upperBound) {
                        currentHeader = dateRanges.get(key);
                        break;
                    }
                }
                if (!currentHeader.equals(lastTimeHeader)) {
                    if (lastHeader != null) {
                        mItems.add(i + 1, lastHeader);
                    }
                    lastHeader = new com.belnevo.launcher.drawer.HeaderItem(currentHeader, currentHeader);
                    lastHeader.setLayoutId(ResourceHelper.getLayoutId("drawer_date_header"));
                    lastHeader.a(true);
                    lastTimeHeader = currentHeader;
                }
                if (lastHeader != null) lastHeader.addSubItem(apps.get(i));
            }
            // Puts the header of the earliest run at the top when the list does not already start
            // with a header.
            if (!(mItems.get(0) instanceof com.belnevo.launcher.drawer.HeaderItem)) mItems.add(0, lastHeader);
        }


        // The icon loader is built once, on the first build that has apps, with cache entries for
        // the apps present then; addSectionLabel adds single entries later. Its provider turns an
        // app key into a Drawable, and buildCache(true) runs through reloadHeaders.
        if (iconAdapter == null) {
            iconAdapter = new PictureLoader((int) n().getDimension(ResourceHelper.getDimenId("grid_column_width")),
                    (int) n().getDimension(ResourceHelper.getDimenId("grid_column_width")), true);
            iconAdapter.setDrawableProvider(new PictureLoader.DrawableProvider() {
                @Override
                public Drawable getDrawable(String pkg) {
                    Resources pkgResources = null;
                    Drawable drawable = null;
                    if (k() != null && k().getPackageManager() != null) {
                        try {
                            // Takes the package part of an activity: key. For
                            // activity:com.example.app:com.example.app.Main, the text after the
                            // 9-character prefix has its first colon at 15, so substring(9, 24)
                            // gives com.example.app. A plain package key is used as it is.
                            String appPkg = pkg != null && pkg.startsWith("activity:") ? pkg.substring("activity:".length(), pkg.substring("activity:".length()).indexOf(":") + "activity:".length()) : pkg;
                            pkgResources = k().getPackageManager().getResourcesForApplication(k().getPackageManager().getApplicationInfo(appPkg, 0));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // deviceConfiguration is copied before anything changes, because
                        // originalConfiguration is the object getConfiguration returned and is
                        // edited below. The copy is what gets restored.
                        Configuration originalConfiguration = null;
                        Configuration deviceConfiguration = null;
                        DisplayMetrics originalMetrics = null;
                        if (pkgResources != null) {
                            originalConfiguration = pkgResources.getConfiguration();
                            deviceConfiguration = new Configuration(originalConfiguration);
                            originalMetrics = pkgResources.getDisplayMetrics();
                        }
                        if (pkg != null) {
                            try {
                                // Load the icon at a high density, then restore the package's configuration
                                if (pkgResources != null) {
                                    // The density is set to XXXHIGH on API 18 and later and to
                                    // XXHIGH on API 17. Older versions keep the package's own
                                    // density.
                                    if (Build.VERSION.SDK_INT >= 18)
                                        originalConfiguration.densityDpi = DisplayMetrics.DENSITY_XXXHIGH;
                                    else if (Build.VERSION.SDK_INT >= 17)
                                        originalConfiguration.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
                                    pkgResources.updateConfiguration(originalConfiguration, originalMetrics);
                                }
                                if (pkg.startsWith("activity:")) {
                                    String activityPackageName = pkg.substring("activity:".length(), pkg.substring("activity:".length()).indexOf(":") + "activity:".length());
                                    // The activity name is everything after the colon that ends
                                    // the package part; in the example above,
                                    // com.example.app.Main.
                                    String activityName = pkg.substring(pkg.substring("activity:".length()).indexOf(":") + "activity:".length() + 1);
                                    if (k() != null)
                                        drawable = k().getPackageManager().getActivityIcon(new ComponentName(activityPackageName, activityName));
                                } else {
                                    // Plain keys load the application icon from the reconfigured
                                    // resources, so the raised density applies. Without those
                                    // resources, the package manager's application icon is used.
                                    if (k() != null)
                                        drawable = pkgResources != null ? pkgResources.getDrawable(k().getPackageManager().getApplicationInfo(pkg, 0).icon) : k().getPackageManager().getApplicationIcon(pkg);
                                }
                                if (pkgResources != null) {
                                    pkgResources.updateConfiguration(deviceConfiguration, originalMetrics);
                                }
                            } catch (PackageManager.NameNotFoundException | OutOfMemoryError e) {
                                drawable = null;
                                if (pkgResources != null) {
                                    pkgResources.updateConfiguration(deviceConfiguration, originalMetrics);
                                }
                                com.belnevo.launcher.Logger.logError(e);
                            }
                        }
                    }
                    return drawable;
                }
            });
            ArrayList<PictureLoader.CacheEntry> pkgEntries = new ArrayList<>();
            for (AppItem2 item : apps) {
                pkgEntries.add(new PictureLoader.CacheEntry(item.getKey()));
            }
            iconAdapter.setEntries(pkgEntries);
            reloadHeaders();
        }

        // The top footer is one column height tall and keyed 0. The bottom one is a third of the
        // screen height and keyed by the list size at that moment, which is at least 2 here, so
        // the two keys differ.
        if (showHeaderFooter) {
            com.belnevo.launcher.drawer.FooterItem footerItem = new com.belnevo.launcher.drawer.FooterItem("0", "0");
            footerItem.setFooterHeight((int) n().getDimension(ResourceHelper.getDimenId("grid_column_height")));
            mItems.add(0, footerItem);
            com.belnevo.launcher.drawer.FooterItem footerItem2 = new com.belnevo.launcher.drawer.FooterItem("" + mItems.size(), "" + mItems.size());
            footerItem2.setFooterHeight((int) (LauncherDefaults.screenHeight / 3.0F));
            mItems.add(footerItem2);
        }
        // Only the deliver path updates the fast-scroll index here. A failure is logged and the
        // built list is still returned.
        if (deliver) {
            try {
                updateLetterIndex(mItems);
            } catch (RuntimeException e) {
                com.belnevo.launcher.Logger.logError(e);
            }
        }
        this.apps = apps;
        com.belnevo.launcher.Logger.log("PackageList", "Build end");
        return mItems;
    }

    public int getListHeight() {
        return recyclerView.getHeight();
    }

    /**
     * Adds the top of the child at the index from the layout manager's n() to that child's height
     * times the same index. The result changes as the list scrolls, and it is 0 when that child is
     * not laid out. scrollToPositionWithBlur compares it between polls.
     */
    public int getScrollOffset() {
        int top = 0;
        View topItem = layoutManager.c(layoutManager.n());
        if (topItem == null) return 0;
        if (topItem != null)
            top = topItem.getTop() + topItem.getHeight() * layoutManager
                    .n();
        return top;
    }

    /**
     * Jumps the list to a position with swipe, touch and blur turned off. After 150 ms it polls
     * getScrollOffset every 50 ms. When two readings match, blur is refreshed and touch and blur
     * are turned back on. A later call replaces scrollHandler, and the identity check then stops
     * the older polls.
     */
    public void scrollToPositionWithBlur(int position) {
        recyclerView.c(position);
        ((MainActivity) m()).setSwipeEnabled(false);
        ((MainActivity) m()).setTouchEnabled(false);
        ((MainActivity) m()).setBlurEnabled(false, (RealtimeBlurView) null);
        scrollHandler = new Handler(Looper.getMainLooper());
        scrollHandler.postDelayed(new Runnable() {
            int lastOffset = getScrollOffset();
            Handler handler = scrollHandler;

            @Override
            public void run() {
                if (handler == scrollHandler) {
                    ((MainActivity) m()).getAppDrawer().updateFastScrollerHighlights();
                    if (lastOffset != getScrollOffset()) {
                        lastOffset = getScrollOffset();
                        scrollHandler.postDelayed(this, 50);
                    } else {
                        ((MainActivity) m()).refreshBlur();
                        ((MainActivity) m()).setTouchEnabled(true);
                        ((MainActivity) m()).setBlurEnabled(true, (RealtimeBlurView) null);
                    }
                }
            }
        }, 150);
    }

    /**
     * Collects the label and list position of each labelled header, in list order, and passes both
     * lists to the drawer's fast scroller. Positions count every entry, footers and spacers
     * included.
     */
    private void updateLetterIndex(List<eu.davidea.flexibleadapter.b.a> items) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        int i = 0;
        for (eu.davidea.flexibleadapter.b.a item : items) {
            if (item instanceof com.belnevo.launcher.drawer.HeaderItem) {
                if (((com.belnevo.launcher.drawer.HeaderItem) item).getLabel().length() > 0) {
                    labels.add(((com.belnevo.launcher.drawer.HeaderItem) item).getLabel());
                    ids.add(i);
                }
            }
            i++;
        }
        ((MainActivity) m()).getAppDrawer().setFastScrollerSections(labels, ids);
        ((MainActivity) m()).getAppDrawer().updateFastScrollerHighlights();
    }

    /**
     * Saves the tab under pref_drawer_most_tab and rebuilds its strip.
     */
    public void setSortTab(int i) {
        sortTab = i;
        PrefStore.getInstance(k()).putInt("pref_drawer_most_tab", sortTab).apply();
        refreshCurrentTab();
    }

    /**
     * Values other than 0, 1 and 2 build nothing.
     */
    public void refreshCurrentTab() {
        if (sortTab == 0) buildMostUsed();
        else if (sortTab == 1) buildLastUsed();
        else if (sortTab == 2) buildLastInstalled();
    }

    /**
     * Fills columnCount slots with the apps that have the most runs. Pass p takes the highest
     * count not already chosen, and because the test is >=, ties go to the app later in name
     * order. For 3 columns with A=5, B=9, C=5, the passes take B, then C, then A. Apps with 0 runs
     * are never picked, so unfilled slots keep an empty-keyed placeholder. Sorting apps by name
     * first fixes the tie order, and chosen apps are copied into new items.
     */
    public void buildMostUsed() {
        if (apps == null || sortTab != 0
                || searchText.length() != 0) return;
        Collections.sort(apps, AppItem2.nameAscComparator);
        int maxRuns[] = new int[columnCount];
        AppItem2 bestItem[] = new AppItem2[columnCount];
        a(ResourceHelper.getStringId("apps_most_used"));
        ArrayList<AppItem2> displayItems = new ArrayList<>();
        for (int p = 0; p < columnCount; p++) {
            maxRuns[p] = 0;
            bestItem[p] = new AppItem2(k(), "", "", this);
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).getPosition() > 0
                        && apps.get(i).getPosition() >= maxRuns[p]) {
                    boolean usedBefore = false;
                    for (int z = 0; z < p; z++) {
                        if (bestItem[z].equals(apps.get(i))) usedBefore = true;
                    }
                    if (!usedBefore) {
                        maxRuns[p] = apps.get(i).getPosition();
                        bestItem[p] = apps.get(i);
                    }
                }
            }
            AppItem2 appItem = new AppItem2(k(), bestItem[p].getKey(), bestItem[p].getAppLabel(), this);
            appItem.setTimestamp(bestItem[p].getTimestamp());
            appItem.setPosition(bestItem[p].getPosition());
            appItem.setLastUsed(bestItem[p].getLastUsed());
            displayItems.add(appItem);
        }
        ((MainActivity) m()).getAppDrawer().setMostUsed(displayItems);
    }

    /**
     * Same selection as buildMostUsed, over last-use times, so the strip lists the most recently
     * used apps newest first. Apps with a last-use time of 0 are left out.
     */
    public void buildLastUsed() {
        if (apps == null || sortTab != 1
                || searchText.length() != 0) return;
        Collections.sort(apps, AppItem2.nameAscComparator);
        long maxRuns[] = new long[columnCount];
        AppItem2 bestItem[] = new AppItem2[columnCount];
        a(ResourceHelper.getStringId("apps_most_used"));
        ArrayList<AppItem2> displayItems = new ArrayList<>();
        for (int p = 0; p < columnCount; p++) {
            maxRuns[p] = 0;
            bestItem[p] = new AppItem2(k(), "", "", this);
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).getLastUsed() > 0 && apps.get(i).getLastUsed() >= maxRuns[p]) {
                    boolean usedBefore = false;
                    for (int z = 0; z < p; z++) {
                        if (bestItem[z].equals(apps.get(i))) usedBefore = true;
                    }
                    if (!usedBefore) {
                        maxRuns[p] = apps.get(i).getLastUsed();
                        bestItem[p] = apps.get(i);
                    }
                }
            }
            AppItem2 appItem = new AppItem2(k(), bestItem[p].getKey(), bestItem[p].getAppLabel(), this);
            appItem.setTimestamp(bestItem[p].getTimestamp());
            appItem.setPosition(bestItem[p].getPosition());
            appItem.setLastUsed(bestItem[p].getLastUsed());
            displayItems.add(appItem);
        }
        ((MainActivity) m()).getAppDrawer().setLastUsed(displayItems);
    }

    /**
     * Same selection over install times, newest install first. Items whose install time could not
     * be read (0) are left out.
     */
    public void buildLastInstalled() {
        if (apps == null || sortTab != 2
                || searchText.length() != 0) return;
        Collections.sort(apps, AppItem2.nameAscComparator);
        long maxRuns[] = new long[columnCount];
        AppItem2 bestItem[] = new AppItem2[columnCount];
        a(ResourceHelper.getStringId("apps_most_used"));
        ArrayList<AppItem2> displayItems = new ArrayList<>();
        for (int p = 0; p < columnCount; p++) {
            maxRuns[p] = 0;
            bestItem[p] = new AppItem2(k(), "", "", this);
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).getTimestamp() > 0 && apps.get(i).getTimestamp() >= maxRuns[p]) {
                    boolean usedBefore = false;
                    for (int z = 0; z < p; z++) {
                        if (bestItem[z].equals(apps.get(i))) usedBefore = true;
                    }
                    if (!usedBefore) {
                        maxRuns[p] = apps.get(i).getTimestamp();
                        bestItem[p] = apps.get(i);
                    }
                }
            }
            AppItem2 appItem = new AppItem2(k(), bestItem[p].getKey(), bestItem[p].getAppLabel(), this);
            appItem.setTimestamp(bestItem[p].getTimestamp());
            appItem.setPosition(bestItem[p].getPosition());
            appItem.setLastUsed(bestItem[p].getLastUsed());
            displayItems.add(appItem);
        }
        ((MainActivity) m()).getAppDrawer().setLastInstalled(displayItems);
    }

    /**
     * Adds one cache entry to the icon loader. Ignored until buildItems has created the loader.
     */
    public void addSectionLabel(String packageName) {
        if (iconAdapter != null) {
            iconAdapter.addEntry(new PictureLoader.CacheEntry(packageName));
        }
    }

    /**
     * Passes enabled to the icon loader's buildCache. Does nothing before the loader exists.
     */
    public void setSectionsEnabled(boolean enabled) {
        if (iconAdapter != null) {
            iconAdapter.buildCache(enabled);
        }
    }

    public void reloadHeaders() {
        setSectionsEnabled(true);
    }

    public void refreshDecorations() {
        if (iconAdapter != null) {
        }
        if (listAdapter != null) {
        }
    }

    public void refreshAdapter() {
        if (listAdapter != null) {
            listAdapter.f();
        }
    }

    /**
     * Reload that keeps the current adapter and swaps its contents; see loadApps.
     */
    public void reloadApps() {
        loadApps(false);
    }


    /**
     * Before the icon loader exists, a non-null callback receives a null bitmap straight away
     * instead of waiting.
     */
    public void loadIcon(String pkgName, PictureLoader.BitmapCallback attachedView, ImageView iconView) {
        if (iconAdapter == null) {
            if (attachedView != null) {
                attachedView.onBitmapLoaded(null, iconView);
            }
            return;
        }
        iconAdapter.requestPicture(pkgName, attachedView, iconView);
    }

    /**
     * Passes the bitmap to the loader's releaseBitmap. A null bitmap or a missing loader is
     * ignored.
     */
    public void setDefaultIcon(Bitmap defaultIcon) {
        if (iconAdapter != null && defaultIcon != null) {
            iconAdapter.releaseBitmap(defaultIcon);
        }
    }

    /**
     * Stores the text for later loads and strip builds, then filters the current list with it.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
        filterItems(searchText);
    }

    /**
     * Drops every app of the listed packages from apps, then patches listItems in place instead of
     * rebuilding it. For each hit, the last listItems entry belonging to any listed package is
     * removed, the section's padding is redone, and the same package is tried again until no entry
     * is left. The adapter is then refilled through filterItems("") with the scroll position kept,
     * and the strip is rebuilt.
     */
    public void removePackages(String[] packages) {
        int index = 0;
        boolean needUpdate = false;
        if (packages.length == 0) return;
        if (listItems == null || apps == null) return;
        for (int packageIndex = 0; packageIndex < packages.length; packageIndex++) {
            String packageName = packages[packageIndex];
            // Runs backwards so removals do not shift indexes still to be visited. Every launcher
            // activity of the package is removed.
            for (index = apps.size() - 1; index >= 0; index--) {
                if (apps.get(index) != null && apps.get(index).getPackageName().equals(packageName)) {
                    com.belnevo.launcher.Logger.log("UpdateApps", "Found pkg " + packageName + " in unsorted at index " + packageIndex);
                    apps.remove(index);
                }
            }
            // Ends as the last listItems index that holds an app of any listed package, or -1.
            index = -1;
            for (int i = 0; i < listItems.size(); i++) {
                if (listItems.get(i) instanceof AppItem2) {
                    for (String filterPackage : packages) {
                        if (((AppItem2) listItems.get(i)).getPackageName().equals(filterPackage)) {
                            com.belnevo.launcher.Logger.log("UpdateApps", "Found pkg " + filterPackage + " at index " + packageIndex);
                            index = i;
                        }
                    }
                }
            }
            // After the app is removed, the spacers between it and the section end are dropped,
            // since the section's padding is redone below. The section ends at a drawer AppItem,
            // such as the divider, or at a footer.
            if (index >= 0) {
                listItems.remove(index);
                int itemIndex = index;
                while (!(listItems.get(itemIndex) instanceof com.belnevo.launcher.drawer.AppItem)
                        && !(listItems.get(itemIndex) instanceof com.belnevo.launcher.drawer.FooterItem)) {
                    if (listItems.get(itemIndex) instanceof com.belnevo.launcher.drawer.HeaderItem) {
                        listItems.remove(itemIndex);
                    } else {
                        itemIndex++;
                    }
                }
                // Walks back to the section's labelled header, removing empty-label headers on the
                // way. A removal leaves headerIndex where it is, because the next item moves into
                // that slot.
                int headerIndex = index;
                while (!(listItems.get(headerIndex) instanceof com.belnevo.launcher.drawer.HeaderItem)
                        || ((com.belnevo.launcher.drawer.HeaderItem) listItems.get(headerIndex)).getLabel().length() <= 0) {
                    if (listItems.get(headerIndex) instanceof com.belnevo.launcher.drawer.HeaderItem) {
                        listItems.remove(headerIndex);
                    } else {
                        headerIndex--;
                    }
                }
                // Counts entries above the header that are neither headers nor AppItem2, such as
                // dividers and the top footer. They are taken as whole rows, so subtracting them
                // from a list index gives a cell count for the column checks below.
                int dividersBefore = 0;
                for (int i = headerIndex; i >= 0; i--) {
                    if (listItems.get(i) instanceof com.belnevo.launcher.drawer.HeaderItem
                            || listItems.get(i) instanceof AppItem2) ;
                    else dividersBefore++;
                }
                com.belnevo.launcher.Logger.log("UpdateApps", "Dividers before:" + dividersBefore);
                // Re-pad the section with spacers so its rows stay aligned to the grid
                itemIndex = headerIndex;
                // If the section end comes right after the header, the section is empty: the
                // header goes, and so does a dividerItem just above it. Otherwise spacers go
                // before any app that would land in column 0, and more are added at the end until
                // the last row is full. The scan also stops at the next labelled header.
                while (true) {
                    itemIndex++;
                    if ((listItems.get(itemIndex) instanceof com.belnevo.launcher.drawer.AppItem)
                            || (listItems.get(itemIndex) instanceof com.belnevo.launcher.drawer.FooterItem)) {
                        if (itemIndex == headerIndex + 1) {
                            listItems.remove(headerIndex);
                            if (headerIndex > 0 && listItems.get(headerIndex - 1) == dividerItem)
                                listItems.remove(headerIndex - 1);
                        } else {
                            while ((itemIndex - dividersBefore) % columnCount != 0) {
                                listItems.add(itemIndex, spacerItem);
                                itemIndex++;
                            }
                        }
                        break;
                    } else if (((itemIndex - dividersBefore) % columnCount == 0)
                            && (listItems.get(itemIndex) instanceof AppItem2)) {
                        listItems.add(itemIndex, spacerItem);
                    }
                    if ((listItems.get(itemIndex) instanceof com.belnevo.launcher.drawer.HeaderItem)
                            && ((com.belnevo.launcher.drawer.HeaderItem) listItems.get(itemIndex)).getLabel().length() > 0)
                        break;
                }
                com.belnevo.launcher.Logger.log("UpdateApps", "Removed index " + index + " from list");
                needUpdate = true;
                // The same package is checked again for further entries.
                packageIndex--;
            }
        }
        // filterItems("") republishes the patched listItems to the adapter, and the view stays on
        // the same section header.
        if (needUpdate) {
            saveScrollPosition();
            filterItems("");
            restoreScrollPosition();

            refreshCurrentTab();

            com.belnevo.launcher.Logger.log("UpdateApps", "Filtered");

        }
    }

    /**
     * Starts from the index returned by the layout manager's p() and walks back to the nearest
     * labelled header, or to index 0. The offset is u().getHeight() minus that view's bottom, or 0
     * when the view or u() is missing. The rest only logs.
     */
    private void saveScrollPosition() {
        topIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).p();
        while (topIndex > 0 && (!(listAdapter.j(topIndex) instanceof com.belnevo.launcher.drawer.HeaderItem) ||
                ((com.belnevo.launcher.drawer.HeaderItem) listAdapter.j(topIndex)).getLabel().length() == 0)) topIndex--;
        View topView = layoutManager.c(topIndex);
        if (topView != null && u() != null)
            topOffset = u().getHeight() - topView.getTop() - topView.getHeight();
        else topOffset = 0;
        if (listAdapter.j(topIndex) instanceof com.belnevo.launcher.drawer.HeaderItem &&
                (com.belnevo.launcher.drawer.HeaderItem) listAdapter.j(topIndex) != null) {
            com.belnevo.launcher.Logger.log("TopItem", "Head:" + ((com.belnevo.launcher.drawer.HeaderItem) listAdapter.j(topIndex)).getLabel());
        } else {
            com.belnevo.launcher.Logger.log("TopItem", "Othr");
        }
        com.belnevo.launcher.Logger.log("TopItem", "Saving idx=" + topIndex + " offset=" + topOffset);
    }

    /**
     * Uses the values from the last saveScrollPosition. Both callers refill the adapter between
     * saving and restoring.
     */
    private void restoreScrollPosition() {
        com.belnevo.launcher.Logger.log("TopItem", "Restoring idx=" + topIndex + " postscroll=" + topOffset);
        recyclerView.a(topIndex);
        recyclerView.scrollBy(0, topOffset);
    }

    /**
     * Compares installed launchable apps with apps on a background task, using m() as the context.
     * With no apps, the callback, if there is one, gets two empty lists at once on the calling
     * thread.
     */
    public void computeAppDiff(final DiffCallback diffCallback) {
        if (apps != null && apps.size() > 0) {
            PackageDiffTask diffTask = new PackageDiffTask();
            diffTask.execute(diffCallback, m());
        } else if (diffCallback != null) {
            diffCallback.onPackagesDiffed(new ArrayList<String>(), new ArrayList<String>());
        }
    }

    /**
     * Loads apps on a background task and publishes them. setAdapter true builds a new
     * DrawerAdapter; false swaps the contents of the existing one. An earlier load is cancelled,
     * and its identity checks against appsLoadTask stop it from retrying or publishing.
     */
    public void loadApps(final boolean setAdapter) {
        if (appsLoadTask != null) appsLoadTask.cancel(true);
        appsLoadTask = new AsyncTask<Void, Void, Void>() {
            List<eu.davidea.flexibleadapter.b.a> items;

            @Override
            protected Void doInBackground(Void... voids) {
                int TRIES = 30;
                // Makes up to 30 attempts. Each one waits in 100 ms steps while m() is null,
                // sleeps one second, then builds. A NullPointerException from the build leaves
                // items null and leads to another try, so thirty failures take at least thirty
                // seconds. Being replaced sets i to TRIES and ends the loop.
                for (int i = 0; i < TRIES && items == null; i++) {

                    while (m() == null && appsLoadTask == this) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (appsLoadTask == this && m() != null) {
                        try {
                            items = buildItems((MainActivity) m(), true, false);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            items = null;
                        }
                    } else if (appsLoadTask != this) i = TRIES;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Nothing is published if a newer load replaced this one or every try failed.
                if (appsLoadTask != this || items == null) return;

                // The scroll position is saved against the old contents, listItems becomes a copy
                // of the new items, the adapter is filled, and only then is the position restored.
                saveScrollPosition();
                listItems = new ArrayList<>();
                listItems.addAll(items);
                if (!setAdapter && listAdapter != null) {
                    listAdapter.d(0, listAdapter.a());
                    listAdapter.a(0, listItems);
                } else {
                    // A new adapter gets the built list itself, while listItems holds a copy of
                    // it.
                    listAdapter = new DrawerAdapter(items, m());
                    recyclerView.setAdapter(listAdapter);
                }
                restoreScrollPosition();

                refreshCurrentTab();

                updateLetterIndex(items);
                // Cleared after publishing, so the next loadApps call has nothing to cancel.
                appsLoadTask = null;
                // On first launch, or when the guide was requested, guide 2 is shown 200 ms later.
                if (((MainActivity) m()).isFirstLaunch() || ((MainActivity) m()).isGuideRequested())
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            com.belnevo.launcher.guide.GuideManager.getInstance().showGuide(2);
                        }
                    }, 200);
                ((MainActivity) m()).onAppsLoaded();


                // Callbacks run once, after publishing, and are then dropped. A load that never
                // publishes leaves them for the next one.
                if (loadCallbacks != null && loadCallbacks.size() > 0) {
                    for (LoadCallback loadCallback : loadCallbacks) {
                        if (loadCallback != null) loadCallback.onLoaded();
                    }
                    loadCallbacks.clear();
                }
            }
        }.execute();
    }

    /**
     * The callback waits for the next load that publishes; see loadApps.
     */
    public void addLoadCallback(LoadCallback loadCallback) {
        loadCallbacks.add(loadCallback);
    }

    public void dismissSortDialog() {
        if (sortDialog != null) sortDialog.dismiss();
    }

    /**
     * Shows a single-choice dialog over sort_widgets with the current comparator checked. Picking
     * row which sets the comparator to sortComparators.get(which) and rebuilds from the current
     * apps without reloading. It then replaces the adapter contents, stores which as
     * pref_apps_sort and closes the dialog.
     */
    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m());
        builder.setTitle(ResourceHelper.getStringId("dialog_sort_header"))
                .setSingleChoiceItems(ResourceHelper.getArrayId("sort_widgets"),
                        sortComparators.indexOf(sortComparator), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which >= 0 && m() != null) {
                                    sortComparator = sortComparators.get(which);
                                    listItems = buildItems((MainActivity) m(), false, true);
                                    listAdapter.d(0, listAdapter.a());
                                    listAdapter.a(0, listItems);
                                    PrefStore.getInstance(k()).putInt("pref_apps_sort", which).apply();
                                    sortDialog.dismiss();
                                }
                            }
                        });
        builder.create();
        sortDialog = builder.show();
    }


    /**
     * Receives the package names found in apps but no longer launchable, then those launchable but
     * missing from apps.
     */
    public interface DiffCallback {
        void onPackagesDiffed(ArrayList<String> removedPackages, ArrayList<String> addedPackages);
    }

    /**
     * args[0] is the DiffCallback, returned from doInBackground so onPostExecute can deliver it on
     * the main thread, and args[1] is the Context for the package query. Items are matched by
     * package name with a nested scan, so a package with several launcher activities can appear
     * several times in either list.
     */
    private class PackageDiffTask extends AsyncTask<Object, Void, DiffCallback> {
        ArrayList<String> addedPackages = new ArrayList<>();
        ArrayList<String> removedPackages = new ArrayList<>();

        @Override
        protected DiffCallback doInBackground(Object... args) {
            ArrayList<AppItem2> freshPackages = loadLaunchableApps((Context) args[1]);
            // Snapshot of apps taken when the background work starts.
            ArrayList<AppItem2> currentPackages = new ArrayList<>(apps);

            for (AppItem2 currentPackage : currentPackages) {
                boolean found = false;
                for (AppItem2 newPackage : freshPackages) {
                    if (newPackage != null && newPackage.getPackageName() != null
                            && newPackage.getPackageName().equals(currentPackage.getPackageName()))
                        found = true;
                }
                if (!found)
                    removedPackages.add(currentPackage.getPackageName());
            }

            for (AppItem2 newPackage : freshPackages) {
                boolean found = false;
                for (AppItem2 currentPackage : currentPackages) {
                    if (newPackage != null && newPackage.getPackageName() != null
                            && newPackage.getPackageName().equals(currentPackage.getPackageName()))
                        found = true;
                }
                if (!found)
                    addedPackages.add(newPackage.getPackageName());
            }

            return (DiffCallback) args[0];
        }

        @Override
        protected void onPostExecute(DiffCallback result) {
            deliverResult(result);
        }

        /**
         * A null callback is ignored.
         */
        protected void deliverResult(DiffCallback result) {
            if (result != null) result.onPackagesDiffed(removedPackages, addedPackages);
        }
    }

    /**
     * Enabling bars turns fading off so they stay on screen, and disabling turns fading back on.
     */
    private void setScrollBarsEnabled(boolean enabled) {
        recyclerView.setScrollbarFadingEnabled(!enabled);
        recyclerView.setScrollBarEnabled(enabled);
        recyclerView.setVerticalScrollBarEnabled(enabled);
        recyclerView.setHorizontalScrollBarEnabled(enabled);
    }

    /**
     * Sets up the drawer on creation. The column count is the width left after the sidebar and the
     * letter scroller, divided by one column width, truncated and at least 4. For example, (1080 -
     * 0 - 40) / 200 = 5.2 gives 5. The saved sort index picks the comparator, an empty adapter is
     * attached, and the real load starts 500 ms later through reloadApps.
     */
    private void initViews(Bundle savedInstanceState) {
        blurBackground = ((MainActivity) m()).getAppDrawer().badgeDrawable;
        int targetColumns = (int) ((LauncherDefaults.screenWidth - LauncherDefaults.sidebarWidth -
                n().getDimension(ResourceHelper.getDimenId("app_drawer_scroller_letter_width"))) /
                n().getDimension(ResourceHelper.getDimenId("grid_column_width")));
        setColumnCount(targetColumns < 4 ? 4 : targetColumns);
        // Index read from pref_apps_sort; the default 0 picks the first comparator in
        // sortComparators.
        sortComparator = sortComparators.get(PrefStore.getInstance(k()).getInt("pref_apps_sort", 0));

        // Starts empty. The delayed reloadApps call passes setAdapter false, so it refills this
        // same adapter.
        listAdapter = new DrawerAdapter(new ArrayList<eu.davidea.flexibleadapter.b.a>(), m());
        listAdapter.setBadgeDrawable(blurBackground);
        listAdapter.setBadgeSize(badgeSize);
        // recyclerView is looked up by the recycler_view id. It has to be assigned before the
        // posts and the layout-manager call below.
        recyclerView = (TouchSkippingRecycleView) u().findViewById(recyclerViewId);
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadApps();
            }
        }, 500);

        if (sortComparator == AppItem2.nameDescComparator ||
                sortComparator == AppItem2.nameAscComparator) {
            setScrollBarsEnabled(false);
        } else if (sortComparator == AppItem2.timestampAscComparator ||
                sortComparator == AppItem2.timestampDescComparator) {
            setScrollBarsEnabled(true);
        }
        recyclerView.setLayoutManager(createLayoutManager());

        recyclerView.setAdapter(listAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);

        listAdapter.e(false).f(true).g(true).
                c(true).d(true).d(true).o();

        // Posts itself again while m() is null. Then it sets the recycler width from the drawer
        // gap, scrolls down by one column height (the height buildItems gives the top footer) and
        // calls scrollList(0).
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (m() == null) recyclerView.post(this);
                else {
                    setIndex(((MainActivity) m()).getAppDrawerWidthGap());
                    recyclerView.scrollBy(0, (int) n().
                            getDimension(ResourceHelper.getDimenId("grid_column_height")));
                    ((MainActivity) m()).getAppDrawer().scrollList(0);
                }
            }
        });

        // The strip tab comes from pref_drawer_most_tab, default 2. Building it here returns early
        // while apps is null, and any RuntimeException is only logged.
        sortTab = PrefStore.getInstance(k()).getInt("pref_drawer_most_tab", 2);
        try {
            refreshCurrentTab();
        } catch (RuntimeException e) {
            com.belnevo.launcher.Logger.logError(e);
        }
    }

    /**
     * Sets the recycler's layout width to dx pixels.
     */
    @Override
    public void setIndex(int dx) {
        ViewGroup.LayoutParams params;
        params = recyclerView.getLayoutParams();
        params.width = dx;
        recyclerView.setLayoutParams(params);
    }

    /**
     * Scrolls the list by dy and adds dy to scrollDelta.
     */
    @Override
    public void setPage(int dy) {
        recyclerView.scrollBy(0, dy);
        scrollDelta += dy;
        com.belnevo.launcher.Logger.log("swipeDrawer", "ScrollList: " + dy);
    }

    /**
     * Positions of labelled headers on screen, or of the nearest one above when none is visible.
     */
    public ArrayList<Integer> getVisibleHeaderIndexes() {
        return findIndexes(new IndexPredicate() {
            @Override
            public boolean matches(int index) {
                return listAdapter.j(index) instanceof com.belnevo.launcher.drawer.HeaderItem &&
                        ((com.belnevo.launcher.drawer.HeaderItem) listAdapter.j(index)).
                                getLabel().length() > 0;
            }
        });
    }

    /**
     * Tests every index from the grid layout manager's n() to its p(), inclusive. If nothing
     * matches, it scans down from n() to 0 and keeps only the first match, so the fallback gives
     * at most one index.
     */
    public ArrayList<Integer> findIndexes(IndexPredicate matcher) {
        ArrayList<Integer> headers = new ArrayList<>();
        com.belnevo.launcher.Logger.log("FastHighlight", "Checking indexes");
        int topIndex = ((GridLayoutManager) recyclerView.getLayoutManager()).n();
        int bottomIndex = ((GridLayoutManager) recyclerView.getLayoutManager()).p();
        for (int index = topIndex; index < bottomIndex + 1; index++) {
            if (matcher.matches(index)) {
                com.belnevo.launcher.Logger.log("FastHighlight", "Found index:" + index);
                headers.add(index);
            }
        }
        if (headers.size() == 0) {
            for (int index = topIndex; index >= 0; index--) {
                if (matcher.matches(index)) {
                    com.belnevo.launcher.Logger.log("FastHighlight", "Found index:" + index);
                    headers.add(index);
                    break;
                }
            }
        }
        return headers;
    }

    /**
     * Finds the child under a point in recycler coordinates with recyclerView.a(x, y) and returns
     * f(childView) for it.
     */
    private int getPositionAt(int x, int y) {
        View childView = recyclerView.a((float) x, (float) y);
        Log.d("getPositionUnderC", "x=" + x + " y=" + y + " childView=" + childView);
        int index = recyclerView.f(childView);
        return index;
    }

    private interface IndexPredicate {
        boolean matches(int index);
    }

    /**
     * Picks a random app cell from the first half of the matches and returns its screen rectangle.
     * Math.random() * size / 2 is truncated, so with 6 matches the pick is 0, 1 or 2. The cell is
     * taken from the recycler's children by its offset from n().
     */
    public Rect getRandomAppRect() {
        Rect rect = new Rect(0, 0, 0, 0);
        ArrayList<Integer> appIndexes = findIndexes(new IndexPredicate() {
            @Override
            public boolean matches(int index) {
                return listAdapter.j(index) instanceof AppItem2 &&
                        ((AppItem2) listAdapter.j(index)).getAppLabel().length() > 0;
            }
        });
        int firstVisible = ((GridLayoutManager) recyclerView.getLayoutManager()).n();
        int randomIndex = (int) (Math.random() * appIndexes.size() / 2.0);
        View childAt = recyclerView.getChildAt(appIndexes.get(randomIndex) - firstVisible);
        Point location = GraphicsUtils.toScreenPoint(childAt, new Point(0, 0));
        rect.left = location.x;
        rect.top = location.y;
        rect.right = rect.left + childAt.getWidth();
        rect.bottom = childAt.getHeight() + rect.top;
        return rect;
    }

    /**
     * Builds a launch intent for the app under the point and passes it to a(intent). Activity keys
     * re-target the package's launch intent to that activity and add
     * FLAG_ACTIVITY_REORDER_TO_FRONT; plain keys use the launch intent unchanged. recordLaunch and
     * getTopBar(true) run even when no launch intent was found.
     */
    @Override
    public void setOffsets(int dx, int dy) {
        int draggedPackageIndex = getPositionAt(dx, dy);
        if (draggedPackageIndex >= 0) {
            eu.davidea.flexibleadapter.b.a item = listAdapter.j(draggedPackageIndex);
            if (item != null) {
                if (item instanceof AppItem2 &&
                        ((AppItem2) item).getKey().length() > 0) {
                    String packageName = ((AppItem2) item).getKey();
                    PackageManager manager = k().getPackageManager();
                    try {
                        if (packageName.startsWith("activity:")) {
                            String packageName2 = packageName.substring("activity:".length(),
                                    packageName.substring("activity:".length()).indexOf(":") + "activity:".length());
                            String activityName = packageName.substring(
                                    packageName.substring("activity:".length()).indexOf(":") + "activity:".length() + 1);
                            Intent intent = manager.getLaunchIntentForPackage(packageName2);
                            if (intent != null) {
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                intent.setComponent(new ComponentName(packageName2, activityName));
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                a(intent);
                            }
                        } else {
                            Intent intent = manager.getLaunchIntentForPackage(((AppItem2) item).getKey());
                            if (intent != null) {
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                a(intent);
                            }
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    recordLaunch(((AppItem2) item).getKey());
                    ((MainActivity) m()).getTopBar(true);
                }
            }
        }
    }

    @Override
    public void refresh() {
        if (iconAdapter != null) {
        }
    }

    /**
     * Finds the app with this key, comparing the package and activity parts for activity: keys. It
     * then raises the stored run count, the in-memory run count and the last-used time, and
     * rebuilds the current strip. A key not found in apps changes nothing.
     */
    public void recordLaunch(String appKey) {
        AppItem2 found = null;
        String packageName = "";
        String activityName = "";
        if (appKey.startsWith("activity:")) {
            packageName = appKey.substring("activity:".length(),
                    appKey.substring("activity:".length()).indexOf(":") + "activity:".length());
            activityName = appKey.substring(
                    appKey.substring("activity:".length()).indexOf(":") + "activity:".length() + 1);
        }
        if (apps != null) for (AppItem2 appItem2 : apps) {
            if (appKey.startsWith("activity:")) {
                String activityKey = appItem2.getKey();
                String activityKeyPackage = activityKey.substring("activity:".length(),
                        activityKey.substring("activity:".length()).indexOf(":") + "activity:".length());
                String activityKeyActivity = activityKey.substring(
                        activityKey.substring("activity:".length()).indexOf(":") + "activity:".length() + 1);
                if (activityKeyPackage.equals(packageName) && activityKeyActivity.equals(activityName)) {
                    found = appItem2;
                    break;
                }
            } else {
                if (appItem2.getKey().equals(appKey)) {
                    found = appItem2;
                    break;
                }
            }
        }
        if (found != null) {
            new Intent("com.belnevo.launcher.intent.INC_RUN_COUNT");
            if (appKey.startsWith("activity:")) {
                AppUsageStore.getInstance(k()).incrementRunCount(appKey);
            } else {
                AppUsageStore.getInstance(k()).incrementRunCount(found.getKey());
            }
            found.setPosition(found.getPosition() + 1);
            found.setLastUsed(System.currentTimeMillis());
            refreshCurrentTab();
        }
    }

    /**
     * Long press. setLocked(false) first fades any highlight. The item is found with y moved up by
     * the height of the drawer's most-used rectangle, then handed to prepareFloatDrag.
     */
    @Override
    public void setBounds(int dx, int dy, int finalTouchX, int finalTouchY) {
        setLocked(false);
        int position = getPositionAt(dx, dy - ((MainActivity) m()).getAppDrawer().getMostRect().height());
        Log.d("longPressCoordinates", "position=" + position);
        if (position >= 0) {
            eu.davidea.flexibleadapter.b.a item = listAdapter.j(position);
            prepareFloatDrag(item, finalTouchX, finalTouchY);
        }
    }

    public void showMenuAt(int mTouchX, int mTouchY) {
        showMenu(null, mTouchX, mTouchY);
    }

    /**
     * Builds the icon menu once blur is ready. A null item means the item under the touch point,
     * and nothing happens when no cell is there. An existing floatingIcon is reused; otherwise one
     * is created and shown first.
     */
    public void showMenu(final eu.davidea.flexibleadapter.b.a item, final int mTouchX, final int mTouchY) {
        setLocked(false);
        ((MainActivity) m()).runAfterBlur(new Runnable() {
            @Override
            public void run() {
                com.belnevo.launcher.Logger.log("swipeDrawer", "Blurred - starting to create menu");
                eu.davidea.flexibleadapter.b.a mItem = item;
                if (item == null) {
                    int position = getPositionAt(mTouchX, mTouchY);
                    if (position < 0) return;
                    mItem = listAdapter.j(position);
                }

                com.belnevo.launcher.item.AppItem item3;
                if (floatingIcon == null) {
                    item3 = createFloatingIcon(mItem, mTouchX, mTouchY, false);
                    ((MainActivity) m()).showFloatingIcon(item3, item3.getPosition(), null);
                } else {
                    item3 = floatingIcon;
                }
                com.belnevo.launcher.Logger.log("swipeDrawer", "Icon for menu:" + item3.getPackageName());

                ((MainActivity) m()).refreshBlur();
                ((MainActivity) m()).setBlurEnabled(true, (RealtimeBlurView) null);
                ((MainActivity) m()).showIconMenu(item3);
            }
        });

    }

    public void showFloatingView() {
        if (floatingView != null) {
            floatingView.setVisibility(View.VISIBLE);
        }
    }

    public void moveFloatingIcon(int left, int top) {
        if (floatingIcon != null) {
            floatingIcon.setPosition(new Point(left, top));
        }
    }

    public Point getFloatingPosition() {
        if (floatingIcon != null) {
            return floatingIcon.getPosition();
        }
        return null;
    }

    /**
     * Returns the icon's left and top, the same values as getFloatingOffset.
     */
    public Point getFloatingCenter() {
        if (floatingIcon != null) {
            return new Point((int) floatingIcon.getLeft(), (int) floatingIcon.getTop());
        }
        return null;
    }

    public Point getFloatingOffset() {
        if (floatingIcon != null) {
            return new Point((int) floatingIcon.getLeft(), (int) floatingIcon.getTop());
        }
        return null;
    }

    /**
     * Resets any floating state, then finds the item the way showMenu does. The source view comes
     * from the most-used strip when that was touched, otherwise from the grid. Only app items with
     * a key and a MainActivity host get an icon. It is placed at the absolute position of the view
     * from the item's view holder y(), laid out as drawer_app with full image alpha, moved to the
     * gesture point, and shown with a runnable that hides the source view. Returns whether an icon
     * was made.
     */
    public boolean prepareFloatingIcon(final eu.davidea.flexibleadapter.b.a item, final int clickX, final int clickY,
                                       final int gestureX, final int gestureY, final boolean fullIcon) {
        boolean result = false;
        floatingView = null;
        floatingIcon = null;
        eu.davidea.flexibleadapter.b.a mItem = item;
        if (item == null) {
            int position = getPositionAt(clickX, clickY);
            if (position < 0) return false;
            mItem = listAdapter.j(position);
        }
        com.belnevo.launcher.Logger.log("swipeDrawer", "Preparing for blur:" + mItem);
        if (((MainActivity) m()).getAppDrawer().isMostUsedTouched()) {
            floatingView = ((MainActivity) m()).getAppDrawer().getAppView(gestureX);
        } else {
            floatingView = recyclerView.a((float) clickX, (float) clickY);
        }
        if (mItem != null && mItem instanceof AppItem2 && ((AppItem2) mItem).getKey().length() > 0 &&
                m() instanceof MainActivity) {
            result = true;
            floatingIcon = createFloatingIcon(mItem,
                    getViewLeft(((AppItem2) mItem).getViewHolder().y()), getViewTop(((AppItem2) mItem).getViewHolder().y()), fullIcon);
            com.belnevo.launcher.Logger.log("DrawerIconFloat", "Creating coords=" + floatingIcon.getLeft() + "x" + floatingIcon.getTop());
            floatingIcon.setLayout(ResourceHelper.getLayoutId("drawer_app"));
            floatingIcon.applyLayout();
            if (floatingIcon.getImageView() != null)
                floatingIcon.getImageView().setAlpha(1.0f);
            floatingIcon.setPosition(new Point(gestureX, gestureY));
            com.belnevo.launcher.Logger.log("DrawerIconFinger", "Creating coords=" + new Point(gestureX, gestureY));
            ((MainActivity) m()).showFloatingIcon(floatingIcon, floatingIcon.getPosition(), new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         floatingView.setVisibility(View.INVISIBLE);
                                                     }
                                                 }
            );
        }
        return result;
    }

    /**
     * When fullIcon is set, the size is that of the view from the item's view holder y().
     * Otherwise the width is one column width plus icon padding, and the height is that width plus
     * the label size. Activity keys are split into package and activity before the icon is built.
     */
    private com.belnevo.launcher.item.AppItem createFloatingIcon(eu.davidea.flexibleadapter.b.a item, int clickX, int clickY, boolean fullIcon) {
        com.belnevo.launcher.item.AppItem appItem = null;
        float width;
        float height;
        if (fullIcon) {
            width = ((AppItem2) item).getViewHolder().y().getWidth();
            height = ((AppItem2) item).getViewHolder().y().getHeight();
        } else {
            width = n().getDimension(ResourceHelper.getDimenId("grid_column_width"))
                    + n().getDimension(ResourceHelper.getDimenId("grid_appicon_padding"));
            height = width +
                    LauncherDefaults.itemLabelSize;
        }
        if (((AppItem2) item).getKey().startsWith("activity:")) {
            String packageName = ((AppItem2) item).getKey();
            String packageName2 = packageName.substring("activity:".length(),
                    packageName.substring("activity:".length()).indexOf(":") + "activity:".length());
            String activityName = packageName.substring(
                    packageName.substring("activity:".length()).indexOf(":") + "activity:".length() + 1);
            appItem = new com.belnevo.launcher.item.AppItem(m(), -1L,
                    getViewLeft(((AppItem2) item).getViewHolder().y()), getViewTop(((AppItem2) item).getViewHolder().y()), width, height, packageName2, activityName);
        } else {
            appItem = new com.belnevo.launcher.item.AppItem(m(), -1L,
                    getViewLeft(((AppItem2) item).getViewHolder().y()), getViewTop(((AppItem2) item).getViewHolder().y()), width, height, ((AppItem2) item).getKey());
        }
        return appItem;
    }

    /**
     * Adds getTop of the view and of each ancestor until the parent is the root view, giving the
     * offset within the root. A view at 10 inside a parent at 50 that sits directly under the root
     * gives 60.
     */
    private int getViewTop(View view) {
        if (view.getParent() == view.getRootView()) return view.getTop();
        else return view.getTop() + getViewTop(((View) view.getParent()));
    }

    /**
     * Same walk as getViewTop, summing getLeft.
     */
    private int getViewLeft(View view) {
        if (view.getParent() == view.getRootView()) return view.getLeft();
        else return view.getLeft() + getViewLeft(((View) view.getParent()));
    }

    /**
     * Turns a long-pressed app cell into a dragged icon and closes the drawer. A floatingIcon left
     * by showMenu or prepareFloatingIcon is reused and resized to the item_appicon layout at one
     * column width plus padding; otherwise a new one is created. The icon is placed at dx, dy with
     * the cell's badge visibility, and the drag starts. floatingView is made visible again 150 ms
     * later.
     */
    public void prepareFloatDrag(eu.davidea.flexibleadapter.b.a item, int dx, int dy) {
        Log.d("prepareFloat", "item=" + item + " getActivity()=" + m());
        if (item != null && item instanceof AppItem2 && ((AppItem2) item).getKey().length() > 0 &&
                m() instanceof MainActivity) {
            View iconView = ((AppItem2) item).getViewHolder().y();
            int contentOffset = ((View) iconView.getParent()).getLeft();
            int contentOffset2 = ((View) iconView.getParent().getParent()).getLeft() + contentOffset;
            int contentOffset3 = ((View) iconView.getParent()).getTop()
                    + ((View) iconView.getParent().getParent()).getTop()
                    + ((View) iconView.getParent().getParent().getParent().getParent()).getTop();
            int contentOffset4 = ((View) iconView.getParent().getParent().getParent()).getTop() + contentOffset3;
            ((MainActivity) m()).closeDrawerDefault();
            if (floatingIcon == null) {
                floatingIcon = createFloatingIcon(item, getViewLeft(((AppItem2) item).getViewHolder().y()),
                        getViewTop(((AppItem2) item).getViewHolder().y()), false);
                com.belnevo.launcher.Logger.log("prepareFloat", "preparedForBlur==null");
            }else{
                floatingIcon.setLayout(ResourceHelper.getLayoutId("item_appicon"));
                float width = n().getDimension(ResourceHelper.getDimenId("grid_column_width"))
                        + n().getDimension(ResourceHelper.getDimenId("grid_appicon_padding"));
                float height = width +
                        LauncherDefaults.itemLabelSize;
                floatingIcon.setSize(width, height);
                floatingIcon.applyLayout();
                com.belnevo.launcher.Logger.log("prepareFloat", "preparedForBlur!=null");
            }
            floatingIcon.setPosition(new Point(dx, dy));
            floatingIcon.setBadgeVisible(((AppItem2) item).getViewHolder().badgeView.getVisibility() == View.VISIBLE);
            ((MainActivity) m()).startIconDrag(floatingIcon, floatingIcon.getPosition());
            ((MainActivity) m()).getTopBar(true);
            if (floatingView != null) floatingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatingView.setVisibility(View.VISIBLE);
                }
            }, 150);
        }
    }

    public void glowHighlighted(float alpha, boolean immediate) {
        AppItem2 item = (AppItem2) highlightedItem;
        glowAppIcon(alpha, item, immediate);
    }

    public void glowApp(float alpha, AppItem2 item) {
        glowAppIcon(alpha, item, false);
    }

    /**
     * Fades an app's icon glow to alpha. A non-zero alpha prepares a task that renders the icon
     * into a mask bitmap and animates the glow, starting 200 ms later only if no newer task has
     * replaced it. Alpha 0 fades out at once when no glow task is pending, or else after the glow
     * animation ends. immediate first cancels the current glow task and drops a waiting fade.
     * Nothing happens when the item has no icon.
     */
    public void glowAppIcon(final float alpha, final AppItem2 item, boolean immediate) {
        if (!(item.loadIcon() != null)) return;
        if (immediate && glowTask != null && !glowTask.isCancelled()) {
            com.belnevo.launcher.Logger.log("IconHighlight", "Cancelling glowing task");
            glowTask.cancel(true);
            glowTask = null;
            pendingUnglow = null;
        }

        if (alpha == 0) {
            pendingUnglow = new Runnable() {
                @Override
                public void run() {
                    com.belnevo.launcher.Logger.log("IconHighlight", "Unglowing");
                    // The fade-out animates a new IconAnimator to alpha, then clears the mask
                    // bitmap and highlightedItem.
                    glowEffect = new com.belnevo.launcher.item.IconAnimator(item.getViewHolder().iconMaskView, item.getViewHolder().y(), item.loadIcon());
                    glowEffect.setImageView(item.getViewHolder().iconMaskView);
                    glowEffect.setOwner((Object) item.getViewHolder().y());
                    glowEffect.setDrawable(item.loadIcon());
                    glowEffect.animateTo(alpha, new Runnable() {
                        @Override
                        public void run() {
                            if (item != null) {
                                ((AppItem2) item).getViewHolder().iconMaskView.setImageBitmap(null);
                                highlightedItem = null;
                            }
                        }
                    }, null);
                }
            };
            if (glowTask == null || glowTask.isCancelled()) {
                pendingUnglow.run();
                pendingUnglow = null;
            }
        } else {
            glowTask = new AsyncTask<Void, Void, Void>() {
                Bitmap icon;

                @Override
                protected Void doInBackground(Void... voids) {
                    // Does no work once replaced as the current glow task. The icon is drawn into
                    // a bitmap one column width square before scaleBitmapColor.
                    if (glowTask != this || item == null || !(item.loadIcon() != null))
                        return null;
                    try {
                        int defaultSize = (int) n().getDimension(ResourceHelper.getDimenId("grid_column_width"));
                        Bitmap source = GraphicsUtils.drawableToBitmap(item.loadIcon(), defaultSize, defaultSize);
                        if (source != null)
                            icon = GraphicsUtils.scaleBitmapColor(source, 64);
                    } catch (NullPointerException e) {
                        com.belnevo.launcher.Logger.logError(e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The mask bitmap is applied even when this task has been replaced. Only the
                    // current task animates, runs the waiting fade-out and clears glowTask.
                    if (item == null || !(item.getViewHolder() != null)) return;
                    if (icon != null)
                        ((AppItem2) item).getViewHolder().iconMaskView.setImageBitmap(icon);
                    if (glowTask != this) return;
                    if (glowEffect == null)
                        glowEffect = new com.belnevo.launcher.item.IconAnimator(item.getViewHolder().iconMaskView, item.getViewHolder().y(), item.loadIcon());
                    glowEffect.setImageView(item.getViewHolder().iconMaskView);
                    glowEffect.setOwner((Object) item.getViewHolder().y());
                    glowEffect.setDrawable(item.loadIcon());
                    glowEffect.animateTo(alpha, new Runnable() {
                        @Override
                        public void run() {
                            if (pendingUnglow != null) pendingUnglow.run();
                            pendingUnglow = null;
                        }
                    }, null);

                    glowTask = null;
                }
            };
            // Start the glow only if no newer task replaced it in the meantime
            glowHandler = new Handler(Looper.getMainLooper());
            // The runnable keeps the glowTask that was current when it was posted. Both this start
            // and forceGlow need glowHandler to be non-null and clear it, so they do not both
            // execute the same task.
            glowHandler.postDelayed(new Runnable() {
                AsyncTask<Void, Void, Void> task = glowTask;

                @Override
                public void run() {
                    if (glowHandler != null && glowTask != null && this.task == glowTask) {
                        glowTask.execute();
                        glowHandler = null;
                    }
                }
            }, 200);
        }
    }

    /**
     * Non-null while a glow task waits for its delayed start. Cleared when that start happens or
     * by forceGlow.
     */
    private Handler glowHandler;

    /**
     * Starts a glow task still waiting on its delay right away and disarms the delayed start. A
     * non-null runnable is posted to run 300 ms later.
     */
    private void forceGlow(Runnable runnable) {
        com.belnevo.launcher.Logger.log("IconHighlight", "Forcing");
        if (glowHandler != null && glowTask != null) {
            com.belnevo.launcher.Logger.log("IconHighlight", "Executing");
            glowTask.execute();
        }
        glowHandler = null;
        if (runnable != null)
            new Handler(Looper.getMainLooper()).postDelayed(runnable, 300);
    }

    public boolean hasHighlight() {
        return highlightedItem != null;
    }

    /**
     * Touch down on the grid. A waiting glow starts at once; then an app under the point becomes
     * highlightedItem and glows to full alpha, and any other item clears the highlight. A touch
     * that hits no cell leaves the previous highlight.
     */
    @Override
    public void setSize(int mTouchX, int mTouchY) {
        forceGlow(null);
        int position = getPositionAt(mTouchX, mTouchY);
        if (position >= 0) {
            highlightedItem = listAdapter.j(position);
            if (!(highlightedItem instanceof AppItem2))
                highlightedItem = null;
            else glowHighlighted(1, false);
        }
    }

    /**
     * Fades the highlight out. locked is passed as immediate, which cancels a glow task still in
     * progress.
     */
    @Override
    public void setLocked(boolean locked) {
        if (highlightedItem != null) {
            glowHighlighted(0, locked);
        }
    }

    /**
     * Builds a grid layout manager with columnCount spans and keeps it in layoutManager for
     * getScrollOffset and saveScrollPosition. Items whose p() equals the divider, footer or
     * date-header layout take a full row, and so do letter headers outside name sorting. Null
     * items and all others take one cell, which puts letter headers in column 0 beside their apps
     * in name mode.
     */
    @Override
    protected GridLayoutManager createLayoutManager() {
        eu.davidea.flexibleadapter.common.c.f = 25f;
        layoutManager = new SmoothScrollGridLayoutManager(
                m(), columnCount);
        layoutManager
                .a(new GridLayoutManager.c() {
                    @Override
                    public int a(final int position) {
                        // Dividers, footers and date headers fill the row; letter headers only outside name sorting
                        return (listAdapter.j(position) == null) ? 1
                                : (listAdapter.j(position).p() == dividerType ||
                                listAdapter.j(position).p() == footerType ||
                                listAdapter.j(position).p() == dateHeaderType ||
                                (listAdapter.j(position).p() == headerViewType &&
                                        sortComparator != AppItem2.nameAscComparator &&
                                        sortComparator != AppItem2.nameDescComparator)
                        ) ? columnCount : 1;
                    }
                });
        return layoutManager;
    }

    @Override
    public void a(Menu menu, MenuInflater menuInflater) {
        super.a(menu, menuInflater);
    }

    @Override
    public void a(Menu menu) {
        super.a(menu);
    }
}

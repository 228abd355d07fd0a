/*
 * Resolves resources by name at run time, through getIdentifier or, for styleables, reflection on
 * the generated R class. For names on a fixed overridable list, findIdentifier appends the variant
 * suffix and first asks the resources of resourcePackage, or of activityName within it, falling
 * back to this app's own. Colors and dimensions check a ResourceStore of overrides first,
 * drawables a PNG under the files directory. init must run before the getters, which read the
 * static context and store; changing the suffix notifies refresh listeners.
 */
package com.belnevo.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belnevo.launcher.atoms.ResourceStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class ResourceHelper {
    public static Context context = null;
    public static String lightSuffix = "_light";
    private static ResourceStore overrides = null;

    /**
     * A later call replaces both the context and the override store.
     */
    public static void init(Context context2) {
        context = context2;
        overrides = new ResourceStore(context);
    }

    public static int getStringId(String resourceName) {
        return findResourceId(resourceName, "string");
    }

    public static int getDrawableId(String resourceName) {
        return findResourceId(resourceName, "drawable");
    }

    /**
     * Passing this app's package skips the other-package lookup in findIdentifier unless an
     * activity name is set.
     */
    public static int getOwnDrawableId(String resourceName) {
        return findIdentifier(resourceName, "drawable", context.getPackageName());
    }

    public static int getLayoutId(String resourceName) {
        return findResourceId(resourceName, "layout");
    }

    public static int getViewId(String resourceName) {
        return findResourceId(resourceName, "id");
    }

    public static int getDimenId(String resourceName) {
        return findResourceId(resourceName, "dimen");
    }

    public static int getAnimId(String resourceName) {
        return findResourceId(resourceName, "anim");
    }

    public static int getColorId(String resourceName) {
        return findResourceId(resourceName, "color");
    }

    public static int getOwnColorId(String resourceName) {
        return findIdentifier(resourceName, "color", context.getPackageName());
    }

    public static int getArrayId(String resourceName) {
        return findResourceId(resourceName, "array");
    }

    /**
     * Reads the R.styleable int field by reflection, giving -1 when it is absent.
     */
    public static int getStyleableId(String resourceName) {
        return findResourceValue(resourceName, "styleable");
    }

    public static int getPluralsId(String resourceName) {
        return findResourceId(resourceName, "plurals");
    }

    public static int[] getStyleableArray(String resourceName) {
        return findStyleableArray(resourceName, "styleable");
    }

    /**
     * Change listeners are unsynchronized and may repeat; adding or removing one inside onChange
     * would make the for-each loop throw ConcurrentModificationException.
     */
    private static ArrayList<ChangeListener> changeListeners = new ArrayList<>();
    public static void addChangeListener(ChangeListener l) {
        changeListeners.add(l);
    }
    public static void removeChangeListener(ChangeListener l) {
        changeListeners.remove(l);
    }
    public static void notifyChangeListeners(String resName) {
        for (ChangeListener l: changeListeners) {
            l.onChange(resName);
        }
    }

    /**
     * A null from the store means no override, so the packaged color of the same name is used.
     */
    public static int getColor2(String resourceName) {
        Integer color = overrides.getColor(resourceName);
        if (color == null)
            return context.getResources().getColor(getColorId(resourceName));
        else
            return color;
    }

    /**
     * A 0 from the store counts as no override, so a dimension overridden to exactly 0 still falls
     * back to the packaged value.
     */
    public static float getDimension2(String resourceName) {
        float dimension = overrides.getDimension(resourceName);
        if (dimension == 0) {
            dimension = context.getResources().getDimension(getDimenId(resourceName));
        }
        return dimension;
    }

    public static Drawable getDrawable2(String resourceName) {
        // A PNG at <filesDir>/resources/drawable-all/<name>.png takes priority over the packaged
        // drawable.
        String path = context.getFilesDir() + "/resources/drawable-all/" + resourceName + ".png";
        File file = new File(path);
        Drawable d = null;

        if (!file.exists()) {
            // get the bitmap from resources
            d = context.getResources().getDrawable(getDrawableId(resourceName));
            if (d != null) {
                // we need to unbundle it
                if (d instanceof BitmapDrawable) {
                    // Drawables from Resources share constant state through the resource cache; a
                    // new BitmapDrawable around the same bitmap lets callers change bounds, alpha
                    // or filters without affecting other users.
                    BitmapDrawable bmd = (BitmapDrawable)d;
                    d = new BitmapDrawable(bmd.getBitmap());
                }
            }
        } else {
            // from custom theme
            d = new BitmapDrawable(BitmapFactory.decodeFile(path));
        }
        return d;
    }

    private static String resourcePackage = null;
    private static String activityName = null;

    /**
     * A set activity name selects that activity's resources, else the whole package's; an
     * uninstalled target raises NameNotFoundException, which findIdentifier handles.
     */
    public static Resources getAppResources() throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();

        Resources appr = null;
        if (activityName != null && activityName.length() > 0) {
            ComponentName cn = new ComponentName(resourcePackage, activityName);
            appr = pm.getResourcesForActivity(cn);
        } else {
            appr = pm.getResourcesForApplication(resourcePackage);
        }
        return appr;
    }

    /**
     * Filled lazily with this app's package whenever it is missing.
     */
    public static int findResourceId(String resourceName, String type) {
        if (resourcePackage == null || resourcePackage.length() == 0)
            resourcePackage = context.getPackageName();

        return findIdentifier(resourceName, type, resourcePackage);
    }

    /**
     * Entries join type and name with an underscore, so color folder_blurred_color matches; only
     * these names take the suffix or the other-package lookup.
     */
    private static ArrayList<String> overridableNames = new ArrayList<>(Arrays.asList(
            "color_folder_blurred_color",
            "color_folder_unblurred_color",
            "color_folder_start_open_color",
            "color_folder_opened_header_color",
            "color_folder_opened_icontext_color",
            "color_folder_opened_icontext_shadow_color",
            "drawable_ic_folder_1",
            "drawable_notif_badge",
            "color_badge_toning_color",
            "color_badge_source_color"));
    private static String variantSuffix = "";

    /**
     * Gives -1 without a context, while getIdentifier gives 0 for unknown names, so callers can
     * see either for a missing resource.
     */
    public static int findIdentifier(String resourceName, String type, String pack1) {
        int id = -1;
        String res = resourceName;

        // With variantSuffix "_light", drawable notif_badge becomes notif_badge_light, and every
        // lookup below uses the suffixed name, fallbacks included.
        if (variantSuffix != null && variantSuffix.length() > 0 && overridableNames.contains(type + "_" + resourceName)) {
            res += variantSuffix;
        }

        if (context != null) {
            try {
                // cannot resolve resources in the app if this is the app itself
                if (!context.getPackageName().equals(pack1) || (activityName != null && activityName.length() > 0)) {
                    if (overridableNames.contains(type + "_" + resourceName))
                        id = getAppResources().getIdentifier(res, type, pack1);
                }
                // Covers a 0 from the other package and the -1 left when that lookup was skipped.
                if (id <= 0)
                    id = context.getResources().getIdentifier(res, type, context.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                // Reached when getAppResources throws; retries the name in pack1 through this
                // app's Resources, then in this app's package.
                if (id <= 0) {
                    try {
                        id = context.getResources().getIdentifier(res, type, pack1);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        id = context.getResources().getIdentifier(res, type, context.getPackageName());
                    }
                }
                if (id <= 0) {
                    id = context.getResources().getIdentifier(res, type, context.getPackageName());
                }
                e.printStackTrace();
            }
        }
        return id;
    }

    public interface RefreshListener {
        void onRefresh();
    }
    public interface ChangeListener {
        void onChange(String resourceName);
    }

    /**
     * Loads <package>.R$<rtype> and returns the static int field named fieldName; any failure
     * gives -1.
     */
    public static int findResourceValue(String fieldName, String rtype) {
        try {
            Class<?> styleable = Class.forName(context.getPackageName()
                    + ".R$" + rtype);
            Field[] fields = styleable.getFields();
            for (Field field : fields) {
                if (field.getName().equals(fieldName)) {
                    return (Integer) field.get(null);
                }
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    public static int[] findStyleableArray(String fieldName, String rtype) {
        try {
            Class<?> styleable = Class.forName(context.getPackageName()
                    + ".R$" + rtype);
            Field[] fields = styleable.getFields();
            for (Field field : fields) {
                if (field.getName().equals(fieldName)) {
                    return (int[]) field.get(null);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private final static ArrayList<RefreshListener> refreshListeners = new ArrayList<>();
    /**
     * Duplicates are ignored, and a new listener gets onRefresh at once under the lock, so it
     * starts in step with the current suffix.
     */
    public static void addRefreshListener(ResourceHelper.RefreshListener listener) {
        synchronized(refreshListeners) {
            if (!refreshListeners.contains(listener)) {
                refreshListeners.add(listener);
                if (listener != null)
                    listener.onRefresh();
            }
        }
    }
    public static void removeRefreshListener(ResourceHelper.RefreshListener listener) {
        synchronized(refreshListeners) {
            refreshListeners.remove(listener);
        }
    }

    /**
     * Null counts as empty; listeners run only on an actual change, on the caller's thread under
     * the list lock, so setting "_light" twice refreshes once.
     */
    public static void setVariantSuffix(String suffix) {
        if (suffix == null)
            suffix = "";
        String oldSuffix = variantSuffix;
        variantSuffix = suffix;
        if (!suffix.equals(oldSuffix)) {
            synchronized(refreshListeners) {
                for (RefreshListener listener: refreshListeners)
                    listener.onRefresh();
            }
        }
    }
}

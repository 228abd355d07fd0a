package com.belnevo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;
import android.provider.Settings;

import com.belnevo.launcher.detection.BillingClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Shared test setup: a phone with a camera, browser, messages, dialer and settings app, the
 * launcher's singletons of an earlier test dropped, the billing stand-in unpaid, and MainActivity started the way the system
 * starts a home app.
 */
public final class TestLauncher {
    /** Classes that keep one instance in a static field named "instance". */
    private static final String[] SINGLETONS = {
            "com.belnevo.launcher.GhostCacheProvider",
            "com.belnevo.launcher.prefs.DatabaseHelper",
            "com.belnevo.launcher.prefs.PrefStore",
            "com.belnevo.launcher.itemfield.editor.preset.PresetDialogManager",
            "com.belnevo.launcher.item.ShortcutResolver",
            "com.belnevo.launcher.data.AppUsageStore",
            "com.belnevo.launcher.StoragePermissions",
            "com.belnevo.launcher.dialogs.DialogManager",
            "com.belnevo.launcher.guide.GuideManager",
            "com.belnevo.launcher.widgets.WidgetHostHolder",
    };

    private TestLauncher() {
    }

    /** Drops what an earlier test left in static fields: Robolectric keeps classes loaded. */
    public static void reset() {
        try {
            for (String name : SINGLETONS) {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            set("com.belnevo.launcher.prefs.DatabaseHelper", "firstOpen", true);
            set("com.belnevo.launcher.drawer.FragmentAppHeadersSections", "appsLoadTask", null);
            set("com.belnevo.launcher.ResourceHelper", "changeListeners", new ArrayList<>());
            ((ArrayList<?>) get("com.belnevo.launcher.ResourceHelper", "refreshListeners")).clear();
            set("com.belnevo.launcher.LauncherDefaults", "screenInitialized", false);
            ownedProducts().clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The products the billing stand-in's account owns; only tests add to it. */
    @SuppressWarnings("unchecked")
    private static Set<String> ownedProducts() throws ReflectiveOperationException {
        Field field = BillingClient.class.getDeclaredField("ownedSkus");
        field.setAccessible(true);
        return (Set<String>) field.get(null);
    }

    /** Paid: the account owns these products (a purchase of one of them ends paid). */
    public static void own(String... skus) {
        try {
            ownedProducts().addAll(Arrays.asList(skus));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(String className, String fieldName, Object value) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a launchable app; extra filters are added to its main activity. */
    public static ComponentName installApp(String pkg, String label, IntentFilter... filters) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        pm.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, launcher);
        for (IntentFilter filter : filters) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(component, filter);
        }
        return component;
    }

    /** The apps the first-run side bar links to, on a phone with a device id. */
    public static void installDefaultApps() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d7e04b68");
        installApp("com.example.camera", "Camera", new IntentFilter(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        installApp("com.example.browser", "Browser", browser);
        IntentFilter sms = new IntentFilter(Intent.ACTION_MAIN);
        try {
            sms.addDataType("vnd.android-dir/mms-sms");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        installApp("com.example.messages", "Messages", sms);
        installApp("com.example.dialer", "Phone", new IntentFilter(Intent.ACTION_DIAL));
        installApp("com.example.settings", "Settings", new IntentFilter(Settings.ACTION_SETTINGS));
    }

    /** Starts the home activity (default apps installed) and lets its first layout and database work finish. */
    public static ActivityController<MainActivity> start() {
        installDefaultApps();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until it and the background database threads have gone quiet. */
    public static void settle() {
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 25; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            quiet = ShadowLooper.shadowMainLooper().isIdle() ? quiet + 1 : 0;
        }
    }
}

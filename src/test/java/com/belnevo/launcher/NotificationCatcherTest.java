/*
 * Sends broadcasts with the companion app's action to a NotificationCatcher registered on the
 * Robolectric application, and records each listener callback as a string. The tests expect the
 * catcher to buffer events until setListener is called. Per package, only the last
 * appear/disappear state survives, and list broadcasts are combined into one refresh that drops
 * earlier single events. After a listener is set, events pass through at once. Other actions are
 * ignored, and an intent carrying both a single package and a list counts as a single-package
 * event.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The companion app's notification broadcasts reach the launcher's listener. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCatcherTest {
    private static final String ACTION = "com.belnevo.toucher.activity_command_app_notification";

    private Context context;
    private NotificationCatcher catcher;
    /**
     * Filled by the listener as "pkg=appear" or "list[...]", so assertions compare plain strings.
     */
    private final List<String> events = new ArrayList<>();

    private final NotificationCatcher.Listener listener = new NotificationCatcher.Listener() {
        @Override
        public void onAppearanceChanged(boolean appear, String pkgName) {
            events.add(pkgName + "=" + appear);
        }

        @Override
        public void onPackagesRefreshed(String[] pkgNameList) {
            events.add("list" + Arrays.toString(pkgNameList));
        }
    };

    @Before
    public void register() {
        context = RuntimeEnvironment.getApplication();
        catcher = new NotificationCatcher();
        IntentFilter filter = new IntentFilter(ACTION);
        // From API 33 registerReceiver takes an export flag; older levels use the two-argument
        // form, which has no such parameter.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(catcher, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(catcher, filter);
        }
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs onReceive before the next
        // step.
        ShadowLooper.idleMainLooper();
    }

    private Intent single(String pkg, boolean appear) {
        return new Intent(ACTION).putExtra("app_package", pkg).putExtra("app_appear", appear);
    }

    @Test
    public void keepsEventsUntilListenerIsSetThenDelivers() {
        send(single("com.example.mail", true));
        send(single("com.example.mail", false));
        send(single("com.example.chat", true));
        assertEquals(0, events.size());

        catcher.setListener(listener);
        // Buffered events are sorted so the check does not depend on delivery order. Mail's
        // earlier true was replaced by its later false.
        events.sort(null);
        assertEquals(Arrays.asList("com.example.chat=true", "com.example.mail=false"), events);

        events.clear();
        send(single("com.example.chat", false));
        // With the listener set, a new broadcast produces exactly one event straight away.
        assertEquals(Arrays.asList("com.example.chat=false"), events);
    }

    @Test
    public void packageListReplacesPendingSingleEvents() {
        send(single("com.example.mail", true));
        send(new Intent(ACTION).putExtra("app_package_list", new String[] {"com.example.a"}));
        send(new Intent(ACTION).putExtra("app_package_list", new String[] {"com.example.b"}));

        catcher.setListener(listener);
        // Both lists arrive combined in sending order, and the pending mail event is gone.
        assertEquals(Arrays.asList("list[com.example.a, com.example.b]"), events);
    }

    @Test
    public void ignoresOtherActionsAndPrefersSinglePackageOverList() {
        catcher.setListener(listener);
        // Called directly rather than broadcast, so the catcher's own action check is tested
        // instead of the receiver's filter.
        catcher.onReceive(context, new Intent("com.example.other").putExtra("app_package", "com.example.mail"));
        assertEquals(0, events.size());

        send(single("com.example.mail", true).putExtra("app_package_list", new String[] {"com.example.a"}));
        // With both extras present, only the single-package event is reported.
        assertEquals(Arrays.asList("com.example.mail=true"), events);
    }
}

/*
 * Exercises the premium state against the test launcher's store. start resets the app, marks the
 * given product ids as owned, turns the guide off, opens the settings drawer and clears started
 * activities, so each test begins from a known purchase state. choose walks the buy dialog's
 * custom view and clicks the first row whose nested texts contain a title. command reads the
 * activity-command extra of the next started intent. Without ownership, buying and the premium
 * options store nothing and offer the buy dialog. Owning the product unlocks premium, stores the
 * options and survives a restart.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.launcher.detection.BillingManager;
import com.belnevo.launcher.prefs.PrefStore;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The premium state, the buy flow and the premium-gated badge and icon-text dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    private void start(String... owned) {
        TestLauncher.reset();
        TestLauncher.own(owned);
        PrefStore.getInstance(TestLauncher.app()).putBoolean("pref_disable_guide", true).apply();
        controller = TestLauncher.start();
        activity = controller.get();
        activity.sendBroadcast(new Intent("com.belnevo.launcher.intent.OPEN_LAUNCHER_SETTINGS"));
        TestLauncher.settle();
        // Clears intents started during start-up, so command() later sees only what the buy flow
        // starts.
        shadowOf(TestLauncher.app()).clearNextStartedActivities();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int command() {
        Intent intent = shadowOf(TestLauncher.app()).getNextStartedActivity();
        // Returns 0 when nothing was started or the extra is absent; the unpaid test asserts
        // exactly that.
        return intent == null ? 0 : intent.getIntExtra("com.belnevo.toucher.activity_command", 0);
    }

    /** Taps the row of the product in the shown buy dialog. */
    private void choose(String title) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        // The dialog's first child may be a ScrollView wrapping the row list, in which case one
        // level is unwrapped.
        rows = rows instanceof android.widget.ScrollView ? (ViewGroup) rows.getChildAt(0) : rows;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(title)) {
                rows.getChildAt(i).performClick();
                TestLauncher.settle();
                return;
            }
        }
        // Fails when no row's text contains the title.
        throw new AssertionError("no product " + title);
    }

    /**
     * Depth-first concatenation of every TextView text under the view, each followed by a space. A
     * view that is neither a TextView nor a ViewGroup yields "". For example, a row holding "Pro
     * version" and "$2.99" gives "Pro version $2.99 ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private String text(String name) {
        // Resolves the string resource by name, so assertions follow the app's own texts.
        return activity.getString(ResourceHelper.getStringId(name));
    }

    @Test
    public void unpaidStartAndBuyEndNotPaid() {
        start();
        BillingManager billing = activity.licenseChecker;
        assertTrue(billing.setupDone);
        assertFalse(billing.isPremium());
        assertEquals(View.INVISIBLE, activity.findViewById(ResourceHelper.getViewId("ivProIcon")).getVisibility());
        // A plain app running does not block buying.
        ActivityManager.RunningAppProcessInfo plain = new ActivityManager.RunningAppProcessInfo();
        plain.processName = "com.example.plain";
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(plain));
        SettingsTest.tap(activity, "btBuy");
        assertEquals(0, command());
        // Choosing the $2.99 row without owning a product leaves premium off and starts nothing,
        // and the caption stays buy_title_buy.
        choose("$2.99");
        assertFalse(billing.isPremium());
        assertEquals(0, command());
        assertEquals(text("buy_title_buy"), ((TextView) activity.findViewById(ResourceHelper.getViewId("tvBuyTxt"))).getText());
    }

    private File badgeSize() {
        // The file the chosen badge size is written to; its existence shows the size was applied.
        return new File(activity.getFilesDir(), "resources/dimension/dimension.xml");
    }

    /** Opens the icon-text dialog, unticks the work-table box and answers the dialog. */
    private void untickTableTexts() {
        SettingsTest.tap(activity, "sbShowTexts");
        ((CheckBox) dialog().findViewById(ResourceHelper.getViewId("cbTextsOnTable"))).performClick();
        TestLauncher.settle();
    }

    /** Opens the badge dialog and picks the large size. */
    private void pickLargeBadge() {
        SettingsTest.tap(activity, "sbSelectBadge");
        dialog().findViewById(ResourceHelper.getViewId("rbLarge")).performClick();
        // The size is applied, and for a premium user its index stored, by an AsyncTask.
        for (int i = 0; i < 40 && !(badgeSize().exists()
                && PrefStore.getInstance(activity).getInt("reserv_pref_badge_size_idx", 0) == 2); i++) {
            // Settles up to 40 times, stopping early once the file exists and the stored index
            // reads 2. An unpaid run uses up all 40 rounds, and the unpaid test then checks that
            // neither happened.
            TestLauncher.settle();
        }
    }

    @Test
    public void unpaidBadgeAndIconTextsStoreNothingAndOfferTheBuyDialog() {
        start();
        untickTableTexts();
        // Without premium, unticking the box leaves the preference at its true default, and the
        // positive button becomes a buy offer.
        assertTrue(PrefStore.getInstance(activity).getBoolean("pref_show_icon_text_table", true));
        assertEquals(text("settings_dialog_icon_texts_buy"), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestLauncher.settle();
        choose("Pro version");
        assertFalse(activity.licenseChecker.isPremium());

        pickLargeBadge();
        assertFalse(badgeSize().exists());
        assertEquals(0, PrefStore.getInstance(activity).getInt("reserv_pref_badge_size_idx", 0));
        assertEquals(text("settings_dialog_badge_buy"), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void paidBuyUnlocksPremiumAndTheNextStartKeepsIt() {
        start();
        assertFalse(activity.licenseChecker.isPremium());
        // The store takes the payment: the account owns the product.
        TestLauncher.own("com.belnevo.launcher.pro");
        SettingsTest.tap(activity, "btBuy");
        choose("Pro version");
        assertTrue(activity.licenseChecker.isPremium());
        // With the product owned the purchase succeeds: premium turns on, command 32 is started,
        // the pro icon shows and the caption switches to donate.
        assertEquals(32, command());
        assertEquals(View.VISIBLE, activity.findViewById(ResourceHelper.getViewId("ivProIcon")).getVisibility());
        assertEquals(text("buy_title_donate"), ((TextView) activity.findViewById(ResourceHelper.getViewId("tvBuyTxt"))).getText());

        SettingsTest.tap(activity, "swInfiniteScroll");
        // The infinite-scroll switch is stored now that premium is on.
        assertTrue(PrefStore.getInstance(activity).getBoolean("reserv_pref_infinite_scroll", false));
        untickTableTexts();
        assertFalse(PrefStore.getInstance(activity).getBoolean("pref_show_icon_text_table", true));
        ((CheckBox) dialog().findViewById(ResourceHelper.getViewId("cbTextsOnSideBar"))).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestLauncher.settle();
        pickLargeBadge();
        assertTrue(badgeSize().exists());
        assertEquals(2, PrefStore.getInstance(activity).getInt("reserv_pref_badge_size_idx", 0));
        GridView shapes = dialog().findViewById(ResourceHelper.getViewId("gvShapePreviewGrid"));
        shapes.performItemClick(null, 1, 1); // the square
        TestLauncher.settle();
        assertTrue(squareBadge());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        float[] back = Finger.center(activity.getSideBar().getItemList().firstEntry().getValue()); // closes the drawer
        Finger.tap(activity, back[0], back[1]);
        View label = Finger.find(activity.getSideBar(), "com.example.camera").getView().findViewById(ResourceHelper.getViewId("label"));
        assertEquals(View.GONE, label.getVisibility()); // the side bar's texts went with the dialog's OK

        // Destroys the activity before restarting with the product still owned, so premium and the
        // badge shape must come from stored state.
        controller.pause().stop().destroy();
        start("com.belnevo.launcher.pro");
        assertTrue(activity.licenseChecker.isPremium());
        assertTrue(squareBadge()); // the chosen shape still applies
    }

    /** Whether the settings drawer's badge preview has a square's corner (the round default has none). */
    private boolean squareBadge() {
        ImageView preview = activity.findViewById(ResourceHelper.getViewId("sbSelectBadge")).findViewById(ResourceHelper.getViewId("ivIcon"));
        // Any non-zero alpha at pixel (8, 8) counts as the square shape.
        return Color.alpha(((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(8, 8)) != 0;
    }
}

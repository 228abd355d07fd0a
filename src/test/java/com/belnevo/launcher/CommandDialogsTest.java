/*
 * Drives MainActivity's command dialogs by delivering new intents whose EXTRA_ACTIVITY_COMMAND
 * extra carries a bit mask, then finds each dialog fragment by its tag and presses its buttons or
 * edits its views. Each test resets the launcher and starts a fresh activity, so the first-run
 * greeter request is sent again every time. The guide test alternates clicks with bounded looper
 * runs because the guide keeps animating. The other tests settle after each click so that
 * dismissals and started intents are visible before the asserts check them.
 */
package com.belnevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belnevo.launcher.guide.GuideManager;
import com.belnevo.launcher.prefs.PrefStore;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Activity-command dialogs (greeter, rate, thanks, internet, like-rate, Aaargh) and the guide. */
@RunWith(RobolectricTestRunner.class)
public class CommandDialogsTest {

    /**
     * Kept so that command() can deliver new intents to the same running activity instead of
     * starting a second one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Reset runs before start, so the first-run assertions below see the activity start from
        // the state that reset leaves.
        TestLauncher.reset();
        controller = TestLauncher.start();
        activity = controller.get();
    }

    private void command(int bits) {
        // Delivers the mask through onNewIntent of the running activity, then settles so that the
        // requested dialog is attached before a caller looks it up by tag.
        controller.newIntent(new Intent(activity, MainActivity.class).setAction(MainActivity.EXTRA_ACTIVITY_COMMAND)
                .putExtra(MainActivity.EXTRA_ACTIVITY_COMMAND, bits));
        TestLauncher.settle();
    }

    private DialogFragment shown(String tag) {
        // Returns null when no fragment holds the tag; the tests use this to check that a dialog
        // was dismissed or never opened.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private Button button(DialogFragment fragment, int which) {
        // Only valid once the dialog is showing; which is one of the DialogInterface.BUTTON_*
        // constants.
        return ((AlertDialog) fragment.getDialog()).getButton(which);
    }

    private View view(DialogFragment fragment, String id) {
        // Resolves the id by its resource name and searches the dialog's own window, not the
        // activity's.
        return fragment.getDialog().findViewById(ResourceHelper.getViewId(id));
    }

    /** Runs the looper a bounded time (a shown guide step loops its animation). */
    private static void idle(int ms) {
        // Callers pass 1500 ms so that each guide step has time to appear without waiting on the
        // endless animation.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void firstStartGreetsAndTheGreeterLeadsIntoTheMainGuide() {
        Intent greet = shadowOf(activity).getNextStartedActivity();
        // The first start sends the greeter request by itself: 1024 is bit 0x400.
        assertEquals(1024, greet.getIntExtra(MainActivity.EXTRA_ACTIVITY_COMMAND, 0));
        // 0x401 sets both 0x400 (greeter) and 0x1 (rate).
        command(0x401); // only the first matching bit acts: the greeter, not the setup rate dialog
        DialogFragment greeter = shown("tag_greeter_dialog");
        assertNotNull(greeter);
        assertNull(shown("tag_rate_dialog"));

        // Accepting the greeter starts the main guide, and the idle lets its first step show.
        button(greeter, DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1500);
        assertTrue(GuideManager.getInstance().isRunning());
        // Presses the guide's Next button at most four times and stops as soon as the guide ends,
        // so a guide with fewer steps still passes while one with more fails the next assert.
        for (int step = 0; step < 4 && GuideManager.getInstance().isRunning(); step++) {
            activity.getWindow().getDecorView().findViewById(ResourceHelper.getViewId("btNext")).performClick();
            idle(1500);
        }
        assertFalse(GuideManager.getInstance().isRunning());
        // Finishing the guide stores pref_disable_guide1, and the showGuide(1) call below then
        // leaves the guide stopped.
        assertTrue(PrefStore.getInstance(activity).getBoolean("pref_disable_guide1", false));
        GuideManager.getInstance().showGuide(1); // done once: not shown again
        idle(1500);
        assertFalse(GuideManager.getInstance().isRunning());
    }

    @Test
    public void rateDialogNeedsStarsSendsGoodRatingsToTheStoreAndSupportNeedsText() {
        // Bit 0x1 opens the dialog with stars; Send stays disabled until a rating is set.
        command(0x1);
        DialogFragment rate = shown("tag_rate_dialog");
        Button send = button(rate, DialogInterface.BUTTON_POSITIVE);
        assertFalse(send.isEnabled());
        // Clicking the disabled button must not dismiss the dialog.
        send.performClick();
        assertNotNull(shown("tag_rate_dialog"));
        ((RatingBar) view(rate, "rating_bar")).setRating(5);
        assertTrue(send.isEnabled());
        // Cleared so that the next started activity is the store intent, not the greeter request
        // sent at launch.
        shadowOf(activity).clearNextStartedActivities();
        send.performClick();
        TestLauncher.settle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Five stars go straight to this package's store page and close the dialog.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertNull(shown("tag_rate_dialog"));

        command(0x1); // 1-3 stars lead to the mail form; a short text there asks first
        rate = shown("tag_rate_dialog");
        send = button(rate, DialogInterface.BUTTON_POSITIVE);
        ((RatingBar) view(rate, "rating_bar")).setRating(2);
        // With 2 stars, Send turns the dialog into the mail form and locks the rating bar.
        send.performClick();
        assertFalse(view(rate, "rating_bar").isEnabled());
        ((EditText) view(rate, "et_mail_body")).setText("meh");
        send.performClick();
        TestLauncher.settle();
        assertNotNull(shown("tag_confirm_dialog"));
        // The short-text confirmation requests command 4 through a started intent, and delivering
        // bit 0x4 then closes the rate dialog.
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra(MainActivity.EXTRA_ACTIVITY_COMMAND, 0));
        command(0x4);
        assertNull(shown("tag_rate_dialog"));

        command(0x2); // support mode: the mail form, Send only with more than 10 characters
        rate = shown("tag_rate_dialog");
        java.util.ArrayList<View> topics = new java.util.ArrayList<>();
        rate.getDialog().getWindow().getDecorView().findViewsWithText(topics, "Question", View.FIND_VIEWS_WITH_TEXT);
        // Only visible views count, because a hidden view may carry the same text.
        topics.removeIf(topic -> !topic.isShown());
        assertEquals(1, topics.size()); // the topic is shown once
        view(rate, "ll_mail_theme").performClick(); // the topic row opens the list of topics
        // Position 1 of the topic list is the "Bug report" entry, as the next assert checks.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        TestLauncher.settle();
        assertEquals("Bug report", ((TextView) view(rate, "tv_mail_theme")).getText().toString());
        send = button(rate, DialogInterface.BUTTON_POSITIVE);
        EditText body = (EditText) view(rate, "et_mail_body");
        StringBuilder key = new StringBuilder(); // the mail's device info quotes the signing key
        for (int i = 0; i < 50; i++) {
            key.append("a5");
        }
        // Replaces the package's signatures with one fixed 100-character key, so the device info
        // has a signature to quote.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature(key.toString())};
        // "too short" has 9 characters and keeps Send disabled; the 32-character text below passes
        // the limit.
        body.setText("too short");
        assertFalse(send.isEnabled());
        body.setText("the icons vanish after a restart");
        assertTrue(send.isEnabled());
        send.performClick();
        TestLauncher.settle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The mail intent wraps the actual send intent in EXTRA_INTENT, which carries the body
        // first and the topic tag at the end of the subject.
        Intent sent = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("the icons vanish after a restart"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("[bug]"));
        assertNull(shown("tag_rate_dialog"));
    }

    @Test
    public void likeRateReminderComesAfterAWeekAndLaterPostponesIt() {
        PrefStore prefs = PrefStore.getInstance(activity);
        assertTrue(prefs.getLong("reserv_pref_rate_show_date", 0) > 0); // first resume stamps the date
        assertNull(shown("tag_like_rate_dialog"));
        // Moving the stamp back 8 days, past one week, makes the next resume show the reminder.
        prefs.putLong("reserv_pref_rate_show_date", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).apply();
        controller.pause().resume();
        TestLauncher.settle();
        DialogFragment reminder = shown("tag_like_rate_dialog");
        assertNotNull(reminder);
        // Set to 5 so that the check below proves Later wrote a fresh timestamp.
        prefs.putLong("reserv_pref_rate_show_date", 5).apply();
        // The neutral button is Later.
        button(reminder, DialogInterface.BUTTON_NEUTRAL).performClick();
        TestLauncher.settle();
        assertTrue(prefs.getLong("reserv_pref_rate_show_date", 0) > System.currentTimeMillis() - 60000);
        // "yes" leads on to the stars
        command(0x800);
        // Bit 0x800 opens the reminder directly, and its positive button replaces it with the rate
        // dialog with stars.
        button(shown("tag_like_rate_dialog"), DialogInterface.BUTTON_POSITIVE).performClick();
        TestLauncher.settle();
        assertNotNull(view(shown("tag_rate_dialog"), "rating_bar"));
    }

    @Test
    public void thanksInternetAndAaarghDialogs() {
        command(0x8);
        command(0x8); // a second request under the same tag is dropped
        DialogFragment internet = shown("tag_internet_dialog");
        // Back cannot cancel the internet dialog; only bit 0x10 dismisses it.
        assertFalse(internet.isCancelable());
        // Exactly one fragment under the tag, so the repeated 0x8 added nothing.
        assertEquals(1, count("tag_internet_dialog"));
        command(0x10);
        assertNull(shown("tag_internet_dialog"));

        command(0x20);
        DialogFragment thanks = shown("tag_thanks_buy_dialog");
        // The thanks dialog is not cancelable either, and only its positive button closes it.
        assertFalse(thanks.isCancelable());
        button(thanks, DialogInterface.BUTTON_POSITIVE).performClick();
        TestLauncher.settle();
        assertNull(shown("tag_thanks_buy_dialog"));

        command(0x200);
        // The settings intent is recorded on the application's shadow, not the activity's, so that
        // list is the one cleared here.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        button(shown("tag_aaargh_dialog"), DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    private int count(String tag) {
        // Counts every attached fragment with this tag, whereas shown() returns only one of them.
        int n = 0;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            n += tag.equals(f.getTag()) ? 1 : 0;
        }
        return n;
    }
}

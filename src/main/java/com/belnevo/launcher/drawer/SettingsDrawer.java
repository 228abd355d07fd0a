/*
 * A settings drawer that inflates its controls, saves each toggle to PrefStore and pushes it into
 * the activity, and reloads every control from stored values through refreshSettings before each
 * open. The drawer handles touch input itself. handleTouch arms on ACTION_DOWN over a control,
 * disarms on resize or list scroll, and on ACTION_UP replays a synthetic tap onto the control
 * under the finger or runs a link action. lastTouchedView ties the two paths together, so the
 * infinite-scroll listener can tell a real tap from a programmatic setChecked. The view fields
 * stay null until setContent runs, so refreshSettings, updateProState and updateLayoutSize do
 * nothing to them before that.
 */
package com.belnevo.launcher.drawer;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.NotificationAccessHelper;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.detection.BillingManager;
import com.belnevo.launcher.dialogs.ActivityCommands;
import com.belnevo.launcher.dialogs.ConfirmDialog;
import com.belnevo.launcher.dialogs.IconTextsDialog;
import com.belnevo.launcher.badge.BadgeDialogFragment;
import com.belnevo.launcher.prefs.PrefStore;
import com.belnevo.launcher.preference.BadgedSubtextedBitmap;
import com.belnevo.launcher.preference.FragmentPreferenceMain;
import com.belnevo.launcher.preference.SubtextedSwitch;

public class SettingsDrawer extends SwipeDrawer {
    ViewGroup buyButtonsContainer;
    RelativeLayout fragmentContainer;
    ImageView appIcon;
    ImageView proIcon;
    Button restartGuideButton;
    Button restartButton;
    LinearLayout selectLauncherLayout;
    TextView musixText;
    TextView toucherText;
    TextView siteText;

    TextView currentLauncherText;

    SubtextedSwitch blurSwitch;
    SubtextedSwitch springSwitch;
    SubtextedSwitch showTableAddSwitch;
    SubtextedSwitch pageIndicatorSwitch;
    SubtextedSwitch autoRemoveFoldersSwitch;
    SubtextedSwitch animateFolderSwitch;
    SubtextedSwitch folderColorSwitch;
    SubtextedSwitch desktopArrowsSwitch;
    SubtextedSwitch infiniteScrollSwitch;
    private ResourceHelper.ChangeListener badgeListener;
    SubtextedSwitch iconIndicatorsSwitch;
    BadgedSubtextedBitmap selectBadgeView;
    BadgedSubtextedBitmap showTextsView;

    LinearLayout settingsContainer;

    private boolean proEnabled = false;

    /**
     * Last successfully recoloured badge. buildBadgeBitmap returns it unchanged, initially null,
     * when the badge drawable cannot be recoloured.
     */
    private Bitmap badgeBitmap = null;

    public SettingsDrawer(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    protected boolean getCheckFragment() {
        // Looked up lazily and cached, so the lookup and the pending-transaction flush happen only
        // until the fragment is first found.
        if (fragment == null) {
            try {
                int res = ResourceHelper.getViewId("fSettingsDrawer");
                // Flushes queued fragment transactions first, so a fragment that was just
                // committed is already findable by id.
                activity.getSupportFragmentManager().executePendingTransactions();
                fragment = (FragmentPreferenceMain) activity.getSupportFragmentManager().findFragmentById(res);
            } catch (Exception e) {
            }
        }

        // Any lookup failure is swallowed and reported as false, so callers such as the
        // infinite-scroll listener skip the fragment call instead of crashing.
        return fragment != null;
    }

    /**
     * Shows the pro icon and clears the pro overlays for premium users, and does the reverse
     * otherwise. Before setContent has found proIcon, the non-premium branch does nothing at all,
     * and the premium branch does not run because it also needs proIcon.
     */
    public void updateProState() {
        // The premium branch needs a license checker, the icon and premium status together. If
        // only the icon is present, control falls to the else branch and everything is marked
        // non-premium.
        if (activity.licenseChecker != null && proIcon != null && activity.licenseChecker.isPremium()) {
            proIcon.setVisibility(VISIBLE);
            if (infiniteScrollSwitch != null) {
                infiniteScrollSwitch.setProOverlay(false);
            }
            if (selectBadgeView != null) {
                selectBadgeView.setProOverlay(false);
            }
            if (showTextsView != null) {
                showTextsView.setProOverlay(false);
            }
            proEnabled = true;
        } else {
            if (proIcon != null) {
                proIcon.setVisibility(View.INVISIBLE);
                if (infiniteScrollSwitch != null) {
                    infiniteScrollSwitch.setProOverlay(true);
                }
                if (selectBadgeView != null) {
                    selectBadgeView.setProOverlay(true);
                }
                if (showTextsView != null) {
                    showTextsView.setProOverlay(true);
                }
                proEnabled = false;
            }
        }
    }

    @Override
    public void setContent(int resId) {

        // Inflates the layout into this view itself, so every findViewById below searches the
        // drawer's own children.
        LayoutInflater.from(getContext()).inflate(resId, this);
        proIcon = (ImageView) findViewById(ResourceHelper.getViewId("ivProIcon"));
        // At this point only proIcon has been found, so this call sets the icon alone. The three
        // overlays are set explicitly after their views are looked up further down.
        updateProState();
        // Keeps icon and overlays in step with later premium changes for as long as the checker
        // holds this listener.
        activity.licenseChecker.addPremiumListener(new BillingManager.PremiumStateListener() {
            @Override
            public void onPremiumChanged(boolean isPremium) {
                updateProState();
            }
        });

        appIcon = (ImageView) findViewById(ResourceHelper.getViewId("ivAppIcon"));
        appIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCommands.sendCommand1024(activity);
            }
        });

        buyButtonsContainer = (ViewGroup) findViewById(ResourceHelper.getViewId("fragment_btns_buy"));
        currentLauncherText = (TextView) findViewById(ResourceHelper.getViewId("tvCurLauncher"));
        musixText = (TextView) findViewById(ResourceHelper.getViewId("tvMusix"));
        toucherText = (TextView) findViewById(ResourceHelper.getViewId("tvToucher"));
        siteText = (TextView) findViewById(ResourceHelper.getViewId("tvSite"));
        fragmentContainer = (RelativeLayout) findViewById(ResourceHelper.getViewId("rlFragmentContainer"));
        blurSwitch = (SubtextedSwitch) findViewById(ResourceHelper.getViewId("swBlur"));
        // The listeners below read isChecked() from the field rather than the callback argument.
        // They fire both on user taps and on the setChecked calls in refreshSettings, so each one
        // also writes its stored value back on a refresh.
        blurSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setBlurEnabled(blurSwitch.isChecked());
            }
        });

        springSwitch = (SubtextedSwitch) findViewById(ResourceHelper.getViewId("swSpring"));
        springSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both spring constants are shared static state. refreshSettings later derives the
                // switch state from tension being non-zero, not from the saved preference.
                if (springSwitch.isChecked()) {
                    LauncherDefaults.springTension = 0.05f;
                    LauncherDefaults.springFriction = 0.2f;
                } else {
                    LauncherDefaults.springTension = 0f;
                    LauncherDefaults.springFriction = 0f;
                }
                PrefStore.getInstance(activity).putBoolean("pref_enable_spring", springSwitch.isChecked()).apply();
            }
        });

        showTableAddSwitch = (SubtextedSwitch) findViewById(ResourceHelper.getViewId("swShowTableAdd"));
        showTableAddSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefStore.getInstance(activity).putBoolean("pref_show_table_add", showTableAddSwitch.isChecked()).apply();
            }
        });

        pageIndicatorSwitch = (SubtextedSwitch) findViewById(ResourceHelper.getViewId("swPageIndicator"));
        pageIndicatorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefStore.getInstance(activity).putBoolean("pref_enable_table_indicator", pageIndicatorSwitch.isChecked()).apply();
                activity.setTableIndicator(pageIndicatorSwitch.isChecked());
                // Passes the new state and its negation, so the two arguments always differ.
                activity.setIndicatorAnimated(pageIndicatorSwitch.isChecked(), !pageIndicatorSwitch.isChecked());
            }
        });

        autoRemoveFoldersSwitch = (SubtextedSwitch) findViewById(ResourceHelper.getViewId("swAutoRemoveFolders"));
        autoRemoveFoldersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefStore.getInstance(activity).putBoolean("pref_autoremove_folders", autoRemoveFoldersSwitch.isChecked()).apply();
            }
        });

        animateFolderSwitch = (SubtextedSwitch) findViewById(ResourceHelper.getViewId("swAnimateFolderOpen"));
        animateFolderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefStore.getInstance(activity).putBoolean("pref_anim_folder_open", animateFolderSwitch.isChecked()).apply();
            }
        });

        folderColorSwitch = (SubtextedSwitch) findViewById(ResourceHelper.getViewId("swFolderColor"));
        // The switch graphic is hidden, so this control shows its state only through the light or
        // dark subtext set below.
        folderColorSwitch.setSwitchVisible(false);
        folderColorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (folderColorSwitch.isChecked()) {
                    folderColorSwitch.setSubText(getContext().getString(ResourceHelper.getStringId("settings_animate_color_sub_light")));
                    // Changes the shared resource variant used for lookups: the light suffix when
                    // checked, an empty suffix when not.
                    ResourceHelper.setVariantSuffix(ResourceHelper.lightSuffix);
                } else {
                    folderColorSwitch.setSubText(getContext().getString(ResourceHelper.getStringId("settings_animate_color_sub_dark")));
                    ResourceHelper.setVariantSuffix("");
                }
                PrefStore.getInstance(activity).putBoolean("pref_folder_color_light", folderColorSwitch.isChecked()).apply();
            }
        });

        desktopArrowsSwitch = (SubtextedSwitch) findViewById(ResourceHelper.getViewId("swDesktopArrows"));
        desktopArrowsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefStore.getInstance(activity).putBoolean("pref_enable_desktop_arrows", desktopArrowsSwitch.isChecked()).apply();
            }
        });

        infiniteScrollSwitch = (SubtextedSwitch) findViewById(ResourceHelper.getViewId("swInfiniteScroll"));
        infiniteScrollSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only premium users get the setting saved and applied to the work table.
                if (activity.licenseChecker.isPremium()) {
                    PrefStore.getInstance(activity).putBoolean("reserv_pref_infinite_scroll", infiniteScrollSwitch.isChecked()).apply();
                    activity.getWorkTable().setInfiniteScroll(infiniteScrollSwitch.isChecked());
                } else {
                    // For a non-premium user the change is undone. The buy buttons are refreshed
                    // only when the last forwarded tap hit this switch, so a programmatic
                    // setChecked from refreshSettings (where lastTouchedView is null) does not
                    // refresh them.
                    if (lastTouchedView == infiniteScrollSwitch && getCheckFragment()) {
                        ((FragmentPreferenceMain)fragment).refreshBuyButtons();
                    }

                    // Unchecking fires this listener again with the switch off. That second pass
                    // does not reach this branch, so the re-entry ends there.
                    if (infiniteScrollSwitch.isChecked()) {
                        infiniteScrollSwitch.setChecked(false);
                    }
                }

            }
        });
        // Set directly because updateProState ran earlier in setContent, before this switch had
        // been looked up.
        infiniteScrollSwitch.setProOverlay(!activity.licenseChecker.isPremium());

        selectBadgeView = (BadgedSubtextedBitmap) findViewById(ResourceHelper.getViewId("sbSelectBadge"));
        selectBadgeView.setImageCreation(new BadgedSubtextedBitmap.BitmapProvider() {
            @Override
            public Bitmap getBitmap() {
                return buildBadgeBitmap();
            }
        });
        // Kept in a field so onDetachedFromWindow can unregister the same instance from the shared
        // ResourceHelper.
        ResourceHelper.addChangeListener(badgeListener = new ResourceHelper.ChangeListener() {
            @Override
            public void onChange(String type) {
                // Rebuilds only for the "badge" and "all" change types. Any other type leaves the
                // preview as it is.
                if (type.equals("badge") || type.equals("all")) {
                    Bitmap oldBitmap = badgeBitmap;
                    selectBadgeView.setBitmap(buildBadgeBitmap());
                }
            }
        });

        selectBadgeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BadgeDialogFragment dialog = new BadgeDialogFragment();
                dialog.show(activity.getSupportFragmentManager(), "tag_item_badges");
            }
        });

        selectBadgeView.setProOverlay(!activity.licenseChecker.isPremium());

        showTextsView = (BadgedSubtextedBitmap) findViewById(ResourceHelper.getViewId("sbShowTexts"));
        showTextsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IconTextsDialog dialog = new IconTextsDialog();
                dialog.show(activity.getSupportFragmentManager(), "tag_item_text_show");
            }
        });

        showTextsView.setProOverlay(!activity.licenseChecker.isPremium());

        iconIndicatorsSwitch = (SubtextedSwitch) findViewById(ResourceHelper.getViewId("swIconIndicators"));
        iconIndicatorsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NotificationAccessHelper notificationAccessHelper = new NotificationAccessHelper(getContext());

                // Turning the switch on without notification-listener access puts off saving until
                // the access prompt is answered. On decline or dismiss the switch is unchecked,
                // which re-enters this listener with the switch off and takes the else branch,
                // saving false and disabling indicators.
                if (iconIndicatorsSwitch.isChecked() && !notificationAccessHelper.isListenerEnabled()) {
                    notificationAccessHelper.setListener(new NotificationAccessHelper.Callback() {
                        @Override
                        public void onAccepted() {
                            PrefStore.getInstance(activity).putBoolean("reserv_pref_icon_indicator", iconIndicatorsSwitch.isChecked()).apply();
                            activity.setIconIndicators(iconIndicatorsSwitch.isChecked());
                            // Only the accepted path refreshes icons. The direct else branch just
                            // saves the value and toggles indicators.
                            activity.refreshIcons(true);
                        }

                        @Override
                        public void onDeclined() {
                            iconIndicatorsSwitch.setChecked(false);
                        }

                        @Override
                        public void onDismissed() {
                            iconIndicatorsSwitch.setChecked(false);
                        }
                    });
                    notificationAccessHelper.showIfDisabled();
                } else {
                    PrefStore.getInstance(activity).putBoolean("reserv_pref_icon_indicator", iconIndicatorsSwitch.isChecked()).apply();
                    activity.setIconIndicators(iconIndicatorsSwitch.isChecked());
                }
            }
        });

        settingsContainer = (LinearLayout) findViewById(ResourceHelper.getViewId("llSettingsContainer"));
        // Posted so the width is applied after the current layout pass. maxWidth is cast to int,
        // so a value such as 719.8 becomes 719.
        settingsContainer.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = settingsContainer.getLayoutParams();
                params.width = (int) maxWidth;
                settingsContainer.setLayoutParams(params);
            }

        });

        restartGuideButton = (Button) findViewById(ResourceHelper.getViewId("btRestartGuide"));
        restartGuideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                ConfirmDialog confirmDialog = new ConfirmDialog();
                confirmDialog.setMessageRes(ResourceHelper.getStringId("restart_guide_dialog_body"));
                confirmDialog.setTitleRes(ResourceHelper.getStringId("restart_guide_dialog_head"));
                confirmDialog.setNegativeText(ResourceHelper.getStringId("dialog_cancel"));
                confirmDialog.setPositiveText(ResourceHelper.getStringId("dialog_ok"));

                confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All four guide-disabled flags are reset before the restart, so every
                        // guide stage shows again on the next launch.
                        PrefStore.getInstance(activity).putBoolean("pref_disable_guide", false).apply();
                        PrefStore.getInstance(activity).putBoolean("pref_disable_guide1", false).apply();
                        PrefStore.getInstance(activity).putBoolean("pref_disable_guide2", false).apply();
                        PrefStore.getInstance(activity).putBoolean("pref_disable_guide3", false).apply();
                        activity.restartApp();
                    }
                });

                confirmDialog.show(activity.getFragmentManager(), "tag_confirm_dialog");
            }
        });

        restartButton = (Button) findViewById(ResourceHelper.getViewId("btRestart"));
        restartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.restartApp();
            }
        });

        selectLauncherLayout = (LinearLayout) findViewById(ResourceHelper.getViewId("llSelectLauncher"));
        selectLauncherLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                PackageManager pm = activity.getPackageManager();
                // Resolves the current default home activity with the same home intent that is
                // launched below.
                ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
                // Nothing happens when the default home already belongs to this package.
                if (!resolveInfo.activityInfo.packageName.equals("com.belnevo.launcher")) {
                    // When the resolved activity is the system resolver, no default is set and
                    // launching the home intent already shows the chooser, so the component swap
                    // is skipped.
                    if (!resolveInfo.activityInfo.name.equals("com.android.internal.app.ResolverActivity")) {
                        // Swap the enabled launcher component so the system asks for the default home app again
                        pm.clearPackagePreferredActivities("com.belnevo.launcher");
                        ComponentName componentName1 = new ComponentName("com.belnevo.launcher", "com.belnevo.launcher.MainActivity");
                        ComponentName componentName2 = new ComponentName("com.belnevo.launcher", "com.belnevo.launcher.LauncherAlias1");
                        // Flips the main activity's enabled state. If it is currently disabled,
                        // the new state is enabled, otherwise disabled.
                        int state = (pm.getComponentEnabledSetting(componentName1) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                        pm.setComponentEnabledSetting(componentName1, state, PackageManager.DONT_KILL_APP);
                        // With the platform constants ENABLED = 1 and DISABLED = 2, 3 - state is
                        // always the opposite state. For example, state 1 gives the alias 2, so
                        // exactly one of the two components is enabled.
                        pm.setComponentEnabledSetting(componentName2, 3 - state, PackageManager.DONT_KILL_APP);

                    }
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        });

        // Loads every control from stored values once all views are bound and their listeners are
        // set.
        refreshSettings();
    }

    private Bitmap buildBadgeBitmap() {
        // Recolours only when the drawable is a BitmapDrawable, mapping sourceColor to toneColor.
        // Otherwise the previously built bitmap is returned, which is null if none has been built
        // yet.
        Drawable drawable = ResourceHelper.getDrawable2("notif_badge");
        if (drawable instanceof BitmapDrawable) {
            Logger.log("UpdateBadge", "Badge drawable is BitmapDrawable");
            int toneColor = ResourceHelper.getColor2("badge_toning_color");
            int sourceColor = ResourceHelper.getColor2("badge_source_color");
            badgeBitmap = GraphicsUtils.recolorBitmap(((BitmapDrawable) drawable).getBitmap(), sourceColor, toneColor);
            Logger.log("UpdateBadge", "Successfully toned drawable");
        } else {
            Logger.log("UpdateBadge", "Badge drawable is not BitmapDrawable");
        }
        return badgeBitmap;
    }

    /**
     * Touch state shared across handleTouch calls. touchActive means ACTION_DOWN landed on a
     * control. scrolled is set by scrollList. lastTouchedView is the control that last received a
     * forwarded tap.
     */
    boolean touchActive = false;
    boolean scrolled = false;
    View lastTouchedView = null;

    // Touches are handled by the drawer itself; taps that end on a control are forwarded to it
    @Override
    protected boolean handleTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with scrolled cleared, so a scroll from the previous gesture
            // cannot cancel this one.
            scrolled = false;
            if (isTouchInside(event, blurSwitch)
                    || isTouchInside(event, springSwitch)
                    || isTouchInside(event, pageIndicatorSwitch)
                    || isTouchInside(event, autoRemoveFoldersSwitch)
                    || isTouchInside(event, animateFolderSwitch)
                    || isTouchInside(event, folderColorSwitch)
                    || isTouchInside(event, infiniteScrollSwitch)
                    || isTouchInside(event, iconIndicatorsSwitch)
                    || isTouchInside(event, selectBadgeView)
                    || isTouchInside(event, showTextsView)
                    || isTouchInside(event, desktopArrowsSwitch)
                    || isTouchInside(event, showTableAddSwitch)
                    || isTouchInside(event, siteText)
                    || isTouchInside(event, toucherText)
                    || isTouchInside(event, musixText)
                    || isTouchInside(event, buyButtonsContainer)
                    || isTouchInside(event, selectLauncherLayout)
                    || isTouchInside(event, appIcon)
                    || isTouchInside(event, restartGuideButton)
                    || isTouchInside(event, restartButton)) {
                touchActive = true;
            }
        } else if (touchActive) {
            // Any resize or list scroll during the gesture disarms it, so a drag that started on a
            // control never toggles that control.
            if (isResized() || scrolled)
                touchActive = false;
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                touchActive = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Every control under the finger gets the tap and becomes lastTouchedView.
                    // Overlapping controls would each receive it in this listed order.
                    tapIfHit(event, blurSwitch);
                    tapIfHit(event, springSwitch);
                    tapIfHit(event, pageIndicatorSwitch);
                    tapIfHit(event, autoRemoveFoldersSwitch);
                    tapIfHit(event, animateFolderSwitch);
                    tapIfHit(event, folderColorSwitch);
                    tapIfHit(event, infiniteScrollSwitch);
                    tapIfHit(event, iconIndicatorsSwitch);
                    tapIfHit(event, selectBadgeView);
                    tapIfHit(event, showTextsView);
                    tapIfHit(event, desktopArrowsSwitch);
                    tapIfHit(event, showTableAddSwitch);
                    tapIfHit(event, buyButtonsContainer);
                    tapIfHit(event, restartButton);
                    tapIfHit(event, restartGuideButton);
                    tapIfHit(event, selectLauncherLayout);
                    tapIfHit(event, appIcon);
                    // Tries the market scheme first. If no activity handles it, the store's web
                    // page is opened instead.
                    tapAndRun(event, musixText, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.belnevo.musix")));
                            } catch (ActivityNotFoundException e) {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.belnevo.musix")));
                            }
                        }
                    });
                    tapAndRun(event, toucherText, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.belnevo.toucher")));
                            } catch (ActivityNotFoundException e) {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.belnevo.toucher")));
                            }
                        }
                    });
                    tapAndRun(event, siteText, new Runnable() {
                        @Override
                        public void run() {
                            // Opens the site URL with no fallback.
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.launcher-vendor.example")));
                        }
                    });
                }
            }
        }
        return super.handleTouch(v, event);
    }

    // Sends a synthetic down/up pair to the view at the event's position
    private void simulateTap(View view, MotionEvent event) {
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        // Converts raw screen coordinates to view-local ones. For example, raw (300, 820) on a
        // view at screen (40, 800) becomes (260, 20).
        int x = (int)((event.getRawX() - loc[0]));
        int y = (int)((event.getRawY() - loc[1]));
        // The ACTION_DOWN is stamped 100 ms before the ACTION_UP, so the pair reaches the view as
        // one short press at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis() - 100, System.currentTimeMillis() - 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tapAndRun(MotionEvent event, View view, Runnable runnable) {
        if (isTouchInside(event, view)) {
            runnable.run();
        }
    }

    private void tapIfHit(MotionEvent event, View view) {
        if (isTouchInside(event, view)) {
            simulateTap(view, event);
            // Recorded so listeners fired by the synthetic tap can tell it came from a user touch.
            lastTouchedView = view;

        }
    }

    private boolean isTouchInside(MotionEvent event, View view) {
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        // Strict comparisons exclude the border. For a view at screen x 40 with width 200, raw x
        // of exactly 40 or 240 counts as outside, while 40.5 counts as inside.
        if (event.getRawY() > loc[1] && event.getRawY() < loc[1] + view.getHeight() &&
                event.getRawX() > loc[0] && event.getRawX() < loc[0] + view.getWidth()) {
            return true;
        }
        return false;
    }

    @Override
    public void scrollList(int offset) {
        super.scrollList(offset);
        // A zero offset leaves scrolled unchanged. Any non-zero offset cancels the pending tap
        // until the next ACTION_DOWN.
        if (offset != 0) {
            scrolled = true;
        }
    }

    @Override
    protected void onDrawerOpened() {
        // Editor mode 0 is treated as the normal desktop. Any other value applies the settings
        // preset to the table preset view. The choice is stored in tableEditorMode so
        // onDrawerClosed can restore the matching preset.
        if (activity.getWorkTable().getEditorMode() == 0) {
            tableEditorMode = false;
            if (activity.isMainViewActive()) {
                activity.getMainPresetView().setPresetSettings(getContext());
                activity.getMainPresetView().invalidate();
            } else {
                activity.getTablePresetView().setPresetSettings(getContext());
                activity.getTablePresetView().invalidate();
            }
        } else {
            tableEditorMode = true;
            activity.getTablePresetView().setPresetSettings(getContext());
            activity.getTablePresetView().invalidate();
        }
    }

    /**
     * Written only by onDrawerOpened, so onDrawerClosed restores presets by the mode captured at
     * open time, not the mode current at close.
     */
    private boolean tableEditorMode = false;
    @Override
    protected void onDrawerClosed() {
        if (!tableEditorMode) {
            // Outside editor mode, the main preset goes back to the apps preset if the apps drawer
            // is open, and to the common preset otherwise.
            if (activity.isAppsDrawerOpen())
                activity.getMainPresetView().setPresetApps(getContext());
            else
                activity.getMainPresetView().setPresetCommon(getContext());
            activity.getMainPresetView().invalidate();
        } else {
            activity.getTablePresetView().setPresetTableEditor(getContext());
            activity.getTablePresetView().invalidate();
        }
    }

    @Override
    public void animateClose(final Runnable runnable,boolean immediate) {
        // Wraps the callback so a null runnable can be passed without a check at the call site.
        super.animateClose(new Runnable() {
            @Override
            public void run() {
                if (runnable != null)
                    runnable.run();
            }
        }, immediate);
    }

    /**
     * The drawer leaves the window only with its activity, so the shared helper lets go of it.
     */
    @Override
    protected void onDetachedFromWindow() {
        ResourceHelper.removeChangeListener(badgeListener);
        super.onDetachedFromWindow();
    }

    public void refreshSettings() {
        // Cleared first so the setChecked calls below are never taken for a user tap by the
        // infinite-scroll listener.
        lastTouchedView = null;
        if (blurSwitch != null) {
            blurSwitch.setChecked(activity.isBlurEnabled());
            blurSwitch.jumpDrawablesToCurrentState();
        }

        if (springSwitch != null) {
            // Read from the shared spring tension, not from the saved preference, so the switch
            // mirrors what is actually applied.
            springSwitch.setChecked(LauncherDefaults.springTension != 0f);
            springSwitch.jumpDrawablesToCurrentState();
        }

        if (showTableAddSwitch != null) {
            showTableAddSwitch.setChecked(PrefStore.getInstance(activity).getBoolean("pref_show_table_add", true));
            showTableAddSwitch.jumpDrawablesToCurrentState();
        }

        if (pageIndicatorSwitch != null) {
            pageIndicatorSwitch.setChecked(PrefStore.getInstance(activity).getBoolean("pref_enable_table_indicator", true));
            pageIndicatorSwitch.jumpDrawablesToCurrentState();
        }

        if (autoRemoveFoldersSwitch != null) {
            autoRemoveFoldersSwitch.setChecked(PrefStore.getInstance(activity).getBoolean("pref_autoremove_folders", true));
            autoRemoveFoldersSwitch.jumpDrawablesToCurrentState();
        }

        if (animateFolderSwitch != null) {
            animateFolderSwitch.setChecked(PrefStore.getInstance(activity).getBoolean("pref_anim_folder_open", true));
            animateFolderSwitch.jumpDrawablesToCurrentState();
        }

        if (folderColorSwitch != null) {
            // setChecked fires the listener only when the state changes, so the subtext is set
            // here as well for the case where the stored value equals the current state.
            folderColorSwitch.setChecked(PrefStore.getInstance(activity).getBoolean("pref_folder_color_light", true));
            folderColorSwitch.jumpDrawablesToCurrentState();
            if (folderColorSwitch.isChecked()) {
                folderColorSwitch.setSubText(getContext().getString(ResourceHelper.getStringId("settings_animate_color_sub_light")));
            } else {
                folderColorSwitch.setSubText(getContext().getString(ResourceHelper.getStringId("settings_animate_color_sub_dark")));
            }
        }

        if (desktopArrowsSwitch != null) {
            desktopArrowsSwitch.setChecked(PrefStore.getInstance(activity).getBoolean("pref_enable_desktop_arrows", true));
            desktopArrowsSwitch.jumpDrawablesToCurrentState();
        }

        if (infiniteScrollSwitch != null) {
            // Defaults to true. For a non-premium user the listener then unchecks it, so such
            // users always see it off after a refresh.
            infiniteScrollSwitch.setChecked(PrefStore.getInstance(activity).getBoolean("reserv_pref_infinite_scroll", true));
            infiniteScrollSwitch.jumpDrawablesToCurrentState();
        }

        if (iconIndicatorsSwitch != null) {
            NotificationAccessHelper notificationAccessHelper = new NotificationAccessHelper(getContext());
            // Shown on only when listener access is granted and the saved flag, default false, is
            // true.
            iconIndicatorsSwitch.setChecked(notificationAccessHelper.isListenerEnabled() && PrefStore.getInstance(activity).getBoolean("reserv_pref_icon_indicator", false));
            iconIndicatorsSwitch.jumpDrawablesToCurrentState();
        }

        updateLauncherLabel();
    }

    public void updateLauncherLabel() {
        if (currentLauncherText != null) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            // Shows the label of whichever activity currently resolves as the default home.
            String label = activity.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY).loadLabel(activity.getPackageManager()).toString();
            currentLauncherText.setText(label);
        }
    }

    /**
     * Refreshes the controls before the open animation, so they show current values from the
     * first frame. A null callback is allowed. (No snap here: SwipeDrawer's snap calls animateOpen.)
     */
    @Override
    public void animateOpen(final Runnable runnable, boolean immediate, Interpolator interpolator) {
        refreshSettings();
        super.animateOpen(new Runnable() {
            @Override
            public void run() {
                if (runnable != null)
                    runnable.run();
            }
        }, immediate, interpolator);
    }

    @Override
    protected void dispatchFraction(float fraction) {
        // Fractions are not forwarded only while the apps drawer is open at its full width. For
        // example, with a maximum of 600, a width of 600 suppresses them, while 450 lets them
        // through.
        if (!activity.isAppsDrawerOpen() || activity.getAppsDrawer().getDrawerWidth() != activity.getAppsDrawer().getMaxWidth())
            super.dispatchFraction(fraction);
    }

    @Override
    public void setDrawerWidth(int width) {
        super.setDrawerWidth(width);
    }

    @Override
    protected void updateLayoutSize() {
        // Sizes the base layout first. The fragment container is then widened to maxWidth, once
        // setContent has found it.
        super.updateLayoutSize();
        if (fragmentContainer != null) {
            ViewGroup.LayoutParams params = fragmentContainer.getLayoutParams();
            params.width = (int) maxWidth;
            fragmentContainer.setLayoutParams(params);
        }
    }

}

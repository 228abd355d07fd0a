/*
 * Runs the launcher's first-use tutorial overlays through the Spotlight library. A singleton is
 * built from the main activity and measures the display once. showGuide then chooses one of three
 * tours, each blocked by a global preference flag and by a flag of its own. Each tour builds
 * targets from paired string arrays, places shapes computed from screen size or from on-screen
 * views, and attaches a tip view from createGuideView whose buttons call into the shared spotlight
 * field. That field and guideActive are set while a tour is built and started; the listener's b()
 * callback clears them after writing the tour's flag, so showGuide skips that tour later. init
 * must run before getInstance.
 */
package com.belnevo.launcher.guide;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.item.InfoAppItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.prefs.PrefStore;
import com.takusemba.spotlight.b.b;
import com.takusemba.spotlight.b.c;
import com.takusemba.spotlight.e;

import java.util.ArrayList;
import java.util.HashMap;

import static com.belnevo.launcher.ResourceHelper.getArrayId;
import static com.belnevo.launcher.ResourceHelper.getColorId;
import static com.belnevo.launcher.ResourceHelper.getDimenId;
import static com.belnevo.launcher.ResourceHelper.getLayoutId;
import static com.belnevo.launcher.ResourceHelper.getStringId;
import static com.belnevo.launcher.ResourceHelper.getViewId;

public class GuideManager {
    /**
     * Spotlight built by the latest show*Guide call. It is null before any tour and again once the
     * listener's b() clears it, which is why the button handlers and dismiss test it for null.
     */
    private com.takusemba.spotlight.e spotlight = null;
    /**
     * Set in the listener's a() callback and cleared in its b() callback. While it is true,
     * showGuide returns at once, so two tours never overlap.
     */
    private boolean guideActive = false;

    private float sidebarWidth = 0;
    /**
     * Navigation bar height, used as the tip layout's bottom padding. The preview tour's padding
     * animation also starts from this value.
     */
    private float bottomPadding = 0;
    private float topMargin = 0;
    /**
     * Display size in pixels, measured once in the constructor. The main tour's shapes scale from
     * these values, so they only change if init builds a new instance.
     */
    private float screenHeight = 0;
    private float screenWidth = 0;

    private MainActivity activity;

    private GuideManager(MainActivity activity) {
        this.activity = activity;

        sidebarWidth = activity.getResources().getDimension(getDimenId("sidebar_width"));
        bottomPadding = LauncherDefaults.navBarHeight;
        topMargin = LauncherDefaults.translucentStatusBarHeight;
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    public boolean isRunning() {
        return guideActive;
    }

    private static GuideManager instance = null;
    /**
     * Replaces any earlier instance on each call, so later getInstance calls see the fields and
     * activity of the latest call.
     */
    public static void init(MainActivity activity) {
        instance = new GuideManager(activity);
    }

    public static GuideManager getInstance() {
        // Throws a bare RuntimeException when init has not run yet, so there is no silent null.
        if (instance == null) {
            throw new RuntimeException();
        } else {
            return instance;
        }
    }

    /**
     * Style codes accepted by showGuide; the preview tour is chosen by the literal value 3.
     */
    private static final int GUIDE_STYLE_MAIN = 1;
    private static final int GUIDE_STYLE_APP_MENU = 2;

    public void showGuide(int style) {
        // The global flag is checked first, then the style's own flag. Any style other than 1, 2
        // or 3 falls through the switch and shows nothing.
        if (guideActive || PrefStore.getInstance(activity).getBoolean("pref_disable_guide", false)) {
            return;
        }

        switch (style) {
            case GUIDE_STYLE_MAIN:
                if (!PrefStore.getInstance(activity).getBoolean("pref_disable_guide1", false)) {
                    showMainGuide();
                }
                break;
            case GUIDE_STYLE_APP_MENU:
                if (!PrefStore.getInstance(activity).getBoolean("pref_disable_guide2", false)) {
                    showAppMenuGuide();
                }
                break;
            case 3:
                if (!PrefStore.getInstance(activity).getBoolean("pref_disable_guide3", false)) {
                    showPreviewGuide();
                }
                break;
        }
    }

    /**
     * Inflates one tip panel. A positive guideNr and guideCount show a step counter; any other
     * values hide it and turn the next button into the OK button.
     */
    private View createGuideView(String tvHeader, String tvData, int guideNr, int guideCount) {
        LayoutInflater li = LayoutInflater.from(activity);
        View v = li.inflate(getLayoutId("guide_control"), null);
        RelativeLayout main = (RelativeLayout) v.findViewById(getViewId("rlMain"));
        // Bottom padding lifts the panel contents above the navigation bar.
        main.setPadding(0, 0, 0, (int) bottomPadding);
        TextView count = (TextView) v.findViewById(getViewId("tvCounter"));
        // For example, guideNr 2 with guideCount 4 shows "2/4", while -1, -1 removes the counter
        // from the layout.
        if (guideNr > 0 && guideCount > 0) {
            String idx = String.format("%d/%d", guideNr, guideCount);
            count.setText(idx);
        } else {
            count.setVisibility(View.GONE);
        }
        TextView header = (TextView) v.findViewById(getViewId("tvHeader"));
        header.setText(tvHeader);
        TextView data = (TextView) v.findViewById(getViewId("tvData"));
        data.setText(tvData);
        CheckBox showTips = (CheckBox) v.findViewById(getViewId("cbShowTips"));
        Button btClose = (Button) v.findViewById(getViewId("btClose"));
        Button btNext = (Button) v.findViewById(getViewId("btNext"));
        // The OK label appears on the last counted step, for example 4 of 4, or on an uncounted
        // panel. Other steps keep the layout's default label.
        if (guideNr <= 0 || guideCount <= 0 || guideNr == guideCount) {
            btNext.setText(getStringId("guide_ok_button"));
        }
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field when clicked, not when the panel is built, so it acts on
                // whichever spotlight is current. It does nothing after the tour has cleared the
                // field.
                if (spotlight != null) {
                    spotlight.c();
                }
            }
        });
        btClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Unchecking the box sets the global flag, which suppresses every later tour, not
                // just this one. A checked box writes nothing.
                if (!showTips.isChecked()) {
                    PrefStore.getInstance(activity).putBoolean("pref_disable_guide", true).apply();
                }
                if (spotlight != null) {
                    spotlight.d();
                }
            }
        });
        return v;
    }

    /**
     * Four-step tour over the home screen. Indexes 0 to 3 are read from both arrays, so each array
     * needs at least four entries or an ArrayIndexOutOfBoundsException is thrown.
     */
    private void showMainGuide() {
        String[] guideHeader = activity.getResources().getStringArray(getArrayId("guide_header_table_main"));
        String[] guideData = activity.getResources().getStringArray(getArrayId("guide_content_table_main"));
        // The counter total is the shorter array's length; for example, 5 headers and 4 texts give
        // "n/4".
        int guideCount = Math.min(guideHeader.length, guideData.length);

        // The first target sits at 70% of the width; on a 1080 pixel wide screen that is x = 756.
        // Its y is the vertical middle shifted by the status bar height minus 19 dp.
        com.takusemba.spotlight.b.b step1 =new b.a(activity)
                .a(screenWidth - screenWidth * 0.3f, screenHeight / 2.0f + LauncherDefaults.statusBarHeight -
                        GraphicsUtils.dpToPx(19.0f, activity))
                .a(new SwipeGuide(activity, screenWidth * 0.6f, screenWidth * 0.1f,
                        screenWidth * 0.05f, Color.WHITE, 3, null))
                .a(createGuideView(guideHeader[0], guideData[0], 1, guideCount))
                .a(new com.takusemba.spotlight.d() {
                // Each overload that takes the library's target type casts it and hands it to the
                // typed overload of the other letter. Here both typed overloads are empty.
                @Override
                public void a(com.takusemba.spotlight.b.d target) {
                    b((b)target);
                }

                @Override
                public void b(com.takusemba.spotlight.b.d target) {
                    a((b)target);
                }

                public void a(b target) { }

                public void b(b target) { }
            })
            .d();
        com.takusemba.spotlight.b.b step2 =new b.a(activity)
                .a(screenWidth / 2.0f, screenHeight / 2.0f)
                .a(new SwipeGuide(activity, screenWidth * 0.1f, screenHeight * 0.4f,
                        screenWidth * 0.05f, Color.WHITE, 1, null))
                .a(createGuideView(guideHeader[1], guideData[1], 2, guideCount))
                .a(new com.takusemba.spotlight.d() {
                    @Override
                    public void a(com.takusemba.spotlight.b.d target) {
                        b((b)target);
                    }

                    @Override
                    public void b(com.takusemba.spotlight.b.d target) {
                        a((b)target);
                    }

                    public void a(b target) { }

                    public void b(b target) { }
                })
                .d();
        // Same centre and sizes as the second step, but uses the rotated swipe effect at 45
        // degrees.
        com.takusemba.spotlight.b.b step3 =new b.a(activity)
                .a(screenWidth / 2.0f, screenHeight / 2.0f)
                .a(new RotatedSwipeGuide(activity, screenWidth * 0.1f, screenHeight * 0.4f,
                        screenWidth * 0.05f, 45.0f, Color.WHITE, 0, null))
                .a(createGuideView(guideHeader[2], guideData[2], 3, guideCount))
                .a(new com.takusemba.spotlight.d() {
                    @Override
                    public void a(com.takusemba.spotlight.b.d target) {
                        b((b)target);
                    }

                    @Override
                    public void b(com.takusemba.spotlight.b.d target) {
                        a((b)target);
                    }

                    public void a(b target) { }

                    public void b(b target) { }
                })
                .d();
        com.takusemba.spotlight.b.b step4 =new b.a(activity)
                .a(screenWidth / 2.0f, screenHeight / 2.0f)
                .a(new SwipeGuide(activity, screenWidth * 0.1f, screenHeight * 0.4f,
                        screenWidth * 0.05f, Color.WHITE, 2, null))
                .a(createGuideView(guideHeader[3], guideData[3], 4, guideCount))
                .a(new com.takusemba.spotlight.d() {
                    @Override
                    public void a(com.takusemba.spotlight.b.d target) {
                        b((b)target);
                    }

                    @Override
                    public void b(com.takusemba.spotlight.b.d target) {
                        a((b)target);
                    }

                    public void a(b target) { }

                    public void b(b target) { }
                })
                .d();

        // Shared settings: background colour from resources, a 500 ms duration and a decelerating
        // interpolator, applied to the four steps in order.
        spotlight = e.a(activity)
                .a(getColorId("guide_background_color"))
                .a(500L)
                .a(new DecelerateInterpolator(2f))
                .a(new com.takusemba.spotlight.b.b[] {
                    step1,
                    step2,
                    step3,
                    step4
                })
                .a(false)
                .a(new com.takusemba.spotlight.c() {
                    @Override
                    public void a() {
                        // Marks the guide as running, which blocks further showGuide calls until
                        // b() runs.
                        guideActive = true;
                    }

                    @Override
                    public void b() {
                        // The per-tour flag is written before the fields are reset, so this tour
                        // will not be offered again once b() has run.
                        PrefStore.getInstance(activity).putBoolean("pref_disable_guide1", true).apply();
                        guideActive = false;
                        spotlight = null;
                    }
                });
        // The effects receive the view from e.a() only after b() has been called on the spotlight.
        // Each step's c() is cast to the effect class that was passed for that step.
        spotlight.b();
        ((SwipeGuide)step1.c()).setTargetView(e.a());
        ((SwipeGuide)step2.c()).setTargetView(e.a());
        ((RotatedSwipeGuide)step3.c()).setTargetView(e.a());
        ((SwipeGuide)step4.c()).setTargetView(e.a());
    }

    /**
     * One-step tour pointing at an icon in the app drawer. Its panel is built with -1, -1, so
     * there is no counter and the button reads OK.
     */
    private void showAppMenuGuide() {
        String[] guideHeader = activity.getResources().getStringArray(getArrayId("guide_header_app_menu"));
        String[] guideData = activity.getResources().getStringArray(getArrayId("guide_content_app_menu"));
        int guideCount = Math.min(guideHeader.length, guideData.length);

        Rect rect;
        // Any exception while picking the icon ends the method quietly. No tour starts and no flag
        // is written, so a later call can try again.
        try {
            rect = activity.getAppDrawer().getRandomIcon();
        } catch (Exception ignored) {
            return;
        }

        // The effect size is half the icon's diagonal, and its second size is 30% of that. For a
        // 100 by 100 icon, the diagonal is about 141.4, giving 70.7 and 21.2.
        com.takusemba.spotlight.b.b step1 =new b.a(activity)
                .a(rect.centerX(), rect.centerY())
                .a(new FingerSwipeEffect(activity, (float) (Math.sqrt(Math.pow(rect.width(), 2) + Math.pow(rect.height(), 2))
                        * 0.5), (float) (Math.sqrt(Math.pow(rect.width(), 2) + Math.pow(rect.height(), 2)) * 0.5)
                        * 0.3f, Color.WHITE, null, false))
                .a(createGuideView(guideHeader[0], guideData[0], -1,-1))
                .a(new com.takusemba.spotlight.d() {
                    @Override
                    public void a(com.takusemba.spotlight.b.d target) {
                        b((b)target);
                    }

                    @Override
                    public void b(com.takusemba.spotlight.b.d target) {
                        a((b)target);
                    }

                    public void a(b target) { }

                    public void b(b target) { }
                })
                .d();

        // Same visual settings as the main tour, but with only the single step.
        spotlight = e.a(activity)
                .a(getColorId("guide_background_color"))
                .a(500L)
                .a(new DecelerateInterpolator(2f))
                .a(new com.takusemba.spotlight.b.b[] {
                        step1
                })
                .a(false)
                .a(new com.takusemba.spotlight.c() {
                    @Override
                    public void a() {
                        guideActive = true;
                    }

                    @Override
                    public void b() {
                        PrefStore.getInstance(activity).putBoolean("pref_disable_guide2", true).apply();
                        guideActive = false;
                        spotlight = null;
                    }
                });
        spotlight.b();
        ((FingerSwipeEffect)step1.c()).setView(e.a());
    }

    /**
     * Four-step preview tour. The counter total is fixed at 4 rather than taken from the array
     * lengths, and entries 0 to 2 of each array are read.
     */
    private void showPreviewGuide() {
        String[] guideHeader = activity.getResources().getStringArray(getArrayId("guide_header_preview"));
        String[] guideData = activity.getResources().getStringArray(getArrayId("guide_content_preview"));
        int guideCount = Math.min(guideHeader.length, guideData.length);

        // Centred on the LauncherDefaults screen size rather than the size measured in the
        // constructor.
        com.takusemba.spotlight.b.b step1 = new b.a(activity)
                .a(LauncherDefaults.screenWidth / 2.0f, LauncherDefaults.screenHeight / 2.0f)
                .a(new ScreenFillGuide())
                .a(createGuideView(guideHeader[0], guideData[0], 1, 4))
                .a(new com.takusemba.spotlight.d() {
                    @Override
                    public void a(com.takusemba.spotlight.b.d target) {
                        b((b)target);
                    }

                    @Override
                    public void b(com.takusemba.spotlight.b.d target) {
                        a((b)target);
                    }

                    public void a(b target) {

                    }

                    // Reached through a(target) above. It swaps the spotlight's 0 ms duration and
                    // transparent colour for 500 ms and the guide background colour.
                    public void b(b target) {
                        spotlight.a(500L);
                        spotlight.a(getColorId("guide_background_color"));
                    }
                })
                .d();

        // The finger effect size is 40% of the smaller screen side; on a 1080 by 1920 screen that
        // is 432 pixels. The second size is 4% of the measured width.
        com.takusemba.spotlight.b.b step2 = new b.a(activity)
                .a(LauncherDefaults.screenWidth / 2.0f, LauncherDefaults.screenHeight / 2.0f)
                .a(new FingerSwipeEffect(activity, (float) Math.min(LauncherDefaults.screenWidth, LauncherDefaults.screenHeight) * 0.40f,
                        screenWidth * 0.04f, Color.WHITE, null, true))
                .a(createGuideView(guideHeader[1], guideData[1], 2, 4))
                .a(new com.takusemba.spotlight.d() {
                    @Override
                    public void a(com.takusemba.spotlight.b.d target) {
                        b((b)target);
                    }

                    @Override
                    public void b(com.takusemba.spotlight.b.d target) {
                        a((b)target);
                    }

                    public void a(b target) {

                    }

                    public void b(b target) {
                    }
                })
                .d();

        // Margin in pixels added around the editor button so the highlight does not touch its
        // edges.
        float offset = GraphicsUtils.dpToPx(10.0f, activity);
        View editButton = activity.getItemFieldEditor().getEditorButton();
        Point pt = new Point(0, 0);
        // Converts the button's origin to screen coordinates, which are the coordinates the
        // highlight rectangle is built in.
        pt = GraphicsUtils.toScreenPoint(editButton, pt);
        // For example, with the origin at (100, 200), a 20 pixel offset and an 80 by 40 button,
        // the rectangle is (80, 180, 200, 260), which is 120 wide and 80 tall.
        final Rect highlightRect = new Rect((int) (pt.x - offset), (int) (pt.y - offset),
                (int) (pt.x + editButton.getWidth() + offset), (int) (pt.y + editButton.getHeight() + offset));
        final View tipView = createGuideView(guideHeader[2], guideData[2], 3, 4);
        // Posting places the padding animation on the view's message queue instead of starting it
        // during construction.
        tipView.post(new Runnable() {
            @Override
            public void run() {
                final RelativeLayout layout = (RelativeLayout) tipView.findViewById(ResourceHelper.getViewId("rlMain"));
                final ValueAnimator animator = ObjectAnimator.ofFloat(0.0f, 1.0f);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator anim) {
                        // Ignores updates from any animator other than the one created here.
                        if (animator != anim) {
                            return;
                        }

                        float value = (float) anim.getAnimatedValue();
                        // Padding grows from bottomPadding to bottomPadding plus 1.5 times the
                        // highlight height. For example, with 48 and 80 it ends at 168, raising
                        // the panel clear of the highlighted button.
                        layout.setPadding(0, 0, 0, (int) (bottomPadding + highlightRect.height() * 1.5 * value));
                        layout.invalidate();
                    }
                });
                animator.start();
            }
        });

        // The corner radius is half the rectangle's height, giving a pill shape around the editor
        // button.
        b step3 = new b.a(activity)
                .a(highlightRect.centerX(), highlightRect.centerY())
                .a(new RoundRectEffect(highlightRect.width(), highlightRect.height(), highlightRect.height() / 2))
                .a(tipView)
                .a(new com.takusemba.spotlight.d() {
                    @Override
                    public void a(com.takusemba.spotlight.b.d target) {
                        b((b)target);
                    }

                    @Override
                    public void b(com.takusemba.spotlight.b.d target) {
                        a((b)target);
                    }

                    public void a(b target) {
                    }

                    public void b(b target) {
                        spotlight.a(true);
                    }
                })
                .d();

        // display all edit items
        String[] edit_operations = activity.getResources().getStringArray(getArrayId("guide_editor_operations"));
        // Headers are matched by index to operations, so this array must be at least as long as
        // guide_editor_operations.
        String[] edit_headers = activity.getResources().getStringArray(getArrayId("guide_editor_headers"));
        // The edit bar's position is added to each item's local bounds to place the bubbles in
        // screen coordinates.
        int editItemX = activity.getEditBar().getViewX();
        int editItemY = activity.getEditBar().getViewY();
        ArrayList<ScaledItem> items = new ArrayList<>(activity.getEditBar().getItemList().values());
        HashMap<String, Rect> dictionary = new HashMap<>();
        // Only InfoAppItem entries whose label equals an operation are kept, and the first
        // matching operation wins. Two items that map to the same header leave only the last one
        // in the map.
        for (ScaledItem item : items) {
            if (item instanceof InfoAppItem) {
                for (int i = 0; i < edit_operations.length; i++) {
                    if (!edit_operations[i].equals(((InfoAppItem) item).getLabel())) {
                        continue;
                    }
                    // For example, an item at left 10, top 5, 50 by 50, in a bar at (0, 1700),
                    // gives Rect(10, 1705, 60, 1755).
                    dictionary.put(edit_headers[i],
                            new Rect((int) item.getLeft() + editItemX, (int) item.getTop() + editItemY,
                                    (int) (item.getLeft() + item.getWidth() + editItemX),
                                    (int) (item.getTop() + item.getHeight() + editItemY)));
                    break;
                }
            }
        }

        // Built with the second builder type and given no position; the text bubble effect takes
        // all the rectangles collected above.
        c step4 = new c.a(activity).a(new TextBubbleEffect(activity, dictionary)).a(new com.takusemba.spotlight.d() {
            @Override
            public void a(com.takusemba.spotlight.b.d target) {
                b((c)target);
            }

            @Override
            public void b(com.takusemba.spotlight.b.d target) {
                a((c)target);
            }

            public void a(c target) {
            }

            public void b(c target) {
            }
        }).d();

        // Starts with a transparent colour and 0 ms; the first step's callback switches these to
        // the guide's usual values later.
        spotlight = com.takusemba.spotlight.e.a(activity)
                .a(getColorId("transparent"))
                .a(0L)
                .a(new DecelerateInterpolator(2f))
                .a(new com.takusemba.spotlight.b.d[] { step1, step2, step3, step4 })
                .a(false)
                .a(new com.takusemba.spotlight.c() {
                    @Override
                    public void a() {
                        guideActive = true;
                    }

                    @Override
                    public void b() {
                        // Writes the preview tour's own flag, then clears the shared state just as
                        // the other tours do.
                        PrefStore.getInstance(activity).putBoolean("pref_disable_guide3", true).apply();
                        guideActive = false;
                        spotlight = null;
                    }
                });

        // Only the second step's effect receives the view from e.a(), and it happens after b() is
        // called on the spotlight.
        spotlight.b();
        ((FingerSwipeEffect)step2.c()).setView(e.a());
    }

    /**
     * Calls d() on the current spotlight if one exists; with no tour running it does nothing.
     */
    public void dismiss() {
        if (spotlight != null) {
            spotlight.d();
        }
    }
}

/*
 * Draws a vertical column of letter views as an alphabetic fast scroller beside the drawer,
 * keeping its own scroll position in scrollY and applying it with setScrollY(scrollY +
 * scrollOffset). setHeight must run before letters are built or measured, because getLetterHeight
 * divides that height among the letters. onTouch maps finger movement to scrollY, reports the
 * letter under the finger through IndexListener.onIndexChanged, and animates highlightAmount from
 * 0 to 1. That animation widens the background image and draws letters near the finger outward. On
 * up or cancel, setSelectedPos animates back to 0, restores the resting layout and calls
 * onSelectionReleased.
 */
package com.belnevo.launcher.drawer;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;

import java.util.ArrayList;

public class FastScroller extends LinearLayout {

    /**
     * Resting text size, reapplied to every letter when a touch is released.
     */
    private float textSize = getResources().getDimension(ResourceHelper.getDimenId("drawer_fast_text_size"));
    private float minWidth = GraphicsUtils.dpToPx(14, getContext());
    /**
     * Finger-to-letter distance that counts as one radian in the cosine falloff; letters more than
     * π/2 of these away get no highlight.
     */
    private float gradientRange = GraphicsUtils.dpToPx(75, getContext());
    private float scrollOffset = 0;
    /**
     * Finger y (minus getTop()) and scrollY captured at ACTION_DOWN; all later moves are mapped
     * proportionally from these two values.
     */
    private float touchStartY;
    private float scrollYOnTouch;

    /**
     * fullWidth is the screen width minus the sidebar; paddingLeft leaves only the letter column's
     * width free at the right edge while at rest.
     */
    private int fullWidth = 0;
    private int paddingLeft = 0;

    /**
     * Width of the letter column while touched; during a touch the left padding becomes fullWidth
     * minus this value.
     */
    private int touchedWidth = (int) getResources().getDimension(ResourceHelper.getDimenId("app_drawer_scroller_touched_width"));
    private int gradientWidth = (int) getResources().getDimension(ResourceHelper.getDimenId("app_drawer_scroller_width_gradient_add"));

    private ImageView scrollerBg;

    ArrayList<Integer> highlightedIdxs;

    boolean shouldAnimate = true;

    private IndexListener indexListener;

    /**
     * Largest scrollY that a downward drag can reach, derived from the letter count and letter
     * height in setLetterList and onMeasure.
     */
    private float maxScrollY = 0;
    private float scrollY = 0;

    private ArrayList<String> letters;

    private int letterTextId;
    private int letterLayoutId;
    /**
     * Index last sent to onIndexChanged, so the listener fires only when the finger enters a
     * different letter; ACTION_DOWN resets it to -1.
     */
    private int lastIndex = -1;
    /**
     * onMeasure redoes letter sizing only when height differs from the height it last handled.
     */
    private int lastMeasuredHeight = -1;
    private int pendingIndex = -1;

    private int height = -1;
    private int width = -1;

    /**
     * Progress of the highlight animation; it scales both the background width and how far letters
     * move out.
     */
    float highlightAmount = 0; // 0 - 1
    /**
     * End value of the most recent animation started, so repeated requests toward the same end do
     * not restart it.
     */
    float lastTarget = 0;
    /**
     * Finger y read by the running animation's updates; later touch events overwrite it so the
     * effect follows the finger mid-animation.
     */
    int targetPos;
    /**
     * Only updates from the animator currently stored here take effect; a replaced animator's
     * updates are ignored.
     */
    ValueAnimator animator;

    public FastScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        letterTextId = ResourceHelper.getViewId("tvLetter");
        letterLayoutId = ResourceHelper.getLayoutId("fastscroll_letter");
        init(context);
    }

    @TargetApi(21)
    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        letterTextId = ResourceHelper.getViewId("tvLetter");
        letterLayoutId = ResourceHelper.getLayoutId("fastscroll_letter");
        init(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        letterTextId = ResourceHelper.getViewId("tvLetter");
        letterLayoutId = ResourceHelper.getLayoutId("fastscroll_letter");
        init(context);
    }

    public FastScroller(Context context) {
        super(context);
        letterTextId = ResourceHelper.getViewId("tvLetter");
        letterLayoutId = ResourceHelper.getLayoutId("fastscroll_letter");
        init(context);
    }

    Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    private void init(final Context context) {
        setOrientation(LinearLayout.VERTICAL);
        fullWidth = (int) (LauncherDefaults.screenWidth - LauncherDefaults.sidebarWidth);
        paddingLeft = (int) (fullWidth - getResources().getDimension(ResourceHelper.getDimenId("app_drawer_scroller_letter_width")));

        // Posted because layout params are not yet assigned while the constructor runs; the resize
        // is applied once the view has a parent.
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = fullWidth;
                setLayoutParams(layoutParams);
                setPadding(paddingLeft, 0, 0, 0);
            }
        });
    }

    public void setIvScrollerBg(ImageView ivScrollerBg) {
        this.scrollerBg = ivScrollerBg;
    }

    /**
     * Highlighted indices become opaque and the rest drop to 0.3 alpha. scrollY moves just enough
     * to keep each highlighted child inside the window [scrollY, scrollY + height]. With height
     * 400, a child whose bottom is at 520 and scrollY 0 sets scrollY to 120. The top check runs
     * after the bottom check, so the top wins when a child cannot fit.
     */
    public void setHighlightedIdxs(ArrayList<Integer> idxs) {
        highlightedIdxs = idxs;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (idxs.contains(i)) {
                if (child.getAlpha() != 1) {
                    child.setAlpha(1);
                }

                if (child.getBottom() > scrollY + height) {
                    scrollY = child.getBottom() - height;
                    Logger.log("FastScroller", "ScrollY change in setHighlightedIdxs bottom y=" + scrollY);
                }

                if (child.getTop() < scrollY) {
                    scrollY = child.getTop();
                    Logger.log("FastScroller", "ScrollY change in setHighlightedIdxs top y=" + scrollY);
                }

            } else if (child.getAlpha() != 0.3f) {
                child.setAlpha(0.3f);
            }
        }

        setScrollY((int) (scrollY + scrollOffset));
    }

    /**
     * Returns the first child whose scrolled top and bottom strictly enclose the finger's y, or -1
     * if there is none. indexListener must be set before a touch lands on a letter, as it is
     * called without a null check.
     */
    private int findIndexAt(MotionEvent motionEvent) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            float childTop = child.getTop() - scrollY - scrollOffset;
            float yPos = (motionEvent.getY() - getTop());

            if (childTop < yPos && child.getBottom() - scrollY - scrollOffset > (motionEvent.getY() - getTop())) {

                if (lastIndex != i) {
                    indexListener.onIndexChanged(i);
                }

                lastIndex = i;

                return i;
            }
        }

        return -1;
    }

    public boolean isHighlighted() {
        return highlightAmount != 0;
    }

    /**
     * With translate false the effect is applied at full strength at once. Otherwise an upward
     * request aims at 1 with deceleration and a downward one aims at 0 with acceleration.
     * targetPos is updated even when no new animation starts.
     */
    private void animateHighlight(final int pos, boolean translate, boolean isUp, final Runnable onEnd) {
        if (translate) {
            targetPos = pos;

            float fin;
            BaseInterpolator interpolator;
            if (isUp) {
                Logger.log("FastHighlight", "Animating up");
                fin = 1;
                if (highlightAmount == 0) {
                    // Nudging off zero makes isHighlighted() report true as soon as the upward
                    // animation is requested.
                    highlightAmount = 0.00001f;
                }
                interpolator = new DecelerateInterpolator();
            } else {
                Logger.log("FastHighlight", "Animating down");
                fin = 0;
                interpolator = new AccelerateInterpolator();
            }

            // When the target equals lastTarget or the current amount, nothing starts and onEnd is
            // not run.
            if (fin != lastTarget && fin != highlightAmount) {
                lastTarget = fin;

                animator = ValueAnimator.ofFloat(highlightAmount, fin);
                animator.setInterpolator(interpolator);
                final ValueAnimator expected = animator;
                final float endValue = fin;
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (expected == animator) {
                            highlightAmount = (float) valueAnimator.getAnimatedValue();
                            applyScrollEffect(targetPos, highlightAmount);

                            ViewGroup.LayoutParams layoutParams = scrollerBg.getLayoutParams();
                            // The background grows from 0 to touchedWidth + gradientWidth as
                            // highlightAmount goes from 0 to 1.
                            layoutParams.width = (int) ((touchedWidth + gradientWidth) * highlightAmount);
                            scrollerBg.setLayoutParams(layoutParams);

                            if (highlightAmount == endValue) {
                                if (onEnd != null) {
                                    onEnd.run();
                                }

                                // Clearing shouldAnimate means later moves in the same touch pass
                                // translate=false and apply the effect directly, with no new
                                // animation.
                                shouldAnimate = false;
                                animator = null;
                            }
                        }
                    }
                });
                animator.setDuration(100);
                animator.start();
            } else {
                Logger.log("FastHighlight", "Animating cancel. Fin=" + fin + " last=" + lastTarget + " height=" + highlightAmount);
            }
        } else {
            applyScrollEffect(pos, 1);
        }
    }

    /**
     * For each letter, dist is the finger's offset from the letter's centre divided by
     * gradientRange, and alpha is cos(dist), or 0 beyond ±π/2. Opacity is 0.3 + 0.7·alpha, and the
     * left margin is fullMargin·(1 − alpha·progress), so the letter under the finger at full
     * progress gets margin 0. Example: one gradientRange away gives dist 1, cos 0.54, opacity
     * 0.68, and margin 0.46·fullMargin at progress 1.
     */
    private void applyScrollEffect(int yPos, float progress) {
        scrollOffset = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // Extra room between the touched width and the resting letter column; a margin of this
            // size keeps a letter at its resting x.
            float fullMargin = touchedWidth - (fullWidth - paddingLeft);

            float view_y = child.getTop() - scrollY + (child.getHeight() / 2f);
            float dist = (yPos - view_y)/ gradientRange;

            float alpha = 0;

            if (dist > Math.PI / 2f || dist < -Math.PI / 2f) {
                alpha = 0;
            } else {
                alpha = (float) Math.cos(dist);
            }

            child.setAlpha(0.3f + 0.7f * alpha);

            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            layoutParams.leftMargin = (int) (fullMargin - (alpha * fullMargin * progress));
            child.setLayoutParams(layoutParams);
        }

        setScrollY((int) (scrollY + scrollOffset));
    }

    /**
     * Every event is consumed by returning true. ACTION_DOWN also falls through to the move
     * handling below, where yDist is 0 and scrollY stays unchanged.
     */
    public boolean onTouch(View view, final MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            lastIndex = -1;
            scrollOffset = 0;
            touchStartY = motionEvent.getY() - getTop();
            Logger.log("FastScroller", "Touch y=" + touchStartY);
            scrollYOnTouch = scrollY;
            shouldAnimate = true;

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = fullWidth;
            // While touched, the padding shrinks so the letter column widens to touchedWidth.
            setPadding(fullWidth - touchedWidth, 0, 0, 0);
            setLayoutParams(layoutParams);
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            findIndexAt(motionEvent);

            float yDist = touchStartY - (motionEvent.getY() - getTop());

            if (yDist > 0) {
                // Moving up scales scrollY linearly from its touch-down value to 0 at the top.
                // Example: touchStartY 200, scrollYOnTouch 300, finger at 100 gives percent 0.5
                // and scrollY 150.
                float percent = 1f - (yDist / touchStartY);
                Logger.log("FastScroller", "Up percent=" + percent);
                scrollY = (int) (percent * scrollYOnTouch);
                Logger.log("FastScroller", "ScrollY change in onTouchWorkout up y=" + scrollY);
                if (scrollY < 0) {
                    scrollY = 0;
                    Logger.log("FastScroller", "ScrollY reset in onTouchWorkout up");
                }

            } else if (yDist < 0) {
                // Moving down scales from the touch-down value to maxScrollY at the bottom edge.
                // Example: height 1000, start 200, init 300, max 900, finger at 600 gives yDist2
                // 400, percent 0.5 and scrollY 600.
                float yDist2 = height - (motionEvent.getY() - getTop());
                float percent = 1f - (yDist2 / (height - touchStartY));
                Logger.log("FastScroller", "Down percent=" + percent);
                scrollY = (int) (scrollYOnTouch + (percent * (maxScrollY - scrollYOnTouch)));
                Logger.log("FastScroller", "ScrollY change in onTouchWorkout down y=" + scrollY + " init=" + scrollYOnTouch);
                if (scrollY > maxScrollY) {
                    scrollY = maxScrollY;
                    Logger.log("FastScroller", "ScrollY reset in onTouchWorkout down");
                }
            }

            setScrollY((int) (scrollY + scrollOffset));
            // shouldAnimate decides whether this call animates or applies directly, depending on
            // whether the upward animation has already finished.
            animateHighlight((int) (motionEvent.getY() - getTop()), shouldAnimate, true, null);
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            setSelectedPos(motionEvent.getY() - getTop());
        }

        return true;
    }

    /**
     * Once the downward animation ends, the layout is restored. Each child is cast to TextView, so
     * the letter layout's root must be a TextView.
     */
    public void setSelectedPos(float y) {
        animateHighlight((int) y, true, false, new Runnable() {
            @Override
            public void run() {
                scrollOffset = 0;

                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = fullWidth;
                setPadding(paddingLeft, 0, 0, 0);
                setLayoutParams(layoutParams);

                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setAlpha(0.3f);

                    TextView tv = (TextView) child;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    LayoutParams layoutParams2 = (LayoutParams) child.getLayoutParams();
                    layoutParams2.height = (int)getLetterHeight();
                    layoutParams2.leftMargin = 0;
                    child.setLayoutParams(layoutParams2);
                }

                if (indexListener != null) {
                    indexListener.onSelectionReleased();
                }
            }
        });
    }

    public void setOnIndexSelectedListener(IndexListener indexListener) {
        this.indexListener = indexListener;
    }

    /**
     * Splits height evenly across the letters with a floor of 16dp. Example: height 520 and 26
     * letters give 20px, but on a screen where 16dp is 48px the letters get 48px each.
     */
    private float getLetterHeight() {
        float avSize = ((float) height) / (float) letters.size();
        if (avSize < GraphicsUtils.dpToPx(16, getContext())) {
            avSize = (int) GraphicsUtils.dpToPx(16, getContext());
        }
        return avSize;
    }

    /**
     * Each entry contributes its first character in upper case, and duplicates are kept, so child
     * indices match positions in the input list. An empty string throws from substring(0, 1).
     */
    public void setLetterList(ArrayList<String> letterList) {
        letters = new ArrayList<>();
        for (String str : letterList) {
            letters.add(str.substring(0, 1).toUpperCase());
        }

        removeAllViews();

        if (letters.size() != 0) {
            // The identity check drops this posted build if setLetterList has been called again
            // before it runs.
            final ArrayList<String> postedLetters = letters;
            post(new Runnable() {
                @Override
                public void run() {
                    if (postedLetters != letters) {
                        return;
                    }
                    float avgSize = getLetterHeight();
                    // Example: 30 letters of 40px in a height of 1000 gives 240; because that is
                    // positive, three letters of slack are added, making 360.
                    maxScrollY = ((letters.size() + 1) * avgSize) - height;
                    if (maxScrollY > 0) {
                        maxScrollY += (avgSize * 3);
                    }

                    for (String str : letters) {
                        // Inflated without a parent, so layout params are set explicitly before
                        // addView.
                        TextView view = (TextView) LayoutInflater.from(getContext()).inflate(letterLayoutId, null);
                        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) avgSize);
                        view.setGravity(Gravity.CENTER);
                        view.setLayoutParams(layoutParams);

                        TextView tvLetter = (TextView) view.findViewById(letterTextId);
                        tvLetter.setText(str);

                        addView(view);
                    }

                    invalidate();
                }
            });
        }
    }

    public void setHeight(int drawerHeight) {
        this.height = drawerHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);

        // Runs only after height has changed and letters exist; letter heights and maxScrollY are
        // recomputed to fit the new height.
        if (lastMeasuredHeight != height && letters != null && letters.size() > 0) {
            float avgSize = getLetterHeight();
            maxScrollY = (letters.size() * avgSize) - height;
            if (maxScrollY > 0) {
                maxScrollY += avgSize * 3f;
            }

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                layoutParams.height = (int) avgSize;
                child.setLayoutParams(layoutParams);
            }

            // Pulls scrollY back so the last letter does not end above the window bottom. Example:
            // 26 letters of 40px span 1040; with height 900 and scrollY 300, only 740 is visible
            // below the offset, so scrollY becomes 140.
            if (scrollY > 0 && letters.size() * avgSize - scrollY < height) {
                scrollY = letters.size() * avgSize - height;
                Logger.log("FastScroller", "ScrollY change in onMeasure to " + scrollY);
                setScrollY((int) (scrollY + scrollOffset));
            }

            lastMeasuredHeight = height;
        }

        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * onIndexChanged gets the child index each time the finger enters a new letter;
     * onSelectionReleased fires after the release animation and layout reset.
     */
    public interface IndexListener {
        void onIndexChanged(int idx);
        void onSelectionReleased();
    }
}

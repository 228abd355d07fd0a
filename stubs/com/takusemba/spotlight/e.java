/*
 * Stand-in for the Spotlight library's Spotlight (shrunk to com.takusemba.spotlight.e), in the
 * locally modified form the guide uses: getSpotlightView() is public (e.a()), and the overlay
 * colour, the fade duration and tap-to-close are read each time they are used, so a target
 * listener may change them while the spotlight runs. The drawing happens in the view class f.
 */
package com.takusemba.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class e {

    /** Used when no colour was set or the set colour resource cannot be found. */
    static final int DEFAULT_OVERLAY_COLOR = 0xCC000000;

    private static WeakReference<f> spotlightView = new WeakReference<f>(null);

    private final Activity activity;
    private int overlayColorRes = 0;
    private long duration = 1000L;
    private TimeInterpolator animation = new DecelerateInterpolator(2f);
    private final ArrayList<com.takusemba.spotlight.b.d> targets = new ArrayList<com.takusemba.spotlight.b.d>();
    private boolean closedOnTouchedOutside = false;
    private c listener;

    private e(Activity activity) {
        this.activity = activity;
    }

    /** with(activity) */
    public static e a(Activity activity) {
        return new e(activity);
    }

    /** getSpotlightView(): the overlay view of the spotlight started last, or null before any start. */
    public static View a() {
        return spotlightView.get();
    }

    /** setOverlayColor, a colour resource id; read again on every draw. */
    public e a(int overlayColorRes) {
        this.overlayColorRes = overlayColorRes;
        return this;
    }

    /** setDuration of the fade in and out, in ms; read when a fade starts. */
    public e a(long duration) {
        this.duration = duration;
        return this;
    }

    /** setAnimation: interpolator of the fade in and out. */
    public e a(TimeInterpolator animation) {
        this.animation = animation;
        return this;
    }

    /** setTargets: the steps, shown in this order. */
    public e a(com.takusemba.spotlight.b.d... targets) {
        this.targets.clear();
        this.targets.addAll(Arrays.asList(targets));
        return this;
    }

    /** setClosedOnTouchedOutside: whether a tap on the overlay closes the current target; read at tap time. */
    public e a(boolean closedOnTouchedOutside) {
        this.closedOnTouchedOutside = closedOnTouchedOutside;
        return this;
    }

    /** setOnSpotlightStateListener */
    public e a(c listener) {
        this.listener = listener;
        return this;
    }

    /** start: puts the overlay over the activity, fades it in and then shows the first target. */
    public void b() {
        f view = new f(activity, this, new ArrayList<com.takusemba.spotlight.b.d>(targets));
        spotlightView = new WeakReference<f>(view);
        view.start();
    }

    /** closeCurrentTarget: closes the current target and moves on to the next, or ends after the last. */
    public void c() {
        f view = spotlightView.get();
        if (view != null && view.belongsTo(this)) {
            view.closeCurrentTarget();
        }
    }

    /** closeSpotlight: fades the overlay out and ends the spotlight. */
    public void d() {
        f view = spotlightView.get();
        if (view != null && view.belongsTo(this)) {
            view.finish();
        }
    }

    int overlayColorRes() {
        return overlayColorRes;
    }

    long fadeDuration() {
        return duration;
    }

    TimeInterpolator fadeAnimation() {
        return animation;
    }

    boolean isClosedOnTouchedOutside() {
        return closedOnTouchedOutside;
    }

    c stateListener() {
        return listener;
    }
}

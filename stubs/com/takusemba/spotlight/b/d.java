/*
 * Stand-in for the Spotlight library's Target (shrunk to com.takusemba.spotlight.b.d): one step
 * of a spotlight, with its point, shape, overlay view, listener and turn-up timing.
 */
package com.takusemba.spotlight.b;

import android.animation.TimeInterpolator;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public abstract class d {

    /** Turn-up and turn-down time of a target, in ms. */
    static final long DEFAULT_DURATION = 1000L;

    private final PointF point;
    private final com.takusemba.spotlight.a.b shape;
    private final View overlay;
    private final com.takusemba.spotlight.d listener;
    private final long duration = DEFAULT_DURATION;
    private final TimeInterpolator animation = new DecelerateInterpolator(2f);

    d(PointF point, com.takusemba.spotlight.a.b shape, View overlay, com.takusemba.spotlight.d listener) {
        this.point = point;
        this.shape = shape;
        this.overlay = overlay;
        this.listener = listener;
    }

    /** The target's shape (getShape). */
    public com.takusemba.spotlight.a.b c() {
        return shape;
    }

    /** Centre of the target, in screen pixels. */
    public PointF getPoint() {
        return point;
    }

    /** View shown over the overlay colour while this target is the current one. */
    public View getOverlay() {
        return overlay;
    }

    /** Listener told when this target starts and ends; may be null. */
    public com.takusemba.spotlight.d getListener() {
        return listener;
    }

    public long getDuration() {
        return duration;
    }

    public TimeInterpolator getAnimation() {
        return animation;
    }
}

/*
 * Stand-in for the Spotlight library's SimpleTarget (shrunk to com.takusemba.spotlight.b.c) and
 * its Builder (b.c.a). The project sets no title or description, so its overlay is an empty view
 * and its point stays at (0,0).
 */
package com.takusemba.spotlight.b;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

public class c extends d {

    c(PointF point, com.takusemba.spotlight.a.b shape, View overlay, com.takusemba.spotlight.d listener) {
        super(point, shape, overlay, listener);
    }

    /** Builder of a SimpleTarget; each setter returns the builder, d() builds the target. */
    public static class a {
        private final Activity activity;
        private com.takusemba.spotlight.a.b shape;
        private com.takusemba.spotlight.d listener;

        public a(Activity activity) {
            this.activity = activity;
        }

        /** setShape */
        public a a(com.takusemba.spotlight.a.b shape) {
            this.shape = shape;
            return this;
        }

        /** setOnSpotlightStartedListener */
        public a a(com.takusemba.spotlight.d listener) {
            this.listener = listener;
            return this;
        }

        /** build */
        public c d() {
            return new c(new PointF(0f, 0f), shape, new FrameLayout(activity), listener);
        }
    }
}

/*
 * Stand-in for the Spotlight library's CustomTarget (shrunk to com.takusemba.spotlight.b.b) and
 * its Builder (b.b.a): a target whose overlay is a view the caller gives.
 */
package com.takusemba.spotlight.b;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

public class b extends d {

    b(PointF point, com.takusemba.spotlight.a.b shape, View overlay, com.takusemba.spotlight.d listener) {
        super(point, shape, overlay, listener);
    }

    /** Builder of a CustomTarget; each setter returns the builder, d() builds the target. */
    public static class a {
        private final Activity activity;
        private PointF point = new PointF(0f, 0f);
        private com.takusemba.spotlight.a.b shape;
        private View overlay;
        private com.takusemba.spotlight.d listener;

        public a(Activity activity) {
            this.activity = activity;
        }

        /** setPoint: centre of the target in screen pixels. */
        public a a(float x, float y) {
            point = new PointF(x, y);
            return this;
        }

        /** setShape */
        public a a(com.takusemba.spotlight.a.b shape) {
            this.shape = shape;
            return this;
        }

        /** setOverlay: the view shown while this target is current. */
        public a a(View overlay) {
            this.overlay = overlay;
            return this;
        }

        /** setOnSpotlightStartedListener: told when the target starts and ends. */
        public a a(com.takusemba.spotlight.d listener) {
            this.listener = listener;
            return this;
        }

        /** build */
        public b d() {
            // Without an overlay the target shows an empty view, so taps still reach the spotlight.
            View view = overlay != null ? overlay : new FrameLayout(activity);
            return new b(point, shape, view, listener);
        }
    }
}

/*
 * Stand-in for the Spotlight library's Shape (com.takusemba.spotlight.shape.Shape, shrunk to
 * com.takusemba.spotlight.a.b). The guide's effect classes implement it; the spotlight view calls
 * it on every draw of the current target.
 */
package com.takusemba.spotlight.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public interface b {

    /**
     * Draws the shape for a target at the given point. value is the target's turn-up progress: it
     * runs from 0 to exactly 1 while the target opens and back to exactly 0 while it closes.
     * paint clears the overlay colour where the shape is drawn.
     */
    void a(Canvas canvas, PointF point, float value, Paint paint);

    /** Height of the shape in pixels. */
    int a();
}

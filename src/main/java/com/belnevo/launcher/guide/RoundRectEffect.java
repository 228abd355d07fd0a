/*
 * Draws a rounded rectangle centred on the given point, with its size and corner radius both
 * scaled by progress.
 */
package com.belnevo.launcher.guide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.takusemba.spotlight.a.b;

public class RoundRectEffect implements b {

    private float width;
    private float height;
    private float cornerRadius;

    public RoundRectEffect(float width, float height, float radius)
    {
        this.width = width;
        this.height = height;
        this.cornerRadius = radius;
    }

    @Override
    public int a() {
        // Only the height is reported, truncated to an int.
        return (int)height;
    }

    @Override
    public void a(Canvas canvas, PointF point, float progress, Paint paint) {
        // At progress 0.5, a 300 x 100 rectangle with corner radius 20 is drawn 150 x 50 with
        // corner radius 10 around the point.
        RectF rect = new RectF(point.x - width * progress / 2, point.y - height * progress / 2, point.x + width * progress / 2, point.y + height * progress / 2);
        float rectRadius =  cornerRadius * progress;
        Log.d("FingerSwipe", "rect=" + rect + " radius=" + rectRadius);
        canvas.drawRoundRect(rect, rectRadius, rectRadius, paint);
    }
}

/*
 * Fills the whole screen, from the origin to LauncherDefaults.screenWidth by screenHeight, with
 * the given paint, ignoring point and value; a() returns the screen height.
 */
package com.belnevo.launcher.guide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.belnevo.launcher.LauncherDefaults;
import com.takusemba.spotlight.a.b;

public class ScreenFillGuide implements b {

    @Override
    public void a(Canvas canvas, PointF point, float value, Paint paint) {
        canvas.drawRect(0, 0, LauncherDefaults.screenWidth, LauncherDefaults.screenHeight, paint);
    }

    @Override
    public int a() {
        return LauncherDefaults.screenHeight;
    }
}

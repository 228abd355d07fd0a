/*
 * Draws a rounded rectangle centered on the given point, scaled by value, and a finger drawable
 * offset along one axis of it. When the draw call sees value exactly 1, a ValueAnimator sweeps
 * animatedValue from 0 to 1 over 1000 ms with deceleration. Each animator update invalidates
 * targetView, so the next draw places the finger further along the sweep. While GuideManager
 * reports running, the sweep restarts after a 500 ms delay; a draw with any other value cancels
 * it.
 */
package com.belnevo.launcher.guide;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.belnevo.launcher.ResourceHelper;
import com.takusemba.spotlight.a.b;

// Рисует прямоугольник и палец.
public class SwipeGuide implements b {

    // Палец отклоняется от центра подсвечиваемой области на размер "подсветки" * animatedValue
    private float width;
    private float height;

    private float cornerRadius;

    Drawable fingerDrawable;
    // в каком направлении палец двигается: до 2 включительно - по вертикали (2 - в обратную сторону),
    // 3 и больше - по горизонтали (3 - в обратную сторону)
    private int direction;

    Paint paint = new Paint();

    //куда нужно перерисовать, если изменится

    View targetView;
    /**
     * The current sweep animator: null until value first reaches 1, and null again after
     * stopAnimation. Both listeners compare against it to ignore stale animators.
     */
    ValueAnimator animator;

    /**
     * Sweep progress from 0 to 1, set by the animator; at 0 the finger sits at its starting end.
     */
    private float animatedValue = 0;

    public SwipeGuide(Context context, float width, float height, float cornerRadius, int backColor, int direction, View targetView) {
        paint.setColor(Color.WHITE);
        this.width = width;
        this.height = height;
        this.cornerRadius = cornerRadius;
        this.targetView = targetView;
        this.direction = direction;
        paint.setColor(backColor);
        fingerDrawable = context.getResources().getDrawable(ResourceHelper.getDrawableId("guide_finger_marker"));
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    @Override
    public void a(Canvas canvas, PointF point, float value, Paint paint) {
        float xoffset = 0.0f;
        float yoffset = 0.0f;

        // The width, height and corner radius are all scaled by value, so at value 0.5 a 200 by
        // 300 shape is drawn 100 by 150.
        RectF rect = new RectF(point.x - width * value / 2, point.y - height * value / 2, point.x + width * value / 2, point.y + height * value / 2);

        float realCornerRadius = cornerRadius * value;
        Log.d("FingerSwipe", "rect=" + rect + " radius=" + realCornerRadius);
        canvas.drawRoundRect(rect, realCornerRadius, realCornerRadius, paint);
        if (direction <= 2) {
            // With height 300, corner radius 20 and value 1, the offset at animatedValue 0 is 130,
            // below the center. At 1 it is 150 - 20 - 260 + 2 = -128, above the center. Direction
            // 2 negates the offset, so the finger moves downward instead.
            yoffset = ((height / 2 - realCornerRadius - animatedValue * (height - 2 * realCornerRadius) + animatedValue * (realCornerRadius * 0.1f)) * value);
            if (direction == 2) yoffset *= -1;
        }
        if (direction >= 3) {
            // Same formula applied to the width. Direction 3 negates it, so the finger starts at
            // the left end and moves right; any larger direction moves right to left.
            xoffset = ((width / 2 - realCornerRadius - animatedValue * (width - 2 * realCornerRadius) + animatedValue * (realCornerRadius * 0.1f)) * value);
            if (direction == 3) xoffset *= -1;
        }
        // The finger is a square with side 1.8 times the scaled corner radius, centered on the
        // offset point.
        fingerDrawable.setBounds((int) (point.x + xoffset - realCornerRadius * 0.9f), (int) (point.y + yoffset - realCornerRadius * 0.9f), (int) (point.x + xoffset + realCornerRadius * 0.9f), (int) (point.y + yoffset + realCornerRadius * 0.9f));
        fingerDrawable.draw(canvas);
        // The sweep runs only while value is exactly 1; any other value cancels it.
        if ((animator == null) && (value == 1)) {
            startAnimation();
        } else if ((value != 1) && (animator != null)) {
            stopAnimation();
        }
    }

    private void startAnimation() {
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(1000);
        animator.addListener(new Animator.AnimatorListener() {
            ValueAnimator initialAnimator = animator;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restarts only if this is still the current animator and GuideManager reports
                // running. The start delay leaves a 500 ms pause before each repeated sweep.
                if ((SwipeGuide.this.animator == initialAnimator) && (GuideManager.getInstance().isRunning()) && (SwipeGuide.this.animator != null)) {
                    SwipeGuide.this.animator.setStartDelay(500);
                    SwipeGuide.this.animator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Stores the value and invalidates targetView so the next draw moves the finger;
                // with targetView null, the finger moves only when something else triggers a
                // redraw.
                if (SwipeGuide.this.animator != animator) return;
                animatedValue = (float) animator.getAnimatedValue();
                Log.d("FingerSwipe", "Animation value=" + animatedValue);
                if (targetView != null) {
                    targetView.invalidate();
                }
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) animator.cancel();
        animator = null;
    }

    @Override
    public int a() {
        // Returns the unscaled height, truncated to int.
        return (int) height;
    }
}

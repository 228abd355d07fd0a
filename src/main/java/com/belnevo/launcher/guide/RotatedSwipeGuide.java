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

// Рисует прямоугольник и палец, с дополнительной возможностью повернуть все по часовой стрелке (rotation)
public class RotatedSwipeGuide implements b {

    // Палец отклоняется от центра подсвечиваемой области на размер "подсветки" * animatedValue
    private float width;
    private float height;

    private float cornerRadius;

    Drawable fingerDrawable;
    // в каком направлении палец двигается: 1 - в обратную сторону, остальные - в прямую
    private int direction;

    private float rotation = 0;
    Paint paint = new Paint();

    //куда нужно перерисовать, если изменится
    View targetView;
    ValueAnimator animator;
    private float animatedValue = 0;

    /**
     * height always ends up as the long side. When width >= height the sides are swapped and 90 is
     * added to rotation: 300x100 at 0 becomes 100x300 at 90, and 300 becomes 30. Equal sides also
     * take this branch.
     */
    public RotatedSwipeGuide(Context context, float width, float height, float cornerRadius, float rotation, int backColor, int direction, View targetView) {
        paint.setColor(Color.WHITE);
        if (width < height) {
            this.width = width;
            this.height = height;
        } else {
            // Длинная сторона всегда идет по высоте, поэтому доворачиваем на 90 градусов
            this.width = height;
            this.height = width;
            // This assigns the parameter, which is then stored in the field below.
            rotation = (90 + rotation) % 360;
        }
        this.cornerRadius = cornerRadius;
        this.targetView = targetView;
        this.direction = direction;
        this.rotation = rotation;
        paint.setColor(backColor);
        fingerDrawable = context.getResources().getDrawable(ResourceHelper.getDrawableId("guide_finger_marker"));
    }


    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    @Override
    public void a(Canvas canvas, PointF point, float value, Paint paint) {
        canvas.save();
        // Rotation is about the target point. The rectangle and both fingers are drawn inside it,
        // and restore at the end undoes it.
        canvas.rotate(rotation, point.x, point.y);
        // value scales the shape around point; at 1 it is full size.
        RectF rect = new RectF(point.x - width * value / 2, point.y - height * value / 2, point.x + width * value / 2, point.y + height * value / 2);

        float realCornerRadius = cornerRadius * value;
        Log.d("FingerSwipe", "rect=" + rect + " radius=" + realCornerRadius);
        canvas.drawRoundRect(rect, realCornerRadius, realCornerRadius, paint);
        // Distance of each finger from the center along the long side. At animatedValue 0 it is
        // (height/2 - r) * value, near the ends; at 1 it is 1.1 r * value. With height 300, r 20
        // and value 1 it goes from 130 to 22, so the fingers close in from both ends.
        // Direction 1 runs the motion backwards, so the fingers move apart from the center.
        float progress = (direction == 1) ? 1 - animatedValue : animatedValue;
        float additionalOffset = (((height / 2) - realCornerRadius - progress * (height / 2 - 2 * realCornerRadius) + progress * (realCornerRadius * 0.1f)) * value);
        // The finger is a square of side 1.8 r centered on the offset point.
        fingerDrawable.setBounds((int) (point.x - realCornerRadius * 0.9f), (int) (point.y + additionalOffset - realCornerRadius * 0.9f), (int) (point.x + realCornerRadius * 0.9f), (int) (point.y + additionalOffset + realCornerRadius * 0.9f));
        fingerDrawable.draw(canvas);

        fingerDrawable.setBounds((int) (point.x - realCornerRadius * 0.9f), (int) (point.y - additionalOffset - realCornerRadius * 0.9f), (int) (point.x + realCornerRadius * 0.9f), (int) (point.y - additionalOffset + realCornerRadius * 0.9f));
        fingerDrawable.draw(canvas);
        // The animation runs only while value is exactly 1 and is dropped as soon as value
        // changes, so it starts fresh once the shape is fully expanded again.
        if ((animator == null) && (value == 1)) {
            startAnimation();
        } else if ((value != 1) && (animator != null)) {
            stopAnimation();
        }
        canvas.restore();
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
                // Loops with a 500 ms pause while the guide runs. stopAnimation nulls the field,
                // so the end callback of a cancelled animator does not restart it.
                if ((RotatedSwipeGuide.this.animator == initialAnimator) && (GuideManager.getInstance().isRunning()) && (RotatedSwipeGuide.this.animator != null)) {
                    RotatedSwipeGuide.this.animator.setStartDelay(500);
                    RotatedSwipeGuide.this.animator.start();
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
                // Ignores updates from an animator that has been replaced.
                if (RotatedSwipeGuide.this.animator != animator) return;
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
        return (int) height;
    }
}

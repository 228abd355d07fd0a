/*
 * Draws a circular highlight in two phases, switching between them with the running flag. First
 * the circle closes in from half the screen diagonal down to a fixed radius. Reaching progress 1.0
 * starts a chain of animators that move a finger marker left, right and up inside the circle, and
 * a later call with progress 0.0 cancels them. Each animator's update listener writes its own
 * progress field and invalidates the attached view, so the next draw reads the new value. Each end
 * listener starts the next animator, looping back to the appear animation while GuideManager
 * reports it is running.
 */
package com.belnevo.launcher.guide;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.ResourceHelper;
import com.takusemba.spotlight.a.b;

public class FingerSwipeEffect implements b {

    float markerOffset;
    ValueAnimator appearAnimator;
    ValueAnimator moveLeftAnimator;
    ValueAnimator moveRightAnimator;
    ValueAnimator moveUpAnimator;
    boolean running;
    Drawable marker;
    Paint strokePaint = new Paint();
    Paint shadowPaint;
    private float radius;
    private boolean repeat = true;
    /**
     * Each progress field runs from 0 to 1, is written by the update listener of the matching
     * animator and is read by the drawing method.
     */
    private float appearProgress = 0.0f;
    private float leftProgress = 0.0f;
    private float rightProgress = 0.0f;
    private float upProgress = 0.0f;
    /**
     * Half the screen diagonal: the circle radius used at progress 0 during the closing-in phase.
     */
    private float maxRadius;
    private float fingerSize;
    /**
     * Invalidated on every animation update so the effect is redrawn. When null, updates still
     * change the progress fields but nothing triggers a redraw.
     */
    View view;

    public FingerSwipeEffect(Context context, float radius, float fingerSize, int color, View view, boolean repeat) {

        strokePaint.setColor(Color.WHITE);
        shadowPaint = new Paint();
        strokePaint.setColor(Color.BLACK);

        this.running = false;
        this.radius = radius;
        this.view = view;
        this.fingerSize = fingerSize;
        this.repeat = repeat;

        marker = context.getResources().getDrawable(ResourceHelper.getDrawableId("guide_finger_marker"));

        // For a 1080 x 1920 screen: sqrt(1080² + 1920²) ≈ 2202.9, so maxRadius ≈ 1101.4.
        maxRadius = (float)(Math.sqrt(Math.pow(LauncherDefaults.screenWidth, 2) + Math.pow(LauncherDefaults.screenHeight, 2)) / 2.0);

        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(GraphicsUtils.dpToPx(2, context));

        // The wider, translucent shadow stroke is drawn under the coloured stroke, so it shows as
        // a soft edge around the progress ring.
        shadowPaint.setAlpha(64);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(GraphicsUtils.dpToPx(4, context));

        markerOffset = GraphicsUtils.dpToPx(20, context);
    }

    /**
     * Only later animation updates use the new view.
     */
    public void setView(View view)
    {
        this.view = view;
    }


    /**
     * The radius is truncated before doubling, so a radius of 100.7 gives 200.
     */
    @Override
    public int a() {
        return (int)radius * 2;
    }

    @Override
    public void a(Canvas canvas, PointF point, float progress, Paint paint) {

        // While running, the circle scales with progress, and the marker offset and size scale
        // with it too, so everything shrinks together toward the point.
        if (running) {
            canvas.drawCircle(point.x, point.y, radius * progress, paint);
            // Progress 0.0 ends the running phase. Every animator is stopped and dropped, and the
            // next call takes the closing-in branch again.
            if (progress == 0.0f) {
                cancelAnimations();
                running = false;
            }
            // Alpha goes from 127 when appearProgress is 0 up to 255 when it is 1.
            marker.setAlpha((int) (128 * appearProgress) + 127);
            // Swipe length, kept inside the circle. With radius 200 and fingerSize 40 it is 180 -
            // 40 = 140.
            float distance = (radius * 0.9f - fingerSize);
            canvas.save();
            // Tracing with distance d: after the left move x = -d, after the right move x = 2d - d
            // = d, and after the up move x = 2d - d - d = 0 with y = -d. The marker therefore
            // swipes left, then right, then up to a point straight above the centre. Restarting
            // the appear animation resets all four fields, which puts it back at the centre.
            float markerX = distance * 2 * rightProgress - distance * leftProgress - distance * upProgress;
            float markerY = -distance * upProgress;
            markerX = markerX * progress;
            markerY = markerY * progress;
            markerX = point.x + markerX;
            markerY = point.y + markerY;
            // The marker is a square of side 2 * fingerSize * progress, centred on the computed
            // position.
            marker.setBounds((int) (markerX - fingerSize * progress), (int) (markerY - fingerSize * progress), (int) (markerX + fingerSize * progress), (int) (markerY + fingerSize * progress));
            marker.draw(canvas);

            strokePaint.setAntiAlias(true);


            shadowPaint.setAntiAlias(true);


            // Both arcs start at the top (-90 degrees) and sweep clockwise in proportion to
            // appearProgress, so a full ring means the appear animation has finished.
            canvas.drawArc(new RectF((int) (markerX - fingerSize * progress), (int) (markerY - fingerSize * progress), (int) (markerX + fingerSize * progress), (int) (markerY + fingerSize * progress)), -90, 360 * appearProgress, false, shadowPaint);

            canvas.drawArc(new RectF((int) (markerX - fingerSize * progress), (int) (markerY - fingerSize * progress), (int) (markerX + fingerSize * progress), (int) (markerY + fingerSize * progress)), -90, 360 * appearProgress, false, strokePaint);

        } else {
            // At progress 0 the radius is maxRadius and at progress 1 it is exactly radius. For
            // example, radius 200, maxRadius 1100 and progress 0.5 give 650.
            canvas.drawCircle(point.x, point.y,  radius + (maxRadius - radius) * (1 - progress), paint);
            // Only an exact 1.0 starts the animation chain, so a sequence that never reaches 1.0
            // exactly stays in this branch.
            if (progress == 1.0f) {
                startAnimations();
                running = true;
            }
        }
    }

    /**
     * The chain runs appear (1000 ms), then a 300 ms pause and left (500 ms), a 300 ms pause and
     * right (1000 ms), a 300 ms pause and up (500 ms), then a 500 ms pause and appear again. Only
     * the appear animator is started here; the others wait for the end listener before them.
     */
    private void startAnimations() {
        // Create the marker animations (appear, move left, move right, move up)
        appearAnimator = ObjectAnimator.ofFloat(0.0f, 1.0f);
        appearAnimator.setInterpolator(new DecelerateInterpolator());
        appearAnimator.setDuration(1000);
        appearAnimator.addListener(new Animator.AnimatorListener() {
            // Captured when the listener is built. After cancelAnimations nulls the field, or a
            // new call replaces it, the identity check below fails for this listener, so an old
            // chain cannot start new steps.
            ValueAnimator expectedAnimator = appearAnimator;
            @Override
            public void onAnimationStart(Animator anim) {
                // Every cycle starts from the centre with an empty ring.
                appearProgress = 0.0f;
                leftProgress = 0.0f;
                rightProgress = 0.0f;
                upProgress = 0.0f;
            }

            @Override
            public void onAnimationEnd(Animator anim) {
                if (appearAnimator == expectedAnimator && GuideManager.getInstance().isRunning()) {
                    // The null check matters once cancelAnimations has cleared the fields.
                    if (repeat && moveLeftAnimator != null) {
                        moveLeftAnimator.setStartDelay(300);
                        moveLeftAnimator.start();
                    } else if (!repeat) {
                        appearAnimator.setStartDelay(500);
                        appearAnimator.start();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        appearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The field is read on each update and compared with the animator that fired, so
                // updates from an animator that is no longer stored are ignored.
                ValueAnimator expectedAnimator = appearAnimator;
                if (expectedAnimator == valueAnimator) {
                    appearProgress = (float) valueAnimator.getAnimatedValue();
                    Log.d("FingerSwipe", "Appear animation value=" + appearProgress);
                    if (view != null) {
                        view.invalidate();
                    }
                }
            }
        });
        // Starting before the other animators exist works because the end callback that needs
        // moveLeftAnimator only comes after the 1000 ms duration.
        appearAnimator.start();

        moveLeftAnimator = ObjectAnimator.ofFloat(0.0f, 1.0f);
        moveLeftAnimator.setInterpolator(new DecelerateInterpolator());
        moveLeftAnimator.setDuration(500);
        moveLeftAnimator.addListener(new Animator.AnimatorListener() {
            ValueAnimator expectedAnimator = moveLeftAnimator;
            @Override
            public void onAnimationStart(Animator anim) {

            }

            @Override
            public void onAnimationEnd(Animator anim) {
                if (moveLeftAnimator == expectedAnimator && GuideManager.getInstance().isRunning()) {
                    if (moveRightAnimator != null) {
                        moveRightAnimator.setStartDelay(300);
                        moveRightAnimator.start();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        moveLeftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ValueAnimator expectedAnimator = moveLeftAnimator;
                if (expectedAnimator == valueAnimator) {
                    leftProgress = (float) valueAnimator.getAnimatedValue();
                    Log.d("FingerSwipe", "Move left animation value=" + leftProgress);
                    if (view != null) {
                        view.invalidate();
                    }
                }
            }
        });

        moveRightAnimator = ObjectAnimator.ofFloat(0.0f, 1.0f);
        moveRightAnimator.setInterpolator(new DecelerateInterpolator());
        moveRightAnimator.setDuration(1000);
        moveRightAnimator.addListener(new Animator.AnimatorListener() {
            ValueAnimator expectedAnimator = moveRightAnimator;
            @Override
            public void onAnimationStart(Animator anim) {

            }

            @Override
            public void onAnimationEnd(Animator anim) {
                if (moveRightAnimator == expectedAnimator  && GuideManager.getInstance().isRunning()) {
                    if (moveUpAnimator != null) {
                        moveUpAnimator.setStartDelay(300);
                        moveUpAnimator.start();
                    }
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        moveRightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ValueAnimator expectedAnimator = moveRightAnimator;
                if (expectedAnimator == valueAnimator) {
                    rightProgress = (float) valueAnimator.getAnimatedValue();
                    Log.d("FingerSwipe", "Move right animation value=" + rightProgress);
                    if (view != null) {
                        view.invalidate();
                    }
                }
            }
        });

        moveUpAnimator = ObjectAnimator.ofFloat(0.0f, 1.0f);
        moveUpAnimator.setInterpolator(new DecelerateInterpolator());
        moveUpAnimator.setDuration(500);
        moveUpAnimator.addListener(new Animator.AnimatorListener() {
            ValueAnimator expectedAnimator = moveUpAnimator;
            @Override
            public void onAnimationStart(Animator anim) {

            }

            @Override
            public void onAnimationEnd(Animator anim) {
                // Closing the loop back to appear is what makes the swipe sequence repeat for as
                // long as the guide runs.
                if (expectedAnimator == moveUpAnimator && GuideManager.getInstance().isRunning()) {
                    if (appearAnimator != null) {
                        appearAnimator.setStartDelay(500);
                        appearAnimator.start();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        moveUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ValueAnimator expectedAnimator = moveUpAnimator;
                if (expectedAnimator == valueAnimator) {
                    upProgress = (float) valueAnimator.getAnimatedValue();
                    Log.d("FingerSwipe", "Move up animation value=" + upProgress);
                    if (view != null) {
                        view.invalidate();
                    }
                }
            }
        });
    }

    /**
     * Each animator is cancelled and then its field is nulled. The null fields make listener
     * identity checks fail, and they let the null checks in the end listeners stop the chain.
     */
    private void cancelAnimations() {
        if (appearAnimator != null) {
            appearAnimator.cancel();
            appearAnimator = null;
        }
        if (moveLeftAnimator != null) {
            moveLeftAnimator.cancel();
            moveLeftAnimator = null;
        }
        if (moveRightAnimator != null) {
            moveRightAnimator.cancel();
            moveRightAnimator = null;
        }
        if (moveUpAnimator != null) {
            moveUpAnimator.cancel();
            moveUpAnimator = null;
        }
    }

}

/*
 * Stand-in for the Spotlight library's SpotlightView (shrunk to com.takusemba.spotlight.f): the
 * full-screen overlay the spotlight e puts over the activity. It fills itself with the overlay
 * colour and lets the current target's shape clear and draw over it, passing the target's progress
 * (0 up to exactly 1 when it opens, back to exactly 0 when it closes).
 */
package com.takusemba.spotlight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

class f extends FrameLayout {

    private final Activity activity;
    private final e spotlight;
    private final ArrayList<com.takusemba.spotlight.b.d> targets;
    private final Paint spotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private com.takusemba.spotlight.b.d currentTarget;
    private int nextIndex = 0;
    /** Progress handed to the current target's shape. */
    private float value = 0f;
    private ValueAnimator targetAnimator;
    private ObjectAnimator fadeAnimator;
    private boolean targetClosing = false;
    private boolean finishing = false;
    private boolean started = false;

    f(Activity activity, e spotlight, ArrayList<com.takusemba.spotlight.b.d> targets) {
        super(activity);
        this.activity = activity;
        this.spotlight = spotlight;
        this.targets = targets;
        setWillNotDraw(false);
        // The shapes clear the overlay colour; that needs a layer of the view's own.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        spotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap-to-close is read now, since a target listener may switch it on mid-run.
                if (f.this.spotlight.isClosedOnTouchedOutside() && currentTarget != null && !finishing
                        && (targetAnimator == null || !targetAnimator.isRunning()) && value > 0f) {
                    closeCurrentTarget();
                }
            }
        });
    }

    boolean belongsTo(e owner) {
        return spotlight == owner;
    }

    void start() {
        if (started) {
            return;
        }
        started = true;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setAlpha(0f);
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        fadeAnimator = fadeIn;
        fadeIn.setDuration(spotlight.fadeDuration());
        fadeIn.setInterpolator(spotlight.fadeAnimation());
        fadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                c listener = spotlight.stateListener();
                if (listener != null) {
                    listener.a();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A fade-in cut short by finish() leaves the alpha to the fade-out.
                if (!finishing && fadeAnimator == fadeIn) {
                    setAlpha(1f);
                    startNextTarget();
                }
            }
        });
        fadeIn.start();
    }

    private void startNextTarget() {
        if (nextIndex >= targets.size()) {
            finish();
            return;
        }
        final com.takusemba.spotlight.b.d target = targets.get(nextIndex++);
        currentTarget = target;
        targetClosing = false;
        value = 0f;
        removeAllViews();
        if (target.getOverlay() != null) {
            if (target.getOverlay().getParent() instanceof ViewGroup) {
                ((ViewGroup) target.getOverlay().getParent()).removeView(target.getOverlay());
            }
            addView(target.getOverlay(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        targetAnimator = progressAnimator(target, 0f, 1f);
        targetAnimator.addListener(new AnimatorListenerAdapter() {
            boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                if (target.getListener() != null) {
                    target.getListener().a(target);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled || currentTarget != target) return;
                // From here on every redraw passes exactly 1, which starts the shapes' loops.
                value = 1f;
                invalidate();
            }
        });
        targetAnimator.start();
    }

    /** An animator that moves the effects' progress from one value to another over the target's duration. */
    private ValueAnimator progressAnimator(com.takusemba.spotlight.b.d target, float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(target.getDuration());
        animator.setInterpolator(target.getAnimation());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation != targetAnimator) return;
                value = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        return animator;
    }

    void closeCurrentTarget() {
        final com.takusemba.spotlight.b.d target = currentTarget;
        if (target == null || targetClosing || finishing) {
            return;
        }
        targetClosing = true;
        if (targetAnimator != null) {
            targetAnimator.cancel();
        }
        targetAnimator = progressAnimator(target, value, 0f);
        targetAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (currentTarget != target) return;
                // The shape gets exactly 0 on the next draw, which stops its loops; the target is
                // taken away only after that draw.
                value = 0f;
                invalidate();
                post(new Runnable() {
                    @Override
                    public void run() {
                        endTarget(target);
                        if (!finishing) {
                            startNextTarget();
                        }
                    }
                });
            }
        });
        targetAnimator.start();
    }

    private void endTarget(com.takusemba.spotlight.b.d target) {
        if (currentTarget != target) return;
        currentTarget = null;
        targetAnimator = null;
        removeAllViews();
        invalidate();
        if (target.getListener() != null) {
            target.getListener().b(target);
        }
    }

    void finish() {
        if (finishing) {
            return;
        }
        finishing = true;
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        // The duration is read now: a target listener may have changed it since the start.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0f);
        fadeAnimator = fadeOut;
        fadeOut.setDuration(spotlight.fadeDuration());
        fadeOut.setInterpolator(spotlight.fadeAnimation());
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (targetAnimator != null) {
                    targetAnimator.cancel();
                    targetAnimator = null;
                }
                currentTarget = null;
                removeAllViews();
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(f.this);
                }
                c listener = spotlight.stateListener();
                if (listener != null) {
                    listener.b();
                }
            }
        });
        fadeOut.start();
    }

    @SuppressWarnings("deprecation")
    private int overlayColor() {
        int res = spotlight.overlayColorRes();
        if (res == 0) {
            return e.DEFAULT_OVERLAY_COLOR;
        }
        try {
            return getResources().getColor(res);
        } catch (Resources.NotFoundException ex) {
            return e.DEFAULT_OVERLAY_COLOR;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The colour is resolved on every draw, so a change made by a target listener shows at once.
        canvas.drawColor(overlayColor());
        com.takusemba.spotlight.b.d target = currentTarget;
        if (target != null && target.c() != null) {
            target.c().a(canvas, target.getPoint(), value, spotPaint);
        }
    }
}

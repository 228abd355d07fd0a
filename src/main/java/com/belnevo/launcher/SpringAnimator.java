/*
 * Animates a float with a spring-like overshoot. Each animate call runs a ValueAnimator past the
 * target by the tension share. When that run ends uncancelled, it calls animate again from the
 * overshoot back to the target, so the swing shrinks until it is within 5 units. Values go to the
 * Callback, which gets onStart once per sequence and onEnd when the sequence settles; stop and
 * cancel interrupt the chain.
 */
package com.belnevo.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class SpringAnimator {

    private Callback callback;
    private boolean started = false;
    private boolean stopped = false;
    ValueAnimator animator;

    public interface Callback{
        public void onStart();
        public void onUpdate(Object value);
        public void onEnd();
        public void onCancel();
    }

    public SpringAnimator()
    {
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    public void stop()
    {
        stopped = true;
    }

	/**
	 * Trace with start 0, end 100 and tension 0.2: the first run goes to 120. The next goes from
	 * 120 to 96, since the 20 gap grows to 24. Then 96 to 100 exactly, because the gap is under 5,
	 * and the final call sees a zero gap and ends. Only the first run uses delay; each later run
	 * gets no delay, the same duration and an AccelerateDecelerateInterpolator.
	 */
	public void animate(final int duration, final long delay, final float start, final float end, final int direction, final float tension, final Interpolator interpolator)
	{
		// A zero gap ends the sequence, as does a pending stop, which is cleared here so the
		// animator can run again.
		if(end-start==0||stopped)
        {
            stopped = false;
            if(callback!=null)
                callback.onEnd();
            started = false;
            Logger.log("AnimateSpring","finish");
            return;
        }

        // started limits onStart to one call per sequence; an animator left from an earlier
        // sequence is cancelled here, which reports onCancel.
        if(callback!=null&&!started)
        {
            callback.onStart();
            if(animator!=null)
                cancel();
            started = true;

            Logger.log("AnimateSpring","created");
        }
		
		float finalEnd=end;
		if(Math.abs(end-start)<=5)
		{
            Logger.log("AnimateSpring", "Ending");
		}
		else
		{
			finalEnd=start+(end-start)*(1f+tension);
		}
		Logger.log("AnimateSpring","start="+start+" end="+finalEnd+" final="+end+" direction="+direction);
		if(animator!=null)
			animator.cancel();
		animator=ValueAnimator.ofFloat(start,finalEnd);
		animator.setInterpolator(interpolator);
        final float targetEnd=finalEnd;
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			float current=0;
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
                // After stop, the next frame cancels the run, and the cancelled flag below then
                // keeps the spring from calling animate again.
                if(stopped)
                {
                    animator.cancel();
                }
                else {
                    current = (float) animation.getAnimatedValue();
                    if(callback!=null)
                        callback.onUpdate(animation.getAnimatedValue());
                    Logger.log("AnimateSpring", "current=" + current);
                }
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			boolean cancelled=false;
			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled=true;
			}
			@Override
			public void onAnimationEnd(Animator animation) {
                // overshoot reached: spring back towards the real target
                if (!cancelled) {
                    Logger.log("AnimateSpring", "inverting lastX=" + targetEnd + " target=" + end);
                    animate(duration, 0, targetEnd, end, direction, tension, new AccelerateDecelerateInterpolator());
                }
			}
		});
		animator.setStartDelay(delay);
		animator.setDuration(duration);
		animator.start();
	}

    public void cancel()
    {
        if(animator!=null)
        {
            Logger.log("AnimateSpring","cancel");
            animator.cancel();
            if(callback!=null)
                callback.onCancel();
        }
    }
}

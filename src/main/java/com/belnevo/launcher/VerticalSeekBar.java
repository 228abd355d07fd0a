/*
 * Seek bar turned on its side: measuring and size changes swap width and height, drawing rotates
 * the canvas by -90 degrees, and touches map the y position to progress with the top at max. The
 * change listener is kept here instead of being passed to the base class, so only onTouchEvent
 * reports to it.
 */
package com.belnevo.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
	
	private SeekBar.OnSeekBarChangeListener changeListener;
	
	public VerticalSeekBar(Context context) {
		super(context);
	}

    public VerticalSeekBar(Context mContext, AttributeSet attrs,
			int defStyle) {
		super(mContext, attrs, defStyle);
	}

    public VerticalSeekBar(Context mContext, AttributeSet attrs){
        super(mContext, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the swapped sizes so the base class lays out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener mListener){
    	changeListener=mListener;
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and then shifting by the height puts the track's start at the bottom
        // edge.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
 
        // Progress is max minus the touched share of the height: with max 100, height 400 and y
        // 100, it is 100 - (int)(100*100/400) = 75. ACTION_DOWN only starts tracking, and
        // ACTION_UP sets progress only when a listener is set.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	if(changeListener!=null)
        		changeListener.onStartTrackingTouch(this);
        	break;
        case MotionEvent.ACTION_UP:
        	if(changeListener!=null){
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                changeListener.onProgressChanged(VerticalSeekBar.this, getMax() - (int) (getMax() * event.getY() / getHeight()),true);
        		changeListener.onStopTrackingTouch(this);
        	}
        	break;
        case MotionEvent.ACTION_MOVE:
        	setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
            if(changeListener!=null)
        		changeListener.onProgressChanged(VerticalSeekBar.this, getMax() - (int) (getMax() * event.getY() / getHeight()),true);
            break;
 
        case MotionEvent.ACTION_CANCEL:
            break;
        }
        // Every event is reported as handled while enabled, so this view keeps receiving the rest
        // of the gesture.
        return true;
    }
}

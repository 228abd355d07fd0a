/*
 * RelativeLayout that hands the choice of stealing touches from its children to a listener.
 * onInterceptTouchEvent returns whatever the listener says, and without a listener the layout
 * never intercepts.
 */
package com.belnevo.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchInterceptingRelativeLayout extends RelativeLayout {

    public interface OnInterceptedTouchListener{
        public boolean onIntercept(MotionEvent ev);
    }

    private OnInterceptedTouchListener interceptListener;

    public void setOnInterceptedTouchEventListener(OnInterceptedTouchListener onInterceptedTouchEventListener){
        interceptListener=onInterceptedTouchEventListener;
    }

    public TouchInterceptingRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public TouchInterceptingRelativeLayout(Context context,
                                           AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchInterceptingRelativeLayout(Context context,
                                           AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TouchInterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context)
    {

    }

    /**
     * Returning true routes the rest of the gesture to this layout's own onTouchEvent and sends a
     * cancel to the child that had it. The listener sees each event that passes through while it
     * keeps returning false.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (interceptListener!=null&&interceptListener.onIntercept(ev));
    }


}

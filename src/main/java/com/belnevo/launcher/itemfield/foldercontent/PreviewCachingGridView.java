/*
 * A GridView with no behavior of its own: each constructor only forwards to the matching GridView
 * constructor.
 */
package com.belnevo.launcher.itemfield.foldercontent;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PreviewCachingGridView extends GridView {
    public PreviewCachingGridView(Context context) {
        super(context);
    }

    public PreviewCachingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewCachingGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * GridView offers the four-argument constructor only from API 21, which this annotation
     * records.
     */
    @TargetApi(value = 21)
    public PreviewCachingGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}

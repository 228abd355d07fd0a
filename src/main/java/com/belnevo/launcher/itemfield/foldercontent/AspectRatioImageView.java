/*
 * Measures an image view so its height follows the drawable's proportions at the width the parent
 * offers. The width comes from the width spec's size, and the height is derived from the
 * drawable's intrinsic size. Without a drawable, the normal ImageView measurement applies.
 */
package com.belnevo.launcher.itemfield.foldercontent;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class AspectRatioImageView extends AppCompatImageView {

    //region Instantiation
// --------------------------------------------------------------------------

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //endregion

    //region Layout
// --------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(getDrawable() != null) {

            int specWidth = MeasureSpec.getSize(widthMeasureSpec);
            int imageWidth = getDrawable().getIntrinsicWidth();
            int imageHeight = getDrawable().getIntrinsicHeight();
            if (imageWidth != 0 && imageHeight != 0) {
                // Height scales with width, for example a 300 px spec and a 100x50 drawable give
                // 300 * 50 / 100 = 150, with integer division truncating.
                int realHeight = specWidth * imageHeight / imageWidth;
                setMeasuredDimension(specWidth, realHeight);
            } else {
                setMeasuredDimension(specWidth, MeasureSpec.getSize(heightMeasureSpec));
            }
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //endregion

}

/*
 * Plain ImageView: unlike appcompat, srcCompat and tint attributes are ignored.
 */
package android.support.v7.widget;

// Stand-in for appcompat-v7's android.support.v7.widget.AppCompatImageView (27.1): the framework
// ImageView with the constructors AspectRatioImageView calls.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {

    public AppCompatImageView(Context context) {
        super(context);
    }

    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

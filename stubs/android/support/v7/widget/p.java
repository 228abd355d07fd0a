package android.support.v7.widget;

// Stand-in for appcompat-v7's AppCompatImageView (27.1) under its shrunk name p: the framework
// ImageView with the constructors RectImageView calls.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class p extends ImageView {

    public p(Context context) {
        super(context);
    }

    public p(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public p(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

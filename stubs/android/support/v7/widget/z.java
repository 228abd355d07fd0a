package android.support.v7.widget;

// Stand-in for appcompat-v7's AppCompatTextView (27.1) under its shrunk name z: the framework
// TextView with the constructors the launcher's subclasses call (VerticalTextView,
// CustomEllipsizeTextView).

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class z extends TextView {

    public z(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public z(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

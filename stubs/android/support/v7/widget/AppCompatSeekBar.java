package android.support.v7.widget;

// Stand-in for appcompat-v7's android.support.v7.widget.AppCompatSeekBar (27.1): the framework
// SeekBar with the constructors VerticalSeekBar and layout inflation call.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class AppCompatSeekBar extends SeekBar {

    public AppCompatSeekBar(Context context) {
        super(context);
    }

    public AppCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

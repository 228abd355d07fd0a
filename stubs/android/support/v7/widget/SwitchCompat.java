package android.support.v7.widget;

// Stand-in for appcompat-v7's android.support.v7.widget.SwitchCompat (27.1): the framework Switch,
// inflated from layouts (SubtextedSwitch finds it by id).

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

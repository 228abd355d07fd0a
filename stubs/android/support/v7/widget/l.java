package android.support.v7.widget;

// Stand-in for appcompat-v7's AppCompatEditText (27.1) under its shrunk name l: the framework
// EditText, created in code by PresetDialogManager.

import android.content.Context;
import android.widget.EditText;

public class l extends EditText {

    public l(Context context) {
        super(context);
    }
}

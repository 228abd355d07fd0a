/*
 * Settings row that pairs a header, a subtext and a pro overlay icon with a SwitchCompat. Every
 * constructor runs init, which inflates the layout into the row, looks up the child views and
 * reads header and subtext from the SubtextedSwitch styleable attributes. It also makes a tap
 * anywhere on the row toggle the switch. Checked state and its listener live on the switch itself.
 */
package com.belnevo.launcher.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevo.launcher.ResourceHelper;

public class SubtextedSwitch extends RelativeLayout {
    SwitchCompat switchView;
    TextView headerText;
    TextView subText;
    ImageView proIcon;
    private boolean switchVisible = true;

    public SubtextedSwitch(Context context) {
        super(context);
        init(context, null);
    }

    public SubtextedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SubtextedSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SubtextedSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * INVISIBLE rather than GONE keeps the switch's space, so the text beside it does not shift.
     */
    public void setSwitchVisible(boolean switchVisible) {
        this.switchVisible = switchVisible;
        if(switchView != null) {
            if (switchVisible) {
                switchView.setVisibility(VISIBLE);
            } else {
                switchView.setVisibility(INVISIBLE);
            }
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    /**
     * Reports false rather than throwing when the switch view is missing.
     */
    public boolean isChecked() {
        return switchView != null && switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        if(switchView != null) switchView.setChecked(checked);
    }

    public void setProOverlay(boolean canEnable) {
        if(canEnable) proIcon.setVisibility(View.VISIBLE);
        else proIcon.setVisibility(View.GONE);
    }

    public void setSubText(String text) {
        if(subText != null) subText.setText(text);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, ResourceHelper.getLayoutId("subtexted_switch"), this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setBackground(context.getDrawable(ResourceHelper.getDrawableId("ripple")));
        else setBackground(null);
        setClickable(true);
        // A tap toggles the switch, which fires any listener given to setOnCheckedChangeListener.
        // switchView is found below but read only when a click arrives. Calling setOnClickListener
        // on this row from outside replaces the toggle.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView.setChecked(!switchView.isChecked());
            }
        });

        switchView = (SwitchCompat) findViewById(ResourceHelper.getViewId("swSwitch"));
        proIcon = (ImageView) findViewById(ResourceHelper.getViewId("ivProIcon"));

        if(!switchVisible) {
            switchView.setVisibility(INVISIBLE);
        }

        subText = (TextView) findViewById(ResourceHelper.getViewId("tvSub"));
        headerText = (TextView) findViewById(ResourceHelper.getViewId("tvHead"));

        // Unlike BadgedSubtextedBitmap, an empty subtext is not hidden here, so the header keeps
        // its layout position.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceHelper.getStyleableArray("SubtextedSwitch"));
            String header = a.getString(ResourceHelper.getStyleableId("SubtextedSwitch_text"));
            String sub = a.getString(ResourceHelper.getStyleableId("SubtextedSwitch_subtext"));
            if(header != null) {
                headerText.setText(header);
            }
            if(sub != null) {
                subText.setText(sub);
            }

            a.recycle();
        }

        // The theme's selectableItemBackground is applied last and replaces the background chosen
        // above.
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        setBackgroundResource(outValue.resourceId);
    }
}

/*
 * Settings row inflated from a layout holding an icon, a header, an optional subtext and a pro
 * overlay icon. Every constructor runs init, which looks up the child views and applies header and
 * subtext from the SubtextedSwitch styleable attributes. It also installs one internal click
 * listener that forwards to whatever listener setOnClickListener stored. The icon comes from a
 * Bitmap passed to setBitmap or from a BitmapProvider, which is asked once when it is set.
 */
package com.belnevo.launcher.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.ResourceHelper;

public class BadgedSubtextedBitmap extends RelativeLayout {
    OnClickListener clickListener;

    ImageView iconView;
    TextView headerText;
    TextView subText;
    ImageView proIcon;
    /**
     * Field initializers run after the RelativeLayout constructor returns, so getContext() is
     * already available here.
     */
    float paddingDp = GraphicsUtils.dpToPx(8, getContext());
    private boolean iconVisible = true;
    BitmapProvider bitmapProvider;

    public BadgedSubtextedBitmap(Context context) {
        super(context);
        init(context, null);
    }

    public BadgedSubtextedBitmap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BadgedSubtextedBitmap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BadgedSubtextedBitmap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Stores the listener instead of replacing the view's own. The forwarding listener from init
     * stays attached, and passing null just stops forwarding.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }

    /**
     * The provider is asked for a bitmap only here, so later image changes need another call or
     * setBitmap.
     */
    public void setImageCreation(BitmapProvider provider) {
        bitmapProvider = provider;
        if(bitmapProvider != null && iconView != null) {
            iconView.setImageBitmap(bitmapProvider.getBitmap());
        }
    }

    public void setBitmap(Bitmap bitmap) {
        if(iconView != null) iconView.setImageBitmap(bitmap);
    }

    /**
     * Relies on proIcon having been found in init; GONE removes the overlay from layout rather
     * than just hiding it.
     */
    public void setProOverlay(boolean canEnable) {
        if(canEnable) proIcon.setVisibility(View.VISIBLE);
        else proIcon.setVisibility(View.GONE);
    }

    public void setSubText(String text) {
        if(subText != null) subText.setText(text);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, ResourceHelper.getLayoutId("subtexted_image"), this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setBackground(context.getDrawable(ResourceHelper.getDrawableId("ripple")));
        else setBackground(null);
        setClickable(true);

        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) clickListener.onClick(v);
            }
        });

        iconView = (ImageView) findViewById(ResourceHelper.getViewId("ivIcon"));

        // Posted so it runs on the UI thread after construction, replacing the inflated icon size
        // with 48 x 24 dp truncated to whole pixels.
        iconView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                params.height = (int)GraphicsUtils.dpToPx(24, getContext());
                params.width = (int)GraphicsUtils.dpToPx(48, getContext());
                iconView.setLayoutParams(params);
            }
        });
        // During construction bitmapProvider is still null, so this clears the icon; a provider
        // supplies its image later through setImageCreation.
        if(bitmapProvider != null) iconView.setImageBitmap(bitmapProvider.getBitmap());
        else iconView.setImageBitmap(null);
        proIcon = (ImageView) findViewById(ResourceHelper.getViewId("ivProIcon"));

        if(!iconVisible) {
            iconView.setVisibility(INVISIBLE);
        }

        subText = (TextView) findViewById(ResourceHelper.getViewId("tvSub"));
        headerText = (TextView) findViewById(ResourceHelper.getViewId("tvHead"));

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
            // A missing or empty subtext hides the subtext view and, once posted, centers the
            // header vertically in place of its top alignment.
            if(sub == null || sub.length() == 0) {
                subText.setVisibility(GONE);
                headerText.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerText.getLayoutParams();
                        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        headerText.setLayoutParams(params);
                    }
                });
            }
            // recycle hands the TypedArray back to the framework, so it must not be read after
            // this.
            a.recycle();
        }

        // The theme's selectableItemBackground is applied last and replaces the background chosen
        // above.
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        setBackgroundResource(outValue.resourceId);
    }

    public interface BitmapProvider {
        Bitmap getBitmap();
    }
}

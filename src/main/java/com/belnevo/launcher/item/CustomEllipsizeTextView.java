/*
 * Ellipsizes by hand: after each measure, if the text needs more than maxLines lines, it cuts
 * characters from the end, appends the ellipsis and the postfix, and measures again until the text
 * fits. The postfix, the ellipsis and maxLines come from styled attributes. When the settled text
 * differs from the last reported one, it invalidates a registered companion view and fires the
 * change listener in a posted Runnable; both must be set for that to happen.
 */
package com.belnevo.launcher.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.z;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;

public class CustomEllipsizeTextView extends z {

    int lastWidth = -1;
    /**
     * Last text reported to the listener, so an unchanged text doesn't fire it again.
     */
    String lastText = null;

    private int maxLines = 2;
    private String ellipsis = "\u2026";
    private String postfix;

    public CustomEllipsizeTextView(Context context) {
        this(context, null);
    }

    public CustomEllipsizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private OnTextChangedListener onTextChangedListener;

    private String text;
    private boolean truncated;

    private View invalidateView;

    public void setInvalidateField(View invalidateView) {
        this.invalidateView = invalidateView;
    }

    public View getInvalidateField() {
        return invalidateView;
    }

    public CustomEllipsizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Ellipsizing is done by hand in onMeasure
        setEllipsize(null);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, ResourceHelper.getStyleableArray("CustomEllipsizeTextView"), 0, 0
        );

        try {
            int index = attributes.getResourceId(ResourceHelper.getStyleableId("CustomEllipsizeTextView_postfix"), 0);
            if (index > 0) {
                postfix = context.getString(index);
            } else {
                postfix = "";
            }
            index = attributes.getResourceId(ResourceHelper.getStyleableId("CustomEllipsizeTextView_ellipsis"), 0);
            if (index > 0) {
                ellipsis = context.getString(index);
            } else {
                // Without the attribute the ellipsis is empty, replacing the default character, so
                // only the postfix marks the cut.
                ellipsis = "";
            }
            maxLines = attributes.getInt(ResourceHelper.getStyleableId("CustomEllipsizeTextView_maxLines"), 2);

        } finally {
            attributes.recycle();
        }
    }

    public void setEllipsis(String ellipsis) {
        this.ellipsis = ellipsis;
    }

    public String getEllipsis() {
        return ellipsis;
    }

    /**
     * Fires the new listener once right away so it can act on the current text.
     */
    public void setOnTextChanged(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
        if (onTextChangedListener != null) {
            onTextChangedListener.onTextChanged();
        }
    }

    public void setPostfixString(String s) {
        this.postfix = s;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getText().toString().length() == 0) return;

        Layout layout = getLayout();
        if (layout != null) {
            if (layout.getLineCount() > maxLines) {
                String com = ellipsis + postfix;
                text = getText().toString();
                Logger.log("EllipsizeText", "maxLines exceeded " + text);
                if (!TextUtils.isEmpty(text) && text.length() > 1) {
                    // Removes one character plus the length of ellipsis and postfix, e.g.
                    // "Calendar" with "…" and no postfix: 8 − 1 − 1 = 6 keeps "Calend", shown as
                    // "Calend…". On later passes the appended suffix is among the removed
                    // characters, so each further pass shortens the visible text by one.
                    text = text.substring(0, text.length() - 1 - com.length());
                    truncated = true;
                    setText(text + com);
                    // Re-enters onMeasure with the shorter text; returning here keeps the
                    // intermediate text from being reported.
                    measure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            lastWidth = getWidth();
        }

        if (!getText().toString().equals(lastText) && onTextChangedListener != null && invalidateView != null) {
            Logger.log("EllipsizeText", "maxLines included " + getText().toString());
            lastText = getText().toString();
            Logger.log("EllipsizeText", "Text updated");
            invalidateView.invalidate();
            invalidateView.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("EllipsizeText", "Listener fired on " + lastText);
                    if (onTextChangedListener != null) {
                        onTextChangedListener.onTextChanged();
                    }
                }
            });
        }
    }

    /**
     * Called after a new fitted text has been measured and the companion view invalidated.
     */
    public interface OnTextChangedListener {
        void onTextChanged();
    }
}

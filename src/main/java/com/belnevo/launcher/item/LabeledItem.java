package com.belnevo.launcher.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.itemfield.ItemField;

/**
 * Item with a text label under its content. The label is the view with id "label" in the item
 * layout (one is created at the bottom of the layout when the layout has none). The label's height
 * is kept as the item's margin, the room below the icon: 0 while the label is hidden.
 * With auto-size on, the label is shown and takes the height its text needs; with auto-size off
 * (the field shows no icon texts) it is hidden.
 */
public class LabeledItem extends ScaledItem {

	// Label view inside the item layout
	protected TextView labelView;
	// Layout the label view belongs to
	private RelativeLayout labelParent;
	// Last label text
	private String labelText;
	// Show the label and size it to its text?
	private boolean autoSize = true;
	// Fixed label height set by setLabelHeight, -1 while the label wraps its text
	private int fixedLabelHeight = -1;

	public LabeledItem(Context context) {
		super(context);
	}

	public LabeledItem(Context context, long timestamp, float x, float y, float width, float height) {
		super(context, timestamp, x, y, width, height);
	}

	public LabeledItem(Context context, ScaledItem prev) {
		super(context, prev);
		if (prev instanceof LabeledItem) {
			this.autoSize = ((LabeledItem) prev).getAutoSize();
			this.labelText = ((LabeledItem) prev).labelText;
		}
	}

	/**
	 * The label follows the icon-text setting of the field the item goes to.
	 */
	@Override
	public void setItemField(ItemField itemField) {
		super.setItemField(itemField);
		if (itemField != null && itemField.getFieldName() != null) {
			setAutoSize(itemField.getAutoSize());
		}
	}

	/**
	 * Looks up the label view of layout; labelView stays null when the layout has none.
	 */
	public void findLabelView(RelativeLayout layout) {
		if (layout == null) {
			return;
		}
		View view = layout.findViewById(ResourceHelper.getViewId("label"));
		if (view instanceof TextView) {
			labelView = (TextView) view;
			labelParent = layout;
			bindLabelListener();
		}
	}

	/**
	 * Finds the label view of layout, or creates one aligned to the bottom of the layout.
	 */
	public void initLabelView(RelativeLayout layout) {
		if (layout == null) {
			return;
		}
		if (labelView != null && labelParent == layout && labelView.getParent() == layout) {
			return;
		}
		labelView = null;
		findLabelView(layout);
		if (labelView == null) {
			TextView label = new TextView(context);
			label.setId(ResourceHelper.getViewId("label"));
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			label.setSingleLine(true);
			label.setEllipsize(TextUtils.TruncateAt.END);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			label.setTextColor(0xFFFFFFFF);
			label.setShadowLayer(GraphicsUtils.dpToPx(2, context), 0, 0, 0xFF000000);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layout.addView(label, params);
			labelView = label;
			labelParent = layout;
		}
		applyLabelHeight();
	}

	/**
	 * Shows text in the label of layout (the label is found or created first) and updates the
	 * margin to the label's height. A null layout leaves everything as it is.
	 */
	public void setLabel(String text, RelativeLayout layout) {
		if (layout == null) {
			return;
		}
		initLabelView(layout);
		labelText = text;
		if (labelView == null) {
			return;
		}
		if (text != null && !text.equals(labelView.getText().toString())) {
			labelView.setText(text);
		}
		labelView.setVisibility(isLabelShown() ? View.VISIBLE : View.GONE);
		updateMargin();
	}

	// Is auto-size on?
	public boolean getAutoSize() {
		return autoSize;
	}

	/**
	 * Turns the label on (sized to its text) or off. On a change the label is re-applied, and the
	 * ghost callback is told, so a floating ghost animates to the new label height.
	 */
	public void setAutoSize(boolean autoSize) {
		if (this.autoSize == autoSize) {
			return;
		}
		this.autoSize = autoSize;
		fixedLabelHeight = -1;
		clearLabelState();
		if (labelView != null) {
			labelView.setVisibility(isLabelShown() ? View.VISIBLE : View.GONE);
			applyLabelHeight();
			updateMargin();
		}
		refreshLayout();
		notifyGhostEnd();
	}

	/**
	 * Fixes the label height (and so the margin) at height px; GhostItem animates it between two
	 * label states. refreshLabel lets the label wrap its text again.
	 */
	public void setLabelHeight(int height) {
		fixedLabelHeight = Math.max(0, height);
		margin = fixedLabelHeight;
		applyLabelHeight();
		refreshLayout();
	}

	/**
	 * Lays the label out again for the current text and size; auto-size follows the icon-text
	 * setting of the item's field.
	 */
	public void refreshLabel() {
		fixedLabelHeight = -1;
		if (getItemField() != null && getItemField().getFieldName() != null) {
			autoSize = getItemField().getAutoSize();
		}
		resetLabelState();
		if (labelView != null) {
			labelView.setVisibility(isLabelShown() ? View.VISIBLE : View.GONE);
			applyLabelHeight();
			if (labelText != null && !labelText.equals(labelView.getText().toString())) {
				labelView.setText(labelText);
			}
		}
		clearLabelState();
		updateMargin();
		refreshLayout();
		if (getItemField() != null) {
			getItemField().invalidate();
		}
	}

	/**
	 * Lets the label redraw v when its text settles (the item views are not attached to a window;
	 * v draws them).
	 */
	public void recycleViews(View v) {
		if (labelView instanceof CustomEllipsizeTextView) {
			((CustomEllipsizeTextView) labelView).setInvalidateField(v);
		}
	}

	/**
	 * Re-applies the label state to the label view; subclasses put their text back.
	 */
	public void clearLabelState() {
		if (labelView != null) {
			labelView.setAlpha(1f);
			if (labelText != null) {
				labelView.setText(labelText);
			}
		}
	}

	/**
	 * Brings the label view reference up to date with the item layout; subclasses look it up in
	 * their own layout.
	 */
	public void resetLabelState() {
		if (getView() instanceof RelativeLayout) {
			findLabelView((RelativeLayout) getView());
		}
	}

	// Label shown at all?
	private boolean isLabelShown() {
		return autoSize && fixedLabelHeight != 0;
	}

	// Label view height: wrapped or fixed
	private void applyLabelHeight() {
		if (labelView == null) {
			return;
		}
		ViewGroup.LayoutParams params = labelView.getLayoutParams();
		if (params == null) {
			return;
		}
		int height = fixedLabelHeight >= 0 ? fixedLabelHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
		if (params.height != height) {
			params.height = height;
			labelView.setLayoutParams(params);
		}
		if (fixedLabelHeight > 0 && autoSize) {
			labelView.setVisibility(View.VISIBLE);
		}
	}

	// Margin = height the label takes now
	private void updateMargin() {
		if (fixedLabelHeight >= 0) {
			margin = fixedLabelHeight;
			return;
		}
		if (labelView == null || labelView.getVisibility() == View.GONE) {
			margin = 0;
			return;
		}
		int width = (int) (baseWidth * scaleX + padding);
		if (width <= 0) {
			width = Math.max(labelView.getWidth(), 1);
		}
		labelView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		margin = labelView.getMeasuredHeight();
		Logger.log("ItemLabel", "Label '" + labelText + "' height=" + margin);
	}

	// A label that trims itself reports each settled text: the margin follows it
	private void bindLabelListener() {
		if (labelView instanceof CustomEllipsizeTextView) {
			((CustomEllipsizeTextView) labelView).setOnTextChanged(
					new CustomEllipsizeTextView.OnTextChangedListener() {
						@Override
						public void onTextChanged() {
							float previous = margin;
							updateMargin();
							if (previous != margin) {
								notifyGhostEnd();
							}
						}
					});
		}
	}
}

/*
 * Shows a two-button AlertDialog whose title, body text, button labels and click listeners are set
 * through the setters before the fragment is shown. onCreateDialog reads those fields once,
 * inflates the yes/no layout for the body and binds each listener to its button.
 */
package com.belnevo.launcher.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnevo.launcher.ResourceHelper;

public class ConfirmDialog extends DialogFragment {
	int positiveText = android.R.string.ok;
	int negativeText = android.R.string.cancel;
	int titleRes = ResourceHelper.getStringId("dialog_delete_playlist");
	/**
	 * Stays -1 unless setMessageRes is called, and onCreateDialog passes it straight to
	 * TextView.setText, so a caller must set a real string id before showing.
	 */
	int messageRes = -1;
	/**
	 * A null listener still leaves its button working, because AlertDialog then only dismisses the
	 * dialog on click.
	 */
	OnClickListener positiveListener = null;
	OnClickListener negativeListener = null;

	public void setMessageRes(int resid) {
		this.messageRes = resid;
	}

	public void setTitleRes(int resid) {
		this.titleRes = resid;
	}

	public void setNegativeText(int negativeText) {
		this.negativeText = negativeText;
	}

	public void setPositiveText(int positiveText) {
		this.positiveText = positiveText;
	}

	public void setPositiveListener(OnClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	public void setNegativeListener(OnClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	@Override
	@TargetApi(12)
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View myView = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_yes_no"), null, false);
		TextView tvDes = (TextView) myView.findViewById(ResourceHelper.getViewId("dialog_yes_no_tv_data"));
		tvDes.setText(messageRes);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(titleRes));
		builder.setView(myView);
		builder.setPositiveButton(positiveText, positiveListener);
		builder.setNegativeButton(negativeText, negativeListener);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
	}
}

/*
 * Shows a non-cancelable message dialog with one OK button, and keeps its title and message ids
 * across re-creation through the instance-state bundle.
 */
package com.belnevo.launcher.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.belnevo.launcher.ResourceHelper;

public class ThanksDialog extends DialogFragment {
	private int messageRes = ResourceHelper.getStringId("dialog_thanks_message");
	private int titleRes = ResourceHelper.getStringId("dialog_thanks_title");
	/**
	 * Run only by the default OK handler, and ignored when okListener is set.
	 */
	private Runnable onOkAction = null;
	private OnClickListener okListener = null;

	public void setOnOkAction(Runnable onOkAction) {
		this.onOkAction = onOkAction;
	}

	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	public void setMessageRes(int messageRes) {
		this.messageRes = messageRes;
	}

	public void setOkListener(OnClickListener okListener) {
		this.okListener = okListener;
	}

	@Override
	@TargetApi(12)
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restores the ids written by onSaveInstanceState. The current field values serve as
		// fallbacks when a key is absent.
		if (savedInstanceState != null) {
			titleRes = savedInstanceState.getInt("head", titleRes);
			messageRes = savedInstanceState.getInt("body", messageRes);
		}
		// A zero message id falls back to the default thanks text before getString is called.
		if (messageRes == 0) {
			messageRes = ResourceHelper.getStringId("dialog_thanks_message");
		}
		View v = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_yes_no"), null, false);
		String message = getResources().getString(messageRes);
		((TextView) v.findViewById(ResourceHelper.getViewId("dialog_yes_no_tv_data"))).setText(message);
		// Back presses and outside touches no longer close the dialog, so OK is the only way out.
		setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleRes);
		builder.setView(v);
		builder.setPositiveButton(
				android.R.string.ok,
				okListener == null ? new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
						if (onOkAction != null) {
							// Posting runs the action on a later pass of the main loop, after the
							// dismiss call has been handled.
							new Handler().post(onOkAction);
						}
					}
				} : okListener);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the two ids are saved. Listeners and onOkAction stay null in a re-created instance.
		outState.putInt("head", titleRes);
		outState.putInt("body", messageRes);
		super.onSaveInstanceState(outState);
	}
}

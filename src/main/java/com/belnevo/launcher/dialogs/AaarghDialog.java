/*
 * Builds an alert dialog that shows a message from a string resource, or from fallbackMessage when
 * that id is not positive, under a fixed title. Its OK button opens the system application
 * settings screen and its Cancel button only closes it. DialogManager.showAaarghDialog creates it
 * after dismissing the rate and thanks-buy dialogs.
 */
package com.belnevo.launcher.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnevo.launcher.ResourceHelper;

public class AaarghDialog extends DialogFragment { 

	/**
	 * Resolved by name when the fragment object is created; onCreateDialog shows fallbackMessage
	 * whenever this is 0 or below.
	 */
	private int messageId = ResourceHelper.getStringId("dialog_aaargh_message");
	private String fallbackMessage = "";
	private int titleId = ResourceHelper.getStringId("dialog_aaargh_title");
	
	@TargetApi(12)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with a null parent and attach false, because the builder takes the view through
		// setView below.
		View vgLayout = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_yes_no"), null, false);
		
		String message;
		if(messageId > 0){
			Resources res = getResources();
			message = res.getString(messageId);
		}else{
			message = fallbackMessage;
		}
		
		TextView tvMessage = (TextView)vgLayout.findViewById(ResourceHelper.getViewId("dialog_yes_no_tv_data"));
		tvMessage.setText(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(titleId);
		builder.setView(vgLayout);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// ACTION_APPLICATION_SETTINGS opens the system list of application settings;
				// AlertDialog buttons close the dialog after the click without further code.
				startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS));
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}

/*
 * Builds a cancelable welcome dialog from an inflated layout, with a title and a close button.
 * Once it is dismissed outside a configuration change, it asks GuideManager to show guide 1.
 * DialogManager.showGreeterDialog creates it under the greeter tag.
 */
package com.belnevo.launcher.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.guide.GuideManager;

public class GreeterDialog extends DialogFragment {
	
	private String message = "";
	/**
	 * Looked up by name when the fragment object is created, then turned into text by getString in
	 * onCreateDialog.
	 */
	private int greeterTitleId = ResourceHelper.getStringId("greeter_head");
	
	@TargetApi(12)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View vgLayout = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_greeter"), null, false);
		
		String title = getString(greeterTitleId);
		
		// Being cancelable lets back press and outside touch close the dialog without the close
		// button.
		this.setCancelable(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(title);
		builder.setView(vgLayout);
		builder.setPositiveButton(ResourceHelper.getStringId("greeter_close"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
			}
		});
		
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Runs on every dismissal except configuration-change teardown, including the close button and,
		// since the dialog is cancelable, back press or outside touch.
		if (getActivity() == null || !getActivity().isChangingConfigurations())
			GuideManager.getInstance().showGuide(1);
	}
}

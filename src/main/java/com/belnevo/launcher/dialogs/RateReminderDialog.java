package com.belnevo.launcher.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;

/**
 * Like/rate reminder shown for activity command 0x800. "Yes" opens the rate dialog on its stars
 * (with the "don't ask again" box), "No" opens the feedback mail form, "Later" and a cancel store
 * the reminder date through RateDialog.saveRateDate so the reminder waits again.
 */
public class RateReminderDialog extends DialogFragment {

	@TargetApi(12)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View vgLayout = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_yes_no"), null, false);
		TextView tvMessage = (TextView) vgLayout.findViewById(ResourceHelper.getViewId("dialog_yes_no_tv_data"));
		tvMessage.setText(ResourceHelper.getStringId("dialog_like_rate_message"));

		setCancelable(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(ResourceHelper.getStringId("dialog_like_rate_title"));
		builder.setView(vgLayout);
		builder.setPositiveButton(ResourceHelper.getStringId("dialog_like_rate_yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				openRateDialog(true);
			}
		});
		builder.setNegativeButton(ResourceHelper.getStringId("dialog_like_rate_no"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				openRateDialog(false);
			}
		});
		builder.setNeutralButton(ResourceHelper.getStringId("dialog_please_rate_later"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				remindLater();
			}
		});
		return builder.create();
	}

	/**
	 * rateMode true shows the stars (4 or 5 lead to the store page), false the feedback form. The
	 * reminder date is stored too, so an unfinished rating brings the reminder back later.
	 */
	private void openRateDialog(boolean rateMode) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		RateDialog.saveRateDate(false, activity);
		DialogManager manager = DialogManager.getInstance((MainActivity) activity);
		if (manager != null) {
			manager.showRateDialog(activity.getFragmentManager(), rateMode, rateMode);
		}
	}

	private void remindLater() {
		if (getActivity() != null) {
			RateDialog.saveRateDate(false, getActivity());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		remindLater();
	}
}

/*
 * Runs a rating and feedback dialog in one of two modes chosen by setRateMode. In rate mode the
 * user first picks 1 to 5 stars: above 3 opens the store page, 1 to 3 turns the same dialog into a
 * mail form with a theme spinner and text body, and the later button stores a prompt date in
 * PrefStore. In support mode the mail form opens at once. onCreateDialog builds every view and
 * listener, and onShow replaces the stock button handlers so that clicks can switch forms without
 * closing the dialog. The listeners and sendEmail share the rating, themeIndex and view fields.
 */
package com.belnevo.launcher.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class RateDialog extends DialogFragment {
	/**
	 * Last star count from the rating bar listener, from 0 to 5. The submit logic and the mail
	 * subject both read it.
	 */
	int rating = 0;
	public final int type = 1;
	private TextView messageText;
	private TextView mailHint;
	/**
	 * Built once in onCreateDialog, and each listener below casts it to AlertDialog to reach its
	 * buttons.
	 */
	Dialog dialog;
	RatingBar ratingBar = null;
	private int messageRes = -1;
	private int titleRes = ResourceHelper.getStringId("dialog_please_rate_title");
	private CheckBox newerCheckbox;
	AlertDialog.Builder builder;
	private MainActivity mainActivity;
	private boolean rateMode = true;
	private EditText mailBody;
	private boolean showNewerOption = true;
	/**
	 * A value of 0 or more, together with a non-null initialText, makes onCreateDialog open
	 * straight into the feedback form. A value above 0 also relabels the positive button as send.
	 */
	private int initialRating = -1;
	String initialText = null;
	FragmentManager fragmentManager;
	private LinearLayout mailLayout;
	private Spinner themeSpinner;
	private TextView themeText;
	private int themeIndex = 0;
	DialogInterface.OnClickListener negativeListener;
	View.OnClickListener submitListener;
	private long lastPromptTime;

	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public void setInitialRating(int i) {
		initialRating  = i;
	}

	public void setInitialText(String text) {
		this.initialText = text;
	}

	public void setShowNewerOption(boolean newerOption) {
		this.showNewerOption = newerOption;
	}

	public void setRateMode(boolean mode) {
		this.rateMode = mode;
	}
	
	@Override
	@TargetApi(12)
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mainActivity = (MainActivity) getActivity();
		View v = getActivity().getLayoutInflater().inflate(ResourceHelper.getLayoutId("dialog_rate"), null, false);
		String message = null;
		// With messageRes left at -1, a random entry of the message array is shown each time the
		// dialog is built.
		if (messageRes > 0) {
			message = getResources().getString(messageRes);
		} else {
			String messages[] = getResources().getStringArray(ResourceHelper.getArrayId("dialog_please_rate_message"));
			Random r = new Random();
			message = messages[r.nextInt(messages.length)];
		}
		messageText = (TextView) v.findViewById(ResourceHelper.getViewId("dialog_yes_no_tv_data"));
		mailHint = (TextView) v.findViewById(ResourceHelper.getViewId("tv_mail_body"));
		// In rate mode the hint stays hidden until the feedback form opens.
		if (rateMode) {
			mailHint.setVisibility(View.GONE);
		}
		mailBody = (EditText) v.findViewById(ResourceHelper.getViewId("et_mail_body"));
		mailBody.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The text length gates the positive button only in support mode. More than 10
				// characters enables it, so exactly 10 keeps it disabled.
				if (!rateMode) {
					if (mailBody.getText().length() > 10) {
						((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					} else {
						((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
				}
				// The hint works as a placeholder and is visible only while the body is empty.
				if (s.length() == 0) {
					mailHint.setVisibility(View.VISIBLE);
				} else {
					mailHint.setVisibility(View.GONE);
				}
			}
		});
		mailLayout = (LinearLayout) v.findViewById(ResourceHelper.getViewId("ll_mail_theme"));
		themeSpinner = (Spinner) v.findViewById(ResourceHelper.getViewId("sp_mail_theme"));
		themeText = (TextView) v.findViewById(ResourceHelper.getViewId("tv_mail_theme"));
		themeText.setText(getResources().getStringArray(ResourceHelper.getArrayId("rating_array_mail_themes"))[themeIndex]);
		LinearLayout themelayout = (LinearLayout) v.findViewById(ResourceHelper.getViewId("ll_mail_theme"));
		// Tapping anywhere on the theme row opens the spinner's picker, and the chosen item is
		// then copied into themeText.
		themelayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				themeSpinner.performClick();
			}
		});
		themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// sendEmail uses themeIndex to pick the subject suffix, so the send array needs at
				// least as many entries as the displayed array.
				themeIndex = arg2;
				themeText.setText(getResources().getStringArray(ResourceHelper.getArrayId("rating_array_mail_themes"))[themeIndex]);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		newerCheckbox = (CheckBox) v.findViewById(ResourceHelper.getViewId("dialog_yes_no_cb_newer"));
		ratingBar = (RatingBar) v.findViewById(ResourceHelper.getViewId("rating_bar"));
		// Whole steps from 0 to 5 keep the int cast in the listener exact.
		ratingBar.setStepSize(1f);
		ratingBar.setMax(5);
		ratingBar.setProgress(0);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratBar, float rat, boolean fromUser) {
				rating = (int) rat;
				// A zero rating keeps the positive button disabled, so submit cannot be pressed
				// before a star is chosen.
				if (rating == 0) {
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
		if (!showNewerOption) {
			newerCheckbox.setVisibility(View.GONE);
		}
		messageText.setText(message);
		// Support mode skips the rating stage. The bar is disabled and hidden, which sends every
		// submit press down the mail branch, and the title switches to the support string.
		if (!rateMode) {
			ratingBar.setEnabled(false);
			ratingBar.setVisibility(View.GONE);
			messageText.setVisibility(View.GONE);
			mailBody.setVisibility(View.VISIBLE);
			mailLayout.setVisibility(View.VISIBLE);
			titleRes = ResourceHelper.getStringId("dialog_support_title");
		}
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleRes);
		builder.setView(v);
		
		submitListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In rate mode a press with no stars does nothing, and the dialog stays open.
				if ((ratingBar == null || ratingBar.getProgress() == 0) && rateMode) {
					return;
				}
				
				// An enabled, visible bar means the rating stage. showFeedbackForm disables the
				// bar, so the next press takes the else branch.
				if (ratingBar.isEnabled() && ratingBar.getVisibility() == View.VISIBLE) {							
					// For example, 4 or 5 stars open the store page. lastTimestamp is stamped only
					// if an activity started, but the dialog is dismissed either way.
					if (rating > 3) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
			                    + mainActivity.getApplicationInfo().packageName));
						try {
							startActivity(intent);
							mainActivity.lastTimestamp = (new Date()).getTime();
						} catch (ActivityNotFoundException anfe) {
							Logger.log(anfe);
						}
						RateDialog.this.dismiss();
					} else if (rating > 0) {
						showFeedbackForm();
					} else if (rating == 0 && !rateMode){
						((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
								
				} else {
					// Support mode sends any text, while rate mode needs at least 10 characters. A
					// 9-character body therefore falls through to the confirmation below.
					if (!rateMode
						|| mailBody.getText().length() >= 10) {
						sendEmail();
						dismiss();
					}
					if (rateMode && mailBody.getText().length() < 10) {
						// The confirmation needs a FragmentManager from setFragmentManager.
						// Without one, a short feedback press does nothing.
						if (fragmentManager != null) {
							ActivityCommands.sendCommand4(mainActivity);
							ConfirmDialog dialog = new ConfirmDialog();
							dialog.setMessageRes(ResourceHelper.getStringId("mail_you_sure"));
							dialog.setTitleRes(ResourceHelper.getStringId("mail_you_sure_head"));
							// The negative button carries the send label and closes this dialog.
							// The positive button carries the back label and leaves this dialog
							// open for more editing.
							dialog.setNegativeText(ResourceHelper.getStringId("dialog_send"));
							dialog.setNegativeListener(new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									dismiss();
									// sendCommand256 runs 200 ms after the dismiss, through a
									// Handler on the thread that handled the click.
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											ActivityCommands.sendCommand256(mainActivity);
										}
									}, 200);
									
								}
							});
							dialog.setPositiveText(ResourceHelper.getStringId("dialog_back"));
							dialog.setPositiveListener(new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCommands.sendCommand1(mainActivity);
									
								}
							});
							dialog.show(fragmentManager, "tag_confirm_dialog");
						}
					}
				}
			}
		};
		// The null listener is replaced in onShow by submitListener through setOnClickListener.
		// That drops AlertDialog's automatic dismiss, so the dialog can change forms while staying
		// open.
		builder.setPositiveButton(rateMode ? ResourceHelper.getStringId("dialog_title_rate") : ResourceHelper.getStringId("dialog_send"), null);
		negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A disabled bar in rate mode means the feedback form is showing, so this button
				// acts as back and restores the rating form. Otherwise it records a not-rated
				// choice (rate mode only), calls sendCommand4 and closes.
				if (!ratingBar.isEnabled() && rateMode) {
					showRatingForm();
				} else {
					if (rateMode) recordPromptChoice(false);
					ActivityCommands.sendCommand4(mainActivity);
					RateDialog.this.dismiss();
				}
			}
		};
		
		// Queued on the view so it runs after the dialog is created and its buttons exist. With a
		// preset rating, the positive button starts enabled with the send label; otherwise it
		// stays disabled until input enables it.
		v.post(new Runnable() {
			
			@Override
			public void run() {
				if (initialRating > 0) {
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setText(ResourceHelper.getStringId("dialog_send"));
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					builder.setNegativeButton(ResourceHelper.getStringId("dialog_back"), negativeListener);
				} else {
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
				
			}
		});
		// The negative label is the later string in rate mode and the hide string otherwise. Its
		// click reaches negativeListener through the onShow override.
		builder.setNegativeButton(rateMode ? ResourceHelper.getStringId("dialog_please_rate_later") : ResourceHelper.getStringId("dialog_hide"),
				negativeListener);
		dialog = builder.create();
		// onShow resets the positive label, then installs view-level click handlers on both
		// buttons, so neither button closes the dialog by itself.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE)
					.setText(rateMode 
						? ResourceHelper.getStringId("dialog_title_rate")
						: ResourceHelper.getStringId("dialog_send"));
				 ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(submitListener);
				((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Delegates with the dialog field and BUTTON_NEGATIVE, keeping one code
						// path for this button.
						negativeListener.onClick(RateDialog.this.dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
				
			}
		});
		// Reopens the dialog with an earlier rating and text. setRating also fires the rating
		// listener, which updates rating before the form switches.
		if (initialRating >= 0 && initialText != null) {
			ratingBar.setRating(initialRating);
			mailBody.setText(initialText);
			showFeedbackForm();
		}
		return dialog;
	}


	/**
	 * Turns the same dialog into the mail form. The bar is disabled rather than hidden, which
	 * submitListener and negativeListener read as the feedback stage, and the buttons become send
	 * and back.
	 */
	private void showFeedbackForm() {
		ratingBar.setEnabled(false);
		messageText.setVisibility(View.GONE);
		mailBody.setVisibility(View.VISIBLE);
		mailLayout.setVisibility(View.VISIBLE);
		if (mailBody.getText().length() == 0) {
			mailHint.setVisibility(View.VISIBLE);
		} else {
			mailHint.setVisibility(View.GONE);
		}
		if (newerCheckbox.getVisibility() == View.VISIBLE) {
			newerCheckbox.setVisibility(View.GONE);
		}
		((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setText(ResourceHelper.getStringId("dialog_send"));
		((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setText(ResourceHelper.getStringId("dialog_back"));
		// In support mode send starts disabled, and the text watcher enables it once the body
		// passes 10 characters.
		if (!rateMode) {
			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	
	/**
	 * Reverses showFeedbackForm by re-enabling the bar and hiding the mail views. The newer
	 * checkbox stays hidden once either form switch has run.
	 */
	private void showRatingForm() {
		ratingBar.setEnabled(true);
		mailBody.setVisibility(View.GONE);
		mailLayout.setVisibility(View.GONE);
		mailHint.setVisibility(View.GONE);
		if (newerCheckbox.getVisibility() == View.VISIBLE) {
			newerCheckbox.setVisibility(View.GONE);
		}
		if (rateMode) {
			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setText(ResourceHelper.getStringId("dialog_please_rate_later"));
		} else {
			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setText(ResourceHelper.getStringId("timer_close"));
		}
		if (!rateMode) {
			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	private void sendEmail() {
		// The message/rfc822 type targets mail apps. The subject joins the app version, the chosen
		// theme and, in rate mode, the star count, for example " (Rating 2)".
		Intent sendIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		sendIntent.setType("message/rfc822");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@support.example"});
		try {
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Mix Launcher "
					+ mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName + " "
					+ getResources().getStringArray(ResourceHelper.getArrayId("mail_themes_send"))[themeIndex]
					+ (rateMode ? " (Rating " + rating + ")" : ""));
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info, the subject is built the same way but without the version
			// name.
			Logger.log(e);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Mix Launcher "
					+ getResources().getStringArray(ResourceHelper.getArrayId("mail_themes_send"))[themeIndex]
					+ (rateMode ? " (Rating " + rating + ")" : ""));
		}
		// The typed body is followed by the device report from buildDeviceInfo.
		sendIntent.putExtra(Intent.EXTRA_TEXT, mailBody.getText() + buildDeviceInfo(mainActivity));

		// Prefer the Gmail client when it is installed
		List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);
		ResolveInfo ri = null;
		for( ResolveInfo info: activities )
		{
		    // The last matching activity wins. With a match the intent goes to it directly;
		    // otherwise a chooser is shown.
		    if( info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
		        ri = info;
		}
		if( ri != null )
		{
		    sendIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name );
		}
		
		try {
			if (ri == null) mainActivity.startActivity(Intent.createChooser(sendIntent, "Choose an email client from..."));
			else mainActivity.startActivity(sendIntent);
			// In rate mode lastTimestamp is set to 300000000 ms before now rather than to now. If
			// no app handles the intent, the exception is swallowed and nothing is recorded.
			if (rateMode) mainActivity.lastTimestamp = (new Date()).getTime() - 300000000L;
		} catch (android.content.ActivityNotFoundException ex) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 is handled. A result arriving more than 5000 ms after lastPromptTime
		// counts as rated and a quicker one as not rated, and both paths end with sendCommand4.
		switch (requestCode) {
		case (1):
			if ((new Date()).getTime() - lastPromptTime > 5000) {
				recordPromptChoice(true);
			} else {
				recordPromptChoice(false);
			}
			ActivityCommands.sendCommand4(mainActivity);
			break;
		}
	}

	private void recordPromptChoice(boolean rated) {
		// A checked newer box counts the same as having rated.
		saveRateDate(newerCheckbox.isChecked() || rated, mainActivity);
	}

	/**
	 * Stores -1 for rated and the current epoch millis otherwise, under a key that defaults to 0.
	 * Once -1 is stored it is never overwritten, so a later press of the later button cannot
	 * restart the prompt date.
	 */
	public static void saveRateDate(boolean rated, Activity activity) {
		long date = rated ? -1 : (new Date()).getTime();
		if (PrefStore.getInstance(activity).getLong("reserv_pref_rate_show_date", 0) != -1) {
			PrefStore.getInstance(activity).putLong("reserv_pref_rate_show_date", date).apply();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Builds a CRLF-separated report that is appended to the mail body. If a package info lookup
	 * fails, the exception aborts the concatenation before text is assigned, and an empty string
	 * is returned.
	 */
	public String buildDeviceInfo(Activity activity) {
		String text = new String();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		try {
			// Gets the diagonal in inches from pixels divided by dpi on each axis, cut to one
			// decimal by substring. For example, 1080/400 = 2.7 and 1920/400 = 4.8 give sqrt(7.29
			// + 23.04) ≈ 5.507, shown as 5.5.
			String diag = "" + Math.sqrt(Math.pow(activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().xdpi, 2)
					+ Math.pow(activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().ydpi, 2));
			diag = diag.substring(0, diag.indexOf(".")+2);

			// Each storage variable is added only when it is set in the process environment.
			String emulatedStorageExt = System.getenv("EMULATED_STORAGE_TARGET");
			String physicalStorageExt = System.getenv("EXTERNAL_STORAGE");
			String physicalStorageInt = System.getenv("SECONDARY_STORAGE");
			
			// Key holds characters 50 to 79 of the first signature's char form. Total RAM is
			// listed only on Jelly Bean or later, where MemoryInfo.totalMem exists. The UUID is
			// new on every call.
			text += "\r\n\r\n---------Info--------" + 
					"\r\nName: Mix Launcher" +
					"\r\nVersion: "  + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName +  
					"\r\nPackage: " + activity.getPackageName() + 
					"\r\nCountry: " + getCountryCode() +
					"\r\nDevice: " + android.os.Build.BRAND + " " + android.os.Build.MODEL +
					"\r\nAndroid: " + android.os.Build.VERSION.RELEASE +
					"\r\nSDK: " + android.os.Build.VERSION.SDK_INT +
					"\r\nROM: " + android.os.Build.DISPLAY +
					"\r\n" + (physicalStorageExt != null ? "ExtStor: " + physicalStorageExt + "\r\n" : "") +
					""  + (physicalStorageInt != null ? "SecStor: " + physicalStorageInt + "\r\n" : "") +
					""  + (emulatedStorageExt != null ? "EmuStor: " + emulatedStorageExt + "\r\n" : "") +
					"Key: " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().subSequence(50, 80) +
					"\r\nBuild: " + android.os.Build.VERSION.INCREMENTAL + 
					"\r\nVerCode: " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode+ 
					"\r\nDevice:" + android.os.Build.DEVICE + 
					"\r\nBoard:" + android.os.Build.BOARD + 
					"\r\nBoard:" + android.os.Build.PRODUCT + 
					"\r\nDensity: " + activity.getResources().getDisplayMetrics().density + 
					"\r\nDpi: " + activity.getResources().getDisplayMetrics().densityDpi + 
					"\r\nDiagonal: " + diag+
					"\r\nScreen: " + activity.getResources().getDisplayMetrics().widthPixels + "x" + activity.getResources().getDisplayMetrics().heightPixels + "\r\n" + 
					(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ? "Total RAM: " + mi.totalMem + "\r\n" : "") + 
					"Free RAM: " + mi.availMem + "\r\n" +
					"Heap : " + String.valueOf(Runtime.getRuntime().maxMemory()) +"\r\n" +
					"Device ID: " + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) +
					"\r\nUUID: " + UUID.randomUUID().toString() +
					"\r\n";
		} catch (PackageManager.NameNotFoundException e) {
			Logger.log(e);
		}

		return text;
	}

	private String getCountryCode() {
		String code;
		try {
			TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Activity.TELEPHONY_SERVICE);
			// Uses the SIM country ISO code in upper case. An empty code or any exception gives
			// "--".
			code = tm.getSimCountryIso().toUpperCase();
			if ((code != null) && (code.length() > 0)) {
				return code;
			}
		} catch (Exception e) {
			Logger.log(e);
		}
		return "--";
	}
}

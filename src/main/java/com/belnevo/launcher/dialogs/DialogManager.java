/*
 * Shows and dismisses the launcher's DialogFragments for one MainActivity, keeping that activity
 * and the latest dialog instances in a process-wide singleton. showDialog decodes a bit-coded
 * command into a single show or dismiss call. Each show and dismiss posts a Runnable to a Handler
 * on the calling thread's looper. While activity.isActivityResumed is false, that Runnable reposts
 * itself every 100 or 200 ms, because committing a fragment after the activity saved its state
 * throws IllegalStateException; the exception is still caught and logged if it occurs. Dialogs are
 * found again through their fragment tag strings, so show and dismiss methods must use identical
 * tags.
 */
package com.belnevo.launcher.dialogs;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Handler;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;

public class DialogManager {
	
	
	/**
	 * getInstance replaces this once it is finishing or destroyed. Every posted Runnable reads
	 * isActivityResumed from whichever activity is held when it runs, not from the Activity passed
	 * to showDialog, which only supplies the fragment manager.
	 */
	private MainActivity activity;
	
	// DIALOGS FIELDS
	
	private static DialogManager instance = null;
	
	/**
	 * Latest dialogs created by the show methods. The dismiss methods fall back to a tag lookup
	 * when a field is null and reset it to null after dismissing. thanksDialog and internetDialog
	 * both hold ThanksDialog instances, told apart only by their tags.
	 */
	RateDialog rateDialog = null;
	ThanksDialog thanksDialog = null;
	ThanksDialog internetDialog = null;
	GreeterDialog greeterDialog = null;
	RateReminderDialog likeRateDialog = null;
	
	
	private DialogManager(MainActivity activity){
		this.activity = activity;
		this.rateDialog = null;
		this.thanksDialog = null;
		this.internetDialog = null;
	}
	
	/**
	 * The first call with a non-null activity creates the instance; a later non-null argument
	 * replaces the held activity only once that one is finishing or destroyed (a restart).
	 * Returns null until then.
	 */
	public static DialogManager getInstance(MainActivity activity){
		if(instance == null && activity != null) {
			instance = new DialogManager(activity);
		}else if(instance != null && activity != null && (instance.activity.isFinishing() || instance.activity.isDestroyed())){
			instance.activity = activity;
		}
		
		return instance;
	}
	
	/**
	 * Tests bits in a fixed order (0x800, 0x400, 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x80, 0x100,
	 * 0x40, 0x200) and acts only on the first one set, so combined codes lose all but one action.
	 * For example, 0x401 (1025) shows only the greeter because 0x400 is tested before 0x1. A code
	 * with none of these bits, such as 0 or 4096, does nothing.
	 */
	public void showDialog(Activity activity, int dialogId){
		if((dialogId & 0x800) > 0){
			showLikeRateDialog(activity.getFragmentManager());
		}else if((dialogId & 0x400) > 0){
			showGreeterDialog(activity.getFragmentManager());
		}else if((dialogId & 0x1) > 0){
			showRateDialog(activity.getFragmentManager(), false, true);
		}else if((dialogId & 0x2) > 0){
			showRateDialog(activity.getFragmentManager(), false, false);
		}else if((dialogId & 0x4) > 0){
			dismissRateDialog(activity.getFragmentManager());
		}else if((dialogId & 0x8) > 0){
			showInternetDialog(activity.getFragmentManager());
		}else if((dialogId & 0x10) > 0){
			dismissInternetDialog(activity.getFragmentManager());
		}else if((dialogId & 0x20) > 0){
			showThanksBuyDialog(activity.getFragmentManager());
		}else if((dialogId & 0x80) > 0){
			showThanksDonateDialog(activity.getFragmentManager());
		}else if((dialogId & 0x100) > 0){
			showThanksRateDialog(activity.getFragmentManager());
		}else if((dialogId & 0x40) > 0){
			dismissThanksBuyDialog(activity.getFragmentManager());
		}else if((dialogId & 0x200) > 0){
			showAaarghDialog(activity.getFragmentManager());
		}
	}
	
	public void showAaarghDialog(final FragmentManager fragmentManager){
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// The two dismissals post their own Runnables, so they run after this one has
				// returned.
				if(activity.isActivityResumed){
					dismissRateDialog(fragmentManager);
					dismissThanksBuyDialog(fragmentManager);
					
					AaarghDialog dialog = new AaarghDialog();
					try{
						dialog.show(fragmentManager, "tag_aaargh_dialog");
					}catch(IllegalStateException ise){
						Logger.logException(ise);
					}
				}else{
					// Retries with the same Runnable and the fragment manager captured when the
					// method was called.
					handler.postDelayed(this, 200);
				}
			}
		});
	}
	
	public void showGreeterDialog(final FragmentManager fragmentManager){
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(activity.isActivityResumed){
					// Overwrites greeterDialog on every call; no existing greeter tag is checked
					// first.
					greeterDialog = new GreeterDialog();
					try{
						greeterDialog.show(fragmentManager, "tag_greeter_dialog");
					}catch(IllegalStateException ise){
						Logger.logException(ise);
					}
				}else{
					handler.postDelayed(this, 100);
				}
			}
		});
	}
	
	public void showLikeRateDialog(final FragmentManager fragmentManager){
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(activity.isActivityResumed){

					likeRateDialog = new RateReminderDialog();
					try{
						likeRateDialog.show(fragmentManager, "tag_like_rate_dialog");
					}catch(IllegalStateException ise){
						Logger.logException(ise);
					}
				}else{
					handler.postDelayed(this, 100);
				}
			}
		});
	}
	
	public void showInternetDialog(final FragmentManager fragmentManager){
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(activity.isActivityResumed){
					boolean isIntener = fragmentManager.findFragmentByTag("tag_internet_dialog") != null;
					if(fragmentManager.findFragmentByTag("tag_internet_dialog") == null && isIntener == false){
						// A new dialog is created only when no fragment has this tag. Its OK
						// listener goes through dismissInternetDialog, so the field is cleared
						// together with the fragment.
						internetDialog = new ThanksDialog();
						internetDialog.setMessageRes(ResourceHelper.getStringId("dialog_internet_message"));
						internetDialog.setTitleRes(ResourceHelper.getStringId("dialog_internet_title"));
						internetDialog.setOkListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismissInternetDialog(fragmentManager);
							}
						});
						try{
							internetDialog.show(fragmentManager, "tag_internet_dialog");
						}catch(IllegalStateException ise){
							Logger.logException(ise);
						}
					}
				}else{
					handler.postDelayed(this, 200);
				}
			}
		});
	}
	
	public void dismissInternetDialog(final FragmentManager manager){
		// The tag lookup recovers an attached instance this manager does not hold in the field.
		// When neither the field nor the lookup yields a dialog, nothing is posted.
		if(internetDialog == null){
			internetDialog = (ThanksDialog) manager.findFragmentByTag("tag_internet_dialog");
		}
		if(internetDialog != null){
			final Handler handler = new Handler();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(activity.isActivityResumed){
						// Checked again because another dismissal posted earlier may already have
						// cleared the field.
						if(internetDialog != null){
							internetDialog.dismiss();
						}
						internetDialog = null;
					}else{
						handler.postDelayed(this, 200);
					}
				}
			});
		}
	}
	
	public void showThanksBuyDialog(final FragmentManager fragmentManager){
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				boolean isThanks = fragmentManager.findFragmentByTag("tag_thanks_buy_dialog") != null;
				boolean isRate = fragmentManager.findFragmentByTag("tag_rate_dialog") != null;

				// When a thanks-buy dialog already exists, the else branch finds the activity
				// resumed and returns without reposting, so the request is dropped rather than
				// retried.
				if(activity.isActivityResumed && !isThanks){
					if(isRate){
						// The rate dialog is dismissed only when this manager holds it in
						// rateDialog; one that is present only under its tag stays open.
						if(rateDialog != null){
							dismissRateDialog(fragmentManager);
						}
					}
					
					thanksDialog = new ThanksDialog();
					thanksDialog.setOnOkAction(new Runnable() {
						
						@Override
						public void run() {
						}
					});
					
					try{
						thanksDialog.show(fragmentManager, "tag_thanks_buy_dialog");
					}catch(IllegalStateException ise){
						Logger.logException(ise);
					}
				}else{
					if(activity.isActivityResumed == false){
						handler.postDelayed(this, 200);
					}
				}
			}
		});
	}
	
	public void dismissThanksBuyDialog(final FragmentManager manager){
		if(thanksDialog == null){
			thanksDialog = (ThanksDialog) manager.findFragmentByTag("tag_thanks_buy_dialog");
		}
		if(thanksDialog != null){
			final Handler handler = new Handler();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(activity.isActivityResumed){
						if(thanksDialog != null){
							thanksDialog.dismiss();
						}
						thanksDialog = null;
					}else{
						handler.postDelayed(this, 200);
					}
				}
			});
		}
	}
	
	public void showThanksDonateDialog(final FragmentManager fragmentManager){
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				// Either a buy or a donate thanks dialog blocks this one. The new dialog lives
				// only in a local variable, so dismissThanksBuyDialog, which looks up the buy tag,
				// never reaches it.
				boolean isThanks = fragmentManager.findFragmentByTag("tag_thanks_buy_dialog") != null
						|| fragmentManager.findFragmentByTag("tag_thanks_donate_dialog") != null;
				boolean isRate = fragmentManager.findFragmentByTag("tag_rate_dialog") != null;

				if(activity.isActivityResumed && !isThanks){
					if(isRate){
						if(rateDialog != null){
							dismissRateDialog(fragmentManager);
						}
					}
					ThanksDialog thanksDialog = new ThanksDialog();
					thanksDialog.setMessageRes(ResourceHelper.getStringId("dialog_donate_message"));
					thanksDialog.setOnOkAction(new Runnable() {
						@Override
						public void run() {
						}
					});
					
					try{
						thanksDialog.show(fragmentManager, "tag_thanks_donate_dialog");
					}catch(IllegalStateException ise){
						Logger.logException(ise);
					}
				}else{
					if(activity.isActivityResumed == false){
						handler.postDelayed(this, 200);
					}
				}
			}
		});
	}
	
	public void showThanksRateDialog(final FragmentManager fragmentManager){
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Unlike the buy and donate variants, this checks for no existing thanks or rate
				// dialog before showing.
				if(activity.isActivityResumed){
					ThanksDialog thanksDialog = new ThanksDialog();
					thanksDialog.setMessageRes(ResourceHelper.getStringId("dialog_thanks_rate_message"));
					
					try{
						thanksDialog.show(fragmentManager, "tag_thanks_rate_dialog");
					}catch(IllegalStateException ise){
						Logger.logException(ise);
					}
				}else{
					handler.postDelayed(this, 200);
				}
			}
		});
	}
	
	public void showRateDialog(FragmentManager fragmentManager, boolean showNewer, boolean isSetupRate){
		// Delegates with initialRate -1 and initialText null.
		showRateDialogOptions(fragmentManager, showNewer, isSetupRate, -1, null);
	}
	
	public void showRateDialogOptions(final FragmentManager fragmentManager, final boolean showNewerMessage, final boolean isSetupRate, final int initialRate, final String initialText){
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// A thanks-buy dialog blocks the rate dialog, and an existing rate dialog prevents
				// a second one. If the activity is resumed but a thanks-buy dialog is present, the
				// request is dropped without a retry.
				boolean isThanks = fragmentManager.findFragmentByTag("tag_thanks_buy_dialog") != null;
				
				if(activity.isActivityResumed && !isThanks){
					boolean isRate = fragmentManager.findFragmentByTag("tag_rate_dialog") != null;
					if(isRate == false){
						rateDialog = new RateDialog();
						rateDialog.setFragmentManager(fragmentManager);
						rateDialog.setShowNewerOption(showNewerMessage);
						rateDialog.setRateMode(isSetupRate);
						rateDialog.setInitialRating(initialRate);
						rateDialog.setInitialText(initialText);
						
						try{
							rateDialog.show(fragmentManager, "tag_rate_dialog");
						}catch(IllegalStateException ex){
							Logger.logException(ex);
						}
					}
				}else{
					if(activity.isActivityResumed == false){
						handler.postDelayed(this, 200);
					}
				}
			}
		});
	}
	
	public void dismissRateDialog(final FragmentManager manager){
		if(rateDialog == null){
			rateDialog = (RateDialog) manager.findFragmentByTag("tag_rate_dialog");
		}
		if(rateDialog != null){
			final Handler handler = new Handler();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(activity.isActivityResumed){
						// Looked up again when the Runnable runs, because the fragment found at
						// posting time may have been removed or replaced in the meantime.
						rateDialog = (RateDialog) manager.findFragmentByTag("tag_rate_dialog");
						if(rateDialog != null){
							rateDialog.dismiss();
						}
						rateDialog = null;
					}else{
						handler.postDelayed(this, 200);
					}
				}
			});
		}
	}
}

/*
 * Wires the main screen's buy, rate, share and support buttons and keeps the buy button's label
 * and icon in step with the premium state. bind looks up the views in a root group, registers a
 * premium listener on the activity's license checker, and attaches the click handlers. A premium
 * change switches between the buy and donate looks, refreshes an open dialog and cancels its
 * retry. A buy click first scans ps output, running tasks and app processes against match strings
 * and found package names. It opens the buy-items dialog only when nothing matches, and otherwise
 * calls sendCommand512 on the activity.
 */
package com.belnevo.launcher.preference;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.detection.BillingManager;
import com.belnevo.launcher.detection.SuspiciousAppDetector;
import com.belnevo.launcher.dialogs.ActivityCommands;
import com.belnevo.launcher.dialogs.BuyItemsDialog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SupportButtons {

	private MainActivity activity;
	private FragmentManager fragmentManager;
	private ImageButton buyButton;
	private ImageButton rateButton;
	private ImageButton shareButton;
	private ImageButton supportButton;
	private TextView buyText;
	/**
	 * Static so that the static dismissDialog can reach the most recently opened dialog; it is
	 * replaced on each buy click that opens a dialog and is shared by every instance of this
	 * class.
	 */
	static BuyItemsDialog dialog;
	
	/** Log tag */
	static String logTag = SupportButtons.class.getSimpleName();
	
	/** Shared click listener for the rate, share and support buttons */
	View.OnClickListener clickListener = new View.OnClickListener() {		
		// Compares the clicked view's id with ids looked up by name on every click; btSupport may
		// be absent from the layout, in which case bind never attaches this listener to it.
		@Override
		public void onClick(View v) {
			
			if (v.getId() == ResourceHelper.getViewId("btRate")) {
				ActivityCommands.sendCommand1(activity);
			} else if (v.getId() == ResourceHelper.getViewId("btShare")) {
				shareApp(activity);
			} else if (v.getId() == ResourceHelper.getViewId("btSupport")) {
				ActivityCommands.sendCommand2(activity);
			}
		}
	};
	
	/**
	 * isBlockedAppRunning and the shared click listener read this field rather than a parameter,
	 * so it must be set before they run; bind sets it as well.
	 */
	public void setActivity(MainActivity activity){
		this.activity = activity;
	}
	
	/**
	 * onBuyClicked opens no dialog while this is null.
	 */
	public void setFragmentManager(FragmentManager fragmentManager){
		this.fragmentManager = fragmentManager;
	}
	
	/**
	 * Does nothing until a dialog has been opened at least once; after that it targets the last
	 * one created, whether or not it is still shown.
	 */
	public static void dismissDialog(){
		if (dialog != null) dialog.cancelRetry();
	}
	
	/**
	 * Must run before any click or state change, since it stores the activity and fragment manager
	 * the handlers rely on. btBuy, btRate and btShare must exist in root because their listeners
	 * are set without a null check, while btSupport and tvBuyTxt may be missing.
	 */
	public void bind(final MainActivity activity, final FragmentManager fragmentManager, ViewGroup root){
		
		this.activity = activity;
		this.fragmentManager = fragmentManager;
		
		buyButton = (ImageButton) root.findViewById(ResourceHelper.getViewId("btBuy"));
		buyText = (TextView) root.findViewById(ResourceHelper.getViewId("tvBuyTxt"));	
		
		// No listener is registered when the activity has no license checker, so the buy button
		// keeps the label and icon from the layout. Premium true shows the donate look and false
		// the buy look; either way the last dialog's retry is cancelled afterwards.
		if (activity.licenseChecker != null) activity.licenseChecker.addPremiumListener(new BillingManager.PremiumStateListener() {			
			@Override
			public void onPremiumChanged(boolean premium) {				
				if (premium) {
					showDonateState(activity);
				} else showBuyState(activity);
				
				dismissDialog();
			}
		});
		
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBuyClicked(activity);
			}
		});
		
		rateButton = (ImageButton) root.findViewById(ResourceHelper.getViewId("btRate"));
		rateButton.setOnClickListener(clickListener);
		
		shareButton = (ImageButton) root.findViewById(ResourceHelper.getViewId("btShare"));
		shareButton.setOnClickListener(clickListener);
		
		supportButton = (ImageButton) root.findViewById(ResourceHelper.getViewId("btSupport"));
		if (supportButton != null) {
			supportButton.setOnClickListener(clickListener);
		}
	}
	
	/**
	 * buyText and buyButton are null-checked because this can be called before bind has found
	 * them; a dialog that is currently shown is told its purchases were cleared.
	 */
	public void showBuyState(Context context){
		String newBuyText = context.getString(ResourceHelper.getStringId("buy_title_buy"));
		
		if (buyText != null){
			buyText.setText(newBuyText);
		}
		
		if (buyButton != null){
			buyButton.setImageDrawable(context.getResources().getDrawable(ResourceHelper.getDrawableId("main_ic_buy")));
		}
		
		if (dialog != null && dialog.isShown()) dialog.onPurchasesCleared();
	}
	
	/**
	 * Mirror of showBuyState for the premium case; a shown dialog gets onDataChanged instead.
	 */
	public void showDonateState(Context context){
		String newBuyText = context.getString(ResourceHelper.getStringId("buy_title_donate"));
		
		if (buyText != null){
			buyText.setText(newBuyText);
		}
		
		if (buyButton != null){
			buyButton.setImageDrawable(context.getResources().getDrawable(ResourceHelper.getDrawableId("main_ic_donate")));
		}
		
		if (dialog != null && dialog.isShown()) dialog.onDataChanged();		
	}
	
	/**
	 * Runs the full process scan synchronously in the click handler before deciding. On any match
	 * sendCommand512 is called and no dialog is created, so the static dialog keeps its previous
	 * value.
	 */
	public void onBuyClicked(MainActivity activity){
		if (isBlockedAppRunning(activity)){
			ActivityCommands.sendCommand512(activity);
		} else {
			if (fragmentManager != null) {
				dialog = new BuyItemsDialog();
				dialog.setActivity(activity);
				dialog.show(fragmentManager, "tag_item_list_dialog");
			}
		}
	}
	
	// Returns the output lines of the "ps" command
	public static ArrayList<String> listRunningProcesses (){
		
		// The list is returned even when exec or reading fails, holding whatever lines were read
		// before the IOException, possibly none.
		ArrayList<String> outputList = new ArrayList<String>();
		
		   try {
		       Process process = Runtime.getRuntime().exec("ps");
		       DataInputStream dIn = new DataInputStream(process.getInputStream());        
		       BufferedReader reader = new BufferedReader (new InputStreamReader(dIn));           
		       String line = reader.readLine();

		       do {
		    	   outputList.add(line);
		    	   line = reader.readLine();
		       } while (line != null);

		       dIn.close();
		   }
		   catch (IOException e) {
		      Logger.log(e);
		   }
		   return outputList;
		}
	
	/**
	 * Three sources are scanned: lines from ps, running tasks' base activities, and running app
	 * processes. Each entry is checked against two groups of match strings and against the license
	 * checker's foundPackages. Every entry is checked and logged even after a hit, and the result
	 * is true if any single check matched.
	 */
	public boolean isBlockedAppRunning(Context context){
		
		ActivityManager  activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many tasks as the system will report.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        List<ActivityManager.RunningAppProcessInfo> serviceInfo = activityManager.getRunningAppProcesses();
        
        List<String> ps = listRunningProcesses();
        
        boolean suspiciousDetected = false;
        
        Logger.log(logTag, "Started check (" + taskInfo.size() + " tasks, "+serviceInfo.size()+" services and "+ps.size()+" tasks from ps)");
        
        for (int i=0; i<ps.size(); i++){
        	
        	// The last space-separated token of a ps line is taken as its name, so "u0_a5 123 1
        	// com.example.app" gives "com.example.app". A line with no space yields the whole
        	// line, because lastIndexOf returns -1 and -1 + 1 is 0.
        	Logger.log(logTag, "Checking task from ps:"+ps.get(i).substring(ps.get(i).lastIndexOf(" ") +1));
        	
        	for (int j=0; j<SuspiciousAppDetector.matchPart1.length; j++){
	        	// The four arrays are read at the same index j and joined into one substring to
	        	// look for, so matchPart2 to matchPart4 must be at least as long as matchPart1.
	        	String toCheck = SuspiciousAppDetector.matchPart1[j] + 
	        	SuspiciousAppDetector.matchPart2[j] + 
	        	SuspiciousAppDetector.matchPart3[j] + 
	        	SuspiciousAppDetector.matchPart4[j];
	        			        	
	        	if (ps.get(i).substring(ps.get(i).lastIndexOf(" ") +1).contains(toCheck)){
	        		Logger.log(logTag, "Found task from ps known:"+ps.get(i).substring(ps.get(i).lastIndexOf(" ") +1));
	        		suspiciousDetected = true;
	        	}	        		        	
	        }
        	
        	// Second group, built the same way from matchPart5 to matchPart8, with the loop
        	// bounded by the length of matchPart5.
        	for (int j=0; j<SuspiciousAppDetector.matchPart5.length; j++){
	        	String toCheck = SuspiciousAppDetector.matchPart5[j] + 
	        	SuspiciousAppDetector.matchPart6[j] + 
	        	SuspiciousAppDetector.matchPart7[j] + 
	        	SuspiciousAppDetector.matchPart8[j];
	        			        	
	        	if (ps.get(i).substring(ps.get(i).lastIndexOf(" ") +1).contains(toCheck)){
	        		Logger.log(logTag, "Found task from ps known:"+ps.get(i).substring(ps.get(i).lastIndexOf(" ") +1));
	        		suspiciousDetected = true;
	        	}	        		        	
	        }
        	
        	// Package names held by the license checker are matched as plain substrings too; this
        	// step is skipped when there is no checker or its list is null.
        	if (activity.licenseChecker != null && activity.licenseChecker.foundPackages != null){
        		for (int j=0; j<activity.licenseChecker.foundPackages.size(); j++){
        			if (ps.get(i).substring(ps.get(i).lastIndexOf(" ") +1).contains(activity.licenseChecker.foundPackages.get(j))){
        				Logger.log(logTag, "Found task from ps icon:"+ps.get(i).substring(ps.get(i).lastIndexOf(" ") +1));
        				suspiciousDetected = true;
        			}
        		}
        	}
        }
        
        for (int i=0; i<taskInfo.size(); i++){
        	
        	// For tasks the match target is the short form of the base activity's component name,
        	// which contains both package and class.
        	Logger.log(logTag, "Checking task:"+taskInfo.get(i).baseActivity.toShortString());
        	
        	for (int j=0; j<SuspiciousAppDetector.matchPart1.length; j++){
	        	String toCheck = SuspiciousAppDetector.matchPart1[j] + 
	        	SuspiciousAppDetector.matchPart2[j] + 
	        	SuspiciousAppDetector.matchPart3[j] + 
	        	SuspiciousAppDetector.matchPart4[j];
	        			        		        	
	        	if (taskInfo.get(i).baseActivity.toShortString().contains(toCheck)){
	        		Logger.log(logTag, "Found task known:"+taskInfo.get(i).baseActivity.toShortString());
	        		suspiciousDetected = true;
	        	}
	        }
        	
        	for (int j=0; j<SuspiciousAppDetector.matchPart5.length; j++){
	        	String toCheck = SuspiciousAppDetector.matchPart5[j] + 
	        	SuspiciousAppDetector.matchPart6[j] + 
	        	SuspiciousAppDetector.matchPart7[j] + 
	        	SuspiciousAppDetector.matchPart8[j];
	        			        	
	        	if (taskInfo.get(i).baseActivity.toShortString().contains(toCheck)){
	        		Logger.log(logTag, "Found task known:"+taskInfo.get(i).baseActivity.toShortString());
	        		suspiciousDetected = true;
	        	}
	        }
        	
        	if (activity.licenseChecker != null && activity.licenseChecker.foundPackages != null){
        		for (int j=0; j<activity.licenseChecker.foundPackages.size(); j++){
        			if (taskInfo.get(i).baseActivity.toShortString().contains(activity.licenseChecker.foundPackages.get(j))){
        				Logger.log(logTag, "Found task icon:"+taskInfo.get(i).baseActivity.toShortString());
        				suspiciousDetected = true;
        			}
        		}
        	}
        }
        
        for (int i=0; i<serviceInfo.size(); i++){
        	
        	// For app processes the process name itself is matched, which is normally the package
        	// name and may carry a colon suffix for secondary processes.
        	Logger.log(logTag, "Checking service:"+serviceInfo.get(i).processName);
        	
        	for (int j=0; j<SuspiciousAppDetector.matchPart1.length; j++){
	        	String toCheck = SuspiciousAppDetector.matchPart1[j] + 
	        	SuspiciousAppDetector.matchPart2[j] + 
	        	SuspiciousAppDetector.matchPart3[j] + 
	        	SuspiciousAppDetector.matchPart4[j];
	        			        		        	
	        	if (serviceInfo.get(i).processName.contains(toCheck)){
	        		Logger.log(logTag, "Found service known:"+serviceInfo.get(i).processName);
	        		suspiciousDetected = true;
	        	}
	        }
        	
        	for (int j=0; j<SuspiciousAppDetector.matchPart5.length; j++){
	        	String toCheck = SuspiciousAppDetector.matchPart5[j] + 
	        	SuspiciousAppDetector.matchPart6[j] + 
	        	SuspiciousAppDetector.matchPart7[j] + 
	        	SuspiciousAppDetector.matchPart8[j];
	        			        		        	
	        	if (serviceInfo.get(i).processName.contains(toCheck)){
	        		Logger.log(logTag, "Found service known:"+serviceInfo.get(i).processName);
	        		suspiciousDetected = true;
	        	}
	        }
        	
        	if (activity.licenseChecker != null && activity.licenseChecker.foundPackages != null){
        		for (int j=0; j<activity.licenseChecker.foundPackages.size(); j++){
        			if (serviceInfo.get(i).processName.contains(activity.licenseChecker.foundPackages.get(j))){
        				Logger.log(logTag, "Found service icon:"+serviceInfo.get(i).processName);
        				suspiciousDetected = true;
        			}
        		}
        	}
        }
        
        Logger.log(logTag, "Finished check");
        
        return suspiciousDetected;
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent whose text is a store details link for this app's own
	 * package name, and always shows a chooser rather than a default target.
	 * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the share target from this app's task when that
	 * task is reset.
	 */
	public void shareApp(Activity activity){
		
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Toucher");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+activity.getApplicationInfo().packageName);
		activity.startActivity(Intent.createChooser(shareIntent, "Share link!"));
	}
}

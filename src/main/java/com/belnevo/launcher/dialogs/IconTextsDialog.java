/*
 * Builds a dialog of five checkboxes that control icon labels on the table, top dock, bottom dock,
 * side bar and panel. Each checkbox starts from a PrefStore boolean that defaults to true. A
 * change is written back only while licenseChecker.isPremium() is true; otherwise the ticks change
 * only on screen. Both the positive button and cancelling call refreshIconText on the MainActivity
 * obtained from m(). The positive button also starts the SupportButtons buy flow for non-premium
 * users.
 */
package com.belnevo.launcher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.g;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.prefs.PrefStore;
import com.belnevo.launcher.preference.SupportButtons;

public class IconTextsDialog extends g {
	
	MainActivity activity;
	
	CheckBox tableCheckBox;
	CheckBox topDockCheckBox;
	CheckBox botDockCheckBox;
	CheckBox sideBarCheckBox;
	CheckBox panelCheckBox;
	
	@Override
	public Dialog c(Bundle savedInstanceState) {
		activity = (MainActivity)m();
		
		View vgLayout = m().getLayoutInflater().inflate(ResourceHelper.getLayoutId("icontext_dialog"), null, false);
		AlertDialog.Builder builder = new AlertDialog.Builder(m());
		
		tableCheckBox = ((CheckBox)vgLayout.findViewById(ResourceHelper.getViewId("cbTextsOnTable")));
		topDockCheckBox = ((CheckBox)vgLayout.findViewById(ResourceHelper.getViewId("cbTextsOnTopDock")));
		botDockCheckBox = ((CheckBox)vgLayout.findViewById(ResourceHelper.getViewId("cbTextsOnBotDock")));
		sideBarCheckBox = ((CheckBox)vgLayout.findViewById(ResourceHelper.getViewId("cbTextsOnSideBar")));
		panelCheckBox = ((CheckBox)vgLayout.findViewById(ResourceHelper.getViewId("cbTextsOnPanel")));
		
		// Boxes are set before bindCheckBox attaches the listeners below, so these initial
		// setChecked calls write nothing to PrefStore.
		tableCheckBox.setChecked(PrefStore.getInstance(k()).getBoolean("pref_show_icon_text_table", true));
		topDockCheckBox.setChecked(PrefStore.getInstance(k()).getBoolean("pref_show_icon_text_top_bar", true));
		botDockCheckBox.setChecked(PrefStore.getInstance(k()).getBoolean("pref_show_icon_text_bottom_bar", true));
		sideBarCheckBox.setChecked(PrefStore.getInstance(k()).getBoolean("pref_show_icon_text_side_bar", true));
		panelCheckBox.setChecked(PrefStore.getInstance(k()).getBoolean("pref_show_icon_text_panel", true));
		
		bindCheckBox(tableCheckBox, "pref_show_icon_text_table");
		bindCheckBox(topDockCheckBox, "pref_show_icon_text_top_bar");
		bindCheckBox(botDockCheckBox, "pref_show_icon_text_bottom_bar");
		bindCheckBox(sideBarCheckBox, "pref_show_icon_text_side_bar");
		bindCheckBox(panelCheckBox, "pref_show_icon_text_panel");
		
		builder.setTitle(ResourceHelper.getStringId("settings_dialog_icon_texts_head"));
		builder.setView(vgLayout);
		// isPremium picks between the ok and buy string resources when the dialog is built, so the
		// label does not follow a licence change while the dialog is open; the click handler reads
		// isPremium again.
		builder.setPositiveButton(((MainActivity)m()).licenseChecker.isPremium() ? ResourceHelper.getStringId("settings_dialog_icon_texts_ok") : ResourceHelper.getStringId("settings_dialog_icon_texts_buy"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(activity != null){
					// Runs for premium and non-premium users alike; for non-premium ones the
					// checkboxes stored nothing, so the refresh sees the previously stored values.
					activity.refreshIconText();
				}
				
				
				b();
				
				// For non-premium users, a SupportButtons instance receives the activity and the
				// fragment manager from m().f(), and then onBuyClicked is invoked on it.
				if(((MainActivity)m()).licenseChecker.isPremium() == false){
					SupportButtons top = new SupportButtons();
					top.setActivity((MainActivity)m());
					top.setFragmentManager(m().f());
					top.onBuyClicked((MainActivity)m());
				}
			}
		});

		final Dialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {
				
			}
		});

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Covers back press and outside touch, which bypass the positive button, so the activity
		// still refreshes.
		if(activity != null){
			activity.refreshIconText();
		}
	}
	
	private void bindCheckBox(final CheckBox checkBox, final String key){
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// Copies of the captured parameters; box.isChecked() matches the isChecked argument
			// inside this callback.
			CheckBox box = checkBox;
			String prefKey = key;
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Premium status is checked on each change, not once when the listener is bound.
				if(((MainActivity)m()).licenseChecker.isPremium()){
					PrefStore.getInstance(k()).putBoolean(prefKey, box.isChecked()).apply();
				}
			}
		});
	}
}

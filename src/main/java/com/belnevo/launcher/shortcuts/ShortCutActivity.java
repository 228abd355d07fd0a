/*
 * Lets the user pick one launcher operation from a fixed list and returns a shortcut-creation
 * intent for it to the caller. The list comes from the constructor and ShortcutAdapter draws each
 * row. A tap passes the chosen operation to ShortcutIntentFactory, sets the resulting intent as an
 * OK result and finishes.
 */
package com.belnevo.launcher.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Operations;
import com.belnevo.launcher.Operations.Operation;
import com.belnevo.launcher.ResourceHelper;

import java.util.ArrayList;

public class ShortCutActivity extends Activity {

	private ArrayList<Operation> shortcuts;
	
	private ListView shortcutList;
	private ShortcutAdapter adapter;
	private LinearLayout listContainer;
		
	/**
	 * The list is filled once per instance, and the order here is the order shown on screen.
	 */
	public ShortCutActivity(){
		shortcuts = new ArrayList<Operations.Operation>();
		
		shortcuts.add(Operations.appDrawer);
		shortcuts.add(Operations.widgets);
		shortcuts.add(Operations.back);
		shortcuts.add(Operations.botBarSwitch);
		shortcuts.add(Operations.topBarSwitch);
		shortcuts.add(Operations.rightBarSwitch);
		shortcuts.add(Operations.botPanelOpen);
		shortcuts.add(Operations.wallpaperChooser);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// getIdentifier returns 0 when the platform has no such dimension; in that case the shared
		// LauncherDefaults.statusBarHeight keeps its previous value.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			LauncherDefaults.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		
		setContentView(ResourceHelper.getLayoutId("shortcut_activity"));
		
		shortcutList = (ListView) findViewById(ResourceHelper.getViewId("lvShortcutList"));
		listContainer = (LinearLayout) findViewById(ResourceHelper.getViewId("llShortcutList"));
		// Top padding equal to the status bar height keeps the first row below the status bar.
		listContainer.setPadding(0, LauncherDefaults.statusBarHeight, 0, 0);
		
		adapter = new ShortcutAdapter(this, ResourceHelper.getLayoutId("shortcut_list_item"), shortcuts);
		shortcutList.setAdapter(adapter);
		
		shortcutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Operation operation = adapter.getItem(position);
				
				if (operation == null){
					finish();
				}
				
				// The result intent carries the shortcut extras that the requesting app reads once
				// this activity finishes.
				Intent resultIntent = new ShortcutIntentFactory().createShortcutIntent(ShortCutActivity.this,operation);
																
                setResult(RESULT_OK, resultIntent);
                finish();		
			}
		});
		
		super.onCreate(savedInstanceState);
	}
	
}

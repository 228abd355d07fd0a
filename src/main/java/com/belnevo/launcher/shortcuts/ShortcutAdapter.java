/*
 * Adapts a list of operations to rows that show each operation's label and icon, inflating the
 * given row layout only when no view can be reused.
 */
package com.belnevo.launcher.shortcuts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.launcher.Operations.Operation;
import com.belnevo.launcher.ResourceHelper;

import java.util.List;

public class ShortcutAdapter extends ArrayAdapter<Operation>{

	private int layoutResId;
	
	/**
	 * Resolved once per adapter from resource names, so each getView call only searches the row
	 * for them.
	 */
	int nameViewId = ResourceHelper.getViewId("tvName");
	int iconViewId = ResourceHelper.getViewId("ivIcon");
	
	public ShortcutAdapter(Context context, int layoutResId, List<Operation> shortcuts) {
		super(context, layoutResId, shortcuts);
		this.layoutResId = layoutResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; both the label and the icon are overwritten below,
		// so nothing from a previous item remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
		}
		
		TextView name = (TextView)convertView.findViewById(nameViewId);
		ImageView icon = (ImageView)convertView.findViewById(iconViewId);
				
		Operation operation = getItem(position);
		
		// The row layout must contain tvName and ivIcon views.
		name.setText(operation.getLabel());
		icon.setImageResource(operation.getIconId());			
		
		return convertView;
	}
			
	
}

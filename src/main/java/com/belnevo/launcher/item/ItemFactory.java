package com.belnevo.launcher.item;

import android.content.Context;

/**
 * Wraps the AppItem constructor that takes a proto, giving a new item for the given context.
 */
public class ItemFactory {

	// Create an app item based on the original one
	public static AppItem createItem( 
			Context context,
			AppItem proto )
	{
		return new AppItem( 
				context, 
				proto);
	}

}

/*
 * Holds a group of items together with a bitmap of them and that bitmap's placement; left and top
 * can be moved later, while width and height stay fixed.
 */
package com.belnevo.launcher.item;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ItemBounds {

	// Item list
	private ArrayList<ScaledItem> items;
	// Item list bitmap
	private Bitmap bitmap;
	// Bitmap coordinates
	private float left;
	private float top;
	// Bitmap size
	private float width;
	private float height;
	
	/**
	 * Arguments are stored as given, with no size or null checks.
	 */
	public ItemBounds( ArrayList<ScaledItem> items, 
			Bitmap bitmap, 
			float left,
			float top,
			float width,
			float height )
	{
		this.items = items;
		this.bitmap = bitmap;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public float getLeft() {
		return left;
	}
	public void setLeft(float left) {
		this.left = left;
	}
	public float getTop() {
		return top;
	}
	public void setTop(float top) {
		this.top = top;
	}
	public float getWidth() {
		return width;
	}
	public float getHeight() {
		return height;
	}
}

/*
 * Draws a RelativeLayout scaled by viewScaleX and viewScaleY and shifted toward the sides chosen
 * by the scaleAlignSide bits. onMeasure records the width and height taken from the measure specs,
 * and onDraw uses them to work out the shift before applying translate and scale to the canvas.
 * The transform is applied only when an activity has been set and its
 * isNotificationsEnabled().isScaleEnabled() check passes.
 */
package com.belnevo.launcher.itemfield;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;

public class ItemFieldContainer extends RelativeLayout {
	private float measuredWidth;
	private float measuredHeight;
	
	private float viewScaleX = 1;
	private float viewScaleY = 1;
	
	//align bits: 1 left, 2 right, 4 top, 8 bottom; 16 sets none of them (centered)
	private int scaleAlignSide = 16;
	
	private MainActivity activity;
	
	Paint paint = new Paint();
	
	public ItemFieldContainer(Context context) {
		super(context);
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		// A ViewGroup skips onDraw by default, so clearing the will-not-draw flag is what lets the
		// scaling in onDraw run.
		setWillNotDraw(false);
	}
	public ItemFieldContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		setWillNotDraw(false);
	}
	public ItemFieldContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		setWillNotDraw(false);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ItemFieldContainer(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		setWillNotDraw(false);
	}
	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}
	
	public float getViewScaleX() {
		return viewScaleX;
	}
	public void setViewScaleX(float viewScaleX) {
		this.viewScaleX = viewScaleX;
	}
	
	public float getViewScaleY() {
		return viewScaleY;
	}
	public void setViewScaleY(float viewScaleY) {
		this.viewScaleY = viewScaleY;
	}
	
	public int getScaleAlignSide(){
		return scaleAlignSide;
	}
	public void setScaleAlignSide(int align){
		scaleAlignSide = align;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Keeps the raw spec sizes, whatever the spec mode, for onDraw's offsets; super.onMeasure
		// still runs afterwards to measure the children and may set its own dimensions.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension((int)measuredWidth, (int)measuredHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void onDraw(Canvas canvas){
		if (activity!=null && activity.isNotificationsEnabled().isScaleEnabled()){
			// The starting offset centres the content by splitting the free space W*(1-s) evenly.
			// For W=1000 and s=0.8 the content is 800 wide and tx=100; bit 1 brings tx to 0 (flush
			// left), bit 2 to 200 (flush right), and both together cancel back to 100. Bits 4 and
			// 8 do the same for y.
			float translateX = measuredWidth*(1-viewScaleX)/2;
			float translateY = measuredHeight*(1-viewScaleY)/2;
			if ((scaleAlignSide & 1)>0) {
				translateX -= measuredWidth*(1-viewScaleX)/2;
			}
			if ((scaleAlignSide & 2)>0) {
				translateX += measuredWidth*(1-viewScaleX)/2;
			}
			if ((scaleAlignSide & 4)>0) {
				translateY -= measuredHeight*(1-viewScaleY)/2;
			}
			if ((scaleAlignSide & 8)>0) {
				translateY += measuredHeight*(1-viewScaleY)/2;
			}
			
			Logger.log("ItemFieldContainerScale", "scale "+this.getId()+" align:"+scaleAlignSide+" x:"+viewScaleX+" y:"+viewScaleY+" tx:"+translateX+" ty:"+translateY);
			// Translating before scaling keeps the offset in unscaled pixels; the transform is
			// left on the canvas with no save or restore here.
			canvas.translate(translateX,translateY);
			canvas.scale(viewScaleX, viewScaleY);
		}
		super.onDraw(canvas);
	}
}

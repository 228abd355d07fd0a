/*
 * Runs a bottom-anchored panel of items and preset blocks whose height comes from a stored size
 * preference or, when none is stored, from its lowest content. Vertical scroll gestures on the
 * field never scroll content. Past a threshold they broadcast an intent once per gesture, and
 * onRelease re-arms them. animatePanel and collapsePanel drive the host container's layout height
 * with 200 ms animators. incPanelHeight resizes the panel in place, moves contents to keep their
 * distance from the bottom edge, and writes size and positions after a one-second delay. Several
 * methods briefly swap the shared panelHeight field so inherited geometry code sees a different
 * height, then restore it.
 */
package com.belnevo.launcher.itemfield;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.Operations;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.WidgetItem2;
import com.belnevo.launcher.itemfield.editor.BlockItem;
import com.belnevo.launcher.itemfield.editor.EditorTransition;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.ArrayList;

public class SlideScreen extends BlockHoldingItemField {
	
	private boolean enabled = true;
	/**
	 * Filled with argb(127, 255, 0, 0) in every constructor; onDraw uses it to shade panel area
	 * beyond the content height.
	 */
	Paint highlightPaint = new Paint();
	private ItemFieldContainer container; 
	/**
	 * Read once at construction; navBarHeight plus this value is the smallest full height
	 * getFullHeight and incPanelHeight allow.
	 */
	final float dockHeight = getContext().getResources().getDimension(ResourceHelper.getDimenId("dock_height"));
	/**
	 * Set true by incPanelHeight on each resize and cleared only when a collapse animation reaches
	 * zero.
	 */
	private boolean heightDirty = false;
	
	public SlideScreen(Context context) {
		super(context);
		 highlightPaint.setColor(Color.argb(127, 255, 0, 0));
	}
	
	public SlideScreen(Context context, AttributeSet attrs){

			super(context, attrs);
			 highlightPaint.setColor(Color.argb(127, 255, 0, 0));
	}
	public SlideScreen(Context context, AttributeSet attrs, int defStyle) {
		  super(context, attrs, defStyle);
		  highlightPaint.setColor(Color.argb(127, 255, 0, 0));
		    
    }
	  public SlideScreen(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		  super(context, attrs, defStyle, defStyleRes);
		  highlightPaint.setColor(Color.argb(127, 255, 0, 0));
		    
	    }
	  private int screenSide = 8;
	  
	  public void setSceenSide(int side){
		  screenSide = side;
	  }
	
	  public void setAnimationContainer(ItemFieldContainer container){
			this.container = container;
		}
	
	  public boolean isSlideEnabled(){
		  return enabled;
	  }
	 
	  @Override
		protected void clearState(){
		}
	  
	  @Override
		public RectF computeBounds(BlockItem block, float x, float y, float width, float height, int padding, PointF hotPoint){
			// Inherited bounds math reads panelHeight, so it is swapped for the content height
			// during the call and restored afterwards.
			int panelHeight_ = panelHeight;
			panelHeight = (int)getFullHeight();
			RectF rect = super.computeBounds(block, x, y, width, height, padding, hotPoint);
			panelHeight = panelHeight_;
			return rect;
		}
	  /**
	   * Sum of vertical scroll deltas in the current gesture, clamped to plus or minus the
	   * threshold once triggered; onRelease zeroes it and the trigger flags.
	   */
	  private int scrollAccum;
	  private int touchOffset;
	  private boolean blockScroll = false;
	  private boolean scrollTriggered = false;
	  @Override
		public void scrollBy(int deltaX, int deltaY, boolean pagging){
		  
		  Logger.log("Methoder "+this.getFieldName(), "SlideScreen scrollBy");
		  //handle slide screen appear/dissapear
		  if (!blockScroll&&!scrollTriggered&&floatItem==null) {
			  // Deltas add up only while the sum is below the threshold, so negative sums always
			  // keep adding. For example, with a threshold of 20, deltas of -12 then -10 give -22.
			  // That clamps to -20 through the integer sign (-22/22 = -1) and sets the trigger.
			  float threshold = LauncherDefaults.gapMedium;
				if (scrollAccum<threshold){
					scrollAccum += deltaY;
					if (Math.abs(scrollAccum)>=threshold){
						scrollAccum = (int)(threshold * (Math.abs(scrollAccum)/scrollAccum));
						scrollTriggered = true;
					}
				}
			}
			//delltaY>0 means finger is moving from top to bottom
			if (scrollTriggered&&!dragging){
				// After the first broadcast scrollAccum becomes 0 while scrollTriggered stays
				// true, so later scroll events in the same gesture send nothing until onRelease
				// resets the flag.
				if (scrollAccum>0){
					Intent intent = new Intent(Operations.unsetAction);
					if (intent!=null) getContext().sendBroadcast(intent);
				}
				else if (scrollAccum<0){
					Intent intent = new Intent(Operations.botPanelCloseAction);
					if (intent!=null) getContext().sendBroadcast(intent);
				}
				scrollAccum = 0;
			}
			else{
			  
			  // Outside a trigger, any pending scroll offsets are zeroed, so the panel content
			  // itself never scrolls.
			  scrollDX = 0;
			  Logger.log("WatcherScrollDX", "scrollDX="+scrollDX+" in SlideScreen scrollBy");
			  scrollDY = 0;
			  invalidate();
			}
	  }
	  
	 
	  @Override
		public void removeItem(ScaledItem item, boolean push){
		  Logger.log("Methoder "+this.getFieldName(), "SlideScreen removeItem");
			super.removeItem(item, push);
			// releaseItem runs after the base removal with the same push flag.
			releaseItem(item, push);
			
		}
	  
	  
	  
	  /**
	   * Does nothing, and never calls onFinish, when no container has been set.
	   */
	  public void collapsePanel(final Runnable onFinish){
		  if (container != null) {
			  ValueAnimator heightAnimator = ValueAnimator.ofFloat(getViewHeight(), 0);
			  heightAnimator.setInterpolator(new AccelerateInterpolator());
			  heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			   @Override
			   public void onAnimationUpdate(ValueAnimator animation) {
			    ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
			    layoutParams.height = ((Float) animation.getAnimatedValue()).intValue();
			    panelHeight = layoutParams.height;
			    container.setLayoutParams(layoutParams);
			    invalidate();
		      // The animator's last frame yields exactly the end value 0, which is how completion
		      // is detected without a listener.
		      if ((Float) animation.getAnimatedValue() == 0) {
		    	  heightDirty = false;
		    	  if (onFinish!=null) onFinish.run();
		      }
			   }
			  });
			   heightAnimator.setDuration(200).start(); 
			 }
	  }
	  
	  
	  @Override
		public void setPlacementRestrictZones(ArrayList<RectF> zones){
			// Uses the base class height, not this class's override. When the base reports 0, each
			// zone is moved down by the full height in place, mutating the caller's RectF objects.
			if (super.getViewHeight()==0&&zones!=null)
				for (RectF zone:zones){
					zone.top+=getFullHeight();
					zone.bottom+=getFullHeight();
				}
			super.setPlacementRestrictZones(zones);
			
		}
	  
	  /**
	   * Reports the content-derived height rather than the current animated height, so callers
	   * such as onMeasure size content to the full panel.
	   */
	  @Override
	  public int getViewHeight(){
		  return (int)getFullHeight();
	  }
	  
	  private float getFullHeight(){
		  // The key is per field name, and -1 means no size was stored. incPanelHeight stores
		  // (originH - navBarHeight) / heightRatio, so this branch gives back that originH.
		  float panelHeight = PrefStore.getInstance(getContext()).getFloat("pref_panel_size"+getFieldName(), -1);
		  float fullHeight = 0.0F;
		  if (panelHeight!=-1){
			  fullHeight = LauncherDefaults.navBarHeight+panelHeight*LauncherDefaults.heightRatio;
		  }
		  else{
			  // Starts from dock plus nav bar. Each item or preset-0 block whose bottom lies below
			  // the running height pushes it to that bottom plus navBarHeight. For example, with
			  // nav 48 and dock 100, the start is 148; an item with top 120 and height 60 raises
			  // it to 228.
			  fullHeight = LauncherDefaults.navBarHeight+dockHeight;
			  if (itemMap!=null&&itemMap.size()>0){
				  synchronized (itemLock){
				for (ScaledItem item:itemMap.values()){
					if (item.getTop()+item.getHeight()>fullHeight){
						fullHeight = item.getTop()+item.getHeight()+LauncherDefaults.navBarHeight;
					}
				}
				  }
			  }
			if (getPresetAt(0)!=null&&getPresetAt(0).getBlocks()!=null){
				for (BlockItem item:getPresetAt(0).getBlocks()){
					if (item.y+item.height>fullHeight){
						fullHeight = item.y+item.height+LauncherDefaults.navBarHeight;
					}
				}
			}
			// Only the computed branch is capped at screen height; a stored size is returned
			// unchanged.
			if (fullHeight>LauncherDefaults.screenHeight) fullHeight = LauncherDefaults.screenHeight;
		  }
		  return fullHeight;
	  }
	  
	  @Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		  if (isSlideEnabled()&&contentView!=null){
			  FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)contentView.getLayoutParams();
			  lp.width = panelWidth;
			  lp.height = getViewHeight();
			  contentView.setLayoutParams(lp);
		  }
	  }
	  
	  @Override
		public void refreshGridLayout(){
		  onGridChanged(panelWidth, (int)getFullHeight());
	  }
	  
	  /**
	   * DY is a proposed height change, with positive meaning taller. The result is -DY after
	   * clamping, for example 40 gives -40, or 0 when nothing changed.
	   */
	  public float incPanelHeight(float DY, boolean pref){
		  float DY_ = 0.0F;
		  Logger.log("incPanelHeight", "init DY="+DY+" H="+originH);
			// Keeps the new height between dock plus nav bar and the screen minus nav and status
			// bars.
			if (originH+DY>LauncherDefaults.screenHeight-LauncherDefaults.navBarHeight-LauncherDefaults.statusBarHeight){
				DY = LauncherDefaults.screenHeight-LauncherDefaults.navBarHeight-LauncherDefaults.statusBarHeight-originH;
			}
			if (originH + DY < dockHeight + LauncherDefaults.navBarHeight){
				DY = dockHeight-originH+LauncherDefaults.navBarHeight;
			}
			BlockItem block = null;
			RectF widgetSpace = new RectF(-1, -1, -1, -1);
			if (block!=null){
				float widgetLeft = block.x;
				float widgetTop = block.y;
				float widgetRight = block.x+block.width;
				float widgetBottom = block.y+block.height;
				widgetSpace = new RectF(widgetLeft, widgetTop, widgetRight, widgetBottom);
			}
			
			// Shrinking removes a strip at the top, so any item or block starting inside it limits
			// DY to minus its top. Each hit can only narrow the strip further, which leaves DY at
			// minus the smallest such top, or 0 when something sits at 0. Example: DY -50 with an
			// item at top 30 gives -30.
			if (DY<0){
				synchronized (itemLock){
					for (ScaledItem item:itemMap.values()){
						if (item.getTop()<-DY){
							if (!widgetSpace.contains(item.getLeft()+item.getWidth()/2, item.getTop()+item.getHeight()/2)){
								Logger.log("incPanelHeight", "found blocking item at "+item.getTop());
								
								if (item.getTop()==0){
				        	  DY = 0;
				          } else {
				        	  DY = -item.getTop();
				          }
				          
							}
						}
					}
				}
				for (BlockItem item:getPresetAt(0).getBlocks()){
					if (item!=null&&item.y<-DY){
						Logger.log("incPanelHeight", "found blocking block at "+item.y);
						if (item.y==0){
		        	  DY = 0;
		          } else {
		        	  DY = -item.y;
		          }
					}
				}
			}
			// The container grows upward from the screen bottom, so originY and panelOffset are
			// recomputed from screenHeight.
			if (DY!=0){
				originH+=DY;
				panelHeight+=DY;
				Logger.log("incPanelHeight", "DY="+DY+" H="+originH);
				ViewGroup.LayoutParams lp = getContainer().getLayoutParams();
				lp.height = (int)originH;
				getContainer().setLayoutParams(lp);
				heightDirty = true;
				originY = LauncherDefaults.screenHeight-originH;
				panelOffset = (int)originY;
				if (editorMode>=2){
					EditorTransition.transitionToUpper(this, LauncherDefaults.moveFactor);
				}
				// With pref set, contents shift down by DY so they keep their distance from the
				// bottom edge, and the size preference is written at once as well.
				if (pref){
				  synchronized (itemLock){
						for (ScaledItem item:itemMap.values()){
							Logger.log("incPanelHeight", "item Y="+item.getTop()+" New Y="+(item.getTop()+DY));
							item.setTop(item.getTop()+DY);
						}
					}
					for (BlockItem item:getPresetAt(0).getBlocks()){
						Logger.log("incPanelHeight", "block Y="+item.y+" New Y="+(item.y+DY));
						item.y+=DY;
					}
					
					final Looper mainLooper = Looper.getMainLooper();
					handler = new Handler(mainLooper);
					// Same inverse formula as getFullHeight, so the stored size reproduces
					// originH.
					PrefStore.getInstance(getContext()).putFloat("pref_panel_size"+getFieldName(), (originH-LauncherDefaults.navBarHeight)/LauncherDefaults.heightRatio);

					// persists height and positions after a delay; only the latest scheduled task does the work
					pendingSaveTask = new Runnable() {
				          @Override
				          public void run() {
				        	  // A task runs only if it is still the latest one scheduled. It then
				        	  // commits the preference with apply, writes each item's position to
				        	  // the database keyed by its map key, and updates preset-0 blocks
				        	  // asynchronously.
				        	  if (handler!=null&&pendingSaveTask==this){
				        		
				        		  PrefStore.getInstance(getContext()).putFloat("pref_panel_size"+getFieldName(), (originH-LauncherDefaults.navBarHeight)/LauncherDefaults.heightRatio).apply();
				                  
				  					synchronized (itemLock){
				  					
				          for (ScaledItem item:itemMap.values()){
				       
								DatabaseHelper.getInstance(getContext()).setItemPosition(item.getTimestamp(),
										getFieldName(), GraphicsUtils.getItemTypeName(item),
										item.getOriginX(), item.getOriginY(), item.getScaleX(), item.getScaleY(), item.getBaseWidth(), item.getBaseHeight(), GraphicsUtils.findKeyByValue(itemMap, item), null);
						
						}
					}
								for (BlockItem blockItem:getPresetAt(0).getBlocks()){
									DatabaseHelper.getInstance(getContext()).updateTablePresetBlockAsync(blockItem);
								}
								
								
				        	  }
				            
				          
				        	  
				          }
				        };
				       
				        // For example, calls at 0, 300 and 600 ms post tasks firing at 1000, 1300
				        // and 1600 ms, and only the last one saves.
				        handler.postDelayed(pendingSaveTask, 1000);
						
					}
				
				// Keeps the editor height bar in step with originH, using the same upper limit as
				// the clamp above.
				if (editorMode>1){
					overlay.getControls().getPanelHeightBar().setMax(LauncherDefaults.screenHeight-LauncherDefaults.navBarHeight-LauncherDefaults.statusBarHeight);
					overlay.getControls().getPanelHeightBar().setProgress((int)(originH));
				}
				if (restrictZones!=null){
					for (RectF zone:restrictZones){
						// Zones move with the content when pref is set, and in the opposite
						// direction otherwise. They are then passed back through
						// setPlacementRestrictZones.
						if (pref){
							zone.top += DY;
							zone.bottom += DY;
						}
						else{
							zone.top -= DY;
							zone.bottom -= DY;
						}
					}
				}
				setPlacementRestrictZones(restrictZones);
				
				DY_ = -DY;
			}
			return DY_;
	  }
	 
	  
	  /**
	   * Set by animatePanel; when true, onDraw shades the area between content height and panel
	   * height.
	   */
	  private boolean showFull = false;
	  public void animatePanel(final boolean fullScreen, final Runnable onFinish){
		  showFull = fullScreen;
		  if (container != null) {
			  // The target is the whole screen in full-screen mode, otherwise the content height.
			  // panelOffset is taken from this target before the frames overwrite panelHeight.
			  float vH = fullScreen?LauncherDefaults.screenHeight:getFullHeight();
			  panelHeight = (int)vH;
			  panelOffset = (int)(LauncherDefaults.screenHeight-panelHeight);
			  
			overlay.setOverlayVisible(false);
		  ValueAnimator heightAnimator = ValueAnimator.ofFloat(0, vH);
		  heightAnimator.setInterpolator(new DecelerateInterpolator());
		  heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		   @Override
		   public void onAnimationUpdate(ValueAnimator animation) {
		    ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
		    layoutParams.height = ((Float) animation.getAnimatedValue()).intValue();
		    panelHeight = layoutParams.height;
		    container.setLayoutParams(layoutParams);
		    
		    // In editor mode 1 the overview transition is reapplied on every frame as the height
		    // grows.
		    if (editorMode==1)
		    EditorTransition.transitionFromNone(SlideScreen.this, LauncherDefaults.scaleFactor);
		    invalidate();
		      // The last frame equals vH exactly. Zone recomputation is posted so it runs after
		      // this layout change, while the overlay refresh and onFinish run immediately.
		      if ((Float) animation.getAnimatedValue() == vH) {
				  originY = LauncherDefaults.screenHeight-panelHeight;
		    	  post(new Runnable(){
		    				  
		    				  @Override
		    				  public void run(){
		    					  setPlacementRestrictZones(restrictZones);
		    				  }
		    			  });
	  				overlay.refreshOverlay();
		    	  if (onFinish!=null) onFinish.run();
		      }
		   }
		  });
		   heightAnimator.setDuration(200).start(); 
		 }
	  }
	  
	  /**
	   * Replaced on each saving call of incPanelHeight and checked by the pending task.
	   */
	  Handler handler;
	  Runnable pendingSaveTask;
	  
	  @Override
		protected void saveOriginBounds(){
			originX = getViewX();
			originW = getViewWidth();
			// Height is the content height, and the panel's top is measured from the screen
			// bottom.
			originH = getFullHeight();
		  originY = LauncherDefaults.screenHeight-originH;
			
		}
	  
	  @Override
	  public void setEditorMode(int mode) {
		  super.setEditorMode(mode);
		  // Modes above 1 get the height bar range and position, as incPanelHeight does after a
		  // resize.
		  if (mode>1){
			  overlay.getControls().getPanelHeightBar().setMax(LauncherDefaults.screenHeight-LauncherDefaults.navBarHeight-LauncherDefaults.statusBarHeight);
				overlay.getControls().getPanelHeightBar().setProgress((int)(originH));
		  }
	  }
	  
	  @Override
	  public float alignVertical(float y, boolean inverse){
		  
			// panelHeight is raised to screen height for the alignment below and restored on every
			// return path.
			int panelHeight_ = panelHeight;
			panelHeight = LauncherDefaults.screenHeight;
			 float restrictedTop = getGridAddY();
			 // Snaps the absolute position to the grid and adds getGridAddY. For example, with
			 // gridCell 10, view top 0 and y 23, this gives 20 plus that offset.
			 float alignedY = Math.round((getViewY()+y)/gridCell)*gridCell + restrictedTop;
			 // In inverse mode, positions above half the restricted top snap to 0. Positions whose
			 // grid target is farther away than the screen-height edge, or past it, snap to the
			 // original panel height.
			 if (inverse){
					if (getViewY()+y<(restrictedTop/2.0f)){
						panelHeight = panelHeight_;
						return 0;
					}
					if (Math.abs(alignedY - y + getViewY()) > Math.abs(panelHeight - y + getViewY())||alignedY>panelHeight){
						panelHeight = panelHeight_;
						return panelHeight_;
					}
				}
			 panelHeight = panelHeight_;
			 Logger.log("DimenAlign", "Aligning vertical "+y+" to "+(alignedY - getViewY()));
			 // Converted back to coordinates relative to the view's top.
			 return alignedY - getViewY();
	  }

	  @Override
	  public void onPresetsLoaded(){
		  super.onPresetsLoaded();
		  // The preset manager refreshes only once presets are loaded, the field is ready and a
		  // manager exists.
		  if (presetsLoaded&&ready&&presetManager!=null){
			  presetManager.refresh();
		  }
	  }
	  
	  public void onResume(){
		  Logger.log("Methoder "+this.getFieldName(), "SlideScreen onResume");
	}
	  
	@Override
	protected float alignItem(ScaledItem item){
		// Items align through computeItemDelta instead of the inherited alignment.
		return  computeItemDelta(item);
	}

	@Override
	protected void onLongTouch(){
	
			super.onLongTouch();
			Logger.log("longTouch", "FloatItem coord before slide screen aligning "+floatItem.getLeft()+"x"+floatItem.getTop());
			// Moves the picked-up item down by the gap between screen height and the content
			// height. For example, screen 2000 and content 600 add 1400 to its top.
			int deltaY = (int)(LauncherDefaults.screenHeight-getFullHeight());
			floatItem.setTop(floatItem.getTop()+deltaY);
	}
	@Override
	public void onTouchMove(int x, int y){
		super.onTouchMove(x, y);
		
	}
	
	@Override
	protected ArrayList<Rect> getDropRects(int symmHeight){
		ArrayList<Rect> rects = super.getDropRects(symmHeight);
		if (floatItem!=null){
			Point corner1 = new Point((int)floatItem.getLeft(), (int)floatItem.getTop());
			Point corner2 = new Point((int)(floatItem.getLeft()+floatItem.getWidth()), (int)(floatItem.getTop()+floatItem.getHeight()));
			// Only a drop rect exactly matching the floating item's bounds is moved up, by screen
			// height minus status bar minus content height; the other rects stay as returned.
			int deltaY = (int)(LauncherDefaults.screenHeight-LauncherDefaults.statusBarHeight-getFullHeight());
			for (Rect rect:rects){
				if (rect.left==corner1.x&&rect.top==corner1.y&&rect.right==corner2.x&&rect.bottom==corner2.y)
					rect.offset(0, (int)-(deltaY));
			}
		}
		return rects;
		
	}

	  @Override
		public void onTouchStart(int x, int y) {
			// Looked up before the base handler runs, so the type test below uses the item under
			// the touch at that point.
			ScaledItem item = getItemAt(x, y);
			// In the editor overview, a touch that is not on a widget or folder toggles the
			// panel controls overlay.
			super.onTouchStart(x, y);
			if (editorMode==1&&!(item instanceof WidgetItem2)&&!(item instanceof FolderItem)){
				if (overlay.isOverlayOpen()){
					overlay.closeOverlay(null);
				}
				else
				{
					overlay.animateOverlay(false, null);
				}
			}
		}
	  
	  
	@Override
	  public void onRelease(float x, float y){
		  Logger.log("Methoder "+this.getFieldName(), "SlideScreen anyRelease");
		  super.onRelease(x, y);

			// Clears the gesture state so the next gesture can accumulate and trigger a broadcast
			// again.
			touchOffset = 0;
			scrollAccum = 0;
			blockScroll = false;
			scrollTriggered = false;
		}
	
	
	  @Override
	 protected void onDraw(Canvas canvas)
	{
		  if (isSlideEnabled()){
			  super.onDraw(canvas);
			  // Shading appears only when the full-screen target exceeds the content height,
			  // covering from the content bottom to the panel bottom across panelWidth.
			  if (showFull&&getFullHeight()<panelHeight){
				  canvas.drawRect(0, getFullHeight(), panelWidth, panelHeight, highlightPaint);
			  }
		  }
	}

}

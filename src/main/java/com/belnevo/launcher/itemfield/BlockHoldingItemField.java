/*
 * Lays out page-wide table presets on a scrollable, database-backed item field, and snaps dragged
 * items into cells of the blocks those presets hold. Each preset is a set of rectangular blocks
 * that carry a numeric state. restore() loads the presets in the background, and getPresetAtX
 * finds them by horizontal position; block queries, the drag code and onDraw all go through it. An
 * item's padding is the preset modifier plus the state of the block under the item's centre, and
 * it is recomputed whenever a preset value, a block state or the item set changes. Block resizes
 * move items through alignItemsToBlock into changedItems, which schedulePendingSave writes to the
 * database after a one-second debounce, while editor modes freeze the view origin and drive scale
 * animations through EditorTransition.
 */
package com.belnevo.launcher.itemfield;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.RectUtils;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.WidgetItem;
import com.belnevo.launcher.item.WidgetItem2;
import com.belnevo.launcher.itemfield.editor.BlockItem;
import com.belnevo.launcher.itemfield.editor.EditorTransition;
import com.belnevo.launcher.itemfield.editor.FixedPositionBlock;
import com.belnevo.launcher.itemfield.editor.TablePreset;
import com.belnevo.launcher.prefs.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockHoldingItemField extends DbItemField {
	
	/**
	 * Pages of block layout, one per viewWidth-wide strip; a preset covers x from getPresetLeft()
	 * up to, but not including, getPresetLeft()+viewWidth. It may stay null until restore's
	 * loader, addPreset or insertPreset fills it, so readers check for null first.
	 */
	ArrayList<TablePreset> presets;
	/**
	 * Passed to drawPreset when onDraw takes its editor branch, that is mode 2 or above, or mode 1
	 * with the editor panel shown.
	 */
	protected boolean fieldEditing = false;
	
	/**
	 * Uses postInvalidate rather than invalidate, so this can be called from a thread other than
	 * the UI thread.
	 */
	public void setFieldEditing(boolean fe){
		this.fieldEditing = fe;
		postInvalidate();
		Logger.log("FieldEditing", fe+" "+getFieldName());
	}
	
	/**
	 * Clears presetsLoaded after the parent's setup, so presets count as not loaded until
	 * restore's callback sets the flag.
	 */
	@Override
	protected void init(Context context) {
		super.init(context);
		presetsLoaded = false;
	}
	
	/**
	 * Every constructor repeats the same setup. gridPaint is a field initializer, so it already
	 * exists when this body runs after super(). Its stroke is divided by scaleFactor, and its
	 * alpha after the colour is set is kept in gridBaseAlpha as the ceiling for later fades.
	 * gridAlpha starts at 0 even though showGrid is true; onDraw raises it to 1 while showGrid
	 * holds.
	 */
	public BlockHoldingItemField(Context context) {
		super(context);
		gridPaint.setColor(getResources().getColor(ResourceHelper.getColorId("editor_free_grid")));
		gridPaint.setStrokeWidth(1.0f/LauncherDefaults.scaleFactor);
		gridBaseAlpha = gridPaint.getAlpha();
		presetsLoaded = false;
		showGrid = true;
		gridAlpha = 0;
		fingerInitPending = true;
		blockHoldActive = false;
		floatPositionPending = true;
		changedItems = new ArrayList<ScaledItem>();
		dimPaint = new Paint();
		dimPaint.setColor(getResources().getColor(ResourceHelper.getColorId("editor_dim")));
		borderPaint = new Paint();
		borderPaint.setColor(Color.argb(255, 255, 255, 255));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(5);
		blockedPaint = new Paint();
		blockedPaint.setColor(Color.argb(127, 255, 0, 0));
		// Empty preset, used only for its selection rectangle when the editor branch of onDraw
		// finds no preset on the current page.
		defaultPreset = new TablePreset(null, 0, 0);
	}
	
	/**
	 * Compares every pair by left edge. For each later entry i it queues every earlier entry j
	 * with the same left, so the entry furthest down the list wins. Example: lefts [0, 720, 0]
	 * queue the first entry (i=2, j=0) and leave [720, 0]. Removal happens after the scan, so the
	 * list is not changed while the indexes run over it.
	 */
	public void removeDuplicatePresets(){
		ArrayList<TablePreset> toRemove = new ArrayList<TablePreset>();
		for (int i = presets.size()-1; i>=1; i--){
			for (int j = i-1; j>=0; j--){
				if (presets.get(i).getPresetLeft() == presets.get(j).getPresetLeft()){
					toRemove.add(presets.get(j));
				}
			}
		}
		
		for (TablePreset p : toRemove){
			Logger.log("PresetDuplicate "+getFieldName(), "id="+p.getItemId()+" left:"+p.getPresetLeft());
			presets.remove(p);
		}
	}
	
	/**
	 * Restores items through the parent, then loads this field's presets on an AsyncTask. The
	 * listener clears every preset's selection, swaps in the list, drops duplicates by left edge
	 * and marks presetsLoaded. Only then does it recompute item padding through onItemsRestored,
	 * because padding depends on the presets just loaded. Until the listener runs, presets keeps
	 * its old value, which may be null.
	 */
	@Override
	public void restore() {
		
		Logger.log("Methoder "+getFieldName(), getFieldName()+" restore width="+viewWidth);
		Logger.log("RestoreTime "+getFieldName(), "start");
		super.restore();
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... items) {
				DatabaseHelper.getInstance(getContext()).loadTablePresets(getFieldName(), false, new DatabaseHelper.PresetsLoadedListener(){

					@Override
					public void onPresetsLoaded(ArrayList<TablePreset> list) {
						for (TablePreset p : list){
							p.setSelectedIndex(-1);
						}
						presets = list;
						removeDuplicatePresets();
						Logger.log("RestoreTime "+getFieldName(), "presets loaded");
						presetsLoaded = true;
						onItemsRestored();
					}}, -1L);
				return null;
			}}.execute();
	}
	
	/**
	 * Copies the modifier, the name and a rebuilt block list from preset to every other preset
	 * with the same item group id; the source itself is skipped by reference. Each block is
	 * re-added through addBlockWithIds with its bounds, last update and state.
	 */
	public void syncPreset(TablePreset preset){
		for (TablePreset p : presets){
			if (p.getItemGroupId() == preset.getItemGroupId() && p != preset){
				p.setPresetMod(preset.getPresetMod());
				p.setBlocks(new ArrayList<BlockItem>());
				p.setPresetName(preset.getPresetName());
				for (BlockItem b : preset.getBlocks()){
					p.addBlockWithIds(b.block, b.x, b.y, b.width, b.height, b.getLastUpdate(), b.getState());
				}
			}
		}
		invalidate();
	}
	
	/**
	 * Uses the same group matching as syncPreset, but copies only the name.
	 */
	public void syncPresetName(TablePreset preset){
		for (TablePreset p : presets){
			if (p.getItemGroupId() == preset.getItemGroupId() && p != preset){
				p.setPresetName(preset.getPresetName());
			}
		}
		invalidate();
	}
	
	/**
	 * With before set, target takes over the list slot of the first preset with before's item id,
	 * and that old preset is removed. The method returns right away so the for-each never advances
	 * over the changed list. If no preset has that id, nothing is inserted. With before null, or
	 * with an empty list, target is appended.
	 */
	public void insertPreset(TablePreset target, TablePreset before){
		
		if (presets == null){
			presets = new ArrayList<TablePreset>();
		}
		if (presets.size() == 0){
			presets.add(target);
		} else {
			if (before != null){
				for (TablePreset p : presets){
					if (p.getItemId() == before.getItemId()){
						presets.add(presets.indexOf(p), target);
						presets.remove(p);
						return;
					}
				}
			} else {
				presets.add(target);
			}
		}
	}
	
	/**
	 * Removes the first preset with the given item id, then calls ensurePreset for the page under
	 * scrollDX, so the shown page gets an empty preset again if its own was removed. Example:
	 * viewWidth 1080 and scrollDX 2200 give page (int)(2200/1080) = 2. The return after removal
	 * keeps the for-each from advancing over the changed list.
	 */
	public void removePreset(long id){
		if (presets != null && presets.size() != 0){
			for (TablePreset p : presets){
				if (p.getItemId() == id){
					presets.remove(p);
					ensurePreset((int) (scrollDX/viewWidth));
					return;
				}
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float originWidth = viewWidth;
		float originHeight = viewHeight;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Set only by restore's preset callback; init and the constructors clear it.
	 */
	protected boolean presetsLoaded;
	private boolean showGrid;
	/**
	 * The main-thread handler and current task of schedulePendingSave; the task compares itself
	 * with pendingSaveTask to tell whether a newer call has replaced it.
	 */
	Handler handler;
	Runnable pendingSaveTask;
	
	public BlockHoldingItemField(Context context, AttributeSet attrs) {
		super(context, attrs);
		gridPaint.setColor(getResources().getColor(ResourceHelper.getColorId("editor_free_grid")));
		gridPaint.setStrokeWidth(1.0f/LauncherDefaults.scaleFactor);
		gridBaseAlpha = gridPaint.getAlpha();
		presetsLoaded = false;
		showGrid = true;
		gridAlpha = 0;
		fingerInitPending = true;
		blockHoldActive = false;
		floatPositionPending = true;
		changedItems = new ArrayList<ScaledItem>();
		dimPaint = new Paint();
		dimPaint.setColor(getResources().getColor(ResourceHelper.getColorId("editor_dim")));
		borderPaint = new Paint();
		borderPaint.setColor(Color.argb(255, 255, 255, 255));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(5);
		blockedPaint = new Paint();
		blockedPaint.setColor(Color.argb(127, 255, 0, 0));
		defaultPreset = new TablePreset(null, 0, 0);
	}

	public BlockHoldingItemField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gridPaint.setColor(getResources().getColor(ResourceHelper.getColorId("editor_free_grid")));
		gridPaint.setStrokeWidth(1.0f/LauncherDefaults.scaleFactor);
		gridBaseAlpha = gridPaint.getAlpha();
		presetsLoaded = false;
		showGrid = true;
		gridAlpha = 0;
		fingerInitPending = true;
		blockHoldActive = false;
		floatPositionPending = true;
		changedItems = new ArrayList<ScaledItem>();
		dimPaint = new Paint();
		dimPaint.setColor(getResources().getColor(ResourceHelper.getColorId("editor_dim")));
		borderPaint = new Paint();
		borderPaint.setColor(Color.argb(255, 255, 255, 255));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(5);
		blockedPaint = new Paint();
		blockedPaint.setColor(Color.argb(127, 255, 0, 0));
		defaultPreset = new TablePreset(null, 0, 0);
	}
	
	public BlockHoldingItemField(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		gridPaint.setColor(getResources().getColor(ResourceHelper.getColorId("editor_free_grid")));
		gridPaint.setStrokeWidth(1.0f/LauncherDefaults.scaleFactor);
		gridBaseAlpha = gridPaint.getAlpha();
		presetsLoaded = false;
		showGrid = true;
		gridAlpha = 0;
		fingerInitPending = true;
		blockHoldActive = false;
		floatPositionPending = true;
		changedItems = new ArrayList<ScaledItem>();
		dimPaint = new Paint();
		dimPaint.setColor(getResources().getColor(ResourceHelper.getColorId("editor_dim")));
		borderPaint = new Paint();
		borderPaint.setColor(Color.argb(255, 255, 255, 255));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(5);
		blockedPaint = new Paint();
		blockedPaint.setColor(Color.argb(127, 255, 0, 0));
		defaultPreset = new TablePreset(null, 0, 0);
	}
	
	/**
	 * Draws the grid at full strength by delegating with alpha 1.
	 */
	public void drawGrid(float width, float height, Canvas canvas){
		drawGridScaled(width, height, canvas, 1);
	}

	/**
	 * Does nothing when getSnapGridDp() is 1 or less or the size is not positive. Lines are
	 * gridStep apart, and the leftover space is split evenly on both sides. Example: width 1050
	 * and gridStep 100 fit 10 steps (1000) and leave 50, so restDX is 25 and vertical lines sit at
	 * 25, 125, ... 1025. The gridAlpha parameter hides the field of that name and scales
	 * gridBaseAlpha.
	 */
	public void drawGridScaled(float width, float height, Canvas canvas, float gridAlpha){
		if (getSnapGridDp() <= 1 || height <= 0 || width <= 0){
			return;
		}
		gridPaint.setAlpha((int) (gridBaseAlpha*gridAlpha));
		float restDX = (width-(((int)(width/gridStep)) * gridStep))/2f;
		float restDY = (height-(((int)(height/gridStep)) * gridStep))/2f;
		for (float i = 0; i < width; i += gridStep){
			canvas.drawLine(i+restDX, 0, i+restDX, height, gridPaint);
		}
		for (float i = 0; i < height; i += gridStep){
			canvas.drawLine(0, i+restDY, width, i+restDY, gridPaint);
		}
	}
	
	/**
	 * Takes view coordinates and moves them into field space by subtracting getViewX/getViewY,
	 * then picks the preset that covers that x. Block bounds are offset by the preset's left and
	 * top and tested with strict inequalities, so a point on a border belongs to no block. Returns
	 * the preset modifier plus the state of the first block that holds the point, the bare
	 * modifier outside all blocks, or 0 when no preset covers x. This sum is the padding that
	 * items receive throughout the class.
	 */
	public float getBlockValueAt(float x, float y){
		TablePreset preset = getPresetAtX(x-getViewX());
		float mod = 0;
		if (preset != null){
			mod = preset.getPresetMod();
			if (preset.getBlocks()!=null){
				for (BlockItem item : preset.getBlocks()){
					if ((preset.getPresetLeft() + item.x < x-getViewX())
						&& (preset.getPresetLeft() + item.x + item.width > x-getViewX())
						&& (preset.getPresetTop() + item.y < y-getViewY())
						&& (preset.getPresetTop() + item.y + item.height > y-getViewY())){
						return mod + item.getState();
					}
				}
			}
		}
		return mod;
	}	

	public void refreshGridLayout(){
		onGridChanged(viewWidth, viewHeight);
	}
	
	public void onGridChanged(int newState, int oldState){}
	
	/**
	 * Builds the obstacle list for computeItemRect. It holds every block of the preset under
	 * scrollDX except the one with the same bounds as initial (all blocks when initial is null),
	 * copies of restrictZones, and four bands around the 0..viewWidth by 0..viewHeight area.
	 */
	private ArrayList<RectF> collectBlockRects(BlockItem initial){
		ArrayList<RectF> ret = new ArrayList<RectF>();
		TablePreset currentPreset = getPresetAtX(scrollDX);
		if (currentPreset!=null){
			for (BlockItem item : currentPreset.getBlocks()){
				if (initial == null || !item.sameBoundsAs(initial)){
					RectF r = new RectF(
						item.x,
						item.y,
						item.x + item.width,
						item.y + item.height
					);
					Logger.log("GroupChange", "Adding block:" + r);
					ret.add(r);
				}
			}
		}
		for (RectF r : restrictZones){
			Logger.log("GroupChange", "Adding restrict:" + r);
			ret.add(new RectF(r));
		}
		// Everything outside the visible field is blocked as well
		ret.add(new RectF(-viewWidth * 4, -viewHeight * 4, 0, viewHeight * 5f));
		ret.add(new RectF(-viewWidth * 4, -viewHeight * 4, viewWidth * 5f, 0));
		ret.add(new RectF(viewWidth, -viewHeight * 4, viewWidth * 5f, viewHeight * 5f));
		ret.add(new RectF(-viewWidth * 4, viewHeight, viewWidth * 5f, viewHeight * 5f));
		return ret;
	}

	// resize: 0x10 marks a move, 1/2/4/8 select the edges being changed
	public RectF computeItemRect(BlockItem item, float x, float y, float width, float height, int resize, PointF finger) {
		// Turns a requested rect for a block item into an allowed one. For a move, direction bits
		// come from the position change: x above item.x sets 2, x below it sets 1, y above item.y
		// sets 8, y below it sets 4. Edges on each changed axis are snapped to the grid and then
		// checked against collectBlockRects. The result is null if the initial rect already
		// intersects an obstacle, and the initial rect if overlapsStrictly reports it against one;
		// otherwise the result is trimmed by cutByPrimaryDirection using the finger.
		RectF result = new RectF(x, y, x + width, y + height);
		RectF initial = new RectF(
			item.x,
			item.y,
			item.x + item.width,
			item.y + item.height
		);
		
		Logger.log("GroupChange", "Received:" + result + " initial:" + initial + " viewWidth=" + viewWidth + " viewHeight=" + viewHeight);
		ArrayList<RectF> restrict = collectBlockRects(item);
		
		if ((resize & 0x10) > 0) {
			if (item.x < x) {
				resize = resize | 2;
			} else if (item.x > x) {
				resize = resize | 1;
			}
			if (item.y < y) {
				resize = resize | 8;
			} else if (item.y > y) {
				resize = resize | 4;
			}
		}
		
		// Snapping happens before the obstacle checks, so trimming works on grid-aligned edges.
		if ((resize & 4) > 0 || (resize & 8) > 0) {
			result.top = snapToGridY(result.top, true);
			result.bottom = snapToGridY(result.bottom, true);
		}
		if ((resize & 1) > 0 || (resize & 2) > 0) {
			result.left = snapToGridX(result.left, true);
			result.right = snapToGridX(result.right, true);
		}
		// Obstacles are handled one at a time, so each trim sees the rect that the previous one
		// left.
		for (RectF r : restrict) {
			if (initial.intersect(r)) {
				Logger.log("GroupChange", "Initial " + initial + " intersects:" + result);
				result = null;
				return result;
			}
			if (RectUtils.overlapsStrictly(initial, r)) {
				Logger.log("GroupChange", "Initial " + initial + " touches:" + result);
				result = initial;
				return result;
			}
			Logger.log("GroupChange", "Checking modified " + result + " intersect with:" + r);
			if (RectUtils.overlapsStrictly(result, r)) {
				Logger.log("GroupChange", "Trimming:" + result + " by " + r + " finger:" + finger);
				result = RectUtils.cutByPrimaryDirection(result, r, finger, resize);
				Logger.log("GroupChange", "Trimmed:" + result);
			}
		}
		// For moves, a trim shrinks the rect from its leading edge. The distance the leading edge
		// was pushed back from the request is added to the trailing edge, which turns the shrink
		// into a shift. Example: moving left with x=100 and width 200, trimmed to left 130, gives
		// returnX 30, and right grows from 300 to 330, so the rect spans 130..330.
		if ((resize & 0x10) > 0) {
			Logger.log("GroupChange", "resrect initial:" + result + " direction:" + resize);
			float returnX = 0;
			float returnY = 0;
			if ((resize & 1) > 0) {
				if (result.left > x) {
					returnX = returnX + (result.left - x);
				}
			} else if ((resize & 2) > 0) {
				if (result.right < x + width) {
					returnX = returnX + (x + width - result.right);
				}
			}
			if ((resize & 4) > 0) {
				if (result.top > y) {
					returnY = returnY + (result.top - y);
				}
			} else if ((resize & 8) > 0) {
				if (result.bottom < y + height) {
					returnY = returnY + (y + height - result.bottom);
				}
			}
			Logger.log("GroupChange", "resrect returnX:" + returnX + " returnY:" + returnY);
			if ((resize & 1) > 0){
				result.right = result.right + returnX; 
			} else if ((resize & 2) > 0){
				result.left = result.left - returnX; 
			}
			if ((resize & 4) > 0){
				result.bottom = result.bottom + returnY; 
			} else if ((resize & 8) > 0){
				result.top = result.top - returnY; 
			}
			Logger.log("GroupChange", "resrect changed:" + result);
		}
		
		// If a move still changed the size, the trailing edge is rebuilt from the initial width or
		// height, so a move never resizes. For a resize (no 0x10), the edge opposite the dragged
		// one is pinned to its initial value: dragging the left edge (1) keeps initial.right.
		if ((resize & 0x10) > 0 && (result.width() != initial.width() || result.height() != initial.height())) {
			float diffWidth = initial.width() - result.width();
			float diffHeight = initial.height() - result.height();
			if ((resize & 1) > 0) {
				result.right = result.left + initial.width();
				Logger.log("GroupChange", "Returning move counterLEFT:" + result);
			} else if ((resize & 2) > 0) {
				result.left = result.right - initial.width();
				Logger.log("GroupChange", "Returning move counterRIGHT:" + result);
			}
			if ((resize & 4) > 0) {
				result.bottom = result.top + initial.height();
				Logger.log("GroupChange", "Returning move counterUP:" + result);
			} else if ((resize & 8) > 0) {
				result.top = result.bottom - initial.height();
				Logger.log("GroupChange", "Returning move counterDOWN:" + result);
			}
		} else if ((resize & 0x10) == 0){
			if ((resize & 1) > 0 && initial.right!=result.right) {
				result.right = initial.right;
				Logger.log("GroupChange", "Aligning resize counterLEFT:" + result);
			} else if ((resize & 2) > 0 && initial.left!=result.left) {
				result.left = initial.left;
				Logger.log("GroupChange", "Aligning resize counterRIGHT:" + result);
			}
			if ((resize & 4) > 0 && initial.bottom!=result.bottom) {
				result.bottom = initial.bottom;
				Logger.log("GroupChange", "Aligning resize counterUP:" + result);
			} else if ((resize & 8) > 0 && initial.top!=result.top) {
				result.top = initial.top;
				Logger.log("GroupChange", "Aligning resize counterDOWN:" + result);
			}
		}
		// RectF.intersects uses strict comparisons, so sharing an edge with an obstacle is
		// allowed; any real overlap falls back to the initial rect.
		for (RectF r : restrict) {
			if (result.intersects(r.left, r.top, r.right, r.bottom)) {
				Logger.log("GroupChange", "Still interacting, return initial. Rect:" + result + " Check:" + r);
				result = initial;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Re-applies the current restrictZones through setPlacementRestrictZones after the parent
	 * handles the new size.
	 */
	@Override
	public void onFieldSizeChanged(int w, int h, int oldw, int oldh){
		super.onFieldSizeChanged(w, h, oldw, oldh);
		setPlacementRestrictZones(restrictZones);
	}

	/**
	 * Reads the state of the block at index block in the preset under scrollDX; an out-of-range
	 * index or a missing preset gives 0.
	 */
	public int getPresetBlockValue(int block) {
		TablePreset preset = getPresetAtX(scrollDX);
		if (preset!=null && preset.getBlocks()!=null && preset.getBlocks().size() > block){
			return preset.getBlocks().get(block).getState();
		}
		return 0;
	}
	
	/**
	 * Sets the state of block index block in page num's preset, then recomputes every item's
	 * padding from the block value at its centre. Only items whose padding changed are laid out
	 * again, and invalidate runs once at the end if any did. The loop holds itemsLock, which
	 * guards items elsewhere in the class too.
	 */
	public void setBlockValue(int num, int block, int value){
		TablePreset preset = getPresetAt(num);
		if (preset != null){
			preset.getBlocks().get(block).setState(value);
			boolean invalidate = false;
			synchronized(itemsLock){
				for (ScaledItem item : items.values()){
					// The centre is passed in view coordinates because getBlockValueAt subtracts
					// getViewX/getViewY again.
					float mod = getBlockValueAt(
						getViewX() + item.getLeft() + item.getWidth()/2f,
						getViewY() + item.getTop() + item.getHeight()/2f);
					if (item.getPadding() != mod){
						item.setPadding(mod);
						item.applyLayout();
						item.layoutUnscaled();
						invalidate = true;
					}
				}
			}
			if (invalidate){
				invalidate();
			}
		}
	}

	/**
	 * Modifier of the preset under scrollDX, or 30 when that page has no preset.
	 */
	public int getPresetIconMod() {
		TablePreset preset = getPresetAtX(scrollDX);
		if (preset!=null){
			return preset.getPresetMod();
		}
		return 30;
	}
	
	/**
	 * fingerPercentX/Y hold where the finger sits inside the float, as a fraction of its width and
	 * height. They are measured once per gesture, when onTouchStart has set fingerInitPending and
	 * the float first reaches a block.
	 */
	protected boolean fingerInitPending;
	protected float fingerPercentX;
	protected float fingerPercentY;
	/**
	 * True while moveFloatTo keeps the float snapped to a block cell; each path that leaves block
	 * placement calls releaseFloatHold once and clears it.
	 */
	private boolean blockHoldActive;
	
	/**
	 * View origin and size, captured by saveOriginBounds on entering editor mode 1; getViewX,
	 * getViewY and getViewHeight return them while editorMode is non-zero.
	 */
	protected float originY;
	protected float originX;
	protected float originW;
	protected float originH;
	
	public boolean isShowGrid() {
		return showGrid;
	}

	public void toggleGrid(){
		setShowGrid(!showGrid);
	}
	
	/**
	 * Switches the grid alpha at once, with no fade; animateGrid is the animated path.
	 */
	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
		if (showGrid) {
			gridAlpha = 1f;
		} else {
			gridAlpha = 0f;
		}
	}

	/**
	 * Fades gridAlpha over 100 ms from its current value, toward 1 when forward and toward 0
	 * otherwise, invalidating on each frame. While the grid is set to show, alpha is pinned at
	 * full instead; onDraw would reset it to 1 anyway.
	 */
	protected void animateGrid(boolean forward) {
		Logger.log("GridAnimation", "Animating grid in "+getFieldName()+" up="+forward);
		if (!isShowGrid()) {
			ValueAnimator animatorScale = ValueAnimator.ofFloat(gridAlpha, forward ? 1f : 0f);
			animatorScale.setInterpolator(new LinearInterpolator());
			animatorScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				float initial = 0;
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					gridAlpha = (Float) arg0.getAnimatedValue();
					invalidate();
				}});
			animatorScale.setDuration(100);
			animatorScale.start();
		} else {
			gridAlpha = 1f;
		}
	}
	
	/**
	 * floatPositionPending is true from touch start or drop until the first drag move, when
	 * onDragMoved records lastBlock. moveFloatTo swaps the float to its default in-block size only
	 * when lastBlock differs from the block now under the float.
	 */
	private boolean floatPositionPending;
	/**
	 * Items moved by alignItemsToBlock, waiting for schedulePendingSave or reloadPendingItems.
	 */
	ArrayList<ScaledItem> changedItems;
	private BlockItem lastBlock;

	/**
	 * Creates a preset at viewWidth*num when page num has none and sets its modifier to value. It
	 * then refreshes item padding the same way setBlockValue does, but without running the item
	 * layout again.
	 */
	public void setPresetValue(int num, int value){
		TablePreset preset = getPresetAt(num);
		if (preset == null){
			preset = new TablePreset(null, viewWidth * num, 0);
			preset.setPresetMod(value);
			addPreset(preset);
		} else {
			preset.setPresetMod(value);
		}

		if (items!=null && items.size()>0){
			boolean invalidate = false;
			synchronized(itemsLock){
				for (ScaledItem item : items.values()){
					float mod = getBlockValueAt(
						getViewX() + item.getLeft() + item.getWidth()/2f,
						getViewY() + item.getTop() + item.getHeight()/2f);
					if (item.getPadding() != mod){
						item.setPadding(mod);
						invalidate = true;
					}
				}
			}
			if (invalidate){
				invalidate();
			}
		}
	}

	/**
	 * Clears the selection index on every preset, the same reset restore applies when presets
	 * load.
	 */
	public void resetPresetStates() {
		if (presets!=null && presets.size()!=0){
			for (TablePreset preset : presets){
				preset.setSelectedIndex(-1);
			}
		}
	}
	
	/**
	 * Maps the page number to x = viewWidth*num and looks that up. Example: viewWidth 1080 and num
	 * 2 find the preset whose left is at or below 2160 and less than 1080 below it.
	 */
	public TablePreset getPresetAt(int num){
		Logger.log("PresetGet", "num="+num);
		final float DX = viewWidth*num;
		return getPresetAtX(DX);
	}
	
	/**
	 * Linear scan that returns the first preset whose half-open span [left, left+viewWidth) holds
	 * DX. Returns null when presets is null or empty, or when no preset covers DX.
	 */
	protected TablePreset getPresetAtX(float DX){
		Logger.log("PresetGet", "DX="+DX);
		if (presets != null && presets.size()!=0){
			for (TablePreset p : presets){
				if (p.getPresetLeft() <= DX && p.getPresetLeft()+viewWidth > DX){
					Logger.log("PresetGet", "found "+p.getPresetName()+" left="+p.getPresetLeft());
					return p;
				}
			}
		}
		return null;
	}
	
	/**
	 * Removes the block selected by value from page num's preset through removeBlock, then
	 * redraws.
	 */
	public void setPresetValueAt(int num, int value){
		if (getPresetAt(num)!= null && getPresetAt(num).getBlocks()!=null){
			getPresetAt(num).removeBlock(value);
			invalidate();
		}
	}
	
	/**
	 * Adds an empty preset at page num's left edge when getPresetAt finds none, so later calls can
	 * rely on a preset for that page.
	 */
	public void ensurePreset(int num){
		TablePreset preset = getPresetAt(num);
		if (preset == null){
			preset = new TablePreset(null, viewWidth * num, 0);
			addPreset(preset);
		}
	}
	
	/**
	 * Appends without checking whether a preset already covers the same left edge.
	 */
	public void addPreset(TablePreset preset){
		if (presets==null){
			presets = new ArrayList<TablePreset>();
		}
		presets.add(preset);
	}
	
	/**
	 * Searches the free zone for the largest rect not covered by the current page's blocks, at
	 * gridStep resolution. The free zone is placementFreeZone when set, otherwise the full screen.
	 * The bottom is clamped above the navigation bar, converted to field space with getViewY:
	 * screen height 2000, bar 100 and viewY 50 cap it at 1850. Returns null if nothing is found or
	 * if either side is no larger than one gridStep.
	 */
	public RectF getMaxFreeSpace(){
		float maxWidth = LauncherDefaults.screenWidth, maxHeight = LauncherDefaults.screenHeight;
		RectF fullTable = new RectF(0, 0, maxWidth, maxHeight);
		
		if (placementFreeZone!=null){
			fullTable = getPlacementFreeZone();
		}
		ArrayList<RectF> restrict = new ArrayList<RectF>();
		TablePreset currentPreset = getPresetAtX(scrollDX);
		if (currentPreset!=null){
			for (BlockItem item : currentPreset.getBlocks()){
				restrict.add(new RectF(
					item.x,
					item.y,
					item.x + item.width,
					item.y + item.height
				));
			}
		}
		RectF largest = RectUtils.findLargestFreeRect(fullTable,
				restrict, gridStep);
		
		Logger.log("PlacementFreeZone", this+" "+getFieldName()+" in getMaxFreeSpace "+placementFreeZone);
		if (largest!=null && largest.bottom+getViewY()>LauncherDefaults.screenHeight-LauncherDefaults.navBarHeight){
			largest.bottom=LauncherDefaults.screenHeight-LauncherDefaults.navBarHeight-getViewY();
		}
		if (largest == null || largest.width()<=gridStep ||largest.height()<=gridStep){
			return null;
		}
		return largest;
	}

	/**
	 * Drops every existing preset and keeps only newPreset.
	 */
	public void replacePresets(TablePreset newPreset) {
		presets = new ArrayList<TablePreset>();
		presets.add(newPreset);
	}
	
	/**
	 * Ensures page num has a preset, then adds a block built with fillGrid(3, 4, ...). A page's
	 * first block fills the whole free zone and returns index 0. Later blocks take the largest
	 * rect left free by the existing ones and return their index at the end of the list, or -1
	 * when findLargestFreeRect finds none. Blocks are placed in field coordinates, without the
	 * page's left offset.
	 */
	public int newBlock(int num){
		int result = -1;
		if (presets == null){
			presets = new ArrayList<TablePreset>();
		}
		TablePreset prst = getPresetAt(num);
		if (prst==null){
			prst = new TablePreset(null, viewWidth * num, 0);
			addPreset(prst);
		}
		
		float maxWidth = LauncherDefaults.screenWidth, maxHeight = LauncherDefaults.screenHeight;
		RectF fullTable = new RectF(0, 0, maxWidth, maxHeight);
		if (placementFreeZone!=null){
			fullTable = getPlacementFreeZone();
		}
		
		Logger.log("PlacementFreeZone", "In newBlock "+placementFreeZone);
		if (getPresetAt(num).getBlocks() == null || getPresetAt(num).getBlocks().size() == 0){
			FixedPositionBlock block = new FixedPositionBlock();
			block.fillGrid(3, 4, fullTable.right-fullTable.left, fullTable.bottom-fullTable.top);
			getPresetAt(num).addBlockWithIds(block, fullTable.left, fullTable.top, fullTable.right-fullTable.left, fullTable.bottom-fullTable.top, -1, 0);
			result = 0;
			invalidate();
		} else {
			ArrayList<RectF> restrict = new ArrayList<RectF>();
			for (BlockItem item : getPresetAt(num).getBlocks()){
				restrict.add(new RectF(
					item.x,
					item.y,
					item.x + item.width,
					item.y + item.height
				));
			}
			RectF largest = RectUtils.findLargestFreeRect(fullTable, restrict, gridStep);
			if (largest!=null){
				FixedPositionBlock block = new FixedPositionBlock();
				block.fillGrid(3, 4, largest.right-largest.left, largest.bottom-largest.top);
				getPresetAt(num).addBlockWithIds(block, largest.left, largest.top, largest.right-largest.left, largest.bottom-largest.top, -1, 0);
				result = getPresetAt(num).getBlocks().size()-1;
				invalidate();
			}
		}
		Logger.log("PlacementFreeZone", "In newBlock after "+placementFreeZone);
		return result;
	}

	public int getBlockCount(int num) {
		if (getPresetAt(num)!= null && getPresetAt(num).getBlocks()!=null){
			return getPresetAt(num).getBlocks().size();
		}
		return 0;
	}
	
	/**
	 * Null for a missing preset, a null block list or an out-of-range index.
	 */
	public BlockItem getBlockAt(int preset, int block){
		if (getPresetAt(preset)!=null && getPresetAt(preset).getBlocks()!=null
			&& getPresetAt(preset).getBlocks().size()>block){
			return getPresetAt(preset).getBlocks().get(block);
		}
		return null;
	}
	
	/**
	 * Each touch restarts the finger measurement and the default-size swap, and forgets the block
	 * the float was last seen over.
	 */
	@Override
	public void onTouchStart(int dx, int dy) {
		fingerInitPending = true;
		floatPositionPending = true;
		lastBlock = null;
		super.onTouchStart(dx, dy);
	}
	
	/**
	 * Reads the block value under the float's pointer. If it differs from the current padding,
	 * both the float offsets and the long-touch offsets move by half the change before the new
	 * padding is applied. Example: padding going from 10 to 30 adds 10 to each of the four
	 * offsets.
	 */
	private void alignFloat(){

		float modificator = getBlockValueAt(scrollDX + floatItem.getPointer().x, scrollDY + floatItem.getPointer().y);
		if (modificator != floatItem.getPadding()){
			floatOffsetX += (modificator - floatItem.getPadding())/2f;
			floatOffsetY += (modificator - floatItem.getPadding())/2f;
			
			longTouchDX += (modificator - floatItem.getPadding())/2f;
			longTouchDY += (modificator - floatItem.getPadding())/2f;
			Logger.log("longTouch", "New diff: longTouchDX="+longTouchDX+" longTouchDY="+longTouchDY+" in alignFloatModificator");

			floatItem.setPadding(modificator);
			floatItem.applyLayout();
		}
	}
	
	/**
	 * Chooses between free dragging and snapping the float into a block cell. With a hover target,
	 * an active drop target or no blocks on the current page, it aligns padding, leaves any block
	 * hold and uses moveFloatDefault. Otherwise it tests the raw finger position, in field space,
	 * against each block. Outside every block the parent's moveFloatTo handles the move; inside
	 * one, the preset's findBestPosition chooses a cell for the float.
	 */
	@Override
	protected void moveFloatTo(final float x, final float y, Point rawPosition) {
		
		Logger.log("Methoder "+getFieldName(), "moveFloatTo scrollDX="+scrollDX+" scrollDY="+scrollDY);
		refreshFloat();
		
		TablePreset currentPreset = getPresetAtX(scrollDX);
		if (hoverTarget != null || launcher.isDropTargetActive() || currentPreset==null
			|| currentPreset.getBlocks()==null
			|| !(currentPreset.getBlocks().size()>0)){
			
			alignFloat();
			if (blockHoldActive){
				releaseFloatHold();
				blockHoldActive = false;
			}
			super.moveFloatDefault(x, y, floatPositionPending, rawPosition);
			return;
		}
		boolean inSomeBlock = false;
		for (BlockItem item : currentPreset.getBlocks()){
			if (inSomeBlock){
				break;
			}
			float _x = rawPosition.x - getViewX();
			float _y = rawPosition.y - getViewY();
			// The x edges count as inside and the y edges do not, so a finger exactly on a block's
			// top or bottom line is outside it.
			if ((item.x <= _x && item.x + item.width >= _x && item.y < _y && item.y + item.height > _y)){
				 inSomeBlock = true;
			}
			
		}
		if (inSomeBlock){
			
			// Finger fractions are measured once per gesture. Example: a pointer 60 px right of a
			// 200 px wide float's left gives fingerPercentX 0.3.
			if (fingerInitPending){
				float fingerDX = floatItem.getPointer().x - floatItem.getLeft();
				float fingerDY = floatItem.getPointer().y - floatItem.getTop();
				fingerPercentX = fingerDX/floatItem.getWidth();
				fingerPercentY = fingerDY/floatItem.getHeight();
				fingerInitPending = false;
				Logger.log("BlockPositioning", "Calculating init finger in BlockHoldingItemField:"
					+" pointer="+ floatItem.getPointer() + " item=" + floatItem.getLeft() + "x" + floatItem.getTop()+" fingerD="+fingerDX+"x"+fingerDY);
			}
			float width = floatItem.getBaseWidth();
			float height = floatItem.getBaseHeight();
			Logger.log("BlockPositioning", "Float raw size="+width+"x"+height);
			
			float fingerInitialX = floatItem.getPointer().x-getViewX();
			float fingerInitialY = floatItem.getPointer().y-getViewY();
			float fingerPercentInitialX = fingerPercentX;
			float fingerPercentInitialY = fingerPercentY;
			
			// For an edge resize, the anchor moves to the edge that stays fixed, one pixel inside
			// it, and the fraction becomes 0 or 1 to match. Example: dragging the left edge (1)
			// anchors at the right edge minus 1, with fraction 1.
			if (resizeDirection!=0 && (resizeDirection & 0x10)==0){
				Logger.log("BlockPositioning", "Resizing "+resizeDirection+" detected: magnetX="+fingerInitialX+" magnetY="+fingerInitialY+" percentX="+fingerPercentInitialX+" percentY="+fingerPercentInitialY);
				if ((resizeDirection & 1)>0){
					fingerInitialX = floatItem.getOriginX() + floatItem.getBaseWidth() - getViewX();
					fingerInitialX-=1;
					fingerPercentInitialX = 1;
				} else if ((resizeDirection & 2)>0){
					fingerInitialX = floatItem.getOriginX() - getViewX();
					fingerInitialX+=1;
					fingerPercentInitialX = 0;
				}
				if ((resizeDirection & 4)>0){
					fingerInitialY = floatItem.getOriginY() + floatItem.getBaseHeight() - getViewY();
					fingerInitialY-=1;
					fingerPercentInitialY = 1;
				} else if ((resizeDirection & 8)>0){
					fingerInitialY = floatItem.getOriginY() - getViewY();
					fingerInitialY+=1;
					fingerPercentInitialY = 0;
				}
				Logger.log("BlockPositioning", "Resizing aligned: magnetX="+fingerInitialX+" magnetY="+fingerInitialY+" percentX="+fingerPercentInitialX+" percentY="+fingerPercentInitialY);
			}
			// The size requested is the float's base size, except after the first drag move when
			// the block under the float has changed since lastBlock. In that case widgets request
			// their own default size and other items request 1 by 1. lastBlock is updated at that
			// point, so the swap happens once per block change.
			FixedPositionBlock.Cell bestPosition = null;
			if (floatItem instanceof WidgetItem2){
				if (!floatPositionPending ){
					if (lastBlock != getBlockUnder(floatItem)){
						Logger.log("BlockPositioning", "Using default float widget size");
						width = ((WidgetItem2)floatItem).getPosX();
						height = ((WidgetItem2)floatItem).getPosY();
						lastBlock = getBlockUnder(floatItem);
					}
				}
				bestPosition = currentPreset.findBestPosition(fingerInitialX, fingerInitialY, width, height,
					fingerPercentInitialX, fingerPercentInitialY, resizeDirection);
			} else if (floatItem instanceof WidgetItem){
				if (!floatPositionPending ){
					if (lastBlock != getBlockUnder(floatItem)){
						width = ((WidgetItem)floatItem).getCellWidth();
						height = ((WidgetItem)floatItem).getCellHeight();
						lastBlock = getBlockUnder(floatItem);
					}
				}
				bestPosition = currentPreset.findBestPosition(fingerInitialX, fingerInitialY, width, height,
					fingerPercentInitialX, fingerPercentInitialY, resizeDirection);
			} else {
				if (!floatPositionPending ){
					if (lastBlock != getBlockUnder(floatItem)){
						lastBlock = getBlockUnder(floatItem);
						Logger.log("BlockPositioning", "Using default float item size");
						width = height = 1;
					}
				}
				bestPosition = currentPreset.findBestPosition(fingerInitialX, fingerInitialY, width, height,
					fingerPercentInitialX, fingerPercentInitialY, resizeDirection);
			}
			// A found cell locks the float to it; the cell's x and y act as its centre, since half
			// the float size is subtracted before converting to view coordinates.
			if (bestPosition!=null){
				blockHoldActive = true;
				float moveX = bestPosition.x;
				float moveY = bestPosition.y;
				
				float modificator = getBlockValueAt(scrollDX + floatItem.getPointer().x, scrollDY + floatItem.getPointer().y);
				// On a size change, the float offsets are scaled by the ratio of new to old size
				// before the raw size is replaced, while getBaseWidth still returns the old width;
				// the int cast truncates. Example: offset 40, with width going from 200 to 100,
				// becomes 20.
				if (floatItem.getBaseWidth()!=bestPosition.width || floatItem.getBaseHeight()!=bestPosition.height){
					Logger.log("FloatResize", "Size changed. Modificator="+modificator+" Raw width="+bestPosition.width+" Raw height"+bestPosition.height);
					floatOffsetX = (int)(floatOffsetX*bestPosition.width/floatItem.getBaseWidth());
					floatOffsetY = (int)(floatOffsetY*bestPosition.height/floatItem.getBaseHeight());
					floatItem.setPadding(modificator);
					floatItem.setRawWidth(bestPosition.width);
					floatItem.setRawHeight(bestPosition.height);
					
					floatItem.applyLayout();
				}
				
				moveX-=floatItem.getBaseWidth()/2f;
				moveY-=floatItem.getBaseHeight()/2f;

				moveX+=getViewX();
				moveY+=getViewY();
				if (floatItem.getOriginX() != moveX || floatItem.getOriginY() != moveY){
					Logger.log("FloatMove", "Moving float to "+moveX+"x"+moveY);
					floatItem.setOriginX(moveX);
					floatItem.setOriginY(moveY);
				}
				// Listeners get the snapped float plus the raw touch position, not the cell
				// position.
				if (floatMoveListener != null){
					floatMoveListener.onFloatMoved(floatItem, getViewX(), getViewY(),
						(int)x, (int)y, dragState);
				}
				refreshFloat();
				invalidate();
				return;
			} else {
				// No suitable cell, so the float goes back to free movement, as in the early exit
				// above.
				alignFloat();
				if (blockHoldActive){
					releaseFloatHold();
					blockHoldActive = false;
				}
				super.moveFloatDefault(x, y, floatPositionPending, rawPosition);
				return;
			}
		} else {
			if (blockHoldActive){
				releaseFloatHold();
				blockHoldActive = false;
			}
			super.moveFloatTo(x, y, rawPosition);
			return;
		}
	}

	/**
	 * Sets every item's padding from the block value at its centre; restore's preset loader calls
	 * this once the presets are in place.
	 */
	@Override
	public void onItemsRestored(){
		synchronized(itemsLock){
			for (ScaledItem item : items.values()){
				float mod = getBlockValueAt(
					getViewX() + item.getLeft() + item.getWidth()/2f,
					getViewY() + item.getTop() + item.getHeight()/2f);
				item.setPadding(mod);
			}
		}
	}
	
	/**
	 * After the parent removes the item, detachItem runs with the same dropDatabase flag.
	 */
	@Override
	public void removeItem(ScaledItem item, boolean dropDatabase) {
		Logger.log("Methoder "+getFieldName(), "BlockHoldingItemField removeItem");
		super.removeItem(item, dropDatabase);
		detachItem(item, dropDatabase);
	}
	
	/**
	 * Rescales horizontally only, by newScale/oldScale: page 0's block x and width, and every
	 * item's centre x with its width kept. Example: coefficient 1.5 turns a block at x 100, width
	 * 200 into x 150, width 300, and moves an item with left 90 and width 20 (centre 100) to left
	 * 140. Item positions are written to the database only when the coefficient is not 1.
	 */
	public void scaleBlocks(float oldScale, float newScale){
		if (items!=null){
			float coefficient = newScale/oldScale;
			if (getPresetAt(0)!=null && getPresetAt(0).getBlocks()!=null){
				for (BlockItem i : getPresetAt(0).getBlocks()){
					i.width = i.width * coefficient;
					i.x = i.x*coefficient;
				}
			}
			synchronized(itemsLock){
				for (ScaledItem item : items.values()){
					float centerX = item.getLeft()+item.getWidth()/2f;
					centerX*=coefficient;
					centerX-=item.getWidth()/2f;
					item.setLeft(centerX);
					if (coefficient!=1){
						DatabaseHelper.getInstance(getContext()).setItemPosition(
								item.getTimestamp(),
								getFieldName(),
								GraphicsUtils.getItemTypeName(item),
								item.getOriginX(),
								item.getOriginY(),
								item.getScaleX(),
								item.getScaleY(),
								item.getBaseWidth(),
								item.getBaseHeight(),
								GraphicsUtils.findKeyByValue(items, item),
								null
								);
					}
				}
			}
			invalidate();
		}
	}
	
	/**
	 * Finds the current page's block under a point in field space: the pointer for the float, the
	 * centre for any other item. Bounds are strict, so points on a border match nothing; a null
	 * item gives null.
	 */
	private BlockItem getBlockUnder(ScaledItem item){
		if (item==null){
			return null;
		}
		float magnetX=0, magnetY=0;
		if (item == floatItem){
			magnetX = item.getPointer().x - getViewX();
			magnetY = item.getPointer().y - getViewY();
			Logger.log("BlockUnder", "getting block for float "+magnetX+"x"+magnetY);
		} else {
			magnetX = item.getLeft() - getViewX() + item.getWidth()/2f;
			magnetY = item.getTop() - getViewY() + item.getHeight()/2f;
			Logger.log("BlockUnder", "getting block for regular "+magnetX+"x"+magnetY);
		}
		
		TablePreset currentPreset = getPresetAtX(scrollDX);
		if (currentPreset!=null && currentPreset.getBlocks()!=null){
			for (BlockItem _item : currentPreset.getBlocks()){
				if (magnetX > _item.x
					&& magnetX < _item.x + _item.width
					&& magnetY > _item.y &&
					magnetY < _item.y + _item.height){
					Logger.log("BlockUnder", "block "+_item.getBlockColumns()+"x"+_item.getBlockRows()+" ("+_item.block.getCells().size()+")");
					return _item;
				}
			}
		}
		Logger.log("BlockUnder", "no block");
		return null;
	}
	
	/**
	 * The first drag move after a touch or drop records which block the float started over;
	 * moveFloatTo compares against it before swapping to default sizes.
	 */
	@Override
	public void onDragMoved(float screenX, float screenY, float moveX, float moveY) {
		if (floatPositionPending){
			lastBlock = getBlockUnder(floatItem);
			floatPositionPending = false;
		}
		super.onDragMoved(screenX, screenY, moveX, moveY);
	}
	
	/**
	 * Resets the per-drag block state. Unless a drop target is active, it reports the drop at the
	 * item's pointer to the launcher.
	 */
	@Override
	public void placeItemAt(ScaledItem item, float x, float y) {
		super.placeItemAt(item, x, y);
		lastBlock = null;
		floatPositionPending = true;
		if (!launcher.isDropTargetActive()){
			launcher.onFloatDropped(item.getPointer().x, item.getPointer().y);
		}
		blockHoldActive = false;
	}

	/**
	 * Records lastBlock here as well, in case no drag move came first. Over a block,
	 * ghostingAllowed is cleared for the parent's drag end and restored afterwards. For a resize
	 * drag, the float's own ghosting is off during the parent call, then turned back on, and the
	 * float is snapped again through moveFloatTo.
	 */
	@Override
	public void onDragEnd(float screenX, float screenY, float moveX, float moveY) {

		if (floatPositionPending){
			lastBlock = getBlockUnder(floatItem);
			floatPositionPending =false;
		}
		
		if (floatItem!=null && resizeDirection!=0){
			floatItem.setGhostingEnabled(false);
		}

		BlockItem currentBlock = getBlockUnder(floatItem);
		boolean forbidGhosting = currentBlock == null;
		if (!forbidGhosting){
			ghostingAllowed = false;
		}
		super.onDragEnd(screenX, screenY, moveX, moveY);
		if (!forbidGhosting){
			ghostingAllowed = true;
		}
		if (floatItem!=null && resizeDirection!=0){
			floatItem.setGhostingEnabled(true);
			moveFloatTo(floatItem.getLeft(), floatItem.getTop(), floatItem.getPointer());
		}
	}

	/**
	 * While editorMode is non-zero, the view position comes from the origin frozen by
	 * saveOriginBounds rather than from the parent, truncated to int.
	 */
	@Override
	public int getViewY(){
		return editorMode==0?super.getViewY():(int)originY;
	}
	@Override
	public int getViewX(){
		return editorMode==0?super.getViewX():(int)originX;
	}
	public int getEditorMode(){
		return editorMode;
	}
	public float getOriginY() {
		return originY;
	}
	public float getOriginX() {
		return originX;
	}
	public float getOriginW() {
		return originW;
	}
	public float getOriginH() {
		return originH;
	}
	@Override
	public int getViewHeight(){
		return editorMode==0?super.getViewHeight():(int)originH;
	}
	/**
	 * Must run while editorMode is still 0; otherwise the overridden getters would return the
	 * stored origins themselves. setEditorMode calls it before changing the mode.
	 */
	protected void saveOriginBounds(){
		originY = getViewY();
		originX = getViewX();
		originW = getViewWidth();
		originH = getViewHeight();
	}
	
	/**
	 * Animates between editor modes over 200 ms through EditorTransition. Mode 0 to 1 scales from
	 * 1 to scaleFactor after a 100 ms delay, and mode 1 to any higher mode runs transitionToUpper
	 * from 1 to moveFactor. A higher mode back to 1 runs transitionToUpper in reverse, and any
	 * non-zero mode to 0 runs transitionFromNone from scaleFactor to 1. Other changes, such as 0
	 * to 2, switch without animation. The mode is stored only when it actually changes; infinite
	 * scroll is then re-applied, and the widget host moves into or out of edit mode.
	 */
	public void setEditorMode(final int mode){
		
		if (editorMode==0 && mode==1){
			// The origin is saved before editorMode changes below, while the getters still report
			// live values.
			saveOriginBounds();
			ValueAnimator animatorScale = ValueAnimator.ofFloat(1f, LauncherDefaults.scaleFactor);
			animatorScale.setInterpolator(new DecelerateInterpolator());
			animatorScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					float factor = (Float) arg0.getAnimatedValue();
					EditorTransition.transitionFromNone(BlockHoldingItemField.this, factor);
				}});
			animatorScale.setDuration(200);
			animatorScale.setStartDelay(100);
			animatorScale.start();
		} else if (editorMode==1 && mode>1){
			
			ValueAnimator animatorScale = ValueAnimator.ofFloat(1f, LauncherDefaults.moveFactor);
			animatorScale.setInterpolator(new DecelerateInterpolator());
			animatorScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					float factor = (Float) arg0.getAnimatedValue();
					EditorTransition.transitionToUpper(BlockHoldingItemField.this, factor);
					invalidate();
				}});
			animatorScale.setDuration(200);
			animatorScale.start();
		} else if (editorMode>1 && mode==1){
			ValueAnimator animatorScale = ValueAnimator.ofFloat(LauncherDefaults.moveFactor, 1);
			animatorScale.setInterpolator(new DecelerateInterpolator());
			animatorScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					float factor = (Float) arg0.getAnimatedValue();
					EditorTransition.transitionToUpper(BlockHoldingItemField.this, factor);
					invalidate();
				}});
			animatorScale.setDuration(200);
			animatorScale.start();
		} else if (editorMode>0 && mode==0){
			ValueAnimator animatorScale = ValueAnimator.ofFloat(LauncherDefaults.scaleFactor, 1);
			animatorScale.setInterpolator(new DecelerateInterpolator());
			animatorScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					float factor = (Float) arg0.getAnimatedValue();
					EditorTransition.transitionFromNone(BlockHoldingItemField.this, factor);
					invalidate();
				}});
			animatorScale.setDuration(200);
			animatorScale.start();
		}
		if (editorMode!=mode){
			editorMode=mode;
			
			setInfiniteScroll(infiniteScroll);
			
			if (widgetHost!=null){
				if (mode==0){
					widgetHost.exitEditMode();
				} else {
					widgetHost.enterEditMode();
				}
			}
			
			invalidate();
		}
	}
	
	/**
	 * Moves items whose centre lies strictly inside the block's old bounds (offset by
	 * scrollDX/scrollDY) into the new bounds, scaling their size and centre offset by the width
	 * and height ratios. Example: a block at x 0, width 400, resized to left 0, width 200, gives
	 * scaleX 0.5, so an item 100 wide centred at 300 becomes 50 wide centred at 150, with left
	 * 125. Each moved item is queued once in changedItems for saving.
	 */
	public void alignItemsToBlock(BlockItem block, float newLeft, float newTop, float newWidth, float newHeight){
		float scaleX = newWidth/block.width;
		float scaleY = newHeight/block.height;
		synchronized(itemsLock){
			for (ScaledItem item : items.values()){
				float centerX = item.getLeft()+item.getWidth()/2f;
				float centerY = item.getTop()+item.getHeight()/2f;
				if (centerX > block.x + scrollDX
					&& centerX < block.x + block.width + scrollDX
					&& centerY > block.y + scrollDY
					&& centerY < block.y + block.height + scrollDY){
					Logger.log("ItemSize", "alignItemsOnBlockResize");
					item.setWidth(item.getWidth() * scaleX);
					item.setHeight(item.getHeight() * scaleY);
					
					item.setLeft(
						(centerX - scrollDX - block.x) * scaleX + (scrollDX + newLeft)
							- item.getWidth()/2f);
					item.setTop(
						scrollDY + newTop + (centerY - scrollDY - block.y) * scaleY
							- item.getHeight()/2f);
					item.applyLayout();
					if (!changedItems.contains(item)){
						changedItems.add(item);
					}
				}
			}
		}
	}

	/**
	 * Shared by every grid draw; its alpha is rewritten on each draw from gridBaseAlpha.
	 */
	Paint gridPaint = new Paint();
	protected float gridAlpha;
	float gridBaseAlpha;
	
	/**
	 * Debounced save. Each call replaces handler and pendingSaveTask, and a task that is no longer
	 * the current one exits, so only the last call within a second writes. The write covers every
	 * item in changedItems and then clears the list. Nothing is scheduled when the list is empty.
	 */
	public void schedulePendingSave(){
		if (changedItems.size()>0){
			handler = new Handler(Looper.getMainLooper());
			pendingSaveTask = new Runnable() {
				
				@Override
				public void run() {
					if (handler!=null && pendingSaveTask == this){
						for (ScaledItem item : changedItems){
							synchronized (itemsLock){
								DatabaseHelper.getInstance(getContext()).setItemPosition(
									item.getTimestamp(),
									getFieldName(),
									GraphicsUtils.getItemTypeName(item),
									item.getOriginX(),
									item.getOriginY(),
									item.getScaleX(),
									item.getScaleY(),
									item.getBaseWidth(),
									item.getBaseHeight(),
									GraphicsUtils.findKeyByValue(items, item),
									null
									);
							}
						}
						changedItems.clear();
					}
				}
			};
			handler.postDelayed(pendingSaveTask, 1000);
		}
	}

	/**
	 * Reloads the field's items from the database. For each loaded item whose timestamp matches
	 * one in changedItems, it replaces the in-memory item under the same key. When the replaced
	 * item is a WidgetItem2 with a view, that view is removed from the widget host on the UI
	 * thread. Every loaded item first gets its padding recomputed; replaced items are refreshed
	 * through refreshFieldsAsync, and changedItems starts over as a new list.
	 */
	public void reloadPendingItems(){
		if (changedItems.size()>0){
			DatabaseHelper.getInstance(getContext()).getAllItemsAsync(getContext(),
				getFieldName(), new DatabaseHelper.ItemsLoadedListener(){

					@Override
					public void onItemsLoaded(HashMap<Integer, ScaledItem> map) {
						ArrayList<ScaledItem> updated = new ArrayList<ScaledItem>();
						for (ScaledItem item : map.values()){
							item.setPadding(getBlockValueAt(
								getViewX() + item.getLeft() + item.getWidth()/2f,
								getViewY() + item.getTop() + item.getHeight()/2f));
							boolean needsUpdate = false;
							for (ScaledItem i : changedItems){
								if (i.getTimestamp() == item.getTimestamp()){
									needsUpdate = true;
									break;
								}
							}
							if (needsUpdate){
								int index = -1;
								synchronized(itemsLock){
									for (Integer key : items.keySet()){
										if (items.get(key).getTimestamp() == item.getTimestamp()){
											index = key;
											break;
										}
									}
									if (index >= 0){
										if (items.get(index) instanceof WidgetItem2){
											final WidgetItem2 widget = (WidgetItem2) items.get(index);
											if (widget.getView()!=null){
												if (widgetHost != null){
													launcher.postToUi(new Runnable() {
														
														@Override
														public void run() {
															widgetHost.removeView(widget.getView());
														}
													});
												}
											}
										}
										items.remove(index);
										items.put(index, item);
										updated.add(item);
									}
								}
							}
						}
						refreshFieldsAsync(updated, null);
						changedItems = new ArrayList<ScaledItem>();
					}});
		}
	}


	/**
	 * The point is in the current page's field space; bounds are strict and the first match wins.
	 */
	public BlockItem getBlockAtPoint(int x, int y) {
		TablePreset currentPreset = getPresetAtX(scrollDX);
		if (currentPreset != null && currentPreset.getBlocks()!=null){
			for (BlockItem item : currentPreset.getBlocks()){
				if (item.x < x
					&& item.y < y
					&& item.x + item.width > x
					&& item.y + item.height > y){
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * WorkTable instances skip all block drawing. In mode 0, or mode 1 with the editor panel
	 * hidden, the grid and page presets are drawn beneath the items. In higher modes, or mode 1
	 * with the panel shown, items are drawn first; the grid and the current preset, or
	 * defaultPreset's selection rect, then go on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (this instanceof WorkTable){
			super.onDraw(canvas);
		} else if (editorMode <= 1 && (editorMode != 1 || !launcher.isEditorPanelShown())){
			if (isShowGrid() || gridAlpha>0){
				if (isShowGrid()){
					gridAlpha = 1f;
				}
				drawGridScaled(viewWidth, viewHeight, canvas, gridAlpha);
				// The scroll position, clamped to 0..scrollLimit-viewWidth (the upper clamp
				// applies only when scrollLimit is positive), picks the preset. The canvas is
				// shifted by the part of scrollDX past a page boundary. Example: viewWidth 1000
				// and scrollDX 1300 draw the page at 1300 shifted left by 300, and since 1300 %
				// 1000 is not 0, the next page at 2300 is drawn starting at x 700.
				float presetLeftX = scrollDX<0?0:scrollLimit>0 && scrollDX>scrollLimit-viewWidth?scrollLimit-viewWidth:scrollDX;
				if (getPresetAtX(presetLeftX) !=null){
					canvas.save();
					canvas.translate(-scrollDX%viewWidth, 0);
					getPresetAtX(presetLeftX).drawPresetScaled(canvas, getHighlightAt((int) scrollDX), gridAlpha, viewWidth, viewHeight, false);
					canvas.restore();
				}
				if (scrollDX%viewWidth!=0 && getPresetAtX(presetLeftX+viewWidth) !=null){
					canvas.save();
					canvas.translate(viewWidth-scrollDX%viewWidth, 0);
					getPresetAtX(presetLeftX+viewWidth).drawPresetScaled(canvas, getHighlightAt((int) scrollDX), gridAlpha, viewWidth, viewHeight, false);
					canvas.restore();
				}
			}
			super.onDraw(canvas);
		} else {
	
			super.onDraw(canvas);

			drawGrid(viewWidth, viewHeight, canvas);
			TablePreset currentPreset = getPresetAtX(scrollDX);
			if (currentPreset!=null){
				canvas.save();
				canvas.translate(-scrollDX%viewWidth, 0);
				currentPreset.drawPreset(canvas, null, viewWidth, viewHeight, fieldEditing);
				canvas.restore();
			} else {
				defaultPreset.drawSelectedRect(canvas, 1f, viewWidth, viewHeight, fieldEditing);
			}
		}
	}

	/**
	 * A dim colour from editor_dim, a 5 px white stroke and a half-transparent red fill, all set
	 * up in every constructor.
	 */
	protected Paint dimPaint;
	protected Paint borderPaint;
	protected Paint blockedPaint;
	protected TablePreset defaultPreset;
}

/*
 * Turns a side item field into a column of fixed action buttons and back again. Each setPreset*
 * method first stashes the field's presets and gridSize through alignFloat, then, under lock,
 * replaces items with a fresh map of InfoAppItem buttons placed in slots of a lazily built
 * nine-slot TablePreset through computeBlockRect. itemMap keeps the user's own item map, refreshed
 * whenever items are set, restored, moved or gain a widget, and setPresetCommon swaps it back into
 * items and undoes the stash with restorePreset. The presetSaved and gridsSaved flags let each
 * stash and each restore take effect once.
 */
package com.belnevo.launcher.itemfield;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.Operations;
import com.belnevo.launcher.guide.GuideManager;
import com.belnevo.launcher.item.InfoAppItem;
import com.belnevo.launcher.item.MaskedIconItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.itemfield.editor.BlockItem;
import com.belnevo.launcher.itemfield.editor.FixedPositionBlock;
import com.belnevo.launcher.itemfield.editor.FixedPositionBlock.Cell;
import com.belnevo.launcher.itemfield.editor.TablePreset;

import java.util.ArrayList;
import java.util.TreeMap;

public class SideBar extends BlockHoldingItemField{

	/**
	 * Nine-slot layout used to place the buttons; computeBlockRect creates it on first need and
	 * then reuses it, so it reflects fieldHeight at that moment.
	 */
	private TablePreset sideEditor = null;
	
	//SideBars fields
	TreeMap<Integer,ScaledItem> itemMap;
	/**
	 * Hold the field's presets and gridSize while a button preset has replaced them; they are
	 * meaningful only while presetSaved or gridsSaved is false.
	 */
	ArrayList<TablePreset> savedBlocks;
	float savedGridSize;
	private final Object lock = new Object();
	/**
	 * True while the live presets and gridSize are the field's own; alignFloat clears each flag
	 * when it stashes, restorePreset sets it when it puts the value back. Both start true because
	 * nothing is stashed yet.
	 */
	private boolean presetSaved = true;
	private boolean gridsSaved = true;
	
	public SideBar(Context context) {
		super(context);
		init(context);
	}
	
	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public SideBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}

	@Override
	protected void init(Context context) {		
		super.init(context);
	}
	
	//everything that is common for all side items
	public void setPresetCommon(Context context){

		Logger.log("SidePreset", "Restoring side preset for "+this.getFieldName());
		
		// Puts the user's map back in place of the button map set by a setPreset* method, then
		// returns the stashed presets and grid size.
		items = itemMap;
		restorePreset();
		
		if (items!=null){
			for (ScaledItem item : items.values())
				if (item instanceof MaskedIconItem)
					((MaskedIconItem)item).releaseIcon();
		}
		
		this.invalidate();				
	}
	
	@Override
	public void setItemList(TreeMap<Integer,ScaledItem> itemList){
		super.setItemList(itemList);
		// Mirrors every new list into itemMap so setPresetCommon can return to it after a button
		// preset has replaced items.
		itemMap = itemList;
	}
	
	
	@Override
	public void onItemsRestored(){
		Logger.log("Methoder "+this.getFieldName(), "Restored");
		
		super.onItemsRestored();
		// alignFloat followed by restorePreset nets out to the field's own presets and grid size
		// being live: if nothing was stashed, alignFloat stashes and restorePreset at once puts
		// the same values back; if a button preset had stashed them, alignFloat does nothing and
		// restorePreset returns them. Either way the field ends editable.
		if (itemsLoaded&&presetEnabled){
			itemMap = items;
			alignFloat();
			restorePreset();
			
			if (restoreListener!=null)
				restoreListener.onRestored();
		}	
	}
	
	@Override
	public void onItemMoved(ScaledItem item, float x, float y){
		super.onItemMoved(item, x, y);
		// The parent may have changed items, so itemMap is pointed at the same map again.
		itemMap = items;
	}
	
	@Override
	public Integer onWidgetAdded(int uniqueKey, AppWidgetHostView view, AppWidgetProviderInfo info, PointF itemTopLeft){
		int id = super.onWidgetAdded(uniqueKey, view, info, itemTopLeft);
		itemMap = items;
		return id;
	}
	
	//build standard 1x9 editor
	private void buildEditorBlock(int relation){
		// Only relation 9 is handled; for any other value no editor is created or changed.
		ArrayList<BlockItem> blockItemsTmp = new ArrayList<BlockItem>();
		
		//build editor
		if (relation==9){
			sideEditor = new TablePreset(null,0,0);
		}
		
		// The block is a 1 by 9 grid as wide as the side bar and as tall as fieldHeight less the
		// status and navigation bar heights; the BlockItem is given statusBarHeight, the side bar
		// width and that same height.
		FixedPositionBlock RelativeBlockItem = new FixedPositionBlock();
			
		float itemFieldLeft = LauncherDefaults.statusBarHeight;
		float itemFieldRight = LauncherDefaults.navBarHeight;
		float itemFieldWidth = LauncherDefaults.sidebarWidth;

		//compute all sizes accordingly to presets
		if (relation==9)
			RelativeBlockItem.fillGrid(1, 9, itemFieldWidth, fieldHeight - LauncherDefaults.statusBarHeight - LauncherDefaults.navBarHeight);
		
		//set them
		if (relation==9)
			blockItemsTmp.add(new BlockItem(sideEditor, RelativeBlockItem, 0, itemFieldLeft, itemFieldWidth, fieldHeight - itemFieldLeft - itemFieldRight));
		
		if (relation==9)
			sideEditor.setBlocks(blockItemsTmp);
	}
	
	//compute block rect for this item field and the proposed relation and index
	private FixedPositionBlock.Cell computeBlockRect(int index, int relation){
		// Stays null for any relation other than 9, and when findBestPosition returns no cell.
		FixedPositionBlock.Cell result = null;

		float scale = 0;
		
		//find base size
		if (relation==9 && sideEditor == null){
			buildEditorBlock(relation);
		}
		
		float itemFieldRight = LauncherDefaults.navBarHeight;
		
		//calculate single item field position
		float minBlockY = ((fieldHeight-itemFieldRight)/(float)relation);
		// The target is the end of the index-th equal division of fieldHeight less the nav bar:
		// with fieldHeight 1900, nav bar 100 and relation 9 each division is 200, so index 4 gives
		// 1000 and index 0 gives 200.
		float blockLeft = minBlockY*(index+1);

		if (relation==9)
			result = sideEditor.findBestPosition(0, blockLeft, cellSize, cellSize, 0.5f, 0.5f, 0);
		
		if (relation==9)
			scale = sideEditor.getPresetMod()-0;
		
		// Adds getPresetMod() to width and height, then subtracts half the new size from x and y,
		// so x and y move from the cell's centre to its top-left corner. With x=300, width=150 and
		// a mod of 10: width becomes 160 and x becomes 220.
		if (result!=null){
			result.width += scale;
			result.height += scale;
			result.x = result.x-result.width/2;
			result.y = result.y-result.height/2;
		}
		
		return result;
	}
	
	private void alignFloat(){
		
		// Uses the same lock as restorePreset and the setPreset* bodies, so a stash and a restore
		// cannot interleave.
		synchronized (this.lock){
			this.setEditable(true);
			
			// Stashes only when nothing is stashed yet; otherwise a second call while a button
			// preset is showing would save the null presets and zero grid size over the real ones.
			if (presetSaved){
				Logger.log("SidePreset", "Resetting preset "+this.getFieldName());
				this.savedBlocks = this.presets;
				this.presets = null;
				presetSaved = false;
			}
			
			if (gridsSaved){
				Logger.log("SidePreset", "Resetting grids "+this.getFieldName());
				this.savedGridSize = this.gridSize;
				this.gridSize = 0;
				gridsSaved = false;				
			}
		}
	}
	
	private void restorePreset(){
		synchronized (lock){
			// Sets the field editable even when nothing was stashed; each setPreset* method clears
			// this again right after its alignFloat call.
			this.setEditable(true);
			
			// Puts values back only if alignFloat stashed them, so a repeated restore cannot write
			// old savedBlocks over live presets.
			if (!presetSaved){
				Logger.log("SidePreset", "Restoring preset "+this.getFieldName());
				this.presets = this.savedBlocks;
				presetSaved = true;
			}
			
			if (!gridsSaved){
				Logger.log("SidePreset", "Restoring grids "+this.getFieldName());
				this.gridSize = savedGridSize;
				gridsSaved = true;				
			}
		}
	}

	public void setPresetSettings(Context context){

		Logger.log("SidePreset", "Setting side preset settings for "+this.getFieldName());
		alignFloat();
		
		synchronized (lock){
			this.setEditable(false);			
			
			// A fresh map replaces items; the user's map stays reachable through itemMap, which is
			// not touched here.
			items = new TreeMap<Integer, ScaledItem>();
			
			//0: back
			Cell settingsCell = computeBlockRect(4, 9);
			// The back button sits in slot 4, the middle of the nine. If it cannot be placed the
			// method returns with items left as the empty map, the field non-editable and the
			// presets still stashed; no further buttons are tried. The other setPreset* methods
			// follow the same pattern.
			if (settingsCell!=null){
				items.put(0,new InfoAppItem(context, 0, settingsCell.x, settingsCell.y, 
						settingsCell.width,settingsCell.height, Operations.back));
				items.get(0).applyLayout();

			} else{
				return;
			}
			
			//set all items up
			for (ScaledItem item : items.values()){
				item.setItemField(this);
			}
					
		}
		
	}
	
	/**
	 * Back in slot 4 plus sort, collapse and expand widget buttons in slots 3, 1 and 2; the map
	 * keys 0 to 3 set the TreeMap order and do not follow the slot order.
	 */
	public void setPresetWidgets(Context context){

		Logger.log("SidePreset", "Setting side preset widgets for "+this.getFieldName());
		alignFloat();
		
		synchronized (lock){
			this.setEditable(false);			
			
			items = new TreeMap<Integer, ScaledItem>();
			
			//0: back
			Cell settingsCell = computeBlockRect(4, 9);
			if (settingsCell!=null){
				items.put(0,new InfoAppItem(context, 0, settingsCell.x, settingsCell.y, 
						settingsCell.width,settingsCell.height, Operations.back));
				items.get(0).applyLayout();

			} else{
				return;
			}
						
			//1: sort widgets
			Cell wallChoseCell = computeBlockRect(3, 9);
			items.put(1,new InfoAppItem(context, 0, wallChoseCell.x, wallChoseCell.y, 
					wallChoseCell.width,wallChoseCell.height, Operations.sortWidgets));
			items.get(1).applyLayout();
			
			//2: collapse widgets
			Cell defGridCell = computeBlockRect(1, 9);
			items.put(2,new InfoAppItem(context, 0, defGridCell.x, defGridCell.y, defGridCell.width,
					defGridCell.height, Operations.collapseWidgets));
			items.get(2).applyLayout();
			
			//3: expand widgets
			Cell gridOffCell = computeBlockRect(2, 9);
			items.put(3,new InfoAppItem(context, 0, gridOffCell.x, gridOffCell.y, 
					gridOffCell.width,gridOffCell.height, Operations.expandWidgets));
			items.get(3).applyLayout();
			
			//set all items up
			for (ScaledItem item : items.values()){
				item.setItemField(this);
			}
					
		}
		this.invalidate();	
	}

	/**
	 * Back in slot 4, the most-used toggle in the top slot 0, sort in slot 3, the search toggle in
	 * slot 2 and launcher settings in the bottom slot 8.
	 */
	public void setPresetApps(Context context){

		Logger.log("SidePreset", "Setting side preset apps for "+this.getFieldName());
		
		alignFloat();
		
		synchronized (lock){
			this.setEditable(false);			
			
			items = new TreeMap<Integer, ScaledItem>();
			
			//0: back
			Cell settingsCell = computeBlockRect(4, 9);
			if (settingsCell!=null){
				items.put(0,new InfoAppItem(context, 0, settingsCell.x, settingsCell.y, 
						settingsCell.width,settingsCell.height, Operations.back));
				items.get(0).applyLayout();

			} else{
				return;
			}
						
			//1: Most
			Cell showMostCell = computeBlockRect(0, 9);
			// A toggle button carries the action opposite to the current setting: while most is
			// hidden it offers showMost, otherwise hideMost; the search button below works the
			// same way.
			items.put(1,new InfoAppItem(context, 0, showMostCell.x, showMostCell.y, 
					showMostCell.width,showMostCell.height, settings.isMostHidden() ? Operations.showMost : Operations.hideMost));
			items.get(1).applyLayout();
			
			//2: Sort
			Cell sortCell = computeBlockRect(3, 9);
			items.put(2,new InfoAppItem(context, 0, sortCell.x, sortCell.y, sortCell.width,
					sortCell.height, Operations.sortApps));
			items.get(2).applyLayout();
			
			//3: Search
			Cell searchCell = computeBlockRect(2, 9);
			if (settings.isSearchOpen())
				items.put(3,new InfoAppItem(context, 0, searchCell.x, searchCell.y, searchCell.width,
						searchCell.height, Operations.searchClose));
			else
				items.put(3,new InfoAppItem(context, 0, searchCell.x, searchCell.y, searchCell.width,
						searchCell.height, Operations.searchOpen));
			items.get(3).applyLayout();
			
			//4: launcher settings
			Cell settingsAppsCell = computeBlockRect(8, 9);
			items.put(4,new InfoAppItem(context, 0, settingsAppsCell.x, settingsAppsCell.y, 
					settingsAppsCell.width,settingsAppsCell.height, Operations.launcherSettings));
			items.get(4).applyLayout();
			
			//set all items up
			for (ScaledItem item : items.values()){
				item.setItemField(this);
			}			
		}
		this.invalidate();	
	}
	
	/**
	 * Fills every slot but 0: back 4, wallpaper 1, widgets 2, grid toggle 3, top, right and bottom
	 * bar toggles 5 to 7, and launcher settings 8. Keys 5, 6 and 7 are given out of slot order, so
	 * iteration follows the keys, not the column.
	 */
	public void setPresetTableEditor(Context context){

		Logger.log("SidePreset", "Setting side preset table editor for "+this.getFieldName());
		
		alignFloat();
		
		synchronized (lock){
			this.setEditable(false);			
			
			items = new TreeMap<Integer, ScaledItem>();
			
			//0: back
			Cell settingsCell = computeBlockRect(4, 9);
			if (settingsCell!=null){
				items.put(0,new InfoAppItem(context, 0, settingsCell.x, settingsCell.y, 
						settingsCell.width,settingsCell.height, Operations.back));
				items.get(0).applyLayout();

			} else{
				return;
			}
			
			//5: wallpaper chooser
			Cell wallChoseCell = computeBlockRect(1, 9);
			items.put(5,new InfoAppItem(context, 0, wallChoseCell.x, wallChoseCell.y, 
					wallChoseCell.width,wallChoseCell.height, Operations.wallpaperChooser));
			items.get(5).applyLayout();
			
			//1: widgets
			Cell showAllCell = computeBlockRect(2, 9);
			items.put(1,new InfoAppItem(context, 0, showAllCell.x, showAllCell.y, 
					showAllCell.width,showAllCell.height, Operations.widgets));
			items.get(1).applyLayout();
			
			//2: top bar
			Cell gridOffCell = computeBlockRect(5, 9);
			// Each bar toggle offers turning the bar off when it is enabled and on when it is not;
			// the grid toggle below does the same with showGridOff and showGridOn.
			if (settings.isTopBarEnabled())
				items.put(2,new InfoAppItem(context, 0, gridOffCell.x, gridOffCell.y, gridOffCell.width,
						gridOffCell.height, Operations.topBarOff));
			else
				items.put(2,new InfoAppItem(context, 0, gridOffCell.x, gridOffCell.y, gridOffCell.width,
						gridOffCell.height, Operations.topBarOn));
			items.get(2).applyLayout();
			
			//3: right bar
			Cell searchCell = computeBlockRect(6, 9);
			if (settings.isRightBarEnabled())
				items.put(3,new InfoAppItem(context, 0, searchCell.x, searchCell.y, searchCell.width,
						searchCell.height, Operations.rightBarOff));	
			else
				items.put(3,new InfoAppItem(context, 0, searchCell.x, searchCell.y, searchCell.width,
						searchCell.height, Operations.rightBarOn));
			items.get(3).applyLayout();
			
			//4: bottom bar
			Cell apanelCell = computeBlockRect(7, 9);
			if (settings.isBotBarEnabled())
				items.put(4,new InfoAppItem(context, 0, apanelCell.x, apanelCell.y, apanelCell.width,
						apanelCell.height, Operations.botBarOff));
			else
				items.put(4,new InfoAppItem(context, 0, apanelCell.x, apanelCell.y, apanelCell.width,
						apanelCell.height, Operations.botBarOn));
			items.get(4).applyLayout();
			
			//7: grid
			Cell grigEnalerCell = computeBlockRect(3, 9);
			if (settings.isGridShown())
				items.put(7,new InfoAppItem(context, 0, grigEnalerCell.x, grigEnalerCell.y, grigEnalerCell.width,
						grigEnalerCell.height, Operations.showGridOff));
			else
				items.put(7,new InfoAppItem(context, 0, grigEnalerCell.x, grigEnalerCell.y, grigEnalerCell.width,
						grigEnalerCell.height, Operations.showGridOn));
			items.get(7).applyLayout();
			
			
			//6: launcher settings
			Cell settingsAppsCell = computeBlockRect(8, 9);
			items.put(6,new InfoAppItem(context, 0, settingsAppsCell.x, settingsAppsCell.y,
					settingsAppsCell.width,settingsAppsCell.height,  Operations.launcherSettings));
			items.get(6).applyLayout();
			
			//set all items up
			for (ScaledItem item : items.values()){
				item.setItemField(this);
			}			
		}
		this.invalidate();	
		// Posting to the main looper with a 500 ms delay makes showGuide(3) run on the main thread
		// about half a second later, whichever thread called this method.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run(){
				GuideManager.getInstance().showGuide(3);
			}
		}, 500);
	}
	
	/**
	 * Back in slot 4, an add or delete block button in slot 2 chosen by editorMode, and save-as,
	 * delete and restore preset buttons in slots 5, 6 and 7, each enabled from its flag before its
	 * layout is applied.
	 */
	public void setPresetTableInside(Context context, int editorMode, boolean addBlockEnabled, 
			boolean saveTableEnabled, boolean deleteTableEnabled, boolean restoreEnabled){

		Logger.log("SidePreset", "Setting side preset table editor inside for "+this.getFieldName());
		
		alignFloat();
		
		synchronized (lock){
			this.setEditable(false);			
			
			items = new TreeMap<Integer, ScaledItem>();
			
			//0: back
			Cell settingsCell = computeBlockRect(4, 9);
			if (settingsCell!=null){
				items.put(0,new InfoAppItem(context, 0, settingsCell.x, settingsCell.y, 
						settingsCell.width,settingsCell.height, Operations.back));
				items.get(0).applyLayout();

			} else{
				return;
			}
			
			//Table editor: mode 2 adds blocks, mode 3 deletes them
			Cell showMostCell = computeBlockRect(2, 9);
			// Any editorMode other than 2 or 3 leaves key 1 out of the map. The add button's
			// enabled state comes from addBlockEnabled, and the delete button gets no
			// setEnabled call.
			if (editorMode == 2){
				items.put(1,new InfoAppItem(context, 0, showMostCell.x, showMostCell.y, 
						showMostCell.width,showMostCell.height, Operations.addBlock));
				((InfoAppItem)items.get(1)).setEnabled(addBlockEnabled);
				items.get(1).applyLayout();
			} else if (editorMode == 3){
				items.put(1,new InfoAppItem(context, 0, showMostCell.x, showMostCell.y, 
						showMostCell.width,showMostCell.height, Operations.deleteBlock));
				items.get(1).applyLayout();
			}
			
			Cell sortCell = computeBlockRect(5, 9);
			items.put(2,new InfoAppItem(context, 0, sortCell.x, sortCell.y, sortCell.width,
					sortCell.height, Operations.presetSaveAs));
			((InfoAppItem)items.get(2)).setEnabled(saveTableEnabled);
			items.get(2).applyLayout();
			
			
			Cell apanelCell = computeBlockRect(6, 9);
			items.put(3,new InfoAppItem(context, 0, apanelCell.x, apanelCell.y, apanelCell.width,
					apanelCell.height, Operations.presetDelete));	
			((InfoAppItem)items.get(3)).setEnabled(deleteTableEnabled);
			items.get(3).applyLayout();
			
			Cell searchCell = computeBlockRect(7, 9);
			items.put(4,new InfoAppItem(context, 0, searchCell.x, searchCell.y, searchCell.width,
					searchCell.height, Operations.presetRestore));
			((InfoAppItem)items.get(4)).setEnabled(restoreEnabled);
			items.get(4).applyLayout();
			
			//set all items up
			for (ScaledItem item : items.values()){
				item.setItemField(this);
			}			
		}
		this.invalidate();	
	}

	//Overrides
	@Override
	public void onTouchCoordinates(int xRel, int yRel){
		Logger.log("Methoder "+this.getFieldName(), "SideBar touchCoordinates");
		super.onTouchCoordinates(xRel, yRel);
	}
	
	@Override
	protected void validateItems() {
		// No check runs in either case, and the parent's validateItems is never called for a side
		// bar.
		if (items==null){
		}
	}
	
	@Override
	public void scrollBy(int dx, int dy){
		// Resets the inherited scrollDX and scrollDY to 0 and does not call super, so scrollBy
		// never moves the side bar's content.
		scrollDX=0;	
		Logger.log("WatcherScrollDX", "scrollDX="+scrollDX+" in SideBar scrollBy");
		
		scrollDY=0;
	}
}

/*
 * Coordinates drag-and-drop of floating items across a list of ItemField views, where the most
 * recently added field wins when several contain a point. Every added field shares one
 * FieldMoveListener, and that listener tracks a single drag at a time. While the item moves, the
 * listener works out which field is under it, starts the grid animation on block fields and sets
 * the edge-wrap direction. On release it detaches the item from the fields it passed through and
 * drops it into the hovered field. The class also builds placement restriction zones from the
 * overlay fields and the status and nav bars, once every overlay field has run a posted callback,
 * and relays badges, names, app order and background refreshes to every field.
 */
package com.belnevo.launcher.itemfield;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.belnevo.launcher.FloatLayout;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.RectUtils;
import com.belnevo.launcher.item.LabeledItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.WidgetItem;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;

public class FieldMoveController {
	private MainActivity activity;
	

	/**
	 * Fields in the order they were added, with no duplicate references. Hit tests walk this list
	 * from the end, so a later field takes priority over an earlier one at the same point.
	 */
	private ArrayList<ItemField> fields = new ArrayList<ItemField>();
	/**
	 * Fields that handed off their float item in transferFloatItem. releaseItem detaches the
	 * dropped item from each of them. The list is created on first use, and a field leaves it only
	 * when it becomes a transfer target.
	 */
	private ArrayList<ItemField> pendingFields;
	/**
	 * The field under the item when the drag started, set by itemFloated. getBoardField casts it
	 * to DbItemField.
	 */
	ItemField currentField;
	private FloatLayout floatLayout;
	/**
	 * Counts the posted zone callbacks that have run since the last scheduleZoneBuild.
	 */
	private int pendingCount;
	
	// params: [0] package names, [1] fields to refresh
	private static class FieldRefreshTask extends AsyncTask<ArrayList, Void, Void>
	{
		private ArrayList<ItemField> targetFields;
		@Override
		protected Void doInBackground(ArrayList ... lists) {
			// Kept in a field because onPostExecute receives no parameters. refreshFieldsAsync
			// passes the controller's own fields list here, so both phases iterate that live list.
			this.targetFields = lists[1];
			for(ItemField field : targetFields)
				field.refreshApps(lists[0]);
			return null;
		}
		@Override
		protected void onPostExecute(Void v)
		{
			for(ItemField field : this.targetFields)
				field.invalidate();
		}
	}

	public FieldMoveController(MainActivity activity, FloatLayout floatLayout) {
		this.activity = activity;
		this.floatLayout = floatLayout;
	}
	
	/**
	 * Moves the floating item from the source field to the target. It copies the target's
	 * auto-size to labeled items, clears and detaches the item from the source, and marks the
	 * source as pending so the final drop detaches it there too. The target is removed from
	 * pending because it now holds the item. A null field, or a source with no float item, makes
	 * the call do nothing.
	 */
	public void transferFloatItem(ItemField sourceField, ItemField targetField)
	{
		if ((sourceField == null) || (targetField == null)) return;
		ScaledItem item = sourceField.getFloatItem();
		if (item == null) return;
		if (item instanceof LabeledItem)
			((LabeledItem)item).setAutoSize(targetField.getAutoSize());
		item.setItemField(targetField);
		sourceField.clearFloatItem();
		sourceField.resetHover();
		sourceField.invalidate();
		sourceField.detachItem(item, true);
		if (pendingFields == null)
			pendingFields = new ArrayList<ItemField>();
		if (!pendingFields.contains(sourceField))
			pendingFields.add(sourceField);
		if ((pendingFields != null) && (pendingFields.contains(targetField)))
			pendingFields.remove(targetField);
		item.setItemField(targetField);
		// Block fields take the item's padding from the block value at its position in
		// target-local coordinates. For example, position (300, 500) over a field at (0, 400)
		// samples (300, 100).
		if (targetField instanceof BlockHoldingItemField)
			item.setPadding(((BlockHoldingItemField)targetField).getBlockValueAt(item.getPosition().x - targetField.getViewX(), item.getPosition().y - targetField.getViewY()));
		// Passes the source's long-touch offsets so the item keeps the same grab point under the
		// finger in the new field.
		if (sourceField != null)
			targetField.acceptFloatItem(item, sourceField.getLongTouchDX(), sourceField.getLongTouchDY());
		else
			targetField.acceptFloatItem(item, (item.getLeft() - item.getPosition().x), (item.getTop() - item.getPosition().y));
		targetField.finishTransfer();
	}

	public ItemField.FieldMoveListener getMoveListener() {
		return moveListener;
	}
	
	public DbItemField getBoardField()
	{
		return (DbItemField)currentField;
	}
	
	/**
	 * Duplicates are ignored by reference. Every field gets the same moveListener instance, so
	 * drag state is shared across all fields.
	 */
	public void addField(ItemField field)
	{
		Logger.log("Methoder", "ItemMoveHelper addField");
		for(ItemField searchField : this.fields)
			if (searchField == field) return;
		this.fields.add(field);
		field.setOnItemMoveListener(moveListener);
	}
	
	/**
	 * Walks the fields from last to first and skips any that are not active overlay fields. For
	 * each one that remains, every earlier overlay field is resized to the result of
	 * RectUtils.cutByPrimaryDirection of its rectangle against this field. Only active overlay
	 * fields get an entry in the map.
	 */
	private HashMap<ItemField, RectF> buildZoneMap()
	{
		HashMap<ItemField,RectF> restrictZones = new HashMap<ItemField,RectF>();
		for(int i=fields.size()-1;i>=0;i--)
		{
			ItemField field = fields.get(i);
			Logger.log("ZonesGenerate", "for "+field.getFieldName()+" "+field.getViewX()+"x"+field.getViewY()+"("+field.getViewWidth()+"-"+field.getViewHeight()+")");
			if ((!field.isOverlayField()) || (!field.isFieldActive()))
				continue;
			for(int j=i-1;j>=0;j--)
			{
				ItemField topField = fields.get(j);
				if ((topField.isOverlayField()) && (topField!=field))
				{
					float leftField = topField.getViewX();
					float topField2 = topField.getViewY();
					float rightField = topField.getViewX() + topField.getViewWidth();
					float bottomField = topField.getViewY() + topField.getViewHeight();
					RectF filteredField = RectUtils.cutByPrimaryDirection(
							new RectF(topField.getViewX(), topField.getViewY(), topField.getViewX() + topField.getViewWidth(), topField.getViewY() + topField.getViewHeight()),
							new RectF(field.getViewX(), field.getViewY(), field.getViewX() + field.getViewWidth(), field.getViewY() + field.getViewHeight()), null, -1);
					Logger.log("ZonesGenerate", "Applying dim for "+topField.getFieldName()+" "+filteredField.left+"x"+filteredField.top+"("+(filteredField.right - filteredField.left)+"-"+(filteredField.bottom - filteredField.top)+")");
					topField.setDimensions((int)filteredField.left, (int)filteredField.top, (int)(filteredField.right - filteredField.left), (int)(filteredField.bottom - filteredField.top));
				}
			}
			// Because the loop runs backwards, this field has already been resized by every later
			// active overlay field, so the stored rectangle includes those cuts.
			restrictZones.put(field, new RectF(field.getViewX() , field.getViewY() , field.getViewX() + field.getViewWidth() , field.getViewY() + field.getViewHeight() ));
		}
		return restrictZones;
	}
	
	/**
	 * Clears the zones of every field first. A non-overlay field collects adjusted copies of the
	 * map entries of all later fields, plus status-bar and nav-bar strips trimmed by those zones.
	 * An overlay field gets only the raw bar strips that it overlaps.
	 */
	private void applyZoneMap(HashMap<ItemField,RectF> zoneMap)
	{
		for(int i=0;i<fields.size();i++)
		{
			fields.get(i).setPlacementRestrictZones(null);
			if (!fields.get(i).isOverlayField())
			{
				ArrayList<RectF> applyZones = new ArrayList<RectF>();
				boolean processTop = true;
				boolean processBottom = true;
				for(int j=i+1;j<fields.size();j++)
				{
					// potentialZone is a copy of the map's RectF, so the top and bottom edits
					// below apply to this field only.
					if (zoneMap.containsKey(fields.get(j)))			
					{
						RectF potentialZone = new RectF(zoneMap.get(fields.get(j)));
						// When the zone reaches into the status bar and the field starts under it,
						// the zone is stretched up to y = 0. For example, with statusBarHeight 24,
						// a zone top of 10 becomes 0. If that zone also starts at x = 0, no
						// separate top strip is added.
						if ((potentialZone.top <= LauncherDefaults.statusBarHeight) && (fields.get(i).getViewY() < LauncherDefaults.statusBarHeight))
						{
							potentialZone.top = 0;
							if (potentialZone.left == 0)
								processTop = false;
						}
						// When the zone reaches the nav-bar line and the field extends past it,
						// the zone bottom becomes screenHeight minus the field's Y. For a field at
						// Y 0 on a 1920-pixel screen, that is 1920. A zone starting at x = 0 then
						// stops the bottom strip from being added.
						if (fields.get(i).getViewY() + potentialZone.bottom >= LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight)
						{
							if (fields.get(i).getViewY() + fields.get(i).getViewHeight() > LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight)
							{
								potentialZone.bottom = LauncherDefaults.screenHeight - fields.get(i).getViewY();
								if (potentialZone.left == 0)
									processBottom = false;							
							}
						}

						applyZones.add(potentialZone);
						
					}
				}
				
				// The bar strips are in field-local coordinates. With screenHeight 1920,
				// navBarHeight 96 and the field at Y 0, the bottom strip spans 1824 to 1920.
				RectF topZone = new RectF(0, 0, fields.get(i).getViewWidth(), LauncherDefaults.statusBarHeight);
				RectF bottomZone = new RectF(0, LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight-fields.get(i).getViewY(), fields.get(i).getViewWidth(), LauncherDefaults.screenHeight-fields.get(i).getViewY());
				// Both strips are passed through RectUtils.cutByPrimaryDirection against each
				// collected zone in turn.
				for(RectF field : applyZones)
				{
					topZone = RectUtils.cutByPrimaryDirection(topZone, field, null, -1);
					bottomZone = RectUtils.cutByPrimaryDirection(bottomZone, field, null, -1);
				}
				// A strip is added only if some height is left after cutting, no zone at x = 0
				// suppressed it, and the field actually overlaps that bar.
				if ((processTop) && (topZone.height() > 0) && (fields.get(i).getViewY() < LauncherDefaults.statusBarHeight))
					applyZones.add(topZone);
				if ((processBottom) && (bottomZone.height() > 0) && (fields.get(i).getViewY() + fields.get(i).getViewHeight() > LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight))
					applyZones.add(bottomZone);
				
				// Fields that end up with no zones keep the null set at the start of the loop.
				if (applyZones.size() > 0)
					fields.get(i).setPlacementRestrictZones(applyZones);
			}
			else
			{
				ArrayList<RectF> applyZones = new ArrayList<RectF>();
				// Each strip is added only when the bar has a nonzero height and the field crosses
				// into it.
				if ((fields.get(i).getViewY() < LauncherDefaults.statusBarHeight) && (LauncherDefaults.statusBarHeight > 0))
					applyZones.add(new RectF(0, 0, fields.get(i).getViewWidth(), LauncherDefaults.statusBarHeight));
				if ((fields.get(i).getViewY() + fields.get(i).getViewHeight() > LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight) && (LauncherDefaults.navBarHeight > 0))
					applyZones.add(new RectF(0, LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight - fields.get(i).getViewY(),
						fields.get(i).getViewWidth(), LauncherDefaults.screenHeight-fields.get(i).getViewY() ));
				if (applyZones.size() > 0)
					fields.get(i).setPlacementRestrictZones(applyZones);
			}
			
			
			
		}
	}
	
	/**
	 * Resets the counter and posts one callback to each overlay field. The callback that brings
	 * the count up to the list size builds and applies the zones. With no overlay fields nothing
	 * is posted, so the zones stay unchanged.
	 */
	public void scheduleZoneBuild()
	{
		final ArrayList<ItemField> list = new ArrayList<ItemField>();
		pendingCount = 0;
		for(int i=fields.size()-1;i>=0;i--)
			if (fields.get(i).isOverlayField())
				list.add(fields.get(i));
		// zones are rebuilt once every overlay field has been laid out
		for(ItemField field : list)
			field.post(new Runnable()
			{
				@Override
				public void run() {
					pendingCount++;
					if (pendingCount == list.size())
						applyZoneMap(buildZoneMap());
				}					
			});
	}
	
	/**
	 * Returns the last-added active field that strictly contains the point, so a point on an edge
	 * does not match. A field named "panel" is skipped unless blurSettingsDrawer() is true.
	 * Returns null when nothing matches.
	 */
	public ItemField findFieldAt(int x, int y)
	{
		ItemField field = null;
		for(int i=fields.size()-1;i>=0;i--)
		{
			field = fields.get(i);
			if (field.isFieldActive())
			{
				if ((field.getViewX() < x) && (field.getViewX() + field.getViewWidth() > x) &&
						(field.getViewY() < y) && (field.getViewY() + field.getViewHeight() > y))
					if (!((field.getFieldName().equals("panel") && (!activity.blurSettingsDrawer()))))
						return field;
			}
		}
		return null;
	}

	/**
	 * Outside edit-bar mode, a field matches if it is active and the editor mode is 0, or if it is
	 * "worktable" or "editbar" and canEditField(null) allows it, and it strictly contains the
	 * point. In edit-bar mode only the sidebar is tried, then the edit bar.
	 */
	public ItemField findFieldOrSidebarAt(int x, int y)
	{
		ItemField field = null;

		if (!activity.editBar())
		{
			for(int i=fields.size()-1;i>=0;i--)
			{
				field = fields.get(i);
		
				if ((((field.isFieldActive()) && (activity.getEditorMode() == 0)) ||
					((field.getFieldName().equals("worktable") || field.getFieldName().equals("editbar")) && (activity.canEditField(null)))
					) && (field.getViewX() < x) && (field.getViewX() + field.getViewWidth() > x) &&
						(field.getViewY() < y) && (field.getViewY() + field.getViewHeight() > y))
							return field;
			}
			// Without this reset, a miss would return the last field checked, the one at index 0.
			field = null;
		}
		else
		{
			field = activity.getSideBar();
			if (!((field.getViewX() < x) && (field.getViewX() + field.getViewWidth() > x) &&
					(field.getViewY() < y) && (field.getViewY() + field.getViewHeight() > y)))
			{
				field = activity.getEditBar();
				if (!((field.getViewX() < x) && (field.getViewX() + field.getViewWidth() > x) &&
					(field.getViewY() < y) && (field.getViewY() + field.getViewHeight() > y)))
					field = null;
			}
		}
		// In edit-bar mode, any result not named "sidebar" or "editbar" is dropped.
		if ((activity.editBar()) && (field != null) && (!field.getFieldName().equals("sidebar")) && (!field.getFieldName().equals("editbar")))
			field = null;
		return field;
	}
	/**
	 * Only fields currently holding a float item are stopped. finishFloatItems below applies the
	 * same filter with finishFloat.
	 */
	public void stopFloatItems()
	{
		for(ItemField field : fields)
		{
			if (field.getFloatItem()!=null)
				field.stopFloat();
		}
	}
	public void finishFloatItems()
	{
		for(ItemField field : fields)
		{
			if (field.getFloatItem()!=null)
				field.finishFloat();
		}
	}
	
	/**
	 * A single listener shared by every field, also returned by getMoveListener. Its fields
	 * describe the one drag in progress.
	 */
	public ItemField.FieldMoveListener moveListener = new ItemField.FieldMoveListener()
	{
		ScaledItem floatItem;
		ItemField hoverField;
		int offsetX, offsetY;
		Point leftTop;
		Point rightBot;
		boolean released = true;
		// Makes setGridAnimating(true) fire at most once per drag, until fingerReleased allows it
		// again.
		boolean canStartGridAnimation = true;
		Point lastPosition = null;

		// Detaches the item from every pending field, and from the origin field if it differs from
		// the hovered one. It then resets the hovered field's wrap and drops the item there, and
		// widget items are also released. The float layout is cleared even for a null item. The
		// method returns true only when the item is null.
		boolean releaseItem(ScaledItem item, int x, int y)
		{
			Logger.log("Methoder", "ItemMoveHelper releaseItem");
			if (pendingFields != null)
				for(ItemField field : pendingFields)
					field.detachItem(item, true);
			floatLayout.clearItem();
			if (item == null)
				return true;

			hoverField.setWrap(0);
			int[] floatLoc = new int[2];
			hoverField.getLocationOnScreen(floatLoc);
			int[] currentLoc = new int[2];
			if (currentField != null)
				currentField.getLocationOnScreen(currentLoc);
			if ((currentField != hoverField) && (currentField!=null))
				currentField.detachItem(item, true);
			hoverField.dropItem(item);
			if (item instanceof WidgetItem)
				item.release();
			item.clearGhost();
			return false;
		}
		
		@Override
		public void itemFloated(final ScaledItem item, final int offsetX, final int offsetY, Runnable afterAction) {
			Logger.log("Methoder", "ItemMoveHelper itemFloated");
			// The item's own field takes precedence over a hit test at its position. currentField
			// records the origin so releaseItem can detach the item from it.
			hoverField = item.getItemField();
			if (hoverField == null)
				hoverField = findFieldOrSidebarAt(item.getPosition().x, item.getPosition().y);
			if (hoverField != null)
			{
				leftTop = new Point(hoverField.getViewX(), hoverField.getViewY());
				// Holds width and height, not the bottom-right corner. itemUpdated replaces it
				// with the real corner.
				rightBot = new Point(hoverField.getViewWidth(), hoverField.getViewHeight());
				currentField = hoverField;
			}
			else
			{
				leftTop = null;
				rightBot = null;
				currentField = null;
			}
			
			floatItem = item;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			canStartGridAnimation = true;
			// A snapshot of the position, used to detect the first movement of the drag.
			lastPosition = new Point(item.getPosition());
			floatLayout.addFloatItem(item, offsetX , offsetY, afterAction);
		}

		
		@Override
		public void itemUpdated(ScaledItem item, int x, int y, int dx, int dy, boolean restrictedX) {
			Logger.log("Methoder", "ItemMoveHelper itemUpdated");
			if (canStartGridAnimation && !activity.isFolderVisible())
			{
				// Any change from the snapshot counts as movement, for example (100, 200) to (101,
				// 200). While a folder is visible the animation is not started.
				if ((lastPosition != null) && (item.getPosition() != null) && ((Math.abs(lastPosition.x - item.getPosition().x)) > 0 || (Math.abs(lastPosition.y - item.getPosition().y)>0)))
				{
					Logger.log("GridAnimation", "Asking for grid animation start");
					setGridAnimating(true);
					canStartGridAnimation = false;
				}
			}

			if ((lastPosition == null) && (item.getPosition()!=null))
				lastPosition = new Point(item.getPosition());

			ItemField checkField = null;
			checkField = findFieldOrSidebarAt(item.getPosition().x, item.getPosition().y);
			// The hover changes only when a field is found, so over empty space the last hovered
			// field stays in place.
			if ((checkField !=null ) && (checkField != hoverField))
			{
				hoverField = checkField;
				if (item instanceof LabeledItem)
					((LabeledItem)item).setAutoSize(checkField.getAutoSize());
			}
			
			floatLayout.onItemMoved(item.getPosition().x, item.getPosition().y, (int)item.getLeft(), (int)item.getTop(), restrictedX);

			
			
			// While a folder is visible, drag coordinates are passed relative to blurBotDock.
			// Inside that rectangle the method returns before any wrap handling. Outside it, the
			// folder editor and any open settings drawer are closed, and the float layout is
			// reparented to checkField, which may be null.
			if (activity.isFolderVisible())
			{
				Rect blurRect = activity.blurBotDock();
				activity.updateFolderDrag(item.getPosition().x - blurRect.left, item.getPosition().y - blurRect.top);
				if ((item.getPosition().x >= blurRect.left) && (item.getPosition().x <= blurRect.right) &&
						(item.getPosition().y >= blurRect.top) && (item.getPosition().y <= blurRect.bottom)) return;
				activity.blurSideBar();
				activity.closeFolderEdit();
				if (activity.blurSettingsDrawer())
					activity.closeSettingsDrawer((Runnable)null);
				floatLayout.setParentField(checkField);
			}

			
			
			Point displaySize = new Point();
			((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
				

			int[] loc = new int[2];
			ItemField field = hoverField;
			field.getLocationOnScreen(loc);
			// The bounds come from the field's view coordinates. The right edge is pulled in by
			// sidebarWidth when pref_rgt_bar_state is true, which is also its default.
			leftTop = new Point(field.getViewX(),  field.getViewY());
			rightBot = new Point(field.getViewWidth() + field.getViewX(), field.getViewHeight() + field.getViewY());
			if (PrefStore.getInstance(activity).getBoolean("pref_rgt_bar_state", true))
				rightBot.x-=LauncherDefaults.sidebarWidth;

			// wrap direction: 1 = left, 2 = right, both at once means none
			int direct = 0;
			// Left wrap applies when x lies in [leftTop.x, leftTop.x + tableMoveBorder). Right
			// wrap applies when x lies in (rightBot.x - tableMoveBorder, rightBot.x]. For example,
			// with leftTop.x 0 and a border of 40, x from 0 to 39 gives 1.
			if ((item.getPosition().x < (leftTop.x + LauncherDefaults.tableMoveBorder)) && (item.getPosition().x >= leftTop.x))
			{
				Logger.log("Methoder", "prepareWrap direction left fingerX="+item.getPosition().x+", leftTopX="+leftTop.x);
				direct = 1;
			}
			if ((item.getPosition().x > (rightBot.x - LauncherDefaults.tableMoveBorder)) && (item.getPosition().x <= rightBot.x))
			{
				Logger.log("Methoder", "prepareWrap direction right fingerX="+item.getPosition().x+", rightBotX="+rightBot.x);
				direct+=2;
			}
			if (direct>2) direct = 0;
			hoverField.setWrap(direct);
		}
		
		@Override
		public boolean itemReleased(final ScaledItem item, final int x, final int y) {
			Logger.log("Methoder", "ItemMoveHelper itemReleased");
			// Clears the drag snapshot before dropping, so the next drag starts from a new
			// position.
			floatItem = null;
			lastPosition = null;
			return releaseItem(item, x, y);
		}

		@Override
		public void fingerReleased(ScaledItem item) {
			Logger.log("Methoder", "ItemMoveHelper fingerReleased");
			released = true;
			if (activity.isFolderVisible())
			{
				if (activity.blurWidgetDrawer())
					return;

				floatLayout.clearItem();
				hoverField.finishFloat();
				if ((currentField!=null) && (currentField != hoverField))
					currentField.finishFloat();
			}
			else
			{
				Logger.log("GridAnimation", "Asking for grid animation stop");
				setGridAnimating(false);
				canStartGridAnimation = true;
				lastPosition = new Point(item.getPosition());

				floatLayout.releaseItem(null, true);
			}
		}	
	};
	
	
	/**
	 * Only fields that currently hold a float item receive the intent, and a null intent is never
	 * forwarded.
	 */
	public void dispatchIntent(Intent intent, String fromPackage)
	{
		for (ItemField field: fields)
		{
			if ((field.getFloatItem() != null) && (intent != null))
				field.dispatchIntent(intent, fromPackage);
		}
	}
	
	private void setGridAnimating(boolean val)
	{
		Logger.log("GridAnimation","Lists animating grid up="+val);
		for(ItemField field : fields)
		{
			// Only active block fields animate their grid.
			if ((field instanceof BlockHoldingItemField) && (field.isFieldActive()))
				((BlockHoldingItemField)field).animateGrid(val);
		}
	}
	
	public void setBadges(String packageName, boolean count)
	{
		for(ItemField field : fields)
		{
			// When count is true the badge is set on every field. When it is false the badge is
			// cleared on every field.
			if (count)
				field.setBadgeForApp(packageName);
			else
				field.clearBadgeForApp(packageName);
		}
	}
	

	
	public void refreshGridFields()
	{
		for(ItemField field : fields)
		{
			if ((field != null) && (field instanceof BlockHoldingItemField))
				((BlockHoldingItemField)field).resetPresetStates();
		}
	}

	public void applyAppOrder(String order[])
	{
		for(ItemField field : fields)
		{
			field.applyAppOrder(order);
		}
	}

	public void updateAppNames(String packageNames[])
	{
		// Each package name is applied to every field, so the number of calls is the number of
		// names times the number of fields.
		for (String packageName : packageNames)
			for(ItemField field : fields)
				field.updateAppName(packageName, true);
	}
	

	/**
	 * AsyncTask.execute must be called on the UI thread. The refreshApps calls then run in the
	 * background and the invalidation runs back on the UI thread.
	 */
	public void refreshFieldsAsync(ArrayList<String> packageNames)
	{
		FieldRefreshTask task = new FieldRefreshTask();
		task.execute(packageNames, this.fields);
	}

}

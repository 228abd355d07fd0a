/*
 * Gives each registered WorkTable its own TableMoveListener, which drives a group drag in the
 * FloatLayout. Starting a float marks the editor active and hands the group to the layout. Each
 * move forwards the position, handles folder dragging, and sets the table's wrap from its
 * on-screen bounds narrowed by the tables added after it. The drop check clears the layout and the
 * editor flag.
 */
package com.belnevo.launcher.itemfield;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

import com.belnevo.launcher.FloatLayout;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.item.ItemBounds;

import java.util.ArrayList;

public class WorkTableMoveController {
	private MainActivity activity;

	/**
	 * Tables in the order they were added. When bounds are narrowed, the tables added after a
	 * table are treated as lying above it.
	 */
	private ArrayList<WorkTable> tables = new ArrayList<WorkTable>();

	private FloatLayout floatLayout;

	public WorkTableMoveController(MainActivity activity, FloatLayout layout) {
		this.activity = activity;
		this.floatLayout = layout;
	}

	/**
	 * Reset to -1 whenever a group float starts, and shared by all tables.
	 */
	private int activeIndex = -1;

	/**
	 * Duplicates are ignored by reference. Each table gets a separate listener instance, so grab
	 * point and bounds are kept per table.
	 */
	public void addTable(final WorkTable workTable) {
		Logger.log("Methoder", "TableOnFieldMoveRelease addField");
		for (WorkTable searchField : this.tables)
			if (searchField == workTable)
				return;
		this.tables.add(workTable);
		workTable
				.setOnTableMoveListener(new WorkTable.TableMoveListener() {
					WorkTable table;
					ItemBounds item;
					Point leftTop = new Point(0, 0);
					Point rightBot;
					int grabX, grabY;

					{
						// Captures the table and its size. The first move replaces both points
						// with screen coordinates.
						this.table = workTable;
						this.rightBot = new Point(table.getViewWidth(),
								table.getViewHeight());
					}

					boolean releaseItem(ItemBounds item, int x, int y) {
						Logger.log("Methoder",
								"TableOnFieldMoveRelease releaseItem");
						floatLayout.clearItem();
						return false;
					}

					@Override
					public void onItemReleased(ItemBounds item, int x, int y) {
						Logger.log("Methoder", "TableOnFieldMoveRelease itemFloated");
						activity.setEditorActive(true);
						this.item = item;
						this.grabX = x;
						this.grabY = y;
						activeIndex = -1;
						floatLayout.addFloatGroup(item, x, y);
					}

					@Override
					public void onItemMoved(ItemBounds item, int fx, int fy, final int x,
							final int y) {
						Logger.log("Methoder", "TableOnFieldMoveRelease itemUpdated");
						floatLayout.onItemMoved(x, y, 0, 0, false);

						if (activity.isFolderVisible()) {
							Rect blurRect = activity.blurBotDock();
							activity.updateFolderDrag(x - blurRect.left, y - blurRect.top);
							if ((x >= blurRect.left) && (x <= blurRect.right)
									&& (y >= blurRect.top)
									&& (y <= blurRect.bottom))
								return;
							activity.blurSideBar();
						}

						Point displaySize = new Point();
						((WindowManager) activity
								.getSystemService(Context.WINDOW_SERVICE))
								.getDefaultDisplay().getSize(displaySize);

						int[] loc = new int[2];
						// The bounds are the table's on-screen location plus its view size.
						table.getLocationOnScreen(loc);
						leftTop = new Point(loc[0], loc[1]);
						rightBot = new Point(loc[0] + table.getViewWidth(),
								loc[1] + table.getViewHeight());
						// narrow the bounds by the tables stacked above this one
						for (int i = tables.size() - 1; i >= 0; i--) {
							ItemField field = tables.get(i);
							if (field == table)
								break;
							field.getLocationOnScreen(loc);
							// A neighbour at least as tall as this table adjusts the x bounds, and
							// a shorter one adjusts the y bounds. For a table spanning x 0 to 1080
							// under a full-height neighbour spanning 0 to 300, leftTop.x becomes
							// 300 and rightBot.x stays max(1080, 300) = 1080.
							if (field.getViewHeight() >= table.getHeight()) {
								if (rightBot.x > loc[0] + field.getViewWidth()) {
									leftTop.x = Math.max(leftTop.x, loc[0]
											+ field.getViewWidth());
									rightBot.x = Math.max(rightBot.x, loc[0]
											+ field.getViewWidth());
								} else {
									leftTop.x = Math.min(leftTop.x, loc[0]);
									rightBot.x = Math.min(rightBot.x, loc[0]);
								}
							} else {
								if (rightBot.y > loc[1] + field.getViewHeight()) {
									leftTop.y = Math.max(leftTop.y, loc[1]
											+ field.getViewHeight());
									rightBot.y = Math.max(rightBot.y, loc[1]
											+ field.getViewHeight());
								} else {
									leftTop.y = Math.min(leftTop.y, loc[1]);
									rightBot.y = Math.min(rightBot.y, loc[1]);
								}
							}
						}

						// wrap direction bits: 1 = left, 2 = right, 4 = up, 8 = down
						int direct = 0;
						// Unlike the field version, there is no lower limit on x, so a position
						// left of the table also sets the left bit.
						if ((x < leftTop.x + LauncherDefaults.tableMoveBorder)) {
							Logger.log("Methoder", "prepareWrap direction left");
							direct = 1;
						}
						if ((x > rightBot.x - LauncherDefaults.tableMoveBorder)) {
							Logger.log("Methoder", "prepareWrap direction right");
							direct += 2;
						}
						if ((y < leftTop.y + LauncherDefaults.tableMoveBorder)) {
							Logger.log("Methoder", "prepareWrap direction up");
							direct += 4;
						}
						if ((y > rightBot.y - LauncherDefaults.tableMoveBorder)) {
							Logger.log("Methoder", "prepareWrap direction down");
							direct += 8;
						}
						// Any total above 2 resets to 0, so any up or down bit, and left plus
						// right together, end as 0.
						if (direct > 2)
							direct = 0;
						table.setWrap(direct);
					}

					@Override
					public boolean onItemDropCheck(ItemBounds item, int x, int y) {
						Logger.log("Methoder", "TableOnFieldMoveRelease itemReleased");
						this.item = null;
						activity.setEditorActive(false);
						return releaseItem(item, x, y);
					}
				});
	}
}

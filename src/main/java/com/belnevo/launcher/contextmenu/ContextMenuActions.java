/*
 * Holds the fixed operation lists shown in the launcher's long-press menu and carries out the
 * operation a row stands for. Each ContextOperation pairs a numeric id with a string-resource key
 * and a drawable name, and ContextMenuAdapter resolves both by name. ContextMenuView picks one of
 * the arrays; on a click it passes the row's id to performOperation together with the item and
 * field the adapter holds. Ids below 1000 act on the item and close the menu first. Ids 1009 and
 * 1010 keep the menu and swap its contents through the view's hide, prepare and show calls.
 */
package com.belnevo.launcher.contextmenu;

import android.content.Intent;
import android.net.Uri;

import com.belnevo.launcher.LauncherApplication;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.ShortcutItem;
import com.belnevo.launcher.item.WidgetItem2;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.widgets.WidgetHostHolder;

public class ContextMenuActions {

    /**
     * Id 1010 returns from the link list built by prepareAppMenu to the regular item menu.
     */
    public static ContextOperation backOperation = new ContextOperation(1010, "context_operation_back", "long_menu_ic_back", true);
    /**
     * Id 1009 opens the link list; prepareItemMenu appends it only when the app's package has
     * activities to link to.
     */
    public static ContextOperation selectLinkOperation = new ContextOperation(1009, "context_operation_select_link", "long_menu_ic_shortcut", true);

    /**
     * The length of this array also sets the row count that ContextMenuView sizes most menus by:
     * four operations plus one gives five rows. Id 2 (resize) has no case in performOperation
     * because ContextMenuView opens the resize dialog for it directly.
     */
    public static ContextOperation[] appOperations = new ContextOperation[] {
            new ContextOperation(2, "context_operation_resize", "long_menu_ic_scale", true),
            new ContextOperation(3, "context_operation_remove", "long_menu_ic_remove", true),
            new ContextOperation(4, "context_operation_info", "long_menu_ic_info", true),
            new ContextOperation(5, "context_operation_delete", "long_menu_ic_uninstall", true),
    };

    /**
     * The same operations without resize; prepareMenuAt uses it and sizes its menu at three plus
     * one rows.
     */
    public static ContextOperation[] noResizeOperations = new ContextOperation[]{
            new ContextOperation(3, "context_operation_remove", "long_menu_ic_remove", true),
            new ContextOperation(4, "context_operation_info", "long_menu_ic_info", true),
            new ContextOperation(5, "context_operation_delete", "long_menu_ic_uninstall", true),
    };

    /**
     * Used by prepareShortMenu, whose adapter gets no field, so these operations run with a null
     * field.
     */
    public static ContextOperation[] infoDeleteOperations = new ContextOperation[] {
            new ContextOperation(4, "context_operation_info", "long_menu_ic_info", true),
            new ContextOperation(5, "context_operation_delete", "long_menu_ic_uninstall", true)
    };

    public static class ContextOperation{
        int id;
        String labelKey;
        boolean enabled;
        String iconName;

        public ContextOperation(int id, String labelKey, String iconName,  boolean enabled){
            this.id = id;
            this.labelKey = labelKey;
            this.iconName = iconName;
            this.enabled = enabled;
        }

        /**
         * Copies each field of another operation; prepareItemMenu uses it to fill a new array
         * instead of writing into appOperations.
         */
        public ContextOperation(ContextOperation original){
            this.id = original.id;
            this.labelKey = original.labelKey;
            this.iconName = original.iconName;
            this.enabled = original.enabled;
        }
    }

    /**
     * Row for an activity of another package. labelKey and iconName stay null, and labelRes and
     * iconRes are resource ids inside packageName's resources, which the adapter loads through the
     * package manager. ContextMenuView sends clicks on these rows to the shortcut picker, not to
     * performOperation.
     */
    public static class LinkItem extends ContextOperation {
        String packageName;
        String activityName;
        int labelRes;
        int iconRes;

        public LinkItem(int id, int labelRes, String pkg, String activity, int iconRes, boolean enabled){
            super(id, null, null, enabled);
            packageName = pkg;
            activityName = activity;
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }
    }
    
    public static void performOperation(final MainActivity activity, final ContextMenuView view, int opId, final ScaledItem item, final ItemField field){
        // Operations that act on the item close the menu before they run; 1009 and 1010 skip this
        // since they rebuild the menu in place.
        if(opId < 1000){
            if(field != null) {
                field.closeContextMenu();
            } else {
                // Without a field, the close request goes out as a broadcast to whatever receiver
                // handles that action.
                activity.sendBroadcast(new Intent("com.belnevo.launcher.intent.CLOSE_CONTEXT_MENU"));
            }
        }

        switch (opId){
            // Remove: with a field, the item leaves that field, and a widget also gives its widget
            // id back to the host holder. Without a field, the activity is told only while in edit
            // mode; otherwise nothing happens.
            case 3:
                if(item != null && field != null){
                    field.removeItem(item);
                    if(item instanceof WidgetItem2) {
                        WidgetHostHolder.getInstance().deleteWidgetId(((WidgetItem2) item).getWidgetId());
                    }
                } else if(item != null && activity.isEditMode()){
                    activity.onItemRemoved();
                }
                break;

            // Uninstall applies only to app items: the activity is notified, the system uninstall
            // screen is started for a package: URI, and edit mode is left.
            case 5:
                if(item instanceof AppItem){
                    LauncherApplication.isInitialized = true;
                    activity.onUninstallRequested(((AppItem) item).getPackageName());
                    Uri uri = Uri.parse("package:" + ((AppItem) item).getPackageName());
                    activity.startActivity(new Intent(Intent.ACTION_DELETE, uri));
                    if(activity.isEditMode()) {
                        activity.exitEditMode();
                    }
                }
                break;

            // Info opens the system app-details screen for the package; in edit mode the overlays
            // are hidden and the pages are rebuilt after leaving it.
            case 4:
                if(item instanceof AppItem) {
                    Intent i = new Intent();
                    i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    i.setData(Uri.parse("package:" + ((AppItem) item).getPackageName()));
                    activity.startActivity(i);

                    if(activity.isEditMode()){
                        activity.hideOverlays();
                        activity.exitEditMode();
                        activity.resetPages();
                        activity.refreshPages();
                    }
                }
                break;

            // Shortcut items have no link list. hide runs the callback once its fade finishes, so
            // the link list is prepared and shown only after the current rows are gone.
            case 1009:
                if(item instanceof AppItem && !(item instanceof ShortcutItem)) {
                    view.hide(new Runnable() {
                        @Override
                        public void run() {
                            view.prepareAppMenu(activity, item, field);
                            view.show();
                        }
                    });
                }
               break;

            // Rebuilds the regular item menu in the same way after the link list fades out.
            case 1010:
                if(item instanceof AppItem) {
                    view.hide(new Runnable() {
                        @Override
                        public void run() {
                            view.prepareItemMenu(activity, item, field);
                            view.show();
                        }
                    });
                }
                break;
        }
    }

}

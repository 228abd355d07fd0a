/*
 * Stores a launcher's home-screen layout in one SQLite file: app icons, shortcut links, widgets,
 * folders and their members, placements per surface, named table presets with their blocks,
 * key/value settings and launch counts per package. A single process-wide instance opens the file,
 * and on its first construction rebuilds the schema when sqlite_master reports fewer than 11
 * entries. Most writers wrap their work in a Runnable and hand it to a one-thread executor, so
 * queued jobs run one at a time in submission order, away from the caller's thread. Synchronous
 * readers and helpers use the shared db field directly. Coordinates and sizes are divided by the
 * LauncherDefaults width and height ratios when written and multiplied back when read, so stored
 * values do not depend on the current screen scale.
 */
package com.belnevo.launcher.prefs;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ParcelUtils;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.item.AppItem;
import com.belnevo.launcher.item.FolderItem;
import com.belnevo.launcher.item.ScaledItem;
import com.belnevo.launcher.item.ShortcutItem;
import com.belnevo.launcher.item.WidgetItem2;
import com.belnevo.launcher.itemfield.editor.BlockItem;
import com.belnevo.launcher.itemfield.editor.FixedPositionBlock;
import com.belnevo.launcher.itemfield.editor.TablePreset;
import com.belnevo.launcher.widgets.WidgetHostHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends SQLiteOpenHelper for file creation, but its onCreate and onUpgrade are empty; the tables
 * come from createAllTables, and most later access goes through a handle opened by
 * SQLiteDatabase.openDatabase and kept in the db field.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getName();

    /**
     * Holds the application context passed in by getInstance; addItemToGroup later uses it to
     * convert the folder image size from dp to pixels.
     */
    private Context context;
    /**
     * Shared handle that getDatabase opens lazily and reopens when closed. Many helpers
     * (getRunCount, findPresetsAtPosition, rowExists, saveItemPosition, getAllItems and others)
     * read this field without calling getDatabase, so they depend on it already having been
     * opened, which the constructor does.
     */
    private SQLiteDatabase db;
    private static DatabaseHelper instance = null;
    /**
     * Incremented once per getDatabase call, including calls where opening the file failed.
     */
    private AtomicInteger accessCount = new AtomicInteger();
    /**
     * Directory of the database file, always ending in '/databases/'; databaseFileExists and
     * getDatabase append the file name 'database' to it.
     */
    private String databasePath = "";
    /**
     * Static, so the schema check and widget-host reset in the constructor happen at most once per
     * process.
     */
    private static boolean firstOpen = true;


    /**
     * A pool with exactly one thread: queued Runnables never overlap and run in the order execute
     * received them. Several methods depend on this, for example incrementRunCount's
     * read-then-write and removeGroup's follow-up removals.
     */
    private final ExecutorService executor;

    /**
     * Registers the file name 'database' at schema version 1 with no cursor factory. All schema
     * work below runs synchronously on the thread that first calls getInstance.
     */
    private DatabaseHelper(Context context) {
        super(context, "database", null, 1);

        // Both branches produce the app's private databases directory. The first takes it from
        // ApplicationInfo.dataDir, the second builds it from the package name.
        if (Build.VERSION.SDK_INT >= 4.2) {
            databasePath = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            databasePath = "/data/data/" + context.getPackageName() + "/databases/";
        }
        this.context = context;

        // ResourceHelper is initialised here with the application context. getHumanName later
        // resolves its string ids through it.
        ResourceHelper.init(context);
        // When the file is missing, getReadableDatabase makes SQLiteOpenHelper create it and call
        // the empty onCreate. close releases the helper's own handle, then getDatabase opens the
        // file again into the shared db field, and the version is stamped as 1. A lock exception
        // is only logged, so db may stay unset.
        if (!databaseFileExists()) {
            try {
                getReadableDatabase();
                close();
                getDatabase();
                db.setVersion(1);
            } catch (SQLiteDatabaseLockedException ex){
                Logger.logException(ex);
            }
        } else {
        	// For an existing file, a version below 1 runs the empty onUpgrade and is then raised
        	// to 1. For version 1 or higher nothing changes.
        	getDatabase();
            if (db.getVersion()<1) {
                onUpgrade(db,db.getVersion(),1);
                db.setVersion(1);
            }
        }

        // On the first construction, an incomplete schema also means no stored widget placements
        // can be trusted. The app widget host is deleted and the holder reset before the tables
        // are created, so host ids allocated earlier do not outlive the rows that referred to
        // them.
        if (firstOpen) {
            firstOpen = false;
            if (!isSchemaComplete()) {
                WidgetHostHolder.getInstance().getHost(context).deleteHost();
                WidgetHostHolder.getInstance().reset();
                createAllTables();
            }
        }

        // Created after the schema work, because nothing in the constructor queues jobs.
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Synchronized on the helper, the same monitor used by getDatabase and createAllTables. The
     * order of calls here is the order the single executor thread runs the jobs.
     */
    public synchronized void execute(Runnable r) {
        Logger.log(TAG,"Add to executor"+r.toString());
        executor.execute(r);
    }

    /**
     * Counts every row of sqlite_master: tables, indexes and any other schema objects. With
     * exactly ten entries the result is false and the constructor's rebuild path runs; 11 or more
     * returns true.
     */
    public boolean isSchemaComplete() {
        SQLiteDatabase database = getDatabase();
        Cursor c = database.rawQuery("SELECT * FROM sqlite_master", new String[]{});
        int tableCount = c.getCount();
        c.close();
        return (tableCount >= 11);
    }


    /**
     * Checks the same path that getDatabase opens, meaning databasePath followed by 'database'.
     */
    private boolean databaseFileExists(){
        return (new File(databasePath + "database")).exists();
    }

    /**
     * Set true on every getDatabase call and back to false only when opening the file throws.
     */
    public boolean inUse = false;
    /**
     * True while the executor is running saveStates for saveStatesAsync. It is reset on both the
     * success path and the exception path.
     */
    public boolean savingState = false;

    /**
     * Reopens the file when db is null or closed, then returns the shared handle. If openDatabase
     * throws, the error is logged and the previous value of db is returned, which may be null or a
     * closed handle.
     */
    public synchronized SQLiteDatabase getDatabase(){
        inUse = true;
        if(db==null || !db.isOpen()) {
            try {
                db = SQLiteDatabase.openDatabase(databasePath + "database", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (RuntimeException e) {
                inUse = false;
                Logger.logException(e);
            }
        }
        accessCount.incrementAndGet();
        return db;		
	}

    /**
     * Lazily creates the singleton under the class lock. The application context is stored rather
     * than the caller's, so a short-lived Activity is not retained, and only the first caller's
     * context is ever used.
     */
    public static synchronized DatabaseHelper getInstance(Context context){
        if(instance==null)
            instance = new DatabaseHelper(context.getApplicationContext());

        return instance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created by createAllTables()
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * One row per launched package. run_count counts launches and last_run_time holds
     * System.currentTimeMillis from the latest increment.
     */
    private void createAppExecutionsTable(SQLiteDatabase db){
        StringBuilder createTableString;
        createTableString = new StringBuilder("CREATE TABLE IF NOT EXISTS app_executions (")
                .append("_id INTEGER PRIMARY KEY")
                .append(", app_package TEXT")
                .append(", run_count INTEGER")
                .append(", last_run_time INTEGER")
                .append(")");
        db.execSQL((String)createTableString.toString());
    }

    /**
     * Named layout presets. field names the surface a preset belongs to, group_list_id links it to
     * its block rows in preset_group_list, and the positions are stored unscaled (divided by the
     * screen ratios).
     */
    private void createTablePresetTable(SQLiteDatabase db){
        StringBuilder createTableString;
        createTableString = new StringBuilder("CREATE TABLE IF NOT EXISTS table_preset (")
                .append("_id INTEGER PRIMARY KEY")
                .append(", preset_name TEXT")
                .append(", field TEXT")
                .append(", group_list_id INTEGER")
                .append(", position_left REAL")
                .append(", position_top REAL")
                .append(", icon_modificator INTEGER")
                .append(")");
        db.execSQL((String)createTableString.toString());
    }

    /**
     * One row per preset block. The row's _id is what BlockItem.getLastUpdate carries, and update
     * and delete match blocks by it. inner_positions holds a list of FixedPositionBlock marshalled
     * with ParcelUtils.
     */
    private void createPresetGroupListTable(SQLiteDatabase db){
        StringBuilder createTableString;
        createTableString = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS preset_group_list (")
                .append("_id INTEGER PRIMARY KEY")
                .append(", group_list_id INTEGER")
                .append(", inner_positions BLOB")
                .append(", position_left REAL")
                .append(", position_top REAL")
                .append(", position_width REAL")
                .append(", position_height REAL")
                .append(", size_mod INTEGER")
                .append(")");
        db.execSQL((String)createTableString.toString());
    }

    /**
     * Folders. A folder's _id is the id stored as its item_id in item_positions and as group_id in
     * group_list_items.
     */
    private void createItemMenuGroupsTable(SQLiteDatabase db){
        StringBuilder createTableString;
        createTableString = new StringBuilder("CREATE TABLE IF NOT EXISTS item_menu_groups (")
                .append("_id INTEGER PRIMARY KEY")
                .append(", group_name TEXT")
                .append(", group_order INTEGER")
                .append(", group_type INTEGER")
                .append(")");
        db.execSQL((String)createTableString.toString());
    }

    /**
     * Folder membership rows. list_position orders members, and getItemsForGroup only resolves
     * rows whose item_type is 'appicon'.
     */
    private void createGroupListItemsTable(SQLiteDatabase db){
        StringBuilder createTableString;
        createTableString = new StringBuilder("CREATE TABLE IF NOT EXISTS group_list_items (")
                .append("_id INTEGER PRIMARY KEY")
                .append(", group_id INTEGER")
                .append(", item_id INTEGER")
                .append(", list_position INTEGER")
                .append(", item_type TEXT")
                .append(")");
        db.execSQL((String)createTableString.toString());
    }

    /**
     * Placement of any item on a surface, keyed by item_id, item_type and position_destination. x,
     * y, width and height are stored divided by the screen ratios, the two _mod columns hold raw
     * scale factors, and position_z becomes the map key in getAllItems.
     */
    private void createItemPositionsTable(SQLiteDatabase db){
        StringBuilder createTableString;
        createTableString = new StringBuilder("CREATE TABLE IF NOT EXISTS item_positions (")
                .append("_id INTEGER PRIMARY KEY")
                .append(", item_type TEXT")
                .append(",item_id INTEGER")
                .append(",position_destination TEXT")
                .append(",position_x REAL")
                .append(",position_y REAL")
                .append(", position_x_mod REAL")
                .append(",position_y_mod REAL")
                .append(", position_width REAL")
                .append(", position_height REAL")
                .append(", position_z INTEGER")
                .append(")");
        db.execSQL((String)createTableString.toString());
    }

    /**
     * Key/value program settings. saveStates writes only key and value.
     */
    private void createProgramSettingsTable(SQLiteDatabase db){
        StringBuilder createTableString;
        createTableString = new StringBuilder("CREATE TABLE IF NOT EXISTS program_settings (")
                .append("_id INTEGER PRIMARY KEY")
                .append(", type INTEGER")
                .append(", key TEXT")
                .append(", value TEXT")
                .append(")");
        db.execSQL((String)createTableString.toString());
    }

    /**
     * widget_id is the app widget host id; createOrUpdateWidget and changeWidgetId match on it.
     * widget_info is the marshalled AppWidgetProviderInfo that getAllItems falls back to.
     */
    private void createItemWidgetTable(SQLiteDatabase db){
        StringBuilder createTableString;
        createTableString = new StringBuilder("CREATE TABLE IF NOT EXISTS item_widget (")
                .append("_id INTEGER PRIMARY KEY")
                .append(", widget_id INTEGER")
                .append(", widget_info BLOB")
                .append(")");
        db.execSQL((String)createTableString.toString());
    }

    /**
     * Shortcut links. link_icon is a file path that removeLink deletes when the link's last
     * placement goes; link_intent is the marshalled Intent.
     */
    private void createItemLinkTable(SQLiteDatabase db){
        StringBuilder createTableString;
        createTableString = new StringBuilder("CREATE TABLE IF NOT EXISTS item_link (")
                .append("_id INTEGER PRIMARY KEY")
                .append(", link_icon TEXT")
                .append(", link_name TEXT")
                .append(", link_intent BLOB")
                .append(")");
        db.execSQL((String)createTableString.toString());
    }

    /**
     * App icons. The shown writers fill only app_package_name; the other columns are read or
     * written nowhere here.
     */
    private void createItemAppIconTable(SQLiteDatabase db){
        StringBuilder createTableString;
        createTableString = new StringBuilder("CREATE TABLE IF NOT EXISTS item_app_icon (")
                .append("_id INTEGER PRIMARY KEY")
                .append(", app_package_name TEXT")
                .append(", app_icon_cache_img TEXT")
                .append(", app_icon_override_img TEXT")
                .append(", app_icon_override_name TEXT")
                .append(")");
        db.execSQL((String)createTableString.toString());
    }

    /**
     * All ten CREATE TABLE statements run in one transaction. If any throws, endTransaction rolls
     * the batch back, and because every statement uses IF NOT EXISTS, running this again over an
     * existing schema is harmless.
     */
    public synchronized void createAllTables(){
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try{
        	createAppExecutionsTable(db);
            createTablePresetTable(db);
            createPresetGroupListTable(db);
            createItemMenuGroupsTable(db);
            createGroupListItemsTable(db);
            createItemPositionsTable(db);
            createProgramSettingsTable(db);
            createItemWidgetTable(db);
            createItemLinkTable(db);
            createItemAppIconTable(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Maps a destination key to a localized label. Any key not listed returns an empty string.
     */
    public String getHumanName(Context context,String name){
        String human = "";
        switch (name){
            case "worktable":
                human = context.getString(ResourceHelper.getStringId("human_worktable"));
                break;
            case "sidebar":
                human = context.getString(ResourceHelper.getStringId("human_sidebar"));
                break;
            case "bottom_dock":
                human = context.getString(ResourceHelper.getStringId("human_bottom_bar"));
                break;
            case "top_dock":
                human = context.getString(ResourceHelper.getStringId("human_top_bar"));
                break;
            case "panel":
                human = context.getString(ResourceHelper.getStringId("human_bottom_panel"));
                break;
        }
        return human;
    }

    /**
     * Returns the stored run_count for the package, or 0 when it has no row.
     */
    public int getRunCount(String pkg){
        int res = 0;
        String selection = "SELECT  * FROM app_executions WHERE app_package = ?";
        SQLiteDatabase db = this.db;
        Cursor c = db.rawQuery(selection, new String[]{pkg});
        if ((c != null) && (c.moveToFirst())){
        	res = c.getInt(c.getColumnIndex("run_count"));
        }
        if (c != null) {
            c.close();
        }
        return res;
    }

    /**
     * Returns the stored epoch-millisecond time of the last launch, or 0 when the package has no
     * row.
     */
    public long getLastRunTime(String pkg){
        long res = 0;
        String selection = "SELECT  * FROM app_executions WHERE app_package = ?";
        SQLiteDatabase db = this.db;
        Cursor c = db.rawQuery(selection, new String[]{pkg});
        if ((c != null) && (c.moveToFirst())){
        	res = c.getLong(c.getColumnIndex("last_run_time"));
        }
        if (c != null) {
            c.close();
        }
        return res;
    }

    /**
     * The read-then-write runs on the single executor thread, so two increments for one package
     * cannot interleave. A package without a row reads 0, becomes 1 and is inserted. A stored 3
     * becomes 4 and is written by update.
     */
    public void incrementRunCount(final String pkg){
        Logger.log("DataBaseMethods","incRunCountForPackage add");
        execute(new Runnable() {
            String packageName = pkg;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","incRunCountForPackage run");
                int previous = 0;

                String selection = "SELECT  * FROM app_executions WHERE app_package = ?";
                SQLiteDatabase db = DatabaseHelper.this.db;
                Cursor c = db.rawQuery(selection, new String[]{packageName});
                if ((c != null) && (c.moveToFirst())){
                    previous = c.getInt(c.getColumnIndex("run_count"));
                }
                if (c != null) {
                    c.close();
                }
                previous++;

                ContentValues cv = new ContentValues();
                cv.put("app_package", packageName);
                cv.put("run_count", previous);
                cv.put("last_run_time", System.currentTimeMillis());
                // A count of exactly 1 means no row was found, so insert is used. Any higher count
                // means a row already exists and is updated in place.
                if (previous == 1){
                    db.insert("app_executions", null, cv);
                } else {
                    String whereClause = "app_package = ?";
                    db.update("app_executions", cv, whereClause, new String[]{packageName});
                }
                Logger.log("DataBaseMethods","incRunCountForPackage end");
            }
        });
    }

    /**
     * Reads every program_settings row into a map. If a key appears in several rows, the row read
     * last wins.
     */
    public HashMap<String,String> loadSavedStates(){
        Logger.log("DataBaseMethods","readSavedStates");
        HashMap<String,String> states = new HashMap<String,String>();
        StringBuilder selection = new StringBuilder();
        selection.append("SELECT  * FROM ");
        selection.append("program_settings");
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(selection.toString(), new String[]{});
        // The getCount check keeps moveToFirst and the do/while from reading an empty cursor; an
        // empty table returns an empty map.
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            do{
                String state = cursor.getString(cursor.getColumnIndex("value"));
                String key = cursor.getString(cursor.getColumnIndex("key"));
                states.put(key,state);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return states;
    }

    /**
     * Upserts each entry by key: a lookup decides between update and insert. There is no
     * surrounding transaction, so each write commits on its own and a failure part-way leaves the
     * earlier keys saved. An empty map does nothing.
     */
    public void saveStates(HashMap<String,String> newStates){
        Logger.log("DataBaseMethods","changeSavedStatePlain");
        if(newStates.size() > 0){
            SQLiteDatabase db = getDatabase();
            for (String key: newStates.keySet()){
                String selection = "SELECT  * FROM program_settings WHERE key = ?";
                Cursor c = db.rawQuery(selection, new String[]{key});
                if (c.getCount() > 0){
                    ContentValues cv = new ContentValues();
                    cv.put("value", newStates.get(key));
                    String whereClause = "key = ?";
                    db.update("program_settings", cv, whereClause, new String[]{key});
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("key", key);
                    cv.put("value", newStates.get(key));
                    db.insert("program_settings", null, cv);
                }
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Runs saveStates on the executor. On any exception the same Runnable is queued again at the
     * tail, so the whole map is written again until an attempt completes; keys that succeeded
     * earlier are simply updated once more.
     */
    public void saveStatesAsync(final HashMap<String,String> newStates){
        Logger.log("DataBaseMethods","changeSavedState add");
        execute(new Runnable() {
            HashMap<String,String> states = newStates;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","changeSavedState run");
                try{
                    savingState = true;
                    saveStates(states);
                    savingState = false;
                } catch (Exception e){
                    savingState = false;
                    Logger.logException(e);
                    execute(this);
                }
                Logger.log("DataBaseMethods","changeSavedState end");
            }
        });
    }

    /**
     * Deletes the preset row unless this is an update of the last preset in its group. In that
     * case the row is kept and moved to (-1, -1), which loadTablePresets with first == false
     * filters out by its top >= 0 && left >= 0 test. The group's block rows are left in place in
     * both cases.
     */
    public void updateOrRemoveTablePreset(String field,TablePreset tablePreset,boolean update){
        // isLastPresetInGroup is given the group id, so this counts presets sharing the group, not
        // presets with this id.
        boolean last = isLastPresetInGroup(tablePreset.getItemGroupId());
        if (!update || !last){
            try {
                String whereClause = "_id=?";
                String[] whereArgs = new String[] {
                        String.valueOf(tablePreset.getItemId())
                };
                // Uses the db field directly and runs on the caller's thread. Errors are only
                // logged.
                db.delete("table_preset",whereClause,whereArgs);
            } catch (Exception e){
                Logger.logException(e);
            }
        } else if (update && last){
            // Giving the preset a negative position and saving it through the queued
            // updateTablePreset keeps the group and its blocks while hiding the preset from normal
            // loads.
            tablePreset.setPresetLeft(-1);
            tablePreset.setPresetTop(-1);
            updateTablePreset(field,tablePreset);
        }
    }

    /**
     * Runs synchronously on the caller's thread: first it collects presets, then it attaches their
     * blocks, then it calls the listener. Any exception is logged and the listener is not called.
     */
    public void loadTablePresets(String field,boolean first,PresetsLoadedListener listener, long presetId){
        Logger.log("DataBaseMethods","LoadTablePresets run");
    	SQLiteDatabase db = getDatabase();

        try {
            Cursor c;
            ArrayList<TablePreset> tablePresets = new ArrayList<TablePreset>();
            // Three query shapes. A negative presetId loads every preset of the field; a
            // non-negative presetId with a non-empty field loads that one preset within the field;
            // a non-negative presetId with a null or empty field loads it by id alone.
            if (presetId < 0) {
                c = db.query(
                        "table_preset",
                        new String[]{
                                "_id",
                                "group_list_id",
                                "preset_name",
                                "position_left",
                                "icon_modificator",
                                "position_top"},
                        "field=?",
                        new String[]{field}, null, null,
                                null, null);
            } else {
                if (field != null && field.length() > 0) {
                    c = db.query(
                            "table_preset",
                            new String[]{
                                    "_id",
                                    "group_list_id",
                                    "preset_name",
                                    "position_left",
                                    "icon_modificator",
                                    "position_top"},
                            "field=? AND _id=?",
                            new String[]{field, presetId + ""}, null, null,
                            null, null);
                } else {
                    c = db.query(
                            "table_preset",
                            new String[]{
                                    "_id",
                                    "group_list_id",
                                    "preset_name",
                                    "position_left",
                                    "icon_modificator",
                                    "position_top"},
                            "_id=?",
                            new String[]{presetId + ""}, null, null,
                            null, null);
                }
            }
            if ((c != null) && (c.moveToFirst())) {
                do {
                    // Stored values are unscaled, so they are multiplied by the current ratios.
                    // With widthRatio 1.5, a stored 100 becomes 150.
                    float left = c.getFloat(c.getColumnIndex("position_left")) * LauncherDefaults.widthRatio;
                    float top = c.getFloat(c.getColumnIndex("position_top")) * LauncherDefaults.heightRatio;
                    long groupId = c.getLong(c.getColumnIndex("group_list_id"));

                    boolean add = true;
                    // In first mode only the first preset seen for each group_list_id is kept;
                    // later rows of the same group are skipped.
                    if (first) {
                        for (TablePreset presetCheck : tablePresets) {
                            if (presetCheck.getItemGroupId() == groupId) {
                                add = false;
                                break;
                            }
                        }
                    }

                    // Reads as add && ((top >= 0 && left >= 0) || first). In first mode negative
                    // positions are accepted; otherwise a preset parked at (-1, -1) by
                    // updateOrRemoveTablePreset is left out.
                    if (add && (top >= 0 && left >= 0 || first)) {
                        tablePresets.add(new TablePreset(null, left, top));
                        tablePresets.get(tablePresets.size() - 1).setItemGroupId(groupId);
                        tablePresets.get(tablePresets.size() - 1).setItemId(c.getLong(c.getColumnIndex("_id")));
                        tablePresets.get(tablePresets.size() - 1).setPresetMod(c.getInt(c.getColumnIndex("icon_modificator")));
                        tablePresets.get(tablePresets.size() - 1).setPresetName(c.getString(c.getColumnIndex("preset_name")));
                    }
                } while (c.moveToNext());
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }

            // The second pass reads every block row, with no filter, and matches rows to the
            // presets just loaded by group id. Rows of groups with no loaded preset are ignored.
            c = db.query(
                    "preset_group_list",
                    new String[]{
                            "_id",
                            "group_list_id",
                            "inner_positions",
                            "position_height",
                            "position_left",
                            "position_top",
                            "position_width",
                            "size_mod"},
                    null,
                    null, null,
                    null, null, null);
            if ((c != null) && (c.moveToFirst())) {
                do {
                    long groupId = c.getLong(c.getColumnIndex("group_list_id"));

                    // Every loaded preset sharing the group receives the block. When first is
                    // false, two presets of one group therefore each get their own copies of all
                    // its blocks.
                    for (TablePreset presetCheck : tablePresets) {
                        if (presetCheck.getItemGroupId() == groupId) {
                            ArrayList<FixedPositionBlock> scaledItemBlocks = ParcelUtils.unmarshallList(c.getBlob(c.getColumnIndex("inner_positions")),FixedPositionBlock.CREATOR);
                            float left = c.getFloat(c.getColumnIndex("position_left")) * LauncherDefaults.widthRatio;
                            float top = c.getFloat(c.getColumnIndex("position_top")) * LauncherDefaults.heightRatio;
                            float width = c.getFloat(c.getColumnIndex("position_width")) * LauncherDefaults.widthRatio;
                            float height = c.getFloat(c.getColumnIndex("position_height")) * LauncherDefaults.heightRatio;
                            // The block row's _id is passed as lastUpdate, which is the id
                            // updateTablePresetBlock and removeTablePresetBlock later match on.
                            long lastUpdate = c.getLong(c.getColumnIndex("_id"));

                            int state = c.getInt(c.getColumnIndex("size_mod"));

                            // Each FixedPositionBlock unmarshalled from inner_positions is added
                            // with the scaled geometry and size_mod of the block row that contains
                            // it.
                            for (FixedPositionBlock block : scaledItemBlocks) presetCheck.addBlockWithIds(block, left, top, width, height, lastUpdate, state);
                        }
                    }
                } while (c.moveToNext());
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }

            // Called on whatever thread ran this method: the caller's thread here, the executor
            // thread when reached through loadTablePresetsAsync.
            if (listener != null) {
                listener.onPresetsLoaded(tablePresets);
            }
            Logger.log("DataBaseMethods","LoadTablePresets end");
        } catch (Exception e){
            Logger.logException(e);
        }
    }

    /**
     * Queues loadTablePresets, so the listener fires on the executor thread after all earlier
     * queued writes have finished.
     */
    public void loadTablePresetsAsync(final String field,final boolean first,final PresetsLoadedListener listener, final long presetId){
        Logger.log("DataBaseMethods","LoadTablePresets add");
        execute(new Runnable() {
            String fieldString = field;
            boolean firstCheckBoolean = first;
            PresetsLoadedListener presetsLoadedListener = listener;
            long presetIdLong = presetId;
            @Override
            public void run() {
                loadTablePresets(fieldString, firstCheckBoolean, presetsLoadedListener, presetIdLong);
            }
        });
    }

    /**
     * The argument is matched against group_list_id. Zero or one preset rows in the group gives
     * true; more gives false; a query exception also gives false.
     */
    public boolean isLastPresetInGroup(long presetId) {
        Logger.log("DataBaseMethods", "isPresetLast");
        SQLiteDatabase database = getDatabase();
        long presetCount = 0;
        try {
            Cursor cursor = database.query(
                    "table_preset",
                    new String[]{"_id"},
                    "group_list_id=?",
                    new String[]{presetId + ""}, null, null,
                    null, null);
            if (cursor != null) {
                if (cursor.getCount() <= 1) {
                    presetCount = 1;
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return presetCount == 1;
    }

    /**
     * Returns the _id of the first preset matching name and field, or of any preset in the field
     * when the name is null or empty. The result is -2 when nothing matches or the query throws,
     * and the id is read as int.
     */
    public int findPresetId(String field,String presetName){
        Logger.log("DataBaseMethods","isPresetLast");
        SQLiteDatabase database = getDatabase();
        int id = -2;
        try {
            Cursor cursor ;
            if (presetName != null && presetName.length()>0){
                cursor = database.query(
                        "table_preset",
                        new String[]{"_id"},
                        "preset_name=? AND field=?",
                        new String[]{presetName,field}, null, null,
                        null, null);
            } else {
                cursor = database.query(
                        "table_preset",
                        new String[]{"_id"},
                        "field=?",
                        new String[]{field}, null, null,
                        null, null);
            }

            if(cursor!=null){
                if (cursor.moveToFirst()){
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                }
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }
        } catch (Exception e){
            Logger.logException(e);
        }

        return id;
    }

    /**
     * Deletes the block row whose _id equals the block's lastUpdate. A null block queues nothing.
     */
    public void removeTablePresetBlock(final BlockItem block){
    	Logger.log("DataBaseMethods","removeTablePresetBlock add");
        if(block!=null){
            execute(new Runnable() {
                BlockItem blockToDelete = block;
                @Override
                public void run() {
                    Logger.log("DataBaseMethods","removeTablePresetBlock run");
                    SQLiteDatabase db = getDatabase();
                    db.beginTransaction();
                    try{
                        String whereClause = "_id=?";
                        String[] whereArgs = new String[] {
                                String.valueOf(blockToDelete.getLastUpdate())
                        };
                        db.delete("preset_group_list",whereClause,whereArgs);

                        db.setTransactionSuccessful();
                        Logger.log("DataBaseMethods","removeTablePresetBlock end");
                    } finally {
                        db.endTransaction();
                    }
                }
            });
        }
    }

    /**
     * Writes the block's geometry back divided by the ratios, together with its marshalled inner
     * list and state, to the row whose _id equals lastUpdate. If no row has that id, the update
     * changes nothing. Runs on the caller's thread; updateTablePreset calls it from the executor.
     */
    public void updateTablePresetBlock(BlockItem block){
    	Logger.log("DataBaseMethods","updateTablePresetBlock run");
    	SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("inner_positions", ParcelUtils.marshallList(block.block));
            cv.put("position_height", block.height/LauncherDefaults.heightRatio);
            cv.put("position_width", block.width/LauncherDefaults.widthRatio);
            cv.put("position_left", block.x/LauncherDefaults.widthRatio);
            cv.put("position_top", block.y/LauncherDefaults.heightRatio);
            cv.put("size_mod", block.getState());

            String whereClause = "_id=?";
            String[] whereArgs = new String[] {
                    String.valueOf(block.getLastUpdate())
            };
            db.update("preset_group_list", cv, whereClause, whereArgs);

            db.setTransactionSuccessful();
            Logger.log("DataBaseMethods","updateTablePresetBlock end");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Queues updateTablePresetBlock; a null block is ignored.
     */
    public void updateTablePresetBlockAsync(final BlockItem block){
        Logger.log("DataBaseMethods","updateTablePresetBlock add");
        if(block!=null){
            execute(new Runnable() {
                BlockItem blockToUpdate = block;
                @Override
                public void run() {
                    updateTablePresetBlock(blockToUpdate);
                }
            });
        }
    }

    /**
     * presetId is -1 when only block rows were written (createTablePresetList). blockIds follow
     * the order of the blocks that were saved.
     */
    public interface TablePresetSavedListener{
        void onTablePresetSaved(long presetId, long presetGroupId, ArrayList<Long> blockIds);
    }

    /**
     * Receives the presets built by loadTablePresets, each with its blocks attached.
     */
    public interface PresetsLoadedListener{
        void onPresetsLoaded(ArrayList<TablePreset> tablePresets);
    }

    /**
     * Inserts a new table_preset row with unscaled position and reports the new _id. The listener
     * runs after setTransactionSuccessful but before endTransaction, so the transaction is still
     * open while it runs. The block ids are collected before the insert.
     */
    private void doSaveTablePreset(final String field, final TablePreset preset, final TablePresetSavedListener listener){
        Logger.log("DataBaseMethods","doSaveTablePreset add");
        execute(new Runnable() {
            TablePreset tablePreset = preset;
            String fieldToSave = field;
            TablePresetSavedListener presetSavedListener = listener;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","doSaveTablePreset run");
                long presetId;
                long presetGroupId = tablePreset.getItemGroupId();
                ArrayList<Long> blockIds = tablePreset.collectBlockIds();

                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try{
                    ContentValues cv = new ContentValues();
                    cv.put("group_list_id", presetGroupId);
                    cv.put("preset_name", tablePreset.getPresetName());
                    cv.put("field", fieldToSave);
                    cv.put("position_left", tablePreset.getPresetLeft()/LauncherDefaults.widthRatio);
                    cv.put("position_top", tablePreset.getPresetTop()/ LauncherDefaults.heightRatio);
                    cv.put("icon_modificator", tablePreset.getPresetMod());

                    presetId = db.insert("table_preset", null, cv);

                    db.setTransactionSuccessful();
                    if (presetSavedListener != null) {
                        presetSavedListener.onTablePresetSaved(presetId,presetGroupId,blockIds);
                    }
                    Logger.log("DataBaseMethods","doSaveTablePreset end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Pairs a preset row _id with its group_list_id for findPresetsAtPosition.
     */
    private class PresetRef{
        public long presetId;
        public long listId;

        public PresetRef(long presetId, long listId) {
            this.presetId = presetId;
            this.listId = listId;
        }
    }

    /**
     * Finds presets of the field whose scaled left lies strictly between the whole part of left
     * and that plus one. For left 120.7 the window is (120, 121): a stored scaled 120.5 matches,
     * 120.0 and 121.0 do not. A negative left returns an empty list without querying.
     */
    private  ArrayList<PresetRef> findPresetsAtPosition(float left, String field){
        ArrayList<PresetRef> result = new ArrayList<>();
        if (left >= 0){
            Cursor c = db.query(
                    "table_preset",
                    new String[]{
                            "position_left",
                            "_id",
                            "group_list_id"},
                    "field=?",
                    new String[]{field}, null, null,
                    null, null);

            if((c!=null)&&(c.moveToFirst())){
                do{
                    float scaledLeft = 0;
                    scaledLeft=c.getFloat(c.getColumnIndex("position_left")) * LauncherDefaults.widthRatio;
                    long presetId = c.getLong(c.getColumnIndex("_id"));
                    long listId = c.getLong(c.getColumnIndex("group_list_id"));

                    if ((scaledLeft > (int)left) && (scaledLeft < (int)left +1)){
                        result.add(new PresetRef(presetId,listId));
                        Logger.log("DataBasePresetCheck", "Found preset on "+left+" with id "+presetId+" and list "+listId);
                    }
                } while(c.moveToNext());
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Decides between insert and update on the caller's thread. A preset already at the same
     * horizontal slot lends its ids, so saving there overwrites it. With no group yet, the blocks
     * are written first and the preset insert is chained from their callback. With a group but no
     * preset id, a job is queued that queues the insert. Otherwise the existing row is updated.
     */
    public void saveTablePreset(final String field, final TablePreset preset,final TablePresetSavedListener listener){
        Logger.log("DataBaseMethods", "saveTablePreset " + preset.getPresetName() + " to " + field + " on " + preset.getPresetLeft());
        ArrayList<PresetRef> presetsOnPosition = findPresetsAtPosition(preset.getPresetLeft(),field);
        // Only the first match is used; when several presets share the slot, which one comes first
        // depends on query order.
        if (presetsOnPosition.size() > 0){
            preset.setItemId(presetsOnPosition.get(0).presetId);
            preset.setItemGroupId(presetsOnPosition.get(0).listId);
        }

        if (preset.getItemGroupId()<0){
            // The callback runs on the executor. It stores the new group id and block ids on the
            // preset, then doSaveTablePreset queues the row insert behind any work already
            // waiting.
            createTablePresetList(preset.getBlocks(), new TablePresetSavedListener() {
                TablePreset tablePreset = preset;
                String fieldToSave = field;
                TablePresetSavedListener presetSavedListener = listener;
                @Override
                public void onTablePresetSaved(long presetId, long presetGroupId, ArrayList<Long> blockIds) {
                    // Setting the group id before doSaveTablePreset matters, because that method
                    // reads getItemGroupId for the group_list_id column.
                    tablePreset.setItemGroupId(presetGroupId);
                    if (blockIds != null) {
                        tablePreset.restoreBlockIds(blockIds);
                    }
                    doSaveTablePreset(fieldToSave, tablePreset, presetSavedListener);
                }
            });
        } else {
            if (preset.getItemId()<0){
                execute(new Runnable() {
                    TablePreset tablePreset = preset;
                    String fieldToSave = field;
                    TablePresetSavedListener presetSavedListener = listener;
                    @Override
                    public void run() {
                        doSaveTablePreset(fieldToSave,tablePreset,presetSavedListener);
                    }
                });
            } else {
                updateTablePreset(field,preset);
            }
        }
    }

    /**
     * Renames every preset that shares the group id, not one single preset.
     */
    public void updateTablePresetName(final long presetGroupId, final String name){
        Logger.log("DataBaseMethods","updateTablePresetName add");
        execute(new Runnable() {
            long presetGroupIdInt = presetGroupId;
            String nameToSave = name;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","updateTablePresetName run");
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try{
                    ContentValues cv = new ContentValues();

                    cv.put("preset_name", nameToSave);
                    String whereClausePresetList = "group_list_id=?";
                    String[] whereArgsPresetList = new String[] {
                            presetGroupIdInt+""
                    };
                    db.update("table_preset", cv, whereClausePresetList, whereArgsPresetList);

                    db.setTransactionSuccessful();
                    Logger.log("DataBaseMethods","updateTablePresetName end");
                } finally {
                    db.endTransaction();
                }
            }
        });

    }

    /**
     * Updates the preset row matched by both _id and field, then saves each block. Blocks with a
     * non-negative lastUpdate are updated; blocks without one are inserted under the preset's
     * group and receive the new row id. The block writes run after the preset transaction has
     * ended, each in its own transaction.
     */
    public void updateTablePreset(final String field,final TablePreset preset){
        Logger.log("DataBaseMethods", "updateTablePreset add");
        execute(new Runnable() {
            TablePreset tablePreset = preset;
            String fieldToSave = field;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","updateTablePreset run");
                long presetId = tablePreset.getItemId();
                long presetGroupId = tablePreset.getItemGroupId();
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try{
                    ContentValues cv = new ContentValues();
                    cv.put("group_list_id", presetGroupId);
                    cv.put("preset_name", tablePreset.getPresetName());
                    cv.put("position_left", tablePreset.getPresetLeft()/ LauncherDefaults.widthRatio);
                    cv.put("position_top", tablePreset.getPresetTop()/ LauncherDefaults.heightRatio);
                    cv.put("icon_modificator",tablePreset.getPresetMod());

                    String whereClausePresetList = "_id=? AND field=?";
                    String[] whereArgsPresetList = new String[] {
                            presetId+"",
                            fieldToSave
                    };
                    db.update("table_preset", cv, whereClausePresetList, whereArgsPresetList);

                    db.setTransactionSuccessful();
                    Logger.log("DataBaseMethods", "updateTablePreset end");
                } finally {
                    db.endTransaction();
                }

                // Storing the returned id back through setLastUpdate means a later save of the
                // same preset updates this block instead of inserting it again.
                for(BlockItem block: tablePreset.getBlocks()){
                    long lastUpdate = block.getLastUpdate();
                    if(lastUpdate>=0){
                        updateTablePresetBlock(block);
                    } else {
                        lastUpdate = createPresetBlock(tablePreset.getItemGroupId(),block);
                        block.setLastUpdate(lastUpdate);
                    }
                }

            }
        });
    }

    /**
     * The presetId parameter is a group id; a negative value is replaced by a freshly allocated
     * group id (current maximum + 1). The return value is the new block row _id, not the group id,
     * and insert yields -1 on failure.
     */
    private long createPresetBlock(long presetId,BlockItem blockToSave){
        Logger.log("DataBaseMethods","doCreatePresetBlock");
        db.beginTransaction();
        try{
            if (presetId < 0) {
                presetId = getTablePresetGroupNewListId();
            }
            ContentValues blockValues = new ContentValues();
            blockValues.put("group_list_id", presetId);
            blockValues.put("inner_positions", ParcelUtils.marshallList(blockToSave.block));
            blockValues.put("position_height", blockToSave.height/LauncherDefaults.heightRatio);
            blockValues.put("position_width", blockToSave.width/LauncherDefaults.widthRatio);
            blockValues.put("position_left", blockToSave.x/LauncherDefaults.widthRatio);
            blockValues.put("position_top", blockToSave.y/LauncherDefaults.heightRatio);
            blockValues.put("size_mod",blockToSave.getState());

            presetId = db.insert("preset_group_list", null, blockValues);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return presetId;
    }

    /**
     * Synchronous delete of all block rows of the group; negative ids are ignored and errors are
     * only logged.
     */
    public void deletePresetBlocksForGroup(final long presetId){
        try{
            SQLiteDatabase db = getDatabase();
            if (presetId >= 0){
                String whereBlocks = "group_list_id=?";
                String[] whereBlocksArgs = new String[] {
                        presetId+""
                };
                db.delete("preset_group_list",whereBlocks,whereBlocksArgs);
            }
        }catch (Exception e){
            Logger.logException(e);
        }
    }

    /**
     * Inserts one block row per block in a single transaction and reports the group id with the
     * new row ids in block order. An empty or null list reports (-1, -1, null) and writes nothing.
     */
    public void createTablePresetList(final ArrayList<BlockItem> blocks,final TablePresetSavedListener listener){
        Logger.log("DataBaseMethods","createTablePresetList add");
        execute(new Runnable() {
            ArrayList<BlockItem> blocksForPreset = blocks;
            TablePresetSavedListener presetSavedListener = listener;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","createTablePresetList run");
                long presetGroupId = -1;
                if ((blocksForPreset != null) && (blocksForPreset.size()!=0)){
                    // The loop keeps overwriting the id, so the group id taken is the one of the
                    // last block's preset.
                    for(BlockItem block: blocksForPreset){
                        presetGroupId = block.getPreset().getItemGroupId();
                    }
                } else {
                    if (presetSavedListener != null) {
                        presetSavedListener.onTablePresetSaved(-1,-1,null);
                    }
                    return;
                }
                // With no usable group id from the blocks, a new one is allocated as the current
                // maximum group_list_id + 1.
                if (presetGroupId < 0) {
                    presetGroupId = getTablePresetGroupNewListId();
                }
                SQLiteDatabase db = getDatabase();
                ArrayList<Long> retrivedIds = new ArrayList<>();
                db.beginTransaction();
                try{
                    for(BlockItem block: blocksForPreset){
                        ContentValues blockValues = new ContentValues();
                        blockValues.put("group_list_id", presetGroupId);
                        blockValues.put("inner_positions", ParcelUtils.marshallList(block.block));
                        blockValues.put("position_height", block.height/LauncherDefaults.heightRatio);
                        blockValues.put("position_width", block.width/LauncherDefaults.widthRatio);
                        blockValues.put("position_left", block.x/LauncherDefaults.widthRatio);
                        blockValues.put("position_top", block.y/LauncherDefaults.heightRatio);
                        blockValues.put("size_mod",block.getState());

                        long blockId = db.insert("preset_group_list", null, blockValues);
                        retrivedIds.add(blockId);
                    }
                    db.setTransactionSuccessful();
                    if (presetSavedListener != null) {
                        presetSavedListener.onTablePresetSaved(-1,presetGroupId,retrivedIds);
                    }

                    Logger.log("DataBaseMethods","createTablePresetList end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Scans the distinct group_list_id values for their maximum and returns it plus one. Group ids
     * 0, 2 and 5 give 6; an empty table gives 0.
     */
    private long getTablePresetGroupNewListId(){
    	Logger.log("DataBaseMethods","getTablePresetGroupNewListId");
    	SQLiteDatabase db = getDatabase();
        long maxListId = -1;
        Cursor c = db.query(
                "preset_group_list",
                new String[]{
                        "group_list_id"},null,null,"group_list_id", 
                        null, null, null);
        if((c!=null)&&(c.moveToFirst())){
        	do{
        		long listId = c.getLong(c.getColumnIndex("group_list_id"));
        		if (listId > maxListId){
        			maxListId = listId;
        		}
        	} while(c.moveToNext());
        }
        if(c!=null && !c.isClosed()){
        	c.close();	
        }
        return maxListId+1;
    }

    /**
     * Receives the row id of the stored item once its job has finished.
     */
    public interface IdCallback{
        void onIdAvailable(long id);
    }

    /**
     * Routes known folders to updateGroup. Otherwise a new item_menu_groups row is inserted and
     * its placement saved in one transaction, and the callback gets the new _id; the folderId
     * passed in is not used for the insert.
     */
    public void createGroup(final long folderId,final float left,final float top, final float leftMod, final float topMod,
    		final float width, final float height,final int z,
    		final String groupName, final String groupType,
    		final int order,final String destination, final IdCallback idCallback){
        // The existence check runs on the caller's thread through the db field. A folder is
        // treated as known only if it has a position row on this same destination.
        if ((folderId >= 0) && (folderPositionExists(folderId,destination))) {
            updateGroup(folderId,left,top,leftMod,topMod,width,height,z,groupName,groupType,order,destination,idCallback);
            return;
        }

        Logger.log("DataBaseMethods","createGroup add");
        execute(new Runnable() {
            long targetFolderId = folderId;
            float folderLeft = left;
            float folderTop = top;
            float folderWidth = width;
            float folderHeight = height;
            float folderLeftMod = leftMod;
            float folderTopMod = topMod;
            int folderZ = z;
            String folderName = groupName;
            String folderGroupType = groupType;
            int folderGroupOrder = order;
            String folderDestination = destination;
            IdCallback callback = idCallback;
            @Override
            public void run() {
                Logger.log("DataBaseMethods", "createGroup run");
                long id = -1;
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try{
                    ContentValues cv = new ContentValues();
                    cv.put("group_name", folderName);
                    cv.put("group_type", folderGroupType);
                    cv.put("group_order", folderGroupOrder);

                    id = db.insert("item_menu_groups", null, cv);
                    // saveItemPosition writes through the same shared handle, so its placement row
                    // commits or rolls back together with the group insert.
                    saveItemPosition(id, "folder", folderDestination, folderLeft, folderTop, folderLeftMod, folderTopMod,
                            folderWidth, folderHeight, folderZ);

                    db.setTransactionSuccessful();
                    // The callback runs after setTransactionSuccessful but before endTransaction
                    // commits.
                    if (callback != null) {
                        callback.onIdAvailable(id);
                    }
                    Logger.log("DataBaseMethods", "createGroup end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Replaces the icon path and name of the link row with the given _id; the intent is left
     * unchanged.
     */
    public void setLinkIconName(final long linkId, final String iconPath,final String name){
        Logger.log("DataBaseMethods","setLinkIconName add");
        execute(new Runnable() {
            String path = iconPath;
            String newName = name;
            long id = linkId;
            @Override
            public void run() {	
                Logger.log("DataBaseMethods","setLinkIconName run");
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try{
                    ContentValues cv = new ContentValues();
                    cv.put("link_icon", path);
                    cv.put("link_name", newName);

                    String whereClause = "_id=?";
                    String[] whereArgs = new String[] {
                            id + ""
                    };
                    db.update("item_link", cv, whereClause, whereArgs);

                    db.setTransactionSuccessful();
                    Logger.log("DataBaseMethods","setLinkIconName end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * True only when the item_link row exists and a 'link' placement of that id exists on the
     * destination. Every cursor opened on the way is closed before returning.
     */
    private boolean linkPositionExists(long id, String destination) {

        long linkId = -1;
        long positionId = -1;

        Cursor c = db.query(
                "item_link",
                new String[]{"_id"},
                "_id=?",
                new String[]{id + ""}, null, null,
                null, null);
        if ((c != null) && (c.moveToFirst())) {
            linkId = id;

            if (!c.isClosed()) {
                c.close();
            }

            c = db.query(
                    "item_positions",
                    new String[]{"_id"},
                    "item_id=? AND position_destination=? AND item_type=?",
                    new String[]{id + "", destination, "link"}, null, null,
                    null, null);

            if ((c != null) && (c.moveToFirst())) {
                positionId = id;
                if (!c.isClosed()) {
                    c.close();
                }

                return (linkId >= 0) && (positionId >= 0);
            } else {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        } else if (c != null && !c.isClosed()) {
            c.close();
        }

        return false;
    }

    /**
     * Upserts a link on the executor. A link already placed on this destination keeps its id, and
     * its row and placement are rewritten. Otherwise a new row is inserted, and the linkId passed
     * in is ignored in favour of the new _id.
     */
    public void createLink(final long linkId,final float left,final float top, final float leftMod, final float topMod,
    		final float width, final float height,final int z,
    		final String name, final String iconName,
    		final Intent intent,final String destination, final IdCallback idCallback){
        Logger.log("DataBaseMethods","createLink add");
        execute(new Runnable() {
            long targetLinkId = linkId;
            float itemLeft = left;
            float itemTop = top;
            float itemWidth = width;
            float itemHeight = height;
            float itemLeftMod = leftMod;
            float itemTopMod = topMod;
            int itemZ = z;
            String itemDestination = destination;
            String itemName = name;
            String itemIconName = iconName;
            Intent itemIntent = intent;
            IdCallback callback = idCallback;
            @Override
            public void run() {
                Logger.log("DataBaseMethods", "createLink run");
                long id = -1;
                SQLiteDatabase db = getDatabase();

                if (linkPositionExists(targetLinkId,itemDestination)){
                    id = targetLinkId;
                }

                if (id < 0) {
                    Logger.log("DataBaseMethods", "createLink new");
                    db.beginTransaction();
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("link_icon", itemIconName);
                        cv.put("link_name", itemName);
                        cv.put("link_intent", ParcelUtils.marshall(itemIntent));

                        id = db.insert("item_link", null, cv);
                        saveItemPosition(id, "link", itemDestination, itemLeft, itemTop, itemLeftMod, itemTopMod,
                                itemWidth, itemHeight, itemZ);

                        db.setTransactionSuccessful();
                        if (callback != null) {
                            callback.onIdAvailable(id);
                        }
                        Logger.log("DataBaseMethods", "createLink end");
                    } finally {
                        db.endTransaction();
                    }
                } else {
                    Logger.log("DataBaseMethods","createLink update");
                    db.beginTransaction();
                    try{
                        ContentValues cv = new ContentValues();
                        cv.put("link_icon", itemIconName);
                        cv.put("link_name", itemName);
                        cv.put("link_intent",ParcelUtils.marshall(itemIntent));

                        String whereClause = "_id=?";
                        String[] whereArgs = new String[] {
                                id + ""
                        };
                        db.update("item_link", cv, whereClause, whereArgs);
                        saveItemPosition(id, "link", itemDestination, itemLeft, itemTop, itemLeftMod, itemTopMod,
                                itemWidth, itemHeight, itemZ);
                        db.setTransactionSuccessful();
                        if (callback != null) {
                            callback.onIdAvailable(id);
                        }
                        Logger.log("DataBaseMethods","createLink end");
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        });
    }

    /**
     * Dispatches on the item's runtime type, and the first matching branch wins. A null or empty
     * destination, or a type matching none of the branches, does nothing; a folder is removed by
     * its timestamp id.
     */
    public void removeItem(ScaledItem item,String destination){
        if (destination == null || destination.length() == 0) {
            return;
        }
        if (item instanceof ShortcutItem){
            removeLink((ShortcutItem)item,destination);
        } else if (item instanceof AppItem){
            removeAppIcon((AppItem)item,destination);
        } else if(item instanceof WidgetItem2){
            removeWidget((WidgetItem2)item,destination);
        } else if (item instanceof FolderItem){
            removeGroup(((FolderItem) item).getTimestamp(), destination);
        }
    }

    /**
     * Removes the link's placement on one destination. If no placement of that id remains
     * anywhere, it also deletes the icon file and the item_link row.
     */
    public void removeLink(final ShortcutItem link,final String destination){
        Logger.log("DataBaseMethods","removeLink add");
        execute(new Runnable() {
            ScaledItem item = link;
            String receivedDestination = destination;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","removeLink run");
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try {
                    String whereClause = "item_id=? AND position_destination=? AND item_type=?";
                    String[] whereArgs = new String[]{
                            item.getTimestamp() + "",
                            receivedDestination,
                            "link"
                    };

                    db.delete(
                            "item_positions",
                            whereClause,
                            whereArgs);
                    // The placement delete is committed in its own transaction before the
                    // remaining-use check starts a second one, so a failure later in the job does
                    // not bring the placement back.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();

                    // This check filters on item_id alone, so a placement row of any item type
                    // that carries the same id counts as a remaining use and keeps the link row.
                    Cursor c = db.query(
                            "item_positions",
                            new String[]{
                                    "position_x",
                                    "position_y",
                                    "position_width",
                                    "position_height"},
                            "item_id=?",
                            new String[]{item.getTimestamp() + ""}, null, null,
                            null, null);

                    if ((c == null) || (c.getCount() == 0)) {
                        Cursor c1 = db.query(
                                "item_link",
                                new String[]{"link_icon"},
                                "_id=?",
                                new String[]{item.getTimestamp() + ""}, null, null,
                                null, null);

                        if ((c1 != null) && (c1.moveToFirst())) {
                            String linkIconPath = c1.getString(c1.getColumnIndex("link_icon"));
                            // A null or empty path skips file removal; errors while deleting the
                            // file are logged and the row is still removed.
                            if ((linkIconPath != null) && (linkIconPath.length() > 0)) {
                                File linkIconImg = new File(linkIconPath);
                                if ((linkIconImg != null) && (linkIconImg.exists())) {
                                    try {
                                        linkIconImg.delete();
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                }
                            }
                        }
                        if (c1 != null && !c1.isClosed()) {
                            c1.close();
                        }

                        whereClause = "_id=?";
                        whereArgs = new String[]{
                                item.getTimestamp() + ""
                        };

                        db.delete(
                                "item_link",
                                whereClause,
                                whereArgs);
                    }

                    if (c != null && !c.isClosed()) {
                        c.close();
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                Logger.log("DataBaseMethods","removeLink end");
            }
        });
    }

    /**
     * Rewrites name, type and order of the folder row with the given id, and upserts its placement
     * on the destination. The callback receives the same id it was given.
     */
    public void updateGroup(final long folderId,final float left,final float top, final float leftMod, final float topMod,
                         final float width, final float height,final int z,
                         final String groupName, final String groupType,
                         final int order,final String destination, final IdCallback idCallback){
    	Logger.log("DataBaseMethods","updateGroup add");
        execute(new Runnable() {
            long targetFolderId = folderId;
            float folderLeft = left;
            float folderTop = top;
            float folderWidth = width;
            float folderHeight = height;
            float folderLeftMod = leftMod;
            float folderTopMod = topMod;
            int folderZ = z;
            String folderName = groupName;
            String folderGroupType = groupType;
            int folderGroupOrder = order;
            String folderDestination = destination;
            IdCallback callback = idCallback;
            @Override
            public void run() {
            	Logger.log("DataBaseMethods", "updateGroup run");
                long id = targetFolderId;
                SQLiteDatabase db = getDatabase();
               
                db.beginTransaction();
                try{
                    ContentValues cv = new ContentValues();
                    cv.put("group_name", folderName);
                    cv.put("group_type", folderGroupType);
                    cv.put("group_order", folderGroupOrder);

                    String whereClause = "_id=?";
                    String[] whereArgs = new String[] {
                            id + ""
                    };
                    db.update("item_menu_groups", cv, whereClause, whereArgs);
                    saveItemPosition(id, "folder", folderDestination, folderLeft, folderTop, folderLeftMod, folderTopMod, folderWidth, folderHeight, folderZ);

                    db.setTransactionSuccessful();
                    if (callback != null) {
                        callback.onIdAvailable(id);
                    }
                    Logger.log("DataBaseMethods","updateGroup end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }
    /**
     * Runs on the executor. It loads the folder's members, asks removeItem to remove each from the
     * folder's destination, then deletes the folder row, its membership rows and its placement in
     * one transaction.
     */
    public void removeGroup(final long groupId,final String destination){
    	Logger.log("DataBaseMethods","removeGroup add");
        execute(new Runnable() {
            long targetGroupId = groupId;
            String receivedDestination = destination;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","removeGroup run");
                // Called with a null context, so the members built here serve only as carriers of
                // ids for removeItem.
                ArrayList<ScaledItem> groupItems = getItemsForGroup(null, targetGroupId);

                for(ScaledItem item : groupItems){
                    // Each removeItem queues its own job, and the single-thread executor runs
                    // those jobs after this one has finished, so member cleanup takes place after
                    // the folder rows are gone.
                    removeItem(item,receivedDestination);
                }

                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try{
                    String whereClause = "_id=?";
                    String[] whereArgs = new String[] {
                            targetGroupId + ""
                    };
                    db.delete("item_menu_groups", whereClause, whereArgs);

                    whereClause = "group_id=?";
                    whereArgs = new String[] {
                            targetGroupId + ""
                    };
                    db.delete("group_list_items", whereClause, whereArgs);

                    // Uses the db field, which is the same handle as the local db, so the
                    // placement delete joins this transaction.
                    removeItemPosition(targetGroupId,"folder",receivedDestination);

                    db.setTransactionSuccessful();
                    Logger.log("DataBaseMethods","removeGroup end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Records an app icon as a member of a folder. If the icon row exists, the membership is
     * updated when the (item, group, type) row is already there and inserted otherwise. If it does
     * not exist, an icon row is created for destination 'folder' and this method is queued again
     * with the new id.
     */
    public void addItemToGroup(final long groupId,final AppItem item,
                               final int position,final long itemId,
                               final String itemType, final IdCallback idCallback){
        Logger.log("DataBaseMethods","addItemToGroup add");
        execute(new Runnable() {
            long targetGroupId = groupId;
            long targetItemId = itemId;
            int targetItemPosition = position;
            String receivedItemType = itemType;
            IdCallback callback = idCallback;
            AppItem targetItem = item;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","addItemToGroup run");
                boolean update = false;
                SQLiteDatabase db = getDatabase();
                // appIconExists ignores its destination argument and checks only the item_app_icon
                // row.
                if ((targetItemId >= 0) && (appIconExists(targetItemId,"folder"))) {
                    if (targetItemId >= 0) {
                        Cursor cursor = db.query(
                                "group_list_items",
                                new String[]{"item_id"},
                                "item_id=? AND group_id=? AND item_type=?",
                                new String[]{targetItemId + "", targetGroupId + "", receivedItemType}, null, null,
                                null, null);
                        if ((cursor != null) && (cursor.getCount() > 0)){
                            update = true;
                        }
                        if (cursor!=null && !cursor.isClosed()){
                            cursor.close();
                        }
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("group_id", targetGroupId);
                    cv.put("list_position", targetItemPosition);
                    cv.put("item_id", targetItemId);
                    cv.put("item_type", receivedItemType);
                    // The update branch also changes list_position; item_id, group_id and
                    // item_type are rewritten with the same values they were matched on.
                    if (update) {
                        Logger.log("DataBaseMethods", "addItemToGroup new");
                        db.beginTransaction();
                        try {
                            String whereClause = "item_id=? AND group_id=? AND item_type=?";
                            String[] whereArgs = new String[]{
                                    targetItemId + "",
                                    targetGroupId + "",
                                    receivedItemType
                            };
                            db.update("group_list_items", cv, whereClause, whereArgs);

                            db.setTransactionSuccessful();
                            if (callback != null) {
                                callback.onIdAvailable(targetItemId);
                            }
                            Logger.log("DataBaseMethods", "addItemToGroup end");
                        } finally {
                            db.endTransaction();
                        }
                    } else {
                        Logger.log("DataBaseMethods", "addItemToGroup new");
                        db.beginTransaction();
                        try {
                            db.insert("group_list_items", null, cv);

                            db.setTransactionSuccessful();
                            if (callback != null) {
                                callback.onIdAvailable(targetItemId);
                            }
                            Logger.log("DataBaseMethods", "addItemToGroup end");
                        } finally {
                            db.endTransaction();
                        }
                    }
                } else {
                    // The icon is not stored yet: create it first, then retry with its new id
                    createAppIcon(targetItemId,0,0,1,1,
                            (int) GraphicsUtils.dpToPx(LauncherDefaults.folderImageWidth,context),
                            (int) GraphicsUtils.dpToPx(LauncherDefaults.folderImageHeight,context),
                            0, targetItem.getPackageName(),
                            "folder", new IdCallback() {
                        @Override
                        public void onIdAvailable(long id) {
                            targetItem.setTimestamp(id);
                            // By the retry, targetItem carries the new id, so appIconExists
                            // succeeds and the membership is written. No placement row is created
                            // for the icon, because createAppIcon skips saveItemPosition when the
                            // destination is 'folder'.
                            addItemToGroup(targetGroupId, targetItem, targetItemPosition, targetItem.getTimestamp(), receivedItemType, callback);
                        }
                    });
                    Logger.log("DataBaseMethods","addItemToGroup interrupted");
                }
            }
        });
    }

    /**
     * Rewrites list_position to each item's index in the list, so [a, b, c] becomes 0, 1, 2.
     * indexOf returns the first match, so an item listed twice gets its first index both times.
     * Rows are matched by group and item id whatever their type.
     */
    public void updateItemInGroupPosition(final long groupId,final ArrayList<ScaledItem> updatedItems){
        Logger.log("DataBaseMethods","updateItemInGroupPosition add");
        execute(new Runnable() {
            long targetGroupId = groupId;
            ArrayList<ScaledItem> items = updatedItems;
            @Override
            public void run() {
                Logger.log("DataBaseMethods", "updateItemInGroupPosition run");
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try {
                    String whereClause;
                    ContentValues cv;
                    String[] whereArgs;

                    for (ScaledItem item : items) {
                        cv = new ContentValues();
                        cv.put("list_position", items.indexOf(item));

                        whereClause = "group_id=? AND item_id=?";
                        whereArgs = new String[]{
                                targetGroupId + "",
                                item.getTimestamp() + ""
                        };
                        db.update("group_list_items", cv, whereClause, whereArgs);
                    }

                    db.setTransactionSuccessful();
                    Logger.log("DataBaseMethods","updateItemInGroupPosition end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }
    

    /**
     * Renames the folder row only; its placement and members are untouched.
     */
    public void updateGroupName(final long groupId,final String groupName){
    	Logger.log("DataBaseMethods","updatGroupName add");
        execute(new Runnable() {
            long targetGroupId = groupId;
            String realGroupName = groupName;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","updatGroupName run");
                SQLiteDatabase db = getDatabase();

                db.beginTransaction();
                try{
                    ContentValues cv = new ContentValues();
                    cv.put("group_name", realGroupName);

                    String whereClause = "_id=?";
                    String[] whereArgs = new String[] {
                            targetGroupId + ""
                    };
                    db.update("item_menu_groups", cv, whereClause, whereArgs);

                    db.setTransactionSuccessful();
                    Logger.log("DataBaseMethods","updatGroupName end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Deletes the single membership row matching group, item and type. The icon row and its
     * placements remain.
     */
    public void removeItemFromGroup(final long groupId,final long itemId,final String itemType){
        Logger.log("DataBaseMethods","removeItemFromGroup add");
        execute(new Runnable() {
            long targetGroupId = groupId;
            long targetItemId = itemId;
            String itemTypeString = itemType;

            @Override
            public void run() {
                Logger.log("DataBaseMethods", "removeItemFromGroup run");
                SQLiteDatabase db = getDatabase();

                db.beginTransaction();
                try {
                    String whereClause = "group_id=? AND item_id=? AND item_type=?";
                    String[] whereArgs = new String[]{
                            targetGroupId + "",
                            targetItemId + "",
                            itemTypeString
                    };
                    db.delete("group_list_items", whereClause, whereArgs);

                    db.setTransactionSuccessful();
                    Logger.log("DataBaseMethods","removeItemFromGroup end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Builds the folder's app icons in list_position order. Members of other types and icons whose
     * row is missing are skipped. The shift keeps every insert index within the list's current
     * size.
     */
    private ArrayList<ScaledItem> getItemsForGroup(Context context,long groupId){
    	Logger.log("DataBaseMethods","getItemsForGroup");
        ArrayList<ScaledItem> items = new ArrayList<ScaledItem>();
    	Cursor c = db.query(
                "group_list_items",
                new String[]{
                        "item_id",
                        "list_position",
                        "item_type"},"group_id=?",
                new String[]{groupId + ""}, null, null,
                "list_position ASC ", null);
        int shift = 0;
        if ((c!=null)&&(c.getCount()>0)&&(c.moveToFirst())){
            do{
                long itemId = c.getLong(c.getColumnIndex("item_id"));
                String itemType = c.getString(c.getColumnIndex("item_type"));
                int position = c.getInt(c.getColumnIndex("list_position"));
                
                if (itemType.equals("appicon")){
                	Cursor c1 = db.query(
                            "item_app_icon",
                            new String[]{
                                    "app_package_name"},"_id=?",
                            new String[]{itemId + ""}, null, null,
                            null, null);

                    if ((c1!=null)&&(c1.moveToFirst())){
                        // Skip gaps in the stored positions so the insert index stays within the list
                        if (position > (items.size()+ shift)){
                            // Positions 0, 3, 4: the first goes to index 0; at 3 the list size is
                            // 1, so shift becomes 2 and the item goes to index 1; at 4 the test 4
                            // > 2 + 2 fails, so it goes to index 2. Two rows both at position 0
                            // place the second one in front of the first.
                            shift = position-items.size();
                        }

                    	// Members get the fixed inner icon size from LauncherDefaults and a zero
                    	// origin, since a folder member has no placement of its own.
                    	AppItem item = new AppItem(context,itemId,0f,0f,LauncherDefaults.folderInsideIconWidth,LauncherDefaults.folderInsideIconHeight,c1.getString(c1.getColumnIndex("app_package_name")));
                    	items.add(position - shift,item);
                    }
                    if(c1!=null && !c1.isClosed()){
                    	c1.close();	
                    }					
				}				
			} while(c.moveToNext());
			if(!c.isClosed()){
				c.close();	
			}			
		}
		if(c!=null && !c.isClosed()){
			c.close();
		}
		return items;
	}

    /**
     * The destination argument is not part of the check; only the item_app_icon row is looked up.
     */
    private boolean appIconExists(long id, String destination) {
        return rowExists(id,"item_app_icon","_id");
    }

    /**
     * Requires both the item_app_icon row and an 'appicon' placement on this destination.
     */
    private boolean appIconPositionExists(long id, String destination){
        return hasPositionForItem(id, destination, "item_app_icon", "_id", "appicon");
    }

    /**
     * Requires both the item_menu_groups row and a 'folder' placement on this destination.
     */
    private boolean folderPositionExists(long id, String destination){
        return hasPositionForItem(id, destination, "item_menu_groups", "_id", "folder");
    }

    /**
     * Table and column names are joined into the SQL text and only the id is bound, so callers
     * pass fixed names from this class. The result is true when at least one row matches.
     */
    private boolean rowExists(long id, String table, String idColumn){
        boolean result = false;
        Cursor c = db.query(
                table,
                new String[]{
                        idColumn},
                idColumn + "=?",
                new String[]{id + ""}, null, null,
                null, null);
        if ((c != null) && (c.moveToFirst())) {
            result = true;
            if (!c.isClosed()) {
                c.close();
            }
        } else {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Checks the item's own row first and the placement only after it, so an orphaned placement
     * without an item row returns false.
     */
    private boolean hasPositionForItem(long id,String destination,String tableName,String idColumn,String type){
        if (rowExists(id,tableName,idColumn)){
            Cursor c = db.query(
                    "item_positions",
                    new String[]{
                            "_id"},
                    "item_id=? AND position_destination=? AND item_type=?",
                    new String[]{id + "", destination, type}, null, null,
                    null, null);

            if ((c != null) && (c.moveToFirst())){
                if (!c.isClosed()) {
                    c.close();
                }
                return true;
            } else if ((c != null && !c.isClosed())){
                c.close();
            }
        }
        return false;
    }

    /**
     * Upserts an app icon on the executor. An icon already placed on this destination has its
     * package name and placement rewritten; otherwise a new row is inserted and the callback gets
     * the new _id. For destination 'folder' no placement is ever written, so the existence test
     * always fails for 'folder' and every such call inserts a fresh row.
     */
    public void createAppIcon(final long appIconId,final float left,final float top, final float leftMod, final float topMod,
                        final float width, final float height,final int z, final String packageName,
                        final String destination, final IdCallback idCallback){
        Logger.log("DataBaseMethods","createAppIcon add");
        execute(new Runnable() {
            long targetAppIconId = appIconId;
            float itemLeft = left;
            float itemTop = top;
            float itemWidth = width;
            float itemHeight = height;
            float itemLeftMod = leftMod;
            float itemTopMod = topMod;
            int itemZ = z;
            String itemDestination = destination;
            IdCallback callback = idCallback;
            String itemPackageName = packageName;

            @Override
            public void run() {
                Logger.log("DataBaseMethods", "createAppIcon run");
                long id = -1;
                SQLiteDatabase db = getDatabase();
                if (appIconPositionExists(targetAppIconId, itemDestination)){
                    id = targetAppIconId;
                }

                if (id < 0) {
                    Logger.log("DataBaseMethods", "createAppIcon new");
                    db.beginTransaction();
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("app_package_name", itemPackageName);

                        id = db.insert("item_app_icon", null, cv);
                        // Folder members have no placement of their own; their order lives in
                        // group_list_items instead.
                        if (!itemDestination.equals("folder")) {
                            saveItemPosition(id, "appicon", itemDestination, itemLeft, itemTop, itemLeftMod, itemTopMod,
                                    itemWidth, itemHeight, itemZ);
                        }

                        db.setTransactionSuccessful();
                        if (callback != null) {
                            callback.onIdAvailable(id);
                        }
                        Logger.log("DataBaseMethods", "createAppIcon end");
                    } finally {
                        db.endTransaction();
                    }
                } else {
                    Logger.log("DataBaseMethods", "createAppIcon update");
                    db.beginTransaction();
                    try{
                        ContentValues cv = new ContentValues();
                        cv.put("app_package_name",itemPackageName);

                        String whereClause = "_id=?";
                        String[] whereArgs = new String[] {
                                id + ""
                        };
                        db.update("item_app_icon", cv, whereClause, whereArgs);
                        if (!itemDestination.equals("folder")) {
                            saveItemPosition(id, "appicon", itemDestination, itemLeft, itemTop, itemLeftMod, itemTopMod,
                                    itemWidth, itemHeight, itemZ);
                        }
                        db.setTransactionSuccessful();
                        if (callback != null) {
                            callback.onIdAvailable(id);
                        }
                        Logger.log("DataBaseMethods", "createAppIcon end");
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        });
    }

    /**
     * Removes the icon's placement on one destination and, in a second transaction, deletes the
     * item_app_icon row when no placement with that item_id remains. As in removeLink, the
     * remaining-use check ignores item_type.
     */
    public void removeAppIcon(final AppItem icon,final String destination){
        Logger.log("DataBaseMethods","removeAppIcon add");
        execute(new Runnable() {
            ScaledItem item = icon;
            String receivedDestination = destination;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","removeAppIcon run");
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try {
                    String whereClause = "item_id=? AND position_destination=? AND item_type=?";
                    String[] whereArgs = new String[]{
                            item.getTimestamp() + "",
                            receivedDestination,
                            "appicon"
                    };

                    db.delete(
                            "item_positions",
                            whereClause,
                            whereArgs);
                    // Committed first so that the placement removal persists on its own,
                    // independent of the row check that follows.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();

                    Cursor c = db.query(
                            "item_positions",
                            new String[]{
                                    "position_x",
                                    "position_y",
                                    "position_width",
                                    "position_height"},
                            "item_id=?",
                            new String[]{item.getTimestamp() + ""}, null, null,
                            null, null);

                    if ((c == null) || (c.getCount() == 0)) {
                        whereClause = "_id=?";
                        whereArgs = new String[]{
                                item.getTimestamp() + ""
                        };

                        db.delete(
                                "item_app_icon",
                                whereClause,
                                whereArgs);
                    }

                    if (c != null && !c.isClosed()) {
                        c.close();
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                Logger.log("DataBaseMethods","removeAppIcon end");
            }
        });
    }

    /**
     * Same two-transaction pattern as removeAppIcon, for item_widget rows. The widget id bound on
     * the host is not touched here.
     */
    public void removeWidget(final WidgetItem2 widget,final String destination){
        Logger.log("DataBaseMethods","removeWidget add");
        execute(new Runnable() {
            ScaledItem item = widget;
            String receivedDestination = destination;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","removeWidget run");
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try {
                    //Убрать виджет с позиции
                    String whereClause = "item_id=? AND position_destination=? AND item_type=?";
                    String[] whereArgs = new String[]{
                            widget.getTimestamp() + "",
                            receivedDestination,
                            "widget"
                    };

                    db.delete(
                            "item_positions",
                            whereClause,
                            whereArgs);

                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();

                    //Если больше нигде не используется, убрать его из базы
                    Cursor c = db.query(
                            "item_positions",
                            new String[]{
                                    "position_x",
                                    "position_y",
                                    "position_width",
                                    "position_height"},
                            "item_id=?",
                            new String[]{item.getTimestamp() + ""}, null, null,
                            null, null);

                    if ((c == null) || (c.getCount() == 0)) {
                        whereClause = "_id=?";
                        whereArgs = new String[]{
                                widget.getTimestamp() + ""
                        };

                        db.delete(
                                "item_widget",
                                whereClause,
                                whereArgs);
                    }

                    if (c != null && !c.isClosed()) {
                        c.close();
                    }

                    db.setTransactionSuccessful();
                    Logger.log("DataBaseMethods","removeWidget end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Matches the widget by its host widget_id. A known widget gets its provider info rewritten,
     * and its placement is handed to setItemPosition, which queues a separate job that writes
     * after this transaction and skips zero width or height. A new widget is inserted, its _id is
     * read back, and its placement is saved inside this transaction. The callback always receives
     * the row _id.
     */
    public void createOrUpdateWidget(final int recievedWidgetId,final float left,final float top, final float leftMod, final float topMod,
    		final float width, final float height,final int z,
    		final AppWidgetProviderInfo recievedWidgetProvider,
    		final String destination,
    		final IdCallback idCallback){
    	Logger.log("DataBaseMethods","createUpdateWidget add");
        execute(new Runnable() {
            int widgetId = recievedWidgetId;
            float itemLeft = left;
            float itemTop = top;
            float itemWidth = width;
            float itemHeight = height;
            float itemLeftMod = leftMod;
            float itemTopMod = topMod;
            int itemZ = z;
            String itemDestination = destination;
            IdCallback callback = idCallback;
            AppWidgetProviderInfo widgetProvider = recievedWidgetProvider;
            @Override
            public void run() {
                Logger.log("DataBaseMethods","createUpdateWidget run");
                long id;
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("widget_id", widgetId);
                    cv.put("widget_info", ParcelUtils.marshall(widgetProvider));

                    Cursor c = db.query(
                            "item_widget",
                            new String[]{"_id", "widget_id"},
                            "widget_id=?",
                            new String[]{widgetId + ""}, null, null,
                            null, null);
                    if ((c != null) && (c.getCount() > 0)) {
                        c.moveToFirst();
                        //Если widgetId известен, обновить информацию о виджете
                        db.update("item_widget", cv, "widget_id=?", new String[]{widgetId + ""});
                        // The _id is read after the update; the update does not change _id, so the
                        // cursor opened before it still holds the right value.
                        id = c.getLong(c.getColumnIndex("_id"));
                        c.close();

                        setItemPosition(id, itemDestination, "widget", itemLeft, itemTop, itemLeftMod, itemTopMod,
                                itemWidth, itemHeight, itemZ, null);
                    } else {
                        //если виджет новый
                        id = db.insert("item_widget", null, cv);
                        if (c != null) {
                            c.close();
                        }
                        c = db.query(
                                "item_widget",
                                new String[]{"_id", "widget_id"},
                                "widget_id=?",
                                new String[]{widgetId + ""}, null, null,
                                null, null);
                        // The freshly inserted row is looked up again by widget_id; a null cursor
                        // leaves the id at -1.
                        if ((c != null) && (!c.isClosed())) {
                            c.moveToFirst();
                            id = c.getLong(c.getColumnIndex("_id"));

                            c.close();
                        } else {
                            id = -1;
                        }

                        saveItemPosition(id, "widget", itemDestination, itemLeft, itemTop, itemLeftMod, itemTopMod,
                                itemWidth, itemHeight, itemZ);
                    }
                    db.setTransactionSuccessful();
                    if (callback != null) {
                        callback.onIdAvailable(id);
                    }
                    Logger.log("DataBaseMethods","createUpdateWidget end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }
    /**
     * Moves a stored widget from one host id to another, for example after rebinding. Rows keep
     * their _id, so placements keyed by _id stay valid.
     */
    public void changeWidgetId(final int oldWidgetId,final int newWidgetId){
    	Logger.log("DataBaseMethods","changeWidgetId add");
        execute(new Runnable() {
            int id1 = oldWidgetId;
            int id2 = newWidgetId;
            @Override
            public void run() {
            	Logger.log("DataBaseMethods","changeWidgetId run");
                SQLiteDatabase db = getDatabase();
                db.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("widget_id", id2);
                    db.update("item_widget", cv, "widget_id=?", new String[]{id1 + ""});
                    db.setTransactionSuccessful();
                    Logger.log("DataBaseMethods","changeWidgetId end");
                } finally {
                    db.endTransaction();
                }
            }
        });
    }


    /**
     * Synchronous delete through the db field; a null destination does nothing. removeGroup calls
     * it inside its own transaction.
     */
    public void removeItemPosition(long id, String type, String destination) {
        if (destination == null) return;

        String whereClause = "item_id=? AND item_type=? AND position_destination=?";
        String[] whereArgumensts = new String[]{
                id + "",
                type,
                destination
        };
    	db.delete("item_positions", whereClause, whereArgumensts);
    }

    /**
     * Upserts one placement keyed by item_id, item_type and destination through the db field, so
     * it joins any transaction the caller has open. With widthRatio 2, a left of 300 is stored as
     * 150 and getAllItems multiplies it back to 300; the _mod scale factors are stored unchanged.
     */
    private void saveItemPosition(long id, String type, String destination, float left, float top, float leftMod, float topMod,
    		                 float width, float height, int z){
    	Logger.log("DataBaseMethods","createItemPosition");
    	ContentValues cv = new ContentValues();

        cv.put("item_id",id);
        cv.put("item_type", type);
        cv.put("position_destination",destination);
        cv.put("position_x",left/LauncherDefaults.widthRatio);
        cv.put("position_y",top/LauncherDefaults.heightRatio);
        cv.put("position_x_mod",leftMod);
        cv.put("position_y_mod",topMod);
        cv.put("position_width",width/LauncherDefaults.widthRatio);
        cv.put("position_height",height/LauncherDefaults.heightRatio);
        cv.put("position_z",z);

        Cursor c = db.query(
				"item_positions",
				new String[]{
						"item_id",
						"item_type",
						"position_destination"},
				"item_id=? AND item_type=? AND position_destination=?",
				new String[]{id+"",type,destination}, null, null,
				null, null);
		if((c!=null)&&(c.getCount()>0)){
			c.moveToFirst();
            String whereClause = "item_id=? AND item_type=? AND position_destination=?";
            String[] whereArgs = new String[]{
                    id+"",
                    type,
                    destination
                };
            db.update("item_positions", cv, whereClause, whereArgs);
			if(!c.isClosed()){
				c.close();
			}			
			c.close();
		} else {
			db.insert("item_positions", null, cv);
			if (c != null) {
				c.close();
			}
		}
    }

    /**
     * Called after setItemPosition's job has committed, on the executor thread.
     */
    public interface TaskCallback{
        void onDone();
    }

    //Save and restore
    public void setItemPosition(final long itemId,
                                final String destination,
                                final String itemType,
                                final float left,
                                final float top,
                                final float leftMod,
                                final float topMod,
                                final float width,
                                final float height,
                                final int z,
                                final TaskCallback callback){
        // A zero width or height queues nothing and never calls the callback. Unlike
        // saveItemPosition, the update matches only item_id and item_type, so it moves every
        // matching placement row to this destination; an insert happens only when no row for the
        // pair exists.
        if ((height != 0f) && (width != 0f)){
            Logger.log("DataBaseMethods","setItemPosition add");
            execute(new Runnable() {
                long id = itemId;
                String position = destination;
                String type = itemType;
                float left1 = left;
                float top1 = top;
                float left2 = leftMod;
                float top2 = topMod;
                float width1 = width;
                float height1= height;
                int z1 = z;
                TaskCallback taskCallback = callback;
                @Override
                public void run() {
                    Logger.log("DataBaseMethods","setItemPosition run");
                    ContentValues cv = new ContentValues();
                    cv.put("position_x",left1/LauncherDefaults.widthRatio);
                    cv.put("position_y",top1/LauncherDefaults.heightRatio);
                    cv.put("position_x_mod",left2);
                    cv.put("position_y_mod",top2);
                    cv.put("position_width",width1/LauncherDefaults.widthRatio);
                    cv.put("position_height",height1/LauncherDefaults.heightRatio);
                    cv.put("position_z",z1);
                    cv.put("position_destination",position);

                    String whereClause = "item_id=? AND item_type=?";


                    db.beginTransaction();
                    try {
                        // If item does not exist
                        if (db.update("item_positions", cv, whereClause , new String[] {id+"",type+"" }) == 0) {
                            // item_type and item_id are added only for the insert, because the
                            // update matched on them and does not need to rewrite them.
                            cv.put("item_type", type);
                            cv.put("item_id", id);

                            db.insert("item_positions", null, cv);
                        }

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    if (taskCallback != null) {
                        taskCallback.onDone();
                    }

                    Logger.log("DataBaseMethods","setItemPosition end");
                }
            });
        }
    }

    /**
     * The map is keyed by position_z, the stacking order of each item on the surface.
     */
    public interface ItemsLoadedListener{
        void onItemsLoaded(HashMap<Integer,ScaledItem> items);
    }

    /**
     * Runs synchronously: it reads every placement on the destination and builds a widget, app
     * icon, link or folder item for each one. Items are keyed by z, so two placements with the
     * same z leave only the one read last. The listener is called on this thread.
     */
    public void getAllItems(Context context,String destination,ItemsLoadedListener listener){
        Logger.log("DataBaseMethods","getAllItems run");
        HashMap<Integer,ScaledItem> itemsList = new HashMap<Integer,ScaledItem>();

        Cursor c;

            c = db.query(
                    "item_positions",
                    new String[]{
                            "item_id",
                            "item_type",
                            "position_x",
                            "position_y",
                            "position_x_mod",
                            "position_y_mod",
                            "position_width",
                            "position_height",
                            "position_z"},
                    "position_destination=?",
                    new String[]{destination + ""}, null, null,
                    null, null);
        ArrayList<WidgetItem2> widgetItems = new ArrayList<>();


    	// Rows whose item row is missing, or whose type matches no branch, add nothing to the map.
    	if((c!=null)&&(c.getCount()>0)){
            c.moveToFirst();
        	do{
        		long id = c.getLong(c.getColumnIndex("item_id"));
        		String type = c.getString(c.getColumnIndex("item_type"));
        		float positionX = c.getFloat(c.getColumnIndex("position_x"))*LauncherDefaults.widthRatio;
                float positionY = c.getFloat(c.getColumnIndex("position_y"))*LauncherDefaults.heightRatio;
        		float positionXScale = c.getFloat(c.getColumnIndex("position_x_mod"));
        		float positionYScale = c.getFloat(c.getColumnIndex("position_y_mod"));
        		float positionWidth = c.getFloat(c.getColumnIndex("position_width"))*LauncherDefaults.widthRatio;
        		float positionHeight = c.getFloat(c.getColumnIndex("position_height"))*LauncherDefaults.heightRatio;
        		int positionZ = c.getInt(c.getColumnIndex("position_z"));    		
    		
        		if (type != null){				
        			if(type.equals("widget")){
                        Cursor c1 = db.query(
                    			"item_widget",
                    			new String[]{
                    					"widget_info",
                                        "widget_id"},"_id=?",
                    			new String[]{id + ""}, null, null,
                    			null, null);
        				
        				if((c1!=null)&&(c1.moveToFirst())){
                            int widgetId = c1.getInt(c1.getColumnIndex("widget_id"));
                            // Live provider info from the widget host is preferred; the stored
                            // blob is decoded only when the host returns null. An OutOfMemoryError
                            // during decoding leaves the info null, and the widget is still
                            // created without a provider.
                            AppWidgetProviderInfo widgetInfo = WidgetHostHolder.getInstance().getWidgetInfo(widgetId,null);
                            boolean fromBlob = false;
                            if(widgetInfo == null){
                                try {
                                    widgetInfo = ParcelUtils.unmarshall(c1.getBlob(c1.getColumnIndex("widget_info")), AppWidgetProviderInfo.CREATOR);
                                    fromBlob = true;
                                } catch (OutOfMemoryError e){
                                    e.printStackTrace();
                                }
                            }
                            WidgetItem2 widget = new WidgetItem2(context, id, positionX, positionY, positionWidth, positionHeight, widgetId, widgetInfo);
                            itemsList.put(positionZ, widget);
                            if (widgetInfo != null) {
                                widget.setProvider(widgetInfo.provider);
                            }

                            // A widget restored from the blob whose provider the host cannot
                            // resolve by id and provider is queued for rebinding; if the host does
                            // resolve it, that fresh info replaces the blob copy.
                            if (fromBlob && widgetInfo != null) {
                                AppWidgetProviderInfo providerInfo = WidgetHostHolder.getInstance().getWidgetInfo(widgetId, widgetInfo.provider);

                                if (providerInfo == null) {
                                    widgetItems.add(widget);
                                } else {
                                    widget.setProviderInfo(providerInfo);
                                }
                            }
                        }
                        if(c1!=null && !c1.isClosed()){
                            c1.close();
                        }
        			} else if (type.equals("appicon")) {
                        Cursor c1 = db.query(
								"item_app_icon",
								new String[]{
										"app_package_name"},"_id=?",
								new String[]{id + ""}, null, null,
								null, null);
                        if((c1!=null)&&(c1.moveToFirst())){
                    		AppItem item = new AppItem(context,id,positionX,positionY,positionWidth,positionHeight,c1.getString(c1.getColumnIndex("app_package_name")));
                            itemsList.put(positionZ, item);	
                        }
                        if(c1!=null && !c1.isClosed()){
                    		c1.close();	
                    	}						
					}  else if (type.equals("link")){
						Cursor c1 = db.query(
								"item_link",
                                new String[]{
                                        "link_intent",
                                        "link_name",
                                        "link_icon"},"_id=?",
								new String[]{id + ""}, null, null,
								null, null);
                        if((c1!=null)&&(c1.moveToFirst())){
							// The stored Intent is rebuilt first; name and icon path are then
							// applied with it before layout.
							Intent realIntent = ParcelUtils.unmarshall(c1.getBlob(c1.getColumnIndex("link_intent")), Intent.CREATOR);
                            ShortcutItem item = new ShortcutItem(context,id,positionX,positionY,positionWidth,positionHeight,null);
                            item.applyCustomIcon(realIntent,c1.getString(c1.getColumnIndex("link_name")),c1.getString(c1.getColumnIndex("link_icon")));
                            item.applyLayout();
                            itemsList.put(positionZ, item);
                        }
                        if(c1!=null && !c1.isClosed()){
							c1.close();	
						}						
					} else if (type.equals("folder")){
						Cursor c1 = db.query(
								"item_menu_groups",
								new String[]{
										"_id",
										"group_name",
										"group_order",
										"group_type"},
							"_id=?",
							new String[]{id + ""},
							null, null, null, null);
                        if((c1!=null)&&(c1.moveToFirst())){
							long groupId = c1.getLong(c1.getColumnIndex("_id"));
                            // Folder contents come from getItemsForGroup with the caller's
                            // context, in list_position order.
                            FolderItem folderItem = new FolderItem(context,groupId,positionX,positionY,positionWidth,positionHeight,c1.getString(c1.getColumnIndex("group_name")),getItemsForGroup(context, groupId));
							itemsList.put(positionZ, folderItem);
						}						
						if(c1!=null && !c1.isClosed()){
							c1.close();	
						}						
					}			
					
					// The scale is applied to whatever item currently sits at this z. If this row
					// produced no item, an item added earlier with the same z receives these scale
					// values.
					if (itemsList.containsKey(positionZ) && (itemsList.get(positionZ) != null)) {
						itemsList.get(positionZ).setScaleX(positionXScale);
						itemsList.get(positionZ).setScaleY(positionYScale);
					}
				}
			}while(c.moveToNext());
			if(!c.isClosed()){
				c.close();	
			}			
		}		
		if(c!=null && !c.isClosed()){
			c.close();
		}			
						
        // The listener is called before any widget rebinding is scheduled, so it receives the
        // widgets as they were first built.
        if (listener != null) {
            listener.onItemsLoaded(itemsList);
        }

        // Rebinding is posted to the main looper with a 2000 ms delay, so it runs later on the
        // main thread rather than inside this load.
        if (widgetItems.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WidgetHostHolder.getInstance().rebindWidgets(widgetItems);
                }
            },2000);
        }

        Logger.log("DataBaseMethods","getAllItems end");
	}

    /**
     * Queues getAllItems, so the listener runs on the executor thread after all writes queued
     * before it have finished.
     */
    public void getAllItemsAsync(final Context context,final String destination,final ItemsLoadedListener listener){
        Logger.log("DataBaseMethods","getAllItems add");
        execute(new Runnable() {
            String position = destination;
            ItemsLoadedListener itemsLoadedListener = listener;
            Context receivedContext = context;
            @Override
            public void run() {
                getAllItems(receivedContext,position,itemsLoadedListener);
            }
        });
    }

}

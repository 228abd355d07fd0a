/*
 * Shows and edits the preset held at one slot index of a block-holding item field. It inflates its
 * layout, wires its buttons and two seek bars, and sends saves, renames, removals, imports and
 * exports through DatabaseHelper. Handlers read the current preset from editField via
 * getPresetAt(editFieldIndex), so setEditField and setActivity must be called before the buttons
 * are used. The edited state lives in presetEdited; setPresetEdited stores it and refreshes button
 * labels and enabled states. Database writes hand their generated ids back to the TablePreset
 * through callbacks, and UI follow-ups are posted to the main thread.
 */
package com.belnevo.launcher.itemfield.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.launcher.FileBrowserDialog;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.StoragePermissions;
import com.belnevo.launcher.itemfield.BlockHoldingItemField;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.itemfield.editor.preset.PresetDialogManager;
import com.belnevo.launcher.prefs.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;

/**
 * Holds no preset of its own; each handler looks up the preset at editFieldIndex when it runs, so
 * calling setEditField with another index retargets all of them.
 */
public class PresetEditor extends RelativeLayout {
    TextView freeGridLabel;
    TextView iconModLabel;
    /**
     * Progress 0 stands for a free-grid value of 1; getFreeGrid and the listener both add one.
     */
    AppCompatSeekBar freeGridSeekBar;

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Its range is 0..60 once setIconMod has run, centred on 30, so progress minus 30 is the icon
     * offset in dp.
     */
    AppCompatSeekBar iconModSeekBar;
    Button addBlockButton;

    public void setFieldEditor(ItemFieldEditor fieldEditor) {
        this.fieldEditor = fieldEditor;
    }

    /**
     * Used only by the reset button, to leave the editor when nothing is edited; it may stay null,
     * and then that click does nothing.
     */
    private ItemFieldEditor fieldEditor;
    /**
     * Receives the icon offset in pixels, converted from the seek bar's dp offset when the user
     * releases the thumb.
     */
    public interface IconModListener {
        void onIconModChanged(int iconMod);
    }
     /**
      * Receives the seek bar progress plus one, so reported values start at 1.
      */
     public interface FreeGridListener {
        void onFreeGridChanged(int freeGrid);
    }
    /**
     * Fired from markEdited, which the add-block button calls.
     */
    public interface BlockAddListener {
        void onAddBlock();
    }

    public void setOnPresetEdited(PresetEditedListener presetEditedListener) {
        this.presetEditedListener = presetEditedListener;
    }

    IconModListener iconModListener;
    FreeGridListener freeGridListener;
    BlockAddListener blockAddListener;

    public void setIconModChanged(IconModListener iconModChanged) {
        this.iconModListener = iconModChanged;
    }

    public void setFreeGridChanged(FreeGridListener freeGridChanged) {
        this.freeGridListener = freeGridChanged;
    }

    public void setBlockAddRequested(BlockAddListener blockAddRequested) {
        this.blockAddListener = blockAddRequested;
    }

    /**
     * Every constructor ends in initViews, so the child views exist once construction returns,
     * while editField is still unset.
     */
    public PresetEditor(Context context) {
        super(context);
        initViews(context);
    }

    public PresetEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public PresetEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    /**
     * RelativeLayout has this four-argument constructor only from API 21 on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PresetEditor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initViews(context);
    }

    /**
     * The block-add listener is told first, then the preset is marked edited. The edited listener
     * hears true twice: once here and once again inside setPresetEdited.
     */
    public void markEdited() {
        if (blockAddListener != null)
            blockAddListener.onAddBlock();
        if (presetEditedListener != null)
            presetEditedListener.onEditedChanged(true);
        setPresetEdited(true);
    }
    /**
     * Decides what the reset button does: reload the stored preset when true, go back when false.
     */
    private boolean presetEdited = false;

    /**
     * Stores the flag and recomputes the labels and enabled states from the preset at
     * editFieldIndex. Calling it again with the current value does nothing but refresh the labels,
     * as the rename path of saveAsPreset does.
     */
    public void setPresetEdited(boolean edited) {
        this.presetEdited = edited;
        if (presetEditedListener != null)
            presetEditedListener.onEditedChanged(edited);
        // The preset stays null until setEditField has run, which disables both save buttons and
        // shows the blank label.
        TablePreset preset = null;
        if (editField != null)
            preset = ((BlockHoldingItemField)editField).getPresetAt(editFieldIndex);
        if (resetButton != null) {
            if (edited)
                resetButton.setText(ResourceHelper.getStringId("button_editor_back_cancel"));
            else
                resetButton.setText(ResourceHelper.getStringId("button_editor_back_back"));
        }
        // Save needs both blocks and an edit; for example, an edited preset with zero blocks still
        // has Save disabled.
        if (savePresetButton != null) {
            if (preset == null || preset.getBlocks() == null || preset.getBlocks().size() == 0)
                savePresetButton.setEnabled(false);
            else
                savePresetButton.setEnabled(edited);
        }
        if(presetSelectButton != null) {
            // A null or empty name shows the blank label. Otherwise an asterisk after the name
            // marks unsaved changes, so a preset named Home shows Home* while edited.
            if (preset == null || preset.getPresetName() == null || preset.getPresetName().length() <= 0) {
                this.presetSelectButton.setText(ResourceHelper.getStringId("button_editor_preset_blank"));
            } else {
                this.presetSelectButton.setText(preset.getPresetName() + (edited ? "*" : ""));
            }
        }
        // Save-as depends only on the preset having blocks, not on the edited flag.
        if (saveAsPresetButton != null) {
            if (preset == null || preset.getBlocks() == null || preset.getBlocks().size() == 0)
                saveAsPresetButton.setEnabled(false);
            else
                saveAsPresetButton.setEnabled(true);
        }
    }
    private TextView panelNameLabel;
    /**
     * Cast to BlockHoldingItemField wherever presets are read, so the field passed to setEditField
     * must be of that type.
     */
    private ItemField editField;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns the ItemField object itself.
     */
    public ItemField getEditFieldName() {
        return editField;
    }
    private MainActivity activity;
    private PresetEditedListener presetEditedListener;
    public interface PresetEditedListener {
         void onEditedChanged(boolean edited);
    }

    /**
     * The panel label is filled here because initViews runs before any field is set. The field's
     * name is read whenever the label exists, so editField must be non-null.
     */
    public void setEditField(ItemField editField, int editFieldIndex) {
        this.editField = editField;
        if (panelNameLabel != null) {
            this.panelNameLabel.setText(DatabaseHelper.getInstance(getContext()).getHumanName(getContext(), editField.getFieldName()));
        }
        this.editFieldIndex = editFieldIndex;
    }

    /**
     * Slot index of the edited preset within the field; applyPreset also multiplies it by the view
     * width to place a preset.
     */
    private int editFieldIndex;
    private Button importPresetButton;
    private Button exportPresetButton;

    /**
     * Overwrites the stored preset. It loads the stored copy by item id, deletes stored blocks
     * that the edited version no longer has, then updates or inserts the preset and syncs the
     * field. schedulePendingSave at the end is called right after the load is requested, not from
     * within the callback.
     */
    public void savePreset(final TablePreset preset) {
        DatabaseHelper.getInstance(getContext()).loadTablePresetsAsync(editField.getFieldName(), false, new DatabaseHelper.PresetsLoadedListener() {
            @Override
            public void onPresetsLoaded(ArrayList<TablePreset> presets) {
                // Only the first loaded preset is compared. A null or empty result skips the
                // pruning and goes straight to the write.
                if (presets != null && presets.size() >= 1) {
                    // Blocks stored in the database that are no longer part of the preset are removed.
                    boolean blockFound = false;
                    for (BlockItem block : presets.get(0).getBlocks()) {
                        blockFound = false;
                        for (BlockItem itemBlock : preset.getBlocks()) {
                            // Blocks are matched by their lastUpdate value. For example, a stored
                            // block with lastUpdate 17 is deleted unless some block in the edited
                            // preset also has 17.
                            if (itemBlock.getLastUpdate() == block.getLastUpdate()) {
                                blockFound = true;
                                break;
                            }
                        }
                        if (!blockFound) {
                            DatabaseHelper.getInstance(getContext()).removeTablePresetBlock(block);
                        }
                    }
                }
                // An item id above zero means the preset already has a row and is updated. Zero or
                // below means it is inserted, and the callback writes the new item and group ids
                // back and passes the returned block lastUpdate values to restoreBlockIds.
                if (preset.getItemId() > 0)
                    DatabaseHelper.getInstance(getContext()).updateTablePreset(editField.getFieldName(), preset);
                else
                    DatabaseHelper.getInstance(getContext()).saveTablePreset(editField.getFieldName(), preset, new DatabaseHelper.TablePresetSavedListener() {
                        @Override
                        public void onTablePresetSaved(long presetId, long presetGroupId, ArrayList<Long> blockLastUpdates) {
                                    preset.setItemId(presetId);
                            preset.setItemGroupId(presetGroupId);
                            preset.restoreBlockIds(blockLastUpdates);
                        }
                    });
                ((BlockHoldingItemField) editField).syncPreset(preset);
            }
        }, preset.getItemId());
                ((BlockHoldingItemField) editField).schedulePendingSave();
    }

    /**
     * Saves the preset as a new named entry. If it already belongs to a group, that group is
     * handled first. When it is the last preset in the group, a fresh TablePreset built from the
     * same blocks with -1, -1 goes to updateTablePreset. Otherwise updateOrRemoveTablePreset runs
     * with true.
     */
    public void saveNamedPreset(TablePreset preset, String fieldName, String presetName) {
        if (preset.getItemGroupId() > 0) {
            if (DatabaseHelper.getInstance(getContext()).isLastPresetInGroup(preset.getItemGroupId())) {
                TablePreset fakeOldPreset = new TablePreset(preset.getBlocks(), -1, -1);
                DatabaseHelper.getInstance(getContext()).updateTablePreset(fieldName, fakeOldPreset);
            } else {
                DatabaseHelper.getInstance(getContext()).updateOrRemoveTablePreset(fieldName, preset, true);
            }
        }
        // Both ids are cleared to -1 before the insert, so the preset no longer points at the old
        // row or group; the callback fills in the new ones.
        preset.setPresetName(presetName);
        preset.setItemId(-1);
        preset.setItemGroupId(-1);
        DatabaseHelper.getInstance(getContext()).saveTablePreset(fieldName, preset, new DatabaseHelper.TablePresetSavedListener() {
            @Override
            public void onTablePresetSaved(long presetId, long presetGroupId, ArrayList<Long> blockLastUpdates) {
                preset.setItemId(presetId);
                preset.setItemGroupId(presetGroupId);
                preset.restoreBlockIds(blockLastUpdates);
            }
        });
                    ((BlockHoldingItemField) editField).schedulePendingSave();
    }

    /**
     * Renames in memory, then in the database by group id when the item id is zero or more, then
     * on the field. A preset with id -1 is renamed only in memory and on the field; its blocks are
     * not saved here.
     */
    public void renamePreset(TablePreset preset, String presetName) {
        preset.setPresetName(presetName);
        if (preset.getItemId() >= 0)
            DatabaseHelper.getInstance(getContext()).updateTablePresetName(preset.getItemGroupId(), preset.getPresetName());
        ((BlockHoldingItemField) editField).syncPresetName(preset);
    }
    private Button saveAsPresetButton;
    private Button savePresetButton;
    private Button presetSelectButton;

    /**
     * Reloads the preset at editFieldIndex from the database, dropping unsaved edits. Pass -1 to
     * keep the preset's current id, or a stored id to point the slot at that row first.
     */
    public void loadPreset(long itemId) {
        if (editField != null) {
            ((BlockHoldingItemField) editField).ensurePreset(editFieldIndex);
            final TablePreset preset = ((BlockHoldingItemField) editField).getPresetAt(editFieldIndex);
            if (preset != null) {
                if (itemId >= 0) {
                    preset.setItemId(itemId);
                }
                // Only ids above zero are loaded. Zero or below removes the preset from the field
                // instead.
                if (preset.getItemId() > 0) {
                    // Load blocks
                    DatabaseHelper.getInstance(getContext()).loadTablePresetsAsync(editField.getFieldName(), false, new DatabaseHelper.PresetsLoadedListener() {
                        @Override
                        public void onPresetsLoaded(ArrayList<TablePreset> presets) {
                            // The result is applied on the main thread through the activity, so
                            // setActivity must have been called.
                            activity.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // Update preset if existing in database.
                                    if (presets != null && presets.size() > 0) {
                                        // Blocks, icon offset, position and name are copied into
                                        // the existing object rather than replacing it, so the
                                        // field keeps the same reference.
                                        preset.setBlocks(presets.get(0).getBlocks());
                                        preset.setPresetMod(presets.get(0).getPresetMod());
                                        preset.setPresetTop(presets.get(0).getPresetTop());
                                        preset.setPresetLeft(presets.get(0).getPresetLeft());
                                        preset.setPresetName(presets.get(0).getPresetName());
                                    }
                                    if (presetEditedListener != null)
                                        presetEditedListener.onEditedChanged(false);
                                    setPresetEdited(false);
                                    editField.invalidate();
                                    // After the reload the icon seek bar is set from the field's
                                    // icon offset, which is in pixels.
                                    setIconMod(((BlockHoldingItemField) editField).getPresetIconMod());
                                }
                            });
                        }
                    }, preset.getItemId());
                } else {
                    ((BlockHoldingItemField) editField).removePreset(preset.getItemId());
                    editField.invalidate();
                }
                ((BlockHoldingItemField) editField).reloadPendingItems();
            }
        }
    }

    /**
     * Inflates the layout into this view and looks up child views by name through ResourceHelper.
     * It runs from each constructor.
     */
    private void initViews(final Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ResourceHelper.getLayoutId("preset_editor"), this);

        panelNameLabel = (TextView) findViewById(ResourceHelper.getViewId("tvPanelName"));
        // editField has not been set yet when this runs from a constructor; setEditField fills the
        // label later.
        if (editField != null)
            panelNameLabel.setText(DatabaseHelper.getInstance(context).getHumanName(context, editField.getFieldName()));
        removePresetButton = (Button) findViewById(ResourceHelper.getViewId("btRemPreset"));
        // The remove and save-as buttons start invisible, though their click handlers are still
        // attached below.
        removePresetButton.setVisibility(View.INVISIBLE);
        resetButton = (Button) findViewById(ResourceHelper.getViewId("btResetPreset"));
        presetSelectButton = (Button) findViewById (ResourceHelper.getViewId("btPresetSelect"));
        savePresetButton = (Button) findViewById(ResourceHelper.getViewId("btSavePreset"));
        saveAsPresetButton = (Button) findViewById(ResourceHelper.getViewId("btSaveAsPreset"));
        saveAsPresetButton.setVisibility(View.INVISIBLE);
        importPresetButton = (Button) findViewById(ResourceHelper.getViewId("btImpPreset"));
        exportPresetButton = (Button) findViewById(ResourceHelper.getViewId("btExpPreset"));
        // Exports the current preset as XML, using the field's width and its height clipped to the
        // screen area above the navigation bar.
        exportPresetButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                TablePreset preset = ((BlockHoldingItemField)editField).getPresetAt(editFieldIndex);
                 int fieldHeight;
                try {
                    fieldHeight = editField.getViewHeight();
                    // Clip the exported height to the area above the navigation bar.
                    if (editField.getViewY()+fieldHeight > LauncherDefaults.screenHeight-LauncherDefaults.navBarHeight) {
                        fieldHeight -= ((editField.getViewY()+fieldHeight)-(LauncherDefaults.screenHeight-LauncherDefaults.navBarHeight));
                    }
                    preset.exportPresetXml(activity, editField.getViewWidth(), fieldHeight);
                } catch (TransformerException e) {
                    Logger.logError(e);
                }
            }
        });
        importPresetButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file browser opens only when storage permission is already granted;
                // otherwise the click does nothing here.
                if (StoragePermissions.getInstance(activity).checkStoragePermission()) {
                    FileBrowserDialog fbd = new FileBrowserDialog(activity);
                    fbd.setExtensionFilter("mlp").setListener(new FileBrowserDialog.OnFileChosenListener() {
                        @Override
                        public void onFileChosen(File file) {
                            // An empty preset receives the file's contents. The height is clipped
                            // exactly as for export, so both use the same area.
                            final TablePreset preset = new TablePreset(null, 0, 0);
                            int fieldHeight = editField.getViewHeight();
                            if (editField.getViewY() + fieldHeight > LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight) {
                                fieldHeight -= ((editField.getViewY() + fieldHeight) - (LauncherDefaults.screenHeight - LauncherDefaults.navBarHeight));
                            }
                            if (preset.importPresetXml(activity, file.getAbsolutePath(), editField.getViewWidth(), fieldHeight)) {
                                final String presetName = preset.getPresetName();
                                // Any result other than -2 takes the overwrite branch and is
                                // passed as the id to load; -2 takes the insert branch below.
                                int existingPresetId = DatabaseHelper.getInstance(getContext()).findPresetId(editField.getFieldName(), presetName);
                                if (existingPresetId != -2) {
                                    // Overwrite: the stored preset's ids are copied onto the
                                    // imported one. The group's old block rows are then deleted,
                                    // and the row is updated with the imported content.
                                    DatabaseHelper.getInstance(getContext()).loadTablePresetsAsync(editField.getFieldName(), true, new DatabaseHelper.PresetsLoadedListener() {
                                        @Override
                                        public void onPresetsLoaded(ArrayList<TablePreset> presets) {
                                            if (presets.size() >= 1) {
                                                preset.setItemId(presets.get(0).getItemId());
                                                preset.setItemGroupId(presets.get(0).getItemGroupId());
                                                DatabaseHelper.getInstance(getContext()).deletePresetBlocksForGroup(preset.getItemGroupId());
                                                DatabaseHelper.getInstance(getContext()).updateTablePreset(editField.getFieldName(), preset);
                                                // post runs the reload on the UI thread after the
                                                // update has been requested.
                                                post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadPreset(preset.getItemId());
                                                        TablePreset currentPreset = ((BlockHoldingItemField)editField).getPresetAt(editFieldIndex);
                                                        // The edited mark is cleared only when the slot now
                                                        // shows a preset with the imported name.
                                                        if (preset.getPresetName().equals(currentPreset.getPresetName())) {
                                                            if (presetEditedListener != null)
                                                                presetEditedListener.onEditedChanged(false);
                                                            setPresetEdited(false);
                                                        }
                                                        editField.invalidate();
                                                    }
                                                });
                                            }
                                        }
                                    }, existingPresetId);
                                } else {
                                    // Left and top of -1 mark the imported preset as not placed,
                                    // so applyPreset below does not reset its new id to -1.
                                    preset.setPresetLeft(-1);
                                    preset.setPresetTop(-1);
                                    DatabaseHelper.getInstance(context).saveTablePreset(editField.getFieldName(), preset, new DatabaseHelper.TablePresetSavedListener() {
                                        @Override
                                        public void onTablePresetSaved(long presetId, long presetGroupId, ArrayList<Long> blockLastUpdates) {
                                            preset.setItemId(presetId);
                                            preset.setItemGroupId(presetGroupId);
                                            // Returned lastUpdate values are assigned by position:
                                            // the i-th value goes to the i-th block.
                                            int index = 0;
                                            for (BlockItem block :preset.getBlocks()) {
                                                block.setLastUpdate(blockLastUpdates.get(index));
                                                index++;
                                            }
                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    TablePreset currentPreset = ((BlockHoldingItemField)editField).getPresetAt(editFieldIndex);
                                                    if (currentPreset != null && preset.getPresetName().equals(currentPreset.getPresetName())) {
                                                        if (presetEditedListener != null)
                                                            presetEditedListener.onEditedChanged(false);
                                                        setPresetEdited(false);
                                                    }
                                                    applyPreset(preset);
                                                    loadPreset(preset.getItemId());
                                                    editField.invalidate();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    }).show();
                }
            }
        });
        // With unsaved edits it reloads the stored preset, since loadPreset(-1) keeps the current
        // id. Otherwise it asks the field editor to go back.
        resetButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
            if (presetEdited)
                loadPreset(-1);
            else if (fieldEditor != null)
                fieldEditor.goBack();
            }
        });
        presetSelectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked preset replaces the one in the slot through applyPreset; the true
                // flag is passed straight to the preset list.
                PresetDialogManager.getInstance(getContext()).showPresetList(editField, new PresetDialogManager.PresetPickListener() {
                    @Override
                    public void onPresetPicked(TablePreset preset) {
                        applyPreset(preset);
                        // loadPreset(-1) loads the blocks of the preset just placed, using its id.
                        // A copy of a placed preset has no id until the database thread gives it
                        // one; it came with its blocks and is kept as it is.
                        if (preset.getItemId() >= 0)
                            loadPreset(-1);
                    }
                }, true);
            }
        });
        saveAsPresetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAsPreset();
            }
        });
        removePresetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
             removePreset();
            }
        });
        // Presets with no name, or with id 0, go through the save-as dialog. Named ones are saved
        // directly, or after the edited dialog when they share their group.
        savePresetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                final TablePreset preset = ((BlockHoldingItemField)editField).getPresetAt(editFieldIndex);
                // True when the preset shares its group or has no positive id; it is passed to the
                // dialog as its new-preset flag.
                boolean newPreset = !DatabaseHelper.getInstance(getContext()).isLastPresetInGroup(preset.getItemGroupId()) || preset.getItemId() <= 0;
                if (preset.getPresetName() == null || preset.getPresetName().length() == 0 || preset.getItemId() == 0) {
                    PresetDialogManager.getInstance(getContext()).showSaveAsDialog(editField, preset, newPreset, false, new PresetDialogManager.PresetDialogActions() {
                        @Override
                        public void onConfirm(Object userData) {
                            if (userData instanceof String) {
                                // On confirm, a preset with a positive id is only renamed; any
                                // other gets a new named entry.
                                if (preset.getItemId() > 0)
                                    renamePreset(preset, (String) userData);
                                else
                                    saveNamedPreset(preset, editField.getFieldName(), (String) userData);
                                if (presetEditedListener != null)
                                    presetEditedListener.onEditedChanged(false);
                                setPresetEdited(false);
                            }
                        }

                        @Override
                        public void onNeutral(Object userData) {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else {
                    boolean isLastPresetInGroup = DatabaseHelper.getInstance(getContext()).isLastPresetInGroup(preset.getItemGroupId());
                    // The last preset in its group is overwritten directly. Otherwise the user
                    // picks between overwriting (confirm) and saving under a new name (neutral).
                    // The edited mark is cleared by whichever of them saves.
                    if (isLastPresetInGroup) {
                        savePreset(preset);
                        if (presetEditedListener != null)
                            presetEditedListener.onEditedChanged(false);
                        setPresetEdited(false);
                    } else {
                        // isLastPresetInGroup is false on this branch.
                        PresetDialogManager.getInstance(getContext()).showEditedDialog(new PresetDialogManager.PresetDialogActions() {
                            @Override
                            public void onConfirm(Object userData) {
                                savePreset(preset);
                                if (presetEditedListener != null)
                                    presetEditedListener.onEditedChanged(false);
                                setPresetEdited(false);
                            }

                            @Override
                            public void onNeutral(Object userData) {
                                // The neutral path saves under a new name, so true is passed as
                                // the new-preset flag.
                                PresetDialogManager.getInstance(getContext()).showSaveAsDialog(editField, preset, true, false, new PresetDialogManager.PresetDialogActions() {
                                    @Override
                                    public void onConfirm(Object userData) {
                                        if (userData instanceof String) {
                                            saveNamedPreset(preset, editField.getFieldName(), (String) userData);
                                            if (presetEditedListener != null)
                                                presetEditedListener.onEditedChanged(false);
                                            setPresetEdited(false);
                                        }
                                    }

                                    @Override
                                    public void onNeutral(Object userData) {

                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, isLastPresetInGroup);
                    }
                }
            }
        });
        // These views are looked up after the click handlers are set; the seek bar listeners read
        // the labels only when they fire.
        freeGridLabel = (TextView) findViewById(ResourceHelper.getViewId("tvFreeGrid"));
        freeGridSeekBar = (AppCompatSeekBar) findViewById(ResourceHelper.getViewId("sbFreeGrid"));
        iconModLabel = (TextView) findViewById(ResourceHelper.getViewId("tvIconMod"));
        iconModSeekBar = (AppCompatSeekBar) findViewById(ResourceHelper.getViewId("sbIconMod"));
        addBlockButton = (Button) findViewById(ResourceHelper.getViewId("btAddBlock"));
        freeGridSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The free-grid value is reported only when the thumb is released; dragging
                // updates just the label.
                if (freeGridListener != null)
                    freeGridListener.onFreeGridChanged(seekBar.getProgress()+1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // The label shows progress plus one, so progress 0 shows 1. It uses the same
                // format string as the icon label.
                freeGridLabel.setText(String.format(getContext().getString(ResourceHelper.getStringId("editor_preset_icon_mod")), (progress+1)));
            }
        });
        iconModSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
             // The seek bar is centred on 30, so the progress maps to an offset in dp.
             if (iconModListener != null)
                 iconModListener.onIconModChanged((int) GraphicsUtils.dpToPx(seekBar.getProgress() - 30.0F, getContext()));
             // Releasing the icon bar marks the preset edited even if the value did not change.
             if (presetEditedListener != null)
                 presetEditedListener.onEditedChanged(true);
             setPresetEdited(true);
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress,
                 boolean fromUser) {
             // The label shows the dp offset: progress 45 shows 15, and progress 0 shows -30.
             iconModLabel.setText(String.format(getContext().getString(ResourceHelper.getStringId("editor_preset_icon_mod")), (int)(progress - 30.0F)));
         }
        });
        addBlockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              markEdited();
            }
        });
        }

    /**
     * Opens the save-as dialog for the current preset. When it is the last of its group and has a
     * positive id, confirm renames it and saves it while it stays last in its group. Otherwise
     * confirm inserts a new named entry.
     */
    public void saveAsPreset() {
        if (editField != null) {
            final TablePreset preset = ((BlockHoldingItemField) editField).getPresetAt(editFieldIndex);
            boolean newPreset = !DatabaseHelper.getInstance(getContext()).isLastPresetInGroup(preset.getItemGroupId()) || preset.getItemId() <= 0;
            final boolean newPresetName = newPreset;
            // The neutral choice is offered only for a preset with a positive id that shares its
            // group, for example id 5 in a group holding other presets.
            boolean showNeutral = newPreset && preset.getItemId() > 0;
            PresetDialogManager.getInstance(getContext()).showSaveAsDialog(editField, preset, newPreset, showNeutral, new PresetDialogManager.PresetDialogActions() {
                @Override
                public void onConfirm(Object userData) {
                    if (userData instanceof String && editField != null) {
                        if (!newPresetName) {
                            renamePreset(preset, (String) userData);
                            // If last in group, save.
                            if (DatabaseHelper.getInstance(getContext()).isLastPresetInGroup(preset.getItemGroupId()))
                                savePreset(preset);
                        } else
                            saveNamedPreset(preset, editField.getFieldName(), (String) userData);
                        if (presetEditedListener != null)
                            presetEditedListener.onEditedChanged(false);
                        setPresetEdited(false);
                    }
                }

                @Override
                public void onNeutral(Object userData) {
                    if (userData instanceof String && editField != null) {
                        renamePreset(preset, (String) userData);
                        // Neutral renames without saving blocks; setPresetEdited with the current
                        // flag only refreshes the labels so the new name shows.
                        setPresetEdited(presetEdited);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }
        private Button removePresetButton;
        private Button resetButton;

    /**
     * Does nothing for a missing preset or one without blocks. For the last preset of its group
     * the user picks confirm or neutral; for any other preset the neutral action runs without
     * asking.
     */
    public void removePreset() {
        if (editField != null) {
            final TablePreset preset = ((BlockHoldingItemField) editField).getPresetAt(editFieldIndex);
            if (preset == null || preset.getBlocks() == null || preset.getBlocks().size() == 0)
                return;
            if (DatabaseHelper.getInstance(getContext()).isLastPresetInGroup(preset.getItemGroupId())) {
                PresetDialogManager.getInstance(getContext()).showDeleteDialog(new PresetDialogManager.PresetDialogActions() {
                    @Override
                    public void onConfirm(Object userData) {
                        // Confirm passes false and also deletes every block row of the group;
                        // neutral passes true and keeps them.
                        DatabaseHelper.getInstance(getContext()).updateOrRemoveTablePreset(editField.getFieldName(), preset, false);
                        DatabaseHelper.getInstance(getContext()).deletePresetBlocksForGroup(preset.getItemGroupId());
                        ((BlockHoldingItemField) editField).removePreset(preset.getItemId());
                        editField.invalidate();
                        if (presetEditedListener != null)
                            presetEditedListener.onEditedChanged(false);
                        setPresetEdited(false);
                    }

                    @Override
                    public void onNeutral(Object userData) {
                        DatabaseHelper.getInstance(getContext()).updateOrRemoveTablePreset(editField.getFieldName(), preset, true);
                        ((BlockHoldingItemField) editField).removePreset(preset.getItemId());
                        editField.invalidate();
                        if (presetEditedListener != null)
                            presetEditedListener.onEditedChanged(false);
                        setPresetEdited(false);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                DatabaseHelper.getInstance(getContext()).updateOrRemoveTablePreset(editField.getFieldName(), preset, true);
                ((BlockHoldingItemField) editField).removePreset(preset.getItemId());
                editField.invalidate();
                if (presetEditedListener != null)
                    presetEditedListener.onEditedChanged(false);
                setPresetEdited(false);
            }
        }
    }

    /**
     * Takes the zero-based progress, not the value getFreeGrid returns: setFreeGrid(2) shows 3,
     * and getFreeGrid then returns 3.
     */
    public void setFreeGrid(int freeGrid) {
        freeGridSeekBar.setProgress(freeGrid);
        freeGridLabel.setText(String.format(getContext().getString(ResourceHelper.getStringId("editor_preset_icon_mod")), (freeGrid+1)));
    }

    /**
     * Takes pixels, converts them to dp and shifts by 30 for the bar. For example, 10 dp sets
     * progress 40. SeekBar clamps offsets outside -30..30 dp to the ends of the bar.
     */
    public void setIconMod(int iconMod) {
        int iconModDp =  (int) GraphicsUtils.pxToDp(iconMod, getContext());
        // The maximum is set before the progress, so a progress above the previous maximum is not
        // cut off.
        iconModSeekBar.setMax(60);
        iconModSeekBar.setProgress((int) (iconModDp + 30.0F));
         iconModLabel.setText(String.format(getContext().getString(ResourceHelper.getStringId("editor_preset_icon_mod")), iconModDp));
    }
    public int getFreeGrid () {
        return freeGridSeekBar.getProgress() + 1;
    }

    /**
     * Places the given preset in the slot when its item id differs from the preset already there.
     * The displaced preset is marked as not placed and written back, and the new one is saved. The
     * edited mark is cleared even when nothing changed.
     */
    private void applyPreset(TablePreset preset) {
        TablePreset editPreset = ((BlockHoldingItemField)editField).getPresetAt(editFieldIndex);
        if (editPreset == null || preset.getItemId() != editPreset.getItemId()) {
            // A preset that is already placed is stored again as a new entry.
            boolean putIntoDbNew = preset.getPresetLeft() >= 0 && preset.getPresetTop() >= 0;
            // Placed at x equal to the view width times the slot index: width 1080 at index 2
            // gives left 2160, top 0.
            preset.setPresetLeft((float) (editField.getViewWidth() * editFieldIndex));
            preset.setPresetTop(0);
            if (editPreset != null) {
                // The displaced preset gets -1, -1, the same not-placed marker that putIntoDbNew
                // checks.
                editPreset.setPresetTop(-1);
                editPreset.setPresetLeft(-1);
            }
            ((BlockHoldingItemField) editField).insertPreset(preset, editPreset);
            editField.invalidate();
            if (editPreset != null)
                DatabaseHelper.getInstance(getContext()).updateOrRemoveTablePreset(editField.getFieldName(), editPreset, true);
            // Clearing the id means the saved entry does not carry the placed preset's id; the
            // callback then assigns the new one.
            if (putIntoDbNew)
                preset.setItemId(-1);
            DatabaseHelper.getInstance(getContext()).saveTablePreset(editField.getFieldName(), preset, new DatabaseHelper.TablePresetSavedListener() {
                @Override
                public void onTablePresetSaved(long presetId, long presetGroupId, ArrayList<Long> blockLastUpdates) {
                    preset.setItemId(presetId);
                    preset.setItemGroupId(presetGroupId);
                    preset.restoreBlockIds(blockLastUpdates);
                }
            });
        }
        setPresetEdited(false);
    }
}

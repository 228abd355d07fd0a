/*
 * Builds and shows the preset dialogs of the item-field editor: a two-column picker of a field's
 * table presets, a name prompt for saving or renaming, a delete prompt and an unsaved-edits
 * prompt. One shared instance keeps the latest Context and a reference to each dialog it opens.
 * The save-as, delete and edited dialogs clear their fields on every dismissal, so cancelDialogs
 * only reaches dialogs still open, while refresh checks the list dialog's isShowing instead. The
 * picker loads presets asynchronously and posts back to the main looper. It may insert a blank
 * preset at the top, and it may skip the dialog entirely when a remembered choice is stored in
 * PrefStore. The other dialogs report their buttons through PresetDialogActions, and the picker
 * reports the chosen preset through PresetPickListener.
 */
package com.belnevo.launcher.itemfield.editor.preset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.l;
import android.text.Selection;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.itemfield.ItemField;
import com.belnevo.launcher.itemfield.editor.TablePreset;
import com.belnevo.launcher.prefs.DatabaseHelper;
import com.belnevo.launcher.prefs.PrefStore;

import java.util.ArrayList;

public class PresetDialogManager {
    /**
     * Single shared instance. getInstance overwrites its context on every call, so dialogs built
     * afterwards use the Context of the most recent caller, and that Context stays referenced
     * until the next call replaces it.
     */
    private static PresetDialogManager instance;
    private Context context;

    /**
     * Main-looper handler, recreated by each showPresetList call; the load callback reads this
     * field when it posts its UI work.
     */
    Handler handler;

    /**
     * Last preset grid dialog shown, read by refresh. Unlike the three fields below, it is never
     * set back to null and is not touched by cancelDialogs.
     */
    AlertDialog listDialog;
    /**
     * Each of these is set when its dialog is shown and set back to null by that dialog's dismiss
     * listener and button handlers, so a non-null value means the dialog is still open.
     */
    AlertDialog saveAsDialog;
    AlertDialog deleteDialog;
    AlertDialog editedDialog;


    private void setContext(Context context) {
        this.context = context;
    }

    private PresetDialogManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on first use. Every call, the first included, stores the given context,
     * so dialogs shown after a call are built with that call's Context.
     */
    public static PresetDialogManager getInstance(Context context) {
        if (instance == null) {
            instance = new PresetDialogManager(context);
        }
        instance.setContext(context);
        return instance;
    }

    /**
     * Cancels whichever of the save-as, delete and edited dialogs are open. Dialog.cancel also
     * dismisses, which fires the dismiss listeners that null the fields, but the onCancel
     * callbacks wired to the negative buttons are not called. The preset list dialog is left open.
     */
    public void cancelDialogs() {
        if(saveAsDialog != null) {
            saveAsDialog.cancel();
        }
        if(deleteDialog != null) {
            deleteDialog.cancel();
        }
        if(editedDialog != null) {
            editedDialog.cancel();
        }
    }

    /**
     * Redraws the open preset list (its previews follow the field's presets); no-op when closed.
     */
    public void refresh() {
        if (listDialog != null && listDialog.isShowing()) {
            // The grid is found inside the dialog by the same view id the list layout uses.
            // notifyDataSetChanged makes the adapter's getView run again, so each preview is
            // recomputed from the field's current size.
            GridView gridView = listDialog.findViewById(ResourceHelper.getViewId("gvGridView"));
            if (gridView != null && gridView.getAdapter() instanceof android.widget.BaseAdapter) {
                ((android.widget.BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the field's presets asynchronously and shows them in a grid. When dontAsk is false and
     * a remembered preset id matches an item, it hands that preset to the listener without showing
     * anything. Passing dontAsk true skips that shortcut, so the grid is shown, and it hides the
     * remember-choice checkbox.
     */
    public void showPresetList(ItemField field, final PresetPickListener listener, boolean dontAsk) {
        Logger.log("EditorDialog", "dialogPresetList create");
        // A new handler per call; a load that finishes late posts through whatever handler this
        // field holds at that moment.
        handler = new Handler(Looper.getMainLooper());

        // The request is keyed by the field name; the list it delivers is mutated below when the
        // blank preset is inserted.
        DatabaseHelper.getInstance(context).loadTablePresetsAsync(
                field.getFieldName(), true, new DatabaseHelper.PresetsLoadedListener() {
                    @Override
                    public void onPresetsLoaded(final ArrayList<TablePreset> presets) {
                        // Posting to the main-looper handler keeps all inflation and dialog work
                        // on the UI thread, whichever thread delivers onPresetsLoaded.
                        handler.post(new Runnable() {
                            // Set by init before the Runnable is posted; run reads this field
                            // rather than the captured parameter.
                            ArrayList<TablePreset> presets;

                            @Override
                            public void run() {

                                LayoutInflater inflater = LayoutInflater.from(context);
                                ViewGroup vg = (ViewGroup) inflater.inflate(
                                        ResourceHelper.getLayoutId("dialog_preset_grid"), null
                                );

                                final GridView gridView = vg.findViewById(
                                        ResourceHelper.getViewId("gvGridView")
                                );

                                final CheckBox cbDoNotAsk = vg.findViewById(ResourceHelper.getViewId("cbDoNotAsk"));
                                // With dontAsk the checkbox is hidden and stays unticked, so a
                                // click never stores a default.
                                if(dontAsk) cbDoNotAsk.setVisibility(View.GONE);

                                // A loaded preset counts as the blank one only if its name equals
                                // the localized blank label and it has no blocks. A preset with
                                // that name but with blocks does not stop the insert below.
                                boolean hasEmpty = false;
                                for (TablePreset p : presets) {
                                    if (p.getPresetName().equals(
                                            context.getResources().getString(ResourceHelper.getStringId("button_editor_preset_blank")))
                                            && (p.getBlocks() == null || p.getBlocks().size() == 0)) {
                                        hasEmpty = true;
                                        break;
                                    }
                                }

                                // The synthetic blank preset goes to index 0 with item id 0 and
                                // group id -1. Its id 0 can be stored by the checkbox and matched
                                // by the auto-pick loop like any loaded preset.
                                if (!hasEmpty) {
                                    // Add empty preset at 1st position
                                    TablePreset empty = new TablePreset(new ArrayList<>(),
                                            -1.0F, -1.0F);
                                    empty.setPresetName(context.getResources()
                                            .getString(ResourceHelper.getStringId("button_editor_preset_blank")));
                                    empty.setItemId(0);
                                    empty.setItemGroupId(-1L);
                                    presets.add(0, empty);
                                }

                                final PresetGridAdapter adapter = new PresetGridAdapter(context,
                                        ResourceHelper.getLayoutId("field_preset_preview"), presets);
                                adapter.setField(field);
                                gridView.setAdapter(adapter);
                                // Fixed at two columns; the adapter sizes each preview from the
                                // field, not from the column width.
                                gridView.setNumColumns(2);

                                // Auto-pick path: once the checkbox has been ticked,
                                // pref_show_table_add is false and the stored id is compared with
                                // every grid item, the blank one included. Example: a stored id of
                                // 0 picks the inserted blank preset and returns before any dialog
                                // is built. If no item has that id, the loop finds nothing and the
                                // grid is shown as usual, with the preference still false.
                                if(!dontAsk && !PrefStore.getInstance(context).getBoolean("pref_show_table_add", true)) {
                                    long presetId = PrefStore.getInstance(context).getLong("pref_table_add_preset_id", -1);
                                    for(int i = 0; i < adapter.getCount(); i++) {
                                        if(adapter.getItem(i).getItemId() == presetId) {
                                            if(listener != null) listener.onPresetPicked(adapter.getItem(i));
                                            return;
                                        }
                                    }
                                }

                                // On click the listener gets the preset first. Then, if the
                                // checkbox is ticked, both preferences are written so later calls
                                // take the auto-pick path. Last, the dialog is dismissed.
                                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view,
                                                            int position, long id) {
                                        if (listener != null) {
                                            listener.onPresetPicked(adapter.getItem(position));
                                        }
                                        if(cbDoNotAsk.isChecked()) {
                                            PrefStore.getInstance(context).putBoolean("pref_show_table_add", false).apply();
                                            PrefStore.getInstance(context).putLong("pref_table_add_preset_id", adapter.getItem(position).getItemId()).apply();
                                        }
                                        listDialog.dismiss();
                                    }
                                });

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                View dialogTitle = inflater.inflate(
                                        ResourceHelper.getLayoutId("dialog_items_list_title"), null, false
                                );
                                ImageView ivHelp = dialogTitle.findViewById(
                                        ResourceHelper.getViewId("ivHelpButton")
                                );
                                TextView tvTitle = dialogTitle.findViewById(
                                        ResourceHelper.getViewId("tvTitle")
                                );
                                // The title is the list heading, a space, and the human-readable
                                // name DatabaseHelper returns for the field.
                                tvTitle.setText(
                                        context.getResources().getString(
                                                ResourceHelper.getStringId("dialog_preset_list_title")
                                        )
                                        + " "
                                        + DatabaseHelper.getInstance(context).getHumanName(context, field.getFieldName())
                                );
                                ivHelp.setVisibility(View.GONE);
                                builder.setView(vg)
                                        .setCustomTitle(dialogTitle)
                                        .setNegativeButton(
                                                ResourceHelper.getStringId("dialog_preset_list_cancel"),
                                                new DialogInterface.OnClickListener() {
                                                    // Empty handler: AlertDialog still dismisses itself
                                                    // on this button, and nothing is reported to the
                                                    // listener.
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                // Kept so refresh can find the grid while this dialog is showing.
                                listDialog = builder.show();
                            }

                            public Runnable init(ArrayList<TablePreset> presets) {
                                this.presets = presets;
                                return this;
                            }
                        }.init(presets));
                    }
                }, -1L);
    }

    /**
     * Prompts for a preset name. With showSaveNew false, the only confirming button is the
     * positive one, labelled rename. With showSaveNew true it is labelled save new, and showRename
     * adds a neutral rename button. The positive button reports onConfirm and the neutral one
     * onNeutral, each with the entered name, so the caller tells rename from save new by the flags
     * it passed.
     */
    public void showSaveAsDialog(final ItemField field, TablePreset tablePreset,
                                 boolean showSaveNew, boolean showRename,
                                 final PresetDialogActions actions) {
        // Pre-filled with the current name, with the selection placed after its last character; a
        // null name leaves it empty.
        final l etName = new l(context);
        if(tablePreset.getPresetName() != null) {
            etName.setText(tablePreset.getPresetName());
            int pos = tablePreset.getPresetName().length();
            Selection.setSelection(etName.getEditableText(), pos);
        }
        // 20 dp side margins, converted to pixels and truncated to int.
        int leftRightGap = (int) GraphicsUtils.dpToPx(20, context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = leftRightGap;
        p.rightMargin= leftRightGap;
        etName.setLayoutParams(p);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(etName);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout)
                .setTitle(ResourceHelper.getStringId("dialog_preset_save_as_head"))
                .setNegativeButton(
                        ResourceHelper.getStringId("dialog_preset_save_as_cancel"),
                        null);
        if(!showSaveNew) {
            builder
                    .setPositiveButton(
                            ResourceHelper.getStringId("dialog_preset_save_as_rename"),
                            null);
        } else {
            builder
                    .setPositiveButton(
                            ResourceHelper.getStringId("dialog_preset_save_as_save_new"),
                            null);
            if(showRename)
                builder
                        .setNeutralButton(
                                ResourceHelper.getStringId("dialog_preset_save_as_rename"),
                                null);
        }
        // Button handlers are attached after show, because the builder was given null listeners.
        // Replacing a button's click listener stops AlertDialog from dismissing on that button, so
        // the positive and neutral handlers can keep the dialog open after a failed check.
        saveAsDialog = builder.show();
        // Clears the field however the dialog closes, including back press or cancelDialogs; those
        // paths never reach actions.onCancel.
        saveAsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                saveAsDialog = null;
            }
        });
        // Dismisses first, then reports onCancel; the field is cleared again after the callback.
        saveAsDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(saveAsDialog != null) {
                            saveAsDialog.dismiss();
                        }
                        if(actions != null) {
                            actions.onCancel();
                        }
                        saveAsDialog = null;
                    }
                }
        );
        saveAsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks run in this order: an empty name shows the empty-name toast, and
                        // a name for which findPresetId returns 0 or more for this field shows the
                        // exists toast. In both cases the dialog stays open. Only a non-empty,
                        // unknown name dismisses and reaches onConfirm. Example: confirming the
                        // prefilled name of a stored preset is refused whenever findPresetId
                        // returns its id.
                        if (etName.getText().length() > 0) {
                            if (DatabaseHelper.getInstance(context).findPresetId(field.getFieldName(), etName.getText().toString()) >= 0) {
                                Toast.makeText(context,
                                        ResourceHelper.getStringId("dialog_preset_save_as_name_exists"),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                if(saveAsDialog != null) {
                                    saveAsDialog.dismiss();
                                }
                                if(actions != null) {
                                    actions.onConfirm(etName.getText().toString());
                                }
                                saveAsDialog = null;
                            }
                        } else {
                            Toast.makeText(context,
                                    ResourceHelper.getStringId("dialog_preset_save_as_empty_name"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        // The neutral button exists only when both flags are true, so its handler is attached only
        // then; it applies the same checks as the positive one and reports onNeutral instead.
        if(showSaveNew && showRename) {
            saveAsDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (etName.getText().length() > 0) {
                                if (DatabaseHelper.getInstance(context).findPresetId(field.getFieldName(), etName.getText().toString()) >= 0) {
                                    Toast.makeText(context,
                                            ResourceHelper.getStringId("dialog_preset_save_as_name_exists"),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    saveAsDialog.dismiss();
                                    if(actions != null) {
                                        actions.onNeutral(etName.getText().toString());
                                    }
                                    saveAsDialog = null;
                                }
                            } else {
                                Toast.makeText(context,
                                        ResourceHelper.getStringId("dialog_preset_save_as_empty_name"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Asks what to do with a preset. Negative reports onCancel, positive (remove) reports
     * onConfirm(null) and neutral (clean) reports onNeutral(null); each button closes the dialog.
     */
    public void showDeleteDialog(final PresetDialogActions actions) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.LEFT);
        textView.setText(ResourceHelper.getStringId("dialog_preset_delete_body"));
        // 25 dp side margins for the body text.
        int leftRightGap = (int) GraphicsUtils.dpToPx(25, context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = leftRightGap;
        p.rightMargin= leftRightGap;
        textView.setLayoutParams(p);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(textView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout)
                .setTitle(ResourceHelper.getStringId("dialog_preset_delete_head"))
                .setNegativeButton(
                        ResourceHelper.getStringId("dialog_preset_delete_cancel"),
                        null)
                .setPositiveButton(
                        ResourceHelper.getStringId("dialog_preset_delete_remove"),
                        null)
                .setNeutralButton(
                        ResourceHelper.getStringId("dialog_preset_delete_clean"),
                        null);
        deleteDialog = builder.show();
        // Clears the field on any close path, including ones that bypass the button handlers.
        deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deleteDialog = null;
            }
        });
        deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Negative dismisses before reporting. Positive and neutral report first
                        // and dismiss afterwards, so their callbacks run while the dialog is still
                        // showing.
                        deleteDialog.dismiss();
                        if(actions != null) {
                            actions.onCancel();
                        }
                        deleteDialog = null;
                    }
                }
        );
        deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(actions != null) {
                            actions.onConfirm(null);
                        }
                        deleteDialog.dismiss();
                        deleteDialog = null;
                    }
                }
        );
        deleteDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(actions != null) {
                            actions.onNeutral(null);
                        }
                        deleteDialog.dismiss();
                        deleteDialog = null;
                    }
                }
        );
    }

    /**
     * Asks what to do with unsaved edits. With isSaved true it shows the single-edit text, a blank
     * title, and cancel and save buttons. With isSaved false it shows the multiple-edit text, the
     * edited heading, and cancel, new (neutral) and apply (positive) buttons. Positive reports
     * onConfirm(null), neutral onNeutral(null) and negative onCancel.
     */
    public void showEditedDialog(final PresetDialogActions actions, boolean isSaved) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.LEFT);
        if(isSaved) {
            textView.setText(ResourceHelper.getStringId("dialog_preset_edited_single"));
        } else {
            textView.setText(ResourceHelper.getStringId("dialog_preset_edited_multiple"));
        }
        int leftRightGap = (int) GraphicsUtils.dpToPx(25, context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = leftRightGap;
        p.rightMargin= leftRightGap;
        textView.setLayoutParams(p);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(textView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // This title does not survive, because a later setTitle on the builder replaces it and the
        // isSaved branch below decides the final title.
        builder.setView(layout)
                .setTitle(ResourceHelper.getStringId("dialog_preset_edited_head"))
                .setNegativeButton(
                        ResourceHelper.getStringId("dialog_preset_edited_cancel"),
                        null);
        if(isSaved) {
            // A single space is set instead of the heading, so no heading text appears.
            builder.setTitle(" ");
        } else {
            builder.setTitle(ResourceHelper.getStringId("dialog_preset_edited_head"));
        }
        if(!isSaved) {
            builder.setNeutralButton(
                    ResourceHelper.getStringId("dialog_preset_edited_new"),
                    null);
            builder.setPositiveButton(
                    ResourceHelper.getStringId("dialog_preset_edited_apply"),
                    null);
        }else{
            builder.setPositiveButton(
                    ResourceHelper.getStringId("dialog_preset_edited_save"),
                    null);
        }
        // Dismiss listener clears the field on every close path.
        editedDialog = builder.show();
        editedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                editedDialog = null;
            }
        });
        editedDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editedDialog.dismiss();
                        if(actions != null) {
                            actions.onCancel();
                        }
                        editedDialog = null;
                    }
                }
        );
        editedDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(actions != null) {
                            actions.onConfirm(null);
                        }
                        editedDialog.dismiss();
                        editedDialog = null;
                    }
                }
        );
        // Only the unsaved layout configured a neutral button, so only then is its handler
        // attached.
        if(!isSaved) {
            editedDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (actions != null) {
                                actions.onNeutral(null);
                            }
                            editedDialog.dismiss();
                            editedDialog = null;
                        }
                    }
            );
        }
    }

    /**
     * Callbacks for the three button roles. customData is the entered name from showSaveAsDialog
     * and null from showDeleteDialog and showEditedDialog. onCancel is reached only through a
     * negative button, never through back press or cancelDialogs.
     */
    public interface PresetDialogActions {
        void onConfirm(Object customData);
        void onCancel();
        void onNeutral(Object customData);
    }

    /**
     * Receives the chosen preset, either from a grid click or from the remembered-preset shortcut.
     * It may be the synthetic blank preset with item id 0.
     */
    public interface PresetPickListener {
        void onPresetPicked(TablePreset tablePreset);
    }
}

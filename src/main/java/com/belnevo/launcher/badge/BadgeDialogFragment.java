/*
 * Builds the badge settings dialog, which holds a grid of shapes, a grid of colors, three size
 * radio buttons and a button that loads a custom .mla file. Each grid uses a BadgeAdapter filled
 * from the sorted .mla assets of one folder, with built-in default entries at position 0. A grid
 * click loads that item's entries and sends toning-color entries to the shape adapter so shape
 * previews take the new color. The click also clears selections that the loaded entries override
 * and, for premium users, stores the chosen index in PrefStore. Size changes load or remove a size
 * atom on a worker thread through the shared customAtom, and the positive button closes the dialog
 * and starts the purchase flow for non-premium users.
 */
package com.belnevo.launcher.badge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.belnevo.launcher.FileBrowserDialog;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.StoragePermissions;
import com.belnevo.launcher.atoms.AtomEntry;
import com.belnevo.launcher.atoms.AtomResourceManager;
import com.belnevo.launcher.prefs.PrefStore;
import com.belnevo.launcher.preference.SupportButtons;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class BadgeDialogFragment extends DialogFragment {

    GridView shapeGrid;
    GridView colorGrid;
    RadioGroup sizeGroup;

    Button loadCustomButton;

    /**
     * Shared by the custom file loader, the size listener and the default-color click; each use
     * resets the path or removes values on this single instance.
     */
    AtomResourceManager customAtom;

    File pendingFile = null;

    /**
     * Kept as fields so each grid's click listener can reach the other adapter; the shape adapter
     * receives toning-color overrides from both grids.
     */
    BadgeAdapter shapeAdapter = null;
    BadgeAdapter colorAdapter = null;

    /**
     * Resolved when the fragment is constructed and compared against checkedId in
     * sizeChangeListener.
     */
    final int smallSizeId = ResourceHelper.getViewId("rbSmall");
    final int mediumSizeId = ResourceHelper.getViewId("rbMedium");
    final int largeSizeId = ResourceHelper.getViewId("rbLarge");


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A fresh instance each time the dialog is created.
        customAtom = new AtomResourceManager(getContext());

        View dialogView = inflater.inflate(ResourceHelper.getLayoutId("mla_preview"), null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        shapeGrid = (GridView) dialogView.findViewById(ResourceHelper.getViewId("gvShapePreviewGrid"));
        colorGrid = (GridView) dialogView.findViewById(ResourceHelper.getViewId("gvColorPreviewGrid"));
        loadCustomButton = (Button) dialogView.findViewById(ResourceHelper.getViewId("btLoadCustom"));
        if (loadCustomButton != null) {
            loadCustomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The file browser opens only when checkStoragePermission returns true;
                    // otherwise the click has no effect here.
                    if (StoragePermissions.getInstance((MainActivity) getActivity()).checkStoragePermission()) {
                        new FileBrowserDialog((MainActivity) getActivity())
                                .setExtensionFilter("mla")
                                .setListener(new FileBrowserDialog.OnFileChosenListener() {
                                    @Override
                                    public void onFileChosen(File file) {
                                        // The chosen file is read from storage rather than from
                                        // assets, and loadAtoms is called with true instead of the
                                        // premium flag.
                                        customAtom.setFromAssets(false);
                                        customAtom.setAtomPath(file.getPath());
                                        ArrayList<AtomEntry> parsedAtoms = customAtom.loadAtoms(true);
                                        // Selections that the custom file overrides are cleared.
                                        clearBadgeOverrides(parsedAtoms);
                                    }
                                }).show();
                    }
                }
            });
        }

        sizeGroup = (RadioGroup) dialogView.findViewById(ResourceHelper.getViewId("rgBadgeSize"));

        // A stored index of 0, 1 or 2 maps to small, medium or large; -1, as written by
        // clearBadgeOverrides, or any other value leaves nothing checked. The listener is attached
        // only afterwards, so restoring the saved state does not reload a size atom.
        int selectedSizeIdx = PrefStore.getInstance(getContext()).getInt("reserv_pref_badge_size_idx", 0);
        if (selectedSizeIdx >= 0 && selectedSizeIdx < 3) {
            sizeGroup.check(selectedSizeIdx == 0 ? smallSizeId : (selectedSizeIdx == 1 ? mediumSizeId : largeSizeId));
        } else {
            sizeGroup.clearCheck();
        }
        sizeGroup.setOnCheckedChangeListener(sizeChangeListener);

        // Position 0 of the shape grid pairs a default shape, whose thumbnail is the notif_badge
        // drawable when that is a BitmapDrawable, with a color entry carrying the source color, so
        // updatePreviews recolors that thumbnail starting from the source color.
        AtomEntry defaultShape = new AtomEntry("all", "all", null, null, "all");
        AtomEntry sourceColor = new AtomEntry("all", "all", null, null, "color");
        // Integer.toHexString of the ARGB int keeps the alpha byte: for example 0xFFFF0000 gives
        // ffff0000, so the extra reads #ffff0000.
        sourceColor.putExtra("badge_source_color", "#" + Integer.toHexString(getResources().getColor(ResourceHelper.getColorId("badge_source_color"))));
        Drawable drawable = getContext().getResources().getDrawable(ResourceHelper.getDrawableId("notif_badge"));
        if (drawable instanceof BitmapDrawable) {
            defaultShape.setThumbnail(((BitmapDrawable) drawable).getBitmap());
        }

        shapeAdapter = createGridAdapter(shapeGrid, "atoms/badge-shape",
                new AtomEntry[]{defaultShape, sourceColor});

        // Saved selection, with 0, the default entry, used when nothing was stored.
        shapeAdapter.setSelectedPosition(PrefStore.getInstance(getContext()).getInt("reserv_pref_badge_src_idx", 0));

        // Position 0 of the color grid carries 1x1 swatches of the two default colors; getView
        // shows the last entry with a bitmap, which is the toning swatch.
        AtomEntry sourceBadge = new AtomEntry("all", "all", null, null, "color");
        sourceBadge.putExtra("badge_source_color", "#" + Integer.toHexString(getResources().getColor(ResourceHelper.getColorId("badge_source_color"))));
        Bitmap sourceBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        sourceBitmap.setPixel(0, 0, getResources().getColor(ResourceHelper.getColorId("badge_source_color")));
        sourceBadge.setBitmap(sourceBitmap);

        AtomEntry toningBadge = new AtomEntry("all", "all", null, null, "color");
        toningBadge.putExtra("badge_toning_color", "#" + Integer.toHexString(getResources().getColor(ResourceHelper.getColorId("badge_toning_color"))));
        Bitmap toningBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        toningBitmap.setPixel(0, 0, getResources().getColor(ResourceHelper.getColorId("badge_toning_color")));
        toningBadge.setBitmap(toningBitmap);

        colorAdapter = createGridAdapter(colorGrid, "atoms/badge-color",
                new AtomEntry[]{sourceBadge, toningBadge});

        colorAdapter.setSelectedPosition(PrefStore.getInstance(getContext()).getInt("reserv_pref_badge_dst_idx", 0));

        builder.setTitle(ResourceHelper.getStringId("settings_dialog_badge_head"));
        builder.setView(dialogView);
        // Both the label and the result of the click depend on isPremium.
        builder.setPositiveButton(((MainActivity) getActivity()).licenseChecker.isPremium() ? ResourceHelper.getStringId("settings_dialog_badge_ok") : ResourceHelper.getStringId("settings_dialog_badge_buy"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        if (!((MainActivity) getActivity()).licenseChecker.isPremium()) {
                            SupportButtons supportButtons = new SupportButtons();
                            supportButtons.setActivity((MainActivity) getActivity());
                            supportButtons.setFragmentManager(getActivity().getSupportFragmentManager());
                            supportButtons.onBuyClicked((MainActivity) getActivity());
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        return dialog;
    }

    /**
     * Only entries of atom type badge count. A dimension clears the size radio with the listener
     * detached, because clearCheck would otherwise fire onCheckedChanged; a drawable deselects the
     * shape grid; a badge_toning_color color deselects the color grid. Each case stores -1, so the
     * dialog next opens with nothing selected for that part.
     */
    private void clearBadgeOverrides(ArrayList<AtomEntry> parsedAtoms) {
        for (AtomEntry atom : parsedAtoms) {
            if (!atom.getAtomType().equals("badge")) {
                continue;
            }
            if (atom.getResourceType().equals("dimension")) {
                sizeGroup.setOnCheckedChangeListener(null);
                sizeGroup.clearCheck();
                sizeGroup.setOnCheckedChangeListener(sizeChangeListener);
                PrefStore.getInstance(getContext()).putInt("reserv_pref_badge_size_idx", -1).apply();
            } else if (atom.getResourceType().equals("drawable")) {
                shapeAdapter.setSelectedPosition(-1);
                shapeAdapter.notifyDataSetChanged();
                PrefStore.getInstance(getContext()).putInt("reserv_pref_badge_src_idx", -1).apply();
            } else if (atom.getResourceType().equals("color") && atom.getResourceId().equals("badge_toning_color")) {
                colorAdapter.setSelectedPosition(-1);
                colorAdapter.notifyDataSetChanged();
                PrefStore.getInstance(getContext()).putInt("reserv_pref_badge_dst_idx", -1).apply();
            }
        }
    }

    /**
     * onCheckedChanged runs on the UI thread, so loading the size atom and writing preferences
     * happen in an AsyncTask.
     */
    RadioGroup.OnCheckedChangeListener sizeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @SuppressLint("StaticFieldLeak")
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            final int selectedId = checkedId;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // wait until the fragment is attached to its activity
                    while (getActivity() == null) {
                        // Polls every 100 ms; an interrupt ends the work without changing
                        // anything, and onPostExecute still runs.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                    // Small and large load a bundled size atom into customAtom, while medium
                    // removes the badge_size dimension; any other id, such as -1 from clearCheck,
                    // changes nothing here.
                    if (selectedId == smallSizeId) {
                        customAtom.setFromAssets(true);
                        customAtom.setAtomPath("atoms/badge-size/2-badge_size_small.mla");
                        // The premium flag is passed to loadAtoms, and the index is saved only for
                        // premium users.
                        customAtom.loadAtoms(((MainActivity) getActivity()).licenseChecker.isPremium());
                        if (((MainActivity) getActivity()).licenseChecker.isPremium()) {
                            PrefStore.getInstance(getContext()).putInt("reserv_pref_badge_size_idx", 0).apply();
                        }
                    } else if (selectedId == mediumSizeId) {
                        customAtom.removeDimension("badge_size");
                        if (((MainActivity) getActivity()).licenseChecker.isPremium()) {
                            PrefStore.getInstance(getContext()).putInt("reserv_pref_badge_size_idx", 1).apply();
                        }
                    } else if (selectedId == largeSizeId) {
                        customAtom.setFromAssets(true);
                        customAtom.setAtomPath("atoms/badge-size/3-badge_size_large.mla");
                        customAtom.loadAtoms(((MainActivity) getActivity()).licenseChecker.isPremium());
                        if (((MainActivity) getActivity()).licenseChecker.isPremium()) {
                            PrefStore.getInstance(getContext()).putInt("reserv_pref_badge_size_idx", 2).apply();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Listeners hear about badge changes only for premium users.
                    if (((MainActivity) getActivity()).licenseChecker.isPremium()) {
                        ResourceHelper.notifyChangeListeners("badge");
                    }
                }


            }.execute();
        }
    };

    /**
     * Deletes the children before the folder itself, since a non-empty folder cannot be deleted.
     */
    void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                deleteRecursively(c);
        }
        f.delete();
    }


    /**
     * Builds one grid's adapter. Asset names in folderPath are sorted and only .mla files are
     * kept; setItems places defaultItems at position 0, so the first sorted file sits at position
     * 1. If the asset list cannot be read, setItems is never called and the grid stays empty.
     */
    private BadgeAdapter createGridAdapter(GridView gridView, String folderPath, AtomEntry[] defaultItems) {
        final BadgeAdapter adapter = new BadgeAdapter(getContext(), ResourceHelper.getLayoutId("mla_preview_item"));
        // Turns on zip reading so archive thumbnails and preview.png files are loaded.
        adapter.setPreviewEnabled(true);
        String assetFileList[] = null;
        try {
            assetFileList = getResources().getAssets().list(folderPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (assetFileList != null) {
            ArrayList<String> assetFiles = new ArrayList<>(Arrays.asList(assetFileList));
            Collections.sort(assetFiles);
            ArrayList<AtomResourceManager> parsers = new ArrayList<>();
            for (String file : assetFiles) {
                if (file.endsWith(".mla")) {
                    AtomResourceManager parser = new AtomResourceManager(getContext());
                    parser.setFromAssets(true);
                    parser.setAtomPath(folderPath + "/" + file);
                    Logger.log("AtomDialog", file);
                    parsers.add(parser);
                }
            }
            adapter.setItems(parsers, defaultItems);
        }
        gridView.setAdapter(adapter);
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.getAtom(position) != null) {
                }
                // The clicked position is highlighted before anything is loaded.
                adapter.setSelectedPosition(position);
                // Positions above 0 are asset files; position 0 is the built-in default.
                if (position > 0) {
                    ArrayList<AtomEntry> parsedAtoms = adapter.getAtom(position).loadAtoms(((MainActivity) getActivity()).licenseChecker.isPremium());
                    ArrayList<AtomEntry> filteredAtoms = new ArrayList<>();
                    // A toning color from either grid goes into the shape adapter's overrides
                    // instead of filteredAtoms, so it recolors the shape previews. From the shape
                    // grid, drawables are dropped as well, and everything else from either grid
                    // reaches clearBadgeOverrides. As a result, a click never clears its own
                    // grid's selection.
                    for (AtomEntry atom : parsedAtoms) {
                        if (adapter == colorAdapter && atom.getResourceType().equals("color") && atom.getResourceId().equals("badge_toning_color")) {
                            shapeAdapter.putBadge("badge_toning_color", "color", atom);
                        } else if (adapter == shapeAdapter) {
                            if (atom.getResourceType().equals("color") && atom.getResourceId().equals("badge_toning_color")) {
                                shapeAdapter.putBadge("badge_toning_color", "color", atom);
                                continue;
                            } else if (atom.getResourceType().equals("drawable")) {
                                continue;
                            }
                            filteredAtoms.add(atom);
                        } else {
                            filteredAtoms.add(atom);
                        }
                    }
                    clearBadgeOverrides(filteredAtoms);
                } else {
                    // The default shape deletes files/resources/drawable-all under the app's files
                    // folder; the default color drops the toning override and both colors from
                    // customAtom. In both cases, listeners are then notified with all.
                    if (adapter == shapeAdapter) {
                        File baseFolder = new File(getContext().getFilesDir() + "/resources/drawable-all");
                        if (baseFolder != null && baseFolder.exists()) {
                            deleteRecursively(baseFolder);
                        }
                    } else if (adapter == colorAdapter) {
                        shapeAdapter.removeBadge("badge_toning_color", "color");
                        customAtom.removeColor("badge_source_color");
                        customAtom.removeColor("badge_toning_color");
                    }
                    ResourceHelper.notifyChangeListeners("all");
                }
                // Shape previews are rebuilt so they pick up any new toning override; cached
                // entries are reused and only recolored.
                if (shapeAdapter != null) {
                    shapeAdapter.updatePreviews();
                }
                // The index is saved only for premium users, so others see the highlight, but
                // their choice is not kept.
                if (((MainActivity) getActivity()).licenseChecker.isPremium()) {
                    if (adapter == shapeAdapter) {
                        PrefStore.getInstance(getContext()).putInt("reserv_pref_badge_src_idx", position).apply();
                    } else if (adapter == colorAdapter) {
                        PrefStore.getInstance(getContext()).putInt("reserv_pref_badge_dst_idx", position).apply();
                    }
                }
                // Redraws this grid so the new highlight shows.
                adapter.notifyDataSetChanged();
            }
        };
        gridView.setOnItemClickListener(listener);

        return adapter;
    }

}

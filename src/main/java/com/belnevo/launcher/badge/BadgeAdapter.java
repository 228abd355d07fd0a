/*
 * Feeds a grid of badge choices in which each position is an AtomResourceManager kept in atoms,
 * and the parsed AtomEntry list for the same position is kept in itemBadges at the same index.
 * setItems or addAll fills atoms and then calls updatePreviews. That background task loads each
 * position's entries, reads thumbnails out of the position's archive, recolors them with a source
 * and a toning color, and asks the grid to redraw after each position. Color overrides stored with
 * putBadge apply to every position's preview. getView shows the last entry of a position that has
 * a bitmap and tints the row by whether it is the selected position.
 */
package com.belnevo.launcher.badge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.atoms.AtomEntry;
import com.belnevo.launcher.atoms.AtomResourceManager;
import com.belnevo.launcher.atoms.ResourceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BadgeAdapter extends ArrayAdapter {


    private int itemLayoutId;
    /**
     * Items shown by the grid; getCount, getAtom and getItem read this list rather than the
     * ArrayAdapter's own list.
     */
    ArrayList<AtomResourceManager> atoms;
    /**
     * Parsed entries per position, indexed like atoms; a position is loaded once, and later runs
     * of updatePreviews reuse its list.
     */
    ArrayList<ArrayList<AtomEntry>> itemBadges;

    /**
     * Color entries applied to every position's preview, keyed as type, underscore, id, e.g.
     * color_badge_toning_color; a second put with the same key replaces the first.
     */
    private HashMap<String, AtomEntry> badgesByKey;

    /**
     * -1 means no row is highlighted; it is only compared for equality, so any out-of-range value
     * has the same effect.
     */
    private int selectedPosition = -1;

    /**
     * When false, both zip readers return null without opening the archive, so no thumbnail or
     * preview.png is loaded.
     */
    private boolean previewEnabled = false;
    ResourceStore colorParser;
    int unselectedColor;
    int selectedColor;

    public BadgeAdapter(Context context, int resource) {
        super(context, resource);
        atoms = new ArrayList<>();
        itemBadges = new ArrayList<>();
        itemLayoutId = resource;
        badgesByKey = new HashMap<>();
        colorParser = new ResourceStore(getContext());
        // Row backgrounds for the selected row and for all other rows, resolved once here.
        selectedColor = getContext().getResources().getColor(ResourceHelper.getColorId("badge_dialog_selected_color"));
        unselectedColor = getContext().getResources().getColor(ResourceHelper.getColorId("badge_dialog_unselected_color"));
    }

    @Override
    public Object getItem(int position) {
        return getAtom(position);
    }

    @Override
    public int getPosition(Object item) {
        return indexOfAtom((AtomResourceManager) item);
    }

    @Override
    public void remove(Object item) {
        removeAtom((AtomResourceManager) item);
    }

    public void putBadge(String resId, String resType, AtomEntry badge) {
        badgesByKey.put(resType + "_" + resId, badge);
    }

    /**
     * An absent key is ignored.
     */
    public void removeBadge(String resId, String resType) {
        if (badgesByKey.containsKey(resType + "_" + resId)) {
            badgesByKey.remove(resType + "_" + resId);
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    /**
     * Keeps atoms in step with the ArrayAdapter's list and rebuilds the previews for the new
     * items.
     */
    @Override
    public void addAll(Collection collection) {
        super.addAll(collection);
        atoms.addAll(collection);
        updatePreviews();
    }

    /**
     * Each call starts a new AsyncTask; positions are processed in order on a worker thread, which
     * writes itemBadges and the entry bitmaps, while getView reads them on the UI thread after
     * each progress update.
     */
    @SuppressLint("StaticFieldLeak")
    public void updatePreviews() {
        final BadgeAdapter adapter = this;
        new AsyncTask<Void, Void, Void>() {
            ArrayList<Bitmap> previews = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getAtom(i) == null) {
                        continue;
                    }
                    int thumbnailIdx = -1;
                    ArrayList<AtomEntry> parsedBadges = null;
                    // Entries are loaded only when this position has none yet; because positions
                    // are walked in increasing order, when every earlier position already has a
                    // list the new list lands exactly at index i.
                    if (itemBadges.size() <= i) {
                        parsedBadges = adapter.getAtom(i).loadAtoms(false);
                    }
                    if (parsedBadges != null) {
                        itemBadges.add(i, parsedBadges);
                    } else if (itemBadges.size() <= i) {
                        continue;
                    } else {
                        // With cached entries, the entry to recolor is the last one that already
                        // has a thumbnail.
                        for (AtomEntry atomEntry : itemBadges.get(i)) {
                            thumbnailIdx = atomEntry.getThumbnail() != null ? itemBadges.get(i).indexOf(atomEntry) : thumbnailIdx;
                        }
                    }
                    // Each entry without a bitmap gets its thumbnail from the archive member named
                    // by its own atom path, and that entry becomes the one recolored; when several
                    // qualify, the last one wins.
                    for (int j = 0; j < itemBadges.get(i).size(); j++) {
                        if (itemBadges.get(i).get(j).getBitmap() == null) {
                            String zipAssetFile = adapter.getAtom(i).getAtomPath();
                            if (zipAssetFile != null && itemBadges.get(i).get(j).getAtomPath() != null) {
                                itemBadges.get(i).get(j).setThumbnail(readEntryFromZip(zipAssetFile, itemBadges.get(i).get(j).getAtomPath()));
                                thumbnailIdx = j;
                            }
                        }
                    }
                    // Starts from the resource defaults; the loops below may replace them, with
                    // later matches winning.
                    int toningColor = ResourceHelper.getColor2("badge_toning_color");
                    int sourceColor = ResourceHelper.getColor2("badge_source_color");
                    // putBadge overrides are read before the position's own entries, so an entry
                    // of the position itself can still replace them.
                    for (AtomEntry badge : badgesByKey.values()) {
                        if (badge.getResourceType().equals("color")) {
                            String colorDescr = null;
                            // A value that parseColor rejects is logged and the previous color
                            // stays.
                            if (badge.getExtra("badge_toning_color") != null) {
                                try {
                                    colorDescr = badge.getExtra("badge_toning_color");
                                    if (colorDescr != null) {
                                        toningColor = colorParser.parseColor(colorDescr);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (badge.getExtra("badge_source_color") != null) {
                                try {
                                    colorDescr = badge.getExtra("badge_source_color");
                                    if (colorDescr != null) {
                                        sourceColor = colorParser.parseColor(colorDescr);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    for (int j = 0; j < itemBadges.get(i).size(); j++) {
                        // The selected position skips its own toning color, so its preview keeps
                        // the override or default toning color, while its own source color still
                        // applies.
                        if (i != selectedPosition && itemBadges.get(i).get(j).getExtra("badge_toning_color") != null) {
                            try {
                                String colorDescr = itemBadges.get(i).get(j).getExtra("badge_toning_color");
                                if (colorDescr != null) {
                                    toningColor = colorParser.parseColor(colorDescr);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (itemBadges.get(i).get(j).getExtra("badge_source_color") != null) {
                            try {
                                String colorDescr = itemBadges.get(i).get(j).getExtra("badge_source_color");
                                if (colorDescr != null) {
                                    sourceColor = colorParser.parseColor(colorDescr);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Bitmap bitmap = null;
                    // The old bitmap is set aside, and the entry's bitmap becomes its thumbnail
                    // passed through GraphicsUtils.recolorBitmap with the source and toning colors
                    // found above.
                    if (thumbnailIdx >= 0 && itemBadges.get(i).size() > thumbnailIdx) {
                        bitmap = itemBadges.get(i).get(thumbnailIdx).getBitmap();
                        itemBadges.get(i).get(thumbnailIdx).setBitmap(
                                GraphicsUtils.recolorBitmap(itemBadges.get(i).get(thumbnailIdx).getThumbnail(), sourceColor, toningColor));
                    } else if (thumbnailIdx < 0 && itemBadges.get(i).size() > 0 && adapter.getAtom(i) != null
                            && adapter.getAtom(i).getAtomPath() != null) {
                        bitmap = itemBadges.get(i).get(0).getBitmap();
                        itemBadges.get(i).get(0).setBitmap(readPreviewFromZip(adapter.getAtom(i).getAtomPath()));
                    }
                    // Triggers onProgressUpdate on the UI thread, which calls
                    // notifyDataSetChanged, so each position redraws as soon as it is done.
                    publishProgress();
                    // Replaced bitmaps that are not recycled are collected in previews.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        previews.add(bitmap);
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                refreshView(values);
            }

            protected void refreshView(Void... values) {
                notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Void v) {
                finishPreviews(v);
            }

            protected void finishPreviews(Void v) {
            }

        }.execute();
    }

    /**
     * Opens the asset archive and scans every member, decoding the one named preview.png; the scan
     * continues after a match, so a later member with that name replaces it. Returns null when
     * previews are off, when nothing matches or when opening fails; an error on one member is
     * logged and the scan goes on.
     */
    private Bitmap readPreviewFromZip(String zipAssetFile) {
        Bitmap preview = null;
        if (isPreviewEnabled()) {
            try {
                ZipInputStream zin = new ZipInputStream(getContext().getAssets().open(zipAssetFile));
                ZipEntry ze;
                int count = 0;
                while ((ze = zin.getNextEntry()) != null) {
                    count++;
                    try {
                        if (ze.isDirectory()) {
                            Logger.log("AtomParser", "Directory " + count + " " + ze.getName());
                        } else {
                            Logger.log("AtomParser", "File " + count + " " + ze.getName());
                            if (ze.getName().equals("preview.png")) {
                                preview = BitmapFactory.decodeStream(zin);
                                zin.closeEntry();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                zin.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return preview;
    }

    /**
     * Same scan as readPreviewFromZip, but it matches the given member name exactly, including any
     * folder prefix.
     */
    private Bitmap readEntryFromZip(String zipAssetFile, String entryName) {
        Bitmap preview = null;
        if (isPreviewEnabled()) {
            try {
                ZipInputStream zin = new ZipInputStream(getContext().getAssets().open(zipAssetFile));
                ZipEntry ze;
                int count = 0;
                while ((ze = zin.getNextEntry()) != null) {
                    count++;
                    try {
                        if (ze.isDirectory()) {
                            Logger.log("AtomParser", "Directory " + count + " " + ze.getName());
                        } else {
                            Logger.log("AtomParser", "File " + count + " " + ze.getName());
                            if (ze.getName().equals(entryName)) {
                                preview = BitmapFactory.decodeStream(zin);
                                zin.closeEntry();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                zin.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return preview;
    }

    /**
     * Position 0 becomes a new AtomResourceManager with no path set here, paired with the default
     * entries at itemBadges index 0, so the supplied managers occupy positions 1 and up; because
     * position 0 already has entries, updatePreviews does not load it.
     */
    public void setItems(ArrayList<AtomResourceManager> resourceManagers, AtomEntry[] defPreviews) {
        atoms = new ArrayList<>(resourceManagers);
        itemBadges = new ArrayList<>();
        itemBadges.add(new ArrayList(Arrays.asList(defPreviews)));
        atoms.add(0, new AtomResourceManager(getContext()));
        updatePreviews();
    }

    /**
     * Reuses the ViewHolder stored in the row tag when a recycled row is passed in.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        ViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) ResourceHelper.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(itemLayoutId, parent, false);

            holder = new ViewHolder();

            holder.preview = (ImageView) row.findViewById(ResourceHelper.getViewId("ivPreview"));
            holder.background = (LinearLayout) row.findViewById(ResourceHelper.getViewId("llItemBg"));
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        boolean needDefault = true;

        // The last entry with a bitmap wins; a position with no bitmap clears the image so that a
        // recycled row does not keep the old picture.
        if (itemBadges.size() > position && itemBadges.get(position) != null) {
            for (AtomEntry atom : itemBadges.get(position)) {
                if (atom.getBitmap() != null) {
                    holder.preview.setImageBitmap(atom.getBitmap());
                    needDefault = false;
                }
            }
        }
        if (needDefault) {
            holder.preview.setImageBitmap(null);
        }

        if (position == selectedPosition) {
            holder.background.setBackgroundColor(selectedColor);
        } else {
            holder.background.setBackgroundColor(unselectedColor);
        }
        return row;
    }

    /**
     * Only atoms changes; itemBadges and the ArrayAdapter's list keep their contents.
     */
    public void removeAtom(AtomResourceManager atom) {
        if (atoms.contains(atom)) {
            atoms.remove(atom);
        }
    }

    /**
     * Out-of-range positions, including -1, give null instead of throwing.
     */
    public AtomResourceManager getAtom(int i) {
        return (i >= 0) && (i < atoms.size()) ? atoms.get(i) : null;
    }

    public int indexOfAtom(AtomResourceManager atom) {
        return atoms == null ? -1 : atoms.indexOf(atom);
    }

    /**
     * Caches the two views of a row so that findViewById runs only when a row is inflated.
     */
    private class ViewHolder {
        ImageView preview;
        LinearLayout background;
    }

    @Override
    public int getCount() {
        return atoms == null ? 0 : atoms.size();
    }


}

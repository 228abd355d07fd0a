/*
 * Holds one editable layout preset: a list of blocks, where each block is a rectangle in field
 * coordinates carrying a FixedPositionBlock of cells given as fractions of that rectangle, plus a
 * name, origin, mod value and item ids. The constructor loads the paints and drawables, and
 * drawPresetScaled paints the unselected blocks first and the selected block last, with fills,
 * position markers and a resize frame; getPreviewBitmap caches one such rendering.
 * findBestPosition searches the blocks that contain a point for the nearest group of cells and
 * returns it in absolute coordinates. exportPresetXml writes the preset as XML to a .mlp file in
 * external storage, and importPresetXml reads that format back from a file or an "asset:" path,
 * rescaling the blocks to the current screen and bar sizes. createXmlParser opens the input reader
 * and keeps it in a field, and closeXmlInput must close it once parsing ends.
 */
package com.belnevo.launcher.itemfield.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.belnevo.launcher.LauncherApplication;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.StoragePermissions;
import com.belnevo.launcher.GraphicsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TablePreset {

    private String presetName;
    private float presetLeft;
    private float presetTop;
    private int presetMod;
    /**
     * Both ids stay -1 until a setter assigns them; nothing in this class reads them.
     */
    private long itemId = -1;
    private long itemGroupId = -1;
    /**
     * Always a non-null list after the constructor or an import, but setBlocks can store null;
     * addBlock recreates the list in that case, while findBestPosition and exportPresetXml would
     * throw on null.
     */
    private ArrayList<BlockItem> blocks;


    /**
     * Shrinks every drawn cell rectangle by this amount on each side, and the position marker by
     * twice this amount.
     */
    private float blockInset;

    /**
     * Each paint's colour alpha is recorded once in the matching float field, because the draw
     * methods overwrite the alpha on every call; multiplying the scale by the recorded base keeps
     * repeated calls from compounding, e.g. base 200 drawn at scale 0.5 gives 100 and a later call
     * at scale 1 gives 200 again, not 100.
     */
    private final Paint blockFillPaint = new Paint();
    private final float blockFillAlpha;
    private final Paint blockStrokePaint;
    private final float blockStrokeAlpha;
    private final Paint selectedFillPaint;
    private final float selectedFillAlpha;
    private final Paint selectedRectPaint;
    private final float selectedRectAlpha;
    private final Paint selectedRectStrokePaint;
    private final float selectedRectStrokeAlpha;
    private final Paint selectedStrokePaint;
    private final float selectedStrokeAlpha;

    private final Drawable positionDrawable;
    private final Drawable resizeFrameDrawable;

    /**
     * Index into blocks of the block drawn highlighted and last; -1 means none. Any non-negative
     * value must be a valid index when drawPresetScaled runs, since it is passed straight to
     * blocks.get.
     */
    private int selectedIndex = -1;

    /**
     * Preview rendering reused by getPreviewBitmap while the requested preview size stays the
     * same.
     */
    private Bitmap cachedBitmap;

    /**
     * Set by createXmlParser and cleared by closeXmlInput, so it lives only for the length of one
     * import.
     */
    private Reader xmlInputReader;

    /**
     * Copies each given BlockItem into a new BlockItem owned by this preset, wrapping its block in
     * a new FixedPositionBlock, so the caller's list itself is not shared; a null list gives an
     * empty preset.
     */
    public TablePreset(ArrayList<BlockItem> blocks, float left, float top) {
        blockFillPaint.setColor(LauncherApplication.appContext.getResources().getColor(
                ResourceHelper.getColorId("block_body_color_unselected")));
        blockFillAlpha = blockFillPaint.getAlpha();

        blockStrokePaint = new Paint();
        blockStrokePaint.setStyle(Paint.Style.STROKE);
        blockStrokePaint.setStrokeWidth(2);
        blockStrokePaint.setColor(LauncherApplication.appContext.getResources().getColor(
                ResourceHelper.getColorId("block_body_color_stroke_unselected")));
        blockStrokeAlpha = blockStrokePaint.getAlpha();

        selectedFillPaint = new Paint();
        selectedFillPaint.setColor(LauncherApplication.appContext.getResources().getColor(ResourceHelper.getColorId("block_body_color_selected")));
        selectedFillAlpha = selectedFillPaint.getAlpha();

        selectedRectPaint = new Paint();
        selectedRectPaint.setColor(LauncherApplication.appContext.getResources().getColor(ResourceHelper.getColorId("block_body_color_selected_rect")));
        selectedRectAlpha = selectedRectPaint.getAlpha();

        selectedRectStrokePaint = new Paint();
        selectedRectStrokePaint.setColor(LauncherApplication.appContext.getResources().getColor(ResourceHelper.getColorId("block_body_color_selected_rect")));
        selectedRectStrokePaint.setStrokeWidth(GraphicsUtils.dpToPx(1.5f, LauncherApplication.appContext));
        selectedRectStrokePaint.setStyle(Paint.Style.STROKE);
        selectedRectStrokeAlpha = selectedRectStrokePaint.getAlpha();

        selectedStrokePaint = new Paint();
        selectedStrokePaint.setStyle(Paint.Style.STROKE);
        selectedStrokePaint.setStrokeWidth(2);
        selectedStrokePaint.setColor(LauncherApplication.appContext.getResources().getColor(ResourceHelper.getColorId("block_body_color_stroke_selected")));
        selectedStrokeAlpha = selectedStrokePaint.getAlpha();

        // Context.getDrawable(int) exists only from API 21, so older devices go through
        // Resources.getDrawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            positionDrawable = LauncherApplication.appContext.getDrawable(ResourceHelper.getDrawableId("editor_position"));
        } else {
            positionDrawable = LauncherApplication.appContext.getResources().getDrawable(ResourceHelper.getDrawableId("editor_position"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resizeFrameDrawable = LauncherApplication.appContext.getDrawable(ResourceHelper.getDrawableId("resize_frame"));
        } else {
            resizeFrameDrawable = LauncherApplication.appContext.getResources().getDrawable(ResourceHelper.getDrawableId("resize_frame"));
        }

        blockInset = LauncherDefaults.tableGroupItemMargin;

        this.blocks = new ArrayList<>();
        // Only the block geometry and cells are carried over; the copies get no lastUpdate or
        // state from the source items here.
        if (blocks != null) {
            for (BlockItem blockItem :
                    blocks) {
                this.blocks.add(new BlockItem(this, new FixedPositionBlock(blockItem.block), blockItem.x, blockItem.y, blockItem.width, blockItem.height));
            }
        }
        presetLeft = left;
        presetTop = top;
    }


    public String getPresetName() {
        return presetName;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public int getPresetMod() {
        return presetMod;
    }

    public void setPresetMod(int presetMod) {
        this.presetMod = presetMod;
    }

    public float getPresetLeft() {
        return presetLeft;
    }

    public void setPresetLeft(float presetLeft) {
        this.presetLeft = presetLeft;
    }

    public float getPresetTop() {
        return presetTop;
    }

    public void setPresetTop(float presetTop) {
        this.presetTop = presetTop;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getItemGroupId() {
        return itemGroupId;
    }

    public void setItemGroupId(long itemGroupId) {
        this.itemGroupId = itemGroupId;
    }

    /**
     * Assigns ids to blocks by position in the list, the inverse of collectBlockIds; with 3 blocks
     * and 2 ids the third block keeps its current value, and surplus ids are ignored. blockIds
     * must be non-null whenever blocks is non-null.
     */
    public void restoreBlockIds(ArrayList<Long> blockIds) {
        if (getBlocks() != null) {
            int count = 0;
            for (BlockItem blockItem :
                    getBlocks()) {
                if (blockIds.size() > count) {
                    blockItem.setLastUpdate(blockIds.get(count));
                }
                count++;
            }
        }
    }

    /**
     * Returns each block's lastUpdate in list order, so the result lines up index for index with
     * what restoreBlockIds expects; a null block list gives an empty result.
     */
    public ArrayList<Long> collectBlockIds() {
        ArrayList<Long> blockIds = new ArrayList<>();
        if (getBlocks() != null) {
            for (BlockItem blockItem :
                    getBlocks()) {
                blockIds.add(blockItem.getLastUpdate());
            }
        }

        return blockIds;
    }

    /**
     * Returns the centre of the bounding range of the cell centres rather than an arithmetic
     * average: cells at x 0.25, 0.5 and 0.75 give 0.5, and the same holds if 0.5 appears several
     * times.
     */
    private PointF computeMean(ArrayList<FixedPositionBlock.Cell> cells) {
        float maxX = Float.MIN_VALUE;
        float minX = Float.MAX_VALUE;
        float maxY = Float.MIN_VALUE;
        float minY = Float.MAX_VALUE;
        for (FixedPositionBlock.Cell cell :
                cells) {
            Logger.log("TablePreset", "Getting mean:" + cell.x + "x" + cell.y);
            if (cell.x < minX) {
                minX = cell.x;
            }
            if (cell.x > maxX) {
                maxX = cell.x;
            }
            if (cell.y < minY) {
                minY = cell.y;
            }
            if (cell.y > maxY) {
                maxY = cell.y;
            }
        }
        // Midpoint of min and max on each axis, e.g. minY 0.2 and maxY 0.6 give 0.4.
        PointF resMean = new PointF((maxX - minX) / 2f + minX, (maxY - minY) / 2f + minY);

        return resMean;
    }

    /**
     * Adds the width of the first cell seen in each distinct column x and the height of the first
     * cell seen in each distinct row y, so a 2 by 2 group of cells each 0.25 wide and high spans
     * 0.5 by 0.5, not 1 by 1. Float values are matched by exact equality, so near-equal positions
     * count as separate columns.
     */
    private PointF computeSize(ArrayList<FixedPositionBlock.Cell> cells) {
        float width = 0f;
        float height = 0f;
        ArrayList<Float> processedX = new ArrayList<>();
        ArrayList<Float> processedY = new ArrayList<>();
        for (FixedPositionBlock.Cell cell :
                cells) {
            Logger.log("TablePreset", "Getting size:" + cell.x + "x" + cell.y);
            if (!processedX.contains(cell.x)) {
                processedX.add(cell.x);
                Logger.log("TablePreset", "Adding horizontal size:" + cell.width);
                width += cell.width;
            }
            if (!processedY.contains(cell.y)) {
                processedY.add(cell.y);
                Logger.log("TablePreset", "Adding vertical size:" + cell.height);
                height += cell.height;
            }
        }
        PointF resSize = new PointF(width, height);

        return resSize;
    }

    /**
     * Stores the given list itself, so later changes made by the caller to that list show up in
     * this preset.
     */
    public void setBlocks(ArrayList<BlockItem> blocks) {
        this.blocks = blocks;
    }

    public ArrayList<BlockItem> getBlocks() {
        return blocks;
    }

    /**
     * left and top are a point in the same coordinates as the block rectangles, and width and
     * height are the size of the item to be placed. Returns null when no block contains the point;
     * otherwise the cell group whose centre is nearest the point, aligned to the item size and
     * converted to absolute coordinates.
     */
    public FixedPositionBlock.Cell findBestPosition(float left, float top, float width, float height, float margin, float minWidth, float minHeight) {
        FixedPositionBlock.Cell resPosition = null;
        BlockItem resBlock = null;

        float bestDistance = Float.MAX_VALUE;
        for (BlockItem blockItem :
                blocks) {
            // Edges count as inside, so a point exactly on a block's right or bottom edge still
            // considers that block.
            if (blockItem.x > left || blockItem.x + blockItem.width < left || blockItem.y > top || blockItem.y + blockItem.height < top) {
                continue;
            }
            // The point is passed relative to the block's top-left corner; the returned cells are
            // fractions of the block, which is why their centre and size are later multiplied by
            // the block's width and height.
            ArrayList<FixedPositionBlock.Cell> positions = blockItem.block.findNearestCell(left - blockItem.x, top - blockItem.y, blockItem.width, blockItem.height, width, height);
            for (FixedPositionBlock.Cell pos :
                    positions) {
                Logger.log("TablePreset", "Added position for block" + blockItem.x + "x" + blockItem.y + "(" + blockItem.width + "-" + blockItem.height + ")" + pos.x + "x" + pos.y + "(" + pos.width + "-" + pos.height + ")");
            }
            PointF mean = computeMean(positions);
            Logger.log("TablePreset", "Calculated mean:" + mean.x+ "x" + mean.y);
            PointF size = computeSize(positions);
            Logger.log("TablePreset", "Calculated size:" + size.x+ "x" + size.y);
            // Distance in absolute units from the point to the group centre, e.g. block x 100
            // width 400, mean.x 0.5 puts the centre at 300, so a point at left 260 is 40 away
            // horizontally.
            float distance = (float) Math.sqrt(Math.pow(left - (blockItem.x + blockItem.width * mean.x), 2) + Math.pow(top - (blockItem.y + blockItem.height * mean.y), 2));
            // Strictly smaller distances replace the current choice, so on a tie the earlier block
            // in the list wins.
            if (distance < bestDistance) {
                resPosition = new FixedPositionBlock.Cell(mean.x, mean.y, size.x, size.y);
                resBlock = blockItem;
                bestDistance = distance;
            }
        }
        if (resBlock != null && resPosition != null) {
            // Number of cells the item covers on each axis, e.g. item width 300 over cells 0.25 of
            // a 400-wide block (100 units) rounds to 3.
            int blocksHor = Math.round(width / (resPosition.width * resBlock.width));
            int blocksVert = Math.round(height / (resPosition.height * resBlock.height));
            Logger.log("BlockPositioning", "Calculated desired blocks: " + blocksHor + "x" + blocksVert
                    + " itemWidth=" + width + " resPosition.width=" + resPosition.width + " resBlock.width=" + resBlock.width
                    + " itemHeight=" + height + " resPosition.height=" + resPosition.height + " resBlock.height=" + resBlock.height);

            // A single cell needs no alignment; alignCell is asked to expand the position only
            // when the item covers more than one cell on some axis.
            if (blocksHor > 1 || blocksVert > 1) {
                resPosition = resBlock.block.alignCell(resPosition, blocksHor, blocksVert, margin, minWidth);
            }
            Logger.log("TablePreset", "Optimal position:" + resPosition.x+ "x" + resPosition.y + ", size:" + resPosition.width+ "x" + resPosition.height);
            Logger.log("TablePreset", "Block position:" + resBlock.x+ "x" + resBlock.y + ", size:" + resBlock.width+ "x" + resBlock.height);
            // Convert the block-relative cell into absolute coordinates
            FixedPositionBlock.Cell finalPosition = new FixedPositionBlock.Cell(resBlock.x + resPosition.x * (resBlock.width), resBlock.y + resPosition.y * (resBlock.height), resPosition.width * resBlock.width, resPosition.height * resBlock.height);
            // The absolute Cell is a new object built from coordinates only, so the span worked
            // out for the relative cell is copied onto it.
            finalPosition.setSpan(resPosition.getSpan());
            resPosition = finalPosition;
            Logger.log("TablePreset", "Final position:" + resPosition.toString());
        }

        return resPosition;
    }

    /**
     * Later blocks move down one index; selectedIndex is not changed here, so callers must reset
     * it when the removal affects the selection.
     */
    public void removeBlock(int blockIndexToRemove) {
        blocks.remove(blockIndexToRemove);
    }

    /**
     * Relies on addBlock appending at the end, so the last element is the one just created.
     */
    public void addBlockWithIds(FixedPositionBlock block, float x, float y, float width, float height, long id, int mod) {
        addBlock(block, x, y, width, height);
        blocks.get(blocks.size() - 1).setLastUpdate(id);
        blocks.get(blocks.size() - 1).setState(mod);
    }

    public void addBlock(FixedPositionBlock block, float x, float y, float width, float height) {
        if (blocks == null) {
            blocks = new ArrayList<>();
        }
        blocks.add(new BlockItem(this, block, x, y, width, height));
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
    
    /**
     * Sets the shared selectedRectPaint alpha even when drawRect is false, and that alpha stays on
     * the paint for the next draw call.
     */
    public void drawSelectedRect(Canvas canvas, float alpha, float width, float height, boolean drawRect) {
        selectedRectPaint.setAlpha((int) (alpha * selectedRectAlpha));
        if (drawRect) {
            canvas.drawRect(new RectF(0, 0, width, height), selectedRectPaint);
        }
    }

    /**
     * Draws at full opacity, with scale 1.
     */
    public void drawPreset(Canvas canvas, ArrayList<Rect> freeAreas, float width, float height, boolean drawSelectedRect) {
        drawPresetScaled(canvas, freeAreas, 1f,width, height, drawSelectedRect);
    }

    /**
     * scale only changes opacity, never geometry: each paint's alpha becomes scale times its base,
     * e.g. 0.5 times 255 gives 127. The optional background goes first, then every unselected
     * block, then the selected block, so the selection paints over its neighbours.
     */
    public void drawPresetScaled(Canvas canvas, ArrayList<Rect> freeAreas, float scale, float width, float height, boolean drawSelectedRect) {
        selectedRectStrokePaint.setAlpha((int) (scale * selectedRectStrokeAlpha));
        selectedRectPaint.setAlpha((int) (scale * selectedRectAlpha));
        if (drawSelectedRect) {
            canvas.drawRect(new RectF(0, 0, width, height), selectedRectPaint);
        }

        // With no blocks only the optional background rectangle is drawn.
        if (blocks == null || blocks.size() == 0) {
            return;
        }

        selectedFillPaint.setAlpha((int) (scale * selectedFillAlpha));
        blockFillPaint.setAlpha((int) (scale * blockFillAlpha));
        selectedStrokePaint.setAlpha((int) (scale * selectedStrokeAlpha));
        blockStrokePaint.setAlpha((int) (scale * blockStrokeAlpha));
        // The frame drawable has no recorded base alpha, so full opacity 255 is scaled directly.
        resizeFrameDrawable.setAlpha((int) (255f * scale));
        int count = -1;
        for (BlockItem block :
                blocks) {
            count++;
            // The selected block is skipped here and drawn after the loop so that it ends up on
            // top.
            if (count == selectedIndex) {
                continue;
            }
            // Outline pulled in 2 units from each block edge so that strokes of adjacent blocks do
            // not overlap.
            canvas.drawRect(2 + block.x, 2 + block.y, block.x + block.width - 2, block.y + block.height - 2, blockStrokePaint);
            for (FixedPositionBlock.Cell cell :
                    block.block.getCells()) {
                // Smaller of the cell's absolute width and height, used to keep the position
                // marker square; a cell 0.5 by 0.25 of a 400 by 400 block gives 200 by 100, so
                // 100.
                int cellSize = (int) Math.min(cell.width * block.width, cell.height * block.height);
                // Cell x and y are centres, so the rectangle spans half the cell size either side,
                // then shrinks by blockInset: block x 100 width 400, cell x 0.25 width 0.5 and
                // inset 4 give left 104 and right 296.
                Rect res = new Rect((int) (block.x + cell.x * block.width - 0.5f * cell.width * block.width + blockInset), (int) (block.y + cell.y * block.height - 0.5f * cell.height * block.height + blockInset), (int) (block.x + cell.x * block.width + 0.5f * cell.width * block.width - blockInset), (int) (block.y + cell.y * block.height + 0.5f * cell.height * block.height - blockInset));
                canvas.drawRect(res, blockFillPaint);
                    boolean isFree = true;
                    // With freeAreas null every cell gets a marker, as in the preview bitmap.
                    if (freeAreas != null) {
                        for (Rect actualFree : freeAreas) {
                            // A cell gets no position marker when it contains the centre of any
                            // rectangle in freeAreas, or when its centre lies inside one. Both are
                            // page coordinates.
                            if (res.contains(actualFree.centerX(), actualFree.centerY()) || actualFree.contains(res.centerX(), res.centerY())) {
                                isFree = false;
                                break;
                            }
                        }
                    }

                    if (isFree) {
                        // Marker square spans a quarter of cellSize either side of the cell
                        // centre, less twice the inset on each side: cellSize 100 and inset 4 give
                        // 50 minus 16, so 34 wide.
                        res = new Rect((int) (block.x + cell.x * block.width - 0.25f * cellSize + blockInset * 2), (int) (block.y + cell.y * block.height - 0.25f * cellSize + blockInset * 2), (int) (block.x + cell.x * block.width + 0.25f * cellSize - blockInset * 2), (int) (block.y + cell.y * block.height + 0.25f * cellSize - blockInset * 2));
                        // A marker narrower than minCrossSize is widened to exactly that size
                        // around the same centre: width 34 with minimum 48 shifts left by 7 and
                        // sets right to left plus 48, keeping the centre where it was.
                        if (res.width() < LauncherDefaults.minCrossSize) {
                            res.offset((int) ((res.width() - LauncherDefaults.minCrossSize) / 2f), 0);
                            res.right = (int) (res.left + LauncherDefaults.minCrossSize);
                        }
                        // Same widening on the vertical axis, shifting top by half the shortfall
                        // before fixing bottom.
                        if (res.height() < LauncherDefaults.minCrossSize) {
                            res.offset(0, (int) ((res.height() - LauncherDefaults.minCrossSize) / 2f));
                            res.bottom = (int) (res.top + LauncherDefaults.minCrossSize);
                        }
                        positionDrawable.setBounds(res);
                        positionDrawable.draw(canvas);
                    }
            }
        }

        // Repeats the per-cell drawing for the selected block with the selected stroke and fill
        // paints, then adds the resize frame over its whole rectangle.
        if (selectedIndex >= 0) {
            canvas.drawRect(new RectF(2 + blocks.get(selectedIndex).x, 2 + blocks.get(selectedIndex).y, blocks.get(selectedIndex).x + blocks.get(selectedIndex).width - 2, blocks.get(selectedIndex).y + blocks.get(selectedIndex).height - 2), selectedStrokePaint);
            for (FixedPositionBlock.Cell cell :
                    blocks.get(selectedIndex).block.getCells()) {
                int cellSize = (int) Math.min(cell.width * blocks.get(selectedIndex).width, cell.height * blocks.get(selectedIndex).height);
                // Same centre-based cell rectangle as for unselected blocks, read through
                // blocks.get(selectedIndex).
                Rect res = new Rect((int) (blocks.get(selectedIndex).x + blocks.get(selectedIndex).width * cell.x - 0.5f * blocks.get(selectedIndex).width * cell.width + blockInset), (int) (blocks.get(selectedIndex).y + blocks.get(selectedIndex).height * cell.y - 0.5f * blocks.get(selectedIndex).height * cell.height + blockInset), (int) (blocks.get(selectedIndex).x + blocks.get(selectedIndex).width * cell.x + 0.5f * blocks.get(selectedIndex).width * cell.width - blockInset), (int) (blocks.get(selectedIndex).y + blocks.get(selectedIndex).height * cell.y + 0.5f * blocks.get(selectedIndex).height * cell.height - blockInset));
                canvas.drawRect(res, selectedFillPaint);
                    boolean isFree = true;
                    if (freeAreas != null) {
                        for (Rect actualFree : freeAreas) {
                            if (res.contains(actualFree.centerX(), actualFree.centerY()) || actualFree.contains(res.centerX(), res.centerY())) {
                                isFree = false;
                                break;
                            }
                        }
                    }

                    if (isFree) {
                        res = new Rect((int) (blocks.get(selectedIndex).x + blocks.get(selectedIndex).width * cell.x - 0.25f * cellSize + blockInset * 2), (int) (blocks.get(selectedIndex).y + blocks.get(selectedIndex).height * cell.y - 0.25f * cellSize + blockInset * 2), (int) (blocks.get(selectedIndex).x + blocks.get(selectedIndex).width * cell.x + 0.25f * cellSize - blockInset * 2), (int) (blocks.get(selectedIndex).y + blocks.get(selectedIndex).height * cell.y + 0.25f * cellSize - blockInset * 2));
                        if (res.width() < LauncherDefaults.minCrossSize) {
                            res.offset((int) ((res.width() - LauncherDefaults.minCrossSize) / 2f), 0);
                            res.right = (int) (res.left + LauncherDefaults.minCrossSize);
                        }
                        if (res.height() < LauncherDefaults.minCrossSize) {
                            res.offset(0, (int) ((res.height() - LauncherDefaults.minCrossSize) / 2f));
                            res.bottom = (int) (res.top + LauncherDefaults.minCrossSize);
                        }
                        positionDrawable.setBounds(res);
                        positionDrawable.draw(canvas);
                    }
            }

            // The frame uses the block's full rectangle, truncated to ints, without the 2-unit or
            // inset margins used for the other shapes.
            resizeFrameDrawable.setBounds((int) blocks.get(selectedIndex).x, (int) blocks.get(selectedIndex).y, (int) (blocks.get(selectedIndex).x + blocks.get(selectedIndex).width), (int) (blocks.get(selectedIndex).y + blocks.get(selectedIndex).height));
            resizeFrameDrawable.draw(canvas);
        }
    }

    /**
     * The cache is rebuilt only when the stored bitmap's size differs from previewWidth by
     * previewHeight; otherwise the old bitmap is returned unchanged, even if blocks, width or
     * height have changed since it was drawn.
     */
    public Bitmap getPreviewBitmap(int width, int height, int previewWidth, int previewHeight) {
        if (cachedBitmap == null || cachedBitmap.getWidth() != previewWidth || cachedBitmap.getHeight() != previewHeight) {
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }

            // The preset is always drawn at the full width and height first, so block coordinates
            // need no rescaling, and only then shrunk to the preview size.
            cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cachedBitmap);
            // Outlines the whole canvas with the unselected stroke paint before the blocks are
            // drawn.
            canvas.drawRect(0, 0, width, height, blockStrokePaint);
            drawPreset(canvas, null, width, height, false);
            if (previewHeight != height || previewWidth != width) {
                // After this the cached bitmap has the preview size, which is what the cache check
                // compares against on the next call.
                cachedBitmap = Bitmap.createScaledBitmap(cachedBitmap, previewWidth, previewHeight, true);
            }
        }

        return cachedBitmap;
    }

    /**
     * Element names of the preset XML format, shared by export and import; renaming any of them
     * stops previously exported files from being read back into the same fields.
     */
    private final String presetTag = "preset";
    private final String fieldWidthTag = "field_width";
    private final String fieldHeightTag = "field_height";
    private final String presetNameTag = "preset_name";
    private final String presetLeftTag = "preset_left";
    private final String presetTopTag = "preset_top";
    private final String presetModTag = "preset_mod";
    private final String presetTopOverTag = "preset_top_over";
    private final String presetBotOverTag = "preset_bot_over";
    private final String presetLeftOverTag = "preset_left_over";
    private final String presetRightOverTag = "preset_right_over";
    private final String presetBlocksTag = "preset_blocks";
    private final String blockTag = "block";
    private final String blockXTag = "block_x";
    private final String blockYTag = "block_y";
    private final String blockWTag = "block_w";
    private final String blockHTag = "block_h";
    private final String blockModTag = "block_mod";
    private final String blockPositionsTag = "block_positions";
    private final String blockHorCountTag = "block_hor_count";
    private final String blockVerCountTag = "block_ver_count";
    private final String blockPositionTag = "block_position";
    private final String positionXTag = "position_x";
    private final String positionYTag = "position_y";
    private final String positionWTag = "position_w";
    private final String positionHTag = "position_h";

    /**
     * Returns without writing when storage permission is missing. Builds a preset element holding
     * field size, name, origin, mod, the current bar overlays and every block with its cells, then
     * writes it to <external storage>/<preset name>.mlp, replacing any existing file. Write errors
     * are logged and give no toast; errors from the transform itself are thrown to the caller.
     */
    public void exportPresetXml(MainActivity mainActivity, int screenWidth, int screenHeight) throws TransformerException {
        if (!StoragePermissions.getInstance(mainActivity).checkStoragePermission()) {
            return;
        }

        Document xmlDocument = null;
        try {
            // If no DocumentBuilder can be configured the exception is only logged and xmlDocument
            // stays null, so nothing is written.
            xmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        } catch (ParserConfigurationException e) {
            Logger.logException(e);
        }

        if (xmlDocument != null) {
            Element preset = xmlDocument.createElement(presetTag);
            xmlDocument.appendChild(preset);

            Element fieldWidth = xmlDocument.createElement(fieldWidthTag);
            preset.appendChild(fieldWidth);
            fieldWidth.setTextContent(String.valueOf(screenWidth));
            Element fieldHeight = xmlDocument.createElement(fieldHeightTag);
            preset.appendChild(fieldHeight);
            fieldHeight.setTextContent(String.valueOf(screenHeight));

            Element name = xmlDocument.createElement(presetNameTag);
            preset.appendChild(name);
            name.setTextContent(getPresetName());

            Element left = xmlDocument.createElement(presetLeftTag);
            preset.appendChild(left);
            // The origin is stored modulo the screen size, keeping only the offset within one
            // screen: left 2500 with screenWidth 1080 is saved as 340.
            left.setTextContent(String.valueOf(getPresetLeft() % screenWidth));

            Element top = xmlDocument.createElement(presetTopTag);
            preset.appendChild(top);
            top.setTextContent(String.valueOf(getPresetTop() % screenHeight));

            Element mod = xmlDocument.createElement(presetModTag);
            preset.appendChild(mod);
            mod.setTextContent(String.valueOf(getPresetMod()));

            Element topOver = xmlDocument.createElement(presetTopOverTag);
            preset.appendChild(topOver);
            // Same sum that importPresetXml uses for the current top overlay, so a file
            // re-imported with unchanged bars gets no vertical shift.
            topOver.setTextContent(String.valueOf(LauncherDefaults.statusBarHeight + mainActivity.getTopBarHeight()));

            Element botOver = xmlDocument.createElement(presetBotOverTag);
            preset.appendChild(botOver);
            botOver.setTextContent(String.valueOf(mainActivity.getBotBarHeight()));

            Element rightOver = xmlDocument.createElement(presetRightOverTag);
            preset.appendChild(rightOver);
            rightOver.setTextContent(String.valueOf(mainActivity.getSideBarWidth()));

            Element blocksContainer = xmlDocument.createElement(presetBlocksTag);
            preset.appendChild(blocksContainer);
            // Requires a non-null block list; an empty one gives an empty preset_blocks element.
            for (BlockItem block :
                    blocks) {
                Element blockItem = xmlDocument.createElement(blockTag);
                blocksContainer.appendChild(blockItem);

                Element blockX = xmlDocument.createElement(blockXTag);
                blockItem.appendChild(blockX);
                blockX.setTextContent(String.valueOf(block.getX()));
                Element blockY = xmlDocument.createElement(blockYTag);
                blockItem.appendChild(blockY);
                blockY.setTextContent(String.valueOf(block.getY()));
                Element blockW = xmlDocument.createElement(blockWTag);
                blockItem.appendChild(blockW);
                blockW.setTextContent(String.valueOf(block.getWidth()));
                Element blockH = xmlDocument.createElement(blockHTag);
                blockItem.appendChild(blockH);
                blockH.setTextContent(String.valueOf(block.getHeight()));
                Element blockMod = xmlDocument.createElement(blockModTag);
                blockItem.appendChild(blockMod);
                blockMod.setTextContent(String.valueOf(block.getState()));

                // The positions element is appended before the column and row counts, so on import
                // the counts arrive after block_positions has closed and are applied to the block
                // already attached to the item.
                Element blockPositions = xmlDocument.createElement(blockPositionsTag);
                blockItem.appendChild(blockPositions);
                Element blocksHor = xmlDocument.createElement(blockHorCountTag);
                blockItem.appendChild(blocksHor);
                blocksHor.setTextContent(String.valueOf(block.getBlockColumns()));
                Element blocksVer = xmlDocument.createElement(blockVerCountTag);
                blockItem.appendChild(blocksVer);
                blocksVer.setTextContent(String.valueOf(block.getBlockRows()));
                // Each cell is saved with its fractional centre and size exactly as held, without
                // conversion to absolute coordinates.
                for (FixedPositionBlock.Cell cell
                        : block.block.getCells()) {
                    Element blockPosition = xmlDocument.createElement(blockPositionTag);
                    blockPositions.appendChild(blockPosition);

                    Element posX = xmlDocument.createElement(positionXTag);
                    blockPosition.appendChild(posX);
                    posX.setTextContent(String.valueOf(cell.x));
                    Element posY = xmlDocument.createElement(positionYTag);
                    blockPosition.appendChild(posY);
                    posY.setTextContent(String.valueOf(cell.y));
                    Element posW = xmlDocument.createElement(positionWTag);
                    blockPosition.appendChild(posW);
                    posW.setTextContent(String.valueOf(cell.width));
                    Element posH = xmlDocument.createElement(positionHTag);
                    blockPosition.appendChild(posH);
                    posH.setTextContent(String.valueOf(cell.height));
                }
            }

            Transformer transformer = null;
            try {
                transformer = TransformerFactory.newInstance().newTransformer();
                StringWriter xmlWriter = new StringWriter();
                StreamResult xmlStream = new StreamResult(xmlWriter);

                // Serialises the whole DOM to a string first, so it can be logged and then written
                // in one call.
                transformer.transform(new DOMSource(xmlDocument), xmlStream);

                Logger.log("PresetXml", xmlWriter.getBuffer().toString());
                FileWriter fileWriter = null;
                try {
                    File storageDir = Environment.getExternalStorageDirectory();
                    // The file name comes straight from the preset name, so a name containing path
                    // segments is checked on the next line before anything is opened.
                    File file = new File(storageDir + "/" + getPresetName() + ".mlp");
                    // A name such as one with ".." that resolves outside the storage directory
                    // raises an IOException here, which the catch below logs, so no file is
                    // written and no toast appears.
                    if (!isInsideDirectory(file, storageDir)) {
                        throw new IOException("Preset file is outside of " + storageDir.getAbsolutePath());
                    }
                    fileWriter = new FileWriter(file, false);
                    fileWriter.write(xmlWriter.getBuffer().toString());
                    fileWriter.close();

                    Toast toast = Toast.makeText(mainActivity, "Succesfully saved to " + file.getAbsolutePath(), Toast.LENGTH_SHORT);
                    toast.show();
                } catch (IOException e) {
                    Logger.logException(e);
                } finally {
                    if (fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (IOException e) {
                            Logger.logException(e);
                        }
                    }
                }
            } catch (TransformerConfigurationException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the compare, and the
     * trailing separator stops a sibling such as "/root/dir2" from matching "/root/dir". Example:
     * "/root/dir/../x.mlp" becomes "/root/x.mlp" and returns false.
     */
    private static boolean isInsideDirectory(File file, File directory) throws IOException {
        String dirPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * A fileName starting with "asset:" is read from the app assets and needs no storage
     * permission; any other name is a file path. blocks is replaced by a new list before parsing,
     * so a failure partway leaves only the blocks read so far. Returns true only after the whole
     * document is read and rescaled; a malformed number throws NumberFormatException, which is not
     * caught here, though finally still closes the reader.
     */
    public boolean importPresetXml(MainActivity mainActivity, String fileName, int screenWidth, int screenHeight) {
        if (!fileName.startsWith("asset:") && !StoragePermissions.getInstance(mainActivity).checkStoragePermission()) {
            return false;
        }

        XmlPullParser xmlParser = null;
        try {
            xmlParser = createXmlParser(mainActivity, fileName);

        } catch (XmlPullParserException e) {
            Logger.logException(e);
        }

        // A null parser means the input could not be opened or configured; any reader already
        // opened is closed before returning.
        if (xmlParser == null) {
            closeXmlInput();
            return false;
        }
        try {
            // Both scales stay 1 until field_width and field_height are read, so they only affect
            // preset_left and preset_top when those sizes come first, as exportPresetXml writes
            // them.
            float widthScale = 1f;
            float heightScale = 1f;
            BlockItem blockItem = null;
            FixedPositionBlock blockPositions = null;
            FixedPositionBlock.Cell blockPosition = null;

            blocks = new ArrayList<>();
            int startWidth = screenWidth;
            int startHeight = screenHeight;
            float startTopOver = 0;
            float startBotOver = 0;
            float startRightOver = 0;
            // Text events are routed by the name of the most recent start tag, since the parser
            // reports text separately from its element.
            String lastTag = "";
            while(xmlParser.getEventType()!=XmlPullParser.END_DOCUMENT) {
                switch (xmlParser.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:
                        Logger.log("TablePresetImport", "START_DOCUMENT");
                        break;
                    case XmlPullParser.START_TAG:
                        lastTag = xmlParser.getName();
                        if (lastTag.equals(blockTag)) {
                            // Each block element starts an item with no FixedPositionBlock and
                            // lastUpdate -1; its block is attached when block_positions closes.
                            blockItem = new BlockItem(this, null, 0, 0, 0, 0);
                            blockItem.setLastUpdate(-1);
                        }
                        if (lastTag.equals(blockPositionsTag) && blockItem != null) {
                            // Opened only inside a block; positions outside any block element are
                            // ignored.
                            blockPositions = new FixedPositionBlock();
                        }
                        if (lastTag.equals(blockPositionTag) && blockItem != null && blockPositions != null) {
                            blockPosition = new FixedPositionBlock.Cell(0, 0, 0, 0);
                        }
                        Logger.log("TablePresetImport", "START_TAG: name = " + xmlParser.getName() + ", depth = " + xmlParser.getDepth()
                                + ", attrCount = " + xmlParser.getAttributeCount());

                        String attrs = "";
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            attrs += xmlParser.getAttributeName(i) + " = " + xmlParser.getAttributeValue(i) + ", ";
                        }
                        if (!TextUtils.isEmpty(attrs))
                            Logger.log("TablePresetImport", "Attributes: " + attrs);
                        break;
                    case XmlPullParser.TEXT:
                        Logger.log("TablePresetImport", "text = " + xmlParser.getText());
                        switch (lastTag) {
                            case fieldWidthTag:
                                startWidth = Integer.parseInt(xmlParser.getText());
                                // Ratio of the current screen width to the saved one, e.g. 1440 /
                                // 1080 is about 1.333, turning a saved preset_left of 340 into
                                // about 453.
                                widthScale = (float) screenWidth / startWidth;
                                break;
                            case fieldHeightTag:
                                startHeight = Integer.parseInt(xmlParser.getText());
                                heightScale = (float) screenHeight / startHeight;
                                break;
                            case presetNameTag:
                                setPresetName(xmlParser.getText());
                                break;
                            case presetLeftTag:
                                setPresetLeft(Float.parseFloat(xmlParser.getText()) * widthScale);
                                break;
                            case presetTopTag:
                                setPresetTop(Float.parseFloat(xmlParser.getText()) * heightScale);
                                break;
                            case presetModTag:
                                setPresetMod(Integer.parseInt(xmlParser.getText()));
                                break;
                            case presetTopOverTag:
                                startTopOver = Float.parseFloat(xmlParser.getText());
                                break;
                            case presetBotOverTag:
                                startBotOver = Float.parseFloat(xmlParser.getText());
                                break;
                            case presetRightOverTag:
                                startRightOver = Float.parseFloat(xmlParser.getText());
                                break;
                            case blockXTag:
                                if (blockItem != null) {
                                    // Block coordinates are rounded to whole units as they are
                                    // read; the rescaling after parsing may give fractional values
                                    // again.
                                    blockItem.x = Math.round(Float.parseFloat(xmlParser.getText()));
                                }
                                break;
                            case blockYTag:
                                if (blockItem != null) {
                                    blockItem.y = Math.round(Float.parseFloat(xmlParser.getText()));
                                }
                                break;
                            case blockWTag:
                                if (blockItem != null) {
                                    blockItem.width = Math.round(Float.parseFloat(xmlParser.getText()));
                                }
                                break;
                            case blockHTag:
                                if (blockItem != null) {
                                    blockItem.height = Math.round(Float.parseFloat(xmlParser.getText()));
                                }
                                break;
                            case blockModTag:
                                if (blockItem != null) {
                                    blockItem.setState(Integer.parseInt(xmlParser.getText()));
                                }
                                break;
                            case blockHorCountTag:
                                // While block_positions is still open the count goes to the cell
                                // set being built; after it has closed, as exportPresetXml orders
                                // it, the count goes to the block already attached to the item.
                                if (blockPositions != null) {
                                    blockPositions.setColumns(Integer.parseInt(xmlParser.getText()));
                                } else if (blockItem != null) {
                                    if (blockItem.block != null) {
                                        blockItem.block.setColumns(Integer.parseInt(xmlParser.getText()));
                                    }
                                }
                                break;
                            case blockVerCountTag:
                                if (blockPositions != null) {
                                    blockPositions.setRows(Integer.parseInt(xmlParser.getText()));
                                } else if (blockItem != null) {
                                    if (blockItem.block != null) {
                                        blockItem.block.setRows(Integer.parseInt(xmlParser.getText()));
                                    }
                                }
                                break;
                            case positionXTag:
                                if (blockPosition != null) {
                                    blockPosition.x = Float.parseFloat(xmlParser.getText());
                                }
                                break;
                            case positionYTag:
                                if (blockPosition != null) {
                                    blockPosition.y = Float.parseFloat(xmlParser.getText());
                                }
                                break;
                            case positionWTag:
                                if (blockPosition != null) {
                                    blockPosition.width = Float.parseFloat(xmlParser.getText());
                                }
                                break;
                            case positionHTag:
                                if (blockPosition != null) {
                                    blockPosition.height = Float.parseFloat(xmlParser.getText());
                                }
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A block is added to the list only when its end tag arrives, so an
                        // unclosed trailing block element is dropped.
                        if (xmlParser.getName().equals(blockTag)) {
                            if (blockItem != null) {
                                blocks.add(blockItem);
                            }
                            blockItem = null;
                        }
                        if (xmlParser.getName().equals(blockPositionsTag) && blockItem != null) {
                            if (blockPositions != null) {
                                // Attaches the finished cell set to the current item and clears it
                                // so later count elements take the else branch above.
                                blockItem.setBlock(blockPositions);
                                blockPositions = null;
                            }
                        }
                        if (xmlParser.getName().equals(blockPositionTag) && blockItem != null && blockPositions != null) {
                            if (blockPosition != null) {
                                // Each completed position becomes one cell of the open cell set.
                                blockPositions.addCell(blockPosition);
                                blockPosition = null;
                            }
                        }
                        Logger.log("TablePresetImport", "END_TAG: name = " + xmlParser.getName());
                        break;
                    default:
                        break;
                }
                xmlParser.next();
            }
            Logger.log("TablePresetImport", "END_DOCUMENT");

            // Ignore saved bar overlays that the imported blocks reach into
            for (BlockItem currentBlock :
                    blocks) {
                // Example: a saved top overlay of 120 with a block at y 80 means that block
                // reached under the bar, so the top overlay is treated as 0 for the rescaling
                // below.
                if (currentBlock.getY() < startTopOver) {
                    Logger.log("TablePresetImport", "Removing top overlay " + startTopOver + " interacting with block " + currentBlock.toRect());
                    startTopOver = 0;
                }
                if (currentBlock.getY() + currentBlock.getHeight() > startHeight - startBotOver) {
                    Logger.log("TablePresetImport", "Removing bottom overlay " + startBotOver + " interacting with block " + currentBlock.toRect());
                    startBotOver = 0;
                }
                if (currentBlock.getX() + currentBlock.getWidth() > startWidth - startRightOver) {
                    Logger.log("TablePresetImport", "Removing right overlay " + startRightOver + " interacting with block " + currentBlock.toRect());
                    startRightOver = 0;
                }
            }

            // Usable part of the saved field once the remaining overlays are taken off; no left
            // overlay is read, so x is measured from 0.
            float realWidth = startWidth - startRightOver;
            float realHeight = startHeight - startTopOver - startBotOver;
            Logger.log("TablePresetImport", "Adjusting preset size from " + startWidth + "x" + startHeight + " to " + realWidth + "x" + realHeight + " based on t:" + startTopOver + " b:" + startBotOver + " r:" + startRightOver);
            float realTopOver = LauncherDefaults.statusBarHeight + mainActivity.getTopBarHeight();
            // Difference between the current and saved top overlays, added to each block's y:
            // saved 100 and current 150 move every block 50 units down.
            float upShifter = realTopOver - startTopOver;
            float realBotOver = mainActivity.getBotBarHeight();
            float realRightOver = mainActivity.getSideBarWidth();
            float targetWidth = screenWidth - realRightOver;
            float targetHeight = screenHeight - realTopOver - realBotOver;
            // scaleHerizontal is the ratio of usable heights and is applied to y and height;
            // scaleVertical is the ratio of usable widths and is applied to x and width. Example:
            // saved 1080 by 1920 with bars 100 and 120 gives 1080 by 1700; current 1440 by 2560
            // with bars 150 and 140 gives 1440 by 2270, so scaleHerizontal is about 1.335 and
            // scaleVertical about 1.333.
            float scaleHerizontal = targetHeight / realHeight;
            float scaleVertical = targetWidth / realWidth;
            Logger.log("TablePresetImport", "Real target preset size " + targetWidth + "x" + targetHeight + " based on t:" + realTopOver + " b:" + realBotOver + " r:" + realRightOver + " resulting coeffs:" + scaleVertical + "x" + scaleHerizontal);

            // The shift runs before the scaling so that block y values are measured from the
            // current top overlay when they are scaled.
            if (upShifter != 0) {
                Logger.log("TablePresetImport", "Moving preset up for " + upShifter);
                for (BlockItem currentBlock :
                        blocks) {
                    Logger.log("TablePresetImport", "Block " + currentBlock.toRect() + " up to " + (currentBlock.getY() + upShifter));
                    currentBlock.y += upShifter;
                }
            }
            if (scaleHerizontal != 1) {
                Logger.log("TablePresetImport", "Adjusting preset height for " + scaleHerizontal);
                for (BlockItem currentBlock :
                        blocks) {
                    // Scales about the current top overlay so blocks sitting at its edge stay
                    // there: with realTopOver 150 and factor 1.335, y 150 stays 150 and y 250
                    // becomes about 283.5.
                    currentBlock.y = realTopOver + (currentBlock.y - realTopOver) * scaleHerizontal;
                    currentBlock.height *= scaleHerizontal;
                }
            }
            if (scaleVertical != 1) {
                Logger.log("TablePresetImport", "Adjusting preset width for " + scaleVertical);
                for (BlockItem currentBlock :
                        blocks) {
                    // Scaled from x 0, matching the absence of a left overlay.
                    currentBlock.x *= scaleVertical;
                    currentBlock.width *= scaleVertical;
                }
            }

            for (BlockItem currentBlock :
                    blocks) {
                // Column and row counts are recomputed from the cells after rescaling. Every
                // imported block must have had a block_positions element, otherwise its block is
                // still null at this point.
                currentBlock.block.computeColumns();
                currentBlock.block.computeRows();
            }
            return true;
        } catch (XmlPullParserException e) {
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            closeXmlInput();
        }
        return false;
    }

    /**
     * Can be called any number of times; the field is cleared after closing so a second call does
     * nothing, and close failures are only logged.
     */
    private void closeXmlInput() {
        if (xmlInputReader != null) {
            try {
                xmlInputReader.close();
            } catch (IOException e) {
                Logger.logException(e);
            }
            xmlInputReader = null;
        }
    }

    /**
     * Uses a namespace-aware pull parser. An "asset:" prefix is stripped and the rest opened from
     * the app assets as UTF-8; any other name is opened with FileReader in the default charset.
     * Returns null when the input cannot be opened, and the reader is stored in xmlInputReader
     * before setInput, so closeXmlInput can still close it if setInput throws.
     */
    XmlPullParser createXmlParser(MainActivity mainActivity, String fileName) throws XmlPullParserException {
        XmlPullParser xmlParser = null;
        XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
        xppf.setNamespaceAware(true);
        XmlPullParser parser = xppf.newPullParser();

        if (fileName.startsWith("asset:")) {
            fileName = fileName.substring("asset:".length());
            try {
                xmlInputReader = new InputStreamReader(mainActivity.getAssets().open(fileName), "UTF-8");
                parser.setInput(xmlInputReader);

                // Only assigned once setInput succeeds, so a failed open leaves the return value
                // null.
                xmlParser = parser;
            } catch (IOException e) {
                Logger.logException(e);
            }
        } else {
            try {
                xmlInputReader = new FileReader(fileName);
                parser.setInput(xmlInputReader);

                xmlParser = parser;
            } catch (FileNotFoundException e) {
                Logger.logException(e);
            }
        }

        return xmlParser;
    }
}

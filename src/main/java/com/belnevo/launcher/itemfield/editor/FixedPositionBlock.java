/*
 * Describes a grid of cells whose positions and sizes are fractions of the grid area; fillGrid and
 * alignCell store each cell's centre in x and y. fillGrid builds a regular grid, computeColumns
 * and computeRows recount columns and rows from an arbitrary cell list, findNearestCell picks the
 * cell closest to a point, and alignCell widens a cell into a span of its neighbours. The block is
 * Parcelable, writing columns, rows and each cell's four floats; spans and owners are not written,
 * so cells read back from a Parcel have a 1x1 span and no owner.
 */
package com.belnevo.launcher.itemfield.editor;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.belnevo.launcher.Logger;

import java.util.ArrayList;

/**
 * Represents one absolute block in a grid.
 */
public class FixedPositionBlock implements Parcelable {
    public static class Cell{
        public float x;
        public float y;
        public float width;
        public float height;
        private FixedPositionBlock owner;
        // Cells covered (columns x rows); 1x1 unless alignCell widened the cell.
        private Point span = new Point(1, 1);

        /**
         * Copies the span into a new Point, so alignCell can change the copy's span without
         * altering the source cell.
         */
        public Cell(Cell cpyFrom,FixedPositionBlock ow){
            x =cpyFrom.x;
            y = cpyFrom.y;
            width = cpyFrom.width;
            height = cpyFrom.height;
            owner = ow;
            span = new Point(cpyFrom.span);
        }

        public Cell(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public float centerX() {
            return x + width / 2;
        }

        public float centerY() {
            return y + height / 2;
        }

        public Point getSpan() {
            return span;
        }

        public void setSpan(Point span) {
            // Stores a copy of the given Point; null resets the span to 1x1.
            this.span = span != null ? new Point(span) : new Point(1, 1);
        }

        public FixedPositionBlock getOwner() {
            return owner;
        }

        public void setOwner(FixedPositionBlock owner) {
            this.owner = owner;
        }

        @Override
        public String toString() {
            return x +"x"+y+"("+width+"-"+height+")";
        }
    }

    /**
     * Null until addCell, fillGrid, the copy constructor or the Parcel constructor creates it;
     * getCells returns null before then, and the loops over it throw NullPointerException.
     */
    private ArrayList<Cell> cells;

    private int columns =0;
    private int rows = 0;

    public FixedPositionBlock(){

    }

    /**
     * Deep copy: each cell is copied and re-owned by the new block. Throws if the source has no
     * cell list.
     */
    public FixedPositionBlock(FixedPositionBlock clone){

        columns = clone.getColumns();
        rows = clone.getRows();

        cells = new ArrayList<>();

        for (Cell cell : clone.getCells())
            cells.add(new Cell(cell,this));
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void addCell(Cell cell){
        if (cells==null)
            cells = new ArrayList<>();

        cells.add(cell);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel constructor reads in this exact order: columns, rows, cell count, then x, y,
        // width, height per cell.
        parcel.writeInt(columns);
        parcel.writeInt(rows);
        parcel.writeInt(cells.size());

        for (Cell cell : cells){
            parcel.writeFloat(cell.x);
            parcel.writeFloat(cell.y);
            parcel.writeFloat(cell.width);
            parcel.writeFloat(cell.height);
        }
    }

    public static final Creator<FixedPositionBlock> CREATOR = new Creator<FixedPositionBlock>() {
        @Override
        public FixedPositionBlock createFromParcel(Parcel in) {
            return new FixedPositionBlock(in);
        }

        @Override
        public FixedPositionBlock[] newArray(int size) {
            return new FixedPositionBlock[size];
        }
    };

    protected FixedPositionBlock(Parcel in) {

        // A null Parcel leaves zero columns and rows and a null cell list.
        if (in != null) {
            columns = in.readInt();
            rows = in.readInt();

            int size = in.readInt();

            cells = new ArrayList<>();

            for (int i = 0; i<size; i++) {
                // Java evaluates the arguments left to right, so the four reads land in x, y,
                // width, height order.
                cells.add(new Cell(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()));
            }
        }
    }

    public ArrayList<Cell> getCells() {
        return cells;
    }

    // A cell adds a column unless the center of a later cell lies within its horizontal span
    public void computeColumns(){
        // The count starts at 1 for the last cell, which the loop never tests; an empty list also
        // gives 1. Example: four 1-wide cells at (0,0), (0,1), (1,0), (1,1) in that order: the
        // first and third have a later centre inside their span, the second does not, so columns
        // is 2.
        columns = 1;

        boolean touched;

        for (int i = 0; i<cells.size()-1; i++){
            touched = false;

            for (int o = i+1; o<cells.size();o++)
                if (cells.get(o).centerX()>cells.get(i).x && cells.get(o).centerX()<cells.get(i).x + cells.get(i).width)
                    touched = true;

            if (!touched)
                columns++;
        }
    }

    // A cell adds a row unless the center of a later cell lies within its vertical span
    public void computeRows(){
        // Same counting as computeColumns, using y and height; an empty or one-cell list gives 1.
        rows = 1;

        boolean touched;

        for (int i = 0; i<cells.size()-1; i++){
            touched = false;

            for (int o = i+1; o<cells.size();o++)
                if (cells.get(o).centerY()>cells.get(i).y && cells.get(o).centerY()<cells.get(i).y + cells.get(i).height)
                    touched = true;

            if (!touched)
                rows++;
        }
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public void fillGrid(int columns,int rows, float gridWidth, float gridHeight){
        this.columns = columns;
        this.rows = rows;

        // columns and rows must be non-zero, since the float division would give infinite sizes.
        // Example: 4 columns over width 400 gives columnWidth 100, centres at 0.125, 0.375, 0.625,
        // 0.875 and width 0.25 each.
        float columnWidth = gridWidth /columns;
        float rowHeight = gridHeight / rows;

        float halfColumn = columnWidth / 2;
        float halfRow = rowHeight / 2;

        float normalizedCellWidth =  columnWidth / gridWidth;
        float normalizedCellHeight = rowHeight / gridHeight;

        cells = new ArrayList<>();

        // Cells go in column by column, each column top to bottom, so a cell's index is
        // column*rows + row.
        for (int z = 0; z<columns; z++) {
            for (int i = 0; i < rows; i++) {
                cells.add(new Cell((z*columnWidth + halfColumn)/gridWidth, (i*rowHeight + halfRow)/gridHeight, normalizedCellWidth, normalizedCellHeight));
                cells.get(cells.size()-1).setOwner(this);
            }
        }
    }

    /**
     * Divides the point by the area size and measures straight-line distance to each cell's x and
     * y; only a strictly smaller distance replaces the best, so the earlier cell wins ties.
     * Returns a one-element list whose element is null when there are no cells.
     */
    public ArrayList<Cell> findNearestCell(float x, float y, float width, float height, float cellWidth, float cellHeight){
        float leastDistance = Float.MAX_VALUE;
        Cell nearestCell = null;
        float currDist;
        float normalizedX = x / width;
        float normalizedY = y / height;

        for (Cell cell : cells){
            currDist = (float) Math.sqrt(Math.pow(normalizedX - cell.x,2) + Math.pow(normalizedY - cell.y,2));
            if (currDist < leastDistance){
                leastDistance = currDist;
                nearestCell = cell;
            }
        }

        float normalizedCellWidth = cellWidth / cellHeight;

        ArrayList<Cell> vCells = new ArrayList<>();
        vCells.add(nearestCell);

        return vCells;
    }

    /**
     * Returns a copy of baseCell grown to previewHorizontal by previewVertical cells, splitting
     * the extra cells by the percents (0 puts them all right or below, 1 all left or above).
     * Neighbours count only when their y (for left and right) or x (for top and bottom) equals
     * baseCell's exactly.
     */
    public Cell alignCell(Cell baseCell, int previewHorizontal,int previewVertical, float horizontalPercent, float verticalPercent){
        Logger.log("BlockPositioning", "Aligning for " + baseCell.toString());
        int horizontalLeft;
        int horizontalRight;
        int verticalTop;
        int verticalBottom;

        if (horizontalPercent<0)
            horizontalPercent = 0;

        if (verticalPercent<0)
            verticalPercent = 0;

        Logger.log("BlockPositioning","Search percents: left="+ horizontalPercent + " top="+ verticalPercent);

        Cell returnCell = new Cell(baseCell,this);

        if (previewHorizontal>1){
            // When one side has too few neighbours the shortfall moves to the other side, and the
            // span shrinks if both lack room. Example: previewHorizontal 3, percent 0.5 gives 1
            // left and 1 right; with l 0 and r 1 this ends as 0 left, 1 right, span 2.
            horizontalLeft = Math.round((previewHorizontal-1) * horizontalPercent);
            horizontalRight = (previewHorizontal-1)-horizontalLeft;

            Logger.log("BlockPositioning","Calculated " + horizontalLeft + " left blocks and " + horizontalRight+" right");

            int l = 0;
            int r = 0;

            for (Cell rcell : cells){
                if (rcell.y == baseCell.y && rcell.x<baseCell.x)
                    l++;
                if (rcell.y == baseCell.y && rcell.x>baseCell.x)
                    r++;
            }

            Logger.log("BlockPositioning","Found " + l + " left blocks and " + r +" right");

            if (l<horizontalLeft){
                horizontalRight += horizontalLeft - l;
                horizontalLeft = l;
            }

            if (r<horizontalRight){
                if (l>horizontalLeft) {
                    horizontalLeft += horizontalRight - r;

                    if (l<horizontalLeft)
                        horizontalLeft = l;
                }

                horizontalRight = r;
            }

            Logger.log("BlockPositioning","Aligned to " + horizontalLeft + " left blocks and " + horizontalRight+" right");

            // x first becomes the span's left edge, then its centre. Example: base x 0.375, width
            // 0.25, one cell each side: left edge 0, width 0.75, centre 0.375.
            returnCell.x = baseCell.x - (baseCell.width/2) - (horizontalLeft * baseCell.width);
            returnCell.width += (horizontalRight + horizontalLeft) * baseCell.width;
            returnCell.span.x = 1 + horizontalRight + horizontalLeft;
            returnCell.x += returnCell.width/2;

            Logger.log("BlockPositioning","Aligned width " + returnCell.toString());
        }
        if (previewVertical>1){
            verticalTop = Math.round((previewVertical-1) * verticalPercent);
            verticalBottom = (previewVertical-1)-verticalTop;

            Logger.log("BlockPositioning","Calculated " + verticalTop + " top blocks and " + verticalBottom+" bottom");


            int t = 0;
            int b = 0;

            for (Cell rcell : cells){
                if (rcell.x == baseCell.x && rcell.y<baseCell.y)
                    t++;

                if (rcell.x == baseCell.x && rcell.y>baseCell.y)
                    b++;
            }

            Logger.log("BlockPositioning","Found " + t + " top blocks and " + b +" bottom");

            // Same shortfall shifting as the horizontal case, with top in place of left and bottom
            // in place of right.
            if (t<verticalTop){
                verticalBottom += verticalTop - t;
                verticalTop = t;
            }

            if (b<verticalBottom){
                if (t>verticalTop) {
                    verticalTop += verticalBottom - b;

                    if (t<verticalTop)
                        verticalTop = t;
                }

                verticalBottom = b;
            }

            Logger.log("BlockPositioning","Aligned to " + verticalTop + " top blocks and " + verticalBottom+" bottom");

            returnCell.y = baseCell.y - (baseCell.height/2) - (verticalTop * baseCell.height);
            returnCell.height += (verticalBottom + verticalTop) * baseCell.height;
            returnCell.span.y = 1 + verticalBottom + verticalTop;
            returnCell.y += returnCell.height/2;

            Logger.log("BlockPositioning","Aligned height " + returnCell.toString());
        }

        return returnCell;
    }
}

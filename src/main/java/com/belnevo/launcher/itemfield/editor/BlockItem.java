/*
 * Holds one placed block: a rectangle (x, y, width, height) in whatever coordinates its creator
 * passes, the FixedPositionBlock whose column and row counts it reports, the TablePreset it
 * belongs to, and a free-form state and last-update value. Its bounds comparisons use exact float
 * equality, so bounds that differ only by rounding do not match.
 */
package com.belnevo.launcher.itemfield.editor;

import android.graphics.RectF;

public class BlockItem{
        private int state = 0;
        /**
         * Stays -1 until setLastUpdate is called; PresetApplier stores a database block id here
         * after a preset is saved.
         */
        private long lastUpdate = -1;

        TablePreset preset;

        public BlockItem(TablePreset preset, FixedPositionBlock block, float x,float y, float width,float height){
            this.preset=preset;
            this.block=block;
            this.x=x;
            this.y=y;
            this.width=width;
            this.height=height;
        }

        public void setBlock(FixedPositionBlock block) {
            this.block = block;
        }

        public float x;
        public float getX(){
            return x;
        }

        public float y;
        public float getY(){
            return y;
        }

        public float width;
        public float getWidth(){
            return width;
        }

        public float height;
        public float getHeight(){
            return height;
        }

        public FixedPositionBlock block;

        public RectF toRect(){
            return new RectF(x,y,x+width,y+height);
        }

        public long getLastUpdate() {
            return lastUpdate;
        }

        public void setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        /**
         * Reads straight from block, so it throws NullPointerException if the block passed to the
         * constructor or setBlock was null.
         */
        public int getBlockColumns(){
            return block.getColumns();
        }
        public int getBlockRows(){
            return block.getRows();
        }

        public TablePreset getPreset() {
            return preset;
        }

        public boolean sameBoundsAs(BlockItem cell){
            return cell.x==this.x && cell.y == this.y && cell.width == this.width && cell.height == this.height;
        }

        /**
         * Compares the RectF's left, top, width() and height(), so a rect from toRect on unchanged
         * bounds matches.
         */
        public boolean matchesRect(RectF rect){
            return rect.left == this.x && rect.top ==this.y && rect.width() == width && rect.height() == height;
        }
    }

/*
 * Abstract drawer section whose subclasses take their index, horizontal offsets, size, bounds,
 * lock state and page from outside and redraw on refresh().
 */
package com.belnevo.launcher.drawer;

public abstract class ResizableDrawerSection extends DrawerFragment {
    public abstract void setIndex(int index);
    public abstract void setOffsets(int left, int right);
    public abstract void setSize(int width, int height);
    public abstract void setBounds(int left, int top, int width, int height);
    public abstract void setLocked(boolean locked);
    public abstract void setPage(int index);
    public abstract void refresh();
}

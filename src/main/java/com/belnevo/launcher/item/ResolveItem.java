/*
 * A scaled item that carries a ResolveInfo describing a matched activity; it is set after
 * construction and is null until then.
 */
package com.belnevo.launcher.item;

import android.content.Context;
import android.content.pm.ResolveInfo;

public class ResolveItem extends ScaledItem {

    ResolveInfo resolveInfo = null;

    public ResolveItem(Context c, long id, float x, float y, float w, float h) {
        super(c, id, x, y, w, h);
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    public void setResolveInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }
}

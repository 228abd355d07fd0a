/*
 * Represents one launchable app as a row in the drawer list: it holds the app's key and label and
 * the package and class names parsed from the key, creates its view holder and fills it when the
 * adapter binds it. The key drives equality, hashing, icon lookup and badge filtering. Binding
 * stores the holder on the item and stores the key in the holder's boundKey, so an icon that
 * arrives later through headers.loadIcon can tell whether the row still shows this item. Static
 * comparators sort items by label or by timestamp, in either direction.
 */
package com.belnevo.launcher.drawer;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;

import eu.davidea.flexibleadapter.b_2;

import java.util.Comparator;
import java.util.List;

public class AppItem2 extends eu.davidea.flexibleadapter.b.a implements eu.davidea.flexibleadapter.b.d {
    /**
     * Holds the views of one drawer row, found by the ids the outer item resolved in its
     * constructor; as an inner class it reads those ids from the item that created it. Images are
     * cleared at creation so a reused layout never starts with an old picture. The icon view may
     * be missing from the layout and is checked for null, but the layout must contain the icon
     * mask view, which is used without a check.
     */
    public class AppViewHolder extends eu.davidea.b.c {
        public TextView labelView;
        public ImageView iconView;
        public ImageView iconMaskView;
        public View badgeView;
        /**
         * Key of the item last bound to this holder; the icon callback compares it with its own
         * key to detect that the holder has since been reused for another app.
         */
        String boundKey;
        public AppViewHolder(View view, b_2 adapter) {
            super(view, adapter);
            labelView = (TextView)view.findViewById(labelId);
            iconView = (ImageView)view.findViewById(iconId);
            if (iconView!=null) {
                iconView.setImageBitmap(null);
                iconView.setImageDrawable(null);
            }
            iconMaskView = (ImageView)view.findViewById(iconMaskId);
            badgeView = view.findViewById(badgeId);
            iconMaskView.setImageBitmap(null);
            iconMaskView.setImageDrawable(null);
        }
        public View getItemView() {
            return super.c();
        }
    }
    // Data model
    FragmentAppHeadersSections headers;
    private Context context;
    /**
     * Holder most recently bound to this item. The icon callback reads it when the bitmap arrives,
     * not the holder passed at bind time, so only the latest binding can receive the picture.
     */
    AppViewHolder boundHolder;
    private String key;
    private String appLabel;
    private String packageName;
    private String className;
    private int position;
    private long lastUsed;
    private long timestamp;
    /**
     * Set by attachViews or at the end of bindHolder; unlike boundHolder it can be a holder built
     * outside any adapter.
     */
    private AppViewHolder viewHolder;
    /**
     * Adapter binding hook; the holder is cast to AppViewHolder, so it must be one created by b
     * below, and the work is done in bindHolder.
     */
    @Override
    public void a(b_2 adapter,
                               RecyclerView.w holder,
                               int position, List payloads) {
        bindHolder(adapter, (AppViewHolder)holder, position, payloads);
    }
    /**
     * Adapter creation hook, forwarding to newViewHolder so subclasses can override that one
     * method.
     */
    @Override
    public RecyclerView.w b(View view, b_2 adapter) {
        return newViewHolder(view, adapter);
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public long getLastUsed() {
        return lastUsed;
    }
    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }
    public String getAppLabel() {
        return appLabel;
    }

    public AppViewHolder getViewHolder() {
        return viewHolder;
    }
    /**
     * Wraps views that no adapter manages: a holder is built on itemView with no adapter, which
     * looks its views up by id, and the given views then replace the ones it found. itemView must
     * still contain the icon mask id, because the holder constructor clears that view.
     */
    public void attachViews(View itemView, TextView label, ImageView icon, ImageView iconMask) {
        viewHolder = new AppViewHolder(itemView, null);
        viewHolder.iconView = icon;
        viewHolder.labelView = label;
        viewHolder.iconMaskView = iconMask;
    }
    // Resource identifiers
    private int layoutId;
    private int labelId;
    private int iconId;
    private int iconMaskId;
    private int badgeId;

    /**
     * Parses keys of the form activity:<package>:<class>. For example,
     * activity:com.example:com.example.Main has a 9-character prefix; the first colon after it is
     * at offset 11, giving packageName com.example and className com.example.Main, and the class
     * part keeps any further colons. For other keys both names stay null, and loadIcon then uses
     * the whole key as a package name. An activity: key with no second colon gives indexOf -1, and
     * the substring call throws. key must not be null, because startsWith is called on it.
     */
    public AppItem2(Context context, String key, String label, FragmentAppHeadersSections headers) {
        this.layoutId = ResourceHelper.getLayoutId("drawer_app");
        this.labelId = ResourceHelper.getViewId("label");
        this.iconId = ResourceHelper.getViewId("icon");
        this.iconMaskId = ResourceHelper.getViewId("icon_mask");
        this.badgeId = ResourceHelper.getViewId("vBadge");
        this.headers = headers;
        this.key = key;
        if (key.startsWith("activity:")) {
            int pkgLength = key.substring("activity:".length()).indexOf(":");
            packageName = key.substring("activity:".length(), "activity:".length() + pkgLength);
            className = key.substring("activity:".length() + pkgLength + 1);
        }
        this.appLabel = label;
        this.context = context;
    }
    /**
     * Identity is the key alone, so two items with the same key but different labels or timestamps
     * are equal; hashCode uses the same key to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AppItem2) {
            AppItem2 item = (AppItem2) o;
            return this.key.equals(item.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
    /**
     * Case-insensitive substring match against the label: filter "cam" matches label "Camera"
     * because both sides are turned to upper case before the check.
     */
    @Override
    public boolean a(String filter) {
        return appLabel.toUpperCase().contains(filter.toUpperCase());
    }
    /**
     * Layout id for the adapter, resolved from "drawer_app" in the constructor.
     */
    @Override
    public int a() {
        return layoutId;
    }

    /**
     * Returns a new view holder for the inflated item view.
     */
    public AppViewHolder newViewHolder(View view, b_2 adapter) {
        // Return a new holder instance for this class
        return new AppViewHolder(view, adapter);
    }
    /**
     * Loads the activity icon when the key names an activity, otherwise the
     * application icon of the package given by the key.
     */
    protected Drawable loadIcon() {
        // A missing package or activity ends in the catch, and the method returns null, as it also
        // does for a null key.
        try {
            if (key != null) {
                if (className != null && packageName != null) {
                    return context.getPackageManager().getActivityIcon(new ComponentName(packageName, className));
                } else {
                    return context.getPackageManager().getApplicationIcon(key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return null;
    }
    /**
     * Binds this item to a holder that the adapter may be reusing from another item. It records
     * the pairing on both sides first, clears old images and the tag, starts the asynchronous icon
     * load, sets the enabled state, then sizes and shows or hides the badge.
     */
    public void bindHolder(b_2 adapter,
                               final AppViewHolder holder,
                               int position,
                               List payloads) {
        this.boundHolder = holder;
        holder.boundKey = key;
        holder.labelView.setText(appLabel);
        if (holder.iconView != null) {
            holder.iconView.setImageBitmap(null);
        }
        holder.iconMaskView.setImageBitmap(null);
        // A Bitmap left in the tag by an earlier icon callback is dropped, so the holder no longer
        // refers to another app's picture.
        if (holder.iconView!=null && holder.iconView.getTag() instanceof Bitmap) {
            holder.iconView.setTag(null);
        }
        if (holder.iconView!=null) {
            // The load reports back later, so the check inside the callback reads boundHolder and
            // boundKey as they are at that time, not as they were when this call was made.
            headers.loadIcon(key, new PictureLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, ImageView target) {
                    // The bitmap is shown only if the target is still the icon view of this item's
                    // latest holder and that holder is still bound to this key. Otherwise it goes to
                    // headers.setDefaultIcon instead.
                    if (target == boundHolder.iconView && key.equals(boundHolder.boundKey)) {
                        target.setImageBitmap(bitmap); // just show
                    } else { // release cache
                        Logger.log("ReleaseCache", "Releasing cache in new icon pkg");
                        headers.setDefaultIcon(bitmap);
                    }
                    // The bitmap is kept as the view's tag in both branches; the next bind of this
                    // holder clears it at the check above.
                    target.setTag(bitmap);
                }
            }, holder.iconView);
        }
        holder.labelView.setEnabled(k());
        if (holder.iconView != null)
            holder.iconView.setEnabled(k());
        holder.iconMaskView.setEnabled(k());
        // Badge look and size come from the adapter; the size is cast to int and used for both
        // width and height, and the badge's layout params must be RelativeLayout params.
        if (adapter instanceof DrawerAdapter) {
            holder.badgeView.setBackground(((DrawerAdapter) adapter).getBadgeDrawable());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.badgeView.getLayoutParams();
            lp.width = (int) ((DrawerAdapter) adapter).getBadgeSize();
            lp.height = (int) ((DrawerAdapter) adapter).getBadgeSize();
            holder.badgeView.setLayoutParams(lp);
        }
        // The package tested against filters is read from the adapter's item at position, cast to
        // AppItem2, not from this item; with any other adapter type the badge is hidden.
        if (adapter instanceof DrawerAdapter &&
                (((DrawerAdapter)adapter).filters.contains(((AppItem2)((DrawerAdapter)adapter).j(position)).getPackageName()))) {
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }
        // Stored last, so getViewHolder returns this holder even if attachViews had set another
        // one before.
        this.viewHolder = holder;
    }
    /**
     * Case-insensitive label order; when either label is null the pair compares as equal.
     */
    public static Comparator<AppItem2>
            nameAscComparator = new Comparator<AppItem2>() {

        @Override
        public int compare(AppItem2 solid1, AppItem2 solid2) {
            return compareLabelAsc(solid1, solid2);
        }

        public int compareLabelAsc(AppItem2 solid1, AppItem2 solid2) {
            //ascending order
            if (solid1.appLabel != null && solid2.appLabel != null)
                return solid1.appLabel.toUpperCase().compareTo(solid2.appLabel.toUpperCase());
            else
                return 0;
        }

    };
    /**
     * Same as nameAscComparator with the operands swapped, so Z sorts before A.
     */
    public static Comparator<AppItem2>
            nameDescComparator = new Comparator<AppItem2>() {

        @Override
        public int compare(AppItem2 solid1, AppItem2 solid2) {
            return compareLabelDesc(solid1, solid2);
        }

        public int compareLabelDesc(AppItem2 solid1, AppItem2 solid2) {
            //descending order
            if (solid1.appLabel != null && solid2.appLabel != null)
                return solid2.appLabel.toUpperCase().compareTo(solid1.appLabel.toUpperCase());
            else
                return 0;
        }

    };
    /**
     * Newer first: the larger timestamp gives -1. Comparing the longs directly, rather than
     * subtracting them, keeps large values from overflowing the int result.
     */
    public static Comparator<AppItem2>
            timestampDescComparator = new Comparator<AppItem2>() {

        @Override
        public int compare(AppItem2 solid1, AppItem2 solid2) {
            return compareTimestampDesc(solid1, solid2);
        }

        public int compareTimestampDesc(AppItem2 solid1, AppItem2 solid2) {
            //descending order
            return solid1.timestamp == solid2.timestamp ? 0 :
                    solid1.timestamp > solid2.timestamp ? -1 : 1;
        }

    };
    /**
     * Older first, the mirror of timestampDescComparator.
     */
    public static Comparator<AppItem2>
            timestampAscComparator = new Comparator<AppItem2>() {

        @Override
        public int compare(AppItem2 solid1, AppItem2 solid2) {
            return compareTimestampAsc(solid1, solid2);
        }

        public int compareTimestampAsc(AppItem2 solid1, AppItem2 solid2) {
            //ascending order
            return solid1.timestamp == solid2.timestamp ? 0 :
                    solid1.timestamp < solid2.timestamp ? -1 : 1;
        }

    };
}

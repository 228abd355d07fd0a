/*
 * Represents a collapsible header in the drawer list that groups WidgetItem children under a
 * title, a subtitle and an image. The constructor resolves layout and view ids by name, and
 * addSubItem builds the child list on first use. The expansion flag and the child list are exposed
 * through the overridden adapter methods. Binding copies text and image into the holder and keeps
 * that holder, so releaseImage can also clear what is on screen. Equality and hashing use only the
 * key, and static comparators sort headers by title or timestamp.
 */
package com.belnevo.launcher.drawer;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.launcher.ResourceHelper;

import eu.davidea.flexibleadapter.b_2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class HeaderItem2 extends eu.davidea.flexibleadapter.b.b implements eu.davidea.flexibleadapter.b.c,
        eu.davidea.flexibleadapter.b.f {
    // Views identifiers
    private int layoutId;
    private int titleId;
    private int subtitleId;
    private int rowHandleId;
    private int imageId;
    // Data
    private String key;
    private String title;
    private String subtitle;
    private long timestamp;
    /**
     * Starts collapsed; it is read and written only through the overridden b() and a(boolean).
     */
    private boolean expanded = false;
    private Drawable image;
    /**
     * Null until the first addSubItem, so d() returns null for a header without children.
     */
    private List<WidgetItem> subItems;
    /**
     * Holder from the latest bind, used by releaseImage; null before the first bind.
     */
    private HeaderViewHolder viewHolder;
    /**
     * Adapter binding hook; the holder must be a HeaderViewHolder created by b below, because it
     * is cast before bindHolder runs.
     */
    @Override
    public void a(b_2 adapter,
                               RecyclerView.w holder,
                               int position, List payloads) {
        bindHolder(adapter, (HeaderViewHolder)holder, position, payloads);
    }
    @Override
    public RecyclerView.w b(View view, b_2 adapter) {
        return newViewHolder(view, adapter);
    }

    public HeaderItem2(String key, String title, Drawable image) {
        this.layoutId = ResourceHelper.getLayoutId("drawer_widget_header");
        this.titleId = ResourceHelper.getViewId("title");
        this.subtitleId = ResourceHelper.getViewId("subtitle");
        this.rowHandleId = ResourceHelper.getViewId("row_handle");
        this.imageId = ResourceHelper.getViewId("image");
        this.key = key;;
        this.title = title;
        this.image = image;
    }
    /**
     * Drops the item's drawable, so a later bind shows no image. If the header was ever bound, it
     * also clears the bitmap, drawable and tag of the last holder's image view.
     */
    public void releaseImage() {
        this.image = null;
        if (viewHolder != null) {
            viewHolder.imageView.setImageBitmap(null);
            viewHolder.imageView.setImageDrawable(null);
            viewHolder.imageView.setTag(null);
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }
    public String getTitle() {
        return title;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public boolean b() {
        return expanded;
    }

    @Override
    public void a(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int c() {
        return 0;
    }

    @Override
    public List<WidgetItem> d() {
        return subItems;
    }

    /**
     * Children are appended in call order, and duplicates are kept.
     */
    public void addSubItem(WidgetItem childItem) {
        if (subItems == null)
            subItems = new ArrayList<WidgetItem>();
        subItems.add(childItem);
    }

    /**
     * Identity is the key alone; hashCode uses the same key, so equal headers hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof HeaderItem2) {
            HeaderItem2 item = (HeaderItem2) o;
            return this.key.equals(item.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }


    @Override
    public int a() {
        return layoutId;
    }

    /**
     * Returns a new view holder for the inflated header view.
     */
    public HeaderViewHolder newViewHolder(View view, b_2 adapter) {
        // Return a new holder instance for this class
        return new HeaderViewHolder(view, adapter);
    }

    /**
     * Finds the title, subtitle and image views by the outer item's ids and clears the image at
     * creation. The layout must contain the image view, because it is used without a null check.
     */
    public class HeaderViewHolder extends eu.davidea.b.b {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView imageView;




        public HeaderViewHolder(View view, b_2 adapter) {
            super(view, adapter, true);
            titleView = (TextView) view.findViewById(titleId);
            subtitleView = (TextView) view.findViewById(subtitleId);
            imageView = (ImageView) view.findViewById(imageId);
            imageView.setImageBitmap(null);
            imageView.setImageDrawable(null);
            imageView.setTag(null);

            // Support for StaggeredGridLayoutManager
            if (a_4.getLayoutParams()
                    instanceof StaggeredGridLayoutManager.b) {
                ((StaggeredGridLayoutManager.b)a_4.getLayoutParams()).a(true);
            }
        }
        @Override
        protected boolean y() {
            return true;
        }


        /**
         * c and d mirror each other: each calls its base method first, then calls s_3.a(position,
         * true) under opposite outcomes of s_3.m(position).
         */
        @Override
        protected void c(int position) {
            super.c(position);
            if (s_3.m(position)) {
                s_3.a(position, true);
            }
        }

        @Override
        protected void d(int position) {
            super.d(position);
            if (!s_3.m(position)) {
                s_3.a(position, true);
            }
        }
    }

    /**
     * Copies title, image and subtitle into the holder on every bind, because RecyclerView holders
     * are reused across items; null values are passed to the views as they are. The holder is
     * stored first so releaseImage can reach it later.
     */
    public void bindHolder(b_2 adapter,
                               HeaderViewHolder holder,
                               int position,
                               List payloads) {
        this.viewHolder = holder;
        holder.titleView.setText(title);
        holder.imageView.setImageDrawable(image);
        holder.subtitleView.setText(subtitle);
        holder.titleView.setEnabled(k());
    }
    /**
     * Case-insensitive title order; a pair where either title is null compares as equal.
     */
    public static Comparator<HeaderItem2>
            titleComparator = new Comparator<HeaderItem2>() {

        @Override
        public int compare(HeaderItem2 solid1, HeaderItem2 solid2) {
            return compareTitleAsc(solid1, solid2);
        }

        public int compareTitleAsc(HeaderItem2 solid1, HeaderItem2 solid2) {
            //ascending order
            if (solid1.title != null && solid2.title != null)
                return solid1.title.toUpperCase().compareTo(solid2.title.toUpperCase());
            else
                return 0;
        }

    };
    /**
     * Reverse of titleComparator, so Z sorts before A.
     */
    public static Comparator<HeaderItem2>
            titleDescComparator = new Comparator<HeaderItem2>() {

        @Override
        public int compare(HeaderItem2 solid1, HeaderItem2 solid2) {
            return compareTitleDesc(solid1, solid2);
        }

        public int compareTitleDesc(HeaderItem2 solid1, HeaderItem2 solid2) {
            //descending order
            if (solid1.title != null && solid2.title != null)
                return solid2.title.toUpperCase().compareTo(solid1.title.toUpperCase());
            else
                return 0;
        }

    };
    /**
     * Newest first by the timestamp set through setTimestamp; direct comparison instead of
     * subtraction keeps large longs from overflowing.
     */
    public static Comparator<HeaderItem2>
            timestampDescComparator = new Comparator<HeaderItem2>() {

        @Override
        public int compare(HeaderItem2 solid1, HeaderItem2 solid2) {
            return compareTimestampDesc(solid1, solid2);
        }

        public int compareTimestampDesc(HeaderItem2 solid1, HeaderItem2 solid2) {
            //descending order
            return solid1.timestamp == solid2.timestamp ? 0 :
                    solid1.timestamp > solid2.timestamp ? -1 : 1;
        }

    };
    /**
     * Oldest first, mirroring timestampDescComparator.
     */
    public static Comparator<HeaderItem2>
            timestampAscComparator = new Comparator<HeaderItem2>() {

        @Override
        public int compare(HeaderItem2 solid1, HeaderItem2 solid2) {
            //ascending order
            return solid1.timestamp == solid2.timestamp ? 0 :
                    solid1.timestamp < solid2.timestamp ? -1 : 1;
        }

    };

}

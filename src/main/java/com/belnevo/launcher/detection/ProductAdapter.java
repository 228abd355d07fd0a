/*
 * Shows catalog entries in a list, one inflated row per entry, with a title, an icon, an optional
 * subheader and either the price or a check mark for owned items. The constructor copies each
 * BillingManager.Product into an IdentifiedProduct that keeps its position as the item id, so
 * later changes to the source entries do not show until a new adapter is built. Rows are reused
 * through a ViewHolder stored in the view tag.
 */
package com.belnevo.launcher.detection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.launcher.ResourceHelper;

import java.util.ArrayList;

public class ProductAdapter<T> extends BaseAdapter
{


    private ArrayList<IdentifiedProduct> items;
    private LayoutInflater inflater;
    private final String className = this.getClass().getSimpleName();


    private Context context;
    private int layoutId;
    private boolean loaded = false;


    public ProductAdapter (Context context, ArrayList<BillingManager.Product> items, int layoutId)
    {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
        this.items = new ArrayList<IdentifiedProduct>();
        for (int i = 0; i < items.size (); i++)
            this.items.add (new IdentifiedProduct (items.get (i),i));
    }


    @Override
    public int getCount ()
    {
        return items.size ();
    }


    @Override
    public Object getItem (int position)
    {
        // Out-of-range positions give null here and -1 from getItemId instead of throwing.
        return position < 0 || position >= items.size () ? null : items.get (position);
    }


    @Override
    public long getItemId (int position)
    {
        // The id is the entry's index in the list passed to the constructor.
        return position < 0 || position >= items.size () ? -1 : items.get (position).itemId;
    }


    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        return bindView (position, convertView, parent, layoutId);
    }


    /**
     * Looks up child views by name through ResourceHelper once per inflated row; head, price, icon
     * and check must exist in the layout, while subhead may be missing.
     */
    private View bindView (int position, View convertView, ViewGroup parent, int layoutId)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate (layoutId, parent, false);

            holder = new ViewHolder ();
            holder.head = (TextView) convertView.findViewById (ResourceHelper.getViewId ("item_head"));
            holder.subhead = (TextView) convertView.findViewById (ResourceHelper.getViewId ("item_subhead"));
            holder.price = (TextView) convertView.findViewById (ResourceHelper.getViewId ("item_price"));
            holder.icon = (ImageView) convertView.findViewById (ResourceHelper.getViewId ("item_icon"));
            holder.check = (CheckBox) convertView.findViewById (ResourceHelper.getViewId ("item_check"));
            convertView.setTag (holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag ();
        }

        holder.head.setText (items.get (position).titleRes);
        holder.icon.setImageDrawable (context.getResources ().getDrawable (items.get (position).iconRes));
        // Owned entries hide the price and show the check box instead.
        if (!items.get (position).owned)
            holder.price.setText (items.get (position).price);
        else
        {
            holder.price.setVisibility (View.GONE);
            holder.check.setVisibility (View.VISIBLE);
        }
        // Not every layout has a subheader view
        if (holder.subhead != null)
            holder.subhead.setText (items.get (position).subtitleRes);
        return convertView;
    }


    private class ViewHolder
    {
        TextView head;
        TextView subhead;
        TextView price;
        ImageView icon;
        CheckBox check;
    }


    /**
     * Copies a Product's fields at construction and adds the position id.
     */
    private class IdentifiedProduct extends BillingManager.Product
    {

        public long itemId;


        IdentifiedProduct (BillingManager.Product product, long id)
        {
            super (product.sku, product.titleRes, product.subtitleRes, product.iconRes, product.price, product.owned);
            this.itemId = id;
        }
    }
}

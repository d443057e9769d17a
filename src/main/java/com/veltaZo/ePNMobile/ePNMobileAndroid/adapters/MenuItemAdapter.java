/*
 * Supplies list rows that each show an icon and a label taken from a MenuItem. Items live in
 * ArrayAdapter's own storage and are filled through its add methods, because the constructor
 * passes no list. getView reuses views through a ViewHolder kept in the tag.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.pojo.MenuItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

/**
 * Menu Item Adapter class.
 */
public class MenuItemAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Variables.
     */
    protected LayoutInflater mInflater;
    protected MenuItem mItem = new MenuItem();

    /**
     * Constructor.
     * @param context
     */
    public MenuItemAdapter(Context context) {
        // Resource id 0 is passed because getView inflates drawer_list_item itself instead of
        // relying on ArrayAdapter's default view.
        super(context, 0);

        mInflater = LayoutInflater.from(context);
    }

    /**
     * Get View.
     * @param position
     * @param view
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The item is also stored in mItem, so that field holds the last bound item.
        mItem = getItem(position);
        ViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.drawer_list_item, null);
            holder = new ViewHolder();
            holder.navString = (TextView) view.findViewById(R.id.dli_textview);
            holder.navIcon = (ImageView) view.findViewById(R.id.dli_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.navString.setText(mItem.navString);
        // navIcon is used as a drawable resource id.
        holder.navIcon.setImageResource(mItem.navIcon);

        return view;
    }

    /**
     * View Holder.
     */
    public class ViewHolder {
        ImageView navIcon;
        TextView navString;
    }
}

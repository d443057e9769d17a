/*
 * Lists inventory items for management, one row each with name, price and code text plus an action
 * button. getView reuses rows through a ViewHolder kept in the view tag, and registers this
 * adapter as the action button's click listener once per inflated row. A selected position and an
 * end flag are tracked. setSelectedPosition sets end when the chosen position is the last row, and
 * each bind overwrites end for the row being drawn. The list passed to the constructor backs
 * getCount, getItem and getView.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.util.ePNInventoryItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.util.ArrayList;

/**
 * Inventory Manage Adapter class.
 */
public class InventoryManageAdapter extends BaseAdapter implements View.OnClickListener{

    private ArrayList<ePNInventoryItem> inventoryList;
    private LayoutInflater mInflater;
    /**
     * -1 means no row is selected yet.
     */
    private int selectedPos = -1;
    private boolean end;

    /**
     * Constructor
     * @param context
     * @param list
     */
    public InventoryManageAdapter(Context context, ArrayList<ePNInventoryItem> list){
        mInflater = LayoutInflater.from(context);
        // Kept by reference, so items added to or removed from the caller's list appear after
        // notifyDataSetChanged.
        this.inventoryList = list;
    }

    /**
     * setSelectedPosition
     *
     * @param pos
     */
    public void setSelectedPosition(int pos) {
        selectedPos = pos;

        notifyDataSetChanged();
        // With 3 items, pos 2 sets end true and pos 0 sets it false; rebinds after the redraw
        // request change it again.
        if (pos == getCount() -1) {
            setEnd(true);
        } else {
            setEnd(false);
        }

    }

    /**
     * getSelectedPosition
     * @return
     */
    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * getCount
     *
     * @return int
     */
    @Override
    public int getCount() {
        return inventoryList.size();
    }

    /**
     * getItem
     *
     * @param i
     */
    @Override
    public Object getItem(int i) {
        return inventoryList.get(i);
    }

    /**
     * getItemId
     *
     * @return
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * View Holder.
     */
    private class ViewHolder{
        TextView nameView;
        TextView priceView;
        TextView idView;
        Button actionBtn;
    }

    /**
     * Get View.
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Fetched before the view is prepared, so a position at or past getCount throws from
        // ArrayList.get.
        final ePNInventoryItem invItem = inventoryList.get(position);

        if(convertView == null){
            convertView = mInflater.inflate(R.layout.inventory_manage_row, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.inventory_manage_item_lbl);
            holder.priceView = (TextView) convertView.findViewById(R.id.inventory_manage_price_lbl);
            holder.idView = (TextView) convertView.findViewById(R.id.inventory_manage_id_lbl);
            holder.actionBtn = (Button) convertView.findViewById(R.id.inventory_manage_action_button);
            // Set only when a row is inflated; recycled rows keep this same listener, which is the
            // adapter itself.
            holder.actionBtn.setOnClickListener(this);
            convertView.setTag(holder);

        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each bind moves end to this position, so it tracks the last row drawn.
        setEnd(position == getCount() - 1);

        holder.nameView.setText(invItem.getsName());
        // The price string is shown as stored, with no money formatting applied here.
        holder.priceView.setText(invItem.getsPrice());
        holder.idView.setText(invItem.getsCode());

        return convertView;
    }

    /**
     * On Click.
     * @param v
     */
    @Override
    public void onClick(View v) {

    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

}

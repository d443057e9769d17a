/*
 * Binds order items to rows showing name, unit price, line total and, when present, a discount.
 * getView reuses row views through an InventoryViewHolder kept in the view tag, and chooses the
 * discount text from the item's discountType. The adapter also tracks a selected position and an
 * end flag. setSelectedPosition records the choice and sets end when it is the last row, while
 * each getView call overwrites end for the row being bound. Fields are protected, so subclasses
 * can reach the list, the inflater and the last bound item.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.util.ArrayList;

/**
 * Inventory Adapter class.
 */
public class InventoryAdapter extends BaseAdapter {

    /**
     * Variables.
     */
    protected ArrayList<OrderItem> myList;
    protected LayoutInflater mInflater;
    /**
     * -1 means no row is selected yet.
     */
    protected int selectedPos = -1;
    /**
     * Holds the last item bound by getView and is overwritten on every bind.
     */
    protected OrderItem mItem = new OrderItem();
    /**
     * True when the last selected or last bound position is the final row.
     */
    private boolean end;

    /**
     * Constructor.
     * @param context
     * @param list
     */
    public InventoryAdapter(Context context, ArrayList<OrderItem> list) {
        // The list is kept by reference, so changes the caller makes to it show after
        // notifyDataSetChanged; the no-arg constructor leaves myList and mInflater null until
        // something assigns them.
        mInflater = LayoutInflater.from(context);
        myList = list;
    }

    /**
     * InventoryAdapter
     *
     */
    public InventoryAdapter() {
    }

    /**
     * setSelectedPosition
     *
     * @param pos
     */
    public void setSelectedPosition(int pos) {
        selectedPos = pos;

        notifyDataSetChanged();
        // With 5 rows, pos 4 sets end true and pos 3 sets it false.
        if (pos == getCount() -1) {
            setEnd(true);
        } else {
            setEnd(false);
        }

    }

    /**
     * getSelectedPosition
     *
     * @return int
     */
    public int getSelectedPosition() {
        return selectedPos;
    }

    /**
     * getCount
     *
     * @return int
     */
    @Override
    public int getCount() {
        return myList.size();
    }

    /**
     * getItem
     *
     * @param position
     */
    @Override
    public Object getItem(int position) {
        return myList.get(position);
    }

    /**
     *
     * Inventory View Holder.
     */
    public class InventoryViewHolder {
        TextView name, cost, total, discountAmount, discountTotal, discountLabel;
    }

    /**
     * Get View.
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on every call, but it is replaced by the tagged one when a view
        // is recycled, so only newly inflated views use it.
        InventoryViewHolder holder = new InventoryViewHolder();

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.inventory_row, null);
            holder.name = (TextView) convertView.findViewById(R.id.item_name_lbl);
            holder.cost = (TextView) convertView.findViewById(R.id.item_cost_lbl);
            holder.total = (TextView) convertView.findViewById(R.id.item_total_lbl);
            holder.discountAmount = (TextView) convertView.findViewById(R.id.discount_amount_lbl);
            holder.discountTotal = (TextView) convertView.findViewById(R.id.discount_total_lbl);
            holder.discountLabel = (TextView) convertView.findViewById(R.id.label_discount);
            convertView.setTag(holder);
        } else {
            holder = (InventoryViewHolder) convertView.getTag();
        }

        // Each bind moves end to the bound position. After a
        // layout pass it reflects the last row drawn.
        setEnd(position == getCount() - 1);
        mItem = myList.get(position);
        holder.name.setText(mItem.displayValue());
        holder.cost.setText(MoneyUtils.bDtoString(mItem.iPrice));
        holder.total.setText(MoneyUtils.bDtoString(mItem.iTotal));
        // discountType must be non-null because equals is called on it; "P" shows iDiscountPerc
        // through bdToPercString and iDiscountSub as the discount total.
        if(mItem.discountType.equals("P") && mItem.iDiscountPerc.signum() > 0) {
            holder.discountAmount.setText(MoneyUtils.bdToPercString(mItem.iDiscountPerc));
            holder.discountTotal.setText(MoneyUtils.bDtoString(mItem.iDiscountSub));
            discountVisible(true, holder);
        } else if (mItem.discountType.equals("A") && mItem.iDiscountSub.signum() > 0) {
            holder.discountAmount.setText(MoneyUtils.bDtoDollarString(mItem.iDiscountSub));
            holder.discountTotal.setText(MoneyUtils.bDtoString(mItem.iDiscountSub.multiply(mItem.getiQty())));
            discountVisible(true, holder);
        } else {
            // This branch also covers a known type whose value is zero or negative, and it must
            // run so that a recycled row does not keep the previous item's discount showing.
            discountVisible(false, holder);
        }

        return convertView;
    }

    /**
     * Discount visibility.
     * @param visible
     * @param holder
     */
    public void discountVisible(boolean visible, InventoryViewHolder holder){
        if(visible){
            holder.discountAmount.setVisibility(View.VISIBLE);
            holder.discountLabel.setVisibility(View.VISIBLE);
            holder.discountTotal.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the views' space, so the row layout does not shift
            // between items with and without a discount.
            holder.discountAmount.setVisibility(View.INVISIBLE);
            holder.discountLabel.setVisibility(View.INVISIBLE);
            holder.discountTotal.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Get item Id.
     * @param position
     * @return
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}

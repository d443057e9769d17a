/*
 * Lists fee rows for the current transaction, each row a title and a money value. createList
 * builds a two-row list, convenience fee then service fee, from the Transaction.getTransaction()
 * values formatted by MoneyUtils.bDtoDollarString, and that list is then passed to the
 * constructor. Because itemList is static, all instances share one list. The constructor and
 * createList both replace it, and getCount, getItem and getView of any instance read whichever
 * list was stored last.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.pojo.FeeListItem;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.util.ArrayList;

public class FeeListAdapter extends BaseAdapter {
    private Activity context;
    /**
     * Static, so it is shared by every instance and reassigned by both the constructor and
     * createList.
     */
    private static ArrayList<FeeListItem> itemList;

    public FeeListAdapter (@NonNull Activity context, ArrayList<FeeListItem> itemList) {
        this.context = context;
        FeeListAdapter.itemList = itemList;
    }

    /**
     * This method is used to create an ArrayList of Fee List Items to be displayed in the list.
     * @return An ArrayList of fee list items to be displayed in the list.
     */
    public static ArrayList<FeeListItem> createList(){

        FeeListItem convenienceFeeItem = new FeeListItem("Convenience Fee", MoneyUtils.bDtoDollarString(Transaction.getTransaction().getConvenienceFee()));
        FeeListItem serviceFeeItem = new FeeListItem("Service Fee", MoneyUtils.bDtoDollarString(Transaction.getTransaction().getServiceFee()));

        // Replaces the shared list rather than appending, so each call yields exactly two rows
        // holding the latest fee values.
        itemList = new ArrayList<>();
        itemList.add(convenienceFeeItem);
        itemList.add(serviceFeeItem);
        return itemList;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder{
        TextView titleTextView;
        TextView valueTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        ViewHolder holder;

        if (convertView == null) {
            view = context.getLayoutInflater().inflate(R.layout.fee_list_item,null);
            holder = new ViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.fee_list_item_title_textview);
            holder.valueTextView = (TextView) view.findViewById(R.id.fee_list_item_value_textview);
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Rows are read by position from the shared list; with the list from createList, position
        // 0 is the convenience fee and 1 the service fee.
        FeeListItem feeItem = itemList.get(position);

        holder.titleTextView.setText(feeItem.getFeeType());
        holder.valueTextView.setText(feeItem.getFeeValue());

        return  view;
    }
}

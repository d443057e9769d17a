/*
 * Feeds a ListView from the discovered printers: getCount and getItem read the list on each call,
 * and getView fills one built-in two-line row per entry, reusing recycled rows.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.util.PrinterListItem;

import java.util.ArrayList;

/**
 * Rows of the printers found by discovery: name above, address below. The list is the caller's
 * own instance, so refilling it and calling notifyDataSetChanged() updates the rows.
 */
public class PrinterListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<PrinterListItem> printerList;

    public PrinterListAdapter(Activity context, ArrayList<PrinterListItem> printerList) {
        mInflater = LayoutInflater.from(context);
        this.printerList = printerList;
    }

    @Override
    public int getCount() {
        return printerList.size();
    }

    @Override
    public Object getItem(int position) {
        return printerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot, not a printer, and it changes
        // when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled view to reuse; attachToRoot is false
        // because the ListView adds the row itself.
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        PrinterListItem item = printerList.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getPrinterName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getPrinterAddress());
        return convertView;
    }
}

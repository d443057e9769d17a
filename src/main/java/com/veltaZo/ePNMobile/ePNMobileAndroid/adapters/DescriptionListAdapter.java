/*
 * Shows a list of description strings, one row per entry, each row having a text label and a
 * delete button. The host marks a row through setSelectedPosition, and getView then sets this
 * adapter as the click listener on that row's delete button. onClick deletes whichever description
 * sits at selectedPos through DescListFragment's static listener, then asks laUtils to hide the
 * button. The list given to the constructor is the one read by getCount, getItem and getView, so
 * changes to it show after notifyDataSetChanged.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.DescListFragment;

import java.util.List;

public class DescriptionListAdapter extends ArrayAdapter<String> implements View.OnClickListener{
    private List<String> descriptions;
    private Activity context;
    /**
     * Index of the marked row; as a plain int field it starts at 0, so row 0 counts as selected
     * until setSelectedPosition is called.
     */
    public int selectedPos;


    public DescriptionListAdapter(Activity context, List<String> descriptions) {
        super(context, R.layout.description_list_item_view, descriptions);
        this.context = context;
        this.descriptions = descriptions;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            view = context.getLayoutInflater().inflate(R.layout.description_list_item_view,null);
            holder = new ViewHolder();
            holder.description_textview = (TextView) view.findViewById(R.id.desc_list_item);
            holder.description_relativelayout = (RelativeLayout) view.findViewById(R.id.desc_list_item_holder);
            holder.description_del = (Button) view.findViewById(R.id.desc_list_item_action_button);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // Only the selected row gets a listener here, but a recycled view keeps any listener set
        // on it earlier, and onClick works from selectedPos rather than from the tapped row.
        if (position == this.selectedPos){
            holder.description_del.setOnClickListener(this);
        }
        String item = descriptions.get(position);
        holder.description_textview.setText(item);
        return view;
    }

    public static class ViewHolder {
        public RelativeLayout description_relativelayout;
        public TextView description_textview;
        public Button description_del;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.desc_list_item_action_button){
            Log.i("DELETE CLICK","Delete Clicked");
            // Deletes the description at selectedPos whichever button was tapped; with selectedPos
            // 2 the third string is removed.
            DescListFragment.descListClickListener.deleteDescription(getItem(this.selectedPos));
            DescListFragment.laUtils.hideDeleteButton(this.selectedPos, null);

        }
    }

    public void setSelectedPosition(int pos) {
        selectedPos = pos;
        // Rebinds all rows so the newly selected row gets its delete listener.
        notifyDataSetChanged();
    }

    @Override
    public String getItem(int position) {
        return descriptions.get(position);
    }
    /**
     * getSelectedPosition
     *
     * @return int
     *
     */
    public int getSelectedPosition() {
        return selectedPos;
    }

    /**
     * getCount
     *
     * @return int
     *
     */
    @Override
    public int getCount() {
        return descriptions.size();
    }

    /**
     * getItemId
     *
     * @return long
     *
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}

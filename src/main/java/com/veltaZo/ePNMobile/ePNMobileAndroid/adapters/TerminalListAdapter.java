/*
 * Lists the terminals held by the HostedConfiguration singleton, showing name, activation text,
 * number and type in each row. Count, items and rows are read from configuration.getTerminals() on
 * each call, so the adapter keeps no copy. After setSelectedPosition marks a row, getView shows
 * that row's action panel and wires its use, delete and edit buttons to the matching callbacks on
 * the configuration. All other rows hide the panel. The use button's label and the edit button's
 * visibility depend on the selected terminal's fields.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.HostedConfiguration;
import com.veltaZo.ePNMobile.base.pojo.TerminalListing;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

/**
 * Terminal List Adapter class.
 */
public class TerminalListAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    /**
     * -1 means no row is selected, so no action panel is shown.
     */
    private int selectedPos = -1;
    /**
     * Obtained once at construction; every read of the terminal list goes through this instance.
     */
    private HostedConfiguration configuration = HostedConfiguration.getInstance();

    /**
     * Constructor.
     * @param context
     */
    public TerminalListAdapter(Context context){
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Set selected position.
     * @param pos
     */
    public void setSelectedPosition(int pos) {
        selectedPos = pos;
        Log.i("PhoneList", "Set Selected Position called");
        // Rebinds all rows so the action panel moves to the new selection.
        notifyDataSetChanged();
    }

    /**
     * Get selected position.
     * @return int
     */
    public int getSelectedPosition() {
        return selectedPos;
    }

    /**
     * Get Count.
     * @return int
     */
    @Override
    public int getCount() {
        return configuration.getTerminals().size();
    }

    /**
     * Get Item.
     * @param position
     * @return
     */
    @Override
    public Object getItem(int position) {
        return configuration.getTerminals().get(position);
    }

    /**
     * Get Item Id.
     * @param position
     * @return
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * View Holder.
     */
    private class ViewHolder {
        public TextView terminalName;
        public TextView terminalActivated;
        public TextView terminalTermId;
        public TextView terminalType;
        public RelativeLayout terminalActions;
        public Button terminalUse, terminalDelete, terminalEdit;
    }

    /**
     * Get View.
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view;
        ViewHolder holder;

        if(convertView == null){
            view = mInflater.inflate(R.layout.phone_list_item, null);
            holder = new ViewHolder();

            holder.terminalName = (TextView) view.findViewById(R.id.phone_list_item_name);
            holder.terminalActivated = (TextView) view.findViewById(R.id.phone_list_item_activated);
            holder.terminalTermId = (TextView) view.findViewById(R.id.phone_list_item_term_id);
            holder.terminalType = (TextView) view.findViewById(R.id.phone_list_item_type);
            holder.terminalActions = (RelativeLayout) view.findViewById(R.id.phone_list_item_actions);
            holder.terminalUse = (Button) view.findViewById(R.id.phone_list_item_btn_use);
            holder.terminalDelete = (Button) view.findViewById(R.id.phone_list_item_btn_delete);
            holder.terminalEdit = (Button) view.findViewById(R.id.phone_list_item_btn_edit);

            view.setTag(holder);
        } else{
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Declared final so it can be read below; position must be below getCount().
        final TerminalListing terminal = configuration.getTerminals().get(position);
        holder.terminalName.setText(terminal.Name);
        holder.terminalActivated.setText(terminal.Activated);
        holder.terminalTermId.setText(terminal.PhoneNumber);
        holder.terminalType.setText(terminal.PhoneType);

        Log.i("PhoneList", "Selected Postion: " +this.selectedPos);
        Log.i("PhoneList", "Postion: " + position);
        if(position == this.selectedPos){
            holder.terminalUse.setOnClickListener(new View.OnClickListener() {
                // The listing at selectedPos is copied into this listener's own field when the
                // listener is created during this bind, so a click acts on that captured listing
                // and does not look it up again.
                TerminalListing terminal = configuration.getTerminals().get(selectedPos);
                @Override
                public void onClick(View v) {
                    configuration.OnUseTerminalClicked(terminal);
                }
            });

            holder.terminalDelete.setOnClickListener(new View.OnClickListener() {
                TerminalListing terminal = configuration.getTerminals().get(selectedPos);
                @Override
                public void onClick(View v) {
                    configuration.OnDeleteTerminalClicked(terminal);
                }
            });
            // matches requires the whole string to match, so this holds only when PhoneType is
            // exactly "Android" or exactly "iPhone"; for example, "Android 9" hides the edit
            // button.
            if(terminal.PhoneType.matches("^Android|iPhone")) {
                holder.terminalEdit.setVisibility(View.VISIBLE);
                holder.terminalEdit.setOnClickListener(new View.OnClickListener() {
                    TerminalListing terminal = configuration.getTerminals().get(selectedPos);

                    @Override
                    public void onClick(View v) {
                        configuration.OnEditTerminalClicked(terminal);
                    }
                });
            } else {
                holder.terminalEdit.setVisibility(View.GONE);
                // The listener is cleared because the view may be recycled from a row whose edit
                // button was wired earlier.
                holder.terminalEdit.setOnClickListener(null);
            }

            // The label is "Clear" unless Activated reads "Not Activated" or PhoneNumber equals
            // the fixed value shown, in which case it is "Activate".
            if(!terminal.Activated.contentEquals("Not Activated") && !terminal.PhoneNumber.contentEquals("080880:9123")) {
                holder.terminalUse.setText("Clear");
            } else {
                holder.terminalUse.setText("Activate");
            }

            // Rows that are no longer selected can keep listeners from when they were selected,
            // but those buttons sit inside the hidden panel.
            holder.terminalActions.setVisibility(View.VISIBLE);
        } else{
            // GONE removes the panel's space, so unselected rows take no room for it.
            holder.terminalActions.setVisibility(View.GONE);
        }

        return view;
    }
}

/*
 * Feeds a RecyclerView with the order's selected items, showing name, unit price, quantity and any
 * discount in each row. The list passed to the constructor is kept in itemList. Row items and
 * their count are read from Transaction.getTransaction().allSelectedItems on every call.
 * onCreateViewHolder inflates a row and OrderBuilderViewHolder looks up its views once.
 * onBindViewHolder hands the item at the position to bindData, which sets the text and the
 * discount visibility, and callers must notify the adapter after changing allSelectedItems so the
 * rows refresh.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.util.ArrayList;

/**
 * Order Builder Adapter class.
 */
public class OrderBuilderAdapter extends RecyclerView.Adapter<OrderBuilderAdapter.OrderBuilderViewHolder> {

    ArrayList<OrderItem> itemList;
    LayoutInflater mInflater;

    /**
     *
     * @param context
     * @param list
     */
    public OrderBuilderAdapter(Context context, ArrayList<OrderItem> list){
        mInflater = LayoutInflater.from(context);
        itemList = list;
    }

    /**
     * onCreateViewHolder.
     *
     * @param parent
     * @param viewType
     * @return OrderBuilderViewHolder
     */
    @NonNull
    @Override
    public OrderBuilderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with no parent means layout_ attributes on the row's root are not applied
        // against the RecyclerView.
        View view = mInflater.inflate(R.layout.inventory_row_qty, null);

        return new OrderBuilderViewHolder(view);
    }

    /**
     * onBindViewHolder.
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(OrderBuilderViewHolder holder, int position) {
        // Position indexes the shared transaction list, which must still hold at least
        // getItemCount() entries when binding runs.
        OrderItem mItem = Transaction.getTransaction().allSelectedItems.get(position);

        holder.bindData(mItem);
    }

    /**
     * getItemCount.
     *
     * @return int
     */
    @Override
    public int getItemCount() {
        // Read fresh on each call, so the count follows the transaction list.
        return Transaction.getTransaction().allSelectedItems.size();
    }

    /**
     *
     *
     * Order Builder View Holder.
     */
    public class OrderBuilderViewHolder extends RecyclerView.ViewHolder {
        public TextView name, cost, qty, discountAmount, discountTotal, discountLabel;
        public Button deleteBtn;

        /**
         * Constructor.
         * @param view
         */
        public OrderBuilderViewHolder(View view){
            // Views are looked up once per holder and reused across every later bind.
            super(view);

            name = (TextView) view.findViewById(R.id.item_name_lbl);
            cost = (TextView) view.findViewById(R.id.item_cost_lbl);
            qty = (TextView) view.findViewById(R.id.item_qty_lbl);
            discountAmount = (TextView) view.findViewById(R.id.discount_amount_lbl);
            discountTotal = (TextView) view.findViewById(R.id.discount_total_lbl);
            discountLabel = (TextView) view.findViewById(R.id.label_discount);
            deleteBtn = (Button) view.findViewById(R.id.delete_action_button);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        /**
         * BindData.
         *
         * @param iItem itemOrder
         */
        public void bindData(OrderItem iItem){
            name.setText(iItem.displayValue());
            cost.setText(MoneyUtils.bDtoString(iItem.iPrice));
            // Quantity goes through bDtoNormalString, while the price uses bDtoString.
            qty.setText(MoneyUtils.bDtoNormalString(iItem.iQty));
            // discountType must be non-null; "P" shows iDiscountPerc as a percentage and
            // iDiscountSub as the discount total.
            if(iItem.discountType.equals("P") && iItem.iDiscountPerc.signum() > 0){
                discountAmount.setText(MoneyUtils.bdToPercString(iItem.iDiscountPerc));
                discountTotal.setText(MoneyUtils.bDtoString(iItem.iDiscountSub));
                discountVisible(true, this);
            } else if(iItem.discountType.equals("A") && iItem.iDiscountSub.signum() > 0){
                discountAmount.setText(MoneyUtils.bDtoDollarString(iItem.iDiscountSub));
                discountTotal.setText(MoneyUtils.bDtoString(iItem.iDiscountSub.multiply(iItem.getiQty())));
                discountVisible(true, this);
            } else{
                // Needed because holders are reused; without it a row could keep the previous
                // item's discount views visible.
                discountVisible(false, this);
            }
        }

        /**
         * Visibility.
         * @param visible
         * @param holder
         */
        public void discountVisible(boolean visible, OrderBuilderViewHolder holder){
            // INVISIBLE keeps the views' space, so rows stay the same size with or without a
            // discount.
            if(visible){
                holder.discountAmount.setVisibility(View.VISIBLE);
                holder.discountLabel.setVisibility(View.VISIBLE);
                holder.discountTotal.setVisibility(View.VISIBLE);
            } else {
                holder.discountAmount.setVisibility(View.INVISIBLE);
                holder.discountLabel.setVisibility(View.INVISIBLE);
                holder.discountTotal.setVisibility(View.INVISIBLE);
            }
        }

    } //end ViewHolder class
} //end Adapter class

/*
 * Shows the order being built as a swipe-to-delete list of the transaction's selected items, with
 * a separate fee list, and forwards button presses and item taps to the host activity. onAttach
 * takes the activity as both an edit listener and an inventory-click listener. onCreateView builds
 * the header rows and wires the lists and buttons, and onResume then attaches fresh adapters. The
 * row adapter, the two delete paths and clearAll all read and change
 * myTransaction.allSelectedItems directly, so every change lands in the list the transaction
 * holds. The static iAdapter lets updateOrderBuilder and clearAll refresh whichever adapter
 * onResume created last.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.EditItemListener;
import com.veltaZo.ePNMobile.base.listeners.OnInventoryClickListener;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.adapters.FeeListAdapter;
import com.veltaZo.ePNMobile.ePNMobileAndroid.adapters.InventoryAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;

public class OrderBuilderFragment extends AndroidFragment implements
        android.view.View.OnClickListener, AdapterView.OnItemClickListener,
        View.OnFocusChangeListener {

    /**
     * Written to the saved state under ARG_POSITION; -1 stands for no position.
     */
    private int mCurrentPosition = -1;

    private ImageButton cancelBtn;
    private ImageButton nextBtn;
    private ImageButton addItemBtn;
    private ImageButton backBtn;

    public static final String ARG_POSITION = "position";

    public static final String ORDER_BUILDER_FRAGMENT_TAG = "order_builder_fragment_tag";

    /**
     * Static so that code holding no reference to this fragment's view can still notify it;
     * onResume replaces it on each resume.
     */
    public static InventoryAdapter iAdapter;

    private OnInventoryClickListener onInventoryClickListener;
    private EditItemListener eListener;

    public SwipeMenuListView orderbuilderListview;
    private ListView order_builder_fee_listview;

    public FeeListAdapter feeAdapter;

    private TextView feeSectionHeader;
    private TextView itemsSectionHeader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each cast is tried separately, so an activity that implements only one interface still
        // fills the other field; the missing one stays null.
        try {
            eListener = (EditItemListener) activity;
        } catch (ClassCastException e) {
        }

        try {
            onInventoryClickListener = (OnInventoryClickListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Header views must exist before setUpListView, which attaches them to the two lists.
        feeSectionHeader = new TextView(getActivity());
        feeSectionHeader.setText("Fees");
        feeSectionHeader.setTypeface(Typeface.DEFAULT_BOLD);
        feeSectionHeader.setTextSize(16);

        itemsSectionHeader = new TextView(getActivity());
        itemsSectionHeader.setText("Items");
        itemsSectionHeader.setTypeface(Typeface.DEFAULT_BOLD);
        itemsSectionHeader.setTextSize(16);

        View view = inflater.inflate(R.layout.order_builder_fragment,
                container, false);
        view = setUpListView(view);

        // getPhoneListeners needs the buttons this call looks up, so the two calls must stay in
        // this order.
        view = getPhoneWidgets(view);
        getPhoneListeners();
        // The fee list is hidden only when both the convenience and service fee values are empty
        // or zero; if either has an amount it stays shown.
        if(MoneyUtils.isEmptyOrZero(Globals.getMyMap().getValue("ConvenienceFee")) &&
                MoneyUtils.isEmptyOrZero(Globals.getMyMap().getValue("ServiceFee"))){
            order_builder_fee_listview.setVisibility(View.GONE);
        }
        return view;

    }

    public View getPhoneWidgets(View v) {
        cancelBtn = (ImageButton) v
                .findViewById(R.id.order_builder_left_cancel_btn);
        nextBtn = (ImageButton) v
                .findViewById(R.id.order_builder_left_continue_btn);
        addItemBtn = (ImageButton) v
                .findViewById(R.id.order_builder_left_add_btn);
        backBtn = (ImageButton) v.findViewById(R.id.order_builder_left_back_btn);

        return v;
    }

    public void getPhoneListeners() {
        cancelBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        addItemBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    public View setUpListView(View retval) {
        orderbuilderListview = (SwipeMenuListView) retval
                .findViewById(R.id.order_builder_listview);

        order_builder_fee_listview = (ListView)retval.findViewById(R.id.order_builder_fee_listview);

        // In test-drive mode the item list gets the demo drawable as background, otherwise plain
        // white.
        if (myTransaction.bTestDrive) {
            orderbuilderListview.setBackgroundDrawable(getActivity()
                    .getResources().getDrawable(R.drawable.demo));
        } else {
            orderbuilderListview.setBackgroundColor(Color.WHITE);
        }

        orderbuilderListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        orderbuilderListview.setOnItemClickListener(this);
        // Headers are added here, before onResume calls setAdapter; on older Android versions
        // addHeaderView fails if an adapter is already set.
        orderbuilderListview.addHeaderView(itemsSectionHeader);
        order_builder_fee_listview.addHeaderView(feeSectionHeader);

        this.setUpListViewMenu();


        return retval;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {

        // The adapter wraps the transaction's own list rather than a copy, so removals and edits
        // elsewhere show up after notifyDataSetChanged.
        iAdapter = new OrderBuilderAdapter(InventoryActivity.context,myTransaction.allSelectedItems);
        orderbuilderListview.setAdapter(iAdapter);
        // The fee adapter is rebuilt from FeeListAdapter.createList() on every resume, so fee rows
        // reflect current values when the screen returns.
        feeAdapter = new FeeListAdapter(getActivity(),FeeListAdapter.createList());
        order_builder_fee_listview.setAdapter(feeAdapter);
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_POSITION, mCurrentPosition);
    }

    public void onItemClick(AdapterView<?> a, View v, int i, long id) {
        // the list has a header row, so item positions are shifted by one
        if (i < orderbuilderListview.getHeaderViewsCount()) {
            return;
        }
        // Subtracting 1 matches the single "Items" header; tapping the first item gives i = 1, so
        // iSelected becomes 0.
        myTransaction.iSelected = i - 1;
        OrderItem e = myTransaction.allSelectedItems
                .get(myTransaction.iSelected);
        // The host receives the item object itself, so edits it makes change the entry in
        // allSelectedItems.
        eListener.passItemToBeEdited(e);
    }

    // -------------------------------------------------------------------

    /**
     * Setup Swipe to Delete
     */
    private void setUpListViewMenu() {

        // Each row's swipe menu holds one "Delete" entry, which becomes index 0 in the click
        // callback below.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                // set item width
                deleteItem.setWidth(90);
                // set item title
                deleteItem.setTitle("Delete");
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        orderbuilderListview.setMenuCreator(creator);


        orderbuilderListview
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu,
                            int index) {
                        switch (index) {
                            case 0:
                                Log.d("OrderBuilderFragment",
                                        "onMenuItemClick: clicked item "
                                                + index);
                                // Removes the swiped row through the same path as the row's delete
                                // button.
                                updateTransactOnDelete(position);
                                break;
                        }
                        // Returning false tells the swipe library to close the menu after the
                        // click.
                        return false;
                    }
                });
    }

    public void updateOrderBuilder() {
        iAdapter.notifyDataSetChanged();
        // Adding the header count gives the last item's list position: with 3 items and 1 header,
        // 3 - 1 + 1 = 3, the third item's row.
        orderbuilderListview.smoothScrollToPosition(iAdapter.getCount() - 1
                + orderbuilderListview.getHeaderViewsCount());
    }

    /**
     * Empties the shared transaction list, so every screen using myTransaction sees no items
     * afterwards. Only this fragment's iDiscountAdditional is zeroed here: the host removes the
     * order discount from the transaction and the banner (InventoryActivity.posBtnClicked).
     */
    public void clearAll() {
        // Both adapters must already exist, so this can only run after onResume has set them.
        myTransaction.allSelectedItems.clear();
        iAdapter.notifyDataSetChanged();
        feeAdapter.notifyDataSetChanged();
        iDiscountAdditional =   BigDecimal.ZERO;
    }

    /**
     * Local Subclasses
     * 
     */

    public class OrderBuilderAdapter extends InventoryAdapter {


        /**
         * Sets the inflater and list fields of InventoryAdapter directly; the list is shared by
         * reference.
         */
        public OrderBuilderAdapter(Context context, ArrayList<OrderItem> myList) {
            this.mInflater = LayoutInflater.from(context);
            this.myList = myList;

        }

        /**
         * Stores the selection in the shared transaction and refreshes through the static
         * iAdapter, which is this adapter once onResume has run.
         */
        public void setSelectedPosition(int position) {
            myTransaction.iSelected = position;
            iAdapter.notifyDataSetChanged();

        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {
            OrderBuilderViewHolder holder;
            // Row views and their child lookups are created once and cached in the tag; recycled
            // rows reuse the holder.
            if (convertView == null) {
                holder = new OrderBuilderViewHolder();
                convertView = mInflater.inflate(R.layout.inventory_row_qty,
                        null);
                holder.name = (TextView) convertView
                        .findViewById(R.id.item_name_lbl);
                holder.cost = (TextView) convertView
                        .findViewById(R.id.item_cost_lbl);
                holder.qty = (TextView) convertView
                        .findViewById(R.id.item_qty_lbl);
                holder.discountAmount = (TextView)convertView.findViewById(R.id.discount_amount_lbl);
                holder.discountTotal = (TextView)convertView.findViewById(R.id.discount_total_lbl);
                holder.discountLabel = (TextView)convertView.findViewById(R.id.label_discount);

                holder.deleteBtn = (Button) convertView
                        .findViewById(R.id.delete_action_button);
                convertView.setTag(holder);
            } else {
                holder = (OrderBuilderViewHolder) convertView.getTag();
            }
            // rebind on every call so recycled rows delete their current item
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateTransactOnDelete(position);
                }

            });
            // Reads from myTransaction.allSelectedItems, the same list passed to the constructor
            // in onResume, so position indexes both.
            mItem = myTransaction.allSelectedItems.get(position);

            holder.name.setText(mItem.displayValue());
            holder.cost.setText(MoneyUtils.bDtoString(mItem.iPrice));
            holder.qty.setText(MoneyUtils.bDtoNormalString(mItem.iQty));

            // Percent discounts show the percentage and iDiscountSub as the row total; a zero or
            // negative percentage falls through to hiding the discount views.
            if (mItem.discountType.equals("P") && mItem.iDiscountPerc.signum()>0) {
                holder.discountAmount.setText(MoneyUtils.bdToPercString(mItem.iDiscountPerc));
                holder.discountTotal.setText(MoneyUtils.bDtoString(mItem.iDiscountSub));
                discountVisible(true,holder);
            }   else if (mItem.discountType.equals("A") && mItem.iDiscountSub.signum()>0) {
                holder.discountAmount.setText(MoneyUtils.bDtoDollarString(mItem.iDiscountSub));
                holder.discountTotal.setText(MoneyUtils.bDtoString(mItem.iDiscountSub.multiply(mItem.getiQty())));
                discountVisible(true,holder);
            }   else {
                // Hiding must run on every bind, or a recycled row would keep a previous item's
                // discount text.
                discountVisible(false,holder);
            }
            return convertView;
        }

        /**
         * Set label and value views to be visible or not
         * @param visible true then visible else invisible
         */
        public void discountVisible(boolean visible, OrderBuilderViewHolder holder) {
            if (visible){
                holder.discountAmount.setVisibility(View.VISIBLE);
                holder.discountLabel.setVisibility(View.VISIBLE);
                holder.discountTotal.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the views' space, so rows with and without
                // discounts keep the same layout.
                holder.discountAmount.setVisibility(View.INVISIBLE);
                holder.discountLabel.setVisibility(View.INVISIBLE);
                holder.discountTotal.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Caches the row's child views so rebinding a recycled row needs no findViewById calls.
         */
        public class OrderBuilderViewHolder {
            TextView name;
            TextView cost;
            TextView qty;
            TextView discountAmount;
            TextView discountTotal;
            TextView discountLabel;
            Button deleteBtn;
        }
    }

    protected void updateTransactOnDelete(int position) {
        // Removes by adapter position from the shared list, then refreshes the rows and asks the
        // host to redraw its banner from the changed transaction.
        myTransaction.allSelectedItems.remove(position);
        iAdapter.notifyDataSetChanged();
        onInventoryClickListener.updateBannerPhone();
    }

    @Override
    public void onClick(View v) {
        // Each order-builder button maps to one host callback; row delete buttons get their own
        // listeners in getView, so their case does nothing here.
        switch (v.getId()) {
            case R.id.order_builder_left_cancel_btn:
                onInventoryClickListener.cancelButtonClicked();
                break;
            case R.id.order_builder_left_continue_btn:
                onInventoryClickListener.totalBtnClick();
                break;
            case R.id.order_builder_left_add_btn:
                onInventoryClickListener.addItemClicked();
                break;
            case R.id.delete_action_button:
                break;
            case R.id.order_builder_left_back_btn:
                onInventoryClickListener.backButtonClicked();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Neither gaining nor losing focus triggers any action.
        if (hasFocus) {
            return;
        }

    }

}// OrderBuilderFragment

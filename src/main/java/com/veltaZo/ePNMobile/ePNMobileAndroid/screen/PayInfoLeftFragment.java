/*
 * Shows the order items and fees of the current transaction in the left pane of a pay-info screen
 * and routes its buttons to the hosting activity. The item rows are read from
 * myTransaction.allSelectedItems, a list that the swipe-delete path, the row delete button and the
 * item-click edit path all share. Views are inflated in onCreateView and the adapters are rebuilt
 * in onResume. A delete removes the item from that shared list and redraws the rows, then asks the
 * activity to refresh its banner. Navigation goes through the OnPayInfoLeftFragmentClickListener
 * that the activity must implement.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.EditManualItemListener;
import com.veltaZo.ePNMobile.base.listeners.OnPayInfoLeftFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.adapters.FeeListAdapter;
import com.veltaZo.ePNMobile.ePNMobileAndroid.adapters.InventoryAdapter;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.ListAdapterUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PayInfoLeftFragment extends AndroidFragment
        implements View.OnClickListener, View.OnFocusChangeListener, View.OnCreateContextMenuListener, GestureDetector.OnGestureListener, AdapterView.OnItemClickListener{
    public static final String PAYINFO_LEFT_FRAGMENT_TAG = "PayInfo_Left_Fragment_Tag";
    public static final String CUSTINFO_FRAGMENT_TAG = "CustInfo_Fragment_Tag";
    public static final String ARG_POSITION = "position";
    /**
     * Written into the saved state under ARG_POSITION; it keeps its starting value of -1 here.
     */
    private int mCurrentPosition = -1;
    public ListAdapterUtils laUtils;
    /**
     * Static flag read and cleared by the back button: when true, back returns to the right pane
     * instead of finishing the activity.
     */
    public static boolean isFromPayInfo = false;
    private OnPayInfoLeftFragmentClickListener payInfoLeftFragmentClickListener;
    private EditManualItemListener eListener;

    private LinearLayout payinfo_left;
    private SwipeMenuListView payinfo_productlist_listview;
    private ListView payinfo_fee_listview;
    /**
     * Static so that setSelectedPosition in the inner adapter can redraw through it; it is
     * replaced on each onResume.
     */
    public static ProductListAdapter productListAdapter;
    private FeeListAdapter feeAdapter;
    private TextView feeSectionHeader;
    private TextView itemsSectionHeader;
    private ImageButton payinfo_cancel_imagebutton;
    private ImageButton payinfo_continue_imagebutton;
    private ImageButton payinfo_back_imagebutton;
    private ImageButton payinfo_addinfo_imagebutton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Editing is optional: if the activity does not implement EditManualItemListener,
        // eListener stays null and onItemClick skips the edit call.
        try {eListener = (EditManualItemListener) activity;}
        catch (ClassCastException ignored) { }

        // Unlike the edit listener, the click listener is required, because every button in
        // onClick calls it without a null check.
        try {  payInfoLeftFragmentClickListener = (OnPayInfoLeftFragmentClickListener) activity; }
        catch (ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement OnPayInfoLeftFragmentClickListener"); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getTerminalTax();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.payinfo_fragment_left, container, false);

        // The headers must exist before getSharedWidgets, which attaches them to the two lists
        // with addHeaderView.
        feeSectionHeader = new TextView(getActivity());
        feeSectionHeader.setText("Fees");
        feeSectionHeader.setTypeface(Typeface.DEFAULT_BOLD);
        feeSectionHeader.setTextSize(16);
        itemsSectionHeader = new TextView(getActivity());
        itemsSectionHeader.setText("Items");
        itemsSectionHeader.setTypeface(Typeface.DEFAULT_BOLD);
        itemsSectionHeader.setTextSize(16);

        // Widgets are looked up before their listeners are set, because the listener methods use
        // the fields without a null check.
        getPhoneWidgets(v);
        getPhoneListeners();
        getSharedWidgets(v);
        getSharedListeners();

        // The fee list is hidden only when both ConvenienceFee and ServiceFee are empty or zero;
        // if either has a value, the list stays visible.
        if(MoneyUtils.isEmptyOrZero(Globals.getMyMap().getValue("ConvenienceFee")) && MoneyUtils.isEmptyOrZero(Globals.getMyMap().getValue("ServiceFee"))){
            payinfo_fee_listview.setVisibility(View.GONE);
        }

        return v;
    }

    public void getPhoneWidgets(View myView) {
        payinfo_cancel_imagebutton = (ImageButton)myView.findViewById(R.id.payinfo_left_cancel_btn);
        payinfo_continue_imagebutton = (ImageButton)myView.findViewById(R.id.payinfo_left_continue_btn);
        payinfo_back_imagebutton = (ImageButton)myView.findViewById(R.id.payinfo_left_back_btn);
        payinfo_addinfo_imagebutton = (ImageButton)myView.findViewById(R.id.payinfo_left_addinfo_btn);
    }

    public void getPhoneListeners() {
        payinfo_cancel_imagebutton.setOnClickListener(this);
        payinfo_continue_imagebutton.setOnClickListener(this);
        payinfo_back_imagebutton.setOnClickListener(this);
        payinfo_addinfo_imagebutton.setOnClickListener(this);
    }

    public void getSharedWidgets(View myView) {
        payinfo_productlist_listview = (SwipeMenuListView) myView.findViewById(R.id.payinfo_productlist_listview);
        payinfo_productlist_listview.addHeaderView(itemsSectionHeader);
        payinfo_left = (LinearLayout) myView.findViewById(R.id.payinfo_left);
        payinfo_fee_listview = (ListView) myView.findViewById(R.id.payinfo_fee_listview);
        payinfo_fee_listview.addHeaderView(feeSectionHeader);
    }

    public void getSharedListeners() {
        payinfo_productlist_listview.setOnItemClickListener(this);
        int[] vID = new int[]{
                R.id.product_list_item_action_button,
                R.id.ordered_item_listing};
        // Built after the list view is found, since laUtils keeps that list and handles the fling,
        // scroll and delete-button work on its rows.
        laUtils = new ListAdapterUtils(vID, getClass().toString(), payinfo_productlist_listview);

        //Setting listener to dismiss keyboard
        payinfo_left.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event){
                hideIME(view);
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        //Check if demo account - if so, Demo background for screen
        String usingTestDrive = Globals.myMap.getValue("TestDrive");
        // The comparison ignores case, so "TRUE" also picks the demo background; a missing value
        // leaves the background unchanged.
        if(usingTestDrive != null && usingTestDrive.equalsIgnoreCase("true"))
        {
            payinfo_productlist_listview.setBackgroundDrawable(getResources().getDrawable(R.drawable.demo));
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Context Menu");
        // Both entries share the view's id, so they differ only by title, which
        // onContextItemSelected shows in a toast.
        menu.add(0, v.getId(), 0, "Action 1");
        menu.add(0, v.getId(), 0, "Action 2");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Toast.makeText(getActivity(), item.getTitle(), Toast.LENGTH_SHORT).show();

        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l){
        // The "Items" header itself holds no order item
        if (position < 1) {
            return;
        }
        // Position 0 is the header, so list position 3 selects index 2, the third order item.
        myTransaction.iSelected = position-1; //Offset for "Items" header
        OrderItem orderItem = myTransaction.allSelectedItems.get(myTransaction.iSelected);
        if (eListener != null) {
            eListener.passItemToBeEdited(orderItem);
        }
    }

    @Override
    public void onResume() {
        // Rebuilt on every resume so the rows show the current shared item list. The swipe menu is
        // set up after the adapter is attached.
        productListAdapter = new ProductListAdapter(PayInfo.context, myTransaction.allSelectedItems);
        payinfo_productlist_listview.setAdapter(productListAdapter);

        feeAdapter = new FeeListAdapter(getActivity(), FeeListAdapter.createList());
        payinfo_fee_listview.setAdapter(feeAdapter);

        setUpListViewMenu();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_POSITION, mCurrentPosition);
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.payinfo_left_back_btn:
                // The flag is cleared before switching panes, so the next back press finishes the
                // activity unless something sets the flag again.
                if(isFromPayInfo){
                    isFromPayInfo = false;
                    payInfoLeftFragmentClickListener.getPayInfoRight();
                }else{
                    getActivity().finish();
                }
                break;
            case R.id.payinfo_left_continue_btn:
                // Proceeds only when at least one item exists and the total compares unequal to
                // zero; otherwise a toast is shown.
                if(!myTransaction.allSelectedItems.isEmpty() && myTransaction.getTotal().compareTo(BigDecimal.ZERO) !=0) {
                    payInfoLeftFragmentClickListener.getPayDetail();
                } else {
                    Toast.makeText(getActivity(), "Transaction Amount must be greater than 0.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.payinfo_left_addinfo_btn:
                payInfoLeftFragmentClickListener.addInfoButtonClicked();
                break;
            case R.id.payinfo_left_cancel_btn:
                // The static TYPE is set before the dialog is requested, so the dialog is built as
                // a cancel-transaction prompt.
                AlertDialogFragment.TYPE = AlertDialogFragment.CANCEL_TRANSACTION; // Cancel/Exit
                getAlertDialogFragment();
                break;
        }
    }

    /**
     * Update the transaction's amount and tax
     */
    public void updateTransact(BigDecimal aValue, BigDecimal tAmount) {
        // Both fields are overwritten without any check; the tax is stored as given and is not
        // worked out from the amount.
        myTransaction.Amount = aValue;
        myTransaction.Tax = tAmount;
    }

    public class ProductListAdapter extends InventoryAdapter {

        @Override
        public void setSelectedPosition(int i){
            // Stores the selection on the shared transaction, not in selectedPos, and redraws
            // through the static adapter field.
            myTransaction.iSelected = i;
            productListAdapter.notifyDataSetChanged();
        }

        @Override
        public int getSelectedPosition(){ return this.selectedPos; }

        public ProductListAdapter(Context context, ArrayList<OrderItem> items) {
            mInflater = LayoutInflater.from(context);
            // Keeps a reference to the caller's list, so changes to myTransaction.allSelectedItems
            // show up after notifyDataSetChanged.
            myList = items;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row gets its child views looked up once and stored in a tag. A recycled row
            // reuses the holder from its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.product_list_item, null);
                holder = new ViewHolder();

                holder.itemPrice = (TextView) convertView.findViewById(R.id.ordered_item_price_value_textview);
                holder.itemTaxRate = (TextView) convertView.findViewById(R.id.ordered_item_taxpercent_value_textview);
                holder.itemTax = (TextView) convertView.findViewById(R.id.ordered_item_tax_value_textview);
                holder.itemSubtotal = (TextView) convertView.findViewById(R.id.ordered_item_subtotal_value_textview);
                holder.itemDesc = (TextView) convertView.findViewById(R.id.ordered_item_desc_textview);
                holder.itemDel = (Button) convertView.findViewById(R.id.product_list_item_action_button);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rebound on every call so recycled rows delete their current item
            holder.itemDel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateTransactOnDelete(position);
                }
            });

            // Reads the shared transaction list directly by adapter position, which does not count
            // the header row.
            OrderItem item = myTransaction.allSelectedItems.get(position);

            holder.itemPrice.setText(MoneyUtils.bDtoString(item.iPrice));

            // A non-negative percent shows as a rate with iDiscountSub as the amount. Otherwise a
            // non-negative iDiscountSub is treated as a per-unit dollar value: 2.00 with quantity
            // 3 shows $2.00 and 6.00.
            if(item.iDiscountPerc.signum() >= 0)
            {
                holder.itemTaxRate.setText(MoneyUtils.bdToPercString(item.iDiscountPerc));
                holder.itemTax.setText(MoneyUtils.bDtoString(item.iDiscountSub));
            } else if(item.iDiscountSub.signum() >= 0){
                holder.itemTaxRate.setText(MoneyUtils.bDtoDollarString(item.iDiscountSub));
                holder.itemTax.setText(MoneyUtils.bDtoString(item.iDiscountSub.multiply(item.getiQty())));
            }

            holder.itemSubtotal.setText(MoneyUtils.bDtoString(item.getiTotal()));
            holder.itemDesc.setText(item.getsDescription());

            return convertView;
        }

        public class ViewHolder {
            public Button itemDel;
            public TextView itemPrice;
            public TextView itemTaxRate;
            public TextView itemTax;
            public TextView itemSubtotal;
            public TextView itemDesc;
        }
    }

    /**
     * Each swipeable row gets one red "Delete" item, 90 wide, so index 0 in the click callback
     * always means delete.
     */
    private void setUpListViewMenu() {
        // Swipe Menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(90);
                // set item title
                deleteItem.setTitle("Delete");
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        payinfo_productlist_listview.setMenuCreator(creator);
        payinfo_productlist_listview
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                        switch (index) {
                            case 0:// delete
                                Log.d("OrderBuilderFragment", "onMenuItemClick: clicked item " + index);
                                // Uses the same removal path as the row's delete button, so the
                                // banner is refreshed in both cases.
                                updateTransactOnDelete(position);
                                break;
                        }
                        return false;
                    }
                });
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // laUtils works out the row from the two fling events. The selection is updated first, and
        // the fling is handled only for a row inside the adapter's range: with 4 items, position 4
        // is skipped.
        int position = 0;
        position = laUtils.getOffsetPosition(payinfo_productlist_listview, e1, e2);
        productListAdapter.setSelectedPosition(laUtils.getFlungPosition());
        if(position >= 0 && position < productListAdapter.getCount()){ laUtils.handleFling(); }

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Returns without action whether focus is gained or lost.
        if(hasFocus){
            return;
        }
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolling is passed to laUtils. Returning false leaves the event unconsumed for other
        // handlers.
        laUtils.handleOnScroll(e1, e2);

        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    /**
     * Redraws the rows after the shared item list has changed, then scrolls to the last list
     * row.
     */
    public void updateManualEntry() {
        productListAdapter.notifyDataSetChanged();
        // getCount includes the "Items" header, so with 3 items the count is 4 and the scroll goes
        // to position 3, the last item.
        payinfo_productlist_listview.smoothScrollToPosition(payinfo_productlist_listview.getCount() - 1);
    }

    protected void updateTransactOnDelete(int currPos){
        // The delete button is hidden while currPos still points at the row, before the removal
        // moves the later items down one place. An index outside the list makes ArrayList.remove
        // throw IndexOutOfBoundsException.
        laUtils.hideDeleteButton(currPos, null);
        myTransaction.allSelectedItems.remove(currPos);
        productListAdapter.notifyDataSetChanged();
        // The activity is told last, after the list and the rows already show the removal.
        payInfoLeftFragmentClickListener.updateBannerPhone();
    }
}

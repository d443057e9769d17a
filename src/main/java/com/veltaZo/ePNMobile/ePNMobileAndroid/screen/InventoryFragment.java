/*
 * Shows a paged, searchable inventory list for building an order, and adds items to the order by
 * tap or by barcode scan. The lifecycle callbacks build the views, bind the adapter to the static
 * inventoryList and load page one. InventoryTask posts a signed request for one page of up to 15
 * items, turns each JSON item into an OrderItem with toOrderItem, appends it, and stores the
 * server's page counters. Scrolling to the end advances the page and loads either the unfiltered
 * list or the saved search in sInvSearch, chosen by the search button's text. A scan result goes
 * to BarcodeTask, which adds the first match to the order, and both tasks report failures by
 * posting numbered messages to aHandler.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import MD5.MD5_2;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.OnInventoryFragmentClickListener;
import com.veltaZo.ePNMobile.base.listeners.OnInventoryItemSelectedListener;
import com.veltaZo.ePNMobile.base.util.KeyboardUtils;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.base.util.PercentOrAbsolute;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.base.util.ePNInventoryItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.adapters.InventoryAdapter;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.AsyncTaskHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryFragment extends AndroidFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Tag string exposed at package level so other screen classes can refer to this fragment by
     * the same value.
     */
    static final String INVENTORY_FRAGMENT_TAG = "inventory_fragment_tag";

    private OnInventoryFragmentClickListener clickListener;

    private OnInventoryItemSelectedListener mListener;
    private InventoryAdapter iAdapter;
    /**
     * Log tag used by every Log call in this class and its inner tasks.
     */
    static final String tag = "SelectInventory";
    private ListView inventoryListview;
    private ProgressBar progressBar;
    private ImageButton addNonInventoryBtn, continueBtn, barcodeBtn, cancelBtn, addDiscountBtn, clearAllBtn;
    private EditText inventorySearch;
    private Button searchButton;
    /**
     * Page counters are kept as strings because the server returns them as strings; incrementPage
     * parses both with Integer.parseInt, so they must hold decimal integers.
     */
    private String currentPage = "1", totalPages = "1";
    /**
     * Filter text of the last search, reused by loadNextPageSearch to fetch further pages of the
     * same search; clearInventoryList resets it to null.
     */
    private String sInvSearch;
    /**
     * Set by incrementPage when currentPage has already reached totalPages, and read by both
     * next-page loaders to skip the request.
     */
    private boolean finalPage;
    /**
     * Receives the numbered failure messages posted by the tasks; it is paused and resumed with
     * the fragment and given the current activity in onResume.
     */
    private AsyncTaskHandler aHandler = new AsyncTaskHandler();
    /**
     * Static, so one list is shared by every instance of this class; onCreateView replaces it with
     * a new empty list, and the adapter built in onActivityCreated wraps that new list.
     */
    private static ArrayList<OrderItem> inventoryList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement both listener interfaces; a failed cast is rethrown
            // with a message naming the missing interface.
            mListener = (OnInventoryItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInventoryItemSelectedListener");
        }

        try {
            clickListener = (OnInventoryFragmentClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInventoryFragmentClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.inventory_fragment, container, false);
        // Recreated here, before onActivityCreated builds the adapter over it, so the adapter and
        // the tasks append to the same list.
        inventoryList = new ArrayList<OrderItem>();


        KeyboardUtils.keyboardVisibleListener(getActivity());
        inventoryListview = (ListView) view.findViewById(R.id.select_inventory_listview);
        inventoryListview.setOnItemClickListener(this);
        // Single-choice mode lets sendItem mark the tapped row as checked.
        inventoryListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        inventoryListview.setOnScrollListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.pbHeaderProgress);
        inventorySearch = (EditText) view.findViewById(R.id.inventory_search);
        inventorySearch.requestFocus();
        searchButton = (Button) view.findViewById(R.id.inventory_searchbtn);
        searchButton.setOnClickListener(this);
        addNonInventoryBtn = (ImageButton) view.findViewById(R.id.add_noninventory_btn);
        addNonInventoryBtn.setOnClickListener(this);
        continueBtn = (ImageButton) view.findViewById(R.id.orderbuilder_totalns_button);
        continueBtn.setOnClickListener(this);
        barcodeBtn = (ImageButton) view.findViewById(R.id.orderbuilder_barcode_button);
        barcodeBtn.setOnClickListener(this);
        cancelBtn = (ImageButton) view.findViewById(R.id.orderbuilder_cancel_button);
        cancelBtn.setOnClickListener(this);
        clearAllBtn = (ImageButton) view.findViewById(R.id.orderbuilder_clear_all_button);
        clearAllBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before loadFirstPageInventory runs, because clearInventoryList
        // calls iAdapter.notifyDataSetChanged.
        iAdapter = new InventoryAdapter(getActivity().getBaseContext(), inventoryList);
        inventoryListview.setAdapter(iAdapter);
        loadFirstPageInventory();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the handler and hands it the current activity so messages posted by finishing
        // tasks can reach it.
        aHandler.resume();
        aHandler.setActivity(getActivity());

    }

    @Override
    public void onPause() {
        super.onPause();
        aHandler.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the activity reference from the handler once the fragment is destroyed.
        aHandler.setActivity(null);

    }

    /**
     * Starts a BarcodeTask that filters the inventory by the scanned code.
     */
    public void searchBarcode(String barcode) {
        new BarcodeTask().execute(barcode);
    }

    public void getNoInventoryItemsAlert() {
        // Hides the progress bar before the alert so the spinner does not stay visible behind it.
        if (progressBar.getVisibility() != View.GONE)
            progressBar.setVisibility(View.GONE);
        // The alert kind is passed through a static field on AlertDialogFragment, so it has to be
        // set before getAlertDialogFragment is called.
        AlertDialogFragment.TYPE = AlertDialogFragment.INVENTORY_SEARCH_NO_ITEMS;
        getAlertDialogFragment();
    }

    /**
     * Builds an OrderItem of quantity one from a server inventory item, copying its name and price
     * and mapping its discount and tax onto either absolute or percent fields before recalc
     * computes the totals.
     */
    public OrderItem toOrderItem(ePNInventoryItem myItem) {

        OrderItem ret = new OrderItem();
        // Only when the item's class name matches "InventoryItem", ignoring case, is the freshly
        // constructed OrderItem returned without any of the fields below being filled in.
        if (myItem.getClass().getName().compareToIgnoreCase("InventoryItem") == 0) { // already an order item
            Log.i(tag, "Item is alredy order item");
        } else {

            ret = new OrderItem();
            ret.myItem = myItem;

            ret.iItemType = 0; // single item by default
            ret.setiQty(BigDecimal.ONE);
            ret.setsDescription(myItem.sName);
            // An empty price string gives a price of zero; any other value must parse as a
            // BigDecimal, or the constructor throws NumberFormatException.
            if (myItem.sPrice.length() > 0)
                ret.iPrice = new BigDecimal(myItem.sPrice);
            else
                ret.iPrice = BigDecimal.ZERO;

            // All discount and tax amounts start at zero with type "N", so only the branch chosen
            // below sets a value.
            ret.iTotal = BigDecimal.ZERO;

            ret.iDiscountPerc = BigDecimal.ZERO;
            ret.iTaxPerc = BigDecimal.ZERO;
            ret.discountType = "N";
            ret.taxType = "N";
            ret.iDiscountPerc = BigDecimal.ZERO;
            ret.iTaxPerc = BigDecimal.ZERO;
            ret.iDiscountAdditional = BigDecimal.ZERO;
            ret.iTaxAdditional = BigDecimal.ZERO;
            PercentOrAbsolute d = myItem.getDiscount();
            PercentOrAbsolute t = myItem.getTax();
            // Type 'A' stores an absolute amount in iDiscountSub and marks it "A"; any other type
            // code, not just 'P', is treated as a percentage from dPercent and marked "P".
            if (d.ucType == 'A') {
                ret.iDiscountSub = d.iAbsolutePennies;
                ret.discountType = "A";
            } else {
                ret.iDiscountPerc = d.dPercent;
                ret.discountType = "P";
            }

            // Same mapping as the discount: 'A' fills iTaxSub, any other type fills iTaxPerc.
            if (t.ucType == 'A') {
                ret.iTaxSub = t.iAbsolutePennies;
                ret.taxType = "A";
            } else {
                ret.iTaxPerc = t.dPercent;
                ret.taxType = "P";
            }

            // Only the exact character 'Y' makes the item taxable; every other value leaves
            // bTaxable false.
            if (ret.myItem.ucTaxable == 'Y')
                ret.bTaxable = true;
            else
                ret.bTaxable = false;

            // Runs after every price, quantity, discount and tax field is set, so the computed
            // values use the final inputs.
            ret.recalc();

        }
        return ret;
    }

    public void getBarcodeSearchNoItemAlert(){
        // Sets the static alert kind first, then shows the dialog, as in getNoInventoryItemsAlert.
        AlertDialogFragment.TYPE = AlertDialogFragment.SEARCH_BARCODE;
        getAlertDialogFragment();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the buttons for adding a non-inventory item, cancelling,
        // continuing and clearing all are passed straight to the host activity through
        // clickListener.
        switch (v.getId()) {
            case R.id.add_noninventory_btn:
                clickListener.nonInventoryButtonClicked();
                break;
            case R.id.inventory_searchbtn:
                handleSearch();
                break;
            case R.id.orderbuilder_barcode_button:
                checkForCameraPermission();
                break;
            case R.id.orderbuilder_cancel_button:
                clickListener.cancelButtonClicked();
                break;
            case R.id.orderbuilder_totalns_button:
                clickListener.continueButtonClicked();
                break;
            case R.id.orderbuilder_clear_all_button:
                clickListener.clearAllButtonClicked();
                break;
            default:
                break;
        }
    }

    private void checkForCameraPermission() {
        // With the camera already granted the scanner opens at once; otherwise a permission
        // request is sent with AndroidScreen.CAMERA_REQUEST_CODE, its result goes to the
        // activity's permission callback, and this path does not open the scanner.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    AndroidScreen.CAMERA_REQUEST_CODE);
        } else {
            showBarcodeScanner();
        }
    }


    public void showBarcodeScanner(){
        // Opens any installed app that handles the SCAN intent action, and waits for its result in
        // onActivityResult.
        Intent actioncallIntent = new Intent(
                "com.google.zxing.client.android.SCAN");

        actioncallIntent
                .putExtra("SCAN_MODE", "");

        try {
            // Request code 0 is the value onActivityResult checks to recognise a scan result.
            startActivityForResult(actioncallIntent, 0);
        } catch (ActivityNotFoundException e) {
            // No app answers the intent, so the user gets a message and nothing else happens.
            toastMsg("No barcode scanner app is installed.");
        }
    }

    public void handleSearch() {
        // The button acts as a toggle: while it reads "Search" a filtered search starts, and while
        // it reads "Cancel" the filter is dropped and the unfiltered first page is reloaded.
        if (searchButton.getText().equals("Search"))
            searchInventory();
        else
            loadFirstPageInventory();

        // Hides the soft keyboard after either action so the results are not covered.
        if (KeyboardUtils.keyboardVisible)
            KeyboardUtils.toggleSoftKeyboard();
    }

    /********************************************************************************************************
     *
     * INVENTORY METHODS
     *
     *******************************************************************************************************/

    public void searchInventory() {

        // Clearing first resets currentPage to "1", so the search always starts from the first
        // page of results.
        clearInventoryList();
        Log.i(tag, "searchInventory");

        sInvSearch = inventorySearch.getText().toString();
        new InventoryTask().execute(sInvSearch);
        // The button changes to "Cancel" only when there is filter text; an empty search leaves it
        // on "Search", so scrolling then uses the unfiltered loader.
        if (!sInvSearch.equals("") || !sInvSearch.isEmpty())
            searchButton.setText("Cancel");


    }

    /**
     * Resets the list, the saved filter and the page number together; totalPages is left as it was
     * until the next response replaces it.
     */
    public void clearInventoryList() {
        sInvSearch = null;
        inventoryList.clear();
        iAdapter.notifyDataSetChanged();
        currentPage = "1";
    }

    public void loadFirstPageInventory() {
        Log.i(tag, "loadFirstPage");
        clearInventoryList();
        // An empty filter asks for the unfiltered inventory; the button and search box are reset
        // to match.
        new InventoryTask().execute("");
        searchButton.setText("Search");
        inventorySearch.setText("");

    }

    /**
     * Advances the page first, because InventoryTask reads currentPage when it builds the request.
     */
    public void loadNextPage() {
        Log.i(tag, "loadNextPage");
        incrementPage();
        if (!finalPage){
            new InventoryTask().execute("");
            searchButton.setText("Search");
            inventorySearch.setText("");
        }

    }

    /**
     * Repeats the last search with the page advanced, so results are appended to the same list.
     */
    public void loadNextPageSearch() {
        Log.i(tag, "searchInventory next page");
        incrementPage();
        if (!finalPage)
            new InventoryTask().execute(sInvSearch);
    }

    /**
     * For example, with currentPage "2" and totalPages "3" the page becomes "3" and finalPage is
     * false; a further call finds 3 is not below 3, sets finalPage true and leaves the page at
     * "3".
     */
    public void incrementPage() {
        if(Integer.parseInt(currentPage) < Integer.parseInt(totalPages)) {
            finalPage = false;
            currentPage = String.valueOf(Integer.parseInt(currentPage) + 1);
        } else
            finalPage = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        sendItem(position);

    }

    public void sendItem(int position) {
        // Adds the result of deepClone on the tapped entry to the order, then notifies the host
        // and checks the row.
        addItemToTransact(inventoryList.get(position).deepClone(inventoryList.get(position)), false, 0);

        mListener.addItemToOrderBuilder();
        inventoryListview.setItemChecked(position, true);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when the last row is visible and the adapter reports the end; clearing
        // that flag before loading stops another scroll-state change at the same position from
        // starting a second load until the adapter reports the end again.
        if (inventoryListview.getLastVisiblePosition() == iAdapter.getCount() - 1
                && iAdapter.isEnd()) {
            Log.i(tag, "End reached.");
            iAdapter.setEnd(false);
            // The button text tells which mode the list is in: "Cancel" means a search is active,
            // so the next page of that search is loaded.
            if (searchButton.getText().toString().equalsIgnoreCase("Cancel"))
                loadNextPageSearch();
            else
                loadNextPage();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 matches the request started by showBarcodeScanner; the scanned text in the
        // SCAN_RESULT extra becomes the barcode search filter.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                searchBarcode(data.getStringExtra("SCAN_RESULT"));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("App", "Scan unsuccessful");
            }
        }
    }

    /**
     * Fetches one page of inventory, with the filter as its only parameter, and appends the parsed
     * items to inventoryList on the UI thread.
     */
    public class InventoryTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // ePN server Security key
            double dTranAmount = 0;
            // Account details are read from the global map; the Verification value sent below is
            // the MD5 hex of these values joined by commas.
            String secretKey = Globals.myMap.getValue("SecretKey");
            String sEPNAccount = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_ePNAccount));
            String sCellPhone = Globals.myMap
                    .getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
            String sDeviceID = Globals.myMap.getValue("DevID");

            // Format data to be passed
            String sData = secretKey + "," + sEPNAccount + ","
                    + String.format(Locale.US, "%1.2f", dTranAmount) + "," + sCellPhone
                    + ",X1111";
            // With dTranAmount at 0 and Locale.US the amount field is always "0.00", so the hash
            // changes only with the key, account and phone values.
            String sThisHash;
            MD5_2 md5 = new MD5_2();
            md5.update(sData.getBytes());
            sThisHash = md5.getHexString();
            String url = Globals.appContext.getString(R.string.url_inventory);

            // Add POST data to be sent to the server
            ePNHttpPost post = new ePNHttpPost(url);
            post.addParam(
                    Globals.appContext.getString(R.string.global_param_ePNAccount),
                    sEPNAccount);
            post.addParam("TranType", "LocItems");
            post.addParam(
                    Globals.appContext.getString(R.string.global_param_PhoneNumber),
                    sCellPhone);
            post.addParam("STID", sDeviceID);
            post.addParam("Verification", sThisHash);
            post.addParam("sCode", "");

            // Only the first argument is used; an empty string asks for the unfiltered list.
            List<String> receivedValues = Arrays.asList(params);
            String filter = receivedValues.get(0);

            post.addParam("Pagination", "YES");
            // currentPage is read here on the background thread, so callers must set it before
            // execute.
            post.addParam("Page", currentPage);

            post.addParam("Filter", filter);
            post.addParam("Limit", "15");
            post.addParam("ExtraFields", "DTR");
            post.addParam("ResponseType", "JSON");
            post.addParam("FormatResponse", "YES");
            // Execute HTTP Post Request
            String sResult = post.post();

            Log.i(tag, "InventoryActivity Results: " + sResult);
            return sResult;
        }

        @Override
        protected void onPostExecute(String results) {
            // Returns early when the fragment is no longer attached, since getResources and the
            // views would fail then.
            if (!isAdded())
                return;
            // A null response, or one that equals the service-unavailable string once quotes are
            // stripped, posts message 103 instead of being parsed.
            if (results != null && !results.replace("\"", "").equalsIgnoreCase(getResources().getString(R.string.service_unavailable))) {
                // Parse response
                JSONObject jResult;
                JSONArray jItemsArray;
                try {
                    jResult = new JSONObject(results);
                } catch (JSONException e) {
                    Log.i(tag, "Invalid response.");
                    // Each parse failure below posts message 102 and returns; an empty or missing
                    // Items array is treated the same way.
                    aHandler.obtainMessage(102).sendToTarget();
                    return;
                }
                if (jResult == null) {
                    aHandler.obtainMessage(102).sendToTarget();
                    return;
                }
                try {
                    jItemsArray = jResult.getJSONArray("Items");
                } catch (JSONException e) {
                    Log.i(tag, "No items available.");
                    aHandler.obtainMessage(102).sendToTarget();
                    return;
                }

                if (jItemsArray == null || jItemsArray.length() <= 0) {
                    aHandler.obtainMessage(102).sendToTarget();
                    return;
                }

                // Items are added one by one; if one fails to parse, the items already added stay
                // in the list, and the adapter is not notified, because the method returns before
                // notifyDataSetChanged.
                for(int i = 0; i < jItemsArray.length(); i++) {
                    try {
                        ePNInventoryItem myItem = new ePNInventoryItem(jItemsArray.getJSONObject(i));
                        inventoryList.add(toOrderItem(myItem));
                    } catch (JSONException e) {
                        Log.i(tag, "Unable to add item.");
                        aHandler.obtainMessage(102).sendToTarget();
                        return;
                    }
                }

                // Missing Pagination data is only logged, leaving currentPage and totalPages
                // unchanged, so incrementPage then works from the old values.
                JSONObject page = null;
                try {
                    page = jResult.getJSONObject("Pagination");
                } catch (JSONException e) {
                    Log.i(tag, "Page info not available");
                }
                if(page != null) {
                    try {
                        currentPage = page.getString("CurrentPage");
                        totalPages = page.getString("PageCount");
                    } catch (JSONException e) {
                        Log.i(tag, "Current page not available.");
                    }
                }
                // The adapter is notified once, after the whole page has been appended.
                iAdapter.notifyDataSetChanged();
            } else {
                aHandler.obtainMessage(103).sendToTarget();
            }
            // Reached on both the success path and the 103 path; the early returns for message 102
            // skip it.
            progressBar.setVisibility(View.GONE);
        }


    }

    /**
     * AsyncTask that looks up a scanned barcode in the inventory and adds
     * the first matching item to the order.
     */
    public class BarcodeTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Same verification scheme as InventoryTask: the MD5 hex of the comma-joined account
            // values with a fixed amount of "0.00".
            double dTranAmount = 0;
            String secretKey = Globals.myMap.getValue("SecretKey");
            String sEPNAccount = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_ePNAccount));
            String sCellPhone = Globals.myMap
                    .getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
            String sDeviceID = Globals.myMap.getValue("DevID");

            // Format data to be passed
            String sData = secretKey + "," + sEPNAccount + ","
                    + String.format(Locale.US, "%1.2f", dTranAmount) + "," + sCellPhone
                    + ",X1111";
            String sThisHash;
            MD5_2 md5 = new MD5_2();
            md5.update(sData.getBytes());
            sThisHash = md5.getHexString();
            String url = Globals.appContext.getString(R.string.url_inventory);

            // Add POST data to be sent to the server
            List<String> receivedValues = Arrays.asList(params);
            // The scanned code is sent as the Filter; the separate sCode parameter stays empty.
            String sCode = receivedValues.get(0);
            ePNHttpPost post = new ePNHttpPost(url);
            post.addParam(
                    Globals.appContext.getString(R.string.global_param_ePNAccount),
                    sEPNAccount);
            post.addParam("TranType", "LocItems");
            post.addParam(
                    Globals.appContext.getString(R.string.global_param_PhoneNumber),
                    sCellPhone);
            post.addParam("STID", sDeviceID);
            post.addParam("Verification", sThisHash);
            post.addParam("sCode", "");

            post.addParam("Filter", sCode);
            post.addParam("Limit", "15");
            post.addParam("ExtraFields", "DTR");
            post.addParam("ResponseType", "JSON");
            post.addParam("FormatResponse", "YES");
            // Execute HTTP Post Request
            String response = post.post();
            Log.i(tag, "InventoryActivity Results: " + response);

            return response;
        }

        @Override
        protected void onPostExecute(String results) {
            // Same guard as InventoryTask: a task that finishes after the fragment is detached
            // does nothing.
            if (!isAdded())
                return;

            if (results != null && !results.replace("\"", "").equalsIgnoreCase(getResources().getString(R.string.service_unavailable))) {
                JSONArray jItemsArray = null;
                try {
                    JSONObject jResult = new JSONObject(results);
                    if (jResult != null) {
                        // A missing Items key makes getJSONArray throw, so it ends up in the catch
                        // block and posts 108.
                        jItemsArray = jResult.getJSONArray("Items");
                    }

                    if (jItemsArray != null) {
                        // Only index 0 is used; an empty array makes getJSONObject throw, which
                        // also posts 108.
                        ePNInventoryItem myItem = new ePNInventoryItem(jItemsArray.getJSONObject(0));
                        OrderItem oItem = toOrderItem(myItem);

                        // Tells the user which item was added, then adds it to the order and
                        // notifies the host activity, matching what sendItem does for a tapped
                        // row.
                        toastMsg(oItem.getsDescription() + getResources().getString(R.string.barcode_item_added));
                        addItemToTransact(oItem, false, 0);
                        mListener.addItemToOrderBuilder();
                    } else {
                        aHandler.obtainMessage(108).sendToTarget();
                    }
                } catch (JSONException e) {
                    Log.i(tag, "JSONExcpetion");
                    aHandler.obtainMessage(108).sendToTarget();
                }
            } else {
                // Null or service-unavailable responses post 107; parsing failures post 108.
                aHandler.obtainMessage(107).sendToTarget();
            }
            // Every path except the early return on detachment hides the progress bar here.
            progressBar.setVisibility(View.GONE);

        }
    }
}

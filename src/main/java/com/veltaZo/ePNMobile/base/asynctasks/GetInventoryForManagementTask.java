/*
 * Loads one page of inventory items for a management screen. onPreExecute shows a progress dialog
 * on the Activity given as the context. doInBackground signs a paginated JSON request with an MD5
 * hash built from values in Globals.myMap and posts it. onPostExecute parses the Items,
 * Pagination, Categories and Departments sections and reports each to the
 * InventoryManagementListener set through setiListener, which must be set before the task
 * finishes. The progress dialog is dismissed on every path out of onPostExecute, including the
 * early returns.
 */
package com.veltaZo.ePNMobile.base.asynctasks;

import MD5.MD5_2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.InventoryManagementListener;
import com.veltaZo.ePNMobile.base.util.ProgressDialogFragment;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.base.util.ePNInventoryItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInventoryForManagementTask extends AsyncTask<String, Void, String> {

    private final String TAG = "InvForManagementTask";
    /**
     * Static, so every instance shares one list; each constructor replaces it with a new empty
     * list, and the listener receives this list object itself.
     */
    private static ArrayList<ePNInventoryItem> list;
    private InventoryManagementListener iListener;
    private ProgressDialogFragment progressDialog;
    private String filter = "", searchBy = "", pageNum;
    private Context con;

    /**
     * The filter, search field and page number are only stored here and sent with the request
     * later.
     */
    public GetInventoryForManagementTask(String filt, String searchField, String pg, Context c) {
        searchBy = searchField;
        filter = filt;
        con = c;
        pageNum = pg;
        list = new ArrayList<ePNInventoryItem>();

    }

    /**
     * If the fragment does not implement the listener interface, the cast fails and only a log
     * line is written.
     */
    public void setiListener(Fragment f) {
        try {
            iListener = (InventoryManagementListener) f;
        } catch (ClassCastException e) {
            Log.i(TAG, "Listener not set");
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialogFragment.newInstance("", "Loading Inventory");
        // The context must be an Activity for the cast; its toString value is used as the dialog's
        // fragment tag.
        progressDialog.show(((Activity) con).getFragmentManager(), con.toString());
    }

    @Override
    protected String doInBackground(String... params) {

        String secretKey, ePNAccount, purchaseamount, PhoneNumber, STID, code, verificationField;
        String response;
        secretKey = Globals.myMap.getValue(con.getString(R.string.global_param_SecretKey));
        ePNAccount = Globals.myMap.getValue(con.getString(R.string.epn_account_param));
        PhoneNumber = Globals.myMap.getValue(con.getString(R.string.phone_number_param));
        STID = Globals.myMap.getValue(con.getString(R.string.dev_id_param));
        // US locale keeps the amount as "0.00" with a dot on any device locale. The amount and the
        // fixed code are part of the hashed string.
        purchaseamount = String.format(Locale.US, "%1.2f", 0.00);
        code = "X1111";
        // Fields are joined as key,account,0.00,phone,code and replaced by their MD5 hex digest;
        // only the digest is posted.
        verificationField = secretKey + "," + ePNAccount + "," + purchaseamount + "," + PhoneNumber + "," + code;
        MD5_2 myMd5 = new MD5_2();
        myMd5.update(verificationField.getBytes());
        verificationField = myMd5.getHexString();

        String url = con.getString(R.string.url_inventory);

        ePNHttpPost httppost = new ePNHttpPost(url);
        httppost.addParam(con.getString(R.string.epn_account_param), ePNAccount);
        httppost.addParam(con.getString(R.string.version_param), con.getString(R.string.version));
        httppost.addParam(con.getString(R.string.tran_type_param), con.getString(R.string.loc_items_param));
        httppost.addParam(con.getString(R.string.phone_number_param), PhoneNumber);
        httppost.addParam(con.getString(R.string.stid_param), STID);
        httppost.addParam(con.getString(R.string.verification_param), verificationField);
        httppost.addParam(con.getString(R.string.code_param), "");
        httppost.addParam(con.getString(R.string.pagination_param), con.getString(R.string.upper_case_yes));
        httppost.addParam(con.getString(R.string.page_param), pageNum);
        httppost.addParam(con.getString(R.string.filter_param), filter);
        // A page holds at most 20 items; the page number chooses which 20.
        httppost.addParam(con.getString(R.string.limit_param), "20");
        httppost.addParam(con.getString(R.string.extra_fields_param), con.getString(R.string.dtr_param));
        httppost.addParam(con.getString(R.string.response_type_param), con.getString(R.string.json));
        httppost.addParam(con.getString(R.string.format_response_param), con.getString(R.string.upper_case_yes));
        httppost.addParam(con.getString(R.string.extended_fields_param), con.getString(R.string.upper_case_yes));
        httppost.addParam(con.getString(R.string.from_field_param), searchBy);
        httppost.addParam(con.getString(R.string.categories_param), con.getString(R.string.upper_case_yes));
        httppost.addParam(con.getString(R.string.departments_param), con.getString(R.string.upper_case_yes));

        response = httppost.post();

        Log.i(TAG, "InventoryActivity Results: " + response);

        return response;

    }

    @Override
    protected void onPostExecute(String result) {

        // Quote marks are stripped and case is ignored, so a reply of "\"Service Unavailable\""
        // matches the same resource as the bare text.
        if ((result == null) || (result.replace("\"", "").equalsIgnoreCase(con.getString(R.string.service_unavailable)))) {
            iListener.onInventoryManagementError();
        } else {
            ArrayList<String> cat = new ArrayList<>();
            ArrayList<String> dept = new ArrayList<>();
            int i = 0;
            //Unwrap the JSON
            try {

                // A reply that is not a JSON object throws here and ends in the catch block below.
                JSONObject obj = new JSONObject(result);

                if (obj != null) {
                    //Unwrap the items
                    JSONArray array = obj.getJSONArray("Items");
                    // An empty Items array ends processing, so neither pagination nor categories
                    // are read. The dialog is dismissed here because the return skips the final
                    // dismiss.
                    if ((array != null) && (array.length() > 0)) {
                        for (i = 0; i < array.length(); i++) {
                            // Each JSON item is turned into an ePNInventoryItem and appended to
                            // the shared static list.
                            list.add(new ePNInventoryItem(array.getJSONObject(i)));
                        }
                        //Update UI
                        iListener.onUpdateInventoryList(list);
                    } else {
                        iListener.onInventoryManagementNoItems();
                        progressDialog.dismiss();
                        return;
                    }

                    //Unwrap pagination
                    JSONObject newObj = obj.getJSONObject("Pagination");
                    if (newObj != null) {
                        // Current page and page count are passed through as strings, unparsed.
                        iListener.onPageInfoLoaded(newObj.getString("CurrentPage"), newObj.getString("PageCount"));
                    } else {
                        iListener.onInventoryManagementNoItems();
                        progressDialog.dismiss();
                        return;
                    }

                    //Categories Returned?
                    array = obj.getJSONArray("Categories");
                    if (array != null) {
                        for (i = 0; i < array.length(); i++)
                            cat.add(array.get(i).toString());
                        iListener.onCategoriesLoaded(cat);
                    }

                    //Departments returned?
                    array = obj.getJSONArray("Departments");
                    if (array != null) {
                        for (i = 0; i < array.length(); i++)
                            dept.add(array.get(i).toString());
                        iListener.onDepartmentsLoaded(dept);
                    }
                }

            } catch (JSONException e) {
                // Any parse failure is shown to the listener as "no items" rather than as an
                // error.
                Log.i(TAG, e.toString());
                iListener.onInventoryManagementNoItems();
            }
        }
        // Reached after the error callback, after a full parse and after a caught exception.
        progressDialog.dismiss();
    }
}

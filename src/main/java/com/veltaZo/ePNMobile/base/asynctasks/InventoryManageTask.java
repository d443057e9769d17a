/*
 * Sends one inventory item to the server and shows the outcome in an alert. The constructor takes
 * the item, an edit flag and a tag. The tag only chooses the progress-dialog text, and the edit
 * flag only decides whether ProductID is sent; the rest of the request is the same for add, edit
 * and delete. The request is signed with the same MD5 verification scheme the inventory listing
 * uses. onPostExecute replaces the progress dialog with a non-cancelable alert. Only its success
 * button calls the listener's onUpdateTaskFinished.
 */
package com.veltaZo.ePNMobile.base.asynctasks;

import MD5.MD5_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.InventoryManageAlertListener;
import com.veltaZo.ePNMobile.base.util.ProgressDialogFragment;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.base.util.ePNInventoryItem;
import java.util.Locale;

public class InventoryManageTask extends AsyncTask<Void, Void, String> {

    /**
     * Tags compared with the alert value passed to the constructor.
     */
    private final int DELETE_CASE = 10, ADD_CASE = 11, EDIT_CASE = 12;
    private static final String TAG = "InventoryManageTask";
    private Context context;
    private int dialogTag;
    private ePNInventoryItem myItem;
    private InventoryManageAlertListener mListener;
    private boolean isEditItem;
    private ProgressDialogFragment progressDialog;
    private static final String DELETE_FROM_INVENTORY = "Deleting item from inventory...";
    private static final String ADD_TO_INVENTORY = "Adding item to inventory...";
    private static final String EDIT_INVENTORY_ITEM = "Editing inventory item...";

    /**
     * The context must be an Activity, because onPreExecute casts it to show the progress dialog.
     */
    public InventoryManageTask(ePNInventoryItem i, boolean update, int alert, Context con) {
        myItem = i;
        isEditItem = update;
        dialogTag = alert;
        context = con;
    }

    /**
     * A fragment that does not implement the alert listener leaves mListener unset; only a log
     * line records it.
     */
    public void setmListener(Fragment f) {
        try {
            mListener = (InventoryManageAlertListener) f;
        } catch (ClassCastException e) {
            Log.i(TAG, "InventoryManageAlertListener not set");
        }
    }

    @Override
    protected void onPreExecute() {
        String title = "";

        switch (dialogTag) {
            case DELETE_CASE:
                title = DELETE_FROM_INVENTORY;
                break;
            case ADD_CASE:
                title = ADD_TO_INVENTORY;
                break;
            case EDIT_CASE:
                title = EDIT_INVENTORY_ITEM;
                break;
            // Any tag other than the three constants shows the adding text.
            default:
                title = ADD_TO_INVENTORY;
                break;
        }

        progressDialog = ProgressDialogFragment.newInstance("Please Wait...", title);
        progressDialog.show(((Activity) context).getFragmentManager(), context.toString());
    }

    @Override
    protected String doInBackground(Void... params) {

        String secretKey, ePNAccount, purchaseamount, PhoneNumber, STID, code, verificationField;
        // Map keys are given here as literal names rather than string resources.
        secretKey = Globals.myMap.getValue("SecretKey");
        ePNAccount = Globals.myMap.getValue("ePNAccount");
        PhoneNumber = Globals.myMap.getValue("PhoneNumber");
        STID = Globals.myMap.getValue("DevID");
        // US locale fixes the amount at "0.00" with a dot. The hash input is
        // key,account,0.00,phone,code, and only its MD5 hex digest is sent.
        purchaseamount = String.format(Locale.US, "%1.2f", 0.00);
        code = "X1111";
        verificationField = secretKey + "," + ePNAccount + "," + purchaseamount + "," + PhoneNumber + "," + code;
        MD5_2 myMd5 = new MD5_2();
        myMd5.update(verificationField.getBytes());
        verificationField = myMd5.getHexString();

        String url = context.getString(R.string.url_inventory);
        String response;

        ePNHttpPost httppost = new ePNHttpPost(url);
        // The version comes from Globals.getMyVersion, not from the version string resource.
        httppost.addParam(context.getString(R.string.version_param), Globals.getMyVersion());
        httppost.addParam(context.getString(R.string.epn_account_param), ePNAccount);
        httppost.addParam(context.getString(R.string.tran_type_param), context.getString(R.string.loc_items_param));
        httppost.addParam(context.getString(R.string.phone_number_param), PhoneNumber);
        httppost.addParam(context.getString(R.string.stid_param), STID);
        httppost.addParam(context.getString(R.string.verification_param), verificationField);
        // Every call sends the same manage action whatever the dialog tag; the item's fields carry
        // the rest.
        httppost.addParam(context.getString(R.string.do_param), context.getString(R.string.manage_param));
        httppost.addParam(context.getString(R.string.name_param), myItem.getsName());
        httppost.addParam(context.getString(R.string.item_id_param), myItem.getsCode());
        httppost.addParam(context.getString(R.string.upc_param), myItem.getsUPC());
        httppost.addParam(context.getString(R.string.description_param), myItem.getsDescription());
        httppost.addParam(context.getString(R.string.price_param), myItem.getsPrice());
        httppost.addParam(context.getString(R.string.cost_param), myItem.getCost());
        httppost.addParam(context.getString(R.string.alert_param), myItem.getAlert());
        httppost.addParam(context.getString(R.string.status_param), myItem.getStatus());
        // Tax and discount are sent as the inventory value of their objects, not the objects
        // themselves.
        httppost.addParam(context.getString(R.string.tax_rate_param), myItem.getPaTax().getInventoryValue());
        httppost.addParam(context.getString(R.string.discount_param), myItem.getPaDiscount().getInventoryValue());
        httppost.addParam(context.getString(R.string.non_inventory_param), myItem.getNonInventory());
        httppost.addParam(context.getString(R.string.category_param), myItem.getCategory());
        httppost.addParam(context.getString(R.string.department_param), myItem.getDepartment());
        httppost.addParam(context.getString(R.string.taxable_param), myItem.getTaxable());
        httppost.addParam(context.getString(R.string.qty_param), myItem.getsOH());
        // Only edits send ProductID; otherwise the request carries no product identifier.
        if (isEditItem)
            httppost.addParam("ProductID", myItem.getProductID());


        response = httppost.post();
        Log.i(TAG, response);
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        // The progress dialog is closed before the result alert is built, so the two never show
        // together.
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Substring matching decides success. A reply containing "Invalid Quantity" is shown as
        // updated and also calls the listener, the same as "SUCCESS".
        if (result.contains("SUCCESS") || result.contains("Invalid Quantity")) {
            // Not cancelable, so the listener callback is reached only by pressing the button.
            builder.setCancelable(false);
            builder.setMessage(Globals.appContext.getString(R.string.inventory_updated));
            builder.setPositiveButton(Globals.appContext.getString(R.string.ok_button_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onUpdateTaskFinished();
                    dialog.dismiss();
                }
            });
            builder.show();

        } else
            //error
        {
            // On error the alert only closes itself; the listener is not called.
            builder.setCancelable(false);
            builder.setMessage(Globals.appContext.getString(R.string.inventory_error_updating));
            builder.setPositiveButton(Globals.appContext.getString(R.string.ok_button_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();

        }

    }

}

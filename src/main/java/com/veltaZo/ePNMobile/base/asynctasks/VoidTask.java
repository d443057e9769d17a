/*
 * Voids one earlier transaction through the transact endpoint while a blocking progress dialog is
 * shown. The constructor builds the non-cancelable dialog and onPreExecute shows it.
 * doInBackground then posts the void with an MD5 verification value, and onPostExecute dismisses
 * the dialog and reports to the CurrentBatchListener. setBatchListener must be called before the
 * task finishes, because onPostExecute calls the listener without a null check.
 */
package com.veltaZo.ePNMobile.base.asynctasks;

import MD5.MD5_2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.CurrentBatchListener;
import com.veltaZo.ePNMobile.base.util.BatchXact;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;

import org.apache.commons.lang3.StringUtils;

public class VoidTask extends AsyncTask<BatchXact, Void, String> {
    private Context mContext;
    private ProgressDialog progressDialog;
    private BatchXact xact;
    private CurrentBatchListener batchListener;

    public void setBatchListener(CurrentBatchListener listener) {
        batchListener = listener;
    }

    /**
     * The dialog is tied to the activity passed here, while string resources are read through the
     * separate context argument.
     */
    public VoidTask(Context context, Activity activity) {
        mContext = context;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Processing Void...");
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    protected String doInBackground(BatchXact... params) {
        // Grab the listing param
        if (params.length == 0) {
            Globals.myLogger.logString("Try Void Xact: FAILED no Xact listing to query");
            return "";
        }

        xact = params[0];

        Globals.myLogger.logString("Try Void Xact:");

        String url = Globals.appContext.getString(R.string.url_transact);
        String account = Globals.myMap.getValue("ePNAccount");
        String phoneNumber = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));

        ePNHttpPost poster = new ePNHttpPost(url);

        poster.addParam(mContext.getString(R.string.global_param_PhoneNumber),
                phoneNumber);
        poster.addParam("STID", Globals.myMap.getValue("DevID"));
        poster.addParam("ePNAccount", account);
        // The email parameter is added only when the transaction carries a non-empty address.
        if (!StringUtils.isEmpty(xact.getsEmail())) {
            poster.addParam("EMail", xact.getsEmail());
        }
        poster.addParam("TranType", mContext.getString(R.string.voidlabel));
        poster.addParam("Invoice", "report");
        poster.addParam("Amount", xact.getAmountString());
        poster.addParam("TransID", xact.getsXactID());
        poster.addParam("Request", "Sequence");

        // Verification is the MD5 hex digest of secret key, account, amount, phone number and
        // transaction id joined by commas in that order; the amount and id come from the same
        // getters used for the Amount and TransID parameters above.
        String StringToHash = Globals.myMap.getValue("SecretKey") + "," + account
                + "," + xact.getAmountString() + "," + phoneNumber + "," + xact.getsXactID();
        MD5_2 md5 = new MD5_2();
        md5.update(StringToHash.getBytes());
        poster.addParam("Verification", md5.getHexString());

        // post the xact and get the response
        Globals.myLogger.logString("Try Void Xact: 003");
        String result = poster.post();
        Globals.myLogger.logString("RESULTS:" + result);
        Globals.myLogger.logString("Try Void Xact: 004");

        return result;
    }

    protected void onPostExecute(final String result) {
        progressDialog.dismiss();
        // Only the first line decides the outcome. Quotes are stripped first, so a reply like
        // "N","Invalid TransID" becomes N,Invalid TransID, and the text after the first comma,
        // Invalid TransID, goes to the listener; a line with no comma is passed whole.
        String[] byLines = result.split("[\r\n]+");
        String flag = byLines[0].replaceAll("\"", "");
        if (flag.startsWith("Y")) {
            batchListener.onVoidXactComplete(true, "Transaction Voided");
        } else {
            String[] byCommas = flag.split(",");
            String msg = flag;
            if (byCommas.length > 1) {
                msg = byCommas[1];
            }
            batchListener.onVoidXactComplete(false, msg);
        }
        // A second reply line, if present, is only logged and does not affect the reported result.
        if (byLines.length > 1) {
            Globals.myLogger.logString("Result Line 2: " + byLines[1]);
        }
    }
}

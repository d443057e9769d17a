/*
 * Posts a return against one batch transaction and reports the outcome to an
 * ActivityReportsListener. The constructor prepares a non-cancelable progress dialog on the parent
 * activity. onPreExecute shows it and onPostExecute dismisses it. doInBackground sends the amount
 * and transaction ID with an MD5 verification value, and onPostExecute reads only the first line
 * of the reply.
 */
package com.veltaZo.ePNMobile.base.asynctasks;

import MD5.MD5_2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.ActivityReportsListener;
import com.veltaZo.ePNMobile.base.util.BatchXact;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;

import org.apache.commons.lang3.StringUtils;

public class ReturnTask extends AsyncTask<BatchXact, Void, String> {
    private Context mContext;
    private BatchXact xact;
    private ActivityReportsListener reportsListener;
    private ProgressDialog progressDialog;

    public ReturnTask(Context context, Activity parent, ActivityReportsListener listener) {
        mContext = context;
        reportsListener = listener;
        // The dialog is built on the parent activity and cannot be cancelled, so it stays up until
        // onPostExecute runs.
        progressDialog = new ProgressDialog(parent);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(mContext.getString(R.string.processing_return_alert));
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected String doInBackground(BatchXact... params) {

        // With no argument, "" is returned. onPostExecute then sees an empty status and reports
        // failure with an empty message.
        if (params.length == 0) {

            Globals.getMyLogger().logString("Try Return Xact: FAILED no Xact listing to query");
            return "";

        }

        xact = params[0];
        Globals.getMyLogger().logString("XactID: " + xact.getsXactID());
        Globals.getMyLogger().logString("Try Return Xact:");
        String url = Globals.appContext.getString(R.string.url_transact);
        String ePNAccount = Globals.myMap.getValue("ePNAccount");
        String phone = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));

        ePNHttpPost httpPost = new ePNHttpPost(url);
        httpPost.addParam(Globals.appContext.getString(R.string.global_param_PhoneNumber), phone);
        httpPost.addParam("STID", Globals.myMap.getValue("DevID"));
        httpPost.addParam("ePNAccount", ePNAccount);

        httpPost.addParam("TranType", Globals.appContext.getString(R.string.Return));
        // Email is only sent when the transaction has one, so an empty value never overrides the
        // server side.
        if (!StringUtils.isEmpty(xact.getsEmail())) {
            httpPost.addParam("EMail", xact.getsEmail());
        }
        httpPost.addParam("Invoice", "report");
        httpPost.addParam("Amount", xact.getAmountString());
        Globals.getMyLogger().logString("Amount: " + xact.getAmountString());
        httpPost.addParam("TransID", xact.getsXactID());
        httpPost.addParam("Request", "Sequence");

        // calculate the verification field for MD5; pattern: verificationField = secretKey +','+ ePNAccount + ',' + amount +','+ TIPPhoneNumber + ',' + tranid
        String secretKey = Globals.myMap.getValue("SecretKey");
        // The same amount string and transaction ID that are posted above go into the hash, so
        // both must come from the same calls.
        String value = secretKey + ',' + ePNAccount + ',' + xact.getAmountString() + ',' + phone + ',' + xact.getsXactID();

        MD5_2 myMd5 = new MD5_2();

        myMd5.update(value.getBytes());

        httpPost.addParam("Verification", myMd5.getHexString());

        String response = httpPost.post();
        Globals.getMyLogger().logString("RESULTS:" + response);

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();

        // The reply is split on runs of line breaks and only the first record is used, with quotes
        // removed. For example, "\"N,Declined\"\r\n..." gives the status N,Declined.
        String[] mRecordArray = result.split("[\r\n]+");
        String status = mRecordArray[0].replaceAll("\"", "");

        // Success depends only on a leading Y; the isEmpty check keeps charAt from failing on an
        // empty reply.
        if (!status.isEmpty() && status.charAt(0) == 'Y') {
            reportsListener.onReturnXactComplete(true, "Success");
        } else {
            String errMessage;
            String[] fields = status.split(",");

            // The second comma field is the message: N,Declined reports "Declined". A status with
            // no comma is passed on whole.
            if (fields.length > 1) {
                errMessage = fields[1];
            } else {
                errMessage = status;
            }

            reportsListener.onReturnXactComplete(false, errMessage);
        }

    }

}

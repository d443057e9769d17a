/*
 * Fetches the receipt text for the current Transaction singleton and stores it in that
 * transaction's ReceiptData. It can also ask the server to text the receipt to the transaction's
 * phone. setSendTextReceipt must be called before execute, because doInBackground reads the flag.
 * onPostExecute only notifies the listener; the reply itself is not passed on.
 */
package com.veltaZo.ePNMobile.base.asynctasks;

import MD5.MD5_2;

import android.os.AsyncTask;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.ReceiptTaskListener;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;

public class ReceiptTask extends AsyncTask<Void, Void, String> {

    private Transaction myXact = Transaction.getTransaction();
    private ReceiptTaskListener receiptListener;
    /**
     * Package-private and false unless set, so by default no text receipt is requested.
     */
    boolean sendTextReceipt;

    public void setSendTextReceipt(boolean s) {
        sendTextReceipt = s;
    }

    public void setReceiptListener(ReceiptTaskListener l) {
        receiptListener = l;
    }

    public ReceiptTask(ReceiptTaskListener l) {
        receiptListener = l;
    }

    @Override
    protected void onPreExecute() {
        Log.i("ePNMobileLogger", "OnPreExecute");
    }

    @Override
    protected String doInBackground(Void... params) {

        String secretKey, ePNAccount, phone, verificationField;

        secretKey = Globals.myMap.getValue("SecretKey");
        ePNAccount = Globals.myMap.getValue("ePNAccount");
        phone = Globals.myMap.getValue("PhoneNumber");
        // This hash uses key,account,phone followed by the fixed words List and Receipt, matching
        // the List parameter sent below.
        verificationField = secretKey + "," + ePNAccount + "," + phone + ",List,Receipt";
        MD5_2 myMd5 = new MD5_2();
        myMd5.update(verificationField.getBytes());
        verificationField = myMd5.getHexString();

        String url = Globals.appContext.getString(R.string.url_query);

        ePNHttpPost httppost = new ePNHttpPost(url);
        httppost.addParam("Num", phone);
        httppost.addParam("List", "Receipt");
        httppost.addParam("XactID", myXact.XactID);
        httppost.addParam("Verification", verificationField);

        if (sendTextReceipt) {
            httppost.addParam("SendTextReceipt", "Yes");
            httppost.addParam("PhoneNumber", myXact.getPhone());
        }

        String response = httppost.post();
        // Only a non-empty reply overwrites ReceiptData, so an empty reply leaves any earlier
        // receipt in place.
        if (response.length() > 0) {
            myXact.ReceiptData = response;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {

        // Called whatever the reply was; listeners read the result from the transaction.
        receiptListener.OnReceiptTaskFinished();
    }

}

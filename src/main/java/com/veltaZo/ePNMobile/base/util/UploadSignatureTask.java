/*
 * Uploads a transaction's signature to the gateway on a background thread and reports the outcome
 * to a listener. doInBackground posts the account number, a fixed file name, the transaction ID
 * and the signature run through ePNStringUtils.toHexString; onPostExecute closes the progress
 * dialog opened in onPreExecute and passes whether the reply contains "Success".
 */
package com.veltaZo.ePNMobile.base.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;

public class UploadSignatureTask extends AsyncTask<Void, Void, String> {
	private Context mContext;
	public final String tag = "UploadSignatureTask";
	private Transaction myXact;
	private ProgressDialog dialog;
	
	//listener is used to notify what happened to transaction in higher level 
	private UploadSignatureListener myListener;
	
	public UploadSignatureTask(Context mContext, Transaction myXact){
		this.mContext = mContext;
		this.myXact = myXact;
	}

	/**
	 * Must be called before execute, because onPostExecute calls the listener without a null
	 * check.
	 */
	public void setMyListener(UploadSignatureListener myListener) {
		this.myListener = myListener;
	}

	@Override
	protected String doInBackground(Void... params) {
		String accountNum = Globals.myMap.getValue(mContext.getString(R.string.global_param_ePNAccount));
		ePNHttpPost post = new ePNHttpPost(mContext.getString(R.string.url_sigsubmit));
		post.addParam(mContext.getString(R.string.ePNAccount),accountNum);
		post.addParam(mContext.getString(R.string.real_file_name_param),
				mContext.getString(R.string.signature_file_name_param));
		post.addParam(mContext.getString(R.string.xact_id_param),myXact.XactID);
		post.addParam(mContext.getString(R.string.data_param),ePNStringUtils.toHexString(myXact.Signature));
		String ret = post.post();
		Log.i(tag,ret);
		return ret;
	}

	@Override
	protected void onPreExecute() {
		// Indeterminate and shown for the whole upload; onPostExecute dismisses it before
		// notifying the listener.
		dialog = ProgressDialog.show(mContext, "Please Wait","Processing...", true);
	}

	@Override
	protected void onPostExecute(String result) {
		dialog.dismiss();
		
		// A failed post returns "", which contains no "Success" and so reports false.
		if (result.contains("Success")){
			//signature uploaded successfully 
			myListener.onUploadSignatureComplete(true);
		} else {
			myListener.onUploadSignatureComplete(false);
		}
	}

	public interface UploadSignatureListener {
		public void onUploadSignatureComplete(boolean isSuccess);
	}
}

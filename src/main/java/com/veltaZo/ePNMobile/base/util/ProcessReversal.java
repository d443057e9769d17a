/*
 * Posts a reversal for one transaction on a background thread and reports the outcome to a
 * listener. onPreExecute shows a progress dialog, doInBackground posts account, device and
 * transaction details with a verification hash, and onPostExecute closes the dialog, parses the
 * JSON reply and calls a callback. Call setrListener before execute, since both outcomes use the
 * listener.
 */
package com.veltaZo.ePNMobile.base.util;

import MD5.MD5_2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;

import org.json.JSONObject;

public class ProcessReversal extends AsyncTask<Void, Void, String> {
	
	private ProgressDialogFragment dialog;
	
	private Activity myActivity;
	
	/**
	 * A reply whose response character is Y, compared ignoring case, maps to success; any other
	 * reply maps to failure.
	 */
	public interface ReversalListener {
		public void onReversalSuccess();
		
		public void onReversalFailure();
	}
	
	private Context myContext;
	private Transaction myXact;
	
	private ReversalListener rListener;
	
	public ProcessReversal(Context context, Transaction xact, Activity act) {
		myContext = context;
		myXact = xact;
		myActivity = act;
	}
	
	public void setrListener(ReversalListener list) {
		rListener = list;
	}

	@Override
    protected void onPreExecute(){
        Log.i("ePNMobileLogger", "OnPreExecute");
        dialog = ProgressDialogFragment.newInstance(myContext.getString(R.string.please_wait),
                myContext.getString(R.string.sending_reversal));
        dialog.show(myActivity.getFragmentManager(), myActivity.toString());
	}

	@Override
	protected String doInBackground(Void... params) {
		String urlstr = myContext.getString(R.string.url_transact);
		
		ePNHttpPost httpPost = new ePNHttpPost(urlstr);
		
    	// Account, phone and device ID come from the global settings map, so they must be loaded
    	// before the task runs.
    	String ePNAcct = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_ePNAccount));
    	String phone = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
    	String devID = Globals.myMap.getValue("DevID");
    	
    	httpPost.addParam(myContext.getString(R.string.global_param_ePNAccount), ePNAcct);
    	httpPost.addParam(myContext.getString(R.string.global_param_PhoneNumber), phone);
    	httpPost.addParam("STID", devID);
    	httpPost.addParam("OS", "Android");
    	httpPost.addParam("Version", "A" + Globals.myVersion);
    	httpPost.addParam("JSON", "YES");
    	httpPost.addParam("SKIP_MISSING", "1");
    	httpPost.addParam("TranType", myXact.TranType.postval());
    	httpPost.addParam("TransID", myXact.getXactID());
    	httpPost.addParam("Amount", MoneyUtils.bDtoString(myXact.getTotal()));
    	httpPost.addParam(myContext.getString(R.string.reversal_note_param), myContext.getString(R.string.reversal_note_value));
    	
    	String secretKey = Globals.myMap.getValue("SecretKey");
    	// Secret key, account, amount and phone are each followed by a comma, with nothing after
    	// the last one: key K, account A, total T and phone P give K,A,T,P, and its hex hash is
    	// sent as Verification.
    	String nextField = new String(secretKey + "," + ePNAcct + "," + MoneyUtils.bDtoString(myXact.getTotal()) + "," + phone + "," );

    	MD5_2 hashFunc = new MD5_2();
    	hashFunc.update(nextField.getBytes());
    	httpPost.addParam("Verification", hashFunc.getHexString());
    	
    	String results = httpPost.post();

        Globals.myLogger.logString("Results for Reversal: " + results);
        
        return results;
	}
	
	@Override
    protected void onPostExecute(String result) {
		if(dialog != null) dialog.dismissAllowingStateLoss();
		try{
			JSONObject response = new JSONObject(result);
			TransactionResponse resp = new TransactionResponse(myContext, response);
			
			if(resp.getRespChar().equalsIgnoreCase("Y"))
				rListener.onReversalSuccess();
			else
				rListener.onReversalFailure();
			
		}catch(Exception e){
			// A reply that is not valid JSON or cannot be read as a TransactionResponse counts as
			// a failed reversal.
			rListener.onReversalFailure();
		}
    }
}

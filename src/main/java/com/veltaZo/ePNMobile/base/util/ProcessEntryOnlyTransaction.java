/*
 * Posts an entry-only transaction for the given transaction to the transact URL in the background
 * and passes the reply back. doInBackground gathers account, device and amount fields into one
 * POST and adds an MD5 verification hash. It then adds either an offline-decline flag or an error
 * code, plus encrypted card data for chip or contactless entry, and stores the raw reply in
 * FullResponse. onPostExecute has the transaction parse that reply on the UI thread and then
 * notifies the listener. setOfflineDecline must be called before execute to take effect.
 */
package com.veltaZo.ePNMobile.base.util;

import MD5.MD5_2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;

import java.math.BigDecimal;

public class ProcessEntryOnlyTransaction extends AsyncTask<String, Void, Void> {
	
	private Context myContext;
	private Transaction myXact;
	private ProcessEntryOnlyListener pListener;
	private boolean isOfflineDecline;
	
	public void setpListener(ProcessEntryOnlyListener listener) {
		pListener = listener;
	}
	
	public void setOfflineDecline(boolean declined) {
		isOfflineDecline = declined;
	}
	
	public ProcessEntryOnlyTransaction(Context mContext, Transaction mXact) {
		myContext = mContext;
		myXact = mXact;
	}


	 @Override
	    protected Void doInBackground(String... args) {

	        String url = myContext.getResources().getString(R.string.url_transact);
	        Log.i("ProcessTransaction", url);
	        
	        ePNHttpPost httpPost = new ePNHttpPost(url);

	        // Add the ePN specific parameters
	        String AccountNum = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_ePNAccount));
	        String PhoneNumber = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
	        String stid = Globals.myMap.getValue(Globals.appContext.getString(R.string.dev_id_param));
	        // The carrier name and build fields are sent as device details alongside the account
	        // parameters.
	        TelephonyManager manager = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);
	        String networkOperator = manager.getNetworkOperatorName();
	        String oem = Build.MANUFACTURER;
	        String model = Build.MODEL;
	        String androidVersion = String.valueOf(Build.VERSION.RELEASE);

	        // Add all our required POST Parameters
	        httpPost.addParam(myContext.getString(R.string.json_param), myContext.getString(R.string.capital_yes));
	        httpPost.addParam("NODUPLICATES", "TRUE");
	        httpPost.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), AccountNum);
	        httpPost.addParam(Globals.appContext.getString(R.string.global_param_PhoneNumber), PhoneNumber);
	        httpPost.addParam(myContext.getString(R.string.stid_param), stid);
	        httpPost.addParam(myContext.getString(R.string.os_param), myContext.getString(R.string.android_param));
	        httpPost.addParam(myContext.getString(R.string.os_version_param), "A" + Globals.myVersion);
	        httpPost.addParam(myContext.getString(R.string.carrier_param), networkOperator);
	        httpPost.addParam(myContext.getString(R.string.oem_param), oem);
	        httpPost.addParam(myContext.getString(R.string.model_param), model);
	        httpPost.addParam(myContext.getString(R.string.os_version_param), androidVersion);
	        // Send the stored "Swiper" mode along
	        httpPost.addParam(myContext.getString(R.string.swiper_param), Globals.myMap.getValue(myContext.getString(R.string.swiper_param)));
	        httpPost.addParam(myContext.getString(R.string.tran_type_param), myContext.getString(R.string.sale_param));
	        httpPost.addParam(myContext.getString(R.string.inv_param), myContext.getString(R.string.report_param));
	        httpPost.addParam(myContext.getString(R.string.html_param), myContext.getString(R.string.no_param));
	        httpPost.addParam(myContext.getString(R.string.skip_missing_param), myContext.getString(R.string.one_param));
	        
	        // Add Amount, Tip, and Tax if they exists
	        BigDecimal total = myXact.Amount;
	        // Tip and tax are added only when positive, and one total feeds both the amount
	        // parameter and the verification string. Amount 10.00, tip 2.00 and tax 0.80 post
	        // 12.80 in both places.
	        if(myXact.Tip.signum() > 0){
	            MoneyUtils.setRounding(myXact.Tip);
	            httpPost.addParam("Tip", MoneyUtils.bDtoString(myXact.Tip));
	            total = total.add(myXact.Tip);
	        }
	        if (myXact.Tax.signum() > 0 ){
	        	httpPost.addParam("Tax", MoneyUtils.bDtoString(myXact.Tax));
	        	total = total.add(myXact.Tax);
	        }
	        httpPost.addParam(myContext.getString(R.string.amount_param), MoneyUtils.bDtoString(total));
	        
	        // Create and send the Verification for this transaction
	        // SecretKey , AccountNum , Amount, PhoneNumber
	        String verify = Globals.myMap.getValue("SecretKey") + "," + AccountNum + "," + MoneyUtils.bDtoString(total) + "," + PhoneNumber + ",";
	        Log.i("ProcessEOTransaction", "Verification String created");
	        MD5_2 md5Hash = new MD5_2();
	        md5Hash.update(verify.getBytes());
	        String sHash = md5Hash.getHexString();
	        
	        // Shove this hash into our HTTP Post Params
	        httpPost.addParam("Verification", sHash);
	        
	        // Check if we should add an error code
	        if(isOfflineDecline) {
	        	// After an offline decline only this flag is sent. Otherwise args[1] supplies the
	        	// error value, so execute then needs at least two strings, and args[0] is never
	        	// read.
	        	httpPost.addParam(myContext.getString(R.string.emv_offline_decline), myContext.getString(R.string.y_char));
	        } else{
	        	httpPost.addParam(myContext.getString(R.string.emv_error), args[1]);
	        }
	        
	        // Check if we should add EMV Data OR Card Data
	        if(myXact.getProcessType() == ProcessType.EMV || myXact.getProcessType() == ProcessType.NFC) {
	        	// Encrypted and EMV data are sent only for chip or contactless processing. The
	        	// expiry month and year are added only when they are known.
	        	httpPost.addParam("EntryMethod", "S");
	        	httpPost.addParam("EncFormat", myXact.CardData.getEncFormat());
	        	httpPost.addParam("EncData", myXact.CardData.getEncData());
	        	httpPost.addParam("EMVData", myXact.getCardData().getEMVData());
	        	
	        	if(myXact.getCardData().getExpMM() != null) {
	        		httpPost.addParam(myContext.getString(R.string.expire_month_param), myXact.getCardData().getExpMM());
	        	}
	        	
	        	if(myXact.getCardData().getExpYY() != null) {
	        		httpPost.addParam(myContext.getString(R.string.expire_year_param), myXact.getCardData().getExpYY());
	        	}
	        }
	        
	        
	        // Runs on the background thread. The reply is stored on the transaction instead of
	        // returned, so onPostExecute can parse it.
	        String response = httpPost.post();
	        
	        Globals.myLogger.logString("Done Posting Entry Only Transaction");
	        Globals.myLogger.logString("Results for transaction: " + response);
	        myXact.FullResponse = response;
	        return null;
	    }

	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected void onPostExecute(Void result){
	    	// Parse the Response returned
	    	myXact.parseJSONResponse(myContext);
	    	
	    	// AsyncTask runs onPostExecute after doInBackground, so FullResponse is already set
	    	// before parsing. The listener is called only after parsing.
	    	if(pListener != null) {
	    		pListener.onEntryOnlyTaskFinished();
	    	}
	    }

}

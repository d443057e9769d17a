/*
 * Fetches the device's configuration from the server in the background and rebuilds the shared
 * Globals.myMap from the reply. doInBackground posts the stored phone number plus fixed flags, OS
 * and version; onPostExecute then runs processUpdate on the UI thread and only afterwards
 * dismisses the optional progress dialog. On success the map is cleared and refilled from the
 * response's "key:value" lines, with a handful of locally held settings carried across the clear.
 * The listener then gets onUpdateComplete, or onUpdateFailure for an empty reply or one whose
 * first line starts with "ERROR:".
 */
package com.veltaZo.ePNMobile.base.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;

public class UpdateTask extends AsyncTask<Void, Void, String> {
	private ProgressDialog pDialog;
	private Context mContext;
	private UpdateConfigListener configListener;
	/**
	 * Defaults to true; call setShouldShowDialog(false) before execute to run silently, since
	 * onPreExecute reads it only once.
	 */
	private boolean showDialog = true;
	
	public UpdateTask(Context context, UpdateConfigListener configListener){
		setmContext(context);
		setConfigListener(configListener);
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public void setConfigListener(UpdateConfigListener configListener) {
		this.configListener = configListener;
	}

	public void setShouldShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

	@Override
	public void onPreExecute() {
		// Skips creating a dialog if one already exists or dialogs are turned off; because it is
		// not cancelable, it stays up until onPostExecute dismisses it.
		if (pDialog == null && showDialog){
			pDialog = new ProgressDialog(mContext);
			pDialog.setTitle("Updating Configuration");
			pDialog.setMessage(mContext.getString(R.string.please_wait));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String phoneNumber = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
		Globals.myLogger.logString("Updating Config: " + phoneNumber);
		String url = mContext.getString(R.string.url_query);
		
		ePNHttpPost post = new ePNHttpPost(url);
		post.addParam("Num",phoneNumber);
		post.addParam("Checks",Globals.appContext.getString(R.string.yes));
		post.addParam("AdvancedChecks",Globals.appContext.getString(R.string.yes));
		post.addParam("OS","Android");
		post.addParam("Version","A" + Globals.myVersion);
		Globals.myLogger.logString("doConfig: 003");
		// post() returns "" when the post throws or the poster is already busy, and returns the
		// content type instead of the body for a reply that is neither text nor JSON; an empty
		// string is reported as a bad response.
		String ret = post.post();
		Globals.myLogger.logString("doConfig: 004");
		
		return ret;
	}

	@Override
	protected void onPostExecute(String result) {
		// Processing runs before the dismiss, so listener callbacks fire while the dialog is still
		// showing.
		processUpdate(result);
		if (pDialog != null && pDialog.isShowing()){
			pDialog.dismiss();
		}
	}

	private void processUpdate(String result){
		if (result !=null && result.length()>0){
			String regexp = "\\r?\\n";
			String lines[] = result.split(regexp);
			
			// Only the first line is tested, but the message is cut from the whole reply after its
			// first colon, so "ERROR:Bad number\nmore" gives the listener "Bad number\nmore".
			if (lines[0].startsWith("ERROR:")){
				int colonPos = result.indexOf(':');
				String errMsg = result.substring(colonPos + 1);
				Globals.myLogger.logString("Config: Update Error:" + errMsg);
				configListener.onUpdateFailure(errMsg);
			} else {
				// These local values are read before clearMap wipes them, so pairing, printer and
				// receipt settings survive a server refresh.
				String phoneNumber = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
				String secretKey = Globals.myMap.getValue("SecretKey");
				String testDrive = Globals.myMap.getValue("TestDrive");
				String orientation = Globals.myMap.getValue("Orientation");
				String swiper = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_Swiper));
				String printer = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_Printer));
				String paired = Globals.myMap.getValue(mContext.getString(R.string.global_param_Paired));
				String pairedAddr = Globals.myMap.getValue(mContext.getString(R.string.global_param_PairedAddr));
				String epnBTDevice = Globals.myMap.getValue(mContext.getString(R.string.epn_bt_device));
				String printerIP = Globals.myMap.getValue(mContext.getString(R.string.printer_ip_gobal_param));
				String printerType = Globals.myMap.getValue(mContext.getString(R.string.printer_type_global_param));
				boolean printMerch = Globals.doPrintMerchantReceipt();
				
				// Phone number, secret key and orientation are put back before the server lines,
				// while the device settings further down are put back after them.
				Globals.myMap.clearMap();
				Globals.myMap.addMapItem(Globals.appContext.getString(R.string.global_param_PhoneNumber), phoneNumber);
				Globals.myMap.addMapItem("SecretKey", secretKey);
				Globals.myMap.addMapItem("Orientation", orientation);
				
				// Lines without a colon are skipped; others are split at the first one, so values may contain
				// colons. For example, "Host:a:b" gives key "Host" and value "a:b".
				for (int i = 0; i<lines.length; i++){
					int colonPos = lines[i].indexOf(':');
					if (colonPos < 0){
						continue;
					}
					String key = lines[i].substring(0,colonPos);
					String value = lines[i].substring(colonPos+1);
					// A stored TestDrive entry of any value, even one that is not "true", forces
					// the server's PhoneType to "Android".
					if (key.contentEquals("PhoneType")){
						if (testDrive != null){
							value = "Android";
						}
					}
					Globals.myLogger.logString("Config: Recording=>" + lines[i] + "<=");
					Globals.myMap.addMapItem(key, value);
				}
				// TestDrive is not carried over by the rebuild above; it returns, together with
				// cash and return permission, only when the old value was "true", ignoring case.
				if (testDrive != null){
					if (testDrive.equalsIgnoreCase("true")){
						Globals.myMap.addMapItem("TestDrive", "true");
						Globals.myMap.addMapItem("AllowCash", Globals.appContext.getString(R.string.yes));
						Globals.myMap.addMapItem("AllowReturn",Globals.appContext.getString(R.string.yes));
					}
				}
				// Guarantees a "Million" entry: "N" when the server sent none.
				if (Globals.myMap.getValue("Million") == null){
					Globals.myMap.addMapItem("Million", "N");
				}
				
				Transaction myXact = Transaction.getTransaction();
				if(Globals.myMap.getValue("AllowCheck")!=null && Globals.myMap.getValue("AllowCheck").equals(Globals.appContext.getString(R.string.yes))){
					// Keep checks allowed only if the check UI requirements can be parsed
					if(myXact.Check.UIReq.parseValues()==false){
						Globals.myMap.addMapItem("AllowCheck", "No");
					}
				}

				Globals.myMap.addMapItem(Globals.appContext.getString(R.string.global_param_Swiper), swiper);
				Globals.myMap.addMapItem(Globals.appContext.getString(R.string.global_param_Printer), printer);
				//for BlueTooth pairing
				Globals.myMap.addMapItem(mContext.getString(R.string.global_param_Paired), paired);
				Globals.myMap.addMapItem(mContext.getString(R.string.global_param_PairedAddr), pairedAddr);
				Globals.myMap.addMapItem(mContext.getString(R.string.epn_bt_device), epnBTDevice);
				//for printer setup
				Globals.myMap.addMapItem(mContext.getString(R.string.printer_type_global_param), printerType);
				Globals.myMap.addMapItem(mContext.getString(R.string.printer_ip_gobal_param), printerIP);
				
				if (printMerch) {
					Globals.myMap.addMapItem("PrintMerchantReceipt", mContext.getString(R.string.capital_yes));
				} else {
					Globals.myMap.addMapItem("PrintMerchantReceipt", mContext.getString(R.string.no));
				}

				configListener.onUpdateComplete();
			}
		} else {
			// Reached for a null or empty reply.
			configListener.onUpdateFailure("Received a bad response from update process");
		}
	}
}

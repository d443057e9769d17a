/*
 * Posts swiped, encrypted card data to the transaction server as a zero-amount masked-card request
 * and reports the outcome to a Handler. doInBackground signs the request with an MD5 hash over
 * secret key, account, amount, phone and card data. It returns either the server's second field or
 * "N". onPostExecute then sends BAD_SWIPE or ASYNC_TASK_DATA_RECEIVED.
 */
package com.veltaZo.ePNMobile.base.util;

import MD5.MD5_2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.device.CardReader;

public class GetTrackFromServer extends AsyncTask<String, Void, String> {
	/**
	 * Message code for a successful lookup; the message's obj holds the server's value with quotes
	 * removed.
	 */
	public final static int ASYNC_TASK_DATA_RECEIVED = 900;
	Context myContext;
	Handler handler;

	public GetTrackFromServer(Context c, Handler h) {
		myContext = c;
		handler = h;
	}

	@Override
	protected String doInBackground(String... params) {
		int i;

		String key, keyName = myContext.getResources().getString(R.string.global_param_ePNAccount);

		String phoneName = myContext.getResources().getString(R.string.global_param_PhoneNumber);

		// Spaces are removed once here, so the hash and both card-data parameters use the
		// identical string.
		String encData = params[0].replace(" ", "");

		// Get account, phone number and terminal ID
		String ePNNumber = Globals.myMap.getValue(keyName);
		String phoneNumber = Globals.myMap.getValue(phoneName);
		String terminalID = Globals.myMap.getValue("DevID");

		// Create verification number pieces
		key = Globals.myMap.getValue("SecretKey");
		String[] keyPieces = new String[5];
		keyPieces[0] = key;
		keyPieces[1] = ePNNumber;
		keyPieces[2] = myContext.getString(R.string.zero_amount);
		keyPieces[3] = phoneNumber;
		keyPieces[4] = encData;

		String verString = "";

		// Joins the five pieces with commas and no leading comma, e.g. A,B,C,D,E. The server must
		// rebuild exactly this string to match the hash.
		for (i = 0; i < keyPieces.length; i++) {
			if (i != 0)
				verString += ",";
			verString += keyPieces[i];
		}

		MD5_2 myHasher = new MD5_2();
		myHasher.update(verString.getBytes());
		String verHash = myHasher.getHexString();

		// Create the HTTP POST request
		String url = myContext.getString(R.string.url_transact);
		ePNHttpPost httpost = new ePNHttpPost(url);

		httpost.addParam(keyName, ePNNumber);
		httpost.addParam(phoneName, phoneNumber);
		httpost.addParam("STID", terminalID);
		httpost.addParam("EncCardData", encData);
		httpost.addParam("Amount", myContext.getString(R.string.zero_amount));
		httpost.addParam("Verification", verHash);
		httpost.addParam("TranType", "GetMaskedCard");
		httpost.addParam("EncFormat", "SYMEVAN");
		httpost.addParam("EncData", encData);
		httpost.addParam("Version", myContext.getString(R.string.version));

		String myRawresult = httpost.post();

		String[] results = myRawresult.split(",");

		String parsedValues = "";

		String isApproved = results[0];

		// The approval flag is compared with its quotes still on, e.g. "Y","abc" gives "abc" with
		// quotes, which onPostExecute strips.
		if (isApproved.equalsIgnoreCase("\"Y\"")) {
			parsedValues = results[1];

		}
		else {
			parsedValues = "N";
		}

		return parsedValues;
	}

	@Override
	protected void onPostExecute(String result) {
		// Quotes are stripped first so that the "N" marker compares equal.
		result = result.replace("\"", "");

		if (result.equalsIgnoreCase("N")) {
			handler.obtainMessage(CardReader.BAD_SWIPE).sendToTarget();
		} else {			
			if (handler != null) {				
				handler.obtainMessage(ASYNC_TASK_DATA_RECEIVED, result).sendToTarget();
			}
		}

	}

}

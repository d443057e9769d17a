package com.veltaZo.ePNMobile.base.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import MD5.MD5_2;

/**
 * Background calls to the gateway whose result lands on the shared Transaction. The listener is
 * told when a call has put something there.
 */
public class ServerCallUtils {
	private static final String tag = "ServerCallUtils";
	private Context mContext;
	private onServerCallListener mListener;

	public interface onServerCallListener {
		public void ServerCallComplete();
	}

	public ServerCallUtils(Context context) {
		mContext = context;
	}

	public void setListener(onServerCallListener listener) {
		mListener = listener;
	}

	/**
	 * Looks up the swiped card's holder in the customer database (url_cdm, searching by last name)
	 * and takes the email of the customer whose default payment is this card ("Visa X1111",
	 * compared ignoring case). Without a match, or on any error, the Transaction is left as it was
	 * and the listener is not called.
	 */
	public class getCDBE_Email extends AsyncTask<Void, Void, Object> {
		private Transaction myXact = Transaction.getTransaction();
		private String sCardInfo = myXact.CardData.getCardInfo();
		private String sFind = myXact.CardData.getLastName();

		@Override
		protected Object doInBackground(Void... params) {
			String ePNNumber = Globals.myMap.getValue(mContext.getString(R.string.global_param_ePNAccount));
			String phoneNumber = Globals.myMap.getValue(mContext.getString(R.string.global_param_PhoneNumber));
			String sTid = Globals.myMap.getValue("DevID");
			String secretKey = Globals.myMap.getValue("SecretKey");

			String sToHash = secretKey + "," + ePNNumber + "," + "0.00" + "," + phoneNumber + "," + "CDM";
			MD5_2 myHashGenerator = new MD5_2();
			myHashGenerator.update(sToHash.getBytes());

			ePNHttpPost myHttpPost = new ePNHttpPost(mContext.getString(R.string.url_cdm));
			myHttpPost.addParam(mContext.getString(R.string.global_param_ePNAccount), ePNNumber);
			myHttpPost.addParam(mContext.getString(R.string.global_param_PhoneNumber), phoneNumber);
			myHttpPost.addParam("STID", sTid);
			myHttpPost.addParam("Verification", myHashGenerator.getHexString());
			myHttpPost.addParam("Action", "Find");
			myHttpPost.addParam("Filter", "Customer");
			myHttpPost.addParam("RespondAs", "JSON");
			myHttpPost.addParam("find", sFind);
			myHttpPost.addParam("limit", "5");
			String sResults = myHttpPost.post();

			try {
				JSONObject object = (JSONObject) new JSONTokener(sResults).nextValue();
				JSONArray resultArray = object.getJSONArray("result");
				for (int i = 0; i < resultArray.length(); i++) {
					Map<String, Object> customer = JsonHelper.toMap(resultArray.getJSONObject(i));
					String defaultPay = (String) customer.get("DefaultPayment");
					if (defaultPay != null && defaultPay.equalsIgnoreCase(sCardInfo)) {
						return customer.get("Email");
					}
				}
			} catch (Exception e) {
				Log.i(tag, "CDM email lookup failed: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object email) {
			if (email instanceof String && ((String) email).length() > 0) {
				myXact.Email = (String) email;
				if (mListener != null) {
					mListener.ServerCallComplete();
				}
			}
		}
	}
}

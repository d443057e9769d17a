package com.veltaZo.ePNMobile.base.util;

import android.content.Context;

import com.veltaZo.ePNMobile.R;

import org.json.JSONObject;

/**
 * The gateway's JSON reply to a sale, return or reversal. The key names are string resources:
 * json_resp (Y approved, N or U declined), json_response_text (e.g. "APPROVED 123456"),
 * json_auth (the authorization code), json_xact_id, and the optional json_emv_resp_data (Base64
 * TLV for the card reader). A missing key reads as "", except the EMV data, which is then null.
 */
public class TransactionResponse {
	private String sRespChar;
	private String sResponseText;
	private String sXactID;
	private String sAuth;
	private String sEmvData;

	public TransactionResponse(Context context, JSONObject jsonRoot) {
		sRespChar = jsonRoot.optString(context.getString(R.string.json_resp));
		sResponseText = jsonRoot.optString(context.getString(R.string.json_response_text));
		sXactID = jsonRoot.optString(context.getString(R.string.json_xact_id));
		sAuth = jsonRoot.optString(context.getString(R.string.json_auth));
		String emvKey = context.getString(R.string.json_emv_resp_data);
		if (jsonRoot.has(emvKey)) {
			sEmvData = jsonRoot.optString(emvKey);
		}
	}

	public String getRespChar() {
		return sRespChar;
	}

	public String getResponseText() {
		return sResponseText;
	}

	public String getXactID() {
		return sXactID;
	}

	public String getAuth() {
		return sAuth;
	}

	public String getEmvData() {
		return sEmvData;
	}
}

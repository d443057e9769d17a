/*
 * Checks how Transaction.parseJSONResponse maps a gateway JSON reply onto the transaction's
 * fields, for an approved reply that carries EMV data and a declined one without it. Each reply is
 * built with key names taken from the app's string resources, so the tests follow whatever keys
 * the app itself reads.
 */
package com.veltaZo.ePNMobile.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Transaction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransactionResponseTest {
	/**
	 * Robolectric's application supplies the resources that name the JSON keys.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Puts the four common reply fields under their resource-named keys; EMV data is left out so
	 * each test decides whether to add it.
	 */
	private String reply(String resp, String text, String auth, String xactId) throws Exception {
		JSONObject json = new JSONObject();
		json.put(context.getString(R.string.json_resp), resp);
		json.put(context.getString(R.string.json_response_text), text);
		json.put(context.getString(R.string.json_auth), auth);
		json.put(context.getString(R.string.json_xact_id), xactId);
		return json.toString();
	}

	@Test
	public void approvedReplyFillsTheTransaction() throws Exception {
		Transaction xact = Transaction.getTransaction();
		// The EMV field is added to the parsed four-field reply before it is stored as the full
		// response that parseJSONResponse reads.
		JSONObject json = new JSONObject(reply("Y", "APPROVED 123456", "123456", "20240115103000123"));
		json.put(context.getString(R.string.json_emv_resp_data), "iiEwMA==");
		xact.FullResponse = json.toString();

		xact.parseJSONResponse(context);

		assertTrue(xact.isApproved());
		// The response text lands in Auth and the auth field in AuthCode, so the two names do not
		// match the JSON keys one to one.
		assertEquals("APPROVED 123456", xact.Auth);
		assertEquals("123456", xact.AuthCode);
		assertEquals("20240115103000123", xact.XactID);
		assertEquals("iiEwMA==", xact.EMVResponseData);
	}

	@Test
	public void declinedReplyIsNotApproved() throws Exception {
		Transaction xact = Transaction.getTransaction();
		xact.FullResponse = reply("N", "DECLINED", "", "20240115103001000");

		xact.parseJSONResponse(context);

		assertFalse(xact.isApproved());
		assertEquals("DECLINED", xact.Auth);
		assertEquals("20240115103001000", xact.XactID);
		// A reply without the EMV key yields null rather than an empty string from getEmvData.
		assertNull(new TransactionResponse(context, new JSONObject(xact.FullResponse)).getEmvData());
	}
}

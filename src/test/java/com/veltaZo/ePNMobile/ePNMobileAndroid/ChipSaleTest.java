/*
 * Robolectric tests that run PayDetail sales through two Bluetooth card readers against the
 * gateway test double. Each test configures terminal 080880:9123 and chooses the reader with the
 * Swiper setting. It pairs a device, sets the card the reader will report through PresentedCard's
 * static fields, and opens PayDetail on a single 25.00 item. It then presses the swipe button and
 * checks the requests the gateway recorded and the screen that follows. PresentedCard and SigCap's
 * reader are static, so takeCardAway clears them after every test.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayDetail;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Results;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.SigCap;

import java.math.BigDecimal;
import java.util.List;

import gateway.Gateway;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import standin.CastlesMP200Reader;
import standin.PresentedCard;

/** Chip and contactless sales through the BBPOS and Castles MP200 readers, from PayDetail. */
public class ChipSaleTest extends AppTestBase {
	/**
	 * Set only by mp200PayDetail; tests change sTip on it after it starts but before the swipe
	 * button is pressed, which is when the reader is asked for the card.
	 */
	private CastlesMP200Reader reader;
	/**
	 * Kept so a test can drive the lifecycle of the PayDetail it built, as the pause and resume in
	 * the EMV-off test do.
	 */
	private ActivityController<PayDetail> payController;

	/**
	 * Both values are static and outlive the test, so without this the next test would start with
	 * this test's card mode, chip outcome and reader.
	 */
	@After
	public void takeCardAway() {
		PresentedCard.reset();
		SigCap.setMyCardReader(null);
	}

	@Test
	public void bbposChipSaleIsApproved() {
		// The PAN picks the gateway's answer: ...1111 is approved here, and ...1112 is declined
		// with DECLINED INVALID CARD NUMBER in the next test.
		PayDetail pay = bbposPayDetail("4111111111111111");
		Activity sig = insertAndSign(pay);
		Activity results = open(awaitNext(sig, Results.class));
		// The newest transact request the gateway received, as name/value pairs that Gateway.param
		// looks up by name.
		List<String[]> sale = last("transact");
		assertEquals("BBPOS", Gateway.param(sale, "EncFormat"));
		assertNotNull(Gateway.param(sale, "EmvData"));
		// JANE comes from the DOE/JANE name that present puts on the card.
		assertEquals("JANE", Gateway.param(sale, "FirstName"));
		assertEquals("25.00", Gateway.param(sale, "Amount"));
		// The auth code is read from the Transaction singleton, so the result line must echo
		// whatever the gateway returned for this sale.
		assertEquals("Approved (" + Transaction.getTransaction().Auth + ")", text(results, R.id.process_result));
	}

	@Test
	public void bbposChipSaleIsDeclinedByTheHost() {
		PayDetail pay = bbposPayDetail("4111111111111112");
		Activity sig = insertAndSign(pay);
		Activity results = open(awaitNext(sig, Results.class));
		assertEquals("Declined (DECLINED INVALID CARD NUMBER)", text(results, R.id.process_result));
		// Exactly one request means a host decline is not followed by a reversal.
		assertEquals(1, received("transact").size());
	}

	@Test
	public void bbposReaderErrorAfterApprovalIsReversed() {
		PayDetail pay = bbposPayDetail("4111111111111111");
		// With chip "fail" the reader reports an error after the host has approved, which the app
		// answers with a reversal once its alert is acknowledged.
		PresentedCard.chip = "fail";
		Activity sig = insertAndSign(pay);
		// An alert alone is not enough, since the progress dialog is also an AlertDialog; the sale
		// must also have reached the gateway.
		runUntil(() -> received("transact").size() == 1 && alertShown());
		// Read before OK is pressed, so this is the id of the approved sale that the reversal must
		// name in TransID.
		String sXactID = lastXactID();
		assertEquals(string(R.string.reversal_message), clickOk());
		open(awaitNext(sig, Results.class));
		List<String[]> reversal = last("transact");
		assertEquals("Reversal", Gateway.param(reversal, "TranType"));
		assertEquals(sXactID, Gateway.param(reversal, "TransID"));
		assertEquals("25.00", Gateway.param(reversal, "Amount"));
		assertTrue(Gateway.state().xact(sXactID).bVoided);
	}

	@Test
	public void bbposOfflineDeclineIsPostedEntryOnly() {
		PayDetail pay = bbposPayDetail("4111111111111111");
		// An offline chip decline skips SigCap and goes straight to Results with one entry-only
		// post: OfflineDecline Y and no PaymentType.
		PresentedCard.chip = "decline";
		click(pay, R.id.paydetail_swipe_button);
		Activity results = open(awaitNext(pay, Results.class));
		List<String[]> entry = last("transact");
		assertEquals(1, received("transact").size());
		assertEquals("Y", Gateway.param(entry, "OfflineDecline"));
		assertNull(Gateway.param(entry, "PaymentType"));
		assertEquals("Declined (OFFLINE DECLINE)", text(results, R.id.process_result));
	}

	@Test
	public void bbposReaderIgnoresTheChipWhenEmvIsNotAllowed() throws InterruptedException {
		PayDetail pay = bbposPayDetail("4111111111111111");
		// With AllowEMV N the inserted chip card is not read, so no screen opens and no request is
		// sent; only the swipe prompt stays up.
		Globals.myMap.addMapItem("AllowEMV", "N");
		click(pay, R.id.paydetail_swipe_button);
		assertNull(next(pay));
		assertEquals("Please swipe/insert the card now.",
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(0, received("transact").size());
		// the user leaves and comes back: the swipe timer stops
		Thread timer = pay.pThread;
		// Pausing and resuming the screen must end the swipe thread; join waits up to 3 s before
		// the check.
		payController.pause().resume();
		timer.join(3000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void mp200ChipSaleWithTipIsApprovedAndTheSignatureUploaded() {
		PayDetail pay = mp200PayDetail("insert", "4111111111111111");
		// The reader reports a 3.00 tip, which the sale adds to the amount: 25.00 + 3.00 = 28.00.
		reader.sTip = "3.00";
		click(pay, R.id.paydetail_swipe_button);
		Activity sig = open(awaitNext(pay, SigCap.class));
		List<String[]> sale = last("transact");
		assertEquals("Sale", Gateway.param(sale, "TranType"));
		assertEquals("MP200", Gateway.param(sale, "EncFormat"));
		assertEquals("3.00", Gateway.param(sale, "Tip"));
		assertEquals("28.00", Gateway.param(sale, "Amount"));
		signMeasured(sig);
		click(sig, R.id.sigcap_submit);
		Activity results = open(awaitNext(sig, Results.class));
		// The signature upload names the sale's id, and the gateway stores the image under that
		// id.
		String sXactID = Gateway.param(received("sigsubmit").get(0), "XactID");
		assertEquals(Transaction.getTransaction().XactID, sXactID);
		assertNotNull(Gateway.state().signatures.get(sXactID));
		assertEquals("Approved (" + Transaction.getTransaction().Auth + ")", text(results, R.id.process_result));
	}

	@Test
	public void mp200ChipSaleIsDeclined() {
		PayDetail pay = mp200PayDetail("insert", "4111111111111112");
		click(pay, R.id.paydetail_swipe_button);
		Activity results = open(awaitNext(pay, Results.class));
		assertEquals("Declined (DECLINED INVALID CARD NUMBER)", text(results, R.id.process_result));
		// A declined sale reaches Results without any signature upload.
		assertEquals(0, received("sigsubmit").size());
	}

	@Test
	public void mp200CardErrorAfterApprovalIsReversed() {
		PayDetail pay = mp200PayDetail("insert", "4111111111111111");
		PresentedCard.chip = "fail";
		click(pay, R.id.paydetail_swipe_button);
		runUntil(() -> received("transact").size() == 1 && alertShown());
		String sXactID = lastXactID();
		assertEquals(string(R.string.reversal_message), clickOk());
		open(awaitNext(pay, Results.class));
		List<String[]> reversal = last("transact");
		assertEquals("Reversal", Gateway.param(reversal, "TranType"));
		assertEquals(sXactID, Gateway.param(reversal, "TransID"));
		assertTrue(Gateway.state().xact(sXactID).bVoided);
	}

	@Test
	public void mp200TransactionErrorIsPostedEntryOnlyWithTheEmvErrorCode() {
		PayDetail pay = mp200PayDetail("insert", "4111111111111111");
		// With chip "mute" the EMV transaction fails, and the first transact request is an
		// entry-only post carrying the EMV error text and the reader name, with no PaymentType.
		PresentedCard.chip = "mute";
		click(pay, R.id.paydetail_swipe_button);
		open(awaitNext(pay, Results.class));
		List<String[]> entry = received("transact").get(0);
		assertEquals("EMV Transaction Error", Gateway.param(entry, "EMVError"));
		assertEquals("MP200", Gateway.param(entry, "Swiper"));
		assertNull(Gateway.param(entry, "PaymentType"));
	}

	@Test
	public void mp200ContactlessSaleWhenChipIsOff() {
		// A contactless tap still sells with AllowEMV N; the card 5454... is approved (response Y)
		// and the transaction's process type is 2.
		PayDetail pay = mp200PayDetail("tap", "5454545454545454");
		Globals.myMap.addMapItem("AllowEMV", "N");
		click(pay, R.id.paydetail_swipe_button);
		open(awaitNext(pay, SigCap.class));
		List<String[]> sale = last("transact");
		assertEquals("MP200", Gateway.param(sale, "EncFormat"));
		assertEquals("Y", Transaction.getTransaction().getResponseChar());
		assertEquals(2, Transaction.getTransaction().getProcessType());
	}

	@Test
	public void mp200ReturnOffersNoTip() {
		PayDetail pay = mp200PayDetail("insert", "4111111111111111");
		reader.sTip = "3.00";
		// The tran type button switches the sale to Return, and a return sends no Tip even though
		// the reader offers 3.00, so the amount stays 25.00.
		click(pay, R.id.paydetail_button_trantype);
		click(pay, R.id.paydetail_swipe_button);
		open(awaitNext(pay, SigCap.class));
		List<String[]> sale = last("transact");
		assertEquals("Return", Gateway.param(sale, "TranType"));
		assertNull(Gateway.param(sale, "Tip"));
		assertEquals("25.00", Gateway.param(sale, "Amount"));
	}

	// ---- helpers

	private PayDetail bbposPayDetail(String sPan) {
		configure("080880:9123");
		// The Swiper value is the text of a string resource, which is how the app tells which
		// reader to use.
		Globals.myMap.addMapItem("Swiper", string(R.string.premier_verify_sc));
		// PairedAddr is the address of the device just paired under this name.
		Globals.myMap.addMapItem("PairedAddr", pair("WP0001", "00:11:22:33:44:55").getAddress());
		present("insert", sPan);
		return payDetail("25.00");
	}

	/** PayDetail with an MP200 paired, its stand-in on the other end of the link, and a card presented. */
	private PayDetail mp200PayDetail(String sMode, String sPan) {
		configure("080880:9123");
		Globals.myMap.addMapItem("Swiper", string(R.string.mp200_bt_filter));
		BluetoothDevice device = pair("MP200-0001", "00:11:22:33:44:66");
		Globals.myMap.addMapItem("PairedAddr", device.getAddress());
		// The socket opened to the paired device; the reader reads what the app writes through its
		// output sink and answers through its input feeder.
		ShadowBluetoothSocket socket = socket(device);
		reader = new CastlesMP200Reader(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		// Started before PayDetail opens so that it is already listening when the swipe button
		// talks to it.
		reader.start();
		present(sMode, sPan);
		return payDetail("25.00");
	}

	/** The card the customer holds to the reader: DOE/JANE, expiring December 2030. */
	private static void present(String sMode, String sPan) {
		PresentedCard.mode = sMode;
		PresentedCard.pan = sPan;
		// Expiry is YYMM, so "3012" is December 2030; both track strings carry the same PAN, name
		// and expiry.
		PresentedCard.expiry = "3012";
		PresentedCard.name = "DOE/JANE";
		PresentedCard.track1 = "%B" + sPan + "^DOE/JANE^3012?";
		PresentedCard.track2 = ";" + sPan + "=3012?";
	}

	/** PayDetail, as PayInfo's Done opens it after "+" added the keyed amount as an item (no tax). */
	private PayDetail payDetail(String sAmount) {
		Transaction xact = Transaction.getTransaction();
		// reset(true) clears the shared Transaction before the item is added, so items and totals
		// from an earlier test are gone.
		xact.reset(true);
		OrderItem item = new OrderItem();
		item.setiPrice(new BigDecimal(sAmount));
		item.setiTaxPerc(BigDecimal.ZERO);
		item.setiTaxSub(BigDecimal.ZERO);
		item.sDescription = "Coffee";
		item.setiTotal(new BigDecimal(sAmount));
		// The item is recalculated before the transaction, so the transaction's recalc sums the
		// item's final total: 25.00 with no tax.
		item.recalc();
		xact.allSelectedItems.add(item);
		xact.recalc();
		payController = Robolectric.buildActivity(PayDetail.class, new Intent(RuntimeEnvironment.getApplication(), PayDetail.class));
		// setup runs create, start and resume, leaving the screen ready to be clicked.
		return payController.setup().get();
	}

	/** The id of the transaction that the gateway stored last */
	private static String lastXactID() {
		// Throws if the gateway has stored no transaction yet, since index size - 1 is then -1.
		return Gateway.state().transactions.get(Gateway.state().transactions.size() - 1).sXactID;
	}

	/** An alert (not a progress dialog) is shown */
	private static boolean alertShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it has to be excluded by type or the swipe prompt
		// would count as an alert.
		return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
	}

	/** Presses OK on the alert shown last and gives back its message. */
	private static String clickOk() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read first, because pressing the button dismisses the dialog.
		String sMessage = shadowOf(dialog).getMessage().toString();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		return sMessage;
	}

	/** Presents the card on PayDetail's swipe button, then signs and submits on the SigCap it leads to. */
	private static Activity insertAndSign(PayDetail pay) {
		click(pay, R.id.paydetail_swipe_button);
		Activity sig = open(awaitNext(pay, SigCap.class));
		signMeasured(sig);
		click(sig, R.id.sigcap_submit);
		return sig;
	}

	/** Draws a stroke across the signature field, measured first at 340 x 200. */
	private static void signMeasured(Activity sig) {
		ViewGroup frame = (ViewGroup) sig.findViewById(R.id.sigcap_layerframe);
		// The signature field is the frame's last child, drawn over the layers added before it.
		View field = frame.getChildAt(frame.getChildCount() - 1);
		// Measured at exactly 340 x 200 so the field has dimensions before it receives touches.
		field.measure(View.MeasureSpec.makeMeasureSpec(340, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		// All events share one time stamp; only their actions and coordinates differ.
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 60, 0));
		// 23 moves from x = 30 to 250 in steps of 10, with y = 60 + x % 80, so the stroke zigzags:
		// x 70 gives 130, x 80 gives 60, x 250 gives 70.
		for (int x = 30; x <= 250; x += 10) {
			field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 60 + x % 80, 0));
		}
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 250, 60, 0));
	}
}

/*
 * Drives a $12.00 swiped sale from PayDetail through SigCap to Results for each card reader the
 * app supports, then checks the transact requests the gateway recorded. Each test first stores a
 * reader as the wizard would (reader) and describes the card in PresentedCard's static fields
 * (present or unreadable). It then opens PayDetail, waits for the reader label, and then swipes,
 * signs and submits. Bluetooth serial readers also need a paired device and a thread that answers
 * on its socket once the app's Swipe dialog shows. Because PresentedCard is static, forgetCard
 * clears it after every test.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayDetail;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Results;

import java.math.BigDecimal;
import java.util.List;

import gateway.Gateway;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PresentedCard;
import standin.SerialSwipeReader;
import standin.SymevanReader;

/**
 * A swiped card sale on each reader, from PayDetail's swipe button to Results. On a phone's
 * screen: on Robolectric's default 470dp height SigCap leaves the signature area 14 px high.
 */
@Config(qualifiers = "w360dp-h640dp")
public class SwipeSaleTest extends AppTestBase {

	@After
	public void forgetCard() {
		// PresentedCard's fields are static and read by the reader classes, so a card left over
		// from one test would otherwise be read in the next.
		PresentedCard.reset();
	}

	@Test
	public void uniMagSwipeIsApprovedWithTheClearTrack() {
		reader(string(R.string.unimag), "AudioDevice", null);
		present("2812");
		PayDetail payDetail = openPayDetail();
		payDetail.findViewById(R.id.paydetail_swipe_button).performClick();
		assertApproved(signAndSubmit(payDetail));
		// On this path CardData must equal the clear track 1 built in present, for example
		// %B4111111111111111^DOE/JANE^2812101? for expiry 2812.
		assertEquals(PresentedCard.track1, Gateway.param(lastSale(), "CardData"));
	}

	/** The iMagPro has no swipe button: once PayDetail shows it ready, it reads the card swiped. */
	@Test
	public void audioEncryptingReaderSwipeIsUnmaskedByTheGateway() {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		reader(string(R.string.imagpro), "AudioDevice", null);
		// Set before openPayDetail, because the wait for the label begins as soon as the screen
		// opens.
		Globals.myMap.addMapItem("DetectSampleRate", "false");
		PayDetail payDetail = openPayDetail(R.id.paydetail_swiper_label, "iMagPro Ready");
		present("5102030405060701", "2806");
		assertApproved(signAndSubmit(payDetail));
		assertSymevanSale(payDetail);
	}

	@Test
	public void bluetoothEncryptingReaderSwipeIsUnmaskedByTheGateway() {
		pair("Premier Plus 01", "00:11:22:33:44:01");
		// Paired and PairedAddr repeat the name and address given to pair, so the stored reader
		// names the device that was just paired.
		reader(string(R.string.imixpay_bt), "Premier Plus 01", "00:11:22:33:44:01");
		present("6011007425899639", "2806");
		PayDetail payDetail = openPayDetail();
		payDetail.findViewById(R.id.paydetail_swipe_button).performClick();
		assertApproved(signAndSubmit(payDetail));
		assertSymevanSale(payDetail);
	}

	@Test
	public void magneSafeSwipeIsApproved() {
		assertApproved(serialSwipe("BTMagneSafe", "MAGTEK 01", SerialSwipeReader.MAGNESAFE));
		assertEquals(PresentedCard.track1, Gateway.param(lastSale(), "CardData"));
	}

	@Test
	public void woosimSwipeIsApproved() {
		assertApproved(serialSwipe("BTWOOSIM", "WOOSIM 01", SerialSwipeReader.WOOSIM));
		assertEquals(PresentedCard.track1, Gateway.param(lastSale(), "CardData"));
	}

	@Test
	public void citizenCmp10SwipeIsApproved() {
		assertApproved(serialSwipe("BTCMP10", "CITIZEN 01", SerialSwipeReader.CMP10));
		assertEquals(PresentedCard.track1, Gateway.param(lastSale(), "CardData"));
	}

	@Test
	public void bbposSwipeIsApprovedFromItsMsrResult() {
		pair("WP01", "00:11:22:33:44:02");
		reader(string(R.string.wisepad), "WP01", "00:11:22:33:44:02");
		present("2812");
		PayDetail payDetail = openPayDetail();
		payDetail.findViewById(R.id.paydetail_swipe_button).performClick();
		assertApproved(signAndSubmit(payDetail));
		List<String[]> sale = lastSale();
		assertEquals("BBPOS", Gateway.param(sale, "EncFormat"));
		// Only the end of CardData is checked: track 2, then track 1, each after a bar; what comes
		// before them is not compared.
		assertTrue(Gateway.param(sale, "CardData").endsWith("|" + PresentedCard.track2 + "|" + PresentedCard.track1));
	}

	@Test
	public void aBadSwipeOnABluetoothReaderAsksForAnotherSwipe() {
		BluetoothDevice device = pair("MAGTEK 01", "00:11:22:33:44:03");
		reader("BTMagneSafe", "MAGTEK 01", "00:11:22:33:44:03");
		// The card keeps its 2812 expiry, but both tracks become error tracks, so no transact
		// request may be sent.
		unreadable();
		PayDetail payDetail = openPayDetail();
		payDetail.findViewById(R.id.paydetail_swipe_button).performClick();
		swipeOn(device, SerialSwipeReader.MAGNESAFE);
		// The test waits for an alert whose message is error_reading_card; by then the gateway
		// must have received nothing.
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& string(R.string.error_reading_card).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(0, received("transact").size());
	}

	@Test
	public void aSwipeTheGatewayCannotReadShowsBadSwipe() {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		reader(string(R.string.imagpro), "AudioDevice", null);
		Globals.myMap.addMapItem("DetectSampleRate", "false");
		PayDetail payDetail = openPayDetail(R.id.paydetail_swiper_label, "iMagPro Ready");
		// The error tracks still reach the gateway once as GetMaskedCard; the card line then turns
		// to bad_swipe, and no sale follows, so exactly one transact request is recorded.
		unreadable();
		TextView card = payDetail.findViewById(R.id.paydetail_creditcard_cardnum_value_textview);
		runUntil(() -> card.getText().toString().equals(string(R.string.bad_swipe)));
		assertEquals("GetMaskedCard", Gateway.param(received("transact").get(0), "TranType"));
		assertEquals(1, received("transact").size());
	}

	@Test
	public void anExpiredSwipedCardIsNotSentButKeyed() {
		reader(string(R.string.unimag), "AudioDevice", null);
		// 2401 as the expiry makes the swiped card expired: the app shows invalid_exp_date, leaves
		// the expiry field visible for keying, starts no next screen and sends nothing.
		present("2401");
		PayDetail payDetail = openPayDetail();
		payDetail.findViewById(R.id.paydetail_swipe_button).performClick();
		clickNextOnceTheCardShows(payDetail);
		assertEquals(string(R.string.invalid_exp_date), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, payDetail.findViewById(R.id.paydetail_creditcard_expire_value_textview).getVisibility());
		assertNull(next(payDetail));
		assertEquals(0, received("transact").size());
	}

	// ---- helpers

	/** The reader as the card reader wizard stores it. */
	private static void reader(String swiper, String paired, String address) {
		// Every reader test uses the terminal that StartTest expects to be routed to PayInfo.
		configure("080880:9123");
		Globals.myMap.addMapItem("Swiper", swiper);
		Globals.myMap.addMapItem("Paired", paired);
		Globals.myMap.addMapItem("PairedAddr", address);
	}

	/**
	 * A paired Bluetooth serial reader: swipe, and when the app asks for the card the reader
	 * stand-in swipes it over the socket. The screen after SigCap.
	 */
	private static Activity serialSwipe(String swiper, String name, String model) {
		// All three serial readers share this address; only the device name, the stored Swiper
		// value and the model differ.
		BluetoothDevice device = pair(name, "00:11:22:33:44:03");
		reader(swiper, name, "00:11:22:33:44:03");
		present("2812");
		PayDetail payDetail = openPayDetail();
		payDetail.findViewById(R.id.paydetail_swipe_button).performClick();
		swipeOn(device, model);
		return signAndSubmit(payDetail);
	}

	/** When the app asks for the card, the reader stand-in swipes it over the socket. */
	private static void swipeOn(BluetoothDevice device, String model) {
		// The reader thread is started only once a dialog titled Swipe is showing, so it answers
		// after the app has asked for the card.
		runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& "Swipe".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
		ShadowBluetoothSocket socket = socket(device);
		// The reader reads what the app wrote to the socket (the output sink) and writes its
		// answer into what the app reads (the input feeder).
		Thread standIn = new Thread(new SerialSwipeReader(model, socket.getOutputStreamSink(), socket.getInputStreamFeeder()));
		// As a daemon, the thread does not keep the JVM running if the reader never finishes.
		standIn.setDaemon(true);
		standIn.start();
	}

	private static void present(String expiry) {
		present("4111111111111111", expiry);
	}

	private static void present(String pan, String expiry) {
		PresentedCard.mode = "swipe";
		PresentedCard.pan = pan;
		PresentedCard.expiry = expiry;
		PresentedCard.name = "DOE/JANE";
		// For 4111111111111111 and 2812, track 1 is %B4111111111111111^DOE/JANE^2812101? and track
		// 2 is ;4111111111111111=2812101?.
		PresentedCard.track1 = "%B" + pan + "^DOE/JANE^" + expiry + "101?";
		PresentedCard.track2 = ";" + pan + "=" + expiry + "101?";
	}

	/** A stripe that reads as a reader's error tracks */
	private static void unreadable() {
		present("2812");
		PresentedCard.track1 = "%E?";
		PresentedCard.track2 = ";E?";
	}

	/** A $12.00 keypad item, as PayInfo adds it, then PayDetail as PayInfo opens it, once its reader is shown connected. */
	private static PayDetail openPayDetail() {
		return openPayDetail(R.id.paydetail_swiper_label, "Connected");
	}

	private static PayDetail openPayDetail(int label, String shown) {
		// The transaction is filled before PayDetail opens; the intent carries no extras, so the
		// amount reaches the screen only through this object.
		Transaction x = Transaction.getTransaction();
		OrderItem item = new OrderItem();
		item.setiPrice(new BigDecimal("12.00"));
		item.setiTotal(new BigDecimal("12.00"));
		item.recalc();
		x.allSelectedItems.add(item);
		x.Amount = new BigDecimal("12.00");
		x.Tax = BigDecimal.ZERO;
		PayDetail payDetail = open(new Intent(RuntimeEnvironment.getApplication(), PayDetail.class));
		// Waits on the reader label's text, for example Connected or iMagPro Ready; the tests
		// swipe or present the card only after this.
		runUntil(() -> text(payDetail, label).contains(shown));
		return payDetail;
	}

	/** Once the card shows, Next, a signature on SigCap and Submit: the screen that follows. */
	private static Activity signAndSubmit(PayDetail payDetail) {
		clickNextOnceTheCardShows(payDetail);
		// After Next, PayDetail has already started SigCap, so its intent is opened directly.
		Activity sigCap = open(next(payDetail));
		sign(sigCap);
		sigCap.findViewById(R.id.sigcap_submit).performClick();
		// Submit's following screen is waited for with awaitNext, unlike SigCap, which already
		// exists right after Next.
		return open(awaitNext(sigCap));
	}

	/** The swiped card (X and digits) on the card line, then Next */
	private static void clickNextOnceTheCardShows(PayDetail payDetail) {
		TextView card = payDetail.findViewById(R.id.paydetail_creditcard_cardnum_value_textview);
		View next = payDetail.findViewById(R.id.paydetail_next_button);
		// The pattern needs an X followed by exactly four digits at the end, for example ...X1111
		// for the default card. The wait also needs Next to be visible and enabled before it is
		// clicked.
		runUntil(() -> card.getText().toString().matches(".*X[0-9]{4}") && next.getVisibility() == View.VISIBLE && next.isEnabled());
		next.performClick();
	}

	private static void assertApproved(Activity results) {
		assertEquals(Results.class, results.getClass());
		// If the check fails, the message shows the result text actually displayed.
		assertTrue(text(results, R.id.process_result), text(results, R.id.process_result).startsWith("Approved ("));
		// Each swiped sale must carry EntryMethod S.
		assertEquals("S", Gateway.param(lastSale(), "EntryMethod"));
	}

	/** The reader's payload went to GetMaskedCard and, with the masked track, in the sale; the card line shows its last four. */
	private static void assertSymevanSale(PayDetail payDetail) {
		assertTrue(text(payDetail, R.id.paydetail_creditcard_cardnum_value_textview),
				text(payDetail, R.id.paydetail_creditcard_cardnum_value_textview).endsWith("X" + PresentedCard.pan.substring(12)));
		List<String[]> masked = received("transact").get(0);
		assertEquals("GetMaskedCard", Gateway.param(masked, "TranType"));
		// The encrypting reader class's swipe payload, with spaces removed, must appear as EncData
		// in both the GetMaskedCard request and the sale.
		String payload = new SymevanReader("").swipePayload().replace(" ", "");
		assertEquals(payload, Gateway.param(masked, "EncData"));
		List<String[]> sale = lastSale();
		assertEquals("SYMEVAN", Gateway.param(sale, "EncFormat"));
		assertEquals(payload, Gateway.param(sale, "EncData"));
	}

	private static List<String[]> lastSale() {
		// The last transact request counts as the sale only if it carries a PaymentType parameter;
		// a test with no transact request fails here.
		assertTrue(received("transact").size() > 0);
		List<String[]> sale = last("transact");
		assertNotNull(Gateway.param(sale, "PaymentType"));
		return sale;
	}
}

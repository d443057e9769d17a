/*
 * Exercises payments that need no card reader, starting at PayInfo or PayDetail and ending at
 * Results, against the in-process Gateway. Keyed cards, cash, checks with licence and customer
 * details, returns, tips, signatures, receipts, declines and an unreachable gateway are each run
 * through the screens. Outcomes are checked both on screen and in the params the gateway received.
 * The static helpers payDetail, keyedCardToSigCap and signAndSubmit chain into that path and are
 * package-visible for other tests. Static screen flags and the Transaction singleton outlive a
 * test, so each test starts by clearing the flags.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayDetailLeftFragment;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayInfo;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Results;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.SigCap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import gateway.Gateway;
import gateway.GatewayState.Xact;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PresentedCard;

/** Payments that need no card reader, from the keypad home screen (PayInfo) to the gateway's answer. */
public class PaymentTest extends AppTestBase {

	@Before
	public void startFresh() {
		// Runs before every test so a pay type chosen or a description list built in an earlier
		// test cannot leak in.
		freshScreens();
	}

	/** A few screen flags are static: each job starts from none. */
	static void freshScreens() {
		// Left set, this flag would make PayDetail act as if a pay type had already been picked.
		PayDetailLeftFragment.bPayTypeSelected = false;
		PayInfo.descriptionListAdapter = null;
	}

	@Test
	public void keyedCardSale() {
		configure("080880:9123");
		// The amount is keyed in cents, so "1000" is 10.00. The banner then shows 10.83, the total
		// with what this terminal adds.
		Activity detail = payDetail("1000");
		assertEquals("10.83", text(detail, R.id.banner_merchantname_textview));
		tap(detail, R.id.paydetail_creditcard_cardnum_value_textview_dummy);
		// a wrong check digit, then a number too short, are refused before anything is sent
		keys(detail, R.id.paydetail_creditcard_cardnum_value_textview, "4111111111111112");
		keys(detail, R.id.paydetail_creditcard_expire_value_textview, "1230");
		tap(detail, R.id.paydetail_next_button);
		assertNull(next(detail));
		// A leading "C" clears the field before the keys that follow, as the "20.00" shown after
		// "C2000" in cashSale bears out. This number is too short.
		keys(detail, R.id.paydetail_creditcard_cardnum_value_textview, "C411111111117");
		tap(detail, R.id.paydetail_next_button);
		assertNull(next(detail));
		// an expired date is refused
		keys(detail, R.id.paydetail_creditcard_cardnum_value_textview, "C4111111111111111");
		// A date already past is refused by a toast as soon as it is keyed.
		keys(detail, R.id.paydetail_creditcard_expire_value_textview, "C0120");
		assertEquals(detail.getString(R.string.invalid_exp_date), ShadowToast.getTextOfLatestToast());
		tap(detail, R.id.paydetail_next_button);
		assertNull(next(detail));
		// None of the refused attempts sent anything to the gateway.
		assertEquals(0, received("transact").size());

		keys(detail, R.id.paydetail_creditcard_expire_value_textview, "1230");
		keys(detail, R.id.paydetail_creditcard_cvv2_value_textview, "123");
		keys(detail, R.id.paydetail_creditcard_zip_value_textview, "77008");
		// The field shows the number grouped with spaces, so they are stripped before comparing.
		assertEquals("4111111111111111", text(detail, R.id.paydetail_creditcard_cardnum_value_textview).replace(" ", ""));
		tap(detail, R.id.paydetail_next_button);
		Activity results = signAndSubmit(open(next(detail)));

		List<String[]> sale = received("transact").get(0);
		// "M" marks a keyed entry; a swiped card is sent as "S" in customerEmailLookupByCard.
		assertEquals("M", Gateway.param(sale, "EntryMethod"));
		assertEquals("4111111111111111", Gateway.param(sale, "CardData"));
		// Expiry "1230" is split into month 12 and year 30 and sent with the CVV2 and zip.
		assertEquals("12/30/123/77008", Gateway.param(sale, "ExpMonth") + "/" + Gateway.param(sale, "ExpYear") + "/"
				+ Gateway.param(sale, "CVV2") + "/" + Gateway.param(sale, "Zip"));
		assertEquals("10.83", Gateway.param(sale, "Amount"));
		Xact x = Gateway.state().transactions.get(0);
		assertEquals("Sale VI1111 10.83", x.sTranType + " " + x.sCard + " " + x.total);
		assertEquals("Approved (" + x.sAuthText + ")", text(results, R.id.process_result));
		assertEquals(x.sXactID, text(results, R.id.process_xact_id));
		// no customer lookup for a keyed card
		assertEquals(0, received("cdm").size());
	}

	@Test
	public void totalsFromAHundredThousandNeedTheMillionSetting() {
		configure("080880:9123");
		// "15000000" is 150,000.00 before tax, above the 100,000.00 limit.
		Activity detail = payDetail("15000000");
		tap(detail, R.id.paydetail_cash_tender_value_textview_dummy);
		keys(detail, R.id.paydetail_cash_tender_value_textview, "20000000");
		tap(detail, R.id.paydetail_next_button);
		// The limit stops the cash path at PayDetail.
		assertEquals("Total Amount Must Be Less Than $100,000.00", ShadowToast.getTextOfLatestToast());
		Activity sig = keyedCardToSigCap(detail).get();
		sign(sig);
		tap(sig, R.id.sigcap_submit);
		// The card path passes PayDetail but is stopped again at SigCap submit, so nothing reaches
		// the gateway.
		assertEquals("Total Amount Must Be Less Than $100,000.00", ShadowToast.getTextOfLatestToast());
		assertTrue(received("transact").isEmpty());
	}

	@Test
	public void cashSale() {
		configure("080880:9123");
		Activity detail = payDetail("1000");
		tap(detail, R.id.paydetail_cash_tender_value_textview_dummy);
		keys(detail, R.id.paydetail_cash_tender_value_textview, "1082");
		tap(detail, R.id.paydetail_next_button);
		// 10.82 tendered is one cent short of the 10.83 total.
		assertEquals("Tendered amount must be equal to or greater than the total.", ShadowToast.getTextOfLatestToast());
		assertNull(next(detail));
		keys(detail, R.id.paydetail_cash_tender_value_textview, "C2000");
		assertEquals("20.00", text(detail, R.id.paydetail_cash_tender_value_textview));
		tap(detail, R.id.paydetail_next_button);
		// The sale is posted in the background, so the started screen is awaited.
		Activity results = open(awaitNext(detail));

		List<String[]> sale = received("transact").get(0);
		assertEquals("CashSale Cash 10.83 20.00", Gateway.param(sale, "TranType") + " " + Gateway.param(sale, "PaymentType") + " "
				+ Gateway.param(sale, "Amount") + " " + Gateway.param(sale, "CashTendered"));
		Xact x = Gateway.state().transactions.get(0);
		// Change is the tender less the total: 20.00 - 10.83 = 9.17.
		assertEquals("Cash Sale CHANGE 9.17", x.sTranType + " " + x.sAuthText);
		assertEquals("Approved (CHANGE 9.17)", text(results, R.id.process_result));
		assertEquals(View.VISIBLE, results.findViewById(R.id.process_btn_done).getVisibility());
	}

	@Test
	public void checkSaleWithLicenceAndCustomerInfo() {
		configure("080880:9123");
		// 25.00 keyed gives a 27.06 total once the terminal's additions are applied.
		Activity detail = payDetail("2500");
		tap(detail, R.id.paydetail_check_routingnum_value_textview_dummy);
		keys(detail, R.id.paydetail_check_routingnum_value_textview, "111111118");
		keys(detail, R.id.paydetail_check_account_number_value_textview, "32245");
		// the configuration's check rule 111 requires a check number
		tap(detail, R.id.paydetail_next_button);
		// The check number is still empty, so the first Next is refused.
		assertEquals("Invalid Check Number", ShadowToast.getTextOfLatestToast());
		keys(detail, R.id.paydetail_check_number_value_textview, "123");
		tap(detail, R.id.paydetail_next_button);

		Activity licence = open(next(detail));
		type(licence, R.id.dl_number_value_textview, "D1234567");
		type(licence, R.id.dl_state_value_textview, "TX");
		type(licence, R.id.dl_exp_month_textview, "04");
		type(licence, R.id.dl_exp_day_textview, "15");
		type(licence, R.id.dl_exp_year_textview, "29");
		type(licence, R.id.dl_dob_full_value_textview, "01/02/1980");
		type(licence, R.id.dl_ssn_value_textview, "6789");
		type(licence, R.id.dl_bankname_value_textview, "First Bank");
		tap(licence, R.id.dl_done_button);
		// Without the birth year the licence screen starts nothing.
		assertNull(next(licence));
		type(licence, R.id.dl_dob_year_value_textview, "1980");
		tap(licence, R.id.dl_done_button);

		// names and phone are required for a check
		Activity customer = open(next(licence));
		type(customer, R.id.addinfo_firstname_edittext, "Sam");
		type(customer, R.id.addinfo_lastname_edittext, "Buyer");
		tap(customer, R.id.addinfo_done_button);
		// Without a phone the customer screen starts nothing.
		assertNull(next(customer));
		type(customer, R.id.addinfo_phone_edittext, "7135550123");
		tap(customer, R.id.addinfo_done_button);
		Activity results = signAndSubmit(open(next(customer)));

		List<String[]> sale = received("transact").get(0);
		assertEquals("Check 27.06 111111118 32245 123 0 V", Gateway.param(sale, "PaymentType") + " " + Gateway.param(sale, "Amount")
				+ " " + Gateway.param(sale, "NCNRoutingNum") + " " + Gateway.param(sale, "NCNAccountNum") + " "
				+ Gateway.param(sale, "NCNCheckNum") + " " + Gateway.param(sale, "NCNAccountType") + " " + Gateway.param(sale, "NCNTran"));
		// The licence number is sent with its expiry packed after a bar, month 04, day 15, year 29
		// giving "041529".
		assertEquals("D1234567|041529 TX 01/02/1980 1980 6789 First Bank", Gateway.param(sale, "NCNDLNum") + " "
				+ Gateway.param(sale, "NCNDLState") + " " + Gateway.param(sale, "IdentityDOB") + " " + Gateway.param(sale, "IdentityDOBYear")
				+ " " + Gateway.param(sale, "IdentitySSN4") + " " + Gateway.param(sale, "BankName"));
		assertEquals("Sam Buyer 7135550123", Gateway.param(sale, "FirstName") + " " + Gateway.param(sale, "LastName") + " "
				+ Gateway.param(sale, "Phone"));
		Xact x = Gateway.state().transactions.get(0);
		assertEquals("Check CK2245 Buyer", x.sTranType + " " + x.sCard + " " + x.sLastName);
		// The check's signature image is stored at the gateway under the sale's transaction ID.
		assertTrue(Gateway.state().signatures.containsKey(x.sXactID));
		assertEquals("Approved (" + x.sAuthText + ")", text(results, R.id.process_result));
	}

	@Test
	public void returnsOfAKeyedCardAndOfCash() {
		configure("080880:9123");
		Activity detail = payDetail("1000");
		tap(detail, R.id.paydetail_button_trantype);
		// The trantype button toggles the screen from sale to return, and its label says so.
		assertEquals(detail.getString(R.string.returnlabel), text(detail, R.id.paydetail_button_trantype));
		tap(detail, R.id.paydetail_creditcard_cardnum_value_textview_dummy);
		keys(detail, R.id.paydetail_creditcard_cardnum_value_textview, "5555555555554444");
		keys(detail, R.id.paydetail_creditcard_expire_value_textview, "1230");
		tap(detail, R.id.paydetail_next_button);
		Activity sig = open(next(detail));
		// no tip on a return
		assertEquals(View.GONE, sig.findViewById(R.id.sigcap_addtip).getVisibility());
		Activity results = signAndSubmit(sig);
		assertEquals("Return", Gateway.param(received("transact").get(0), "TranType"));
		Xact card = Gateway.state().transactions.get(0);
		assertEquals("Return MC4444 10.83", card.sTranType + " " + card.sCard + " " + card.total);
		assertEquals("Approved (" + card.sAuthText + ")", text(results, R.id.process_result));
		tap(results, R.id.process_btn_done);
		// Done on Results goes back to PayInfo.
		assertEquals(PayInfo.class.getName(), next(results).getComponent().getClassName());

		detail = payDetail("500");
		tap(detail, R.id.paydetail_button_trantype);
		tap(detail, R.id.paydetail_cash_tender_value_textview_dummy);
		// the tender is the total and the keypad leaves it alone
		keys(detail, R.id.paydetail_cash_tender_value_textview, "9");
		assertEquals("5.41", text(detail, R.id.paydetail_cash_tender_value_textview).replace("$", ""));
		tap(detail, R.id.paydetail_next_button);
		results = open(awaitNext(detail));
		List<String[]> cash = received("transact").get(1);
		assertEquals("CashReturn 5.41 5.41", Gateway.param(cash, "TranType") + " " + Gateway.param(cash, "Amount") + " "
				+ Gateway.param(cash, "CashTendered"));
		assertEquals("Cash Return CHANGE 0.00", Gateway.state().transactions.get(1).sTranType + " "
				+ Gateway.state().transactions.get(1).sAuthText);
		assertEquals("Approved (CHANGE 0.00)", text(results, R.id.process_result));
	}

	@Test
	public void tipOnSigCap() {
		configure("080880:9123");
		ActivityController<SigCap> sig = keyedCardToSigCap(payDetail("1000"));
		tap(sig.get(), R.id.sigcap_addtip);
		Activity tip = open(next(sig.get()));
		assertEquals("10.83", text(tip, R.id.tv_tip_frag_total_value));
		tap(tip, R.id.btn_tip_10per);
		// 10% of 10.83 is 1.083, shown as 1.08, and 10.83 + 1.08 = 11.91.
		assertEquals("1.08 11.91", text(tip, R.id.et_tip_frag_tip_value) + " " + text(tip, R.id.tv_tip_frag_total_value));
		tap(tip, R.id.btn_tip_15per);
		assertEquals("1.62", text(tip, R.id.et_tip_frag_tip_value));
		tap(tip, R.id.btn_tip_20per);
		// 15% gives 1.6245, shown as 1.62; 20% gives 2.166, shown as 2.17.
		assertEquals("2.17", text(tip, R.id.et_tip_frag_tip_value));
		// The field is cleared and 3.00 is keyed in place of the percentage tips.
		keys(tip, R.id.et_tip_frag_tip_value, "C300");
		tap(tip, R.id.ibtn_tip_frag_continue);
		assertTrue(tip.isFinishing());
		// back on SigCap
		sig.pause().stop().restart().start().resume();
		assertEquals(sig.get().getString(R.string.tip_amount_label) + "3.00", text(sig.get(), R.id.sigcap_addtip));
		// The banner total now includes the tip: 10.83 + 3.00 = 13.83.
		assertEquals("13.83", text(sig.get(), R.id.banner_merchantname_textview));
		Activity results = signAndSubmit(sig.get());

		List<String[]> sale = received("transact").get(0);
		// The tip is sent on its own, and the amount sent already includes it.
		assertEquals("3.00 13.83", Gateway.param(sale, "Tip") + " " + Gateway.param(sale, "Amount"));
		assertEquals("13.83", Gateway.state().transactions.get(0).total.toPlainString());
		assertTrue(text(results, R.id.process_result).startsWith("Approved (APPROVED "));
	}

	@Test
	public void signatureDrawnAndSentWithTheSale() throws Exception {
		configure("080880:9123");
		Activity sig = keyedCardToSigCap(payDetail("1000")).get();
		// Submit stays disabled until something is drawn, and Clear disables it again.
		assertFalse(sig.findViewById(R.id.sigcap_submit).isEnabled());
		sign(sig);
		assertTrue(sig.findViewById(R.id.sigcap_submit).isEnabled());
		tap(sig, R.id.sigcap_clear);
		assertFalse(sig.findViewById(R.id.sigcap_submit).isEnabled());
		signAndSubmit(sig);

		List<String[]> sale = received("transact").get(0);
		assertEquals("signature.png", Gateway.param(sale, "SignatureFile"));
		byte[] png = Gateway.state().signatures.get(Gateway.state().transactions.get(0).sXactID);
		// The hex data starts with the PNG file signature, so the image goes out hex-encoded.
		assertTrue(Gateway.param(sale, "SignatureHexData").startsWith("89504e47"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		// The decoded image must be more than 200 and at most 300 pixels wide and more than 5
		// high.
		assertTrue(image.getWidth() <= 300 && image.getWidth() > 200 && image.getHeight() > 5);
	}

	@Test
	public void resultsDeclinedAndUnavailable() throws Exception {
		PayInfo home = openOn("080880:9123", PayInfo.class);
		// a $0.00 item: the gateway declines the amount
		tap(home, R.id.keypad_add_or_clear);
		// Add with nothing keyed leaves a 0.00 item, which the gateway declines as an invalid
		// amount.
		tap(home, R.id.keypad_done_or_backspace);
		Activity results = signAndSubmit(keyedCardToSigCap(open(next(home))).get());
		assertEquals("Declined (DECLINED INVALID AMOUNT)", text(results, R.id.process_result));
		assertEquals("N", Gateway.state().transactions.get(0).sRespChar);
		// Done is hidden on a decline, while Cancel and Back are shown.
		assertEquals(View.GONE, results.findViewById(R.id.process_btn_done).getVisibility());
		assertEquals(View.VISIBLE, results.findViewById(R.id.process_btn_cancel).getVisibility());
		// Back keeps the sale and clears the payment
		tap(results, R.id.process_btn_back);
		home = open(next(results));
		// Back clears the previous response while keeping the order, so a new amount can be paid.
		assertEquals("", Transaction.getTransaction().ResponseChar);
		keys(home, R.id.payinfo_amount_value_textview, "1000");
		tap(home, R.id.keypad_done_or_backspace);
		ActivityController<SigCap> sig = keyedCardToSigCap(open(next(home)));
		assertEquals("10.83", text(sig.get(), R.id.banner_merchantname_textview));
		// this configuration allows no text receipts
		assertEquals(View.GONE, sig.get().findViewById(R.id.sigcap_text_receipt_btn).getVisibility());

		// the gateway cannot be reached: no answer is shown as a decline with no reason
		Gateway.stop();
		results = signAndSubmit(sig.get());
		assertEquals("Declined ()", text(results, R.id.process_result));
		assertEquals(View.VISIBLE, results.findViewById(R.id.process_btn_back).getVisibility());
		// Cancel, confirmed, drops the sale and goes home
		tap(results, R.id.process_btn_cancel);
		// Cancel asks for confirmation; only the positive answer drops the order and returns to
		// PayInfo.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(PayInfo.class.getName(), next(results).getComponent().getClassName());
		assertEquals(0, Transaction.getTransaction().allSelectedItems.size());
	}

	@Test
	public void emailAndTextReceipts() {
		// The terminal setting is changed before configure so the app loads it with the rest of
		// its configuration.
		Gateway.state().terminals.get("080880:9123").config.put("AllowTextReceipts", "Yes");
		configure("080880:9123");
		Activity sig = keyedCardToSigCap(payDetail("1000")).get();
		tap(sig, R.id.sigcap_email_receipt_btn);
		type(sig, R.id.sigcap_cdmemail, "pat@example");
		sign(sig);
		tap(sig, R.id.sigcap_submit);
		// An address with no domain part keeps submit from starting any screen.
		assertNull(next(sig));
		type(sig, R.id.sigcap_cdmemail, "pat@example.com");
		Activity results = signAndSubmit(sig);
		assertEquals("pat@example.com", Gateway.param(received("transact").get(0), "EMail"));
		assertEquals("pat@example.com", Gateway.state().transactions.get(0).sEmail);
		// Done resets the transaction and returns home
		tap(results, R.id.process_btn_done);
		assertEquals(PayInfo.class.getName(), next(results).getComponent().getClassName());
		assertTrue(Transaction.getTransaction().bComplete);
		// Done marks the transaction complete and clears the email, so the next sale sends none.
		assertEquals("", Transaction.getTransaction().Email);

		sig = keyedCardToSigCap(payDetail("500")).get();
		assertEquals("5.41", text(sig, R.id.banner_merchantname_textview));
		tap(sig, R.id.sigcap_text_receipt_btn);
		type(sig, R.id.sigcap_phone_num_field, "7135550123");
		signAndSubmit(sig);
		// The text receipt is sent afterwards as a separate query, the second one received, so it
		// is waited for.
		runUntil(() -> received("query").size() > 1);
		List<String[]> receipt = received("query").get(1);
		Xact x = Gateway.state().transactions.get(1);
		assertEquals("Receipt Yes 7135550123 " + x.sXactID, Gateway.param(receipt, "List") + " " + Gateway.param(receipt, "SendTextReceipt")
				+ " " + Gateway.param(receipt, "PhoneNumber") + " " + Gateway.param(receipt, "XactID"));
		assertEquals("7135550123", x.sTextReceiptTo);
		// No email goes with the second sale, because Done cleared it.
		assertNull(Gateway.param(received("transact").get(1), "EMail"));
	}

	@Test
	public void customerInfoFromPayInfoDialogAndFromDrawer() {
		PayInfo home = openOn("080880:9123", PayInfo.class);
		keys(home, R.id.payinfo_amount_value_textview, "1000");
		tap(home, R.id.keypad_add_or_clear);
		tap(home, R.id.banner_items_holder);
		tap(home, R.id.payinfo_left_addinfo_btn);
		View dialog = dialog(home, "CustInfo_Fragment_Tag");
		type(dialog, R.id.addinfo_firstname_edittext, "Pat");
		type(dialog, R.id.addinfo_lastname_edittext, "Lee");
		type(dialog, R.id.addinfo_company_edittext, "Lee Co");
		type(dialog, R.id.addinfo_streetaddress_edittext, "12 Oak St");
		type(dialog, R.id.addinfo_city_edittext, "Uptown");
		type(dialog, R.id.addinfo_state_edittext, "TX");
		type(dialog, R.id.addinfo_zip_edittext, "77002");
		type(dialog, R.id.addinfo_email_edittext, "pat@example.com");
		type(dialog, R.id.addinfo_phone_edittext, "7135550111");
		type(dialog, R.id.addinfo_qbinvoicenum_edittext, "INV42");
		tap(dialog, R.id.addinfo_done_button);
		// Done removes the customer dialog fragment.
		assertNull(home.getFragmentManager().findFragmentByTag("CustInfo_Fragment_Tag"));
		// paid in cash: the card pane has its own street and zip fields
		tap(home, R.id.payinfo_left_continue_btn);
		Activity detail = open(next(home));
		tap(detail, R.id.paydetail_cash_tender_value_textview_dummy);
		// 10.83 tendered is exactly the total, which is accepted.
		keys(detail, R.id.paydetail_cash_tender_value_textview, "1083");
		tap(detail, R.id.paydetail_next_button);
		expect(awaitNext(detail), Results.class);
		List<String[]> sale = received("transact").get(0);
		// The invoice number is sent inside AppData as "PlugInRefNum~INV42" rather than as a param
		// of its own.
		assertEquals("Pat Lee Lee Co 12 Oak St Uptown TX 77002 pat@example.com 7135550111 PlugInRefNum~INV42",
				String.join(" ", Arrays.asList("FirstName", "LastName", "Company", "Address", "City", "State", "Zip", "EMail", "Phone",
						"AppData").stream().map(n -> Gateway.param(sale, n)).toArray(String[]::new)));

		// from the drawer, then paid by a keyed card
		PayInfo menu = open(PayInfo.class);
		tap(menu, R.id.banner_menu_imagebutton);
		ListView drawer = slideDrawer(menu, true);
		// The customer info entry is the third row of the drawer list.
		assertEquals(menu.getString(R.string.customer_info), ((TextView) drawer.getChildAt(2).findViewById(R.id.dli_textview)).getText());
		Activity customer = open(pickFromDrawer(menu, menu.getString(R.string.customer_info)));
		type(customer, R.id.addinfo_firstname_edittext, "Sam");
		type(customer, R.id.addinfo_lastname_edittext, "Buyer");
		type(customer, R.id.addinfo_email_edittext, "sam@example.com");
		tap(customer, R.id.addinfo_done_button);
		// The drawer's customer screen finishes itself on Done, and its details are kept for the
		// next sale.
		assertTrue(customer.isFinishing());
		signAndSubmit(keyedCardToSigCap(payDetail("500")).get());
		List<String[]> card = received("transact").get(1);
		assertEquals("Sam Buyer sam@example.com", Gateway.param(card, "FirstName") + " " + Gateway.param(card, "LastName") + " "
				+ Gateway.param(card, "EMail"));
		assertEquals("Sam Buyer", Gateway.state().transactions.get(1).sFirstName + " " + Gateway.state().transactions.get(1).sLastName);
	}

	@Test
	public void customerEmailLookupByCard() {
		// the merchant's swiper: the lookup is made for swiped cards
		configure("080880:9123");
		// Setting a swiper in the shared map gives the swipe button a reader to use.
		Globals.myMap.addMapItem("Swiper", string(R.string.unimag));
		// PresentedCard is static, so it is reset in finally even when an assertion fails, keeping
		// later tests on keyed entry.
		PresentedCard.mode = "swipe";
		PresentedCard.track1 = "%B4111111111111111^MERCHANT/JILL^3012101?";
		PresentedCard.track2 = ";4111111111111111=3012101?";
		try {
			Activity detail = payDetail("1000");
			tap(detail, R.id.paydetail_swipe_button);
			// The swipe is read asynchronously; Next appears once the card is taken.
			runUntil(() -> detail.findViewById(R.id.paydetail_next_button).getVisibility() == View.VISIBLE);
			assertEquals("Visa X1111", text(detail, R.id.paydetail_creditcard_cardnum_value_textview));
			tap(detail, R.id.paydetail_next_button);
			Activity sig = open(next(detail));
			// The customer lookup runs after SigCap opens and fills the email field when it
			// answers.
			runUntil(() -> text(sig, R.id.sigcap_cdmemail).length() > 0);
			// the gateway's customer whose default payment is this card
			assertEquals("jill@example.com", text(sig, R.id.sigcap_cdmemail));
			assertEquals(View.VISIBLE, sig.findViewById(R.id.sigcap_cdmemail).getVisibility());
			// The lookup searches on the surname part of the track-1 name with the Find action.
			assertEquals("MERCHANT Find", Gateway.param(received("cdm").get(0), "find") + " "
					+ Gateway.param(received("cdm").get(0), "Action"));
			signAndSubmit(sig);
			assertEquals("S jill@example.com", Gateway.param(received("transact").get(0), "EntryMethod") + " "
					+ Gateway.param(received("transact").get(0), "EMail"));
			assertEquals("jill@example.com", Gateway.state().transactions.get(0).sEmail);
		} finally {
			// Clears the presented card after the test, pass or fail.
			PresentedCard.reset();
		}
	}

	/** Opens the home screen, keys an amount on its keypad and totals it; returns PayDetail. */
	static Activity payDetail(String amount) {
		PayInfo home = open(PayInfo.class);
		keys(home, R.id.payinfo_amount_value_textview, amount);
		tap(home, R.id.keypad_done_or_backspace);
		// Returns the PayDetail screen that Total started; the order stays in the static
		// Transaction.
		return open(next(home));
	}

	/** Pays by a keyed card on PayDetail and opens SigCap. */
	static ActivityController<SigCap> keyedCardToSigCap(Activity detail) {
		tap(detail, R.id.paydetail_creditcard_cardnum_value_textview_dummy);
		keys(detail, R.id.paydetail_creditcard_cardnum_value_textview, "4111111111111111");
		keys(detail, R.id.paydetail_creditcard_expire_value_textview, "1230");
		tap(detail, R.id.paydetail_next_button);
		// Built through a controller rather than opened, so callers such as tipOnSigCap can drive
		// its lifecycle.
		return Robolectric.buildActivity(SigCap.class, next(detail)).setup();
	}

	/** Draws a signature on SigCap, submits it and returns the Results screen reached. */
	static Activity signAndSubmit(Activity sig) {
		sign(sig);
		tap(sig, R.id.sigcap_submit);
		// Submission is posted in the background, so the next started screen is awaited before it
		// is opened.
		return open(awaitNext(sig));
	}
}

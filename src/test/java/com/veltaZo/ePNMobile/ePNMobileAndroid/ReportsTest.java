/*
 * Drives the current batch and activity report screens, opened from the home screen's drawer,
 * under Robolectric. Each test first makes approved sales through the app's own processing, then
 * works the report lists, date pickers and alert fragments. The shown rows and the requests the
 * gateway received are checked against what the gateway stored. The home field set by start is
 * shared by report and sell, so every test calls start first. Lists, pickers and alerts fill only
 * after later work on the looper, so the helpers poll with runUntil before they touch them.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.ActivityReports;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.AlertDialogFragment;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayInfo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import gateway.Gateway;
import gateway.GatewayState.Xact;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Reports from the drawer of the home screen (080880:9123), against sales that the app's own
 * transaction code made first: the current batch with a void, the activity report with returns.
 */
public class ReportsTest extends AppTestBase {

	/**
	 * The home screen that start opens, from which reports are opened and sales are processed.
	 */
	private PayInfo home;

	@Test
	public void currentBatchVoidsASaleOnce() {
		start();
		Xact card = sellByCard("25.00", "Jill", "Merchant");
		ActivityReports reports = report(R.string.currentbatch_type_label);
		ListView list = (ListView) reports.findViewById(R.id.activityreports_cbpage_listview);
		runUntil(() -> list.getCount() == 1);
		// Counting queries first proves that refresh sends a new query and still shows one row,
		// not a duplicate.
		int queries = received("query").size();
		reports.findViewById(R.id.activityreports_refresh_image_button).performClick();
		runUntil(() -> received("query").size() == queries + 1 && list.getCount() == 1);

		actOn(list, 0);
		alert(reports).alert_dialog_frag_edittext.setText("jill@example.com");
		confirm(reports);
		// After the void the list holds two rows, the sale and the void.
		runUntil(() -> "Transaction Voided".equals(ShadowToast.getTextOfLatestToast()) && list.getCount() == 2);
		List<String[]> voidPost = last("transact");
		assertEquals("Void", Gateway.param(voidPost, "TranType"));
		assertEquals(card.sXactID, Gateway.param(voidPost, "TransID"));
		assertEquals("25.00", Gateway.param(voidPost, "Amount"));
		assertEquals("jill@example.com", Gateway.param(voidPost, "EMail"));
		assertTrue(card.bVoided);
		// Row 0 is the void itself, shown with the voided logo and a red amount.
		View voided = row(list, 0);
		assertEquals(R.drawable.voided, logo(voided));
		assertEquals("25.00 VI1111 VOIDED Jill Merchant", summary(voided));
		assertEquals(reports.getResources().getColor(R.color.red),
				((TextView) voided.findViewById(R.id.list_item_amount_textview)).getCurrentTextColor());

		// Cleared so the wait below sees only the toast from the second attempt.
		ShadowToast.reset();
		// Position 1 is the sale already voided. The gateway refuses it, and the list and the
		// gateway's store stay at two.
		actOn(list, 1);
		confirm(reports);
		runUntil(() -> ShadowToast.getTextOfLatestToast() != null && list.getCount() == 2);
		// the message is the reply's second field as received, quotes and all
		assertEquals("ALREADY VOIDED", ShadowToast.getTextOfLatestToast());
		assertEquals("the sale and one void", 2, Gateway.state().transactions.size());
	}

	@Test
	public void activityReportPagesAndReturnsACardAndACashSale() {
		start();
		Xact card = sellByCard("25.00", "Jill", "Merchant");
		// Ten cash sales after the card sale make eleven. The first page shows ten, so the oldest,
		// the card sale, appears only on page 2.
		for (int i = 1; i <= 10; i++) {
			sellByCash(i + ".00", "20.00");
		}
		ActivityReports reports = report(R.string.activity_reports);
		String today = pick(reports, R.id.activityreports_startdate_browse_de_button, 0);
		pick(reports, R.id.activityreports_enddate_browse_de_button, 0);
		ListView list = submit(reports);
		runUntil(() -> list.isShown() && list.getCount() == 10);
		assertEquals(today + " - " + today, ((TextView) reports.findViewById(R.id.activityreports_header_textview)).getText());
		// The label is MM/dd/yyyy, and these substrings rearrange it as yyyyMMdd: year from index
		// 6, month from 0 to 2, day from 3 to 5.
		String stamp = today.substring(6) + today.substring(0, 2) + today.substring(3, 5);
		assertEquals(stamp, Gateway.param(last("query"), "StartStamp"));
		assertEquals(stamp, Gateway.param(last("query"), "EndStamp"));

		// Scrolling to the last row of page one makes the list ask for page 2. frames waits until
		// the eleventh row is there.
		list.smoothScrollToPosition(9);
		frames(reports, () -> list.getCount() == 11);
		assertEquals("2", Gateway.param(last("query"), "Page"));
		View row = row(list, 10);
		assertEquals(R.drawable.visa, logo(row));
		assertEquals("Sale", text(row, R.id.list_item_time_or_trantype_textview));
		assertEquals("25.00 1111 APPROVED " + card.sAuthCode + " Jill Merchant", summary(row));

		// Row 10 is the card sale. After its return the list is back to ten rows.
		actOn(list, 10);
		confirm(reports);
		runUntil(() -> "Transaction Returned".equals(ShadowToast.getTextOfLatestToast()) && list.getCount() == 10);
		List<String[]> cardReturn = last("transact");
		assertEquals("Return", Gateway.param(cardReturn, "TranType"));
		assertEquals(card.sXactID, Gateway.param(cardReturn, "TransID"));
		assertEquals(new BigDecimal("25.00"), card.returned);

		ShadowToast.reset();
		// Row 0 is the last cash sale, 10.00 tendered with 20.00. Its return posts CashReturn with
		// both amount and cash tendered at 10.00.
		actOn(list, 0);
		confirm(reports);
		runUntil(() -> "Transaction Returned".equals(ShadowToast.getTextOfLatestToast()) && list.getCount() == 10
				&& text(row(list, 0), R.id.list_item_time_or_trantype_textview).equals("Cash Return"));
		List<String[]> cashReturn = last("transact");
		assertEquals("CashReturn", Gateway.param(cashReturn, "TranType"));
		assertEquals("Cash", Gateway.param(cashReturn, "PaymentType"));
		assertEquals("10.00", Gateway.param(cashReturn, "Amount"));
		assertEquals("10.00", Gateway.param(cashReturn, "CashTendered"));
		assertEquals("Return", text(row(list, 1), R.id.list_item_time_or_trantype_textview));
	}

	@Test
	public void reportsShowWhatWasSold() throws Exception {
		start();
		Xact card = sellByCard("25.00", "Jill", "Merchant");
		Xact cash = sellByCash("10.00", "20.00");
		ActivityReports reports = report(R.string.currentbatch_type_label);
		ListView list = (ListView) reports.findViewById(R.id.activityreports_cbpage_listview);
		runUntil(() -> list.getCount() == 2);
		// Newest first: row 1 is the card sale, shown as AUTH in the current batch where the
		// activity report shows APPROVED.
		View row = row(list, 1);
		assertEquals(R.drawable.visa, logo(row));
		assertEquals(card.sDate.split(" ")[0], text(row, R.id.list_item_date_textview));
		assertEquals(time(card), text(row, R.id.list_item_time_or_trantype_textview));
		assertEquals("25.00 1111 AUTH " + card.sAuthCode + " Jill Merchant", summary(row));
		assertEquals("Void", text(row, R.id.list_item_action_button));
		row = row(list, 0);
		assertEquals(R.drawable.cash, logo(row));
		assertEquals(time(cash), text(row, R.id.list_item_time_or_trantype_textview));
		// 10.00 paid with 20.00 gives 10.00 change. A cash row has no last four and no customer,
		// so those fields are empty around the spaces.
		assertEquals("10.00  CHANGE 10.00  ", summary(row));
		assertEquals(View.GONE, row.findViewById(R.id.list_item_action_button).getVisibility());
	}

	@Test
	public void withoutTransactionsTheReportsSaySo() {
		start();
		ActivityReports batch = report(R.string.currentbatch_type_label);
		runUntil(() -> alert(batch) != null);
		assertEquals(batch.getString(R.string.current_batch_no_transactions), message(alert(batch)));

		// This sale is made today, but the range picked below runs from 30 days ago to yesterday,
		// so the report still finds nothing.
		sellByCash("5.00", "5.00");
		ActivityReports reports = report(R.string.activity_reports);
		pick(reports, R.id.activityreports_startdate_browse_de_button, -30);
		pick(reports, R.id.activityreports_enddate_browse_de_button, -1);
		submit(reports);
		runUntil(() -> alert(reports) != null);
		assertEquals(reports.getString(R.string.activity_reports_no_transactions), message(alert(reports)));
		confirm(reports);
		// Confirming the alert brings back the date form with its submit button.
		runUntil(() -> reports.findViewById(R.id.activityreports_submit_de_button) != null);
	}

	@Test
	public void dateRangeIsAtMost92DaysAndNotInTheFuture() {
		start();
		ActivityReports reports = report(R.string.activity_reports);
		reports.findViewById(R.id.activityreports_enddate_browse_de_button).performClick();
		runUntil(() -> picker(reports) != null);
		long latest = ((DatePickerDialog) picker(reports).getDialog()).getDatePicker().getMaxDate();
		// The picker's maximum date is now, checked to within the last minute.
		assertTrue("no date after today can be picked", latest <= System.currentTimeMillis() && latest > System.currentTimeMillis() - 60000);
		picker(reports).dismiss();
		pick(reports, R.id.activityreports_enddate_browse_de_button, 0);
		// Start 100 days before an end of today passes the 92-day limit.
		pick(reports, R.id.activityreports_startdate_browse_de_button, -100);
		int queries = received("query").size();
		reports.findViewById(R.id.activityreports_submit_de_button).performClick();
		assertEquals("Start and end dates cannot be greater than 92 days apart.", ShadowToast.getTextOfLatestToast());
		// An end 101 days back puts it one day before the start, so only the order check fails.
		pick(reports, R.id.activityreports_enddate_browse_de_button, -101);
		reports.findViewById(R.id.activityreports_submit_de_button).performClick();
		assertEquals("Start date cant be after end date.", ShadowToast.getTextOfLatestToast());
		// Neither rejected range sent a query.
		assertEquals(queries, received("query").size());
	}

	@Test
	public void datesStayInDigitsOnADeviceInArabic() {
		start();
		// Dates must still show ASCII digits in the US format, for both the label and the query
		// stamp.
		Locale.setDefault(Locale.forLanguageTag("ar"));
		ActivityReports reports = report(R.string.activity_reports);
		String today = pick(reports, R.id.activityreports_startdate_browse_de_button, 0);
		pick(reports, R.id.activityreports_enddate_browse_de_button, 0);
		submit(reports);
		runUntil(() -> alert(reports) != null);
		assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()), today);
		assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), Gateway.param(last("query"), "StartStamp"));
	}

	// ---- helpers

	private void start() {
		home = openOn("080880:9123", PayInfo.class);
	}

	/** Opens the report of that drawer entry. */
	private ActivityReports report(int label) {
		return open(fromDrawer(home, home.getString(label)));
	}

	/** Taps a date button, sets the picker to today plus days and presses its OK; returns the label the button shows. */
	private static String pick(ActivityReports reports, int button, int days) {
		TextView view = (TextView) reports.findViewById(button);
		view.performClick();
		runUntil(() -> picker(reports) != null);
		// Today plus days, e.g. -30 for a month back. Calendar.MONTH is zero-based, as updateDate
		// expects.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		DatePickerDialog dialog = (DatePickerDialog) picker(reports).getDialog();
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for the picker to close keeps the next pick or submit from finding the old
		// dialog.
		runUntil(() -> picker(reports) == null);
		return view.getText().toString();
	}

	/** Presses the submit button of the date range and returns the list of the screen it shows. */
	private static ListView submit(ActivityReports reports) {
		reports.findViewById(R.id.activityreports_submit_de_button).performClick();
		// The list exists only once submit has shown the results page.
		runUntil(() -> reports.findViewById(R.id.activityreports_arpage_listview) != null);
		return (ListView) reports.findViewById(R.id.activityreports_arpage_listview);
	}

	private static DialogFragment picker(ActivityReports reports) {
		DialogFragment f = (DialogFragment) reports.getFragmentManager().findFragmentByTag(ActivityReports.ACTIVITYREPORTS_STARTDATE_PICKER_FRAGMENT_TAG);
		// Whichever of the start or end picker is present. It is returned only while its dialog is
		// showing, so callers can wait for it to open and to close.
		f = f != null ? f : (DialogFragment) reports.getFragmentManager().findFragmentByTag(ActivityReports.ACTIVITYREPORTS_ENDDATE_PICKER_FRAGMENT_TAG);
		return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
	}

	private static AlertDialogFragment alert(Activity activity) {
		AlertDialogFragment f = (AlertDialogFragment) activity.getFragmentManager().findFragmentByTag(AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
		// null unless the alert's dialog is showing, as with picker.
		return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
	}

	private static String message(AlertDialogFragment alert) {
		return ((TextView) alert.getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Taps the action button (Void or Return) of a row and waits for the email alert. */
	private static void actOn(ListView list, int position) {
		// setSelection scrolls the row into view. A ListView has children only for visible rows,
		// so the child index is the position minus the first visible position: position 10 with
		// row 3 first visible is child 7.
		list.setSelection(position);
		runUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.list_item_action_button).performClick();
		// The list's context is the reports activity, where the alert is looked up.
		runUntil(() -> alert((Activity) list.getContext()) != null);
	}

	/** Presses the positive button (Process, OK) of the alert. */
	private static void confirm(Activity activity) {
		((AlertDialog) alert(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static View row(ListView list, int position) {
		// A fresh view from the adapter with no view to reuse, so rows off screen can be read as
		// well.
		return list.getAdapter().getView(position, null, list);
	}

	/** amount, last four, response and customer of a row */
	private static String summary(View row) {
		return text(row, R.id.list_item_amount_textview) + " " + text(row, R.id.list_item_last4_textview) + " "
				+ text(row, R.id.list_item_response_textview) + " " + text(row, R.id.list_item_customer_textview);
	}

	private static int logo(View row) {
		// The resource id the drawable was made from, comparable to R.drawable values.
		return shadowOf(((ImageView) row.findViewById(R.id.list_item_cardtype_image)).getDrawable()).getCreatedFromResId();
	}

	/** The gateway's date of a sale as h:mm AM */
	private static String time(Xact x) throws Exception {
		SimpleDateFormat stored = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
		// Drops the seconds and the hour's leading zero: 09:05:30 PM becomes 9:05 PM.
		return new SimpleDateFormat("h:mm a", Locale.US).format(stored.parse(x.sDate));
	}

	/** A keyed Visa sale, as PayDetail and SigCap run it; returns what the gateway stored. */
	private Xact sellByCard(String amount, String first, String last) {
		Transaction t = Transaction.getTransaction();
		// Clears what an earlier sale left in the transaction before this one is filled in.
		t.reset();
		t.PayType.set(0);
		t.Amount = new BigDecimal(amount);
		t.CardData.SetPan("4111111111111111");
		// December of two years ahead, as a two-digit year, so the card is unexpired.
		t.CardData.SetExpire("12", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 + 2));
		t.FirstName = first;
		t.LastName = last;
		return sell(t);
	}

	/** A cash sale, as PayDetail runs it. */
	private Xact sellByCash(String amount, String tender) {
		Transaction t = Transaction.getTransaction();
		t.reset();
		t.PayType.set(1);
		t.Amount = new BigDecimal(amount);
		t.Tender = new BigDecimal(tender);
		return sell(t);
	}

	/** Posted by the app's own ProcessTransaction from the home screen; approved. */
	private Xact sell(Transaction t) {
		process(home);
		// The full response is the failure message, so a decline shows the gateway's reply.
		assertTrue(t.FullResponse, t.isApproved());
		// Looked up by XactID before reset clears it. The reset then leaves the next sale empty.
		Xact x = Gateway.state().xact(t.XactID);
		t.reset();
		return x;
	}
}

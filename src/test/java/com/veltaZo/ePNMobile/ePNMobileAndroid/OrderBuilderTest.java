/*
 * Drives InventoryActivity end to end under Robolectric against the in-process Gateway. It covers
 * paging and search of the inventory list, barcode results, the order builder's edit and discount
 * dialogs, clearing and cancelling, and a cash payment whose items and stock are checked at the
 * gateway. Each test first seeds the "080880" account through openHome. It then works the screens
 * through the AppTestBase helpers and waits with runUntil for asynchronous loads. The static
 * Transaction and the gateway state are read directly to check what the app built and sent.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryActivity;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayDetail;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Results;

import gateway.Gateway;
import gateway.GatewayState.Item;
import gateway.GatewayState.Xact;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A sale built from the inventory in InventoryActivity (the order builder), paid in cash. */
public class OrderBuilderTest extends AppTestBase {

	@Test
	public void orderBuiltFromInventoryIsPaidInCash() {
		// Twelve extra items plus the account's four make 16, so only the first page of 15 is
		// listed when openHome returns.
		InventoryActivity home = openHome(12);
		ListView list = home.findViewById(R.id.select_inventory_listview);
		assertEquals("Coffee", row(list, 0));
		assertEquals("1", Gateway.param(last("inventory"), "Page"));
		// scrolled to the end: page 2 is appended
		list.layout(0, 0, 480, 5000);
		((AbsListView.OnScrollListener) home.getFragmentManager().findFragmentByTag("inventory_fragment_tag")).onScrollStateChanged(list, 0);
		// The list must be laid out with a height before the scroll listener can find its last
		// row. State 0 is the idle scroll state, which makes the fragment ask for page 2; the one
		// remaining item gives 15 + 1 = 16 rows.
		runUntil(() -> list.getAdapter().getCount() == 16);
		assertEquals("2", Gateway.param(last("inventory"), "Page"));
		// search, then the found item picked twice
		type(home, R.id.inventory_search, "muf");
		home.findViewById(R.id.inventory_searchbtn).performClick();
		// A search replaces the paged list with the matches alone, here one row.
		runUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Muffin", row(list, 0));
		assertEquals("muf", Gateway.param(last("inventory"), "Filter"));
		shadowOf(list).performItemClick(0);
		// A second click on the same row raises that item's quantity instead of adding a row, so
		// the banner shows 2 and the order still holds one entry.
		shadowOf(list).performItemClick(0);
		assertEquals("2", text(home, R.id.banner_items_qty_value));
		// a barcode from the scanner app
		scan(home, "036000291452");
		// The scan is looked up asynchronously; two entries means the Muffin line and the T-Shirt
		// line.
		runUntil(() -> Transaction.getTransaction().allSelectedItems.size() == 2);
		assertEquals("T-Shirt added", ShadowToast.getTextOfLatestToast());
		// This banner field shows the running order total, not a merchant name.
		assertEquals("19.50", text(home, R.id.banner_merchantname_textview));
		// the order builder: one more T-Shirt in its edit dialog
		click(home, R.id.banner_items_holder);
		ListView order = home.findViewById(R.id.order_builder_listview);
		assertEquals(2, rows(order));
		// the Items header row selects nothing
		shadowOf(order).performItemClick(0);
		shadowOf(order).performItemClick(2);
		// Runs pending main-looper work so the edit dialog fragment is attached before it is
		// looked up.
		idle();
		View edit = dialog(home, "edit_inventory_dialog_fragment");
		assertEquals("T-Shirt", text(edit, R.id.edit_product_name));
		edit.findViewById(R.id.edit_plus_qty_btn).performClick();
		// A line total of 27.00 for two T-Shirts puts one at 13.50.
		assertEquals("27.00", text(edit, R.id.edit_final_total_label));
		click(edit, R.id.edit_done_btn);
		// The banner rises by that one T-Shirt: 19.50 + 13.50 = 33.00.
		assertEquals("33.00", text(home, R.id.banner_merchantname_textview));
		// a non-inventory item, taxed at the terminal's rate
		click(home, R.id.order_builder_left_add_btn);
		edit = dialog(home, "edit_inventory_dialog_fragment");
		type(edit, R.id.edit_product_name, "Gift card");
		// The price is typed as cents, so "500" is 5.00.
		type(edit, R.id.edit_price_field, "500");
		click(edit, R.id.edit_done_btn);
		assertEquals(3, rows(order));
		// The gift card adds 5.41 with tax, giving 33.00 + 5.41 = 38.41; PaymentTest shows the
		// same 5.41 for 5.00 keyed.
		assertEquals("38.41", text(home, R.id.banner_merchantname_textview));
		// 10% off the whole order
		click(home, R.id.banner_discount_btn);
		View discount = dialog(home, "discount_dialog_fragment_tag");
		type(discount, R.id.discount_amount_field, "1000");
		click(discount, R.id.discount_apply_btn);
		assertEquals("4.15", text(home, R.id.banner_discount_btn));
		// The discount button shows the amount taken off: 38.41 - 4.15 = 34.26.
		assertEquals("34.26", text(home, R.id.banner_merchantname_textview));
		// Total, then cash
		home.findViewById(R.id.order_builder_left_continue_btn).performClick();
		Activity pay = open(next(home));
		assertEquals(PayDetail.class, pay.getClass());
		click(pay, R.id.paydetail_cash_tender_value_textview_dummy);
		// The keypad writes into the focused field, so the tender field is focused by hand before
		// the keys are pressed.
		shadowOf(pay).setCurrentFocus(pay.findViewById(R.id.paydetail_cash_tender_value_textview));
		for (int key : new int[] {R.id.keypad_4, R.id.keypad_0, R.id.keypad_0, R.id.keypad_0}) {
			pay.findViewById(key).performClick();
		}
		pay.findViewById(R.id.paydetail_next_button).performClick();
		// The sale is posted in the background; the test waits until the Results screen has been
		// started.
		runUntil(() -> {
			Intent started = next(pay);
			return started != null && started.getComponent() != null
					&& Results.class.getName().equals(started.getComponent().getClassName());
		});
		Xact sale = Gateway.state().transactions.get(0);
		assertEquals("Y", sale.sRespChar);
		assertEquals("Cash Sale", sale.sTranType);
		// Quantity and ID are collected in send order, so the pairs read two of item 1002, then
		// two of item 1003.
		assertEquals("2,1002,2,1003", String.join(",", values(sale.params, "ItemInvtQty", "ItemInvtID")));
		// The non-inventory line and the order discount both go to the gateway as item
		// descriptions.
		assertEquals("Gift card,Additional Discount", String.join(",", values(sale.params, "ItemDesc")));
		// These are the on-hand counts the gateway holds once the sale has taken the sold
		// quantities from stock.
		assertEquals("38|23", item("1002").get("OH") + "|" + item("1003").get("OH"));
	}

	@Test
	public void emptyOrderIsRefusedAndOrdersAreClearedOrCancelled() {
		InventoryActivity home = openHome(0);
		ListView list = home.findViewById(R.id.select_inventory_listview);
		// Total is pressed with an empty order; the toast refuses it and no screen is started.
		home.findViewById(R.id.orderbuilder_totalns_button).performClick();
		assertEquals("Transaction Amount must be greater than 0", ShadowToast.getTextOfLatestToast());
		assertNull(next(home));
		// clear all before the order builder was ever shown, answered Yes
		click(home, R.id.orderbuilder_clear_all_button);
		// Clearing works even before the order builder has been shown.
		assertEquals("Remove all items from this order?", answer("Yes"));
		// clear all of an item with 10% off the order, answered Yes: the order and its discount are gone
		shadowOf(list).performItemClick(0);
		// The one-item total is kept so that after the clear it can show the discount did not
		// survive.
		String oneItem = text(home, R.id.banner_merchantname_textview);
		click(home, R.id.banner_discount_btn);
		View discount = dialog(home, "discount_dialog_fragment_tag");
		type(discount, R.id.discount_amount_field, "1000");
		click(discount, R.id.discount_apply_btn);
		click(home, R.id.banner_items_holder);
		click(home, R.id.order_builder_left_back_btn);
		click(home, R.id.orderbuilder_clear_all_button);
		assertEquals("Remove all items from this order?", answer("Yes"));
		assertEquals(0, Transaction.getTransaction().allSelectedItems.size());
		assertEquals("0.00", text(home, R.id.banner_merchantname_textview));
		click(home, R.id.banner_items_holder);
		// The order builder's list is empty once the clear has run.
		assertEquals(0, rows(home.findViewById(R.id.order_builder_listview)));
		click(home, R.id.order_builder_left_back_btn);
		// cancel, answered Yes: the order is reset and home reopens
		runUntil(() -> ((ListView) home.findViewById(R.id.select_inventory_listview)).getAdapter().getCount() == 4);
		shadowOf((ListView) home.findViewById(R.id.select_inventory_listview)).performItemClick(0);
		// Re-adding the same item gives the original undiscounted total, so the 10% was removed
		// with the order.
		assertEquals(oneItem, text(home, R.id.banner_merchantname_textview));
		click(home, R.id.orderbuilder_cancel_button);
		assertEquals("Cancel this transaction?", answer("Yes"));
		assertEquals(0, Transaction.getTransaction().allSelectedItems.size());
		// Cancel resets the order and starts InventoryActivity again as the new home.
		assertEquals(InventoryActivity.class.getName(), next(home).getComponent().getClassName());
	}

	@Test
	public void unknownBarcodeAndEmptySearchAreAlerted() {
		InventoryActivity home = openHome(0);
		// This code matches no item, so the lookup ends in an alert and nothing is added.
		scan(home, "999999999999");
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No item has this barcode.", answer("OK"));
		type(home, R.id.inventory_search, "nothing like this");
		home.findViewById(R.id.inventory_searchbtn).performClick();
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No items found.", answer("OK"));
		assertEquals(0, Transaction.getTransaction().allSelectedItems.size());
		// no scanner app on the device: said so
		shadowOf(home.getApplication()).checkActivities(true);
		home.findViewById(R.id.orderbuilder_barcode_button).performClick();
		assertEquals("No barcode scanner app is installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingWhileTheInventoryAndABarcodeLoad() {
		// Robolectric's paused AsyncTask executor is replaced so that no background task runs
		// until the list is played back. The inventory load and the barcode lookup are therefore
		// still pending when the screen is destroyed.
		configure("080880:9200");
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<InventoryActivity> screen = Robolectric.buildActivity(InventoryActivity.class).setup();
		scan(screen.get(), "036000291452");
		screen.pause().stop().destroy();
		// The held tasks run only after destroy. Both still reach the gateway as two inventory
		// requests, yet nothing is added to the order.
		held.forEach(Runnable::run);
		idle();
		assertEquals(2, received("inventory").size());
		assertEquals(0, Transaction.getTransaction().allSelectedItems.size());
	}

	/** The inventory home of the inventory terminal, with n more items in stock, once its first page is listed. */
	private static InventoryActivity openHome(int more) {
		// Items are added to the account before the screen opens, so its first inventory request
		// already sees them.
		configure("080880:9200");
		List<Item> items = Gateway.state().accounts.get("080880").items;
		for (int i = 1; i <= more; i++) {
			Item item = new Item();
			// IDs "91", "92", … with every known field blanked first; each sticker is untaxed at
			// 1.00 with 10 on hand.
			item.sID = "9" + i;
			for (String f : Item.FIELDS) {
				item.fields.put(f, "");
			}
			item.fields.put("Item", "S" + (100 + i));
			item.fields.put("Name", "Sticker " + i);
			item.fields.put("Price", "1.00");
			item.fields.put("OH", "10");
			item.fields.put("Taxable", "N");
			item.fields.put("Status", "Yes");
			items.add(item);
		}
		InventoryActivity home = open(InventoryActivity.class);
		ListView list = home.findViewById(R.id.select_inventory_listview);
		// The first page holds at most 15 rows: with more = 12 that is min(15, 16) = 15, with 0 it
		// is 4.
		runUntil(() -> list.getAdapter().getCount() == Math.min(15, 4 + more));
		return home;
	}

	/** The Scan button, with the camera allowed; the scanner app answers with the code. */
	private static void scan(Activity home, String code) {
		// With the camera granted the button goes straight to the scanner intent instead of asking
		// for permission.
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		home.findViewById(R.id.orderbuilder_barcode_button).performClick();
		Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The result is delivered as the scanner's answer, with the code in the SCAN_RESULT extra.
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	/** Answers the alert shown with the button of that label; returns its message. */
	private static String answer(String label) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(alert).getMessage());
		// Only the positive and negative buttons are checked, and a button is pressed only when
		// its label matches exactly.
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			if (alert.getButton(button) != null && label.equals(alert.getButton(button).getText().toString())) {
				alert.getButton(button).performClick();
			}
		}
		idle();
		// The shadow's latest dialog is reset so that a later getLatestAlertDialog cannot return
		// this alert again.
		ShadowAlertDialog.reset();
		return message;
	}

	/** The values of these params, in the order sent. */
	private static List<String> values(List<String[]> params, String... names) {
		List<String> out = new java.util.ArrayList<String>();
		for (String[] p : params) {
			// A param is kept when its name is any of those asked for. Mixed names therefore come
			// back interleaved, as in "2,1002,2,1003".
			if (java.util.Arrays.asList(names).contains(p[0])) {
				out.add(p[1]);
			}
		}
		return out;
	}

	/** The item rows of the order builder (below its header row). */
	private static int rows(ListView order) {
		// Header views count toward the adapter's size, so they are subtracted to leave only item
		// rows.
		return order.getAdapter().getCount() - order.getHeaderViewsCount();
	}

	private static String row(ListView list, int position) {
		// Builds the row's view straight from the adapter, so it works even for rows not on
		// screen.
		return text(list.getAdapter().getView(position, null, list), R.id.item_name_lbl);
	}
}

/*
 * Robolectric tests that build a sale on the keypad home screen (PayInfo) of terminal 080880:9123,
 * whose configured tax is 8.25%. Amounts are keyed in cents and added as items; a saved
 * description, a tax override, item edits and discounts change the totals shown in the banner.
 * Each sale is then paid, mostly in cash through payCash, and items() reads the gateway's request
 * back as "description price tax" strings. The static helpers row, payCash and items are
 * package-visible.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gateway.Gateway;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A sale built on the keypad home screen (PayInfo), then paid in cash so the gateway shows what was built. */
public class KeypadSaleTest extends AppTestBase {

	@Before
	public void startFresh() {
		// Each test starts from fresh screens, so nothing from the last test's screens is left
		// over.
		PaymentTest.freshScreens();
	}

	@Test
	public void itemsWithTheConfiguredTaxAnOverrideAndASavedDescription() {
		PayInfo home = openOn("080880:9123", PayInfo.class);
		assertEquals("Tax: 8.250%", text(home, R.id.payinfo_tax_percent_button));
		// "1000" is 10.00; 8.25% of it is 0.825, shown as 0.82 here while the banner total is
		// 10.83 and the gateway gets item tax 0.83.
		keys(home, R.id.payinfo_amount_value_textview, "1000");
		assertEquals("10.00 0.82", text(home, R.id.payinfo_amount_value_textview) + " " + text(home, R.id.payinfo_tax_value_textview));
		tap(home, R.id.keypad_add_or_clear);
		assertEquals("1 10.83", text(home, R.id.banner_items_qty_value) + " " + text(home, R.id.banner_merchantname_textview));

		// a saved description: add one, then pick it
		tap(home, R.id.payinfo_showdesclist_imagebutton);
		View list = dialog(home, "Desclist_Fragment_Tag");
		tap(list, R.id.desclist_addnew_button);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		type(add.getWindow().getDecorView(), R.id.alert_dialog_edittext, "Gift wrap");
		press(add, DialogInterface.BUTTON_POSITIVE);
		ListView descriptions = (ListView) list.findViewById(R.id.desclist_listview);
		assertEquals(1, descriptions.getCount());
		// Picking the saved description fills the description field and closes the list.
		descriptions.performItemClick(descriptions.getChildAt(0), 0, 0);
		idle();
		assertEquals("Gift wrap", text(home, R.id.payinfo_description_value_edittext));
		assertTrue(home.getFragmentManager().findFragmentByTag("Desclist_Fragment_Tag") == null);
		keys(home, R.id.payinfo_amount_value_textview, "500");
		tap(home, R.id.keypad_add_or_clear);

		// the tax override: a percent, then an amount
		tap(home, R.id.payinfo_edit_tax_imagebutton);
		View tax = dialog(home, "TaxPerc_Fragment_Tag");
		assertEquals("8.25", text(tax, R.id.taxperc_tax_value));
		// "500" keyed as a percent is 5.00%, so the next 4.00 item is taxed 0.20.
		type(tax, R.id.taxperc_tax_value, "500");
		tap(tax, R.id.taxperc_add_button);
		assertEquals("Tax: 5.00%", text(home, R.id.payinfo_tax_percent_button));
		keys(home, R.id.payinfo_amount_value_textview, "400");
		assertEquals("0.20", text(home, R.id.payinfo_tax_value_textview));
		tap(home, R.id.keypad_add_or_clear);
		tap(home, R.id.payinfo_edit_tax_imagebutton);
		tax = dialog(home, "TaxPerc_Fragment_Tag");
		// The sign switches the override to an amount, so "100" is a flat 1.00 tax on the 2.00
		// item.
		tap(tax, R.id.taxperc_type_sign);
		type(tax, R.id.taxperc_tax_value, "100");
		tap(tax, R.id.taxperc_add_button);
		keys(home, R.id.payinfo_amount_value_textview, "200");
		assertEquals("1.00", text(home, R.id.payinfo_tax_value_textview));
		// Done adds the amount still on the keypad
		tap(home, R.id.keypad_done_or_backspace);
		assertEquals("4 23.44", text(home, R.id.banner_items_qty_value) + " " + text(home, R.id.banner_merchantname_textview));

		List<String[]> sale = payCash(open(next(home)), "5000");
		assertEquals("23.44 2.44", Gateway.param(sale, "Amount") + " " + Gateway.param(sale, "Tax"));
		assertEquals("[Non-inventory item 10.00 0.83, Gift wrap 5.00 0.41, Non-inventory item 4.00 0.20, Non-inventory item 2.00 1.00]",
				items(sale).toString());
	}

	@Test
	public void itemListEditAndDiscounts() {
		PayInfo home = openOn("080880:9123", PayInfo.class);
		keys(home, R.id.payinfo_amount_value_textview, "1000");
		tap(home, R.id.keypad_add_or_clear);
		keys(home, R.id.payinfo_amount_value_textview, "500");
		tap(home, R.id.keypad_add_or_clear);
		// 10.83 + 5.41 for the 10.00 and 5.00 items.
		assertEquals("16.24", text(home, R.id.banner_merchantname_textview));

		// the item list; tap an item to edit it
		tap(home, R.id.banner_items_holder);
		ListView list = (ListView) home.findViewById(R.id.payinfo_productlist_listview);
		assertEquals("Non-inventory item 10.83", row(list, 1));
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		View edit = dialog(home, "edit_manaulentry_fragment");
		assertEquals("10.00", text(edit, R.id.edit_manual_cost_value));
		type(edit, R.id.edit_manual_product_name, "Gift box");
		// The edited item costs 12.00 with tax 0.99, so its row reads 12.99 and the total becomes
		// 12.99 + 5.41 = 18.40.
		type(edit, R.id.edit_manual_cost_value, "1200");
		tap(edit, R.id.edit_manual_continue_button);
		assertEquals("Gift box 12.99", row(list, 1));
		assertEquals("18.40", text(home, R.id.banner_merchantname_textview));

		// a discount on the total: 10 percent, then $2.00
		tap(home, R.id.banner_discount_btn);
		View discount = dialog(home, "discount_dialog_fragment_tag");
		// 10 percent of the 17.00 before tax is 1.70, taking 18.40 to 16.70.
		type(discount, R.id.discount_amount_field, "1000");
		tap(discount, R.id.discount_apply_btn);
		assertEquals("1.70 16.70", text(home, R.id.banner_discount_btn) + " " + text(home, R.id.banner_merchantname_textview));
		// closed with Back, the dialog opens again
		tap(home, R.id.banner_discount_btn);
		((DialogFragment) home.getFragmentManager().findFragmentByTag("discount_dialog_fragment_tag")).getDialog().cancel();
		// After the dialog is cancelled with Back, the discount button must still open it again.
		idle();
		tap(home, R.id.banner_discount_btn);
		discount = dialog(home, "discount_dialog_fragment_tag");
		// Tapping the type label switches to a dollar amount: 2.00 replaces the 10 percent, so
		// 18.40 - 2.00 = 16.40.
		tap(discount, R.id.discount_type_label);
		type(discount, R.id.discount_amount_field, "200");
		tap(discount, R.id.discount_apply_btn);
		assertEquals("2.00 16.40", text(home, R.id.banner_discount_btn) + " " + text(home, R.id.banner_merchantname_textview));

		tap(home, R.id.payinfo_left_continue_btn);
		List<String[]> sale = payCash(open(next(home)), "2000");
		assertEquals("16.40", Gateway.param(sale, "Amount"));
		// The discount is sent as an item of its own with no tax, so its string has only two
		// words.
		assertEquals("[Gift box 12.00 0.99, Non-inventory item 5.00 0.41, Additional Discount -2.00]", items(sale).toString());
	}

	/** "description subtotal" of a row of the item list. */
	static String row(ListView list, int position) {
		View row = list.getChildAt(position);
		return text(row, R.id.ordered_item_desc_textview) + " " + text(row, R.id.ordered_item_subtotal_value_textview);
	}

	@Test
	public void feesFromTheConfiguration() {
		// Set on the gateway before the screen opens, so the fees come with the configuration the
		// app loads.
		Map<String, String> config = Gateway.state().terminals.get("080880:9123").config;
		config.put("ConvenienceFee", "3");
		config.put("ConvenienceFeeType", "Percent");
		config.put("ServiceFee", "1.50");
		config.put("ServiceFeeType", "Flat");
		config.put("ServiceFeeAccount", "080881");
		PayInfo home = openOn("080880:9123", PayInfo.class);
		keys(home, R.id.payinfo_amount_value_textview, "1000");
		tap(home, R.id.keypad_add_or_clear);
		// 10.83 + 3% of it + 1.50
		assertEquals("12.66", text(home, R.id.banner_merchantname_textview));
		tap(home, R.id.banner_items_holder);
		// The fee list is only visible when fees apply; its rows 1 and 2 hold the two fees.
		ListView fees = (ListView) home.findViewById(R.id.payinfo_fee_listview);
		assertEquals(View.VISIBLE, fees.getVisibility());
		assertEquals("Convenience Fee $0.32", text(fees.getChildAt(1), R.id.fee_list_item_title_textview) + " "
				+ text(fees.getChildAt(1), R.id.fee_list_item_value_textview));
		assertEquals("Service Fee $1.50", text(fees.getChildAt(2), R.id.fee_list_item_title_textview) + " "
				+ text(fees.getChildAt(2), R.id.fee_list_item_value_textview));
		tap(home, R.id.payinfo_left_back_btn);
		tap(home, R.id.keypad_done_or_backspace);
		// The card payment is keyed, signed and submitted with PaymentTest's helpers, then Done is
		// pressed on the results.
		tap(PaymentTest.signAndSubmit(PaymentTest.keyedCardToSigCap(open(next(home))).get()), R.id.process_btn_done);
		next(home);
		List<String[]> card = received("transact").get(0);
		// The service fee goes as one comma-separated value: the fee account, the amount and a
		// descriptor.
		assertEquals("12.66 0.32 080881,1.50,ServiceFeeDescriptor", Gateway.param(card, "Amount") + " "
				+ Gateway.param(card, "Convenience") + " " + Gateway.param(card, "ServiceFee"));

		// cash carries no fees
		Activity detail = PaymentTest.payDetail("1000");
		assertEquals("12.66", text(detail, R.id.banner_merchantname_textview));
		List<String[]> cash = payCash(detail, "1083");
		// A cash sale of the same 10.00 sends only 10.83; Gateway.param returns null for the fee
		// params, which join as "null".
		assertEquals("10.83 null null", Gateway.param(cash, "Amount") + " " + Gateway.param(cash, "Convenience") + " "
				+ Gateway.param(cash, "ServiceFee"));
	}

	@Test
	public void requireDescriptionRefusesAnItemWithoutOne() {
		Gateway.state().terminals.get("080880:9123").config.put("RequireDescription", "Yes");
		PayInfo home = openOn("080880:9123", PayInfo.class);
		keys(home, R.id.payinfo_amount_value_textview, "500");
		tap(home, R.id.keypad_add_or_clear);
		tap(home, R.id.keypad_done_or_backspace);
		// With RequireDescription Yes, Done on an item with no description adds nothing, opens
		// nothing and marks the field.
		assertEquals("0", text(home, R.id.banner_items_qty_value));
		assertNull(next(home));
		assertEquals(R.drawable.entry_box_red_border,
				shadowOf(home.findViewById(R.id.payinfo_description_value_edittext).getBackground()).getCreatedFromResId());
		type(home, R.id.payinfo_description_value_edittext, "Tip jar");
		tap(home, R.id.keypad_done_or_backspace);
		assertEquals("1", text(home, R.id.banner_items_qty_value));
		List<String[]> sale = payCash(open(next(home)), "1000");
		assertEquals("[Tip jar 5.00 0.41]", items(sale).toString());
	}

	/** Pays the sale in cash on PayDetail and returns what the gateway received. */
	static List<String[]> payCash(Activity detail, String tender) {
		// The dummy view is tapped before the tender is keyed in, in the same order a user takes.
		tap(detail, R.id.paydetail_cash_tender_value_textview_dummy);
		keys(detail, R.id.paydetail_cash_tender_value_textview, tender);
		tap(detail, R.id.paydetail_next_button);
		// Waits for the next screen, so the transact request is recorded before it is read.
		awaitNext(detail);
		return last("transact");
	}

	/** "description price tax" of each item of a sale as the gateway received it. */
	static List<String> items(List<String[]> sale) {
		List<String> items = new ArrayList<String>();
		String cost = null;
		String tax = null;
		// The params come in order with ItemCost and ItemTax before each ItemDesc; tax is cleared
		// after every item so an untaxed item such as a discount prints no tax, while cost is
		// overwritten by the next item's.
		for (String[] p : sale) {
			if (p[0].equals("ItemCost")) {
				cost = p[1];
			} else if (p[0].equals("ItemTax")) {
				tax = p[1];
			} else if (p[0].equals("ItemDesc")) {
				items.add(p[1] + " " + cost + (tax == null ? "" : " " + tax));
				tax = null;
			}
		}
		return items;
	}
}

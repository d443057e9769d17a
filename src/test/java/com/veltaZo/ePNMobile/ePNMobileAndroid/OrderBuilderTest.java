package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryActivity;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryFragment;

import gateway.Gateway;
import gateway.GatewayState.Item;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J13: a sale built from the inventory in InventoryActivity, paid in cash. */
public class OrderBuilderTest extends AppTestBase {

	@Test
	public void orderBuiltFromInventoryIsPaid() {
		configure("080880:9200");
		stock(12);
		InventoryActivity home = Robolectric.buildActivity(InventoryActivity.class).setup().get();
		ListView list = home.findViewById(R.id.select_inventory_listview);
		runUntil(() -> list.getAdapter().getCount() == 15);
		assertEquals("Coffee", text(list, 0, R.id.item_name_lbl));
		// scrolled to the end: page 2 is appended
		list.layout(0, 0, 480, 5000);
		((AbsListView.OnScrollListener) fragment(home, "inventory_fragment_tag")).onScrollStateChanged(list, 0);
		runUntil(() -> list.getAdapter().getCount() == 16);
		assertEquals("2", Gateway.param(last("inventory"), "Page"));
		// search
		((EditText) home.findViewById(R.id.inventory_search)).setText("muf");
		home.findViewById(R.id.inventory_searchbtn).performClick();
		runUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Muffin", text(list, 0, R.id.item_name_lbl));
		assertEquals("muf", Gateway.param(last("inventory"), "Filter"));
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(0);
		assertEquals("2", bannerText(home, R.id.banner_items_qty_value));
		// barcode from the scanner app
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		home.findViewById(R.id.orderbuilder_barcode_button).performClick();
		Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "036000291452"));
		runUntil(() -> Transaction.getTransaction().allSelectedItems.size() == 2);
		assertEquals("T-Shirt added", ShadowToast.getTextOfLatestToast());
		assertEquals("3", bannerText(home, R.id.banner_items_qty_value));
		// the order builder
		home.findViewById(R.id.banner_items_holder).performClick();
		shadowOf(home.getMainLooper()).idle();
		ListView order = home.findViewById(R.id.order_builder_listview);
		assertEquals(3, order.getAdapter().getCount());
		System.err.println("BANNER " + bannerText(home, R.id.banner_merchantname_textview) + " tax " + bannerText(home, R.id.banner_tax_value));
		// edit the T-Shirt row (the list's header row is position 0): one more
		shadowOf(order).performItemClick(2);
		shadowOf(home.getMainLooper()).idle();
		View edit = dialog(home, "edit_inventory_dialog_fragment");
		assertEquals("T-Shirt", ((TextView) edit.findViewById(R.id.edit_product_name)).getText().toString());
		edit.findViewById(R.id.edit_plus_qty_btn).performClick();
		System.err.println("EDIT total " + ((TextView) edit.findViewById(R.id.edit_final_total_label)).getText());
		edit.findViewById(R.id.edit_done_btn).performClick();
		shadowOf(home.getMainLooper()).idle();
		System.err.println("BANNER2 " + bannerText(home, R.id.banner_merchantname_textview) + " qty " + bannerText(home, R.id.banner_items_qty_value));
		// a non-inventory item
		home.findViewById(R.id.order_builder_left_add_btn).performClick();
		shadowOf(home.getMainLooper()).idle();
		edit = dialog(home, "edit_inventory_dialog_fragment");
		((TextView) edit.findViewById(R.id.edit_product_name)).setText("Gift card");
		((TextView) edit.findViewById(R.id.edit_price_field)).setText("500");
		edit.findViewById(R.id.edit_done_btn).performClick();
		shadowOf(home.getMainLooper()).idle();
		System.err.println("BANNER3 " + bannerText(home, R.id.banner_merchantname_textview) + " qty " + bannerText(home, R.id.banner_items_qty_value));
		assertEquals(4, order.getAdapter().getCount());
		// discount on the whole order
		home.findViewById(R.id.banner_discount_btn).performClick();
		shadowOf(home.getMainLooper()).idle();
		View discount = dialog(home, "discount_dialog_fragment_tag");
		System.err.println("DISC type " + ((TextView) discount.findViewById(R.id.discount_type_label)).getText());
		((TextView) discount.findViewById(R.id.discount_amount_field)).setText("100");
		System.err.println("DISC2 " + ((TextView) discount.findViewById(R.id.discount_amount_field)).getText() + " " + discount.findViewById(R.id.discount_apply_btn).hasOnClickListeners() + " shown " + ((DialogFragment) fragment(home, "discount_dialog_fragment_tag")).getDialog().isShowing());
		discount.findViewById(R.id.discount_apply_btn).performClick();
		shadowOf(home.getMainLooper()).idle();
		Transaction tx = Transaction.getTransaction();
		System.err.println("TX " + tx.percentOrAbsolute + " amt " + tx.Amount + " addl " + tx.AddlDiscount + " field " + ((TextView) discount.findViewById(R.id.discount_amount_field)).getText());
		System.err.println("BANNER4 " + bannerText(home, R.id.banner_merchantname_textview) + " disc " + bannerText(home, R.id.banner_discount_btn));
		home.findViewById(R.id.order_builder_left_continue_btn).performClick();
		Intent pay = next(home);
		System.err.println("PAY " + pay);
		Activity payDetail = open(pay);
		payDetail.findViewById(R.id.paydetail_cash_tender_value_textview_dummy).performClick();
		shadowOf(payDetail.getMainLooper()).idle();
		shadowOf(payDetail).setCurrentFocus(payDetail.findViewById(R.id.paydetail_cash_tender_value_textview));
		for (int key : new int[] {R.id.keypad_4, R.id.keypad_0, R.id.keypad_0, R.id.keypad_0}) {
			payDetail.findViewById(key).performClick();
		}
		System.err.println("TENDER " + ((TextView) payDetail.findViewById(R.id.paydetail_cash_tender_value_textview)).getText());
		payDetail.findViewById(R.id.paydetail_next_button).performClick();
		runUntil(() -> !received("transact").isEmpty());
		shadowOf(payDetail.getMainLooper()).idle();
		for (String[] q : last("transact")) System.err.println("P " + q[0] + "=" + q[1]);
		Intent after = next(payDetail);
		System.err.println("AFTER " + after + " toast " + ShadowToast.getTextOfLatestToast());
	}

	/** Adds n active items to the seeded account's inventory, so its list takes more than one page. */
	private static void stock(int n) {
		List<Item> items = Gateway.state().accounts.get("080880").items;
		for (int i = 1; i <= n; i++) {
			Item item = new Item();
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
	}

	private static Object fragment(Activity activity, String tag) {
		return activity.getFragmentManager().findFragmentByTag(tag);
	}

	private static View dialog(Activity activity, String tag) {
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f.getView();
	}

	private static List<String[]> last(String path) {
		List<List<String[]>> all = received(path);
		return all.get(all.size() - 1);
	}

	private static String bannerText(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}

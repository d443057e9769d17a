/*
 * Robolectric tests of the inventory management screen on terminal 080880:9200 against the gateway
 * test double. openManagement waits for its five items, and the tests then search, add, edit,
 * delete and change quantities, checking the requests sent and the items the gateway stores. The
 * app confirms every change in an alert and reports the gateway's answer in another, which the
 * save, answer and alert helpers get through in that order. The second test checks that bad input
 * is marked with a red border and never sent, and that gateway errors are shown.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryActivity;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryManagement;

import gateway.Gateway;
import gateway.GatewayState.Item;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Inventory management, reached from the drawer of the inventory home. */
public class InventoryManagementTest extends AppTestBase {

	@Test
	public void itemsAreSearchedAddedEditedDeletedAndCounted() {
		Activity screen = openManagement();
		assertEquals("Coffee,Muffin,T-Shirt,Gift Wrap,Old Mug", names(screen));
		// The list is loaded with categories, as the Categories flag on the last request shows.
		assertEquals("YES", Gateway.param(last("inventory"), "Categories"));
		// search by each field of the spinner
		String[][] searches = {{"Any", "mug", "Old Mug"}, {"Name", "muf", "Muffin"}, {"Code", "1003", "T-Shirt"},
				{"UPC", "0360002", "T-Shirt"}, {"Description", "wrapping", "Gift Wrap"}, {"Category", "drinks", "Coffee"},
				{"Department", "cafe", "Coffee,Muffin"}};
		Spinner by = screen.findViewById(R.id.inventory_manage_searchby_view);
		// Each row is the spinner label at position i, the query and the names expected back; Any
		// at position 0 is sent as an empty FromField, the others by their label.
		for (int i = 0; i < searches.length; i++) {
			by.setSelection(i);
			type(screen, R.id.inventory_manage_search, searches[i][1]);
			// The request count before the search, so the wait below needs a new answer and not
			// the list already on screen.
			int sent = received("inventory").size();
			screen.findViewById(R.id.inventory_manage_searchbtn).performClick();
			String found = searches[i][2];
			runUntil(() -> received("inventory").size() > sent && names(screen).equals(found));
			assertEquals(i == 0 ? "" : searches[i][0], Gateway.param(last("inventory"), "FromField"));
		}
		// add, with a category and a department from their dialogs
		click(screen, R.id.inv_manage_additem_btn);
		type(screen, R.id.inv_manage_sku_field, "T-1");
		type(screen, R.id.inventory_manage_name, "Tea");
		type(screen, R.id.inv_manage_upc_field, "012345678936");
		// Price is keyed in cents: "275" becomes 2.75.
		type(screen, R.id.inv_manage_price_field, "275");
		type(screen, R.id.inv_manage_qty_field, "30");
		click(screen, R.id.inv_manage_category_btn);
		ListView categories = dialog(screen, "Category_Dialog_fragment").findViewById(R.id.inv_manage_category_listview);
		// Four categories are offered; row 1 is Drinks and department row 0 is Cafe, as the stored
		// item shows.
		assertEquals(4, categories.getAdapter().getCount());
		shadowOf(categories).performItemClick(1);
		click(screen, R.id.inv_manage_department_btn);
		shadowOf((ListView) dialog(screen, "Depart_Dialog_Fragment").findViewById(R.id.inv_manage_department_listview)).performItemClick(0);
		idle();
		((Spinner) screen.findViewById(R.id.inv_manage_taxable_btn)).setSelection(2);
		// The inventory toggle goes to No, stored as NonInvt Yes; taxable position 2 is stored as
		// N.
		screen.findViewById(R.id.inv_manage_inv_btn).performClick();
		assertEquals("No", text(screen, R.id.inv_manage_inv_btn));
		save(screen);
		Item tea = item("T-1");
		assertEquals("Tea|012345678936|2.75|30|Drinks|Cafe|Yes|P0.0000|N|Yes", tea.get("Name") + "|" + tea.get("UPC") + "|" + tea.get("Price") + "|"
				+ tea.get("OH") + "|" + tea.get("Category") + "|" + tea.get("Department") + "|" + tea.get("Status") + "|" + tea.get("Discount")
				+ "|" + tea.get("Taxable") + "|" + tea.get("NonInvt"));
		runUntil(() -> names(screen).endsWith(",Tea"));
		// edit the Muffin from its row's context menu
		rowMenu(screen, 1, 0);
		assertEquals("Muffin", text(screen, R.id.inventory_manage_name));
		assertEquals("0.25", text(screen, R.id.inv_manage_discount_field));
		// The Muffin's price becomes 3.50; its 0.25 discount is kept and stored as A0.2500, next
		// to the P0.0000 of the new Tea.
		type(screen, R.id.inv_manage_price_field, "350");
		save(screen);
		// An edit goes out as a DO request naming the item's ProductID, 2 for the Muffin.
		assertEquals("2", Gateway.param(sent("DO"), "ProductID"));
		assertEquals("3.50|A0.2500|Y", item("1002").get("Price") + "|" + item("1002").get("Discount") + "|" + item("1002").get("Taxable"));
		// delete the Tea
		runUntil(() -> names(screen).endsWith(",Tea"));
		// Row 5 is the Tea, added after the five original items.
		rowMenu(screen, 5, 0);
		click(screen, R.id.inv_manage_delete_btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		alert("Inventory updated.");
		assertNull(item("T-1"));
		runUntil(() -> names(screen).equals("Coffee,Muffin,T-Shirt,Gift Wrap,Old Mug"));
		// each quantity action on the Coffee (100 on hand, 0 on order)
		String[][] actions = {{"ADD", "5", "", "105|0"}, {"SHRINK", "3", "", "102|0"}, {"NOTE", "", "counted", "102|0"},
				{"CORRECTOH", "90", "recount", "90|0"}, {"CORRECTOO", "12", "ordered", "90|12"}};
		// Each row is the action, quantity and comment, then the expected on-hand|on-order;
		// position 0 means no action, so action i sits at i + 1. From 100|0: ADD 5 gives 105,
		// SHRINK 3 gives 102, NOTE keeps it, CORRECTOH 90 sets 90, and CORRECTOO 12 sets on-order
		// to 12.
		for (int i = 0; i < actions.length; i++) {
			rowMenu(screen, 0, 1);
			View qty = dialog(screen, "EditQuantityFragment");
			// The dialog shows the on-hand count the gateway holds before the action.
			assertEquals(item("1001").get("OH"), text(qty, R.id.inv_qty_oh_total_lbl));
			((Spinner) qty.findViewById(R.id.inv_qty_action_spinner)).setSelection(i + 1);
			idle();
			type(qty, R.id.inv_qty_quantity_field, actions[i][1]);
			type(qty, R.id.inv_qty_comment_field, actions[i][2]);
			click(qty, R.id.inv_qty_continue_btn);
			answer(DialogInterface.BUTTON_POSITIVE);
			alert("Item Updated!");
			assertEquals(actions[i][0], Gateway.param(sent("DO"), "Action"));
			assertEquals(actions[i][3], item("1001").get("OH") + "|" + item("1001").get("OO"));
			runUntil(() -> names(screen).startsWith("Coffee"));
		}
		// The third action was the NOTE, stored as the action name, one or more spaces and the
		// comment.
		assertTrue(item("1001").notes.get(2).matches("NOTE +counted"));
	}

	@Test
	public void badEntriesAreRefusedAndGatewayErrorsShown() {
		Activity screen = openManagement();
		// The request count now, so the checks below can show that refused input sends nothing.
		int sent = received("inventory").size();
		// a quantity change needs an action, then a quantity
		rowMenu(screen, 0, 1);
		View qty = dialog(screen, "EditQuantityFragment");
		click(qty, R.id.inv_qty_continue_btn);
		// Continue with no action marks the spinner; once an action is chosen, a missing quantity
		// marks the quantity field instead.
		assertEquals(R.drawable.entry_box_red_border, shadowOf(qty.findViewById(R.id.inv_qty_action_spinner).getBackground()).getCreatedFromResId());
		((Spinner) qty.findViewById(R.id.inv_qty_action_spinner)).setSelection(1);
		idle();
		click(qty, R.id.inv_qty_continue_btn);
		assertEquals(R.drawable.entry_box_red_border, shadowOf(qty.findViewById(R.id.inv_qty_quantity_field).getBackground()).getCreatedFromResId());
		click(qty, R.id.inv_qty_cancel_btn);
		// item code of one character, no name, UPC of 3 digits: marked, nothing sent
		click(screen, R.id.inv_manage_additem_btn);
		type(screen, R.id.inv_manage_sku_field, "A");
		type(screen, R.id.inv_manage_upc_field, "123");
		type(screen, R.id.inv_manage_price_field, "100");
		click(screen, R.id.inv_manage_save_btn);
		// A one-character code, an empty name and a 3-digit UPC are each marked, and no
		// confirmation opens.
		for (int id : new int[] {R.id.inv_manage_sku_field, R.id.inventory_manage_name, R.id.inv_manage_upc_field}) {
			assertEquals(R.drawable.entry_box_red_border, shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId());
		}
		assertNull(screen.getFragmentManager().findFragmentByTag("AlertDialog_Fragment_Tag"));
		assertEquals(sent, received("inventory").size());
		// a code the gateway already holds: its error is shown
		type(screen, R.id.inv_manage_sku_field, "1001");
		type(screen, R.id.inventory_manage_name, "Coffee again");
		type(screen, R.id.inv_manage_upc_field, "");
		click(screen, R.id.inv_manage_save_btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		alert("Error updating inventory.");
		assertEquals(sent + 1, received("inventory").size());
		assertEquals("Coffee", item("1001").get("Name"));
		// no scanner app on the device: said so
		shadowOf(screen.getApplication()).checkActivities(true);
		click(screen, R.id.inv_manage_barcode_btn);
		assertEquals("No barcode scanner app is installed.", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the inventory home of the inventory terminal, then Inventory Management from its drawer. */
	private static Activity openManagement() {
		InventoryActivity home = openOn("080880:9200", InventoryActivity.class);
		Activity screen = open(expect(fromDrawer(home, "Inventory"), InventoryManagement.class));
		// Waits for all five items, since the list is filled from an asynchronous request.
		runUntil(() -> list(screen).getAdapter().getCount() == 5);
		return screen;
	}

	/** Long-presses a row of the item list and picks an entry of its context menu (0 edit, 1 quantity). */
	private static void rowMenu(Activity screen, int row, int entry) {
		ListView list = list(screen);
		// The list is laid out 3000 pixels tall so that a child view exists for every row that
		// getChildAt is asked for.
		list.layout(0, 0, 480, 3000);
		list.getChildAt(row).performLongClick();
		idle();
		// The row's context menu is the latest dialog; picking an item drives the same code as a
		// tap.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
		idle();
	}

	/** Save, confirmed in the alert; waits for the gateway's answer and acknowledges it. */
	private static void save(Activity screen) {
		click(screen, R.id.inv_manage_save_btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		alert("Inventory updated.");
	}

	/** Waits for an alert with this message, then answers its positive button. */
	private static void alert(String message) {
		// String.valueOf turns a missing message into "null", so an alert without one never
		// matches.
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	private static void answer(int button) {
		press((AlertDialog) ShadowDialog.getLatestDialog(), button);
	}

	private static ListView list(Activity screen) {
		return screen.findViewById(R.id.inventory_manage_listview);
	}

	/** The names that the item list shows. */
	private static String names(Activity screen) {
		ListView list = list(screen);
		// Returns "" while the screen has no list, so a runUntil comparing names keeps waiting
		// instead of failing.
		if (list == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built from the adapter, so every item counts whether or not the list has
			// laid it out.
			View row = list.getAdapter().getView(i, null, list);
			sb.append(i > 0 ? "," : "").append(((TextView) row.findViewById(R.id.inventory_manage_item_lbl)).getText());
		}
		return sb.toString();
	}

	/** The last inventory request that carried this param. */
	private static List<String[]> sent(String param) {
		List<List<String[]>> all = received("inventory");
		// Searches newest first and stops above index 0; when no later request carries the param,
		// the first request is returned.
		for (int i = all.size() - 1; i > 0; i--) {
			if (Gateway.param(all.get(i), param) != null) {
				return all.get(i);
			}
		}
		return all.get(0);
	}
}

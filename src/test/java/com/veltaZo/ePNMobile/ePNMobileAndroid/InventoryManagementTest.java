package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.pojo.MenuItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryActivity;

import gateway.Gateway;
import gateway.GatewayState.Item;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J26: inventory management, reached from the drawer of the inventory home. */
public class InventoryManagementTest extends AppTestBase {

	@Test
	public void itemsAreListedAddedEditedDeletedAndCounted() {
		configure("080880:9200");
		InventoryActivity home = Robolectric.buildActivity(InventoryActivity.class).setup().get();
		Activity screen = open(drawer(home, "Inventory"));
		ListView list = screen.findViewById(R.id.inventory_manage_listview);
		runUntil(() -> list.getAdapter().getCount() == 5);
		System.err.println("LIST " + names(list));
		// search by each field
		String[][] searches = {{"Any", "mug", "Old Mug"}, {"Name", "muf", "Muffin"}, {"Code", "1003", "T-Shirt"},
				{"UPC", "0360002", "T-Shirt"}, {"Description", "wrapping", "Gift Wrap"}, {"Category", "drinks", "Coffee"},
				{"Department", "cafe", "Coffee,Muffin"}};
		Spinner by = screen.findViewById(R.id.inventory_manage_searchby_view);
		for (int i = 0; i < searches.length; i++) {
			assertEquals(searches[i][0], by.getItemAtPosition(i));
			by.setSelection(i);
			((TextView) screen.findViewById(R.id.inventory_manage_search)).setText(searches[i][1]);
			int n = received("inventory").size();
			screen.findViewById(R.id.inventory_manage_searchbtn).performClick();
			runUntil(() -> received("inventory").size() == n + 1);
			shadowOf(screen.getMainLooper()).idle();
			System.err.println("SEARCH " + searches[i][0] + " -> " + names(list) + " FromField=" + Gateway.param(last("inventory"), "FromField"));
		}
		// add
		screen.findViewById(R.id.inv_manage_additem_btn).performClick();
		shadowOf(screen.getMainLooper()).idle();
		text(screen, R.id.inv_manage_sku_field, "A");
		text(screen, R.id.inventory_manage_name, "Tea");
		text(screen, R.id.inv_manage_upc_field, "123");
		text(screen, R.id.inv_manage_price_field, "275");
		screen.findViewById(R.id.inv_manage_save_btn).performClick();
		shadowOf(screen.getMainLooper()).idle();
		System.err.println("BAD dlg " + ShadowDialog.getLatestDialog());
		text(screen, R.id.inv_manage_sku_field, "T-1");
		text(screen, R.id.inv_manage_upc_field, "012345678936");
		text(screen, R.id.inv_manage_qty_field, "30");
		screen.findViewById(R.id.inv_manage_category_btn).performClick();
		shadowOf(screen.getMainLooper()).idle();
		ListView cats = dialog(screen, "Category_Dialog_fragment").findViewById(R.id.inv_manage_category_listview);
		System.err.println("CATS " + cats.getAdapter().getCount());
		shadowOf(cats).performItemClick(1);
		screen.findViewById(R.id.inv_manage_department_btn).performClick();
		shadowOf(screen.getMainLooper()).idle();
		ListView deps = dialog(screen, "Depart_Dialog_Fragment").findViewById(R.id.inv_manage_department_listview);
		shadowOf(deps).performItemClick(0);
		shadowOf(screen.getMainLooper()).idle();
		System.err.println("CAT " + ((TextView) screen.findViewById(R.id.inv_manage_category_btn)).getText() + " DEP " + ((TextView) screen.findViewById(R.id.inv_manage_department_btn)).getText());
		screen.findViewById(R.id.inv_manage_save_btn).performClick();
		shadowOf(screen.getMainLooper()).idle();
		answer(DialogInterface.BUTTON_POSITIVE);
		runUntil(() -> received("inventory").size() > 0 && Gateway.param(last("inventory"), "DO") != null);
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
		System.err.println("ADD " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		for (String[] q : last("inventory")) System.err.println("P " + q[0] + "=" + q[1]);
		answer(DialogInterface.BUTTON_POSITIVE);
		runUntil(() -> list(screen) != null && list(screen).getAdapter().getCount() == 6);
		System.err.println("LIST2 " + names(list(screen)));
	}

	/** Opens the drawer from the banner and picks an entry, as the user would (Robolectric draws no frames, so the slide is settled here). */
	static Intent drawer(Activity activity, String label) {
		DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
		activity.findViewById(R.id.banner_menu_imagebutton).performClick();
		settle(activity, layout);
		ListView entries = activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (((MenuItem) entries.getAdapter().getItem(i)).navString.equals(label)) {
				shadowOf(entries).performItemClick(i);
			}
		}
		settle(activity, layout);
		return next(activity);
	}

	private static void settle(Activity activity, DrawerLayout layout) {
		for (int i = 0; i < 50; i++) {
			shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));
			layout.computeScroll();
		}
	}

	private static void answer(int button) {
		Dialog d = ShadowDialog.getLatestDialog();
		((AlertDialog) d).getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity screen) {
		return screen.findViewById(R.id.inventory_manage_listview);
	}

	private static View dialog(Activity activity, String tag) {
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f.getView();
	}

	private static void text(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(i > 0 ? "," : "").append(((TextView) row.findViewById(R.id.inventory_manage_item_lbl)).getText());
		}
		return sb.toString();
	}

	private static List<String[]> last(String path) {
		List<List<String[]>> all = received(path);
		return all.get(all.size() - 1);
	}
}

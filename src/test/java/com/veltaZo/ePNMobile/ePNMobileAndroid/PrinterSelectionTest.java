/*
 * Walks the printer screens through real clicks. It opens Printers from the pay screen's drawer,
 * chooses a Wi-Fi or Bluetooth Epson printer from the discovery list fed by the
 * standin.epson.printers system property, toggles the receipt and drawer switches, and checks what
 * lands in Globals.myMap. A further test checks when SigCap's print button shows after its status
 * check. clickRow and shows find a row by any TextView in it, and pick drives the discovery screen
 * through to the saved alert.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.BluetoothService;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryActivity;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayInfo;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PrinterPreferencesActivity;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.SelectPrinterActivity;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.SigCap;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Printers from the drawer, the Epson discovery list, and the receipt and drawer switches. */
public class PrinterSelectionTest extends AppTestBase {

	@After
	public void noPrinters() {
		// Cleared so the printer list set by one test does not carry into later tests.
		System.clearProperty("standin.epson.printers");
	}

	@Test
	public void wifiPrinterPickedFromTheDrawerIsStored() {
		// Two printers, one per connection, written as connection=model and separated by commas.
		System.setProperty("standin.epson.printers", "TCP:127.0.0.1=TM-T88V,BT:00:11:22:33:44:55=TM-P20");
		PayInfo home = openOn("080880:9123", PayInfo.class);
		Intent prefs = fromDrawer(home, "Printers");
		assertEquals(PrinterPreferencesActivity.class.getName(), prefs.getComponent().getClassName());
		Activity prefsScreen = open(prefs);
		clickRow((ListView) prefsScreen.findViewById(android.R.id.list), "Wi-Fi Printer");
		// Picking the TCP printer stores the model as Printer and the connection string, prefix
		// included, as PrinterIP.
		pick(prefsScreen, "TM-T88V", PayInfo.class);
		assertEquals("TM-T88V", Globals.myMap.getValue("Printer"));
		assertEquals("TCP:127.0.0.1", Globals.myMap.getValue("PrinterIP"));
		assertEquals("EpsonTCP", Globals.myMap.getValue("PrinterType"));
	}

	@Test
	public void bluetoothPrinterAndTheSwitchesAreStored() {
		System.setProperty("standin.epson.printers", "TCP:127.0.0.1=TM-T88V,BT:00:11:22:33:44:55=TM-P20");
		Activity prefsScreen = openOn("080880:9200", PrinterPreferencesActivity.class);
		ListView prefs = (ListView) prefsScreen.findViewById(android.R.id.list);
		// Each click flips a switch; the second click on Use Second Drawer Connector below turns
		// it back to No.
		clickRow(prefs, "Print Merchant Receipt");
		clickRow(prefs, "Open Cash Drawer");
		clickRow(prefs, "Use Second Drawer Connector");
		assertEquals("Yes", Globals.myMap.getValue("PrintMerchantReceipt"));
		assertEquals("Yes", Globals.myMap.getValue("AutoOpenCashDrawer"));
		assertEquals("Yes", Globals.myMap.getValue("ChangeDrawerConnector"));
		clickRow(prefs, "Use Second Drawer Connector");
		assertEquals("No", Globals.myMap.getValue("ChangeDrawerConnector"));

		clickRow(prefs, "Bluetooth Printer");
		// The Bluetooth row lists only TM-P20, and after saving, the app returns to the inventory
		// screen on this terminal.
		pick(prefsScreen, "TM-P20", InventoryActivity.class);
		assertEquals("TM-P20", Globals.myMap.getValue("Printer"));
		assertEquals("BT:00:11:22:33:44:55", Globals.myMap.getValue("PrinterIP"));
		assertEquals("EpsonBT", Globals.myMap.getValue("PrinterType"));
	}

	@Test
	public void printerStatusCheckShowsPrintOnSigCapOnlyWithAPrinterChosen() {
		configure("080880:9123");
		assertEquals(View.GONE, sigCapPrintButton(null));
		// PayDetail stores NONE when an audio reader takes the place of a printer
		assertEquals(View.GONE, sigCapPrintButton("NONE"));
		// the check asks the Epson settings, not the printer: one that is off still offers printing
		assertEquals(View.VISIBLE, sigCapPrintButton("TM-T88V"));
		// a Bluetooth printer is offered while disconnected: Results connects to it to print
		Globals.myMap.addMapItem("Swiper", "BTWOOSIM");
		assertEquals(View.VISIBLE, sigCapPrintButton("BTWOOSIM"));
		// Offering the button started no Bluetooth connection: the service is still in STATE_NONE.
		assertEquals(BluetoothService.STATE_NONE, BluetoothService.getInstance().getState());
	}

	/** The print receipt button on SigCap once its printer status check is done. */
	private static int sigCapPrintButton(String sPrinter) {
		// Null is stored as it is, for the no-printer case.
		Globals.myMap.addMapItem("Printer", sPrinter);
		SigCap sigCap = open(SigCap.class);
		// The button is read only once AsyncTask's thread pool has no active or queued task, so
		// the status check has finished.
		ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		runUntil(() -> background.getActiveCount() == 0 && background.getQueue().isEmpty());
		return sigCap.findViewById(R.id.sigcap_print_receipt_btn).getVisibility();
	}

	/**
	 * On the printer list that the preference opened: waits out Epson discovery, picks the only
	 * printer found on that connection, confirms, goes home.
	 */
	private static void pick(Activity prefsScreen, String sPrinter, Class<? extends Activity> home) {
		Activity select = open(next(prefsScreen));
		assertEquals(SelectPrinterActivity.class, select.getClass());
		// Eleven seconds of main looper time let discovery finish before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		ListView list = (ListView) select.findViewById(R.id.select_printer_listview);
		// Exactly one row means discovery listed only the printer on the preference's connection.
		assertEquals(1, list.getAdapter().getCount());
		clickRow(list, sPrinter);
		AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Your printer selection has been saved!", shadowOf(saved).getMessage().toString());
		// OK on the saved alert leads to the home screen checked below.
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleASecond();
		assertEquals(home.getName(), next(select).getComponent().getClassName());
	}

	/** Clicks the row of a list that shows the text, as a tap would. */
	private static void clickRow(ListView list, String sText) {
		ListAdapter adapter = list.getAdapter();
		// Builds each row with getView and clicks the first one that shows the text; fails if none
		// does.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (shows(row, sText)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				// A second of looper time lets the screens and dialogs the click opens appear.
				idleASecond();
				return;
			}
		}
		throw new AssertionError("no row shows " + sText);
	}

	/**
	 * True when the view, or any view nested in it, is a TextView whose text equals sText exactly.
	 */
	private static boolean shows(View view, String sText) {
		if (view instanceof TextView) {
			return sText.contentEquals(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), sText)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void idleASecond() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}

/*
 * Drives the S10 scanner over a Robolectric Bluetooth socket. The PowaHub serves the SDK through
 * the socket's streams and sends a barcode once the scanner reports ready. The test then checks
 * that the inventory screen looked the barcode up and added the matching item to the order.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryActivity;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import gateway.Gateway;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import standin.PowaHub;

/** The S10 scanner of the POS hub: a barcode it reads finds the inventory item on the order screen. */
@Config(shadows = PowaScannerTest.ShadowS10Device.class)
public class PowaScannerTest extends AppTestBase {

	/** The SDK opens the S10's socket insecurely; Robolectric hands its one RFCOMM socket only to the secure call. */
	@Implements(BluetoothDevice.class)
	public static class ShadowS10Device extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Delegating to the secure call returns the socket Robolectric prepared for the paired
			// device.
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	private final PowaHub hub = new PowaHub("T25-0001", "PowaPOS S10");

	@After
	public void unplugHub() throws IOException {
		hub.close();
		PowaPOSCallbackIntMgr.getInstance().reset();
	}

	@Test
	public void scannedBarcodeFindsTheInventoryItem() throws Exception {
		configure("080880:9200");
		Globals.myMap.addMapItem("Printer", "Powa");
		ShadowBluetoothSocket socket = socket(pair("PowaPOS S10 0001", "00:11:22:33:44:55"));
		// The hub reads what the app writes to the socket and writes its replies into the socket's
		// input.
		hub.serveScanner(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		PowaEvents events = PowaEvents.listen();

		Activity home = open(InventoryActivity.class);
		// The barcode is sent only after the scanner's init has succeeded.
		runUntil(() -> events.has("scanner SUCCESSFUL"));
		hub.scan("012345678905");
		List<OrderItem> items = Transaction.getTransaction().allSelectedItems;
		runUntil(() -> items.size() == 1);

		// The last inventory request sent to the gateway filters by the scanned barcode.
		List<String[]> lookup = last("inventory");
		assertEquals("012345678905", Gateway.param(lookup, "Filter"));
		assertEquals("Coffee", items.get(0).getsDescription());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Coffee"));
		// The banner's item count reads 1, and 2.71 shows in the view with the merchant name id.
		assertEquals("1", text(home, R.id.banner_items_qty_value));
		assertEquals("2.71", text(home, R.id.banner_merchantname_textview));
	}
}

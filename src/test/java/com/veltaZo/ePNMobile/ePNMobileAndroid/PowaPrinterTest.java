/*
 * Runs the POS hub SDK against the PowaHub class over Robolectric's USB. A shadow UsbRequest pipes
 * the app's bulk writes to the hub and feeds the hub's replies back into the SDK's reads. Before
 * each test, plugHub registers a T25 device with one bulk IN and one bulk OUT endpoint; after each
 * test, unplugHub stops the pump and clears the SDK's listeners. The tests check that the hub's
 * init, printer and cash drawer statuses reach the listeners, that choosing the Powa printer from
 * the preferences prints a cash sale receipt on the hub, and that SigCap offers printing with it.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.preference.Preference;
import android.widget.ListView;

import com.calbelia.android.sdk.powapos.PowaPOS;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.sdk.powapos.drivers.tseries.PowaTSeries;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.ProcessTransaction;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayInfo;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PrinterPreferencesActivity;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Results;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import standin.PowaHub;

/** The POS hub's T-series printer and cash drawer on USB: receipts printed, statuses reported. */
@Config(shadows = PowaPrinterTest.ShadowHubUsbRequest.class)
public class PowaPrinterTest extends AppTestBase {

	/**
	 * Robolectric's UsbRequest leaves the request's endpoint unset (the SDK's reader waits for the
	 * request of its bulk IN endpoint) and fills the whole buffer before a read completes (a bulk IN
	 * transfer ends with the packet the device sent). This one keeps the endpoint and completes a read
	 * with what the hub sent. The first request on a connection plugs the hub in: what the app writes
	 * with bulkTransfer (Robolectric's outgoing stream) goes to the hub, what the hub writes is read here.
	 */
	@Implements(UsbRequest.class)
	public static class ShadowHubUsbRequest extends ShadowUsbRequest {
		/**
		 * Set by plugHub before any request is made; plug() connects it to the pipes of each new
		 * connection.
		 */
		static PowaHub hub;
		/**
		 * Volatile because the usb-out pump threads read it; clearing it in unplugHub ends their
		 * loops.
		 */
		static volatile boolean bPlugged;
		/**
		 * Holds one hub-to-host stream per connection, so every request initialized on the same
		 * connection reads the same stream and the hub is plugged only once per connection; access
		 * is guarded by synchronizing on the map itself.
		 */
		private static final Map<UsbDeviceConnection, InputStream> fromHub = new HashMap<UsbDeviceConnection, InputStream>();

		@RealObject
		private UsbRequest request;
		private InputStream in;

		@Implementation
		protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
			// Written straight into UsbRequest's private field, because the public API only reads
			// the endpoint.
			ReflectionHelpers.setField(request, "mEndpoint", endpoint);
			synchronized (fromHub) {
				if (!fromHub.containsKey(connection)) {
					// The first request on a connection starts the pump from Robolectric's
					// outgoing stream to the hub.
					fromHub.put(connection, plug(shadowOf(connection).getOutgoingDataStream()));
				}
				in = fromHub.get(connection);
			}
			return super.initialize(connection, endpoint);
		}

		@Implementation
		protected boolean queue(ByteBuffer buffer, int length) {
			// Blocks until the hub has written, then puts in only what one read returned: if the
			// hub sends 10 bytes for a 64-byte request, 10 bytes go into the buffer and its
			// position moves by 10.
			byte[] transfer = new byte[length];
			try {
				int iRead = in.read(transfer);
				// End of stream, which comes after the hub closes its side, fails the request
				// instead of completing it empty.
				if (iRead < 0) {
					return false;
				}
				buffer.put(transfer, 0, iRead);
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		/** The outgoing stream is written without flush, so it is polled and passed on. */
		private static InputStream plug(final InputStream sent) {
			try {
				// Sets up two pipes: the pump writes into hostSide, which the hub reads as toHub,
				// and the hub writes into the output joined to hostIn, which the requests read.
				PipedInputStream toHub = new PipedInputStream();
				final PipedOutputStream hostSide = new PipedOutputStream(toHub);
				PipedInputStream hostIn = new PipedInputStream();
				hub.serveUsb(toHub, new PipedOutputStream(hostIn));
				Thread pump = new Thread("usb-out") {
					public void run() {
						try {
							while (bPlugged) {
								// Polls available() instead of blocking in read(), so the loop
								// notices bPlugged turning false even when the app sends nothing.
								int iAvailable = sent.available();
								if (iAvailable > 0) {
									byte[] data = new byte[iAvailable];
									// Writes only as many bytes as read returned, which can be
									// fewer than were available.
									hostSide.write(data, 0, sent.read(data));
									// Flushing wakes the hub's reader at once instead of leaving
									// the bytes waiting in the pipe.
									hostSide.flush();
								} else {
									// Sleeps 1 ms between empty polls so the loop does not spin.
									Thread.sleep(1);
								}
							}
							// Closing hostSide gives the hub end of stream on toHub.
							hostSide.close();
						} catch (Exception e) {
							// unplugged
						}
					}
				};
				// As a daemon, the pump does not keep the JVM alive if a test ends without
				// unplugging.
				pump.setDaemon(true);
				pump.start();
				return hostIn;
			} catch (IOException e) {
				// Rethrown unchecked, because initialize() cannot declare IOException; the test
				// then fails.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Its serial matches the USB device's serial set in plugHub and asserted from the SDK's MCU
	 * information.
	 */
	private final PowaHub hub = new PowaHub("T25-0001", "PowaPOS S10");

	@Before
	public void plugHub() {
		// The hub and the plugged flag are set before the device is added, since a request on its
		// connection plugs it in at once.
		ShadowHubUsbRequest.hub = hub;
		ShadowHubUsbRequest.bPlugged = true;
		// Clearing drops the connections of an earlier test, whose pumps have already stopped.
		ShadowHubUsbRequest.fromHub.clear();
		// Builds one vendor-class interface with bulk IN endpoint 1 and bulk OUT endpoint 2, each
		// with 64-byte packets.
		UsbInterface mcu = new UsbInterface(0, 0, "MCU", 255, 255, 255);
		mcu.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "T25", 0, 0);
		configuration.setInterfaces(new UsbInterface[] {mcu});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04d8, 0x0204, 0, 0, 0, "Powa", "T25", "1.0",
				new UsbConfiguration[] {configuration}, "T25-0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String sPackage) {
						return "T25-0001";
					}
				});
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// Passing true gives the app permission for the device, so no permission request is
		// involved.
		shadowOf(usb).addOrUpdateUsbDevice(device, true);
	}

	@After
	public void unplugHub() throws IOException {
		// Stops the pump threads before the hub closes; the listener reset keeps this test's
		// PowaEvents away from the next test.
		ShadowHubUsbRequest.bPlugged = false;
		hub.close();
		PowaPOSCallbackIntMgr.getInstance().reset();
	}

	@Test
	public void hubReportsPrinterAndDrawerStatus() throws Exception {
		// Listening starts before the PowaPOS is built, so the init events are caught.
		PowaEvents events = PowaEvents.listen();
		PowaPOS pos = new PowaPOS(RuntimeEnvironment.getApplication(), null);
		pos.addPeripheral(new PowaTSeries(RuntimeEnvironment.getApplication()));
		// By the time the MCU and the printer both report success, the hub has recorded exactly
		// one print.
		runUntil(() -> events.has("mcu SUCCESSFUL") && events.has("print SUCCESSFUL"));
		assertEquals(1, hub.printed.size());
		assertTrue(pos.isMCUConnected());
		assertEquals("T25-0001", pos.getMCUInformation().get(0).serialNumber);
		assertEquals("1.0.0.2", pos.getMCUInformation().get(0).firmwareVersion);
		assertTrue(events.has("rotation PRIMARY"));

		// Drawer status arrives only on request: closed first, then open once the hub has seen the
		// open command.
		pos.requestCashDrawerStatus();
		runUntil(() -> events.has("drawer CLOSED"));
		pos.openCashDrawer();
		runUntil(() -> hub.isDrawerOpen());
		pos.requestCashDrawerStatus();
		runUntil(() -> events.has("drawer OPEN"));

		// No request is made here; out-of-paper is reported after the hub's paper runs out, and it
		// was not reported before.
		assertFalse(events.has("print OUT_OF_PAPER"));
		hub.setPaperOut(true);
		runUntil(() -> events.has("print OUT_OF_PAPER"));
		pos.dispose();
	}

	@Test
	public void powaChosenFromPrintersPrintsTheReceiptOnTheHub() throws Exception {
		configure("080880:9123");
		PowaEvents events = PowaEvents.listen();
		Activity printers = open(PrinterPreferencesActivity.class);
		// Turning on the merchant receipt and then choosing the Powa printer stores the three
		// settings asserted below and shows the toast.
		clickPreference(printers, "Print Merchant Receipt");
		clickPreference(printers, "Powa Printer");
		assertEquals("Powa", Globals.myMap.getValue("Printer"));
		assertEquals("Powa", Globals.myMap.getValue("PrinterType"));
		assertEquals("Yes", Globals.myMap.getValue("PrintMerchantReceipt"));
		assertEquals("Printer Added", ShadowToast.getTextOfLatestToast());
		// The screen the preferences start next is the pay screen.
		Activity home = open(next(printers));
		assertTrue(home instanceof PayInfo);

		// The sale is processed before the executor override, so only tasks started from Results
		// onward wait for the hub.
		cashSale(home, "12.34");
		// the receipt comes over the network, after the hub on USB has answered
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
			try {
				while (!events.has("mcu SUCCESSFUL")) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			task.run();
		}).start());
		Activity results = open(next(home));
		// There are two prints: the first holds only a space and a newline, the second holds the
		// receipt.
		runUntil(() -> hub.printed.size() == 2);

		assertEquals("Approved (" + Transaction.getTransaction().Auth + ")",
				text(results, R.id.process_result));
		assertEquals(" \n", new String(Files.readAllBytes(hub.printed.get(0).toPath())));
		String sReceipt = new String(Files.readAllBytes(hub.printed.get(1).toPath()));
		// Fields on each receipt line are separated by tabs, so the checks match the tabs as well
		// as the text.
		assertTrue(sReceipt.startsWith("\t\tCool Stuff Inc.\n\t\t100 Main Street\n\t\tDowntown TX 77008\n\n\t\tCASH SALE\n"));
		assertTrue(sReceipt.contains("\nGift card\t12.34\t\t\t1\n\t\tTotal\t\t12.34\t\t\n"));
		assertTrue(sReceipt.contains("\t\tTranID\t\t" + Transaction.getTransaction().XactID + "\t\n"));
		assertFalse(sReceipt.contains("Merchant Copy"));
	}

	@Test
	public void sigCapOffersToPrintOnTheHub() {
		configure("080880:9123");
		Globals.myMap.addMapItem("Printer", "Powa");
		sigCapOfferingPrint("12.34", "Mug");
	}

	/** Clicks the row of the preference with that title, as the user taps it. */
	private static void clickPreference(Activity activity, String sTitle) {
		// Finds preferences by title in the screen's list; every row whose title matches is
		// clicked, and then idle() runs so the clicks take effect.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (sTitle.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
			}
		}
		idle();
	}

	/** A cash sale as PayDetail makes it: an item of the amount, paid in cash, posted by the app's own ProcessTransaction. */
	private static void cashSale(Activity from, String sAmount) {
		Transaction sale = order(sAmount, "Gift card");
		sale.PayType.set(1);
		// The tender equals the item amount, for example 12.34 for a 12.34 item.
		sale.setTender(new BigDecimal(sAmount));
		ProcessTransaction task = new ProcessTransaction(from.getApplicationContext(), from);
		task.setHideProcessDialog(true);
		// When processing finishes, the listener starts Results from the given activity, which the
		// caller then opens with next().
		task.setListener(() -> from.startActivity(new Intent(from, Results.class)));
		task.execute();
		runUntil(() -> task.bProcessDone);
	}
}

package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.device.BBPOS;
import com.veltaZo.ePNMobile.base.util.BluetoothService;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.CashDrawerFragment;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryActivity;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayInfo;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Results;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.SigCap;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothPrinter;

/**
 * Receipts on Results (chosen on SigCap) through the Epson, Bluetooth and
 * BBPOS printer stand-ins, and the cash drawer.
 */
public class ReceiptPrintingTest extends AppTestBase {
	@Rule
	public TemporaryFolder paper = new TemporaryFolder();

	private final String sPrinterDir = System.getProperty("standin.printer.dir");

	@Before
	public void printers() {
		System.setProperty("standin.printer.dir", paper.getRoot().getPath());
		System.setProperty("standin.epson.printers", "TCP:127.0.0.1=TM-T88V");
	}

	@After
	public void noPrinters() {
		System.clearProperty("standin.epson.printers");
		System.setProperty("standin.printer.dir", sPrinterDir);
	}

	@Test
	public void epsonPrintsTheGatewayReceiptTickedOnSigCapTheMerchantCopyAndOpensTheDrawer() throws Exception {
		configure("080880:9123");
		epson();
		Globals.myMap.addMapItem("PrintMerchantReceipt", "Yes");
		Globals.myMap.addMapItem("AutoOpenCashDrawer", "Yes");
		SigCap sigCap = sigCapOfferingPrint("12.34", "Mug");
		Transaction xact = Transaction.getTransaction();
		sigCap.findViewById(R.id.sigcap_print_receipt_btn).performClick();
		sign(sigCap);
		sigCap.findViewById(R.id.sigcap_submit).performClick();
		Results results = open(awaitNext(sigCap));
		assertEquals("Approved (" + xact.Auth + ")", text(results, R.id.process_result));

		List<String> jobs = printed(3);
		assertEquals(xact.XactID, Gateway.param(last("query"), "XactID"));
		assertEquals("Receipt", Gateway.param(last("query"), "List"));
		assertEquals("customer and merchant copy", jobs.get(0), jobs.get(1));
		assertTrue(jobs.get(0), jobs.get(0).startsWith("[align center]Cool Stuff Inc.\n"));
		assertTrue(jobs.get(0), jobs.get(0).contains("Mug\t12.34\t\t\t1\n"));
		assertTrue(jobs.get(0), jobs.get(0).contains("TranID\t[style reverse=0 underline=0 emphasis=0 color=-2]" + xact.XactID
				+ "[align center][image "));
		assertTrue(jobs.get(0), jobs.get(0).endsWith("]\n[align center]I agree to pay the above total amount.\n\n\n[align center][cut]\n"));
		assertEquals("[drawer pulse 0]\n", jobs.get(2));
	}

	@Test
	public void woosimPrintsTheReceiptOverBluetooth() throws Exception {
		String sPrinted = bluetoothReceipt("WOOSIM-P25", "BTWOOSIM");
		assertTrue(sPrinted, sPrinted.contains("Cool Stuff Inc.\n"));
		assertTrue(sPrinted, sPrinted.contains("Sale Transaction\n"));
		assertTrue(sPrinted, sPrinted.matches("(?s).*Amount:.*12\\.34\n.*Payment:.*Cash\n.*Signature\n.*"));
		// the printer is reset before the link is dropped
		assertTrue(sPrinted, sPrinted.endsWith("\u0004\u001b@"));
	}

	@Test
	public void citizenPrintsTheReceiptOverBluetooth() throws Exception {
		String sPrinted = bluetoothReceipt("CITIZEN-CMP10", "BTCMP10");
		assertTrue(sPrinted, sPrinted.contains("Cool Stuff Inc.\n"));
		assertTrue(sPrinted, sPrinted.matches("(?s).*Amount:.*12\\.34\n.*Payment:.*Cash\n.*"));
	}

	@Test
	public void bluetoothPrinterThatIsOffTimesOutOnResults() throws Exception {
		configure("080880:9123");
		ShadowBluetoothSocket socket = socket(bluetoothPrinter("WOOSIM-P25", "BTWOOSIM"));
		Results results = cashSale();
		click(results, R.id.process_btn_print);
		// the printer never answers the connection
		socket.blockConnect();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Connection Timed Out.", ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothService.STATE_NONE, BluetoothService.getInstance().getState());
		assertEquals(0, paper.getRoot().listFiles().length);
	}

	@Test
	public void wisepadPlusPrintsTheMerchantCopyThroughTheReader() throws Exception {
		wisepadPlus();
		Globals.myMap.addMapItem("PrintMerchantReceipt", "Yes");
		cashSale();
		String sPrinted = printed(1).get(0);
		assertTrue(sPrinted, sPrinted.contains("Cool Stuff Inc.\n"));
		assertTrue(sPrinted, sPrinted.contains("Mug"));
		assertFalse(sPrinted, sPrinted.contains("Merchant Copy"));
		endReaderSession();
	}

	/** Nothing printed by itself: Print fetches the receipt, then the reader prints one copy. */
	@Test
	public void wisepadPlusPrintsOneCopyOnPrint() throws Exception {
		wisepadPlus();
		Results results = cashSale();
		runUntil(() -> results.findViewById(R.id.process_btn_print).getVisibility() == View.VISIBLE);
		idle();
		assertEquals(0, paper.getRoot().listFiles().length);
		click(results, R.id.process_btn_print);
		String sPrinted = printed(1).get(0);
		assertTrue(sPrinted, sPrinted.contains("Mug"));
		assertTrue(sPrinted, sPrinted.contains(Transaction.getTransaction().XactID));
		endReaderSession();
	}

	/** The WisePad Plus chosen as reader and so as printer, as the card reader wizard stores it. */
	private static void wisepadPlus() {
		configure("080880:9123");
		String sWisepadPlus = Globals.appContext.getString(R.string.wisepad_plus);
		pair("WP12345", "00:11:22:DD:EE:FF");
		Globals.myMap.addMapItem("Swiper", sWisepadPlus);
		Globals.myMap.addMapItem("Paired", "WP12345");
		Globals.myMap.addMapItem("PairedAddr", "00:11:22:DD:EE:FF");
		Globals.myMap.addMapItem("Printer", sWisepadPlus);
		Globals.myMap.addMapItem("PrinterType", sWisepadPlus);
	}

	/** The reader keeps its link after printing; the session ends here. */
	private static void endReaderSession() {
		new BBPOS(Globals.appContext, new Handler(Looper.getMainLooper())).disconnect();
		idle();
	}

	@Test
	public void epsonPrinterThatIsOffPrintsNothing() throws Exception {
		configure("080880:9123");
		System.setProperty("standin.epson.printers", "");
		epson();
		Globals.myMap.addMapItem("PrintMerchantReceipt", "Yes");
		Results results = cashSale();
		runUntil(() -> !Transaction.getTransaction().ReceiptData.isEmpty());
		idle();
		// Print stays offered for another try
		assertEquals(View.VISIBLE, results.findViewById(R.id.process_btn_print).getVisibility());
		assertEquals(0, paper.getRoot().listFiles().length);
	}

	@Test
	public void cashDrawerOpensFromTotalWithAnEmptyOrder() throws Exception {
		configure("080880:9200");
		epson();
		assertEquals("[drawer pulse 0]\n", openDrawer(1));
		Globals.myMap.addMapItem("ChangeDrawerConnector", "Yes");
		assertEquals("[drawer pulse 1]\n", openDrawer(2));
	}

	/** InventoryActivity, "Total" with nothing ordered, then Open on the cash drawer dialog; the job printed. */
	private String openDrawer(int iJob) throws Exception {
		InventoryActivity home = open(InventoryActivity.class);
		idle();
		click(home, R.id.orderbuilder_totalns_button);
		DialogFragment drawer = (DialogFragment) home.getFragmentManager().findFragmentByTag(CashDrawerFragment.CASH_DRAWER_FRAGMENT_TAG);
		drawer.getDialog().findViewById(R.id.cash_drawer_open_btn).performClick();
		return printed(iJob).get(iJob - 1);
	}

	/** A cash sale on a Bluetooth printer paired and chosen as the card reader wizard stores it; printed from Results through the printer stand-in. */
	private String bluetoothReceipt(String sName, String sType) throws Exception {
		configure("080880:9123");
		BluetoothDevice device = bluetoothPrinter(sName, sType);
		ShadowBluetoothSocket socket = socket(device);
		BluetoothPrinter printer = new BluetoothPrinter(sName);
		printer.connect(socket.getOutputStreamSink());

		Results results = cashSale();
		View print = results.findViewById(R.id.process_btn_print);
		assertEquals(View.VISIBLE, print.getVisibility());
		print.performClick();
		idle();
		printerOn(socket);
		// printed, then the app let go of the link
		runUntil(() -> printer.received().length > 0 && BluetoothService.getInstance().getState() == BluetoothService.STATE_NONE);
		return new String(Files.readAllBytes(printer.disconnect().toPath()), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Answers "Make sure the printer is on" with yes; the printer takes its time to answer the
	 * connection, while the screen shows that it is connecting.
	 */
	private static void printerOn(ShadowBluetoothSocket socket) {
		socket.blockConnect();
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		socket.unblockConnect();
	}

	private static BluetoothDevice bluetoothPrinter(String sName, String sType) {
		BluetoothDevice device = pair(sName, "00:11:22:AA:BB:CC");
		Globals.myMap.addMapItem("Swiper", sType);
		Globals.myMap.addMapItem("Printer", sType);
		Globals.myMap.addMapItem("Paired", sName);
		Globals.myMap.addMapItem("PairedAddr", "00:11:22:AA:BB:CC");
		return device;
	}

	/** The Epson printer as SelectPrinter stores it. */
	private static void epson() {
		Globals.myMap.addMapItem("Printer", "TM-T88V");
		Globals.myMap.addMapItem("PrinterIP", "TCP:127.0.0.1");
		Globals.myMap.addMapItem("PrinterType", "EpsonTCP");
	}

	/** A $12.34 cash sale made with the app's own transaction code; Results opened as PayDetail opens it. */
	private static Results cashSale() {
		Transaction xact = order("12.34", "Mug");
		xact.PayType.set(1);
		xact.setTender(new BigDecimal("20.00"));
		Activity home = open(PayInfo.class);
		process(home);
		return open(new Intent(home, Results.class));
	}

	/** The jobs the printer stand-ins printed, in order, once there are as many as expected. */
	private List<String> printed(int iJobs) throws Exception {
		runUntil(() -> paper.getRoot().listFiles().length >= iJobs);
		idle();
		File[] files = paper.getRoot().listFiles();
		Arrays.sort(files, (a, b) -> Integer.compare(job(a), job(b)));
		String[] jobs = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			jobs[i] = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.ISO_8859_1);
		}
		assertEquals(iJobs, jobs.length);
		return Arrays.asList(jobs);
	}

	private static int job(File file) {
		String sName = file.getName();
		return Integer.parseInt(sName.substring(sName.lastIndexOf('-') + 1, sName.length() - 4));
	}
}

/*
 * Prints a two-line JSON receipt to an Epson printer configured in Globals and checks the text
 * written into a temp folder: the company line centered and the total followed by a cut.
 */
package com.veltaZo.ePNMobile.base.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpsonTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Read when the test instance is built, before the test changes it, so tearDown can put back
	 * the value it had.
	 */
	private final String sPrinterDir = System.getProperty("standin.printer.dir");

	@After
	public void tearDown() {
		// The printer-list property is always removed; the directory property is restored or
		// removed to match its earlier state.
		System.clearProperty("standin.epson.printers");
		if (sPrinterDir == null) {
			System.clearProperty("standin.printer.dir");
		} else {
			System.setProperty("standin.printer.dir", sPrinterDir);
		}
	}

	@Test
	public void receiptTextReachesThePrinter() throws Exception {
		System.setProperty("standin.printer.dir", folder.getRoot().getPath());
		System.setProperty("standin.epson.printers", "TCP:127.0.0.1=TM-T88V");
		Context context = RuntimeEnvironment.getApplication();
		Globals.myMap.addMapItem(context.getString(R.string.global_param_Printer), "TM-T88V");
		Globals.myMap.addMapItem(context.getString(R.string.printer_ip_gobal_param), "TCP:127.0.0.1");
		Transaction.getTransaction().ReceiptData = "{\"receipt\":{\"lines\":["
				+ "{\"type\":\"text\",\"id\":\"Company\",\"align\":\"center\",\"value\":\"Corner Cafe\"},"
				+ "{\"type\":\"labelRightValuePair\",\"columns\":[{\"id\":\"TotalLabel\",\"value\":\"Total:\"},"
				+ "{\"id\":\"Total\",\"value\":\"$12.34\"}]}]}}";

		assertTrue(new Epson(context, new Handler(Looper.getMainLooper())).printReceipt(false));

		File[] printed = folder.getRoot().listFiles();
		// Exactly one file must be written for the one receipt.
		assertEquals(1, printed.length);
		String sPrinted = new String(Files.readAllBytes(printed[0].toPath()), "UTF-8");
		assertTrue(sPrinted, sPrinted.contains("[align center]Corner Cafe\n"));
		assertTrue(sPrinted, sPrinted.contains("$12.34\n[cut]"));
	}
}

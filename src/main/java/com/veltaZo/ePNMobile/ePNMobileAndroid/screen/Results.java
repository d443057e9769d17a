/*
 * Shows the result of a payment and, on request, prints a receipt on a Bluetooth printer. Printing
 * goes in stages: print() opens a confirmation dialog, and posBtnClicked starts the connection and
 * the progress dialog. mPrintHandler then receives BluetoothService state changes and, once
 * connected, runs a PrintReceipt task. That task's completion callback posts MESSAGE_PRINT_DONE,
 * which disconnects the printer. PrintThread holds the receipt layout, writing one printer command
 * per line. onStart must run before any of this, because it fills myBTService and myXact and
 * routes service messages to mPrintHandler.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.device.BTDevice;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.BluetoothService;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.base.util.PrintReceipt;
import com.veltaZo.ePNMobile.base.util.ProcessType;
import com.veltaZo.ePNMobile.base.util.ProgressDialogFragment;
import com.veltaZo.ePNMobile.base.util.SerialMessage;
import com.veltaZo.ePNMobile.base.util.ePNMap;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

public class Results extends AndroidScreen implements
		ResultsFragment.OnResultsListener,
		aDialogFragmentClickListener,
		PrintReceipt.printRecieptListener {
	/**
	 * Kept far above the codes 1 to 6 that the handler takes from BluetoothService, so print
	 * completion cannot be mistaken for a service event.
	 */
	private static final int MESSAGE_PRINT_DONE		= 1001;

	private FragmentTransaction fragmentTransaction;
	private BluetoothService 	myBTService;
	private Transaction 		myXact;
	private boolean				bPrintGraphics;
	/**
	 * Static, so it is shared by every instance of this screen. It is set only by createPDialog.
	 * The handler uses it without a null check on connect, on timeout 11 and on print done, so the
	 * dialog must exist before the connection completes.
	 */
	private static ProgressDialogFragment pDialog;
	private static String sMessage, sTitle;
	private String alertMsg;

	@SuppressLint("HandlerLeak")
	private final Handler mPrintHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Globals.myLogger.logString("PrintHandler Called:" + msg.what);
			switch (msg.what) {
			case 1: // state change
				Globals.myLogger.logString("MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED: // connected
					sMessage = getString(R.string.process_printer_connected);
					pDialog.newMessage(sMessage);

					// The task calls back onPostExecuteConcluded when it finishes, which is what
					// eventually posts MESSAGE_PRINT_DONE and ends the connection.
					PrintReceipt thePrintTask = new PrintReceipt();
					thePrintTask.setListener(Results.this);
					thePrintTask.execute();

					sMessage = getString(R.string.process_printing);
				pDialog.newMessage(sMessage);
					break;
				case BluetoothService.STATE_NONE: // not connected
					// A disconnect can arrive when no print was started here, so the dialog is
					// only touched when one exists.
					if (pDialog != null) {
						sMessage = getString(R.string.process_printer_disconnected);
						pDialog.newMessage(sMessage);
						pDialog.dismiss();
					}
					break;
				}

				break;
			case 2: // read
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				Globals.myLogger.logString("MESSAGE_READ:" + msg.arg1 + ":" + readMessage);
				break;

			case 3: // write
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);
				Globals.myLogger.logString("MESSAGE_WRITE:" + msg.arg1 + ":" + writeMessage);
				break;

			case 4: // device name
				// Connected to device
				Toast.makeText(getApplicationContext(), "Connected to " + msg.getData().getString("device_name"), Toast.LENGTH_SHORT).show();
				break;

			case 5: // toast
				alertMsg =  msg.getData().getString("toast");
				toastMsg(alertMsg);
				break;

			case 6: // timeout
				Globals.myLogger.logString("MESSAGE_TIMEOUT: " + msg.arg1);
				SerialMessage aMsg;
				// arg1 names which timer expired: 11 for print disconnect, 15 for connect, 8 for
				// an MP200 read.
				switch (msg.arg1) {
					case 11: // print disconnect
						aMsg = myBTService.getDevice().pre_disconnect();
						myBTService.write(aMsg.getBytes());
						myBTService.disconnect();
						sMessage = getString(R.string.process_printer_disconnected);
						pDialog.newMessage(sMessage);
						pDialog.dismiss();
						break;
					case 15: // connect
						// Acts only if the link is still pending. A connect that finished before
						// the timer fired is left alone.
						if (myBTService.getState() == BluetoothService.STATE_CONNECTING) { // still connecting
							Globals.myLogger.logString("TIMEOUT_CONNECT");
							aMsg = myBTService.getDevice().swipe_cancel();
							myBTService.write(aMsg.getBytes());
							if (pDialog != null)
								pDialog.dismiss();
							myBTService.disconnect();
							alertMsg =  "Connection Timed Out.";
							toastMsg(alertMsg);
						}
						break;
					case 8: // MP200 read
						Globals.myLogger.logString("Results: MESSAGE_MP200_READ");
						myBTService.disconnect();
						break;
				}
				break;
			case MESSAGE_PRINT_DONE:
				Globals.myLogger.logString("PRINT_DONE");
				// The device's pre-disconnect command is written before disconnect() so it goes
				// out while the link is still open. Clearing bPrinting here ends the flag that
				// PrintThread.run sets.
				SerialMessage aMsg2 = myBTService.getDevice().pre_disconnect();
				myBTService.write(aMsg2.getBytes());
				myBTService.disconnect();
				sMessage = getString(R.string.process_printer_disconnected);
				pDialog.newMessage(sMessage);
				myXact.bPrinting = false;
				break;
			}
		}
	};

	/**
	 * Captures the printer device and the parameter map when constructed. run() then emits the
	 * receipt top to bottom: header, date, amounts, payment details, signature, name, optional QR
	 * code and a form feed.
	 */
	public class PrintThread extends Thread {
		private BTDevice mPrinter;
		private ePNMap myMap;

		public PrintThread() {
			setName("ePNM_PrintThread");
			mPrinter = myBTService.getDevice();
			myMap = Globals.myMap;
		}

		public void run() {
			Globals.myLogger.logString("Printing Receipt");
			myXact.bPrinting = true;

			String SoloDeviceID	= myMap.getValue("DevID");
			String TranType		= myXact.TranType.name();
			String TotalAmount	= MoneyUtils.bDtoString(myXact.Amount);
			String TipAmount	= MoneyUtils.bDtoString(myXact.Tip);
			String TaxAmount	= MoneyUtils.bDtoString(myXact.Tax);
			// The printed Total adds only positive tip and tax. For example, Amount 10.00 with Tip
			// 2.00 and Tax 0.80 gives 12.80. A zero or negative tip adds nothing.
			BigDecimal tempAmount = myXact.Amount;

			if (myXact.Tip.signum() > 0)
				tempAmount = tempAmount.add(myXact.Tip);

			if (myXact.Tax.signum() > 0)
				tempAmount = tempAmount.add(myXact.Tax);

			String CombinedAmount = MoneyUtils.bDtoString(tempAmount);

			boolean bGraphics = true;

			if (myMap.getValue(res.getString(R.string.global_param_Company)) != null) {
				String currentLine = "^b" + myMap.getValue(res.getString(R.string.global_param_Company));
				print(currentLine, bGraphics);
			}

			if (myMap.getValue("Address") != null)
				print(myMap.getValue("Address"), bGraphics);

			String myCity = myMap.getValue("City");
			String myState = myMap.getValue("Sate");
			String myZip = myMap.getValue("Zip");
			// Prints all three when present, else city and state, else state and zip, else zip
			// alone. City alone, or city with only zip, prints no city.
			if ((myCity != null) && (myState != null) && (myZip != null))
				print(myCity + ", " + myState + " " + myZip, bGraphics);
			else if ((myCity != null) && (myState != null))
				print(myCity + ", " + myState, bGraphics);
			else if ((myState != null) && (myZip != null))
				print(myState + " " + myZip, bGraphics);
			else if (myZip != null)
				print(myZip, bGraphics);

			if (myMap.getValue("Phone") != null)
				print(myMap.getValue("Phone"), bGraphics);

			print(" ", false);

			// XactID must start with 14 digits laid out year, month, day, hour, minute, second. A
			// shorter or non-numeric ID throws here. One is subtracted from the month because
			// GregorianCalendar months are zero-based, so "03" becomes 2.
			int year = Integer.parseInt(myXact.XactID.substring(0, 4));
			int month = Integer.parseInt(myXact.XactID.substring(4, 6)) - 1;
			int day = Integer.parseInt(myXact.XactID.substring(6, 8));
			int hour = Integer.parseInt(myXact.XactID.substring(8, 10));
			int min = Integer.parseInt(myXact.XactID.substring(10, 12));
			int sec = Integer.parseInt(myXact.XactID.substring(12, 14));
			GregorianCalendar dateTime = new GregorianCalendar(year, month, day, hour, min, sec);
			print("^b" + TranType + " Transaction", bGraphics);
			print((String) DateFormat.format("MMM dd, yyyy h:mmaa", dateTime), bGraphics);

			print(" ", false);

			printColumns("DeviceID", SoloDeviceID);
			print(" ", false);
			printColumns("Amount", TotalAmount);

			// The underline goes on the last line above Total. Tax is underlined only when no tip
			// line follows it, and a tip line is always underlined.
			if (myXact.Tax.signum() > 0 && myXact.Tip.signum() == 0)
				printColumns("Tax", TaxAmount, true);
			else if (myXact.Tax.signum() > 0)
				printColumns("Tax", TaxAmount);

			if (myXact.Tip.signum() > 0)
				printColumns("Tip", TipAmount, true);

			// With neither tax nor tip, Amount already equals the total, so no Total line is
			// printed.
			if (myXact.Tax.signum() > 0 || myXact.Tip.signum() > 0)
				printColumns("Total", CombinedAmount);

			printColumns("Description", " ");
			print("   " + myXact.Description);

			print(" ", false);

			switch (myXact.PayType.get()) {
				case PaymentType.CREDIT: // credit
					String CardType = myXact.CardData.getCardType().toString();
					String CardNo = myXact.CardData.getTruncatedCardNum();
					printColumns("Payment", CardType);
					printColumns("Card No", CardNo);
					printColumns("Auth", myXact.AuthCode);
					break;
				case PaymentType.CHECK: // check
					// Masks every character except the last four. "123456789" prints as
					// "XXXXX6789", and an account of four characters or fewer prints unchanged.
					char[] theAcctNo = myXact.Check.Account.toCharArray();
					for (int i = 0; i < theAcctNo.length - 4; i++) {
						theAcctNo[i] = 'X';
					}
					printColumns("Payment", "Check");
					printColumns("Routing", myXact.Check.Routing);
					printColumns("Account", String.valueOf(theAcctNo));
					printColumns("Check No", myXact.Check.CheckNum);
					break;
				case PaymentType.CASH: // cash
					printColumns("Payment", "Cash");
					break;
			}

			// The signature image is used only when graphics printing is on and signature bytes
			// exist. Otherwise a blank line is printed for signing by hand.
			if ((bPrintGraphics) && (myXact.Signature != null) && myXact.Signature.length > 0 )
				printSignature();
			else
				printSigLine();

			// A name, when present, is printed as "Last, First". Without a name, the caption under
			// the signature depends on the payment type.
			if ((myXact.FirstName.length()>0) || (myXact.LastName.length()>0)){
				String sName = "";
				if ((myXact.FirstName.length()>0) && (myXact.LastName.length() > 0) )
					sName = myXact.LastName + ", " + myXact.FirstName;
				else if (myXact.FirstName.length()>0)
					sName = myXact.FirstName;
				else
					sName = myXact.LastName;
				print(sName, bGraphics);
			}
			else {
				switch (myXact.PayType.get()) {
					case PaymentType.CREDIT: // credit
						print("Cardholder Signature", bGraphics);
						break;
					case PaymentType.CHECK: // check
						print("Account Holder Signature", bGraphics);
						break;
					default:
						print("Signature", bGraphics);
				}
			}

			if ((bPrintGraphics) && (myXact.QRCode != null) && myXact.QRCode.length > 0 ) {
				printQRCode();
				String qrMsg = "Use a QR code scanner on your smart phone to scan the code above for offers and promotions";
				if (myMap.getValue(res.getString(R.string.global_param_Company)) != null)
					qrMsg += " from " + myMap.getValue(res.getString(R.string.global_param_Company)) + ".";
				else
					qrMsg += ".";
				print(qrMsg, bGraphics);
			}

			formFeed();

			// Hands completion to the main thread, where the handler disconnects the printer.
			mPrintHandler.obtainMessage(MESSAGE_PRINT_DONE, -1, -1).sendToTarget();
		}

		private void print(String aString) {
			print(aString, false);
		}

		private void print(String aString, boolean bGraphics) {
			SerialMessage aMsg = mPrinter.getPrintLine(aString, bGraphics);
			myBTService.write(aMsg.getBytes());
		}

		private boolean printTest() {
			SerialMessage aMsg = mPrinter.getPrintTest();
			myBTService.write(aMsg.getBytes());
			return true;
		}

		private void formFeed() {
			SerialMessage aMsg = mPrinter.getFormFeed();
			myBTService.write(aMsg.getBytes());
		}

		private void printSigLine() {
			SerialMessage aMsg = mPrinter.getSigLine();
			myBTService.write(aMsg.getBytes());
		}

		private void printSignature() {
			print(" ", false);
			SerialMessage aMsg = mPrinter.getPrintPNG(myXact.Signature);
			myBTService.write(aMsg.getBytes());
			aMsg = mPrinter.getMidLine();
			// A printer that returns an empty mid line gets a signature line from getSigLine(0)
			// instead.
			if (aMsg.length() == 0)
				aMsg = mPrinter.getSigLine(0);
			myBTService.write(aMsg.getBytes());
		}

		private void printQRCode() {
			print(" ", false);
			SerialMessage aMsg = mPrinter.getPrintPNG(myXact.QRCode);
			myBTService.write(aMsg.getBytes());
		}

		private void printColumns(String aLabel, String aValue) {
			printColumns(aLabel, aValue, false);
		}

		private void printColumns(String aLabel, String aValue, boolean bUnderline) {
			// The label is right-aligned in colLen characters and the value in colLen + 2, with a
			// colon between. For a print width of 32, colLen is 14 and the text spans 14 + 1 + 16
			// = 31 characters. %s does not truncate, so longer values overflow the row.
			int colLen = (mPrinter.printWidth() / 2) - 2;
			String fmt = "^E%" + colLen + "s:^e%" + (colLen + 2) + "s";
			if (bUnderline)
				fmt = "^u" + fmt;
			print(String.format(fmt, aLabel, aValue));
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// The service is a shared instance, so each time this screen starts it reclaims the
		// handler and context that other screens may have set.
		myBTService = BluetoothService.getInstance();
		myBTService.setHandler(mPrintHandler);
		myBTService.setContext(this);
		myXact = Transaction.getTransaction();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen drops the payment details and closes any open device link, so a later
		// print must reconnect.
		myXact.resetPaymentInfo();
		PayDetailLeftFragment.bPayTypeSelected = false;
		if (myBTService.getDevice() != null) {
			myBTService.getDevice().clearReadBuffer();
			myBTService.disconnect();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (myBTService.getDevice() != null) {
			// An EMV reader used for a swipe (MSR) is sent the device's response message when the
			// screen comes back.
			if (myBTService.getDevice().isEMVDevice()) {
				if (myXact.ProcessAs.getCurrent() == ProcessType.MSR) {
					BTDevice aDevice = myBTService.getDevice();
					SerialMessage aMsg = aDevice.sendResponse();
					myBTService.write(aMsg.getBytes());
				}
			}
		}
	}

	@Override
	public void buildScreen() {
		setContentView(R.layout.results);

		// Fragments are added only once per instance. The tag lookup keeps a ResultsFragment that
		// survived recreation from being added a second time.
		if (fragmentTransaction == null) {
			fragmentTransaction = getFragmentManager().beginTransaction();

			/**
			 * Get the Results Fragment
			 */
			Fragment existingFragment = getFragmentManager().findFragmentByTag("Result_Fragment_Tag");

			if (existingFragment == null) {
				ResultsFragment myResults = new ResultsFragment();
				fragmentTransaction.add(R.id.results_content_holder, myResults, "Result_Fragment_Tag");
			}

			fragmentTransaction = getBannerPhone(fragmentTransaction, R.id.results_banner_holder);

			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void cancel() {
		// TYPE is static and is read again by posBtnClicked, so it must be set before the dialog
		// is shown.
		AlertDialogFragment.TYPE = AlertDialogFragment.CANCEL_TRANSACTION;
		getAlertDialogFragment();
	}

	@Override
	public void back() {
		myXact.resetPaymentInfo();
		Intent myIntent;
		myIntent = new Intent(this, PayInfo.class);
		startActivity(myIntent);
	}

	@Override
	public void done() {
		myXact.bComplete = true;
		myXact.reset();
		resetArrayLists();
		PayDetailLeftFragment.bPayTypeSelected = false;
		getHome();
	}

	@Override
	public void getAlertDialogFragment() {
		/**
		 * Create and display the AlertDialog fragment
		 */
		final FragmentTransaction ft = getFragmentManager().beginTransaction();

		// Queue removal of a fragment left over from a previous screen view
		Fragment prev = getFragmentManager().findFragmentByTag(AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		AlertDialogFragment newFragment = new AlertDialogFragment();
		newFragment.show(ft, AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
	}

	@Override
	public void print() {

		AlertDialogFragment.TYPE = AlertDialogFragment.PRINTER_ON;
		getAlertDialogFragment();

	}
	public void progressDialog_PrinterConnect() {
		sMessage = getString(R.string.process_connect_printer);
		sTitle = getString(R.string.process_print);
		createPDialog();
	}
	public void createPDialog() {
		// Tagged with this activity's toString(). sMessage and sTitle must already be set, as
		// progressDialog_PrinterConnect does.
		pDialog = ProgressDialogFragment.newInstance(sMessage, sTitle);
		pDialog.show(getFragmentManager(), this.toString());

	}


	@Override
	public void onPostExecuteConcluded() {
		// Takes the same path as the end of PrintThread.run, so the handler ends both kinds of
		// print the same way.
		mPrintHandler.obtainMessage(MESSAGE_PRINT_DONE, -1, -1).sendToTarget();

	}

	@Override
	public void posBtnClicked(String tag) {
		switch (AlertDialogFragment.getTYPE()) {
			case AlertDialogFragment.PRINTER_ON: // print
				// connect() reports only whether the attempt started. The connected state arrives
				// later in the handler as a state-change message.
				boolean bConnected = myBTService.connect();
				if (bConnected) {
					progressDialog_PrinterConnect();
				} else {
					alertMsg = "Can't Initate Device Connect.";
					toastMsg(alertMsg);
				}
				break;

			case AlertDialogFragment.CANCEL_TRANSACTION: // cancel
				// Confirming cancel clears the transaction and returns home by the same path as
				// finishing.
				done();
				break;

			default:
		}
	}

	@Override
	public void negBtnClicked(String tag) {
		// nothing to do here
	}

	/**
	 * Hardware back does nothing here. Leaving is only through back(), done() or cancel().
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored on this screen
	}



}

/*
 * Prints a receipt for the current transaction over Bluetooth as a background task. doInBackground
 * takes merchant details from the global map and amounts, payment and signature data from the
 * transaction singleton. Each print helper asks the device object for an encoded message and
 * writes its bytes to the Bluetooth service, so the lines print in call order. onPostExecute then
 * notifies an optional listener on the UI thread.
 */
package com.veltaZo.ePNMobile.base.util;

import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.device.BTDevice;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

@SuppressWarnings("unused")
public class PrintReceipt extends AsyncTask<Void, Void, Void> {
	
	
	private BTDevice mPrinter;
	private BluetoothService myBTService = BluetoothService.getInstance();
	private boolean bPrintGraphics;
	private ePNMap myMap;
	private Transaction myXact = Transaction.getTransaction();
	
	public interface printRecieptListener{
		public void onPostExecuteConcluded();
	}
	
	private printRecieptListener mListener;
	
	public final void setListener(printRecieptListener listener) {
		mListener = listener;
	}
	
	
	public PrintReceipt() {
		Logger.getLogger();
        myXact = Transaction.getTransaction();
		// The device is fetched once here, so every line of this receipt goes to the same device
		// object.
		mPrinter = myBTService.getDevice();
		myMap = Globals.myMap;
	}
	
	protected void onPreExecute() {
		Log.i("ePNMobileLogger", "OnPreExecute : PrintReceipt");
		
	}

	@Override
	protected void onPostExecute(Void result){
		super.onPostExecute(null);
		Log.i("ePNMobileLogger", "OnPostExecute : PrintReceipt");
	
		
		// Runs on the UI thread only after doInBackground has issued every write.
		if(mListener != null){
			mListener.onPostExecuteConcluded();
		}
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		Globals.myLogger.logString("Printing Receipt");	
		int i;
		// Marks the shared transaction as printing before any output is sent.
		myXact.bPrinting = true;

		String deviceID, type, amount, tip, tax, total;
		deviceID = myMap.getValue("DevID");
		type = myXact.TranType.name();
		amount = MoneyUtils.bDtoString(myXact.Amount);
		tip = MoneyUtils.bDtoString(myXact.Tip);
		tax = MoneyUtils.bDtoString(myXact.Tax);
		
		BigDecimal finalAmount = myXact.Amount;
		// Only a positive tip or tax is added. Amount 10.00 with tip 2.00 and tax 0.00 gives a
		// total of 12.00.
		if(myXact.Tip.signum() > 0) {
			finalAmount = finalAmount.add(myXact.Tip);
		}
		
		if(myXact.Tax.signum() > 0) {
			finalAmount = finalAmount.add(myXact.Tax);
		}
		
		total = MoneyUtils.bDtoString(finalAmount);
		
		// Print the header
		if(myMap.getValue(Globals.appContext.getString(R.string.global_param_Company)) != null)
			print("^b" + myMap.getValue(Globals.appContext.getString(R.string.global_param_Company)), true);
		
		if(myMap.getValue("Address") != null)
			print(myMap.getValue("Address"), true);
		
		String city = myMap.getValue("City");
		String state = myMap.getValue("Sate");
		String zip = myMap.getValue("Zip");
			
		// Prints the fullest combination of city, state and zip that is present. A city without a
		// state is left out.
		if(city != null && state != null && zip != null) {
			print(city + ", " + state + " " + zip, true);
		} else if(city != null && state != null ) {
			print(city + ", " + state, true);
		} else if(state != null && zip != null) {
			print(state + " " + zip, true);
		} else if(zip != null){
			print(zip, true);
		}
		
		if(myMap.getValue("Phone") != null)
			print(myMap.getValue("Phone"), true);

		print( " ", false);
		
		// XactID must begin with 14 digits, read as year, month, day, hour, minute and second. A
		// shorter or non-numeric ID throws.
		int year = Integer.parseInt(myXact.XactID.substring(0, 4));
		int month = Integer.parseInt(myXact.XactID.substring(4, 6)) - 1; // Calendar months start at 0
		int day = Integer.parseInt(myXact.XactID.substring(6, 8));
		int hour = Integer.parseInt(myXact.XactID.substring(8,10));
		int minute = Integer.parseInt(myXact.XactID.substring(10, 12));
		int second = Integer.parseInt(myXact.XactID.substring(12, 14));

		GregorianCalendar refTime = new GregorianCalendar(
				year, month, day,
				hour, minute, second);
		
		// Print the transaction details
		print("^b" + type + " Transaction", true);
		print( (String) DateFormat.format("MMM dd, yyyy h:mmaa", refTime), true);
		
		print(" ", false);
		
		printColumns("DeviceID", deviceID);
		
		print(" ", false);

		printColumns("Amount", amount);
		// Tax is underlined only when it is the last line added above Total, that is, when there
		// is no tip. Otherwise the tip line carries the underline.
		if(myXact.Tax.signum() > 0 && myXact.Tip.signum() == 0) {
			printColumns("Tax", tax, true);
		} else if (myXact.Tax.signum() > 0) {
			printColumns("Tax", tax);
		}
		
		if(myXact.Tip.signum() > 0) {
			printColumns("Tip", tip, true);
		}
		
		// Total is printed only when something was added to the amount.
		if(myXact.Tax.signum() > 0 || myXact.Tip.signum() > 0) {
			printColumns("Total", total);
		}
		
		printColumns("Description", " ");
		print("   " + myXact.Description);
		print(" ", false);
		
		// NONE prints no payment lines.
		switch(myXact.PayType.get()) {
		case PaymentType.CREDIT:
			String cardType = myXact.CardData.getCardType().toString();
			String cardNum = myXact.CardData.getTruncatedCardNum();
			printColumns("Payment", cardType);
			printColumns("Card No", cardNum);
			printColumns("Auth", myXact.AuthCode);
			break;
		case PaymentType.CHECK:
			char[] acctNum = myXact.Check.Account.toCharArray();
			// All but the last four characters are masked, so "123456789" prints as "XXXXX6789".
			// An account of four characters or fewer prints unchanged.
			for(i=0; i < acctNum.length - 4; i++) {
				acctNum[i] = 'X';
			}
			printColumns("Payment", "Check");
			printColumns("Routing", myXact.Check.Routing);
			printColumns("Account", String.valueOf(acctNum));
			printColumns("Check No", myXact.Check.CheckNum);
			break;
		case PaymentType.CASH:
			printColumns("Payment", "Cash");
			break;
		}
		
		// Graphics need bPrintGraphics set and a non-empty signature image. Otherwise the device's
		// signature line is printed.
		if(bPrintGraphics && myXact.Signature != null && myXact.Signature.length > 0) {
			printSignature();
		} else {
			printSigLine();
		}

		// A known name prints as "Last, First" or as the single name given. Otherwise a caption
		// chosen by payment type goes under the signature area.
		if((myXact.FirstName.length() > 0) || (myXact.LastName.length() > 0)) {
			String name = "";
			if(myXact.FirstName.length() > 0 && myXact.LastName.length() > 0) {
				name = myXact.LastName + ", " + myXact.FirstName;
			} else {
				if(myXact.FirstName.length() > 0) {
					name = myXact.FirstName;
				} else {
					name = myXact.LastName;
				}
			}
			print(name, true);
		} else {
			switch(myXact.PayType.get()) {
			case PaymentType.CREDIT:
				print("Cardholder Signature", true);
				break;
			case PaymentType.CHECK:
				print("Account Holder Signature", true);
				break;
			default:
				print("Signature", true);
				break;
			
			}
		}
		
		if(bPrintGraphics && myXact.QRCode != null && myXact.QRCode.length > 0) {
			printQRCode();
			print("Use a QR code scanner on your smart phone to scan the code above for offers and promotions" + (myMap.getValue(Globals.appContext.getString(R.string.global_param_Company)) != null ? " from " + myMap.getValue(Globals.appContext.getString(R.string.global_param_Company)) + "." : "."), true);
		}
		
		formFeed();
		return null;
	}
	
	private void print(String text) {
		print(text, false);
	}
	
	private void print(String text, boolean center) {
		SerialMessage message = mPrinter.getPrintLine(text, center);
		myBTService.write(message.getBytes());
	}
	
	private boolean printTest() {
		SerialMessage test = mPrinter.getPrintTest();
		myBTService.write(test.getBytes());
		
		return true;
	}
	
	private void formFeed() {
		SerialMessage feed = mPrinter.getFormFeed();
		myBTService.write(feed.getBytes());
	}
	
	private void printSigLine() {
		SerialMessage sigLine = mPrinter.getSigLine();
		myBTService.write(sigLine.getBytes());
	}
	
	private void printSignature() {
		print(" ", false);
		SerialMessage graph = mPrinter.getPrintPNG(myXact.Signature);
		myBTService.write(graph.getBytes());
		SerialMessage midLine = mPrinter.getMidLine();
		// A device with no mid line returns an empty message, and getSigLine(0) is used in its
		// place.
		if(midLine.length() == 0) {
			midLine = mPrinter.getSigLine(0);
		}
		myBTService.write(midLine.getBytes());
	}
	
	private void printQRCode() {
		print(" ", false);
		SerialMessage graph = mPrinter.getPrintPNG(myXact.QRCode);
		myBTService.write(graph.getBytes());
	}
	
	private void printColumns(String preamble, String right) {
		printColumns(preamble, right, false);
	}
	
	private void printColumns(String preamble, String right, boolean underline) {

		String format;
		// Splits the printer width into two right-aligned columns joined by a colon, with the left
		// one two characters narrower. A width of 32 gives the format "^E%14s:^e%16s".
		int leftWidth = (mPrinter.printWidth() / 2) - 2;
		int rightWidth = (mPrinter.printWidth() / 2);
		
		StringBuilder sb = new StringBuilder("^E%");
		sb.append(leftWidth);
		sb.append( "s:^e%");
		sb.append(rightWidth);
		sb.append( "s");
		
		if(underline) {
			// The underline marker goes at the very start of the line.
			sb.insert(0, "^u");
		}


		format = sb.toString();
		print( String.format(format, preamble, right));
	}
}

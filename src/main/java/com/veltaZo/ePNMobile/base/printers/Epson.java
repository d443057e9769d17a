/*
 * Drives an Epson receipt printer through the epos2 SDK. It turns the current transaction's JSON
 * receipt layout into printer commands, sends them, can pulse the cash drawer, and reports
 * failures to the caller's Handler as PRINTER_ERROR_MSG. A print runs printReceipt, which closes
 * any earlier session, creates the SDK object in initializePrinter, fills its command buffer in
 * createReceiptData and its helpers, then connects and sends in printData. The single mPrinter
 * field is the shared state: it must be non-null before connecting, and cancelPrinter sets it back
 * to null. After a send, a close is scheduled on the main looper, and the next printReceipt
 * cancels it and closes at once instead.
 */
package com.veltaZo.ePNMobile.base.printers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Epson extends PrinterBase implements ReceiveListener, Printer {
	/**
	 * Column indexes into the value list built by formatItemListing; TOTAL_COLUMNS bounds its
	 * loop, so each item row reads exactly three values.
	 */
	final int COLUMN_0 = 0;
	final int COLUMN_1 = 1;
	final int COLUMN_2 = 2;
	final int TOTAL_COLUMNS = 3;
	/**
	 * Printer type codes; EpsonPrinterDiscovery compares its type only against BLUETOOTH_TYPE, so
	 * any other value, WIFI_TYPE included, takes the non-Bluetooth port path.
	 */
	public static final int WIFI_TYPE = 101;
	public static final int BLUETOOTH_TYPE = 102;
	/**
	 * When true, printData sends the buffer once for each copy enabled by the transaction and
	 * global flags; when false it sends once. printReceipt sets it on every call.
	 */
	private boolean withUserOptions;
	/**
	 * Milliseconds between a successful send and the scheduled closePrinter in printData.
	 */
	final int delayTime = 3000;
	private final String TAG = "Epson Printer";

	/**
	 * The SDK printer object; null means no session. initializePrinter creates it, cancelPrinter
	 * clears it, and most methods return early while it is null.
	 */
	private com.epson.epos2.printer.Printer mPrinter;
	/**
	 * Bound to the main looper, so the delayed close runs on the main thread whatever thread
	 * started the print; printReceipt clears all its pending callbacks.
	 */
	private Handler timerHandler;

	public boolean isWithUserOptions() {
		return withUserOptions;
	}

	public void setWithUserOptions(boolean withUserOptions) {
		this.withUserOptions = withUserOptions;
	}

	/**
	 * Constructs a Epson printer support class. This class initializes and
	 * communicates with the Epson TM-series printers.
	 * 
	 * @param context
	 *            - The Android context used to obtain the context's package.
	 *            This is used to get access to the global parameters.
	 * @param handler
	 *            - The Handler that the user supplies to obtain the results of
	 *            certain method calls.
	 */

	public Epson(Context context, Handler handler) {
		super(context);
		mHandler = handler;
		timerHandler = new Handler(Looper.getMainLooper());
	}

	/*
	 * Creates the Epson printer object once and registers this class for its
	 * receive events. Returns true if a printer object is available.
	 */
	private boolean initializePrinter() {
		Log.i(TAG, "Initialize Printer");
		// Reusing an existing object would keep its command buffer, which is why printReceipt
		// calls closePrinter first so each receipt starts from a new object.
		if (mPrinter != null) {
			return true;
		}

		try {

			// The series comes from the configured printer name via getPrinterSeries, and the
			// listener registration routes this object's events to onPtrReceive.
			mPrinter = new com.epson.epos2.printer.Printer(getPrinterSeries(), 0,
					mContext);
			mPrinter.setReceiveEventListener(this);

		} catch (Epos2Exception e) {
			Globals.getMyLogger().logString(
					"16842961 Unable to initialize Printer");
			// On failure mPrinter stays null, so openPrinter and printData return false until a
			// later call succeeds.
			mHandler.obtainMessage(PRINTER_ERROR_MSG).sendToTarget();
			return false;
		}
		return true;
	}

	/*
	 * Maps the configured printer name to the Epson printer series value.
	 */
	private int getPrinterSeries() {
		String printerString = Globals.myMap
				.getValue(mContext.getString(R.string.global_param_Printer));
		// Each check is a case-insensitive prefix match against a model name resource, tried in
		// this order; a name matching none, or a null name, falls through to the final default.
		if (StringUtils.startsWithIgnoreCase(printerString,
				mContext.getString(R.string.tm_p20))) {
			return 2;
		} else if (StringUtils.startsWithIgnoreCase(printerString,
				mContext.getString(R.string.tm_t20))) {
			return 6;
		} else if (StringUtils.startsWithIgnoreCase(printerString,
				mContext.getString(R.string.tm_m30))) {
			return 1;
		}
		return 12;
	}

	/*
	 * Returns the printer target stored in the global parameters.
	 */
	private String getConnectionString() {
		// Read on every openPrinter, so a changed setting takes effect at the next connect without
		// recreating the object.
		return Globals.myMap.getValue(mContext
				.getString(R.string.printer_ip_gobal_param));
	}

	/*
	 * The cash drawer needs to be opened when the open cash drawer global
	 * parameter is set to yes.
	 */
	private boolean needToOpenCashDrawer() {
		String openCashDrawerValue = Globals.myMap.getValue(mContext
				.getString(R.string.open_cash_drawer));
		if (StringUtils.isEmpty(openCashDrawerValue)
				|| !openCashDrawerValue
						.equalsIgnoreCase(mContext.getString(R.string.yes)))
			return false;

		return true;
	}

	/**
	 * Reached only through closePrinter, which has already checked that mPrinter is non-null; each
	 * failure is logged by its error name from getEposExceptionText.
	 */
	private void closePrinterInbackground() {
		Log.i(TAG, "Epson: closePrinterInBackground()");

		try {
			// Disconnect is still tried if endTransaction throws. cancelPrinter below still runs
			// either way.
			mPrinter.endTransaction();
		} catch (Epos2Exception e) {
			Logger.getLogger().logException("Epson: closePrinter()", e);
			Log.i(TAG,
					"Close Printer Exception: "
							+ getEposExceptionText(e.getErrorStatus()));
		}

		try {
			mPrinter.disconnect();
		} catch (Epos2Exception e) {
			Logger.getLogger().logException("Epson: closePrinter()", e);
			Log.i(TAG,
					"Close Printer Exception: "
							+ getEposExceptionText(e.getErrorStatus()));
		}

		cancelPrinter();
	}

	/*
	 * Method for closing the printer in the Epson library.
	 */
	@Override
	public void closePrinter() {
		Log.i(TAG, "Epson closePrinter()");

		// Null means there is nothing to close, so a scheduled close firing after a manual one
		// returns without effect.
		if (mPrinter == null) {
			return;
		}

		closePrinterInbackground();
	}

	/**
	 * Clearing the buffer and detaching the listener before dropping the reference means the next
	 * initializePrinter starts with an empty buffer and no stale event source.
	 */
	public void cancelPrinter() {
		Log.i(TAG, "Cancel Printer");

		if (mPrinter == null) {
			return;
		}

		mPrinter.clearCommandBuffer();
		mPrinter.setReceiveEventListener(null);
		mPrinter = null;
	}

	@Override
	public boolean openPrinter() {
		Log.i(TAG, "Epson openPrinter()");
		boolean result = true;

		if (mPrinter == null) {
			return false;
		}

		try {
			// Needs initializePrinter to have run first; the target comes from
			// getConnectionString. A connect failure returns right away without a disconnect.
			mPrinter.connect(getConnectionString(), -2);
		} catch (Epos2Exception e) {
			Log.i(TAG,
					"Open Printer Exception: "
							+ getEposExceptionText(e.getErrorStatus()));
			return false;
		}

		try {
			mPrinter.beginTransaction();
		} catch (Epos2Exception e) {
			Logger.getLogger().logException("Epson: beginTransaction()", e);
			Log.i(TAG,
					"Close Printer Exception: "
							+ getEposExceptionText(e.getErrorStatus()));
			result = false;
		}

		// When beginTransaction fails the connection is dropped again, so the printer is not left
		// connected with no transaction open; the result is false in either branch.
		if (!result) {
			try {
				mPrinter.disconnect();
			} catch (Epos2Exception e) {
				Log.i(TAG,
						"Close Printer Exception: "
								+ getEposExceptionText(e.getErrorStatus()));
				return false;
			}
		}

		return result;
	}

	@Override
	public void openCashDrawer() {
		Log.i(TAG, "Epson openCashDrawer()");
		PrinterStatusInfo status;

		// initializePrinter has already posted PRINTER_ERROR_MSG on its own failure, so the caller
		// receives two messages here.
		if (!initializePrinter()) {
			mHandler.obtainMessage(PRINTER_ERROR_MSG).sendToTarget();
			return;
		}

		try {
			// When called from printData the session is already open and printable, so openPrinter
			// is skipped; called on its own with no connection, it connects first.
			status = mPrinter.getStatus();
			if (!isPrintable(status)) {
				openPrinter();
			}

			// check for change drawer connector...
			String changeDrawerConnector = Globals.myMap
					.getValue(mContext
							.getString(R.string.change_drawer_connector));
			// The setting picks which drawer pulse is sent; any value other than "Yes"
			// (case-insensitive), including empty, uses the other pulse.
			if (!StringUtils.isEmpty(changeDrawerConnector)
					&& changeDrawerConnector.equalsIgnoreCase("Yes")) {
				mPrinter.addPulse(1, 1);
			} else {
				mPrinter.addPulse(0, 1);
			}
			mPrinter.sendData(-2);
			// Clearing after the send keeps the pulse out of the next print's buffer.
			mPrinter.clearCommandBuffer();
		} catch (Epos2Exception e) {
			Log.i(TAG, getEposExceptionText(e.getErrorStatus()));
			mHandler.obtainMessage(PRINTER_ERROR_MSG).sendToTarget();
			return;
		}
	}

	/*
	 * A printer counts as connected when a printer has been configured in the
	 * global parameters.
	 */
	@Override
	public boolean isPrinterConnected() {
		return Globals.myMap.getValue(mContext
				.getString(R.string.global_param_Printer)) == null ? false
				: true;
	}

	/**
	 * Printable means a status was returned with non-zero connection and online fields; a null
	 * status or either field at zero fails.
	 */
	private boolean isPrintable(PrinterStatusInfo status) {
		if (status == null) {
			return false;
		}

		if (status.getConnection() == 0) {
			return false;
		} else if (status.getOnline() == 0) {
			return false;
		}

		return true;
	}

	@Override
	public boolean printReceipt(boolean withUserOptions) {
		Log.i(TAG, "Epson printReceipt()");
		boolean result = false;

		setWithUserOptions(withUserOptions);

		// A close still pending from the last receipt is done now, before connecting again.
		timerHandler.removeCallbacksAndMessages(null);
		closePrinter();

		if (!initializePrinter()) {
			return result;
		}

		// The layout comes from the transaction's ReceiptData; a null layout makes
		// createReceiptData return false, so nothing is connected or sent.
		JSONArray receiptFormat = ePNStringUtils
				.getReceiptFormatFromJSON(myXact.ReceiptData);
		// The command buffer is filled before printData connects. printData clears it if the
		// connect fails.
		if (!createReceiptData(receiptFormat)) {
			return result;
		}
		if (!printData()) {
			return result;
		}
		result = true;
		return result;
	}

	private boolean printData() {
		Log.i(TAG, "Epson printData()");

		if (mPrinter == null) {
			return false;
		}

		if (!openPrinter()) {
			mPrinter.clearCommandBuffer();
			return false;
		}

		PrinterStatusInfo status = mPrinter.getStatus();
		if (!isPrintable(status)) {
			// Can't write to a printer if offline.
			closePrinter();
			return false;
		}

		try {
			// The buffer is cleared only after all sends, so each enabled flag sends the same
			// commands; with both flags off nothing is sent, yet the method still returns true.
			if (withUserOptions) {
				if (myXact.bPrintReceipt) {
					mPrinter.sendData(-2);
				}
				if (Globals.doPrintMerchantReceipt()) {
					mPrinter.sendData(-2);
				}
			} else {
				mPrinter.sendData(-2);
			}
			mPrinter.clearCommandBuffer();
			// At this point, the data has been sent to the printer.
			if (needToOpenCashDrawer()) {
				openCashDrawer();
			}
			// Use a delayed close printer function to clean up after 3
			// seconds.
			timerHandler.postDelayed(new Runnable() {
				public void run() {
					closePrinter();
				}
			}, delayTime);
		}

		catch (Epos2Exception e) {
			// On a send failure the session is closed at once and no delayed close is scheduled.
			Log.i(TAG, e.getMessage());
			closePrinter();
			return false;
		}
		return true;
	}

	/**
	 * Adds the printer commands for the receipt format to the printer's
	 * command buffer and finishes it with a paper cut.
	 * 
	 * @param receipt
	 *            - The receipt format entries.
	 * @return false if there is no receipt format, otherwise true.
	 */
	private boolean createReceiptData(JSONArray receipt) {
		if (receipt == null) {
			return false;
		}
		// Entries are handled in order; a JSON or printer exception in one entry is logged and
		// skipped, so a bad entry drops only its own output.
		for (int i = 0; i < receipt.length(); i++) {
			try {
				JSONObject tempObject = receipt.getJSONObject(i);
				String type = tempObject.getString("type");
				if (type.equalsIgnoreCase("text")) {
					String id = tempObject.getString("id");
					String align = tempObject
							.getString(Globals.appContext.getResources()
									.getString(R.string.align));
					int alignment = getTextAlign(align);
					// The alignment is set before the MerchantCopy check, so it is still applied
					// for that entry even though no text follows.
					mPrinter.addTextAlign(alignment);
					// Reaching MerchantCopy ends the loop; no later entries are added, but the cut
					// below still is.
					if (id.equalsIgnoreCase("MerchantCopy")) {
						// Found the merchant copy.
						break;
					}
					String value = "";
					// Ids containing "verbiage" or equal to TopText or BotText hold their value as
					// an array; only its first element is printed, with double quotes removed.
					// Other ids hold a plain string.
					if (!id.toLowerCase().contains("verbiage")
							&& !id.equalsIgnoreCase("BotText")
							&& !id.equalsIgnoreCase("TopText")) {
						value = tempObject.getString(mContext
								.getString(R.string.value));
					} else {
						JSONArray jsonArray = tempObject
								.getJSONArray(Globals.appContext
										.getResources().getString(
												R.string.value));

						value = jsonArray.getString(0);
						value = value.replace("\"", "");
					}
					// Any value containing the substring "null" is left off the receipt.
					if (!value.contains("null") && value != null) {
						mPrinter.addText(value + "\n");
					}
				} else if (type.equalsIgnoreCase("lineFeed")) {
					// The count is passed straight to addFeedLine.
					int lineFeed = tempObject.getInt("count");
					mPrinter.addFeedLine(lineFeed);
				} else if (type.equalsIgnoreCase("image")) {
					String id = tempObject.getString("id");

					// Only SigCap images print: the transaction's Signature bytes are decoded,
					// centered (alignment 1 as in getTextAlign) and followed by a line break.
					if (id.equalsIgnoreCase("SigCap")) {
						// Load the signature from myXact.
						Bitmap signature = BitmapFactory.decodeByteArray(
								myXact.Signature, 0, myXact.Signature.length);
						mPrinter.addTextAlign(1);
						mPrinter.addImage(
								signature,
								0,
								0,
								signature.getWidth(),
								signature.getHeight(),
								1,
								0,
								0,
								-2.0,
								-2);
						mPrinter.addText("\n");
					}
				} else if (type.equalsIgnoreCase("itemListing")) {
					JSONArray columns = tempObject
							.getJSONArray(Globals.appContext.getResources()
									.getString(R.string.columns));
					// A failed item row posts PRINTER_ERROR_MSG, but the loop goes on with the
					// next entry.
					boolean didSucceed = formatItemListing(columns);
					if (!didSucceed) {
						mHandler.obtainMessage(PRINTER_ERROR_MSG).sendToTarget();
					}
				} else if (type.equalsIgnoreCase("labelRightValuePair")) {
					JSONArray columns = tempObject
							.getJSONArray(Globals.appContext.getResources()
									.getString(R.string.columns));
					// A transaction-id pair is printed by checkForXactID in its own layout; every
					// other pair goes through formatRightValuePair.
					boolean xactid = checkForXactID(columns);
					if (!xactid) {
						formatRightValuePair(columns);
					}
				}
			} catch (JSONException e) {
				Log.i(TAG, e.getMessage());
			} catch (Epos2Exception e) {
				Log.i(TAG, e.getMessage());
			}
		}
		// Add the paper cut.
		try {
			// A cut failure is reported, but the method still returns true, so printData still
			// sends.
			mPrinter.addCut(1);
		} catch (Epos2Exception ex) {
			Logger.getLogger().logString("Epson AddCut: " + ex.getMessage());
			mHandler.obtainMessage(PRINTER_ERROR_MSG).sendToTarget();
		}
		return true;
	}

	private boolean checkForXactID(JSONArray columns) {
		try {
			// Matches only when there are at least two columns and the first has id
			// PaymentXactIDLabel_. The label is printed left-aligned as "TranID" plus a tab in one
			// text style, then the second column's value in another with no line break; true means
			// the pair is fully handled.
			if (columns.length() > 1
					&& columns.getJSONObject(0).getString("id")
							.equalsIgnoreCase("PaymentXactIDLabel_")) {
				mPrinter.addTextAlign(0);
				mPrinter.addTextStyle(0, 0, 1, -2);
				JSONObject rightObject = columns.getJSONObject(1);
				mPrinter.addText("TranID\t");
				mPrinter.addTextStyle(0, 0, 0, -2);
				mPrinter.addText(rightObject.getString("value"));
				return true;
			}
		} catch (JSONException ex) {
			Logger.getLogger().logException("checkForXactID", ex);
		} catch (Epos2Exception ex) {
			Logger.getLogger().logException("checkForXactID", ex);
		}
		return false;
	}

	// Maps an alignment name to the Epson alignment value (0 left, 1 center, 2 right).
	private int getTextAlign(String align) {
		int alignment = 0;

		if (align.equalsIgnoreCase("center")) {
			alignment = 1;
		} else if (align.equalsIgnoreCase("left")) {
			alignment = 0;
		} else if (align.equalsIgnoreCase("right")) {
			alignment = 2;
		} else {
			// Unrecognized names such as "justify" fall back to center, the same as "center".
			alignment = 1;
		}

		return alignment;
	}

	private boolean formatItemListing(JSONArray itemListing) {
		boolean result = false;
		try {
			// Collects each column's value in order; the switch below reads indexes 0 to 2, so a
			// listing needs at least three columns, and any extra columns are ignored.
			ArrayList<String> pairs = new ArrayList<String>();
			JSONObject tempObject;
			for (int i = 0; i < itemListing.length(); i++) {
				tempObject = itemListing.getJSONObject(i);
				pairs.add(tempObject.getString(mContext
						.getString(R.string.value)));
			}

			String tempString = "";
			for (int i = 0; i < TOTAL_COLUMNS; i++) {
				switch (i) {
				case COLUMN_0:
					// One receipt line per item: column 0 ends with a tab, column 1 is padded by
					// formatLineItemSpacing, and column 2 ends the line.
					tempString = pairs.get(COLUMN_0) + "\t";
					mPrinter.addText(tempString);
					break;
				case COLUMN_1:
					String itemExtendedPriceString = pairs.get(COLUMN_1);
					tempString = formatLineItemSpacing(itemExtendedPriceString);
					mPrinter.addText(tempString);
					break;
				case COLUMN_2:
					String itemMultiplierString = pairs.get(COLUMN_2);
					tempString = itemMultiplierString + "\n";
					mPrinter.addText(tempString);
					break;
				default:
					break;
				}
			}
			result = true;
		} catch (Epos2Exception e) {
			e.printStackTrace();
			result = false;
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
			// Only JSON errors go through ShowErrorMessage, which just logs.
			ShowErrorMessage(Globals.appContext.getResources().getString(
					R.string.JSONException), "formatItemListing");
		}
		return result;
	}

	/**
	 * Pads a value with the tab resource so the next column lines up, counting 7-character tab
	 * stops.
	 */
	private String formatLineItemSpacing(String itemReceiptValue) {
		String tabCharacter = Globals.appContext.getResources().getString(
				R.string.tab);
		String returnValue = "";

		int itemLength = itemReceiptValue.length();
		int limit = 21;
		int tabSize = 7;

		// Calculate remainder and divider value.
		int remainder = itemLength % tabSize;
		int divider = itemLength / tabSize;

		// Over 21 characters the value is cut to its first 20 characters plus one tab; a
		// 25-character value keeps 20.
		if (itemLength > limit) {
			returnValue = itemReceiptValue.substring(0, limit - 1)
					+ tabCharacter;
		} else {
			// Lengths 0 to 6 give divider 0 and three tabs; 7 gives divider 1, remainder 0 and
			// three tabs; 10 gives remainder 3 and two tabs; 14 to 21 give divider 2 or 3 and one
			// tab.
			switch (divider) {
			case 0:
				returnValue = itemReceiptValue + tabCharacter + tabCharacter
						+ tabCharacter;
				break;
			case 1:
				if (remainder == 0) {
					returnValue = itemReceiptValue + tabCharacter
							+ tabCharacter + tabCharacter;
				} else {
					returnValue = itemReceiptValue + tabCharacter
							+ tabCharacter;
				}
				break;
			case 2:
			case 3:
				returnValue = itemReceiptValue + tabCharacter;
				break;
			}
		}

		return returnValue;
	}

	private void formatRightValuePair(JSONArray pairs) {
		try {
			JSONObject tempObject;

			// A TM-P20 name gets one leading tab and other printers two; this check is
			// case-sensitive, unlike getPrinterSeries.
			if (Globals.myMap
					.getValue(mContext.getString(R.string.global_param_Printer))
					.startsWith("TM-P20")) {
				mPrinter.addText("\t");
			} else
				mPrinter.addText("\t\t");

			for (int i = 0; i < pairs.length(); i++) {
				tempObject = pairs.getJSONObject(i);

				// Column 0 is the label, printed in one text style and padded by
				// formatRightValuePairSpacing; column 1 is its value in another style, ending the
				// line. Columns past 1 are ignored.
				switch (i) {
				case 0:
					String labelString = Globals.appContext.getResources()
							.getString(R.string.value);
					mPrinter.addTextStyle(0, 0, 1, -2);
					labelString = formatRightValuePairSpacing(tempObject
							.getString(labelString));
					mPrinter.addText(labelString);
					break;

				case 1:// Value for the earlier label
					String valueString = Globals.appContext.getResources()
							.getString(R.string.value);
					mPrinter.addTextStyle(0, 0, 0, 1);
					valueString = tempObject.getString(valueString) + "\n";
					mPrinter.addText(valueString);
					break;

				default:
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.obtainMessage(PRINTER_ERROR_MSG).sendToTarget();
		} catch (Epos2Exception e) {
			e.printStackTrace();
			mHandler.obtainMessage(PRINTER_ERROR_MSG).sendToTarget();
		}
	}

	private String formatRightValuePairSpacing(String itemReceiptValue) {
		// Uses the same 7-character stops: length 5 or 7 gets two tabs, 10 gets one, and any
		// length of 14 or more gets one.
		int divider = itemReceiptValue.length() / 7;
		int remainder = itemReceiptValue.length() % 7;
		String returnValue = "";
		switch (divider) {
		case 0:
			returnValue = itemReceiptValue + "\t\t";
			break;
		case 1:
			if (remainder == 0) {
				returnValue = itemReceiptValue + "\t\t";
			} else {
				returnValue = itemReceiptValue + "\t";
			}
			break;
		default:
			returnValue = itemReceiptValue + "\t";
			break;
		}
		return returnValue;
	}

	private void ShowErrorMessage(String title, String func) {
		Log.i(TAG, "Error: " + title + "from method: " + func);
	}

	/**
	 * Returns the name of an Epos2Exception error status.
	 * 
	 * @return The error name, or the status number if it is unknown.
	 */
	private String getEposExceptionText(int state) {
		String return_text = "";
		// Maps the known status constants to their names for logging; an unlisted status is
		// written as its decimal number.
		switch (state) {
		case Epos2Exception.ERR_PARAM:
			return_text = "ERR_PARAM";
			break;
		case Epos2Exception.ERR_CONNECT:
			return_text = "ERR_CONNECT";
			break;
		case Epos2Exception.ERR_TIMEOUT:
			return_text = "ERR_TIMEOUT";
			break;
		case Epos2Exception.ERR_MEMORY:
			return_text = "ERR_MEMORY";
			break;
		case Epos2Exception.ERR_ILLEGAL:
			return_text = "ERR_ILLEGAL";
			break;
		case Epos2Exception.ERR_PROCESSING:
			return_text = "ERR_PROCESSING";
			break;
		case Epos2Exception.ERR_NOT_FOUND:
			return_text = "ERR_NOT_FOUND";
			break;
		case Epos2Exception.ERR_IN_USE:
			return_text = "ERR_IN_USE";
			break;
		case Epos2Exception.ERR_TYPE_INVALID:
			return_text = "ERR_TYPE_INVALID";
			break;
		case Epos2Exception.ERR_DISCONNECT:
			return_text = "ERR_DISCONNECT";
			break;
		case Epos2Exception.ERR_ALREADY_OPENED:
			return_text = "ERR_ALREADY_OPENED";
			break;
		case Epos2Exception.ERR_ALREADY_USED:
			return_text = "ERR_ALREADY_USED";
			break;
		case Epos2Exception.ERR_BOX_COUNT_OVER:
			return_text = "ERR_BOX_COUNT_OVER";
			break;
		case Epos2Exception.ERR_BOX_CLIENT_OVER:
			return_text = "ERR_BOX_CLIENT_OVER";
			break;
		case Epos2Exception.ERR_UNSUPPORTED:
			return_text = "ERR_UNSUPPORTED";
			break;
		case Epos2Exception.ERR_FAILURE:
			return_text = "ERR_FAILURE";
			break;
		default:
			return_text = String.format("%d", Integer.valueOf(state));
			break;
		}
		return return_text;
	}

	@Override
	public void onPtrReceive(com.epson.epos2.printer.Printer printer, int code, PrinterStatusInfo status, String printJobID) {
		// Only logs. No result is forwarded to mHandler, so printData counts a print as done when
		// sendData does not throw.
		Log.i(TAG, "Epson onPtrReceive");
		Log.i(TAG, "String: "  + printJobID);
	}

	@Override
	public boolean isScannerConnected() {
		return false;
	}
}

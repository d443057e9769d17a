/*
 * Keeps one process-wide ring buffer of 250 timestamped text lines and can post it to a diagnostic
 * server. getLogger creates the shared instance on first use. logString prefixes the time and
 * hands the line to xLogString, which stores it at the head and advances the head with
 * wrap-around. postLog starts SendLogsTask, an inner task that reads the same buffer and head. It
 * posts them with configuration, device and current transaction details, then shows a toast with
 * the outcome.
 */
package com.veltaZo.ePNMobile.base.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;

import java.util.Calendar;

/**
 * Singleton logging class for logging runtime information into a ring buffer
 */
public class Logger 
{
	/**
	 * Shared by every getLogger caller once created.
	 */
	protected static Logger _loggerInstance = null;
	protected int iNumLines = 250;
	/**
	 * Slot for the next line; once the buffer has wrapped it also marks the oldest line.
	 */
	protected int iLine = 0;
	protected String[] myLines;
	/**
	 * When true, lines and logging failures are echoed to logcat as well.
	 */
	protected boolean bDebug = false;
	protected String myPeripheral;

	protected Logger () {
		iNumLines = 250;
		iLine = 0;
		// Slots start as null here, whereas resetLog fills them with empty strings.
		myLines = new String[iNumLines];
		bDebug = false;
	}

	/**
	 * Get the instance of the logger
	 * 
	 * @return Logger
	 */
	public static Logger getLogger() {
		if (_loggerInstance == null) {
			_loggerInstance = new Logger();
		}
		return _loggerInstance;
	}

	public void logString(String strMsg) {
		if(strMsg == null) strMsg = "Logger: Message is NULL";
		if (bDebug)
			Log.i("ePNMobileLogger", strMsg);
		try {
			Calendar now = Calendar.getInstance();
			// Calendar.HOUR is the 12-hour field, so 3:07:05 PM gives "[ePNM 03:07:05] msg".
			int hour = now.get(Calendar.HOUR);
			int minute = now.get(Calendar.MINUTE);
			int second = now.get(Calendar.SECOND);

			strMsg = "[ePNM " + formatIntToStr(hour,2) + ':'
					+ formatIntToStr(minute,2) + ':' + formatIntToStr(second,2)
					+ "] " + strMsg;
			xLogString(strMsg);
		} catch (Exception e) {
			String msg = "In XLog Exception: " + e.toString();
			if (bDebug) {
				Log.d("ePNMobile", msg);
				e.printStackTrace();
			}
		}

		return;
	}
	
	public void xlog(String strMsg) {
		logString(strMsg);
	}
	
	/**
	 * Left-pads with zeros to padnum digits, e.g. (7,2) gives "07"; longer values are left
	 * unchanged.
	 */
	private String formatIntToStr(int value,int padnum){
		String rv=Integer.toString(value);
		StringBuilder rvSB=new StringBuilder(rv);
		int rvlen=rvSB.length();
		if(rvlen<padnum){
			while(rvlen<padnum){
				rvSB.insert(0, "0");
				rvlen+=1;
			}
		}
		rv=rvSB.toString();
		return rv;
	}

	/**
	 * Synchronized so that the slot write and the head advance stay paired when several threads
	 * log at once.
	 */
	private synchronized void xLogString(String strMsg) {
		myLines[iLine]=strMsg;
		incHead();
	}

	private void incHead() {
		iLine++;
		// Wraps at the ring size, e.g. 249 becomes 250 and then 0, so the 251st line overwrites
		// the first.
		if (iLine == iNumLines)
			iLine = 0;
	}

	/**
	 * Logs the label, the message and one line per stack frame, each with its own timestamp. A
	 * null message becomes the placeholder text.
	 */
	public void logException(String string, Exception e) {
		StackTraceElement[] stackTrace = e.getStackTrace();
		logString("Exception: " + string);
		logString(e.getMessage());
		for (StackTraceElement element : stackTrace) {
			logString(element.toString());
		}

	}

	public boolean debugFlag() {
		return bDebug;
	}

	public void debugFlag(boolean flag) {
		bDebug = flag;
	}

	/** Reset and clear the log */
	public void resetLog() {
		iNumLines = 250;
		iLine = 0;
		myLines = new String[iNumLines];
		for (int i = 0; i < iNumLines; i++)
			myLines[i] = "";
	}

	/**
	 * Zero-pads to padNum digits, e.g. (5,3) gives "005", which becomes the key "log005".
	 */
	private String padInt(int value, int padNum) {
		String rv = "";
		String shVal = Integer.toString(value);
		StringBuilder shValSB = new StringBuilder(shVal);
		int shLen = shValSB.length();
		while (shLen < padNum) {
			shValSB.insert(0, "0");
			shLen = shValSB.length();
		}
		rv = shValSB.toString();
		return rv;
	}

	/**
	 * Non-static so that it reads this Logger's myLines and iLine directly.
	 */
	public class SendLogsTask extends AsyncTask <Void, Void, String>
	{
		private Context mContext;
		
		public SendLogsTask(Context context){
			super();
			mContext = context;
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			String postURL = mContext.getString(R.string.url_diaglog);
			String result = "";
			Transaction myTran = Transaction.getTransaction();
			ePNHttpPost httpost = new ePNHttpPost(postURL);

			String value = Globals.myMap.getValue("ePNAccount");
			httpost.addParam("ePNAccount", value);
			value = Globals.myMap.getValue("PhoneNumber");
			httpost.addParam("Conf_PhoneNumber", value);
			value = Globals.myMap.getValue("PhoneType");
			httpost.addParam("Conf_PhoneType", value);
			value = Globals.myMap.getValue("DevID");
			httpost.addParam("Conf_DevID", value);
			value = Globals.myMap.getValue("Name");
			httpost.addParam("Conf_Name", value);
			value = Globals.myMap.getValue("Paired");
			httpost.addParam("Conf_Paired", value);
			httpost.addParam("Version", Globals.myVersion);

			// Add the phone specific information
			httpost.addParam("Phone_OSVersion", Build.VERSION.RELEASE);
			httpost.addParam("Phone_APILevel", Build.VERSION.SDK);
			httpost.addParam("Phone_Carrier", Build.BRAND);

			// Build.MANUFACTURER is only available from API level 4
			if ( Integer.parseInt(Build.VERSION.SDK) >= 4) {
				httpost.addParam("Phone_OEM", Build.MANUFACTURER);
			}

			httpost.addParam("Phone_Model", Build.MODEL);
			httpost.addParam("Phone_Product", Build.PRODUCT);
			// Sends the head index so the server can rebuild chronological order from the slots.
			httpost.addParam("Head", Integer.toString(iLine));

			// Add the current card reader data
			if ( myTran.CardData.isCardGood() ) {
				SerialCardData card = myTran.CardData;
				httpost.addParam("Tran_CardInfo", card.getCardInfo());
				httpost.addParam("Tran_CardSwiped", String.valueOf(card.isSwiped()));
				if ( card.getEncFormat() != null ) {
					httpost.addParam("Tran_CardEnc", card.getEncFormat());
					String data = card.getEncData();
					// Only the length of the encrypted data is posted, not the data.
					httpost.addParam("Tran_CardEncData", Integer.toString(data.length()));
				}
			}

			// Add the current merchant transaction data
			if ( myTran.FullResponse.length() > 0 ) {
				httpost.addParam("Tran_Response", myTran.FullResponse);
			}
			if ( myTran.Signature.length > 0 ) {
				// Only the signature's byte count is posted.
				httpost.addParam("Tran_Signature", Integer.toString(myTran.Signature.length));
			}

			// Add the transaction types
			httpost.addParam("Tran_PayType", myTran.PayType.name());
			httpost.addParam("Tran_TranType", myTran.TranType.name());

			// All 250 slots go out in index order as log000 to log249, including empty ones.
			for (int i = 0; i < iNumLines; i++) {
				String key2 = "log" + padInt(i, 3);
				httpost.addParam(key2, myLines[i]);
			}
			result = httpost.post();

			if ( bDebug ) {
				Log.i("ePNMobileLogger", "DIAG post results:" + result);
			}
			
			return result;		
		}
		
		@Override
		protected void onPostExecute(String result){
			// Only the exact reply "Done", in any letter case, counts as success; any other reply
			// shows the retry message.
			if ( result.equalsIgnoreCase("Done") ) {
				Toast.makeText(mContext, "Diagnostic Log Sent", Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(mContext, "Error sending logs. Please try again.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Post the current log to the diagnostic server */
	@SuppressLint("NewApi")
	public void postLog(Context c) 
	{
		// A new task is made on each call because an AsyncTask instance can execute only once.
		SendLogsTask task = new SendLogsTask(c);
		task.execute();
	}
}

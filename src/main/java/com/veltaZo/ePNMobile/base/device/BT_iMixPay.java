/*
 * Connects to a paired Bluetooth card reader through SppHandler and turns its connection,
 * discovery and card events into CardReader codes posted to mHandler. initDevice builds the
 * SppHandler with its listener and the Settings once, and looks up btDevice from the paired
 * address stored in Globals.myMap. connect, disconnect and destroyReader make the library calls on
 * new threads. Replies longer than 200 characters are kept in serialMsg, scanned for the last four
 * digits and sent to GetTrackFromServer; shorter replies are read as version text. A separate
 * BTReceiver, created by startBluetoothDiscovery, reports the readers it finds.
 */
package com.veltaZo.ePNMobile.base.device;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.GetTrackFromServer;
import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.SerialMessage;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.symevan.Settings;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.spp.BTReceiver;
import com.symevan.spp.SppHandler;
import com.symevan.spp.SppListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reader driven through the symevan SPP library. A swipe reply goes to GetTrackFromServer, comes
 * back on taskHandler as message 900, is parsed into the current Transaction, and is then
 * announced to mHandler as 900.
 */
public class BT_iMixPay extends BaseDevice implements CardReader {

	private final String TAG = "BT_iMixPay";
	public static final int BT_IMIXPAY_START_GET_TRACK_TASK = 0x260;
	private SppHandler handler;
	private BTReceiver btReceiver;
	private Settings settings;
	private Transaction myXact;
	private boolean doCheckFirmware;
	private Handler taskHandler;
	private String ccLastFour;
	private SerialMessage serialMsg;
	private BluetoothDevice btDevice;

	public BT_iMixPay(Context mContext, Handler mHandler) {
		// Built with the no-argument Handler constructor, so it binds to the Looper of the thread
		// running this constructor. It reads BT_iMixPay.this.mHandler only when a message arrives,
		// so a later setCardReaderHandler also redirects the notice it sends.
		taskHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// A BAD_SWIPE arriving here is dropped; parse_swipe posts its own BAD_SWIPE to
				// mHandler.
				case BAD_SWIPE:
					break;
				case GetTrackFromServer.ASYNC_TASK_DATA_RECEIVED:
					// Track data returned by GetTrackFromServer
					clearReadBuffer();
					// Clearing before and after means parse_swipe() sees only this reply and the
					// next read starts empty. parse_swipe() ends in this class's
					// parse_swipe(SerialMessage), which pairs the reply with serialMsg kept from
					// onParseData.
					SerialMessage sm = new SerialMessage(msg.obj.toString());
					appendReadBuffer(sm);
					myXact.CardData = parse_swipe();
					clearReadBuffer();
					// The notice carries no object; receivers read the card from the Transaction
					// captured at construction.
					BT_iMixPay.this.mHandler.obtainMessage(GetTrackFromServer.ASYNC_TASK_DATA_RECEIVED).sendToTarget();
				}
			}
		};
		// mContext must be set before initDevice, which hands it to SppHandler and reads the
		// paired address through it.
		this.mContext = mContext;
		this.mHandler = mHandler;

		myXact = Transaction.getTransaction();
		initDevice();
	}

	/**
	 * Device should only be initialized once
	 */
	private void initDevice() {
		if (handler == null) {
			createHandler();
		}
		// Settings is built on the handler, so it has to follow createHandler.
		if (settings == null) {
			settings = new Settings(handler);
		}
		// A device already set, as by connectToReader, wins over the stored paired address; with
		// neither, btDevice stays null.
		if ((btDevice == null)
				&& (Globals.myMap.getValue(mContext
						.getString(R.string.global_param_PairedAddr)) != null)) {
			btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
					Globals.myMap.getValue(mContext
							.getString(R.string.global_param_PairedAddr)));
		}
	}

	/**
	 * Connects to the bluetooth reader
	 */
	@Override
	public void connect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// handler is used without a null check, so initDevice must have run since the last
				// destroyReader. An already connected reader gets nothing; success arrives later
				// through the listener's onConnected, and failure is posted here.
				if (!handler.isConnected()) {
					if (!handler.connect(btDevice)) {
						Log.i(TAG, "BT iMixPay: Unable to Connect");
						mHandler.obtainMessage(BLUETOOTH_UNABLE_TO_CONNECT)
								.sendToTarget();
					}
				}
			}
		}).start();
	}

	@Override
	public void disconnect() {
		Globals.myLogger.logString("BT iMixPay: Disconnect()");
		// close runs off the caller's thread; the listener's onDisconnect then posts
		// BLUETOOTH_READER_DISCONNECTED.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (handler != null) {
					handler.close();
				}
			}
		}).start();
	}

	@Override
	public void startTransaction() {
		connect();
	}

	@Override
	public void setCardReaderHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void setCardReaderContext(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public String getName() {
		return "BT_iMixPay";
	}

	@Override
	public void startBluetoothDiscovery() {
		// Any earlier receiver is unregistered first and a failure there is only logged, so each
		// call ends with one fresh receiver registered and searching.
		try {
			if (btReceiver != null) {
				btReceiver.unregisterReceiver();
			}
		} catch (Exception e) {
			Globals.myLogger.logString("BT iMixPay Exception: "
					+ e.getMessage());
		}
		btReceiver = null;
		createAndRegisterReceiver();
	}

	@Override
	public void stopBluetoothDiscovery() {
		// Needs a prior startBluetoothDiscovery, since btReceiver is only created there.
		btReceiver.stop();
	}

	@Override
	public boolean isConnected() {
		if (handler != null) {
			return handler.isConnected();
		} else {
			return false;
		}
	}

	@Override
	public void startSwipe() {
		// Not used by the BT iMixPay reader
	}

	@Override
	public void cancelSwipe() {
		// Not used by the BT iMixPay reader
	}

	@Override
	public boolean isEMVReader() {
		return false;
	}
	
	@Override
	public void destroyReader() {
		Globals.myLogger.logString("BT iMixPay: onStop)");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Settings and handler are dropped but btDevice is kept, so connectToReader can
				// rebuild both through initDevice.
				settings = null;
				if (handler != null) {
					handler.close();
					handler = null;
				}
				try {
					if (btReceiver != null) {
						btReceiver.unregisterReceiver();
						btReceiver = null;
					}
				} catch (Exception e) {
					Globals.myLogger.logString("BT iMixPay Exception: "
							+ e.getMessage());
				}
			}
		}).start();
	}

	@Override
	public void sendResponse() {
		// Not needed for BT iMixPay reader
	}

	public boolean isPowerOn() {
		if (handler != null) {
			Log.i(TAG, "BT iMixPay PowerOn " + handler.isPowerOn());
			return handler.isPowerOn();
		}
		return false;
	}

	/**
	 * initDevice keeps an existing handler and fills btDevice only while it is null, which this
	 * assignment has already settled; a null device leaves the reader unconnected.
	 */
	public void connectToReader(BluetoothDevice btDevice) {
		this.btDevice = btDevice;
		initDevice();
		if (this.btDevice != null) {
			connect();
		}
	}

	private void createHandler() {
		handler = new SppHandler(mContext);
		handler.setShowAPDU(true);
		handler.setBlueTooth(true);
		handler.setDebug(true);

		// Reader link events become CardReader codes on mHandler; discovery callbacks are left to
		// the BTReceiver built in createAndRegisterReceiver.
		handler.addSppListener(new SppListener() {
			@Override
			public boolean onFindReader(BluetoothDevice device) {
				// Already Handled by BTReceiver Class
				return false;
			}

			@Override
			public void onDisconnect() {
				Log.i(TAG, "BT iMixPay Disconnected");
				mHandler.obtainMessage(BLUETOOTH_READER_DISCONNECTED)
						.sendToTarget();
			}

			@Override
			public void onConnected() {
				Log.i(TAG, "BT_iMixPay Connected");
				mHandler.obtainMessage(BLUETOOTH_READER_CONNECTED)
						.sendToTarget();
			}

			@Override
			public void onCardDetected(CardDetected arg0) {
				// Only INSERTED is handled. The dialog is posted to the main looper because the
				// callback may arrive on a library thread and dialogs must be shown on the UI
				// thread.
				switch (arg0) {
				case INSERTED:
					// Card inserted - show the EMV alert on the main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							showEMVAlert();
						}
					});
					break;
				default:
					break;
				}
			}

			@Override
			public void onPinPad(PinPadEvent arg0) {

			}

			@Override
			public void onParseData(String hexData) {
				Log("symeVan: onParseData");

				Log.i("TAG", "String from Reader, length " + hexData.length());
				// Read swipe data
				if (hexData.length() > 200) {
					// The same space-free hex goes to serialMsg, parseCardData and the server
					// task, so the later parse_swipe pairs the server's track with exactly this
					// payload.
					String mHexCardData = hexData.replace(" ", "");
					serialMsg = new SerialMessage(mHexCardData);
					parseCardData(mHexCardData);
					new GetTrackFromServer(mContext, taskHandler).execute(mHexCardData);
				} else {
					// Otherwise the data holds the reader's version text
					String[] hex = hexData.split(" ");
					StringBuffer s = new StringBuffer();
					// Each token is parsed as base 16 and becomes one char.
					// A non-hex token throws NumberFormatException out of this callback.
					for (String temp : hex) {
						s.append((char) Integer.parseInt(temp, 16));
					}
					Log.i(TAG, "Versions: " + s.toString());
					// Only text containing one of the two names is stored as Firmware.
					if (s.toString().contains("symeVan")
							|| (s.toString().contains("iMixPay"))) {
						Globals.myMap.addMapItem("Firmware", s.toString());
					}
				}
				if (doCheckFirmware) {
					// One-time follow-up command to the reader
					handler.writeCipherCode("01 04");
					doCheckFirmware = false;
				}
			}

			@Override
			public void onStartedDiscovery() {
				// Already Handled by BTReceiver Class
			}

			@Override
			public void onFinishedDiscovery() {
				// Already Handled by BTReceiver Class
			}
		});
	}

	/**
	 * The eight hex characters just before the first run of sixteen '0' characters are decoded as
	 * the last four digits and posted with an X prefix. For example, a run starting at index 40
	 * takes characters 32 to 39. A run starting before index 8 makes substring throw, and when
	 * there is no run a plain success text is posted.
	 */
	public void parseCardData(String data) {
		String ccLastFourHexCard;
		Pattern cardPattern = Pattern.compile("[0]{16}");
		Matcher matcher = cardPattern.matcher(data);
		if (matcher.find()) {
			int index = matcher.start();
			ccLastFourHexCard = data.substring(index - 8, index);
			ccLastFour = ePNStringUtils.fromHexString(ccLastFourHexCard);
			mHandler.obtainMessage(BLUETOOTH_SWIPER_GET_TRACK,
					("X" + ccLastFour)).sendToTarget();
		} else {
			mHandler.obtainMessage(BLUETOOTH_SWIPER_GET_TRACK, "Swipe Successful").sendToTarget();
		}
	}

	@Override
	public SerialCardData parse_swipe(SerialMessage s) {
		Log("symeVan: Parsing Swipe");
		SerialCardData mySwipe = new SerialCardData();
		mySwipe.SetEncrypted("SYMEVAN", serialMsg);
		mySwipe.setbGood();
		mySwipe.setisSwiped();
		if (!mySwipe.SetTrack1(s)) {
			mHandler.obtainMessage(BAD_SWIPE).sendToTarget();
		}
		bEncryptedSwipe = true;
		return mySwipe;
	}

	private void createAndRegisterReceiver() {

		// Only the discovery callbacks forward to mHandler, and onFindReader passes the found
		// device as the message object; connection and data events come through the SppHandler
		// listener instead.
		btReceiver = new BTReceiver(mContext);

		// Add the spp listener
		btReceiver.addSppListener(new SppListener() {
			@Override
			public boolean onFindReader(BluetoothDevice arg0) {
				Log.i(TAG, "onFindReader");
				mHandler.obtainMessage(BLUETOOTH_ON_FIND_READER, arg0)
						.sendToTarget();
				return false;
			}

			@Override
			public void onStartedDiscovery() {
				Log.i(TAG, "onStartedDiscovery");
				mHandler.obtainMessage(BLUETOOTH_STARTED_DISCOVERY)
						.sendToTarget();
			}

			@Override
			public void onFinishedDiscovery() {
				Log.i(TAG, "onFinishedDiscovery");
				mHandler.obtainMessage(BLUETOOTH_FINISHED_DISCOVERY)
						.sendToTarget();
			}

			@Override
			public void onDisconnect() {

			}

			@Override
			public void onConnected() {

			}

			@Override
			public void onCardDetected(CardDetected arg0) {

			}

			@Override
			public void onParseData(String arg0) {

			}

			@Override
			public void onPinPad(PinPadEvent arg0) {

			}
		});

		// An IllegalArgumentException from registering is taken to mean already registered, and
		// start runs either way, so a repeat call restarts the search.
		try {
			// try to register receiver
			btReceiver.registerReceiver();
		} catch (IllegalArgumentException e) {
			// Already registered this is fine
			Log.i(TAG, "BTRecevier already registered");
		}

		// start or restart search
		btReceiver.start();
	}

	private void showEMVAlert() {
		// The builder needs an mContext that can show a dialog, while the texts come from
		// Globals.appContext; OK only dismisses the dialog.
		new AlertDialog.Builder(mContext)
				.setMessage(
						Globals.appContext
								.getString(R.string.emv_swipe_alert))
				.setPositiveButton(
						Globals.appContext.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}
}

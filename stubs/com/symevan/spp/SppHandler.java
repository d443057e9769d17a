// Stand-in: com.symevan.spp.SppHandler, the symevan Bluetooth (SPP) reader driver (vendor SDK that
// no registry serves), with the reader behind it (standin.SymevanReader; the swipe payload is
// described there). A connect succeeds for a given device while the Bluetooth adapter is on.
// Events reach the SppListeners on the main looper; while connected, the presented card
// (standin.PresentedCard) is looked at every POLL_MS milliseconds.
package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symevan.enums.CardDetected;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SymevanReader;

public class SppHandler {
	private static final String TAG = "SppHandler";
	private static final int POLL_MS = 200;

	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private List<SppListener> listeners = new CopyOnWriteArrayList<SppListener>();
	private SymevanReader reader;
	private volatile BluetoothDevice device;
	private boolean bShowAPDU;
	private boolean bBlueTooth;
	private boolean bDebug;

	private Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (device == null) {
				return;
			}
			String mode = reader.nextPresentation();
			if ("swipe".equals(mode)) {
				String payload = reader.swipePayload();
				if (bShowAPDU) {
					Log.d(TAG, "<< " + payload);
				}
				for (SppListener listener : listeners) {
					listener.onParseData(payload);
				}
			} else if ("insert".equals(mode)) {
				for (SppListener listener : listeners) {
					listener.onCardDetected(CardDetected.INSERTED);
				}
			}
			mainHandler.postDelayed(this, POLL_MS);
		}
	};

	// The link needs no context; the app passes its own.
	public SppHandler(Context context) {
	}

	public void setShowAPDU(boolean bShowAPDU) {
		this.bShowAPDU = bShowAPDU;
	}

	/** Selects the Bluetooth link; without it connect() has no way to the reader. */
	public void setBlueTooth(boolean bBlueTooth) {
		this.bBlueTooth = bBlueTooth;
	}

	public void setDebug(boolean bDebug) {
		this.bDebug = bDebug;
	}

	public void addSppListener(SppListener listener) {
		listeners.add(listener);
	}

	public boolean isConnected() {
		return device != null;
	}

	/** The reader's card head is powered while it is connected. */
	public boolean isPowerOn() {
		return device != null;
	}

	/** Connects to the reader at btDevice; onConnected follows on success. */
	public synchronized boolean connect(BluetoothDevice btDevice) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!bBlueTooth || btDevice == null || adapter == null || !adapter.isEnabled()) {
			return false;
		}
		if (bDebug) {
			Log.d(TAG, "connect " + btDevice.getAddress());
		}
		// a new session: a card already presented is read once more
		reader = new SymevanReader("iMixPay 1.0");
		device = btDevice;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SppListener listener : listeners) {
					listener.onConnected();
				}
			}
		});
		mainHandler.removeCallbacks(poll);
		mainHandler.postDelayed(poll, POLL_MS);
		return true;
	}

	/** Drops the connection; onDisconnect follows when there was one. */
	public synchronized void close() {
		if (device == null) {
			return;
		}
		if (bDebug) {
			Log.d(TAG, "close " + device.getAddress());
		}
		device = null;
		mainHandler.removeCallbacks(poll);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SppListener listener : listeners) {
					listener.onDisconnect();
				}
			}
		});
	}

	/** Sends a command, such as "01 04"; a reply comes through onParseData. */
	public void writeCipherCode(String code) {
		if (device == null) {
			return;
		}
		if (bShowAPDU) {
			Log.d(TAG, ">> " + code);
		}
		final String reply = reader.answer(code);
		if (reply != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					for (SppListener listener : listeners) {
						listener.onParseData(reply);
					}
				}
			});
		}
	}

	/** Sends a command and returns the reply at once (Settings); null when there is none. */
	public String transceive(String code) {
		if (device == null) {
			return null;
		}
		String reply = reader.answer(code);
		if (bShowAPDU) {
			Log.d(TAG, ">> " + code + " << " + reply);
		}
		return reply;
	}
}

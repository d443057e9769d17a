// Stand-in: com.symevan.emv.EMVHandler, the symevan audio-jack reader driver (vendor SDK that no
// registry serves), with the reader behind it (standin.SymevanReader; the swipe payload is
// described there). The reader counts as plugged in while AudioManager reports a wired headset.
// Events reach the SwipeListeners on the main looper; while the reader is powered, the presented
// card (standin.PresentedCard) is looked at every POLL_MS milliseconds.
package com.symevan.emv;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symevan.SwipeEvent;
import com.symevan.SwipeHandler;
import com.symevan.SwipeListener;

import standin.SymevanReader;

public class EMVHandler extends SwipeHandler {
	private static final String TAG = "EMVHandler";
	private static final int POLL_MS = 200;

	private Context mContext;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private SymevanReader reader;
	private volatile boolean bPowerOn;
	private volatile boolean bRunning;
	// audio settings are known (set by powerOn with values, or found by test())
	private volatile boolean bReadable;
	private boolean bShowAPDU;
	private boolean bDebug;
	private boolean bReadonly;

	private Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (!bPowerOn) {
				return;
			}
			if (!isConnected()) {
				Log.i(TAG, "reader unplugged");
				dispatch(EVENT_DISCONNECTED, "");
				powerOff();
				return;
			}
			String mode = reader.nextPresentation();
			if ("swipe".equals(mode)) {
				bRunning = true;
				dispatch(EVENT_READ, "");
				String payload = reader.swipePayload();
				if (bShowAPDU) {
					Log.d(TAG, "<< " + payload);
				}
				dispatch(EVENT_PARSE, payload);
				bRunning = false;
			} else if ("insert".equals(mode)) {
				dispatch(EVENT_IC, "");
			}
			mainHandler.postDelayed(this, POLL_MS);
		}
	};

	private static final int EVENT_CONNECTED = 0;
	private static final int EVENT_DISCONNECTED = 1;
	private static final int EVENT_IC = 2;
	private static final int EVENT_READ = 3;
	private static final int EVENT_PARSE = 4;
	private static final int EVENT_STARTED = 5;
	private static final int EVENT_STOPPED = 6;

	public EMVHandler(Context context) {
		mContext = context;
	}

	public void setShowAPDU(boolean bShowAPDU) {
		this.bShowAPDU = bShowAPDU;
	}

	public void setDebug(boolean bDebug) {
		this.bDebug = bDebug;
	}

	/** A read-only driver sends no commands to the reader. */
	public void setReadonly(boolean bReadonly) {
		this.bReadonly = bReadonly;
	}

	/** The reader sits in the audio jack. */
	public boolean isConnected() {
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		return am != null && am.isWiredHeadsetOn();
	}

	/** The reader is plugged in and answers. */
	public boolean detect() {
		return bPowerOn && isConnected();
	}

	public boolean isReadable() {
		return bReadable;
	}

	/** Finds the audio settings of a plugged-in reader. */
	public boolean test() {
		bReadable = isConnected();
		return bReadable;
	}

	public boolean isPowerOn() {
		return bPowerOn;
	}

	/** A reply is being read from the reader. */
	public boolean isRunning() {
		return bRunning;
	}

	/** Powers the reader with the given audio settings. */
	public void powerOn(int power, int channel, short lowSample, short highSample, int sampleRate) {
		if (bDebug) {
			Log.d(TAG, "powerOn power " + power + " channel " + channel + " levels " + lowSample + "/" + highSample + " rate " + sampleRate);
		}
		bReadable = true;
		powerOn();
	}

	/** Powers the reader with the known audio settings. */
	public synchronized void powerOn() {
		if (bPowerOn || !bReadable || !isConnected()) {
			return;
		}
		// a new session: a card already presented is read once more
		reader = new SymevanReader("symeVan 1.0");
		bPowerOn = true;
		fire(EVENT_STARTED, "");
		fire(EVENT_CONNECTED, "");
		mainHandler.postDelayed(poll, POLL_MS);
	}

	public synchronized void powerOff() {
		if (!bPowerOn) {
			return;
		}
		bPowerOn = false;
		mainHandler.removeCallbacks(poll);
		fire(EVENT_STOPPED, "");
	}

	/** Forgets the audio settings. */
	public void clearEnvironment() {
		bReadable = false;
	}

	public void onDestroy() {
		powerOff();
		listeners.clear();
	}

	/** Sends a command, such as "01 04"; a reply comes through onParseData. */
	public void writeCipherCode(String code) {
		if (bReadonly || !bPowerOn) {
			return;
		}
		if (bShowAPDU) {
			Log.d(TAG, ">> " + code);
		}
		String reply = reader.answer(code);
		if (reply != null) {
			fire(EVENT_PARSE, reply);
		}
	}

	/** Sends a command and returns the reply at once (Settings); null when there is none. */
	public String transceive(String code) {
		if (!bPowerOn) {
			return null;
		}
		String reply = reader.answer(code);
		if (bShowAPDU) {
			Log.d(TAG, ">> " + code + " << " + reply);
		}
		return reply;
	}

	// from any thread: the listeners hear it on the main looper
	private void fire(final int event, final String value) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatch(event, value);
			}
		});
	}

	private void dispatch(int event, String value) {
		if (bDebug) {
			Log.d(TAG, "event " + event);
		}
		SwipeEvent swipeEvent = new SwipeEvent(value);
		for (SwipeListener listener : listeners) {
			switch (event) {
			case EVENT_CONNECTED:
				listener.onConnected(swipeEvent);
				break;
			case EVENT_DISCONNECTED:
				listener.onDisconnected(swipeEvent);
				break;
			case EVENT_IC:
				listener.onICDetected(swipeEvent);
				break;
			case EVENT_READ:
				listener.onReadData(swipeEvent);
				break;
			case EVENT_PARSE:
				listener.onParseData(swipeEvent);
				break;
			case EVENT_STARTED:
				listener.onStarted(swipeEvent);
				break;
			case EVENT_STOPPED:
				listener.onStopped(swipeEvent);
				break;
			}
		}
	}
}

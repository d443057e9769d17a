package com.veltaZo.ePNMobile.base.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.device.BTDevice;
import com.veltaZo.ePNMobile.base.device.CMP10;
import com.veltaZo.ePNMobile.base.device.CastlesMP200;
import com.veltaZo.ePNMobile.base.device.MagneSafe;
import com.veltaZo.ePNMobile.base.device.Woosim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The one serial (RFCOMM) link to the paired Bluetooth reader or printer. The device object is
 * chosen from the stored Swiper (or Printer) setting and the link goes to PairedAddr.
 *
 * Messages to the handler:
 *   1 state change, arg1 = 0 none, 2 connecting, 3 connected
 *   2 a swiper that is not an EMV device read bytes, arg1 = count, obj = the bytes (every read is
 *     appended to the device's read buffer; an EMV device waits on its own swipe-less dialog)
 *   3 bytes written, arg1 = count, obj = the bytes
 *   4 connected device, data "device_name"
 *   5 connection failed or lost, data "toast"
 *   6 timeout: arg1 15 = still connecting after CONNECT_TIMEOUT; arg1 11 = nothing more read for
 *     READ_TIMEOUT (the read is complete); arg1 8 = an EMV device's frame is complete
 *   8 an EMV device's read buffer holds one whole frame (its length prefix is met)
 */
public class BluetoothService {
	private static final String tag = "BluetoothService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final long CONNECT_TIMEOUT = 10000;
	private static final long READ_TIMEOUT = 1000;

	private static BluetoothService _instance;

	private final BluetoothAdapter mAdapter;
	private Handler mHandler;
	private Context mContext;
	private int mState;
	private BTDevice myDevice;
	private String sDeviceType;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/** Marks the pending read timeout so that each read can move it */
	private final Object readTimeoutToken = new Object();

	private BluetoothService() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
	}

	public static synchronized BluetoothService getInstance() {
		if (_instance == null) {
			_instance = new BluetoothService();
		}
		return _instance;
	}

	public boolean isBluetoothSupported() {
		return mAdapter != null;
	}

	public boolean isBluetoothEnabled() {
		return mAdapter.isEnabled();
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
		if (myDevice != null) {
			myDevice.setHandler(handler);
		}
	}

	/** The screen that devices show their messages on */
	public void setContext(Context context) {
		mContext = context;
		if (myDevice != null) {
			myDevice.setmContext(context);
		}
	}

	public synchronized int getState() {
		return mState;
	}

	/** Names of the paired devices; a device without a name gives null */
	public List<String> getDeviceList() {
		List<String> names = new ArrayList<String>();
		if (mAdapter == null) {
			return names;
		}
		for (BluetoothDevice device : mAdapter.getBondedDevices()) {
			names.add(device.getName());
		}
		return names;
	}

	/** {name, address} of the paired device with that name; the address is null if none has it */
	public String[] getDeviceInfo(String name) {
		String[] info = {name, null};
		if (mAdapter == null) {
			return info;
		}
		for (BluetoothDevice device : mAdapter.getBondedDevices()) {
			if (name.equals(device.getName())) {
				info[1] = device.getAddress();
			}
		}
		return info;
	}

	/**
	 * The device for the stored Swiper setting, or for the Printer setting when the swiper is not a
	 * Bluetooth serial device. Null when neither is. A new object is made when the setting changes.
	 */
	public synchronized BTDevice getDevice() {
		String sType = Globals.myMap.getValue("Swiper");
		if (!isDeviceType(sType)) {
			sType = Globals.myMap.getValue("Printer");
		}
		if (!isDeviceType(sType)) {
			myDevice = null;
		} else if (myDevice == null || !sType.equals(sDeviceType)) {
			if (sType.equals("BTMagneSafe")) {
				myDevice = new MagneSafe();
			} else if (sType.equals("BTWOOSIM")) {
				myDevice = new Woosim();
			} else if (sType.equals("BTCMP10")) {
				myDevice = new CMP10();
			} else {
				myDevice = new CastlesMP200(mContext);
			}
			myDevice.setHandler(mHandler);
			if (mContext != null) {
				myDevice.setmContext(mContext);
			}
		}
		sDeviceType = sType;
		return myDevice;
	}

	private boolean isDeviceType(String sType) {
		return sType != null && (sType.equals("BTMagneSafe") || sType.equals("BTWOOSIM") || sType.equals("BTCMP10")
				|| sType.equals(Globals.appContext.getString(R.string.mp200_bt_filter)));
	}

	/**
	 * Starts connecting to PairedAddr in the background. False when there is no adapter, no paired
	 * address or no device type to talk to.
	 */
	public synchronized boolean connect() {
		String sAddr = Globals.myMap.getValue("PairedAddr");
		BTDevice device = getDevice();
		if (mAdapter == null || sAddr == null || device == null) {
			return false;
		}
		stopThreads();
		device.clearReadBuffer();
		mConnectThread = new ConnectThread(mAdapter.getRemoteDevice(sAddr), device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
		sendMessageDelayed(6, 15, null, CONNECT_TIMEOUT);
		return true;
	}

	public synchronized void disconnect() {
		stopThreads();
		setState(STATE_NONE);
	}

	/** Sends the bytes when connected; otherwise they are dropped */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void stopThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void setState(int state) {
		mState = state;
		sendMessageDelayed(1, state, null, 0);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice remote, BTDevice device) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket, device);
		mConnectedThread.start();

		Bundle bundle = new Bundle();
		bundle.putString("device_name", remote.getName());
		sendBundle(4, bundle);
		setState(STATE_CONNECTED);
	}

	private void failed(String reason) {
		Globals.myLogger.logString("BluetoothService: " + reason);
		Bundle bundle = new Bundle();
		bundle.putString("toast", reason);
		sendBundle(5, bundle);
		setState(STATE_NONE);
	}

	private void sendMessageDelayed(int what, int arg1, Object obj, long delay) {
		Handler handler = mHandler;
		if (handler != null) {
			handler.sendMessageDelayed(handler.obtainMessage(what, arg1, -1, obj), delay);
		}
	}

	private void sendBundle(int what, Bundle bundle) {
		Handler handler = mHandler;
		if (handler != null) {
			android.os.Message msg = handler.obtainMessage(what);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/** Hands each read to the device and tells the handler when a read is complete */
	private void received(BTDevice device, byte[] bytes) {
		device.appendReadBuffer(bytes);

		if (device.isEMVDevice()) {
			if (device.getReadBuffer().length() > 2 && device.isBufferFull()) {
				sendMessageDelayed(8, -1, null, 0);
				sendMessageDelayed(6, 8, null, 0);
			}
		} else {
			sendMessageDelayed(2, bytes.length, bytes, 0);
			Handler handler = mHandler;
			if (handler != null) {
				handler.removeMessages(6, readTimeoutToken);
			}
			sendMessageDelayed(6, 11, readTimeoutToken, READ_TIMEOUT);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmRemote;
		private final BTDevice mmDevice;

		public ConnectThread(BluetoothDevice remote, BTDevice device) {
			setName("ePNM_BTConnect");
			mmRemote = remote;
			mmDevice = device;
			BluetoothSocket socket = null;
			try {
				socket = remote.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(tag, "Socket create failed", e);
			}
			mmSocket = socket;
		}

		public void run() {
			try {
				mmSocket.connect();
			} catch (Exception e) {
				cancel();
				synchronized (BluetoothService.this) {
					// A disconnect() while connecting is not a failure
					if (mConnectThread != this) {
						return;
					}
					mConnectThread = null;
				}
				failed("Unable to connect device");
				return;
			}
			synchronized (BluetoothService.this) {
				if (mConnectThread != this) {
					cancel();
					return;
				}
				connected(mmSocket, mmRemote, mmDevice);
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Log.e(tag, "Socket close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BTDevice mmDevice;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket, BTDevice device) {
			setName("ePNM_BTRead");
			mmSocket = socket;
			mmDevice = device;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(tag, "Socket streams failed", e);
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					received(mmDevice, Arrays.copyOf(buffer, bytes));
				} catch (IOException e) {
					synchronized (BluetoothService.this) {
						// Closed by disconnect(): nothing to report
						if (mConnectedThread != this) {
							return;
						}
						mConnectedThread = null;
					}
					failed("Device connection was lost");
					return;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				sendMessageDelayed(3, buffer.length, buffer, 0);
			} catch (IOException e) {
				Log.e(tag, "Write failed", e);
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(tag, "Socket close failed", e);
			}
		}
	}
}

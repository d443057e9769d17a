/*
 * Shared state and helpers for devices: a read buffer that subclasses fill through the
 * appendReadBuffer overloads and turn into card data with parse_swipe, a Handler for posting
 * events, logging and toast helpers, an optional message listener, and Gson saving and loading of
 * a BluetoothDevice in Globals.myMap. The constructor takes the logger and context from Globals,
 * and subclasses may replace the context afterwards. parse_swipe() passes read_buffer to the
 * overridable parse_swipe(SerialMessage), so a subclass override also changes the no-argument
 * form.
 */
package com.veltaZo.ePNMobile.base.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.SerialMessage;
import com.google.gson.Gson;

public abstract class BaseDevice {
	/**
	 * Created once per device and cleared in place, so a reference obtained from getReadBuffer
	 * keeps seeing later changes.
	 */
	protected SerialMessage read_buffer = new SerialMessage(false);
	protected Handler mHandler;
	protected boolean bEncryptedSwipe;
	protected boolean bNoisy;
	protected Logger myLogger;
	protected Context mContext;
	private DeviceMessageListener _DeviceMessageListener;

	public abstract String getName();

	public interface DeviceMessageListener {
		public void onDeviceMessage(String message);

	}

	public void setHandler(Handler inHandler) {
		mHandler = inHandler;
	}

	public SerialMessage getReadBuffer() {
		return read_buffer;
	}

	public String getReadBufferString() {
		return read_buffer.toString();
	}

	/**
	 * The first two bytes hold the length of the rest, converted by
	 * SerialMessage.toUnsignedInt. For example, a 12-byte buffer is full when that length is
	 * 10.
	 */
	public boolean isBufferFull() {
		SerialMessage mBufferLength = new SerialMessage(
				read_buffer.getByteSubset(0, 2));
		return (SerialMessage.toUnsignedInt(mBufferLength).intValue() == read_buffer
				.length() - 2) ? true : false;
	}

	public void clearReadBuffer() {
		read_buffer.clearMessage();
	}

	/**
	 * Logs the buffer length after every single byte.
	 */
	public void appendReadBuffer(byte inByte) {
		read_buffer.appendByte(inByte);
		Log.i("BaseDevice", "**********");
		Log.i("BaseDevice", "BaseDevice.appendReadBuffer: "
				+ read_buffer.length() + " bytes");
		Log.i("BaseDevice", "**********");
	}

	public void appendReadBuffer(byte[] inBytes) {
		read_buffer.appendBytes(inBytes);
	}

	public void appendReadBuffer(String inString) {
		read_buffer.appendString(inString);
	}

	public void appendReadBuffer(SerialMessage inReadBuffer) {
		read_buffer.appendMessage(inReadBuffer);
	}

	public void appendReadBuffer(byte[] inBytes, int start) {
		read_buffer.appendBytes(inBytes, start);
	}

	public SerialCardData parse_swipe(SerialMessage inSwipe) {
		return new SerialCardData(inSwipe);
	}

	public SerialCardData parse_swipe() {
		return parse_swipe(read_buffer);
	}

	public boolean isSwipeEncrypted() {
		return bEncryptedSwipe;
	}

	public BaseDevice() {
		myLogger = Globals.myLogger;
		mContext = Globals.curContext;
	}

	public boolean isPrinter(){
		return false;
	}
	
	public boolean isSwiper(){
		return false;
	}
	
	public boolean isEncryptionAllowed(){
		return false;
	}
	
	public boolean isEMVDevice(){
		return false;
	}
	
	public void setNoisy(boolean inNoisy) {
		bNoisy = inNoisy;
	}

	/**
	 * Calls written Log(...) go to myLogger, while Log.i(...) in subclasses still names
	 * android.util.Log.
	 */
	protected void Log(String msg) {
		myLogger.logString(msg);
	}

	/**
	 * The text is always logged; it is shown as a toast only when bNoisy is set.
	 */
	protected void makeNoise(String msg) {
		Log(msg);
		if (bNoisy) {
			toastMsg(msg);
		}
	}

	/**
	 * Any exception from building or showing the toast is swallowed, and it is logged only when
	 * debugFlag is set.
	 */
	protected void toastMsg(String msg, int toastLength) {
		try {
			Toast toast = Toast.makeText(mContext, msg, toastLength);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} catch (Exception e) {
			if (myLogger.debugFlag()) {
				myLogger.logException("BaseDevice toastMsg", e);
			}
		}
	}

	protected void toastMsg(String msg) {
		toastMsg(msg, Toast.LENGTH_SHORT);
	}

	public void setDeviceMessageListener(DeviceMessageListener inListener) {
		_DeviceMessageListener = inListener;
	}

	/**
	 * Does nothing when no listener has been set.
	 */
	protected void sendDeviceMessage(String msg) {
		if (_DeviceMessageListener != null) {
			_DeviceMessageListener.onDeviceMessage(msg);
		}
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public Context getmContext() {
		return mContext;
	}
	
	
	// GSON Methods for saving Bluetooth devices to the Map
	
	public static BluetoothDevice getTDeviceFromGson(Context context){
		// Inverse of saveBTDeviceToGson: both use the epn_bt_device key in Globals.myMap.
		return new Gson().fromJson(Globals.myMap.getValue(context.getString(R.string.epn_bt_device)), BluetoothDevice.class);
	}
	
	public static void saveBTDeviceToGson(BluetoothDevice device, Context context){
		String gsonString = new Gson().toJson(device);
		Globals.myMap.addMapItem(context.getString(R.string.epn_bt_device), gsonString);
	}	
}

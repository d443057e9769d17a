/*
 * Picks a USB transport at bind time and then forwards each call to it. The first bind creates a
 * UsbModeDetector, which calls onModeDetected either at once or later from an attach broadcast;
 * that callback builds a host-side or accessory-side socket, binds it by calling bind again now
 * that isStarted is set, and stops the detector. Until then send does nothing and isBound returns
 * false.
 */
package com.calbelia.android.sdk.common.communication.usbsocket;

import android.content.Context;
import android.os.Bundle;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.usbsocket.device.PowaUsbDeviceSocket;
import com.calbelia.android.sdk.common.communication.usbsocket.host.PowaUsbHostSocket;

public class PowaUsbSocket extends PowaDeviceConn implements UsbModeDetector.ModeDetectorCallback {

	private UsbModeDetector modeDetector;
	private PowaDeviceConn usbSocket;
	private boolean isStarted;

	public PowaUsbSocket(Context hostActivity, ConnectionEvents listener) {
		super(hostActivity, listener);
	}

	@Override
	public void bind() {
		if (isStarted) {
			usbSocket.bind();
		} else {
			modeDetector = new UsbModeDetector(context, this);
			modeDetector.getMode();
		}

	}

	@Override
	public void send(byte[] command) {
		if (isStarted) {
			usbSocket.send(command);
		}
	}

	@Override
	public void unbind() {
		if (isStarted) {
			usbSocket.unbind();
		} else {
			modeDetector.cancel();
		}

	}

	@Override
	public boolean isBound() {
		if (isStarted) {
			return usbSocket.isBound();
		}
		return false;
	}

	@Override
	public void onModeDetected(int mode, Bundle bundle) {
		if (mode == PowaUsbConstants.DEVICE_MODE) {
			isStarted = true;
			usbSocket = new PowaUsbDeviceSocket(context, events);
			bind();
			modeDetector.cancel();
			modeDetector = null;
		} else if (mode == PowaUsbConstants.HOST_MODE) {
			isStarted = true;
			// These bundle keys are the ones UsbModeDetector.filterPowaDevice writes.
			usbSocket = new PowaUsbHostSocket(context, events, bundle.getInt("Vid"), bundle.getInt("Pid"), bundle.getInt("Class"), bundle.getInt("Subclass"), bundle.getInt("Protocol"));
			bind();
			modeDetector.cancel();
			modeDetector = null;
		} else{
			// USB_FEATURE_NOT_AVAILABLE arrives here with a null bundle, and the detector stays
			// registered.
			isStarted = false;
		}
		
	}


}

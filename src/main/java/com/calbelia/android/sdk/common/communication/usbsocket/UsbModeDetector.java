/*
 * Works out whether this side should act as USB host or as USB accessory and reports it through
 * ModeDetectorCallback. getMode first scans attached devices against
 * PowaUsbConstants.deviceSupported, reporting HOST_MODE with the device's ids, and otherwise
 * attached accessories against hostSupported, reporting DEVICE_MODE. If neither matches, nothing
 * is reported yet; the receiver registered in the constructor repeats the matching scan when an
 * attach broadcast arrives. cancel must be called to unregister that receiver.
 */
package com.calbelia.android.sdk.common.communication.usbsocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Iterator;

public class UsbModeDetector {

	private Context hostActivity;
	private boolean receiverRegistered;
	private UsbManager usbManager;
	private ModeDetectorCallback listener;
	PowaUsbReceiver usbEventReceiver;

	interface ModeDetectorCallback {
		void onModeDetected(int mode, Bundle info);
	}

	public UsbModeDetector(Context host, ModeDetectorCallback listener) {
		super();
		this.hostActivity = host;
		this.listener = listener;
		
		//register receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbEventReceiver = new PowaUsbReceiver();
		// Registered on the context so that system USB attach broadcasts are delivered, and with
		// LocalBroadcastManager for the attach intents that PowaPOS.onNewIntent forwards.
		host.registerReceiver(usbEventReceiver, filter);
		LocalBroadcastManager.getInstance(host).registerReceiver(usbEventReceiver, filter);
		receiverRegistered = true;
	}

	public void getMode() {
		usbManager = (UsbManager) hostActivity.getSystemService(Context.USB_SERVICE);
		// getSystemService returns null when the device offers no USB service; the callback then
		// gets USB_FEATURE_NOT_AVAILABLE and a null bundle.
		if (usbManager == null) {
			listener.onModeDetected(PowaUsbConstants.USB_FEATURE_NOT_AVAILABLE, null);
			return;
		}
		if(filterPowaDevice()){
			return;
		}
		// Devices are tried before accessories, so an attached supported device wins when both are
		// present.
		if(filterPowaHost()){
			return;
		}
	}

	private boolean filterPowaDevice() {
		HashMap<String, UsbDevice> mUsbDeviceList = usbManager.getDeviceList();

		if (mUsbDeviceList.isEmpty()) {
			return false;
		}

		Iterator<UsbDevice> mUsbDeviceIterator = mUsbDeviceList.values().iterator();

		UsbDevice device;

		Iterator<PowaUsbConstants.UsbDeviceInfo> it;
		PowaUsbConstants.UsbDeviceInfo usbDeviceInfo;
		while (mUsbDeviceIterator.hasNext()) {
			device = mUsbDeviceIterator.next();
			it = PowaUsbConstants.deviceSupported.iterator();
			while (it.hasNext()) {
				usbDeviceInfo = it.next();
				// A device matches on vendor id plus the entry's first product id only, then on an
				// exact class, subclass and protocol triple.
				if (device.getVendorId() == usbDeviceInfo.Vid && device.getProductId() == usbDeviceInfo.Pids[0]) {
					if (device.getDeviceClass() == usbDeviceInfo.Class
							&& device.getDeviceSubclass() == usbDeviceInfo.Subclass
							&& device.getDeviceProtocol() == usbDeviceInfo.Protocol) {
						// Only interface 0 is inspected; 255 for its class, subclass and protocol
						// is the USB vendor-specific value.
						UsbInterface iface = device.getInterface(0);
						if (iface.getInterfaceClass() == 255 && iface.getInterfaceSubclass() == 255
								&& iface.getInterfaceProtocol() == 255) {
							Bundle bundle = new Bundle();
							bundle.putInt("Vid", device.getVendorId());
							bundle.putInt("Pid", device.getProductId());
							bundle.putInt("Class", device.getDeviceClass());
							bundle.putInt("Subclass", device.getDeviceSubclass());
							bundle.putInt("Protocol", device.getDeviceProtocol());
							// a supported device is attached, so this side acts as USB host
							listener.onModeDetected(PowaUsbConstants.HOST_MODE, bundle);
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	private boolean filterPowaHost() {
		UsbAccessory[] mUsbAccessoryList = usbManager.getAccessoryList();
		// getAccessoryList returns null rather than an empty array when no accessory is attached.
		if (mUsbAccessoryList == null) {
			return false;
		}
		Iterator<PowaUsbConstants.UsbHostInfo> it2 = PowaUsbConstants.hostSupported.iterator();
		PowaUsbConstants.UsbHostInfo usbHostInfo;
		for (int i = 0; i < mUsbAccessoryList.length; i++) {
			UsbAccessory device = mUsbAccessoryList[i];
			if (device == null) {
				continue;
			}

			while (it2.hasNext()) {
				usbHostInfo = it2.next();
				// Accessories match on the manufacturer string alone; the model from the table is
				// only copied into the bundle.
				if (device.getManufacturer().equals(usbHostInfo.Manufacturer)){
					Bundle bundle = new Bundle();
					bundle.putString("Manufacturer", usbHostInfo.Manufacturer);
					bundle.putString("Model", usbHostInfo.Model);
					// a supported host is attached, so this side acts as USB accessory
					listener.onModeDetected(PowaUsbConstants.DEVICE_MODE, bundle);
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Handles USB attach broadcasts and re-runs the matching device or host detection.
	 */
	public class PowaUsbReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each branch re-runs one scan only, so a device attach never triggers the accessory
			// scan and vice versa; a match reports through the same callback as getMode.
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbModeDetector.this.filterPowaDevice();
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// nothing to do on detach
			} else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
				UsbModeDetector.this.filterPowaHost();
			}
		}
	}


	/**
	 * Unregisters from both the context and LocalBroadcastManager; the flag makes later calls do
	 * nothing, since unregistering an unregistered receiver from a Context throws
	 * IllegalArgumentException.
	 */
	public void cancel() {
		if (receiverRegistered) {
			hostActivity.unregisterReceiver(usbEventReceiver);
			LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(usbEventReceiver);
			receiverRegistered = false;
		}
	}


}

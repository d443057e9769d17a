/*
 * Holds the mode codes UsbModeDetector reports and the tables it scans to recognise supported
 * hardware. deviceSupported lists devices by vendor id, product ids and device class, subclass and
 * protocol, for when this side is the USB host; hostSupported lists hosts by manufacturer and
 * model, for when this side is an accessory. Both lists are filled by static initializers when the
 * class loads.
 */
package com.calbelia.android.sdk.common.communication.usbsocket;

import java.util.ArrayList;

public class PowaUsbConstants {
	public static final int HOST_MODE = 0;
	public static final int DEVICE_MODE = 1;
	public static final int USB_FEATURE_NOT_AVAILABLE = -1;
	public static final String ACTION_USB_PERMISSION = "com.calbelia.usb.ACTION_USB_PERMISSION";
	public static final int MCU_DATA_AVAILABLE = 1;
	
	public static final int CLOSING_SENDER_THREAD = 0;
	public static final int ERROR_SENDING_COMMAND = 2;
	public static final int RESPONSE_TIMEOUT = 3;
	public static final int CLOSING_READER_THREAD = 5;
	public static final int ERROR_READING_THREAD = 7;
	
	public static ArrayList<UsbDeviceInfo>deviceSupported = new ArrayList<UsbDeviceInfo>();
	static {
		// UsbModeDetector compares only the first product id of each entry, and class, subclass
		// and protocol 0 must equal the device descriptor exactly.
		deviceSupported.add(new UsbDeviceInfo(0x04d8, new int[]{0x0204},  0, 0, 0));
		deviceSupported.add(new UsbDeviceInfo(0x2ac0, new int[]{0x5425}, 0, 0, 0));
		deviceSupported.add(new UsbDeviceInfo(0x0483, new int[]{0x5731}, 0, 0, 0));
	}

	// USB hosts (accessory mode) supported
	public static ArrayList<UsbHostInfo>hostSupported= new ArrayList<UsbHostInfo>();
	static {
		hostSupported.add(new UsbHostInfo("Powa", "mcu"));

	}

	static class UsbDeviceInfo {
		
		public int Vid;
	    public int[] Pids;
	    public int Class;
	    public int Subclass;
	    public int Protocol;
		
	    
		public UsbDeviceInfo(int vid, int[] pids, int clazz, int subclaz, int protocol) {
			this.Vid = vid;
			this.Pids = pids;
			this.Class = clazz;
			this.Subclass = subclaz;
			this.Protocol = protocol;
		}
	}
	
	static class UsbHostInfo {
		
		public String Manufacturer;
	    public String Model;

	    
		public UsbHostInfo(String manufacturer, String model) {
			this.Manufacturer = manufacturer;
			this.Model = model;
		}
	}
}

package com.calbelia.android.sdk.common.dataobjects;

import android.bluetooth.BluetoothDevice;

/**
 * A device found for selection: its name, address, index in the list it came from, and the
 * Bluetooth device behind it.
 */
public class PowaDeviceObject {

	private String name;
	private String address;
	private int index;
	private BluetoothDevice device;

	public PowaDeviceObject(String name, String address, int index, BluetoothDevice device) {
		this.name = name;
		this.address = address;
		this.index = index;
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}
}

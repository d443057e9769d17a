package com.calbelia.android.sdk.common.base;

/**
 * A peripheral reached over Bluetooth; isDeviceConnected tells whether its link is up.
 */
public interface PowaBluetoothDevice extends PowaDevice {
	boolean isDeviceConnected();
}

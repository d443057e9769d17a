package com.calbelia.android.sdk.common.base;

/**
 * A peripheral that PowaPOS connects and disconnects.
 */
public interface PowaDevice {
	boolean isConnected();

	void connect();

	void disconnect();
}

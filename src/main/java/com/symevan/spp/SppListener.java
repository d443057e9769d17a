package com.symevan.spp;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;

/**
 * Receives the Bluetooth reader's events from an SppHandler (connection, card data) or a
 * BTReceiver (discovery).
 */
public interface SppListener
{
	/** A reader was found during discovery; true takes it and ends the discovery. */
	boolean onFindReader(BluetoothDevice device);

	void onStartedDiscovery();

	void onFinishedDiscovery();

	void onConnected();

	void onDisconnect();

	void onCardDetected(CardDetected cardDetected);

	void onPinPad(PinPadEvent pinPadEvent);

	/** A complete reply from the reader, as space-separated two-digit hex bytes. */
	void onParseData(String hexData);
}

/*
 * Callbacks for choosing a Bluetooth reader: a device picked, the picking cancelled, or a list
 * refresh requested.
 */
package com.veltaZo.ePNMobile.base.listeners;

import android.bluetooth.BluetoothDevice;

public interface BluetoothReaderSelectedListener {

    public void onBluetoothDeviceSelected(BluetoothDevice btDevice);

    public void onCancelSelectBluetoothDevice();

    public void onRefreshBluetoothDeviceList();
}

package com.calbelia.android.sdk.powapos.core.abstracts;

import com.calbelia.android.sdk.common.base.PowaBluetoothDevice;
import com.calbelia.android.sdk.common.base.PowaException;
import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaScannerInfo;

import java.util.List;

/**
 * This interface contains the functions that are specific to scanners.
 * 
 */

public interface PowaScanner extends PowaBluetoothDevice {
	/**
	 * Returns a list of subdevices as represented by a list of
	 * {@link PowaDeviceObject}s.
	 * 
	 * @return a list of scanners
	 * @throws PowaException
	 *             thrown when a scanner list cannot be retrieved.
	 */
	public abstract List<PowaDeviceObject> getAvailableDevices() throws PowaException;

	/**
	 * Returns the subdevice chosen through selectDevice. What it returns before any selection, or
	 * after selectDevice has thrown, is left to the implementation.
	 */
	public abstract PowaDeviceObject getSelectedDevice();

	/**
	 * Selects a subdevice such as a barcode scanner attached to the main
	 * PowaDevice.
	 * 
	 * @param device
	 *            The device to select
	 * @throws PowaException
	 *             Thrown when there was an error in selecting the scanner
	 */
	public abstract void selectDevice(PowaDeviceObject device) throws PowaException;

	/**
	 * Gets information from the scanner.
	 * 
	 * @return A {@link PowaScannerInfo} containing the information of the
	 *         scanner.
	 */
	public abstract PowaScannerInfo getInformation();
}

package com.calbelia.android.sdk.powapos.core.abstracts;

import com.calbelia.android.sdk.common.base.PowaDevice;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaDeviceInfo;

import java.util.List;

/**
 * This interface contains functions specific to the microcontroller.
 * 
 */
public interface PowaMCU extends PowaDevice {
	/**
	 * Indicates if any of the firmwares require updates.
	 * 
	 * @return <code>true</code> if firmwares require updates, otherwise
	 *         <code>false</code>
	 */
	public abstract boolean isFirmwareDownloadNeeded();

	/**
	 * Updates the firmware of the MCU.
	 * 
	 * @param firmware
	 *            A byte array containing the firmware
	 * 
	 */
	public abstract void updateFirmware(byte[] firmware);

	/**
	 * Updates the bootloader.
	 * 
	 * @param bootloader
	 *            A byte array containing the bootloader.
	 */
	public abstract void updateBootloader(byte[] bootloader);

	/**
	 * Returns the update percent during firmware updates
	 * 
	 * @return The percent of the update that has completed.
	 */
	public abstract float getUpdatePercent();

	/**
	 * Requests the system configuration of the MCU. The result is reported
	 * through the <code>onMCUSystemConfiguration</code> callback.
	 * 
	 */
	public abstract void requestSystemConfiguration();

	/**
	 * Resets the All-in-One.
	 */
	public abstract void resetAIO();

	/**
	 * Writes an array of bytes to a USBCOM device connected to the MCU
	 * 
	 * @param port
	 *            The COM port number connected to the MCU
	 * @param data
	 *            The data to be sent to the device
	 */
	public abstract void writeUSBData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data);

	/**
	 * Requests the status of the rotation sensor. The result is reported
	 * through the <code>onRotationSensorStatus</code> callback.
	 */
	public abstract void requestRotationSensorStatus();

	/**
	 * Gets information from the MCU.
	 * 
	 * @return A list of entries, where each entry is a {@link PowaDeviceInfo}
	 *         containing the information of the peripheral.
	 */
	public abstract List<PowaDeviceInfo> getInformation();
}

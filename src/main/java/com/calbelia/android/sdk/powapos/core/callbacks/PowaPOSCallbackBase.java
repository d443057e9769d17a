package com.calbelia.android.sdk.powapos.core.callbacks;

import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;

import java.util.Map;

/**
 * The base callback class for {@link PowaPOSCallback} and
 * {@link PowaPOSCallbackInt}.
 * 
 */
public abstract class PowaPOSCallbackBase {
	/**
	 * Called when there is an alert to be shown.
	 * 
	 * @param title
	 *            The header or title for the alert
	 * @param message
	 *            The longer message to show in the alert
	 */
	public void onAlert(String title, String message) {
	}

	/**
	 * Indicates that the status of the cash drawer has been retrieved.
	 * 
	 * @param status
	 *            The status of the cash drawer
	 */
	public abstract void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status);

	/**
	 * Indicates that the status of the rotation sensor has been retrieved.
	 * 
	 * @param status
	 *            The status of the rotation sensor
	 */
	public abstract void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status);

	/**
	 * Callback function for when a barcode has been read by the scanner
	 * 
	 * @param barcode
	 *            The contained barcode string
	 */
	public abstract void onScannerRead(String barcode);

	/**
	 * Indicates that the SDK has now available system configuration
	 * information.
	 * 
	 * @param configuration
	 *            The configuration details received from the SDK
	 */
	public abstract void onMCUSystemConfiguration(Map<String, String> configuration);

	/**
	 * @param device
	 *            Indicates the device slot on which the USBCOM device was
	 *            inserted on.
	 */
	public abstract void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort device);

	/**
	 * @param device
	 *            Indicates the device slot in which the USBCOM device was
	 *            removed on.
	 */
	public abstract void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort device);

	/**
	 * @param device
	 *            The port of the USBCOM device
	 * @param data
	 *            A byte array containing the information received by the MCU
	 *            from the USBCOM device
	 */
	public abstract void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort device, byte[] data);

	/**
	 * @param result
	 *            The result of the print job which completed
	 */
	public abstract void onPrintJobCompleted(PowaPOSEnums.PrintJobResult result);

	/**
	 * Indicates the result of initializing the MCU.
	 * 
	 * @param result
	 *            The result of the initialization
	 */
	public abstract void onMCUInitialized(PowaPOSEnums.InitializedResult result);

	/**
	 * Indicates that a firmware update was started.
	 */
	public abstract void onMCUFirmwareUpdateStarted();

	/**
	 * Indicates that a firmware update is ongoing.
	 * 
	 * @param update
	 *            The percentage of the download that has completed.
	 */
	public abstract void onMCUFirmwareUpdateProgress(int update);

	/**
	 * Indicates that a firmware update has completed.
	 */
	public abstract void onMCUFirmwareUpdateFinished();

	/**
	 * Indicates that the current bootloader update has started.
	 */
	public abstract void onMCUBootloaderUpdateStarted();

	/**
	 * Indicates that the current bootloader update is in progress.
	 * 
	 * @param update
	 *            The progress of the update
	 */
	public abstract void onMCUBootloaderUpdateProgress(int update);

	/**
	 * Indicates that the current bootloader update has finished.
	 */
	public abstract void onMCUBootloaderUpdateFinished();

	/**
	 * Indicates that the current bootloader update has failed.
	 */
	public abstract void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError error);

	/**
	 * Indicates the result of initializing the scanner.
	 * 
	 * @param result
	 *            The result of the initialization.
	 */
	public abstract void onScannerInitialized(PowaPOSEnums.InitializedResult result);

}

/*
 * Relays each POS event to every registered PowaPOSCallbackInt by calling the method of the same
 * name on each listener in the inherited listeners collection. The dispatch methods keep no state
 * of their own, so all shared state is that collection on the one lazily created instance. Callers
 * get that instance through getInstance; the constructor is private.
 */
package com.calbelia.android.sdk.powapos.core.callbacks;

import com.calbelia.android.sdk.common.base.PowaCallbackIntMgr;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;

import java.util.Map;

/**
 * Dispatches the POS callbacks to all registered
 * {@link PowaPOSCallbackInt} listeners.
 * 
 * Implements the singleton design pattern.
 * 
 */
public final class PowaPOSCallbackIntMgr extends PowaCallbackIntMgr<PowaPOSCallbackInt> {

	/**
	 * Null until the first getInstance call; after that it keeps the one instance for later calls.
	 */
	private static PowaPOSCallbackIntMgr instance;

	public static PowaPOSCallbackIntMgr getInstance() {
		// Created only on the first call, so every caller after that shares the same object and
		// the same listener set.
		if (instance == null)
			instance = new PowaPOSCallbackIntMgr();
		return instance;
	}

	private PowaPOSCallbackIntMgr() {
		// Runs the base class reset() once at construction, after super() has built the base
		// state.
		super();
		reset();
	}

	public void onAlert(String title, String message) {
		// Listeners are called one after another in the collection's iteration order; an exception
		// thrown by one propagates out and the listeners after it are not called. The other
		// dispatch methods follow the same pattern.
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onAlert(title, message);
		}
	}

	public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onCashDrawerStatus(status);
		}
	}

	public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onRotationSensorStatus(status);
		}
	}

	public void onScannerRead(String barcode) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onScannerRead(barcode);
		}
	}

	public void onMCUSystemConfiguration(Map<String, String> configuration) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onMCUSystemConfiguration(configuration);
		}
	}

	public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort device) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onUSBDeviceAttached(device);
		}
	}

	public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort device) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onUSBDeviceDetached(device);
		}
	}

	public void onPrintJobCompleted(PowaPOSEnums.PrintJobResult result) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onPrintJobCompleted(result);
		}
	}

	public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onMCUInitialized(result);
		}
	}

	public void onMCUFirmwareUpdateStarted() {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onMCUFirmwareUpdateStarted();
		}
	}

	/**
	 * The progress value reaches every listener unchanged, with no scaling or clamping.
	 */
	public void onMCUFirmwareUpdateProgress(int update) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onMCUFirmwareUpdateProgress(update);
		}
	}

	public void onMCUFirmwareUpdateFinished() {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onMCUFirmwareUpdateFinished();
		}
	}

	public void onMCUBootloaderUpdateStarted() {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onMCUBootloaderUpdateStarted();
		}
	}

	public void onMCUBootloaderUpdateProgress(int update) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onMCUBootloaderUpdateProgress(update);
		}
	}

	public void onMCUBootloaderUpdateFinished() {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onMCUBootloaderUpdateFinished();
		}
	}

	public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError result) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onMCUBootloaderUpdateFailed(result);
		}
	}

	public void onScannerInitialized(PowaPOSEnums.InitializedResult result) {
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onScannerInitialized(result);
		}
	}

	public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort device, byte[] data) {
		// The same array reference goes to each listener, so changes one listener makes to it are
		// seen by the listeners called after it.
		for (PowaPOSCallbackInt pposci : listeners) {
			pposci.onUSBReceivedData(device, data);
		}
	}
}

/*
 * Records each callback the POS hub SDK delivers as a short text entry, such as "mcu SUCCESSFUL"
 * or "drawer OPEN", so tests can poll has() until an event arrives. listen() is the only way to
 * build one, and it registers the new object with the SDK's listener manager; the SDK then calls
 * the on… methods. The firmware and bootloader update callbacks record nothing.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackInt;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the POS hub SDK reports to its listeners, as "event value" lines. The SDK's listener list is
 * process-wide, so listening drops the listeners of earlier tests' screens first.
 */
public class PowaEvents extends PowaPOSCallbackInt {
	/**
	 * Entries are kept in arrival order, duplicates included; the synchronized wrapper keeps adds
	 * and contains checks consistent if callbacks and has() run on different threads.
	 */
	public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

	public static PowaEvents listen() {
		PowaEvents events = new PowaEvents();
		// Reset comes before addListener; in the other order this listener would be dropped too.
		PowaPOSCallbackIntMgr.getInstance().reset();
		PowaPOSCallbackIntMgr.getInstance().addListener(events);
		return events;
	}

	private PowaEvents() {
		super("PowaEvents");
	}

	/**
	 * Matches a whole entry exactly, so "print" alone never matches "print SUCCESSFUL".
	 */
	public boolean has(String sEvent) {
		return seen.contains(sEvent);
	}

	public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status) { seen.add("drawer " + status); }
	public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status) { seen.add("rotation " + status); }
	public void onScannerRead(String barcode) { seen.add("scan " + barcode); }
	public void onMCUSystemConfiguration(Map<String, String> configuration) { seen.add("configuration"); }
	public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort port) { seen.add("attached " + port); }
	public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort port) { seen.add("detached " + port); }
	/**
	 * Only the port is kept; the received bytes are not recorded.
	 */
	public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data) { seen.add("usb " + port); }
	public void onPrintJobCompleted(PowaPOSEnums.PrintJobResult result) { seen.add("print " + result); }
	public void onMCUInitialized(PowaPOSEnums.InitializedResult result) { seen.add("mcu " + result); }
	public void onMCUFirmwareUpdateStarted() {}
	public void onMCUFirmwareUpdateProgress(int progress) {}
	public void onMCUFirmwareUpdateFinished() {}
	public void onMCUBootloaderUpdateStarted() {}
	public void onMCUBootloaderUpdateProgress(int progress) {}
	public void onMCUBootloaderUpdateFinished() {}
	public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError error) {}
	public void onScannerInitialized(PowaPOSEnums.InitializedResult result) { seen.add("scanner " + result); }
}

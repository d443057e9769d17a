// Stand-in for the BBPOS reader SDK's over-the-air updater: written from base.updaters.BBPOSUpdater.
// The reader's versions are the System properties standin.bbpos.firmwareVersion and
// standin.bbpos.terminalSettingVersion; the update server's targets are standin.bbpos.ota.firmwareVersion
// and standin.bbpos.ota.terminalSettingVersion (default: the reader's). The target terminal setting
// version is reported hex-coded, the form base.device.BBPOS keeps the reader's one in. An update
// reports its progress, then writes the target into the reader. Callbacks run on the main thread.
package com.bbpos.bbdevice.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Plays both the update server and the reader from System properties: the request tables and the
 * server URL's value are ignored and nothing goes over the network, whereas the SDK talks to its
 * update server. Each version or update request first runs checkReady. That throws straight from
 * the call unless a controller is set, a URL is set and that controller reports a Bluetooth
 * connection.
 */
public class BBDeviceOTAController {
	private static final String FIRMWARE = "firmwareVersion";
	private static final String CONFIG = "terminalSettingVersion";
	private static BBDeviceOTAController instance;

	private BBDeviceOTAControllerListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private BBDeviceController mController;
	private String sServerURL;

	public interface BBDeviceOTAControllerListener {
		void onReturnLocalConfigUpdateResult(OTAResult result, String result_message);
		void onReturnLocalFirmwareUpdateResult(OTAResult result, String result_message);
		void onReturnOTAProgress(double progress);
		void onReturnRemoteConfigUpdateResult(OTAResult result, String result_message);
		void onReturnRemoteFirmwareUpdateResult(OTAResult result, String result_message);
		void onReturnRemoteKeyInjectionResult(OTAResult result, String resultMessage);
		void onReturnSetTargetVersionResult(OTAResult result, String result_message);
		void onReturnTargetVersionListResult(OTAResult result, List<Hashtable<String, String>> versions, String errorMessage);
		void onReturnTargetVersionResult(OTAResult result, Hashtable<String, String> versions);
	}

	public enum OTAResult { BATTERY_LOW_ERROR, DEVICE_COMM_ERROR, FAILED, NO_UPDATE_REQUIRED, SERVER_COMM_ERROR, STOPPED, SUCCESS }

	public static BBDeviceOTAController getInstance(Context context, BBDeviceOTAControllerListener listener) {
		if (instance == null) {
			instance = new BBDeviceOTAController();
		}
		instance.mListener = listener;
		return instance;
	}

	public void setBBDeviceController(BBDeviceController controller) {
		mController = controller;
	}

	public void setOTAServerURL(String sServerURL) {
		this.sServerURL = sServerURL;
	}

	public void getTargetVersionWithData(Hashtable<String, String> request) {
		checkReady();
		Hashtable<String, String> versions = new Hashtable<String, String>();
		versions.put(FIRMWARE, getTarget(FIRMWARE));
		versions.put(CONFIG, HexFormat.of().formatHex(getTarget(CONFIG).getBytes()));
		mHandler.post(() -> mListener.onReturnTargetVersionResult(OTAResult.SUCCESS, versions));
	}

	public void startRemoteFirmwareUpdate(Hashtable<String, Object> request) {
		checkReady();
		update(FIRMWARE, mListener::onReturnRemoteFirmwareUpdateResult);
	}

	public void startRemoteConfigUpdate(Hashtable<String, Object> request) {
		checkReady();
		update(CONFIG, mListener::onReturnRemoteConfigUpdateResult);
	}

	private void update(String sVersion, BiConsumer<OTAResult, String> result) {
		String sTarget = getTarget(sVersion);
		if (sTarget.equals(System.getProperty("standin.bbpos." + sVersion, "1.0.0"))) {
			mHandler.post(() -> result.accept(OTAResult.NO_UPDATE_REQUIRED, sVersion + " is " + sTarget));
			return;
		}
		for (int iPercent = 0; iPercent <= 100; iPercent += 25) {
			double dProgress = iPercent;
			mHandler.post(() -> mListener.onReturnOTAProgress(dProgress));
		}
		mHandler.post(() -> {
			System.setProperty("standin.bbpos." + sVersion, sTarget);
			result.accept(OTAResult.SUCCESS, sVersion + " updated to " + sTarget);
		});
	}

	private String getTarget(String sVersion) {
		return System.getProperty("standin.bbpos.ota." + sVersion, System.getProperty("standin.bbpos." + sVersion, "1.0.0"));
	}

	private void checkReady() {
		if (mController == null) {
			throw new BBDeviceControllerNotSetException();
		}
		if (sServerURL == null) {
			throw new OTAServerURLNotSetException();
		}
		if (mController.getConnectionMode() != BBDeviceController.ConnectionMode.BLUETOOTH) {
			throw new BBDeviceNotConnectedException();
		}
	}
}

/*
 * A plain holder whose constructor copies its four arguments, in order, into public fields; the
 * fields stay writable afterwards, and nothing here checks them for null.
 */
package com.calbelia.android.sdk.powapos.core.dataobjects;

import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;

/**
 * Identity of one peripheral, as read from it.
 */
public class PowaDeviceInfo {

	public PowaPOSEnums.DeviceInfoType deviceType;
	public String serialNumber;
	public String hardwareVersion;
	public String firmwareVersion;

	public PowaDeviceInfo(PowaPOSEnums.DeviceInfoType deviceType, String serialNumber, String hardwareVersion, String firmwareVersion) {
		this.deviceType = deviceType;
		this.serialNumber = serialNumber;
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
	}
}

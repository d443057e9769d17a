// Stand-in for the Epson ePOS2 SDK's discovered device: written from base.printers.EpsonPrinterDiscovery.
package com.epson.epos2.discovery;

public class DeviceInfo {
	private String sDeviceName;
	private String sTarget;

	DeviceInfo(String sDeviceName, String sTarget) {
		this.sDeviceName = sDeviceName;
		this.sTarget = sTarget;
	}

	public String getDeviceName() {
		return sDeviceName;
	}

	public String getTarget() {
		return sTarget;
	}
}

// Stand-in for the Epson ePOS2 SDK's discovery filter: written from base.printers.EpsonPrinterDiscovery.
// Only the port type filters (1 network, 2 Bluetooth, as that caller uses them); the other settings
// narrow nothing, since every listed printer is an Epson printer that answers the broadcast.
package com.epson.epos2.discovery;

public class FilterOption {
	int iPortType;

	public void setPortType(int iPortType) {
		this.iPortType = iPortType;
	}

	public void setDeviceModel(int iDeviceModel) {
	}

	public void setEpsonFilter(int iEpsonFilter) {
	}

	public void setDeviceType(int iDeviceType) {
	}

	public void setBroadcast(String sBroadcast) {
	}
}

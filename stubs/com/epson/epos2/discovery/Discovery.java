// Stand-in for the Epson ePOS2 SDK's printer discovery: written from base.printers.EpsonPrinterDiscovery.
// The printers around are those in System property standin.epson.printers, e.g.
// "TCP:127.0.0.1=TM-T88V,BT:00:11:22:33:44:55=TM-P20" (target=device name).
package com.epson.epos2.discovery;

import android.content.Context;

public class Discovery {

	/**
	 * Reports every listed printer on the filter's port (TCP: for 1, BT: for 2) before returning.
	 */
	public static void start(Context context, FilterOption filter, DiscoveryListener listener) {
		String sPort = filter.iPortType == 2 ? "BT:" : "TCP:";
		for (String sPrinter : System.getProperty("standin.epson.printers", "").split(",")) {
			int iEquals = sPrinter.lastIndexOf('=');
			if (iEquals > 0 && sPrinter.startsWith(sPort)) {
				listener.onDiscovery(new DeviceInfo(sPrinter.substring(iEquals + 1), sPrinter.substring(0, iEquals)));
			}
		}
	}

	/**
	 * start has already reported everything, so there is nothing left to stop.
	 */
	public static void stop() {
	}
}

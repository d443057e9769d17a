// Stand-in for the Epson ePOS2 SDK's printer status: written from base.printers.Epson, which reads
// 0 as "not connected" / "offline".
package com.epson.epos2.printer;

public class PrinterStatusInfo {
	private int iConnection;
	private int iOnline;

	PrinterStatusInfo(boolean bConnected) {
		// The stand-in printer is online whenever it is connected.
		iConnection = bConnected ? 1 : 0;
		iOnline = iConnection;
	}

	public int getConnection() {
		return iConnection;
	}

	public int getOnline() {
		return iOnline;
	}
}

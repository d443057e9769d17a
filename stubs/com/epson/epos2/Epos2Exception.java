// Stand-in for the Epson ePOS2 SDK's error: written from the app's callers (base.printers.Epson,
// EpsonPrinterDiscovery), not from the SDK.
package com.epson.epos2;

/**
 * Holds one of the ERR_ codes with a message; it extends RuntimeException, whereas the SDK's
 * Epos2Exception is a checked exception.
 */
public class Epos2Exception extends RuntimeException {
	public static final int ERR_PARAM = 1;
	public static final int ERR_CONNECT = 2;
	public static final int ERR_TIMEOUT = 3;
	public static final int ERR_MEMORY = 4;
	public static final int ERR_ILLEGAL = 5;
	public static final int ERR_PROCESSING = 6;
	public static final int ERR_NOT_FOUND = 7;
	public static final int ERR_IN_USE = 8;
	public static final int ERR_TYPE_INVALID = 9;
	public static final int ERR_DISCONNECT = 10;
	public static final int ERR_ALREADY_OPENED = 11;
	public static final int ERR_ALREADY_USED = 12;
	public static final int ERR_BOX_COUNT_OVER = 13;
	public static final int ERR_BOX_CLIENT_OVER = 14;
	public static final int ERR_UNSUPPORTED = 15;
	public static final int ERR_FAILURE = 16;

	private int iErrorStatus;

	public Epos2Exception(int iErrorStatus, String sMessage) {
		super(sMessage);
		this.iErrorStatus = iErrorStatus;
	}

	public int getErrorStatus() {
		return iErrorStatus;
	}
}

// Stand-in: the POS hub behind the com.calbelia SDK (no vendor code): the T-series MCU with its
// printer, cash drawer and rotation sensor on the USB link, and the S10 Bluetooth scanner. It plays
// the device side of the SDK's frames, each a 5-byte header (length with header, little-endian;
// device type; message type DATA 0 / ACKNOWLEDGEMENT 1; sequence) and the data:
//   MCU 0:           00 firmware, 01 hardware, 02 serial number -> DATA reply with the value;
//                    04 reset sequences, 0F status reports on/off, 14 clear buffer -> no reply
//   PRINTER 1:       every print frame is printed (one job through standin.PrinterOutput) and
//                    answered by an ACKNOWLEDGEMENT; status events go out as DATA
//                    (byte 0 bit 3 offline, byte 2 bit 2 out of paper) while reports are on
//   CASH_DRAWER 2:   00 opens the drawer; 01 -> DATA reply with the status (1 closed, 0 open)
//   ROTATION 3:      request -> DATA reply with the position (0 primary)
//   SCANNER_MCU 7:   one command byte -> DATA reply with that information of the scanner
//   SCANNER_BARCODE 8: a read barcode, sent as DATA text
// serveUsb and serveScanner each answer one link on their own thread until its input ends.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowaHub {
	static final int MCU = 0, PRINTER = 1, CASH_DRAWER = 2, ROTATION_SENSOR = 3, SCANNER_MCU = 7, SCANNER_BARCODE = 8;
	static final int DATA = 0, ACKNOWLEDGEMENT = 1;

	/** The print jobs, one file each, in the order printed */
	public final List<File> printed = Collections.synchronizedList(new ArrayList<File>());

	private final Map<Integer, byte[]> mcuInfo = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> scannerInfo = new HashMap<Integer, byte[]>();
	private OutputStream usbOut;
	private OutputStream scannerOut;
	private volatile boolean bStatusOn;
	private volatile boolean bPaperOut;
	private boolean bDrawerOpen;

	public PowaHub(String sSerial, String sScannerName) {
		mcuInfo.put(0x00, new byte[] {1, 0, 0, 2});
		mcuInfo.put(0x01, new byte[] {3, 1});
		mcuInfo.put(0x02, sSerial.getBytes());
		scannerInfo.put(0, new byte[] {1, 4});
		scannerInfo.put(1, new byte[] {2, 0});
		scannerInfo.put(20, sScannerName.getBytes());
		scannerInfo.put(17, (sSerial + "-S10").getBytes());
		scannerInfo.put(18, "S10".getBytes());
		scannerInfo.put(19, "2015-06-01".getBytes());
		scannerInfo.put(21, new byte[] {0x04, 0x10});
		scannerInfo.put(22, new byte[] {(byte) 0xAC, 0x0D});
		scannerInfo.put(23, new byte[] {(byte) 0xE4, 0x0C});
		scannerInfo.put(24, new byte[] {0x2C, 0x01});
		scannerInfo.put(25, "00:11:22:33:44:55".getBytes());
	}

	/** Answers the host on the USB link: reads its frames from in, writes replies to out. */
	public void serveUsb(final InputStream in, OutputStream out) {
		usbOut = out;
		serve(in, false);
	}

	/** Answers the host on the scanner's RFCOMM link. */
	public void serveScanner(final InputStream in, OutputStream out) {
		scannerOut = out;
		serve(in, true);
	}

	/** The scanner reads a barcode. */
	public void scan(String sBarcode) throws IOException {
		send(scannerOut, SCANNER_BARCODE, DATA, 0, sBarcode.getBytes());
	}

	/** Someone pushes the drawer shut. */
	public synchronized void closeDrawer() {
		bDrawerOpen = false;
	}

	public synchronized boolean isDrawerOpen() {
		return bDrawerOpen;
	}

	/** The paper runs out (or is put back); reported while status reports are on. */
	public void setPaperOut(boolean bOut) throws IOException {
		bPaperOut = bOut;
		if (bStatusOn) {
			sendStatus();
		}
	}

	/** Ends both links: the host reads the end of its input. */
	public void close() throws IOException {
		for (OutputStream out : new OutputStream[] {usbOut, scannerOut}) {
			if (out != null) {
				out.close();
			}
		}
	}

	private void serve(final InputStream in, final boolean bScanner) {
		Thread thread = new Thread("PowaHub-" + (bScanner ? "scanner" : "usb")) {
			public void run() {
				try {
					byte[] frame;
					while ((frame = readFrame(in)) != null) {
						if (bScanner) {
							onScannerFrame(frame);
						} else {
							onUsbFrame(frame);
						}
					}
				} catch (IOException e) {
					// the link is gone
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void onUsbFrame(byte[] frame) throws IOException {
		int iType = frame[2];
		int iCommand = frame.length > 5 ? frame[5] & 0xFF : -1;
		if (iType == MCU) {
			if (mcuInfo.containsKey(iCommand)) {
				send(usbOut, MCU, DATA, 0, mcuInfo.get(iCommand));
			} else if (iCommand == 0x0F) {
				bStatusOn = frame[6] == 1;
			}
		} else if (iType == PRINTER && frame[3] == DATA) {
			printed.add(PrinterOutput.write("powa", Arrays.copyOfRange(frame, 5, frame.length)));
			send(usbOut, PRINTER, ACKNOWLEDGEMENT, frame[4], new byte[0]);
		} else if (iType == CASH_DRAWER && iCommand == 0x00) {
			synchronized (this) {
				bDrawerOpen = true;
			}
		} else if (iType == CASH_DRAWER && iCommand == 0x01) {
			send(usbOut, CASH_DRAWER, DATA, 0, new byte[] {(byte) (isDrawerOpen() ? 0 : 1)});
		} else if (iType == ROTATION_SENSOR) {
			send(usbOut, ROTATION_SENSOR, DATA, 0, new byte[] {0});
		}
	}

	private void onScannerFrame(byte[] frame) throws IOException {
		if (frame[2] == SCANNER_MCU && frame.length > 5 && scannerInfo.containsKey((int) frame[5])) {
			send(scannerOut, SCANNER_MCU, DATA, 0, scannerInfo.get((int) frame[5]));
		}
	}

	private void sendStatus() throws IOException {
		send(usbOut, PRINTER, DATA, 0, new byte[] {0, 0, (byte) (bPaperOut ? 0x04 : 0)});
	}

	/** One frame, joined from however many pieces it came in; null at the end of the input. */
	private static byte[] readFrame(InputStream in) throws IOException {
		int iLow = in.read();
		int iHigh = in.read();
		if (iLow < 0 || iHigh < 0) {
			return null;
		}
		byte[] frame = new byte[iHigh << 8 | iLow];
		frame[0] = (byte) iLow;
		frame[1] = (byte) iHigh;
		for (int i = 2; i < frame.length; ) {
			int iRead = in.read(frame, i, frame.length - i);
			if (iRead < 0) {
				return null;
			}
			i += iRead;
		}
		return frame;
	}

	private static void send(OutputStream out, int iDevice, int iMessage, int iSequence, byte[] data) throws IOException {
		byte[] frame = new byte[5 + data.length];
		frame[0] = (byte) frame.length;
		frame[1] = (byte) (frame.length >> 8);
		frame[2] = (byte) iDevice;
		frame[3] = (byte) iMessage;
		frame[4] = (byte) iSequence;
		System.arraycopy(data, 0, frame, 5, data.length);
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}
}

// Stand-in: a Bluetooth serial receipt printer (Woosim, Citizen CMP-10 and the like) at the far end of
// the app's RFCOMM link. It keeps every byte it receives over a connection, as it came, and prints
// them as one job through standin.PrinterOutput when the connection ends. Plain streams, no vendor code.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BluetoothPrinter {
	private final String sMaker;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private Thread mReader;
	private InputStream mIn;

	public BluetoothPrinter(String sMaker) {
		this.sMaker = sMaker;
	}

	/**
	 * Starts reading what the host sends on the link, on a thread of its own, so that the host's
	 * writes never wait for the test.
	 */
	public synchronized void connect(final InputStream in) {
		mIn = in;
		mReader = new Thread("BluetoothPrinter-" + sMaker) {
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					int iRead;
					while (!isInterrupted() && (iRead = in.read(buffer)) >= 0) {
						keep(buffer, iRead);
					}
				} catch (IOException e) {
					// The link broke: what came so far is still printed on disconnect.
				}
			}
		};
		mReader.setDaemon(true);
		mReader.start();
	}

	private synchronized void keep(byte[] buffer, int iCount) {
		received.write(buffer, 0, iCount);
	}

	/** Every byte received on the current connection so far. */
	public synchronized byte[] received() {
		return received.toByteArray();
	}

	/**
	 * The connection ended: takes in what is still on its way, prints everything received as one
	 * job and forgets it.
	 */
	public File disconnect() throws IOException, InterruptedException {
		Thread reader;
		synchronized (this) {
			reader = mReader;
			mReader = null;
		}
		if (reader != null) {
			// A pipe gives up its read when interrupted; other streams are left a second to end.
			reader.interrupt();
			reader.join(1000);
		}
		synchronized (this) {
			byte[] buffer = new byte[1024];
			while (mIn != null && mIn.available() > 0) {
				keep(buffer, mIn.read(buffer));
			}
			File file = PrinterOutput.write(sMaker, received.toByteArray());
			received.reset();
			return file;
		}
	}
}

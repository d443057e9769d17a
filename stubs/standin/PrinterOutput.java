// Stand-in: the paper of every printer stand-in (no vendor code). Each job becomes one file
// <maker>-<milliseconds>-<job number>.txt in the folder named by System property
// standin.printer.dir (default target/printer-out).
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrinterOutput {
	private static int iJobs;

	public static synchronized File write(String sMaker, byte[] data) throws IOException {
		File dir = new File(System.getProperty("standin.printer.dir", "target/printer-out"));
		dir.mkdirs();
		File file = new File(dir, sMaker + "-" + System.currentTimeMillis() + "-" + (++iJobs) + ".txt");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file;
	}
}

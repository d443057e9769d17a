// Stand-in for the Epson ePOS2 SDK's receipt printer: written from base.printers.Epson. The add*
// calls build a job; sendData prints it into a file through standin.PrinterOutput. Only targets
// listed in System property standin.epson.printers ("TCP:127.0.0.1=TM-T88V,BT:...=TM-P20") connect.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.epson.epos2.Epos2Exception;

import java.io.File;
import java.io.IOException;

import standin.PrinterOutput;

public class Printer {
	private static final String[] ALIGN = {"left", "center", "right"};

	private StringBuilder sbJob = new StringBuilder();
	private ReceiveListener mListener;
	private boolean bConnected;

	public Printer(int iSeries, int iLang, Context context) {
	}

	public void setReceiveEventListener(ReceiveListener listener) {
		mListener = listener;
	}

	public void connect(String sTarget, int iTimeout) {
		String sPrinters = "," + System.getProperty("standin.epson.printers", "");
		if (sTarget == null || !sPrinters.contains("," + sTarget + "=")) {
			throw new Epos2Exception(Epos2Exception.ERR_CONNECT, "No printer at " + sTarget);
		}
		bConnected = true;
	}

	public void disconnect() {
		checkConnected();
		bConnected = false;
	}

	public void beginTransaction() {
		checkConnected();
	}

	public void endTransaction() {
		checkConnected();
	}

	public PrinterStatusInfo getStatus() {
		return new PrinterStatusInfo(bConnected);
	}

	public void clearCommandBuffer() {
		sbJob.setLength(0);
	}

	public void addTextAlign(int iAlign) {
		sbJob.append("[align ").append(ALIGN[iAlign]).append("]");
	}

	public void addTextStyle(int iReverse, int iUnderline, int iEmphasis, int iColor) {
		sbJob.append("[style reverse=").append(iReverse).append(" underline=").append(iUnderline)
				.append(" emphasis=").append(iEmphasis).append(" color=").append(iColor).append("]");
	}

	public void addText(String sText) {
		sbJob.append(sText);
	}

	public void addFeedLine(int iLines) {
		for (int i = 0; i < iLines; i++) {
			sbJob.append("\n");
		}
	}

	public void addImage(Bitmap image, int iX, int iY, int iWidth, int iHeight, int iColor, int iMode,
			int iHalftone, double dBrightness, int iCompress) {
		sbJob.append("[image ").append(iWidth).append("x").append(iHeight).append("]");
	}

	public void addCut(int iType) {
		sbJob.append("[cut]\n");
	}

	public void addPulse(int iDrawer, int iTime) {
		sbJob.append("[drawer pulse ").append(iDrawer).append("]\n");
	}

	/**
	 * Prints the job built so far; the buffer keeps it until clearCommandBuffer. The listener hears
	 * of the printed job (code 0, the file name as job id) on the main thread.
	 */
	public void sendData(int iTimeout) {
		checkConnected();
		File file;
		try {
			file = PrinterOutput.write("epson", sbJob.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			throw new Epos2Exception(Epos2Exception.ERR_FAILURE, e.getMessage());
		}
		ReceiveListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(() -> listener.onPtrReceive(this, 0, getStatus(), file.getName()));
	}

	private void checkConnected() {
		if (!bConnected) {
			throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT, "Printer not connected");
		}
	}
}

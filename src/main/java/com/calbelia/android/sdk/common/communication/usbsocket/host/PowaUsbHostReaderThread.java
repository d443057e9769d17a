package com.calbelia.android.sdk.common.communication.usbsocket.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbelia.android.sdk.common.communication.usbsocket.PowaUsbConstants;
import com.calbelia.android.sdk.common.communication.usbsocket.UsbPacketChecker;

import java.nio.ByteBuffer;

/**
 * Blocks on the bulk IN endpoint and feeds each read into the packet checker. Every complete
 * packet is posted to the client handler as what=1. On exit it releases the interface, closes the
 * connection and posts 5 if close() was requested or 7 if a read failed.
 */
public class PowaUsbHostReaderThread extends Thread {
	private String TAG = "Alex at PowaUsbReaderThread";

	public enum State {
		WAITING_RESPONSE, ERROR
	};

	private static final int MAX_READ = 255;

	volatile boolean closeCommand;

	UsbDeviceConnection usbConn;
	UsbInterface usbIf;
	UsbEndpoint epBulkIN;

	Handler clientHandler;

	UsbPacketChecker respFormer;

	// Our Data
	byte[] commandResponse = new byte[MAX_READ];
	State currentState;

	// Our Usb IO
	UsbRequest request;
	ByteBuffer readBuffer;

	boolean running;

	/**
	 * If any argument is null, the constructor returns at once and leaves every field unset.
	 */
	public PowaUsbHostReaderThread(UsbDeviceConnection usbConn, UsbInterface usbIf, UsbEndpoint epBulkIN, Handler mUsbHandler) {
		if (usbConn == null || usbIf == null || epBulkIN == null || mUsbHandler == null) {
			return;
		}

		this.clientHandler = mUsbHandler;
		this.epBulkIN = epBulkIN;
		this.usbIf = usbIf;
		this.usbConn = usbConn;

		this.respFormer = new UsbPacketChecker();

		this.currentState = State.WAITING_RESPONSE;

		request = new UsbRequest();
		readBuffer = ByteBuffer.allocate(MAX_READ);
	}

	public void run() {
		super.run();

		running = true;
		while (running) {
			if (currentState == State.WAITING_RESPONSE) {

				// closeCommand is only checked between reads, so close() takes effect after the
				// pending blocking read returns.
				if (closeCommand) {
					running = false;
					continue;
				}

				// A zero-byte read counts as an error too and ends the thread with message 7.
				if (readCommandResponse() <= 0) {
					currentState = State.ERROR;
				}

			} else if (currentState == State.ERROR) {
				Log.v(TAG, "Leaving Reading Thread because an exception was thrown");
				releaseUsbResources(PowaUsbConstants.ERROR_READING_THREAD);
				return;
			}
		}

		releaseUsbResources(PowaUsbConstants.CLOSING_READER_THREAD); // 5: The reader
		// thread is closed
		// OK
	}

	/**
	 * Waiting on usb bulk IN usb while it is not receiving any data.
	 * 
	 * When MCU Usb bulk IN buffer has data, it is inserted into the packet
	 * checker and every complete MCU packet is delivered via the client Handler.
	 * This will do a Client.onReceive($MessageReceived) in the Main Thread.
	 * 
	 * @return the number of bytes read, or a value not greater than 0 on error
	 * 
	 */
	private int readCommandResponse() {
		int usbRead = queueRead(commandResponse, commandResponse.length);
		if (usbRead > 0) // Bytes were returned from the MCU
		{
			Log.d(TAG, "Coming " + usbRead + " bytes from Mcu");
			try {
				respFormer.insert(commandResponse, usbRead);
			} catch (Exception e) {
				e.printStackTrace();
			}

			byte[] rData;
			// Drains every complete packet the checker holds, posting each one in order.
			while (!respFormer.isEmpty()) {
				rData = respFormer.pop();
				sendMesgToClientHandler(rData, PowaUsbConstants.MCU_DATA_AVAILABLE); // 1
			}
		}
		return usbRead;
	}

	private void sendMesgToClientHandler(byte[] data, int msg) {
		Message m;

		if (data != null) {
			m = clientHandler.obtainMessage();
			m.what = msg; // 1
			m.obj = data;
			m.sendToTarget();
		} else {
			m = clientHandler.obtainMessage();
			m.what = msg; // 5 or 7: The reader thread is closed
			m.sendToTarget();
		}
	}

	private void releaseUsbResources(int mesg) {
		Log.d(TAG, "Closing Reader Thread");

		// Locks the shared connection, which the sender also locks before releasing the same
		// interface.
		synchronized(usbConn){
			// Try once to release the usbInterface; close() below frees the connection either way
			if( !usbConn.releaseInterface(usbIf) ) {
				Log.d(TAG, "Could not release usbInterface from Reader thread");
			}

			Log.d(TAG, "usbInterface released");
			usbConn.close();
	
			/*
			 * Inform the client handler of the closing state.
			 */
			sendMesgToClientHandler(null, mesg);
	
			clientHandler = null;
			epBulkIN = null;
			usbConn = null;
			respFormer = null;
		}
	}

	private void delay(int time_ms) {
		try {
			Thread.sleep(time_ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int queueRead(byte rDataBuffer[], int length) {
		try {

			// Setup usb request on our endpoint
			request.initialize(usbConn, epBulkIN);
			request.queue(readBuffer, readBuffer.capacity());

			Log.d(TAG, "Enqueueing usb read request");
			// 1) Wait to URB to complete.
			UsbRequest retRequest = usbConn.requestWait();
			// requestWait returns whichever request on this connection finishes first, so
			// completions for other endpoints are skipped until ours arrives.
			while (!epBulkIN.equals(retRequest.getEndpoint())) {
				Log.w(TAG, "URB is not our read URB");
				retRequest = usbConn.requestWait();
			}

			Log.w(TAG, "our read URB is here");

			// 2) Copy Usb Buffer to Data Buffer
			byte[] usbBuffer = readBuffer.array();
			// After completion the position equals the bytes received, e.g. 12 for a 12-byte
			// packet. clear() then resets it to 0 for the next read.
			int read = readBuffer.position(); // position the number of bytes
			// filled

			System.arraycopy(usbBuffer, 0, rDataBuffer /* Destiny */, 0 /* Position Destiny */, read);

			readBuffer.clear();

			// The request is closed after every read and initialized again on the next call.
			request.close();
			return read;

		} catch (Exception e) {
			request.close();
			e.printStackTrace();
		}

		// Any exception yields -1, which run() treats as an error.
		return -1;
	}

	/**
	 * Only sets a flag; the thread stops once its pending read returns.
	 */
	public void close() {
		closeCommand = true;
	}
}

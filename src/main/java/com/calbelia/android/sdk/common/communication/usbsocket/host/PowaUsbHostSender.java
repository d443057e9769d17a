package com.calbelia.android.sdk.common.communication.usbsocket.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbelia.android.sdk.common.communication.usbsocket.PowaUsbConstants;
import com.calbelia.android.sdk.common.communication.usbsocket.UsbCommandQueue;

import java.nio.ByteBuffer;

/**
 * Class that maintain an Usb Sender. It maintain a queue and a thread to
 * request send operations to the usb host.
 * 
 * 
 */
public class PowaUsbHostSender {
	/**
	 * Logs under the socket class name, so sender lines share the socket's tag.
	 */
	private String TAG = PowaUsbHostSocket.class.getName();

	// State Variables
	boolean closeCommand;
	boolean isSending;

	// Usb Handles
	UsbDeviceConnection usbConn;
	UsbInterface usbIf;
	UsbEndpoint epBulkOUT;

	Handler clientHandler;

	// Our Commands To Send
	UsbCommandQueue commandList;
	byte[] commandToSend;

	/**
	 * If any argument is null, the constructor returns early and commandList stays null.
	 */
	public PowaUsbHostSender(UsbDeviceConnection usbConn, UsbInterface usbIf, UsbEndpoint epBulkOUT, Handler mUsbHandler) {
		if (usbConn == null || usbIf == null || epBulkOUT == null || mUsbHandler == null) {
			return;
		}

		closeCommand = false;

		// State Variables
		isSending = false;

		// Our Usb Handlers
		this.usbConn = usbConn;
		this.usbIf = usbIf;
		this.epBulkOUT = epBulkOUT;
		this.clientHandler = mUsbHandler;

		// Our Commands To Send
		commandList = new UsbCommandQueue();
	}

	/**
	 * Sends a command of variable size through a queued usb request and waits
	 * until the request has completed.
	 */
	public int queueWrite(byte[] dataToSend) {
		// A fresh request is used per write and is closed on both the success and the exception
		// path.
		UsbRequest request = new UsbRequest();
		try {

			// Setup usb request on our endpoint
			ByteBuffer commandBuffer = ByteBuffer.allocate(dataToSend.length + 1);

			commandBuffer.put(dataToSend);
			request.initialize(usbConn, epBulkOUT);
			// The buffer has one spare byte, but only dataToSend.length bytes are queued, e.g. 7
			// of 8.
			request.queue(commandBuffer, dataToSend.length);

			Log.w(TAG, "Enqueueing usb write request");
			// 1) Wait to URB to complete.
			UsbRequest retRequest = usbConn.requestWait();
			// Completions for other endpoints on the shared connection are skipped until the OUT
			// request completes.
			while (!epBulkOUT.equals(retRequest.getEndpoint())) {
				Log.e(TAG, "is not our usb write request");
				retRequest = usbConn.requestWait();
			}

			Log.e(TAG, "our usb write request is here");

			commandBuffer.clear();
			request.close();
			return 0;

		} catch (Exception e) {
			request.close();
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Locks the connection shared with the reader, releases the interface, closes the connection
	 * and posts mesg to the client handler before dropping the references.
	 */
	private void releaseUsbResources(int mesg) {
		Log.d(TAG, "Closing Sender Thread");

		synchronized(usbConn){
			
		// Try once to release the usbInterface; a detached device keeps refusing
		if( !usbConn.releaseInterface(usbIf) ) {
			Log.d(TAG, "Could not release usbInterface from Sender thread");
		}

		Log.d(TAG, "usbInterface released");
		usbConn.close();

		/*
		 * Inform the client handler of the closing state.
		 */
		sendToClientHandler(mesg);

		closeCommand = true;
		usbConn = null;
		usbIf = null;
		clientHandler = null;
		}
	}

	/**
	 * Internal method to send the next queued command to the MCU. Timeout is one
	 * second.
	 * 
	 * @return true if properly sent
	 */
	private boolean sendOneCommand() {
		// bulkTransfer blocks for up to 1000 ms. Only a negative result counts as failure, so a
		// short write still returns true.
		commandToSend = commandList.getNext();
		int dataSent = usbConn.bulkTransfer(epBulkOUT, commandToSend, commandToSend.length, 1000);

		if (dataSent < 0) {
			return false;
		}
		return true;
	}

	/**
	 * This method sends a command in the same thread, it will block until finished,
	 * Use it when sending operations
	 * 
	 * @param command
	 *          byte[] data
	 */
	public void sendDirect(byte[] command) {

		// After close(), direct sends are dropped silently.
		if (closeCommand)
			return;

		// The threaded worker holds this lock for its whole drain, so a direct send waits until
		// any running worker has emptied the queue.
		synchronized (commandList) {
			commandList.put(command);
			// Send the queued command.
			if (!sendOneCommand()) {
				Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
				// Failure releases the interface, closes the connection and reports 2 to the
				// socket's sender handler.
				releaseUsbResources(PowaUsbConstants.ERROR_SENDING_COMMAND); // 2: The Sender Thread is closed Error
				return;
			} else {
				Log.d(TAG, "Sending Data Success");
			}
		}
	}

	/**
	 * This method queues a copy of the command and launches a thread, if none is
	 * running, that sends all queued commands
	 * 
	 * @param command
	 *          byte[] data
	 */
	public void sendWithThread(final byte[] command) {

		if (closeCommand)
			return;

		synchronized (commandList) {
			int size = command.length;
			// The copy lets the caller reuse its array as soon as this returns.
			byte[] data = new byte[size]; // Ensure thread safe
			System.arraycopy(command, 0, data, 0, size);
			commandList.put(data);

			// isSending is read and set under the queue lock, so at most one worker is started per
			// drain.
			if (!isSending) {
				isSending = true;
				new Thread(new Runnable() {
					public void run() {
						Log.e("ruiz", "Starting Sender temporary thread");
						synchronized (commandList) {

							// Because this lock is held until the queue is empty, a caller blocked
							// in put runs only after isSending is false again, and then starts a
							// new worker.
							while (!commandList.isEmpty()) {
								// Send all commands in the queue.
								if (sendOneCommand() == false) {
									Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
									releaseUsbResources(PowaUsbConstants.ERROR_SENDING_COMMAND); // 2: The Sender Thread is closed Error
									return;
								} else {
									Log.d(TAG, "Sending Data Success");
								}
							}

							Log.d("ruiz", "Leaving Sender temporary thread");
							isSending = false;
						}
					}
				}).start();
			}
		}
	}

	/**
	 * This method will launch a temporary thread and after about 5 seconds without
	 * data to send, the thread will finish
	 * 
	 * Use it when sending eco-mode commands
	 * 
	 * @param command
	 *          byte[] data
	 */
	public void sendEconomic(final byte[] command) {

		synchronized (commandList) {
			commandList.put(command);

			if (!isSending) {
				isSending = true;
				new Thread(new Runnable() {
					public void run() {

						Log.e("ruiz", "Starting Sender temporary thread");
						// Idle timeout (milis)
						long timeout = 5000;
						// We will use it as a counter
						int aliveCommand = (int) timeout;

						while (aliveCommand > 0) {

							// The lock is taken per iteration, so callers can enqueue between
							// sends.
							synchronized (commandList) {
								if (!commandList.isEmpty()) {
									// Send the next command in the queue.
									if (!sendOneCommand()) {
										Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
										releaseUsbResources(PowaUsbConstants.ERROR_SENDING_COMMAND); // 2: The Sender Thread is closed Error
										return;
									} else {
										Log.d(TAG, "Sending Data Success");
										aliveCommand = (int) timeout;
									}
								} else if (aliveCommand <= 1) {
									Log.d("ruiz", "Leaving Sender temporary thread");
									isSending = false;
									return;
								}
							}

							try {
								Thread.sleep(1);
								aliveCommand--;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						Log.d("ruiz", "Leaving Sender temporary thread");
						isSending = false;
					}
				}).start();
			}
		}
	}

	/**
	 * Sends a message back through the client handler.
	 * 
	 * @param msg
	 *          an integer specifying the type of message
	 */
	private void sendToClientHandler(int msg) {
		Message m;
		m = clientHandler.obtainMessage();
		m.what = msg;
		m.sendToTarget();
	}

	/**
	 * Only sets the flag checked by sendDirect and sendWithThread; it does not release any USB
	 * resource.
	 */
	public void close() {
		closeCommand = true;
	}
}

/*
 * Connects to a fixed TCP endpoint and serves the PowaDeviceConn calls over it. bind starts a
 * thread that opens the socket, reports onBound and then polls the input stream until taskAlive is
 * cleared, while send writes on the caller's thread. The socket, streams and taskAlive are shared
 * between that thread and callers, and unbind stops the loop by clearing the flag and closing the
 * socket.
 */
package com.calbelia.android.sdk.common.communication;

import android.content.Context;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.base.PowaLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.commons.codec.binary.Hex;

public class PowaSimSocketConn extends PowaDeviceConn {

	private static String TAG = PowaSimSocketConn.class.getSimpleName();
	private static String URL = "192.168.42.27";
	Context hostActivity = null;

	Socket socket;
	BufferedInputStream in;
	BufferedOutputStream out;
	byte[] commandResp;
	/**
	 * Volatile because unbind and receive clear it on other threads while receiveLoop reads it on
	 * the polling thread.
	 */
	volatile boolean taskAlive = false;

	public PowaSimSocketConn(Context hostActivity, ConnectionEvents listener) {
		super(hostActivity, listener);
		this.hostActivity = hostActivity;
	}

	@Override
	public void bind() {
		Thread thread = new Thread() {
			public void run() {
				try {
					setUpConnection();
					receiveLoop();
				} catch (Exception e) {
					// Reached when setUpConnection fails, for example on the two-second connect
					// timeout, since receiveLoop catches its own exceptions; the thread then ends
					// after reporting CONNECTION_FAILED.
					PowaLog.getInstance().log(TAG, e.getMessage());
					taskAlive = false;
					events.onError(Error.CONNECTION_FAILED);
				}
			}
		};
		thread.start();
	}

	@Override
	public boolean isBound() {
		if (socket == null || !socket.isConnected()) {
			return false;
		}
		return true;
	}
	
	@Override
	public void send(byte[] command) {
		// Before bind's thread has connected, or after unbind has cleared the socket, the command
		// is dropped without any event.
		if (socket == null || !socket.isConnected()) {
			return;
		}
		try {
			out.write(command);
			out.flush();
			String sRespCmd = String.valueOf(Hex.encodeHex(command));
			PowaLog.getInstance().log(TAG, "Data Sended: (" + sRespCmd + ") ");
		} catch (IOException io) {
			PowaLog.getInstance().log(TAG, io.getMessage());
			events.onError(Error.CONNECTION_FAILED);
		}
	}
	
	@Override
	public void unbind() {
		// Clearing the flag only ends the polling loop on its next check. The socket is closed as
		// well.
		taskAlive = false;
		Socket current = socket;
		socket = null;
		if (current != null) {
			try {
				current.close();
			} catch (IOException io) {
				PowaLog.getInstance().log(TAG, io.getMessage());
			}
		}
		events.onUnbound();
	}

	/**
	 * Polls the socket while the task is alive and dispatches received data to the connection events.
	 * A single 0 byte signals bound, a single -1 byte signals unbound.
	 */
	private void receiveLoop() {

		try {
			taskAlive = true;
			while (taskAlive) {
				if ((commandResp = receive()) != null) {
					// For a one-byte chunk, 0 means bound and -1 means unbound; any other single
					// byte is only logged.
					if (commandResp.length == 1) {
						if (commandResp[0] == 0){
							events.onBound();
						}
						if (commandResp[0] == -1){
							events.onUnbound();
						}
					} else {
						events.onReceive(commandResp);
					}
					String sRespCmd = String.valueOf(Hex.encodeHex(commandResp));
					PowaLog.getInstance().log(TAG, "Data received: ("+sRespCmd+") ");
					commandResp = null;
				}
			}

		} catch (Exception e) {
			PowaLog.getInstance().log(TAG, "Error received.");
		}
	}

	private void setUpConnection() throws Exception {
		socket = new Socket();
		// Port 1234 with a two-second connect timeout; the streams exist only after connect
		// succeeds.
		SocketAddress s = new InetSocketAddress(URL, 1234);
		socket.connect(s, 2 * 1000);
		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
		events.onBound();
	}

	/**
	 * Reads the bytes currently available on the socket.
	 *
	 * @return the bytes read, or null if nothing was available
	 */
	private byte[] receive() {
		int bytesRead;
		try {
			if (in.available() <= 0) {
				return null;
			}
			// The read can fill less than the buffer, so only bytesRead bytes are returned, e.g. 6
			// bytes read into an 8-byte buffer give a 6-byte array; chunks follow what is
			// buffered, not the peer's writes.
			byte[] inputBytes = new byte[in.available()];
			bytesRead = in.read(inputBytes);
			if (bytesRead > 0) {
				byte[] validBytes = new byte[bytesRead];
				System.arraycopy(inputBytes, 0, validBytes, 0, bytesRead);
				return validBytes;
			}
		} catch (IOException io) {
			PowaLog.getInstance().log(TAG, io.getMessage());
			// Checking the flag reports the error only once, and not at all after unbind has
			// cleared it and closed the socket.
			if (taskAlive) {
				taskAlive = false;
				events.onError(Error.CONNECTION_FAILED);
			}
		}
		return null;
	}

}

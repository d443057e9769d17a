/*
 * The volatile bound flag is set by the reader thread once connect succeeds and cleared when its
 * read loop ends. send checks it, so data given before onBound or after the loop has ended is
 * dropped without any event. unbind only closes the socket; that makes the blocked read fail or
 * return, and the reader thread then clears bound and posts onUnbound. A failed connect posts
 * onError alone, never onBound or onUnbound.
 */
package com.calbelia.android.sdk.common.communication;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.base.PowaLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Connection over an RFCOMM socket. bind connects and then reads on its own thread; every event
 * is delivered on the main thread. Each read is passed on as it comes, without framing.
 */
public class PowaBluetoothSocketConn extends PowaDeviceConn {

	private static String TAG = PowaBluetoothSocketConn.class.getSimpleName();

	private BluetoothSocket socket;
	private OutputStream out;
	private volatile boolean bound;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public PowaBluetoothSocketConn(Context context, BluetoothSocket socket, ConnectionEvents events) {
		super(context, events);
		this.socket = socket;
	}

	@Override
	public void bind() {
		new Thread() {
			public void run() {
				InputStream in;
				try {
					socket.connect();
					in = socket.getInputStream();
					// out is written on the reader thread before the volatile write of bound, so a
					// send that sees bound true also sees out.
					out = socket.getOutputStream();
				} catch (IOException e) {
					PowaLog.getInstance().log(TAG, e.getMessage());
					mainHandler.post(new Runnable() {
						public void run() {
							events.onError(Error.CONNECTION_FAILED);
						}
					});
					return;
				}
				bound = true;
				mainHandler.post(new Runnable() {
					public void run() {
						events.onBound();
					}
				});
				byte[] buffer = new byte[1024];
				try {
					int read;
					// read returns -1 at end of stream; the loop also stops on 0.
					while ((read = in.read(buffer)) > 0) {
						// The copy is needed because buffer is reused by the next read before the
						// posted runnable runs.
						final byte[] data = Arrays.copyOf(buffer, read);
						mainHandler.post(new Runnable() {
							public void run() {
								events.onReceive(data);
							}
						});
					}
				} catch (IOException e) {
					PowaLog.getInstance().log(TAG, e.getMessage());
				}
				// The socket was closed, here by unbind or by the device.
				bound = false;
				mainHandler.post(new Runnable() {
					public void run() {
						events.onUnbound();
					}
				});
			}
		}.start();
	}

	@Override
	public boolean isBound() {
		return bound;
	}

	@Override
	public void send(byte[] data) {
		if (!bound) {
			return;
		}
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			PowaLog.getInstance().log(TAG, e.getMessage());
			// send runs on the caller's thread, so unlike the other events this onError is not
			// posted to the main thread.
			events.onError(Error.CONNECTION_FAILED);
		}
	}

	@Override
	public void unbind() {
		try {
			socket.close();
		} catch (IOException e) {
			PowaLog.getInstance().log(TAG, e.getMessage());
		}
	}
}

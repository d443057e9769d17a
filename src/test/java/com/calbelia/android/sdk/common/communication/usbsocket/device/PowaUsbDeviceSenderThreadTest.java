/*
 * Runs two sender threads over a temp file and checks that both ways of stopping one, close() and
 * a failing write, end its run loop. Each thread must then post CLOSING_SENDER_THREAD exactly once
 * to the main-looper handler and throw nothing uncaught.
 */
package com.calbelia.android.sdk.common.communication.usbsocket.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calbelia.android.sdk.common.communication.usbsocket.PowaUsbConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowaUsbDeviceSenderThreadTest {

	private final List<Integer> posted = new ArrayList<Integer>();
	/**
	 * Synchronized because the uncaught-exception handler runs on the sender threads, not on the
	 * test thread.
	 */
	private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			posted.add(msg.what);
		}
	};

	/** Closed, or a direct write failed, while the run loop goes: the loop releases, once. */
	@Test
	public void closedWhileRunningReleasesThroughTheRunLoop() throws Exception {
		File accessory = File.createTempFile("accessory", null);
		accessory.deleteOnExit();
		PowaUsbDeviceSenderThread closed = started(new FileOutputStream(accessory));
		closed.close();
		// Closing the stream before the thread gets it makes every write through it throw an
		// IOException.
		FileOutputStream unplugged = new FileOutputStream(accessory);
		unplugged.close();
		PowaUsbDeviceSenderThread failed = started(unplugged);
		failed.sendDirect(new byte[] {1});
		// A second failing write must not add a second closing message; the expected list holds
		// one per thread.
		failed.sendDirect(new byte[] {2});
		closed.join(5000);
		failed.join(5000);
		// Handler messages wait on the paused main looper until it is idled here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), crashes);
		assertEquals(List.of(PowaUsbConstants.CLOSING_SENDER_THREAD, PowaUsbConstants.CLOSING_SENDER_THREAD), posted);
	}

	private PowaUsbDeviceSenderThread started(FileOutputStream out) {
		PowaUsbDeviceSenderThread sender = new PowaUsbDeviceSenderThread(out, handler);
		sender.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		sender.start();
		return sender;
	}
}

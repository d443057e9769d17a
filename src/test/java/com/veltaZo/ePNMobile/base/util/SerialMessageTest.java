/*
 * Builds a serial frame by appending bytes, adding an EMV LRC and prepending the length, then
 * checks its hex form and feeds it to a Woosim read buffer in two parts.
 */
package com.veltaZo.ePNMobile.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltaZo.ePNMobile.base.device.Woosim;

import org.junit.Test;

public class SerialMessageTest {

	@Test
	public void lrcThenLengthPrefixMakesAFrameTheDeviceSeesAsFull() {
		SerialMessage frame = new SerialMessage();
		frame.appendByte((byte) 0x6A);
		frame.appendBytes(new byte[] {0x01, (byte) 0x82});
		frame.addLRCForEMV();
		frame.prependLength();

		// LRC = 6A ^ 01 ^ 82 = E9; four bytes follow the length
		assertEquals("00046A0182E9", frame.toHexString());

		Woosim device = new Woosim();
		// The first five of the six bytes stop short of the LRC, so the declared length of four is
		// not yet met; the sixth byte completes it.
		device.appendReadBuffer(frame.getByteSubset(0, 5));
		assertFalse(device.isBufferFull());
		device.appendReadBuffer(frame.getByteSubset(5, 1));
		assertTrue(device.isBufferFull());
	}
}

/*
 * Sends print messages through a connection that records every byte and counts its send calls,
 * then parses each frame back with PowaMsgHeader and PowaMsg.getOnlyData.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TSeriesMsgFrameTest {

	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private int pieces;

	private final PowaDeviceConn connection = new PowaDeviceConn(null, null) {
		public void bind() {}
		public void unbind() {}
		public boolean isBound() { return true; }
		public void send(byte[] data) {
			pieces++;
			sent.write(data, 0, data.length);
		}
	};

	private byte[] takeSent() {
		byte[] frame = sent.toByteArray();
		sent.reset();
		return frame;
	}

	@Test
	public void printFramesParseBackToDeviceTypeSequenceAndData() {
		// Sequence numbers are shared state across messages, so they are reset to make the first
		// frame number 0.
		PowaMsgHeader.resetAllSequences();
		TSeriesPrintMsg.PrintEvent ended = new TSeriesPrintMsg.PrintEvent() {
			public void onEnded() {}
		};

		for (int i = 0; i < 2; i++) {
			new TSeriesPrintTextMsg(connection, ended, "Total 12.34").send();
			byte[] frame = takeSent();
			PowaMsgHeader header = new PowaMsgHeader(frame);
			// The header's length field covers the whole frame, not just the text.
			assertEquals(frame.length, header.getLength());
			assertEquals(PowaMsgHeader.DeviceType.PRINTER, header.getDeviceType());
			assertEquals(PowaMsgHeader.MessageType.DATA, header.getMessageType());
			assertEquals(i, header.getSequence());
			assertArrayEquals("Total 12.34".getBytes(), PowaMsg.getOnlyData(frame));
		}

		// a long frame goes out in pieces that join back into it
		byte[] image = new byte[600];
		// A nonzero last byte shows that the tail of the payload survives being split.
		image[599] = 0x55;
		pieces = 0;
		new TSeriesPrintImageMsg(connection, ended, image).send();
		byte[] frame = takeSent();
		assertTrue(pieces > 1);
		// 605 bytes are the 600 data bytes plus 5 of framing.
		assertEquals(605, new PowaMsgHeader(frame).getLength());
		// This is the third message since the reset, after sequences 0 and 1 in the text loop, so
		// the counter spans message kinds.
		assertEquals(2, new PowaMsgHeader(frame).getSequence());
		assertArrayEquals(image, PowaMsg.getOnlyData(frame));
	}
}

package com.calbelia.android.sdk.common.communication;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;

import java.util.Arrays;

/**
 * One message to a device: a frame of PowaMsgHeader and data (see PowaMsgHeader for the layout).
 * A frame longer than WRITE_SIZE is written to the connection in pieces of WRITE_SIZE bytes,
 * delay ms apart; the receiver joins them by the frame length.
 * <p>
 * With hasCallback, the reply to the message is passed to onReceive, which hands it to
 * dataReceived; without it the reply is ignored.
 */
public abstract class PowaMsg {

	/** Largest piece of a frame written to the connection at once */
	public static final int WRITE_SIZE = 256;

	protected PowaDeviceConn connection;
	protected PowaMsgHeader header;
	protected byte[] data = new byte[0];
	protected boolean hasCallback = true;
	protected boolean hasSequence = false;
	/** ms between the pieces of a long frame */
	protected int delay = 0;
	protected boolean isAvailable = true;
	protected Event event;

	public PowaMsg(PowaDeviceConn connection) {
		this.connection = connection;
		this.header = new PowaMsgHeader(new byte[PowaMsgHeader.HEADER_LENGTH]);
		this.header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
		this.header.setMessageType(PowaMsgHeader.MessageType.DATA);
	}

	/**
	 * The data of a frame: what follows its header.
	 */
	public static byte[] getOnlyData(byte[] packet) {
		return Arrays.copyOfRange(packet, PowaMsgHeader.HEADER_LENGTH, packet.length);
	}

	public void setEventReceiver(Event event) {
		this.event = event;
	}

	/**
	 * A message marked unavailable is not sent.
	 */
	public void setAvailability(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	public void send() {
		if (!isAvailable)
			return;
		sendData(data);
	}

	/**
	 * Stops waiting for the reply.
	 */
	public void reset() {
	}

	public void onReceive(byte[] packet) {
		if (!hasCallback)
			return;
		if (event != null) {
			event.onEvent(new PowaMsgHeader(packet), getOnlyData(packet));
		}
		dataReceived(packet);
	}

	/**
	 * The reply to this message, header included.
	 */
	public abstract void dataReceived(byte[] packet);

	protected void sendData(byte[] data) {
		byte[] frame = new byte[PowaMsgHeader.HEADER_LENGTH + data.length];
		System.arraycopy(data, 0, frame, PowaMsgHeader.HEADER_LENGTH, data.length);
		sendFrame(frame);
	}

	/**
	 * Fills in the header of frame, whose first HEADER_LENGTH bytes are left for it, and writes the
	 * frame to the connection.
	 */
	protected void sendFrame(byte[] frame) {
		header.writeTo(frame, hasSequence);
		for (int from = 0; from < frame.length; from += WRITE_SIZE) {
			if (from > 0 && delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
			}
			connection.send(Arrays.copyOfRange(frame, from, Math.min(from + WRITE_SIZE, frame.length)));
		}
	}

	public interface Event {
		/**
		 * The message got no reply in time.
		 */
		void onError(String error);

		void onEvent(PowaMsgHeader header, byte[] data);
	}
}

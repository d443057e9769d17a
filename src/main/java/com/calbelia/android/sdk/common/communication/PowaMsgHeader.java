package com.calbelia.android.sdk.common.communication;

import java.util.Arrays;

/**
 * The 5-byte header that starts every frame, in both directions:
 * <pre>
 * [0] [1]  frame length, header included, little-endian
 * [2]      device type (DeviceType)
 * [3]      message type (MessageType)
 * [4]      sequence number
 * [5]...   data
 * </pre>
 * Sequenced frames carry the sender's next sequence number of their device type (0, 1, ...
 * wrapping after 255); other frames carry 0, and an acknowledgement carries the count of replies
 * received for its device type. resetAllSequences starts every count at 0 again.
 */
public class PowaMsgHeader {

	public static final int HEADER_LENGTH = 5;

	private static final int[] sequencesOut = new int[DeviceType.values().length];
	private static final int[] sequencesIn = new int[DeviceType.values().length];

	private int length;
	private DeviceType deviceType;
	private MessageType messageType;
	private byte sequence;

	/**
	 * Reads the header at the start of packet. Bytes missing from a short packet read as 0, so its
	 * length reads below HEADER_LENGTH. An unknown device or message type reads as null.
	 */
	public PowaMsgHeader(byte[] packet) {
		byte[] bytes = Arrays.copyOf(packet, HEADER_LENGTH);
		length = (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF);
		deviceType = DeviceType.getValueOf(bytes[2]);
		messageType = MessageType.getValueOf(bytes[3]);
		sequence = bytes[4];
	}

	public int getLength() {
		return length;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public byte getSequence() {
		return sequence;
	}

	public void setSequence(byte sequence) {
		this.sequence = sequence;
	}

	/**
	 * Writes this header into the first HEADER_LENGTH bytes of frame, with the frame's length. A
	 * sequenced frame first takes the next out sequence number of the device type.
	 */
	void writeTo(byte[] frame, boolean sequenced) {
		length = frame.length;
		if (sequenced) {
			sequence = nextSequenceOut(deviceType);
		}
		frame[0] = (byte) (length & 0xFF);
		frame[1] = (byte) ((length >> 8) & 0xFF);
		frame[2] = deviceType.getValue();
		frame[3] = messageType.getValue();
		frame[4] = sequence;
	}

	private static synchronized byte nextSequenceOut(DeviceType deviceType) {
		int sequence = sequencesOut[deviceType.ordinal()];
		sequencesOut[deviceType.ordinal()] = (sequence + 1) & 0xFF;
		return (byte) sequence;
	}

	/**
	 * Counts one more reply received for the device type.
	 */
	public static synchronized void incSequenceIn(DeviceType deviceType) {
		sequencesIn[deviceType.ordinal()] = (sequencesIn[deviceType.ordinal()] + 1) & 0xFF;
	}

	static synchronized byte getSequenceIn(DeviceType deviceType) {
		return (byte) sequencesIn[deviceType.ordinal()];
	}

	public static synchronized void resetAllSequences() {
		Arrays.fill(sequencesOut, 0);
		Arrays.fill(sequencesIn, 0);
	}

	/**
	 * Where a frame goes to or comes from. USB_INTERNAL, USB_EXTERNAL_1 and USB_EXTERNAL_2 have the
	 * values of the matching PowaUSBCOMPort.
	 */
	public enum DeviceType {
		MCU((byte) 0x00),
		PRINTER((byte) 0x01),
		CASH_DRAWER((byte) 0x02),
		ROTATION_SENSOR((byte) 0x03),
		USB_INTERNAL((byte) 0x04),
		USB_EXTERNAL_1((byte) 0x05),
		USB_EXTERNAL_2((byte) 0x06),
		SCANNER_MCU((byte) 0x07),
		SCANNER_BARCODE((byte) 0x08);

		private byte value;

		private DeviceType(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}

		public static DeviceType getValueOf(byte value) {
			for (DeviceType d : DeviceType.values()) {
				if (d.getValue() == value)
					return d;
			}
			return null;
		}
	}

	/**
	 * DATA: requests, replies and events. ACKNOWLEDGEMENT: the receiver confirms a frame.
	 */
	public enum MessageType {
		DATA((byte) 0x00),
		ACKNOWLEDGEMENT((byte) 0x01);

		private byte value;

		private MessageType(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}

		public static MessageType getValueOf(byte value) {
			for (MessageType m : MessageType.values()) {
				if (m.getValue() == value)
					return m;
			}
			return null;
		}
	}
}

package com.calbelia.android.sdk.common.communication;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;

/**
 * Confirms to a device the frames received from it: an ACKNOWLEDGEMENT frame without data whose
 * sequence byte is the count of replies received for that device type.
 */
public class PowaAckMsg extends PowaMsg {

	public PowaAckMsg(PowaDeviceConn connection, PowaMsgHeader.DeviceType deviceType) {
		super(connection);
		this.header.setDeviceType(deviceType);
		this.header.setMessageType(PowaMsgHeader.MessageType.ACKNOWLEDGEMENT);
		this.header.setSequence(PowaMsgHeader.getSequenceIn(deviceType));
		this.hasCallback = false;
		this.hasSequence = false;
	}

	@Override
	public void dataReceived(byte[] packet) {
	}
}

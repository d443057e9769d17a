/*
 * Builds a one-byte MCU command, 0x04, that needs no callback and no sequence number. Both receive
 * hooks ignore whatever arrives.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;

/** Reset sequence message. */
class TSeriesResetSequenceMsg extends PowaMsg {

    /**
     * Construct reset sequence message: "[0x04]"
     *
     * @param deviceConn device connection
     */
    public TSeriesResetSequenceMsg(PowaDeviceConn deviceConn) {
        super(deviceConn);

        this.data = new byte[1];
        this.data[0] = (byte) 0x04;

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);

        // Both flags are cleared, unlike the update requests here, which set hasSequence to true.
        hasCallback = false;
        hasSequence = false;
    }

    @Override
    public void onReceive(byte[] packet) {
        // do nothing
    }

    @Override
    public void dataReceived(byte[] packet) {
        // do nothing
    }
}

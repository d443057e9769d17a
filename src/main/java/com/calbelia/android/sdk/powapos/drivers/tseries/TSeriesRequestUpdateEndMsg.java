package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

/** End update mode message. */
class TSeriesRequestUpdateEndMsg extends PowaReqMsg {

    /**
     * Construct the end update message: "0xF4".
     *
     * @param deviceConn device connection
     * @param receiver   receiver
     */
    public TSeriesRequestUpdateEndMsg(PowaDeviceConn deviceConn, Receiver receiver) {
        super(deviceConn, receiver);

        // The request is the single command byte 0xF4, with no payload.
        this.data = new byte[1];
        this.data[0] = (byte) 0xF4;

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);

        hasSequence = true;
        timeout = 60000;
    }

    @Override
    public void dataReceived(byte[] packet) {
        // Parse or notify failures are swallowed, so an invalid reply yields no notification.
        try {
            // parsing the header validates the packet
            new PowaMsgHeader(packet);
            packet = getOnlyData(packet);

            // Unlike the other update replies, the data is converted with an empty separator.
            notify(packet, getDataConverted(packet, ""));
        } catch (Exception ex) {
            // ignore
        }
    }
}

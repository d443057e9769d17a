package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

/** Firmware code update. */
class TSeriesRequestUpdateStartMsg extends PowaReqMsg {

    /**
     * Construct the update firmware message: "0xF0".
     *
     * @param deviceConn device connection
     * @param receiver   receiver
     */
    public TSeriesRequestUpdateStartMsg(PowaDeviceConn deviceConn, Receiver receiver) {
        super(deviceConn, receiver);

        // The whole request is the single command byte 0xF0, addressed to the MCU.
        this.data = new byte[1];
        this.data[0] = (byte) 0xF0;

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);

        hasSequence = true;
        timeout = 60000;
    }

    @Override
    public void dataReceived(byte[] packet) {
        // A reply that fails header parsing is dropped silently, and the receiver is not notified.
        try {
            // parsing the header validates the packet
            new PowaMsgHeader(packet);
            packet = getOnlyData(packet);

            notify(packet, getDataConverted(packet, "."));
        } catch (Exception ex) {
            // ignore
        }
    }
}

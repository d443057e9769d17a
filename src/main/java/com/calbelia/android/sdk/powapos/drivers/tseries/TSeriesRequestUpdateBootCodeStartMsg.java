package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

/** Bootloader code update. */
class TSeriesRequestUpdateBootCodeStartMsg extends PowaReqMsg {

    /**
     * Construct the update bootloader message: "[0xF8] [32 bytes data]".
     *
     * @param deviceConn device connection
     * @param updateData update data
     * @param receiver   receiver
     */
    public TSeriesRequestUpdateBootCodeStartMsg(PowaDeviceConn deviceConn, byte[] updateData,
                                                Receiver receiver) {
        super(deviceConn, receiver);

        // One command byte followed by exactly 32 bytes of update data, 33 bytes in total.
        this.data = new byte[1 + (32 * 1)];

        int ds = 0;
        this.data[ds++] = (byte) 0xF8;
        // Only the first 32 bytes of updateData are copied. A shorter array throws
        // ArrayIndexOutOfBoundsException here, in the constructor.
        for (int tc = 0; tc < 32; tc++) {
            this.data[ds++] = updateData[tc];
        }

        header.setDeviceType(PowaMsgHeader.DeviceType.MCU);

        hasSequence = true;
        timeout = 60000;
    }

    @Override
    public void dataReceived(byte[] packet) {
        // A reply that fails header parsing or notification is swallowed, so the receiver is never
        // notified of it.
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

/*
 * Sends an MCU request that differs from the firmware one only in its payload byte; the reply's
 * payload goes to the receiver raw and converted with a dot separator.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

class TSeriesRequestHardwareVersionMsg extends PowaReqMsg {
    public TSeriesRequestHardwareVersionMsg(PowaDeviceConn connection, Receiver receiver) {
        super(connection, receiver);
        this.data = new byte[1];
        this.data[0] = (byte) 0x01;
        this.header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    @Override
    public void dataReceived(byte[] data) {
        // Exceptions while extracting or notifying are swallowed, and then the receiver hears
        // nothing.
        try {
            byte[] hardwareVersion = getOnlyData(data);
            notify(hardwareVersion, getDataConverted(hardwareVersion, "."));
        } catch (Exception ex) {
        }
    }
}

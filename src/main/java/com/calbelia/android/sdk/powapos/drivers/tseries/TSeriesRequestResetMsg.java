/*
 * Sends a sequenced MCU request with a one-byte payload and hands the reply's payload, raw and
 * converted with an empty separator, to the receiver; failures are swallowed.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

class TSeriesRequestResetMsg extends PowaReqMsg
{
    public TSeriesRequestResetMsg(PowaDeviceConn connection, Receiver receiver)
    {
        super(connection, receiver);
        this.header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
        this.data = new byte[1];
        this.data[0] = (byte)0x06;
        // Unlike the other MCU requests in this package, this one turns sequencing on.
        this.hasSequence = true;
    }

    @Override
    public void dataReceived(byte[] data) {
        try
        {
            byte[] result = getOnlyData(data);
            notify(result, getDataConverted(result, ""));
        }
        catch (Exception ex) {
        }
    }
}

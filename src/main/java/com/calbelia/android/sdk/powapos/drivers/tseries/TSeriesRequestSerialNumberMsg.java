/*
 * Sends an MCU request and passes the reply's payload to the receiver both raw and converted with
 * an empty separator, not the dot used by the version requests.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

class TSeriesRequestSerialNumberMsg extends PowaReqMsg
{
    public TSeriesRequestSerialNumberMsg(PowaDeviceConn connection, Receiver receiver)
    {
        super(connection, receiver);
        this.data = new byte[1];
        this.data[0] = (byte)0x02;
        this.header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    @Override
    public void dataReceived(byte[] data) {
        // Any exception while parsing or notifying is swallowed, so the receiver then gets
        // nothing.
        try
        {
            PowaMsgHeader header = new PowaMsgHeader(data);
            byte[] serialNum = getOnlyData(data);
            notify(serialNum, getDataConverted(serialNum, ""));
        }
        catch (Exception ex){}
    }
}

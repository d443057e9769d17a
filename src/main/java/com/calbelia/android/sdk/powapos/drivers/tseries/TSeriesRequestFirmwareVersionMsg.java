/*
 * Sends an MCU request and passes the reply's payload, stripped of its header by getOnlyData, to
 * the receiver both raw and converted with a dot separator.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

class TSeriesRequestFirmwareVersionMsg extends PowaReqMsg
{
    public TSeriesRequestFirmwareVersionMsg(PowaDeviceConn connection, Receiver receiver)
    {
        super(connection, receiver);
        this.data = new byte[1];
        this.data[0] = (byte)0x00;
        this.header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    @Override
    public void dataReceived(byte[] data) {
        try
        {
            // A reply no longer than the header carries no payload and is ignored; any other
            // failure is swallowed.
            if(data.length <= PowaMsgHeader.HEADER_LENGTH)
                return;

            PowaMsgHeader header = new PowaMsgHeader(data);
            byte[] firmwareVersion = getOnlyData(data);
            notify(firmwareVersion, getDataConverted(firmwareVersion, "."));
        }
        catch(Exception ex)
        {
        }
    }
}

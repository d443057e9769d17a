/*
 * Sends a rotation-sensor request with a zero-length payload, so only the header's device type
 * identifies it; it reports nothing to the receiver itself.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

class TSeriesRequestRotationSensorStatusMsg extends PowaReqMsg
{
    public TSeriesRequestRotationSensorStatusMsg(PowaDeviceConn connection, Receiver receiver)
    {
        super(connection, receiver);

        this.data = new byte[0];
        this.header.setDeviceType(PowaMsgHeader.DeviceType.ROTATION_SENSOR);
    }

    @Override
    public void dataReceived(byte[] data)
    {
    }
}

/*
 * Sends a cash-drawer request and reads its reply as a status. The first byte after the message
 * header maps to CashDrawerStatus, goes to the callback manager, and then the whole reply, header
 * included, is passed to notify.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

class TSeriesRequestCashDrawerStatusMsg extends PowaReqMsg
{
    public TSeriesRequestCashDrawerStatusMsg(PowaDeviceConn connection, Receiver receiver)
    {
        super(connection, receiver);

        this.data = new byte[1];
        this.data[0] = (byte)0x01;

        this.header.setDeviceType(PowaMsgHeader.DeviceType.CASH_DRAWER);
    }

    @Override
    public void dataReceived(byte[] data) {
        // A reply too short to hold that byte throws, and the exception is swallowed, so neither
        // the callback manager nor the receiver hears of it.
        try
        {
            PowaPOSEnums.CashDrawerStatus status = PowaPOSEnums.CashDrawerStatus.valueOf(data[PowaMsgHeader.HEADER_LENGTH]);
            PowaPOSCallbackIntMgr.getInstance().onCashDrawerStatus(status);
            notify(data, getDataConverted(data, ""));
        }
        catch(Exception ex)
        {
        }
    }
}

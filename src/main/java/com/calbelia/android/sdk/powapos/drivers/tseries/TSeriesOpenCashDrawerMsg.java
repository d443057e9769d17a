/*
 * Builds a one-byte cash-drawer command that is sent fire-and-forget: callback and sequence
 * handling are turned off, and both receive hooks ignore any reply.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;

class TSeriesOpenCashDrawerMsg extends PowaMsg{
    public TSeriesOpenCashDrawerMsg(PowaDeviceConn connection) {
        super(connection);
        this.data = new byte[1];
        this.data[0] = (byte)0x00;
        this.header.setDeviceType(PowaMsgHeader.DeviceType.CASH_DRAWER);
        this.hasCallback = false;
        this.hasSequence = false;
    }

    @Override
    public void onReceive(byte[] data){}
    @Override
    public void dataReceived(byte[] data){}
}

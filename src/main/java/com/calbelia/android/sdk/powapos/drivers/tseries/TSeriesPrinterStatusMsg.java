/*
 * Builds a two-byte MCU command: a fixed first byte followed by the caller's value.
 * TSeriesPrinter.enableStatus sends it with 1, callbacks are off, and any reply is ignored.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;

class TSeriesPrinterStatusMsg extends PowaMsg
{
    public TSeriesPrinterStatusMsg(PowaDeviceConn connection, byte val) {
        super(connection);

        //SETUP DATA
        this.data = new byte[2];
        this.data[0] = (byte)0x0F;
        this.data[1] = val;

        this.header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
        this.hasCallback = false;
    }

    @Override
    public void onReceive(byte[] data){}
    @Override
    public void dataReceived(byte[] data){}
}

/*
 * Builds a one-byte MCU command that TSeriesPrinter sends when the printer goes offline; callbacks
 * are off, and both receive hooks ignore any reply.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;

class TSeriesPrinterClearBufferMsg extends PowaMsg {
    public TSeriesPrinterClearBufferMsg(PowaDeviceConn connection) {
        super(connection);

        //SETUP DATA
        this.data = new byte[1];
        this.data[0] = (byte)0x14;

        this.header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
        this.hasCallback = false;
    }

    @Override
    public void onReceive(byte[] data){}
    @Override
    public void dataReceived(byte[] data){}
}

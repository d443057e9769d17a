/*
 * Printer message whose payload is the text's bytes in the platform default charset; it is
 * sequenced and signals completion through the inherited print event.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;

class TSeriesPrintTextMsg extends TSeriesPrintMsg
{
    //region Constructors
    public TSeriesPrintTextMsg(PowaDeviceConn connection, PrintEvent printEvent, String text) {
        super(connection, printEvent);
        this.data = text.getBytes();
        this.header.setDeviceType(PowaMsgHeader.DeviceType.PRINTER);
        this.hasSequence = true;

        this.delay = 300;
    }
    //endregion
}

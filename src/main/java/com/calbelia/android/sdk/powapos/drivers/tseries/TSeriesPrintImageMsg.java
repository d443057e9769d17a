/*
 * Printer message whose payload is a raster chunk that already carries its header; it is sequenced
 * and reports completion through the inherited print event.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;

class TSeriesPrintImageMsg extends TSeriesPrintMsg
{
    public TSeriesPrintImageMsg(PowaDeviceConn connection, PrintEvent printEvent, byte[] data) {
        super(connection, printEvent);
        this.data = data;
        this.header.setDeviceType(PowaMsgHeader.DeviceType.PRINTER);
        this.hasSequence = true;

        this.delay = 6;
    }
}

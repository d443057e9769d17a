/*
 * Base for the loading requests: each one carries a single command byte as its payload, is tagged
 * with the controller device type, and holds the information key its reply is filed under plus a
 * separator that subclasses use when converting the reply.
 */
package com.calbelia.android.sdk.powapos.drivers.s10;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

abstract class S10RequestLoadingMsg extends PowaReqMsg {
    protected String informationKey;
    protected String separator;
    
    public S10RequestLoadingMsg(PowaDeviceConn connection, Receiver receiver, String informationKey, byte command) {
        // The short form uses an empty separator.
        this(connection, receiver, informationKey, command, "");
    }
    
    public S10RequestLoadingMsg(PowaDeviceConn connection, Receiver receiver, String informationKey, byte command, String separator) {
        super(connection, receiver);
        this.informationKey = informationKey;
        this.separator = separator;
        this.data = new byte[1];
        this.data[0] = command;
        this.header.setDeviceType(PowaMsgHeader.DeviceType.SCANNER_MCU);
    }    
    
    public String getInformationKey() { return informationKey; }
}

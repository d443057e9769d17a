/*
 * Loading request whose reply payload is read as an integer and passed to the receiver.
 */
package com.calbelia.android.sdk.powapos.drivers.s10;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

class S10RequestLoadingNumberMsg extends S10RequestLoadingMsg {
    public S10RequestLoadingNumberMsg(PowaDeviceConn connection, Receiver receiver, String informationKey, byte command) {
        super(connection, receiver, informationKey, command, "");
    }
    
    @Override
    public void dataReceived(byte[] data) {
        try {
            byte[] dataOnly = PowaReqMsg.getOnlyData(data);
            int val = 0;
            // A single byte is read as signed, so 0xFF gives -1; two or more bytes use the first
            // two as little-endian, so 0x2C, 0x01 gives 300; an empty payload gives 0.
            if (dataOnly.length == 1) {
                val = Integer.valueOf(dataOnly[0]);
            }
            else if (dataOnly.length >= 2) {
                val = dataOnly[1] << 8 | dataOnly[0] & 0xFF;
            }
            notify(dataOnly, val);
        }
        catch(Exception ex) {
        }
    }    
}

/*
 * Loading request whose reply is converted by getDataConverted with its separator and passed to
 * the receiver.
 */
package com.calbelia.android.sdk.powapos.drivers.s10;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;

class S10RequestLoadingStringMsg extends S10RequestLoadingMsg {
    public S10RequestLoadingStringMsg(PowaDeviceConn connection, Receiver receiver, String informationKey, byte command, String separator) {
        super(connection, receiver, informationKey, command, separator);
    }

    @Override
    public void dataReceived(byte[] data) {
        // A failure is swallowed, so the receiver is not called and loading waits on the timeout.
        try {
            byte[] dataOnly = PowaReqMsg.getOnlyData(data);
            notify(dataOnly, getDataConverted(dataOnly, separator));
        }
        catch(Exception ex) {
        }
    }
}

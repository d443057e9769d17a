/*
 * Turns cash-drawer calls into messages sent over the shared device connection. Each call builds a
 * new message. The status request is kept in a field, so bytes passed to onReceive reach the
 * latest request, which reports through the stored receiver.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaCashDrawer;

class TSeriesCashDrawer implements PowaCashDrawer {

    //region Fields
    PowaDeviceConn connection;
    PowaReqMsg.Receiver messageReceiver;
    TSeriesOpenCashDrawerMsg openCashDrawerMsg;
    TSeriesRequestCashDrawerStatusMsg requestCashDrawerStatusMsg;
    //endregion

    //region Constructors
    public TSeriesCashDrawer(PowaDeviceConn connection, PowaReqMsg.Receiver messageReceiver)
    {
        this.connection = connection;
        this.messageReceiver = messageReceiver;
    }
    //endregion

    //region Public Methods
    @Override
    public void openCashDrawer() {
        openCashDrawerMsg = new TSeriesOpenCashDrawerMsg(connection);
        openCashDrawerMsg.send();
    }

    @Override
    public void requestCashDrawerStatus() {
        // Replacing the field means that a reply arriving after a second request goes only to the
        // newer message.
        requestCashDrawerStatusMsg = new TSeriesRequestCashDrawerStatusMsg(connection, messageReceiver);
        requestCashDrawerStatusMsg.send();
    }

    public void onReceive(byte[] data) {
        // Until requestCashDrawerStatus has run once, the field is null and incoming bytes are
        // dropped.
        if (requestCashDrawerStatusMsg != null) {
            requestCashDrawerStatusMsg.onReceive(data);
        }
    }

    @Override
    public void connect() {}

    @Override
    public void disconnect() {}

    /**
     * Connection state is not tracked here; this always reports connected, and connect and
     * disconnect do nothing.
     */
    @Override
    public boolean isConnected() { return true; }
    //endregion
}

package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;

/**
 * Base for printer messages. Any reply counts as the end of that message and is reported through
 * printEvent.
 */
abstract class TSeriesPrintMsg extends PowaMsg
{
    //region Fields
    protected PrintEvent printEvent;
    //endregion

    //region Constructors
    public TSeriesPrintMsg(PowaDeviceConn connection, PrintEvent printEvent) {
        super(connection);
        this.printEvent = printEvent;
    }
    //endregion

    //region PowaMsg override
    @Override
    public void dataReceived(byte[] bytes) {
        // The reply's content is never inspected, and printEvent must not be null.
        printEvent.onEnded();
    }
    //endregion

    //region Inner classes
    public interface PrintEvent {
        void onEnded();
    }
    //endregion
}

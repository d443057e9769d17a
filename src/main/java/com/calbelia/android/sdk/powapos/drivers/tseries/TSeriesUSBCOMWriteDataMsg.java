package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;

/** USB com data write message. */
class TSeriesUSBCOMWriteDataMsg extends PowaMsg {
    /**
     * Construct the USB COM data write message.
     *
     * @param deviceConn   device connection
     * @param selectedPort COM port
     * @param writeData    write data
     */
    public TSeriesUSBCOMWriteDataMsg(PowaDeviceConn deviceConn,
                                     PowaPOSEnums.PowaUSBCOMPort selectedPort, byte[] writeData) {
        super(deviceConn);

        // writeData is sent as is, with no command byte in front.
        this.data = writeData;

        // The port's numeric value doubles as the header device type, so every PowaUSBCOMPort
        // value must map to a DeviceType.
        PowaMsgHeader.DeviceType deviceType = PowaMsgHeader.DeviceType.getValueOf(
                selectedPort.getValue());
        header.setDeviceType(deviceType);

        hasSequence = true;
    }

    @Override
    public void dataReceived(byte[] packet) {
        // do nothing
    }
}

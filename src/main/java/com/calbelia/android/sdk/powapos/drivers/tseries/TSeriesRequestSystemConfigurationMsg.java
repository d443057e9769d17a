/*
 * Sends an MCU request for which modules are present. The reply's payload becomes a map from
 * module name to value, which goes to the callback manager before the payload is passed to the
 * receiver raw and converted.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.HashMap;
import java.util.Map;

class TSeriesRequestSystemConfigurationMsg extends PowaReqMsg
{
    public TSeriesRequestSystemConfigurationMsg(PowaDeviceConn connection, Receiver receiver)
    {
        super(connection, receiver);
        this.data = new byte[1];
        this.data[0] = (byte)0x05;
        this.header.setDeviceType(PowaMsgHeader.DeviceType.MCU);
    }

    @Override
    public void dataReceived(byte[] data) {
        try
        {
            //Ignore those with wrong length
            if(data.length < 11)
                return;

            // Replies under 11 bytes in total were skipped above. Indexes 0 to 6 are read from the
            // payload, and a shorter payload throws, which is swallowed.
            byte[] content = getOnlyData(data);
            Map<String, String> systemConfig = new HashMap<String, String>();

            // Each presence flag is the string true only when its byte is exactly 1, so both 0 and
            // 2 give false.
            systemConfig.put("MCU", String.valueOf(content[0] == 1));
            systemConfig.put("Printer", String.valueOf(content[1] == 1));
            systemConfig.put("Cash Drawer", String.valueOf(content[2] == 1));
            // The rotation sensor byte is mapped through RotationSensorStatus and stored as that
            // value's toString.
            systemConfig.put("Rotation Sensor", PowaPOSEnums.RotationSensorStatus.valueOf(content[3]).toString());
            systemConfig.put("USB Internal", String.valueOf(content[4] == 1));
            systemConfig.put("USB External 1", String.valueOf(content[5] == 1));
            systemConfig.put("USB External 2", String.valueOf(content[6] == 1));

            // The callback manager gets the map before the receiver is notified; if it throws,
            // notify is skipped.
            PowaPOSCallbackIntMgr.getInstance().onMCUSystemConfiguration(systemConfig);
            notify(content, getDataConverted(content, ""));
        }
        catch (Exception ex) {
        }
    }
}

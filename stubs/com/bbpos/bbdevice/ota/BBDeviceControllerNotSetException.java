// Stand-in for the BBPOS reader SDK's OTA error "no reader controller is set": base.updaters.BBPOSUpdater only catches it.
package com.bbpos.bbdevice.ota;

public class BBDeviceControllerNotSetException extends RuntimeException {
}

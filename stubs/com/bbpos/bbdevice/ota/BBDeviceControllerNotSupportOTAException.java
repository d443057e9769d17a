// Stand-in for the BBPOS reader SDK's OTA error "the reader controller cannot be updated": base.updaters.BBPOSUpdater only catches it.
package com.bbpos.bbdevice.ota;

public class BBDeviceControllerNotSupportOTAException extends RuntimeException {
}

// Stand-in for the BBPOS reader SDK's OTA error "the reader is not connected": base.updaters.BBPOSUpdater only catches it.
package com.bbpos.bbdevice.ota;

public class BBDeviceNotConnectedException extends RuntimeException {
}

// Stand-in for the BBPOS reader SDK's OTA error "no update server URL is set": base.updaters.BBPOSUpdater only catches it.
package com.bbpos.bbdevice.ota;

public class OTAServerURLNotSetException extends RuntimeException {
}

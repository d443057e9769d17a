// Stand-in for the BBPOS reader SDK's OTA error "the update server cannot be reached": base.updaters.BBPOSUpdater only catches it.
package com.bbpos.bbdevice.ota;

public class NoInternetConnectionException extends RuntimeException {
}

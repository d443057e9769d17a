// Stand-in for the BBPOS reader SDK's CA public key record: base.device.BBPOS only names it in
// listener methods that the stand-in never calls, so it holds nothing.
package com.bbpos.bbdevice;

public class CAPK {
}

package com.calbelia.android.sdk.powapos.core.callbacks;

/**
 * The callback an application hands to PowaPOS; it receives every event of the SDK.
 */
public abstract class PowaPOSCallback extends PowaPOSCallbackBase {
}

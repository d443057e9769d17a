package com.calbelia.android.sdk.common.base;

/**
 * Marks a callback that a PowaCallbackIntMgr dispatches to.
 */
public interface PowaCallbackInt {
}

/*
 * Two-button confirmation callbacks: ok for acceptance and cancel for dismissal.
 */
package com.veltaZo.ePNMobile.base.listeners;

public interface OKCancelListener {
    public void ok();
    public void cancel();
}

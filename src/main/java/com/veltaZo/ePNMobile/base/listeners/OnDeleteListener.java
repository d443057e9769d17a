package com.veltaZo.ePNMobile.base.listeners;

/**
 * Same success, message and title shape as OnLoginListener and OnReleaseListener.
 */
public interface OnDeleteListener {
    // called once the account deletion has completed
    void onDeleteComplete(boolean success, String message, String title);
}

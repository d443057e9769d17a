package com.veltaZo.ePNMobile.base.listeners;

/**
 * Same success, title and message shape as OnLoginListener and OnReleaseListener.
 */
public interface OnDeleteListener {
    // called once the account deletion has completed
    void onDeleteComplete(boolean success, String title, String message);
}

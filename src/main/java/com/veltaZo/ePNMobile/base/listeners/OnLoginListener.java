package com.veltaZo.ePNMobile.base.listeners;

/**
 * Same outcome shape as OnReleaseListener and OnDeleteListener.
 */
public interface OnLoginListener {
    //  Implemented in the AgentChooserActivity class to be
    // called from the onLoginSuccess method from our http Volley request
    public void onLoginComplete(boolean success, String title, String message);
}

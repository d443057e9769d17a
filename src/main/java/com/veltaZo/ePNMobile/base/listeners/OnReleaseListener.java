package com.veltaZo.ePNMobile.base.listeners;

/**
 * Same outcome shape as OnLoginListener and OnDeleteListener.
 */
public interface OnReleaseListener {
    // implemented in the SplashScreenActivity class to be
    // called from the onFinishActiveD method from our http Volley request
    public void onReleaseComplete(boolean success, String title, String message);
}

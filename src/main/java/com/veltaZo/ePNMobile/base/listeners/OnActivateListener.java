package com.veltaZo.ePNMobile.base.listeners;

// implemented in an activity's fragment, called from ActivateTerminal in InnerThreadHandle
public interface OnActivateListener {
    // for graceful sale devices that do not have a merchant agreement, show a progress bar while uploading
    public void onActivationNeedsAgreement(boolean success, String xRedirect, String merchantName);

    /**
     * Reports the end of terminal activation, together with its redirect value and message text.
     */
    public void onActivationComplete(boolean success, String xRedirect, String message);
}

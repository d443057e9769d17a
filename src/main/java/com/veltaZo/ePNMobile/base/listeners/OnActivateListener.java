package com.veltaZo.ePNMobile.base.listeners;

// implemented in an activity's fragment, called from ActivateTerminal in InnerThreadHandle
public interface OnActivateListener {
    // for graceful sale devices that do not have a merchant agreement, show a progress bar while uploading
    public void onActivationNeedsAgreement(boolean success, String title, String message);

    /**
     * Reports the end of terminal activation, together with a title and message text for the user.
     */
    public void onActivationComplete(boolean success, String title, String message);
}

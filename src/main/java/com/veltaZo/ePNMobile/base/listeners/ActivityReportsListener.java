package com.veltaZo.ePNMobile.base.listeners;

// implemented in an activity's fragment, called from ReturnXact in InnerThreadHandle
public interface ActivityReportsListener {

    /**
     * isSuccess tells whether the return went through, and message carries the text that goes with
     * that outcome.
     */
    public void onReturnXactComplete(boolean isSuccess, String message);
}

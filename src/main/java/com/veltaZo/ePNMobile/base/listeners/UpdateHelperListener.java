/*
 * A single callback that signals an update helper has finished its work.
 */
package com.veltaZo.ePNMobile.base.listeners;

public interface UpdateHelperListener {
    public void onUpdateHelperFinished();
}

/*
 * Callbacks that report the loaded current batch, an empty batch, or whether a transaction void
 * succeeded, with its message.
 */
package com.veltaZo.ePNMobile.base.listeners;

import com.veltaZo.ePNMobile.base.util.BatchXact;

import java.util.ArrayList;

public interface CurrentBatchListener {


    public void onCurrentBatchLoaded(ArrayList<BatchXact> currentBatch);

    public void onVoidXactComplete(boolean voidSuccess, String message);

    public void onNoXactsInCurrentBatch();
}

/*
 * Callbacks an Updater uses to report the check result, progress, completion and failure to
 * whatever drives the update.
 */
package com.veltaZo.ePNMobile.base.updaters;

public interface UpdateListener
{
    void onUpdateFailed(String errorMessage);
    void onFinishedCheckingForUpdate(boolean updateAvailable);
    void onFinishConfigurationUpdate();
    void onFinishedFirmwareUpdate();
    void onFinishedUpdates();
    void onUpdateProgress(Double progress);
}

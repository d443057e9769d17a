/*
 * Completion callbacks for querying, adding and updating settings, each passing an outcome flag
 * with title and message text.
 */
package com.veltaZo.ePNMobile.base.listeners;

public interface SettingsListener {
    public void onSettingsQueryComplete(boolean hasSettings, String title, String message);
    public void onSettingsAddComplete(boolean settingsAdded, String title, String message);
    public void onSettingsUpdateComplete(boolean settingsUpdated, String title, String message);
}

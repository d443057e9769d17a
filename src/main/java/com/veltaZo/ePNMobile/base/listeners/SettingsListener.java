package com.veltaZo.ePNMobile.base.listeners;

/**
 * Each callback reports whether a settings query, add or update succeeded, along with text for the
 * user.
 */
public interface SettingsListener {
    public void onSettingsQueryComplete(boolean hasSettings, String message, String title);
    public void onSettingsAddComplete(boolean settingsAdded, String message, String title);
    public void onSettingsUpdateComplete(boolean settingsUpdated, String message, String title);
}

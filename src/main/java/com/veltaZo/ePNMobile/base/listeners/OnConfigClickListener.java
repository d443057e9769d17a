package com.veltaZo.ePNMobile.base.listeners;

/**
 * Navigation and maintenance actions raised by the configuration fragments and handled by their
 * host.
 */
public interface OnConfigClickListener {
    // move from the ConfigurationTerminalName Fragment to the ConfigurationPrinterType Fragment
    public void nextButtonClicked();

    // re-register the device with the ePN ActiveD service and Re-activate it
    // with a new device ID
    public void reactivateMyAccount();

    /**
     * Opens the choice of printer type.
     */
    public void selectPrinterType();

    // move from the ConfigurationPrinterType Fragment to the SelectPeripheral Fragment
    public void selectPeripheral();

    public void reloadConfiguration();

    /**
     * Restarts the device from the configuration screen.
     */
    public void restartDevice();

    // upload the app's logs
    public void uploadLogs();

    public void terminalSettings();
}

package com.veltaZo.ePNMobile.base.listeners;

/**
 * PrinterListener declares methods to inform user about print status
 */
public interface PrinterListener {

    /**
     * onPrinterConnected will assure that printer is found and binded
     */
    public void onPrinterConnected();

    /**
     * onPrintSuccess will assure user about successful print
     */
    public void onPrintSuccess();

    /**
     * onPrintError will inform user about error that occurred while performing print
     */
    public void onPrintError();
}

package com.veltaZo.ePNMobile.base.listeners;

// implemented in the DeviceActivity class to be
// called from the SelectPeripheralFragment class
public interface OnSelectPeripheralFragmentClickListener {

    /**
     * peripheralSelection is an integer code for the chosen peripheral.
     */
    public void peripheralSelected(int peripheralSelection);

    public void onPremierVerifySelected(String sn);

    public void onBTiMixPaySelected();

    public void restartDevice();
}

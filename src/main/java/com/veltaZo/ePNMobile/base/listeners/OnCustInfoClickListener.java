package com.veltaZo.ePNMobile.base.listeners;

/**
 * Callbacks from the customer info screen to the screen that hosts it.
 */
public interface OnCustInfoClickListener {
    // pass the customer data back to the OrderBuilder Fragment
    public void nextButtonClickCustInfo();
    // receive the request from ConfigurationCustomerInfo to remove itself from the layout,
    // and forward that the PayInfoLeftFragment
    public void removeCustInfoFragment();
}

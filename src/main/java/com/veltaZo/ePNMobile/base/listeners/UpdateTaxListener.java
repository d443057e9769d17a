package com.veltaZo.ePNMobile.base.listeners;

/**
 * The percentage arrives as entered text, so the receiver must parse it.
 */
public interface UpdateTaxListener {
    // pass the tax percentage edited in the EditText box, receive a boolean
    // to determine if the merchant decided to save the information, then pass
    // that info to the OrderBuilder to update the calculation
    public void updateTax(String taxPercentage, boolean saveTax);
}

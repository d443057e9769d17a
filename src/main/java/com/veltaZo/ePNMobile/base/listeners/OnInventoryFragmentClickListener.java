package com.veltaZo.ePNMobile.base.listeners;

// implemented in the InventoryActivity to listen for click events
// from the pay info detail layout
public interface OnInventoryFragmentClickListener {
    /**
     * discountButtonClicked() is called from the InventoryActivity to be received by the
     * InventoryFragment to create and display the AddDiscountFragment
     */
    public void discountButtonClicked();

    /**
     * Starts entry of an item that is not in inventory.
     */
    public void nonInventoryButtonClicked();

    public void cancelButtonClicked();

    /**
     * Clears everything on the current order screen.
     */
    public void clearAllButtonClicked();

    public void continueButtonClicked();
}

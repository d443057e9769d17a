package com.veltaZo.ePNMobile.base.listeners;

/**
 * This method takes no argument, so the implementer must already hold the selected item.
 */
public interface OnInventoryItemSelectedListener {
    // pass the selected inventory item back to the OrderBuilder Fragment
    public void addItemToOrderBuilder();
}

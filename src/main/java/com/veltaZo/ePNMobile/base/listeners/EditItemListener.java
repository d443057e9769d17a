package com.veltaZo.ePNMobile.base.listeners;

import com.veltaZo.ePNMobile.base.util.OrderItem;

/**
 * Declares the same three signatures as EditManualItemListener, so one class implementing both
 * needs only one set of methods.
 */
public interface EditItemListener {
    // pass the item to be edited to the EditOrderItemFragment
    public void passItemToBeEdited(OrderItem item);
    // pass the non-inventory item to the OrderBuilderFragment in order to
    // update the ListView display
    public void passNonInventoryItem(OrderItem nonInvenItem);
    // pass the edited item back to the OrderBuilderFragment in order to
    // update the ListView display
    public void passEditedItemToOrderBuilder(OrderItem item);
}

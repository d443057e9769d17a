/*
 * A single callback that asks the implementer to open the cash drawer.
 */
package com.veltaZo.ePNMobile.base.listeners;

public interface CashDrawerFragmentListener {

    public void openCashDrawer();
}

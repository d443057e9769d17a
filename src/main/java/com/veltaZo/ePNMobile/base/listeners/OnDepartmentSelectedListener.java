package com.veltaZo.ePNMobile.base.listeners;

/**
 * Implemented by whichever screen receives the department the user picked.
 */
public interface OnDepartmentSelectedListener {
    // pass the selected inventory department back to the OrderBuilder Fragment
    public void onDepartmentSelected(String department);
}

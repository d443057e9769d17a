package com.veltaZo.ePNMobile.base.listeners;

/**
 * Implemented by whichever screen receives the category the user picked.
 */
public interface CategorySelectedListener {
    // pass the selected inventory category back to the OrderBuilder Fragment
    public void onCategorySelected(String category);
}

package com.veltaZo.ePNMobile.base.listeners;

// implemented in the InventoryActivity to listen for click events
// from the OrderBuilder Fragment
public interface OnInventoryClickListener {
    /**
     * Each method stands for one button on the OrderBuilder fragment, apart from the banner
     * refresh.
     */
    public void addCustomerInfoBtnClicked();
    public void totalBtnClick();
    public void addItemClicked();
    public void cancelButtonClicked();
    public void backButtonClicked();
    public void updateBannerPhone();
}

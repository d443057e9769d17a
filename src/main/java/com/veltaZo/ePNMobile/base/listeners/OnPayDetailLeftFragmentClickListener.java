package com.veltaZo.ePNMobile.base.listeners;

// implemented in the SwiperActivity to listen for click events
// from the pay detail layout
public interface OnPayDetailLeftFragmentClickListener {
    /**
     * Actions from the pay detail pane; the banner methods let the pane refresh, hide or show the
     * activity banner.
     */
    public void nextButtonClicked();
    public void custInfoButtonClicked();
    public void processClassClicked();
    public void processTypeClicked();
    public void stateClicked();
    public void trantypeButtonClicked();
    public void onSwipeButtonClicked();
    public void updateBannerTotals();
    public void hideBanner();
    public void showBanner();
    public void onXactCancelled();
}

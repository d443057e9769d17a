package com.veltaZo.ePNMobile.base.listeners;

/**
 *  OnPayInfoLeftFragmentClickListener declares methods to handle click-event and
 *  to update banner with phone status
 */
public interface OnPayInfoLeftFragmentClickListener {
    /**
     * This interface and OnPayInfoRightFragmentClickListener both declare reset(), so a class
     * implementing both has one shared reset.
     */
    public void getPayDetail();
    public void getPayInfoRight();
    public void addInfoButtonClicked();
    public void updateBannerPhone();

    /**
     * reset() is requested by PayInfoRightFragment to clear data in PayInfoLeftFragment
     * i.e. value in EdtBoxTransaction and Description
     * post successful transaction.
     */
    void reset();
}

package com.veltaZo.ePNMobile.base.listeners;

/**
 *  OnPayInfoRightFragmentClickListener declares methods that will receive click-event to
 *  perform calculation
 */
public interface OnPayInfoRightFragmentClickListener {
    /**
     * This interface and OnPayInfoLeftFragmentClickListener both declare reset(), so a class
     * implementing both has one shared reset.
     */
    public void totalnsButtonClicked();
    public void addTaxPerc();
    public void showDescriptionList();
    public void newItemAdded();

    /**
     * reset() is requested by PayInfoRightFragment to clear data in PayInfoRightFragment
     * i.e. fields & toggle button to their default state
     * post successful transaction.
     */
    void reset();
}

package com.veltaZo.ePNMobile.base.listeners;

/**
 * OnDescListClickListener declares methods to handle click-events in
 * description list
 */
public interface OnDescListClickListener {

    /**
     * descriptionSelected receives selected description from description
     * list and sends it to calling intent
     * @param desc is selected description
     */
    public void descriptionSelected(String desc);

    /**
     * receives request from user to delete selected description from list
     * @param item is selected item to be deleted from the list
     */
    public void deleteDescription(String item);

    /**
     * Starts adding a new entry to the description list.
     */
    public void addButtonClickDescList();
}

/*
 * Callbacks for a terminal list: whether the fetch succeeded, an empty result, and use, edit or
 * delete actions on a single TerminalListing.
 */
package com.veltaZo.ePNMobile.base.listeners;

import com.veltaZo.ePNMobile.base.pojo.TerminalListing;

public interface PhoneListListener {
    public void onPhoneListReceived(boolean success);
    public void onUseTerminalClicked(TerminalListing phoneForEdit);
    public void onEditTerminalClicked(TerminalListing phoneForEdit);

    void onDeleteTerminalClicked(TerminalListing phoneForDelete);

    void onEmptyPhoneListReceived();
}

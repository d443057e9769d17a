/*
 * Callbacks for a dialog's positive and negative buttons, each carrying a string tag.
 */
package com.veltaZo.ePNMobile.base.listeners;

public interface aDialogFragmentClickListener {

    public void posBtnClicked(String tag);

    public void negBtnClicked(String tag);
}

package com.veltaZo.ePNMobile.base.listeners;

import android.view.View;

/**
 * OnKeypadListener declares method to handle click events in keypad
 */
public interface OnKeypadListener {

    /**
     * keypadClicked is implemented to handle click-events of buttons present in in-built keypad
     * @param b is instance of view that is clicked
     */
    public void keypadClicked(View b);
}

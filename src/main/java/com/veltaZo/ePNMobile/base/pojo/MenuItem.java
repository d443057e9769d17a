/*
 * A plain holder that pairs a navigation label with an int icon value for one menu entry.
 */
package com.veltaZo.ePNMobile.base.pojo;

public class MenuItem {
    public String navString;
    public int navIcon;

    public MenuItem() {

    }

    public MenuItem(String navString, int navIcon) {
        this.navString = navString;
        this.navIcon = navIcon;
    }
}

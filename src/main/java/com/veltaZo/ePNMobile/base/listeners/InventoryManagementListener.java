/*
 * Callbacks that deliver inventory data to a screen: department and category lists, item lists,
 * page position as strings, and error or empty results. They also carry requests to add an item,
 * edit an item or edit its quantity.
 */
package com.veltaZo.ePNMobile.base.listeners;

import com.veltaZo.ePNMobile.base.util.ePNInventoryItem;

import java.util.ArrayList;

public interface InventoryManagementListener {

    public void onDepartmentsLoaded(ArrayList<String> departments);
    public void onCategoriesLoaded(ArrayList<String> categories);
    public void onEditInventoryItem(ePNInventoryItem item);
    public void onAddItem();
    public void onUpdateInventoryList(ArrayList<ePNInventoryItem> inventoryList);
    public void onEditItemQuantity(ePNInventoryItem item);
    public void onInventoryManagementError();
    public void onInventoryManagementNoItems();
    public void onPageInfoLoaded(String currentPage, String totalPages);
}

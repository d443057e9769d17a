/*
 * Requests to show the add, delete, edit, category or department dialogs, plus a notice that an
 * update has finished.
 */
package com.veltaZo.ePNMobile.base.listeners;

public interface InventoryManageAlertListener {

    public void showAddDialog();

    public void showDeleteDialog();

    public void showEditDialog();

    public void showCategoryDialog();

    public void showDepartmentDialog();

    public void onUpdateTaskFinished();
}

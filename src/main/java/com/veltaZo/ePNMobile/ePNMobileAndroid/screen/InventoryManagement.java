/*
 * Hosts the inventory management screen. A list fragment fills one container, and the activity
 * swaps an edit fragment into that same container for adding or editing an item, with a back-stack
 * entry so that going back restores the list. The list fragment reports loaded categories and
 * departments here, where they are kept and passed to the category and department picker dialogs.
 * Picks from those dialogs are written back to the edit fragment's buttons. Confirmation dialogs
 * share the static AlertDialogFragment.TYPE: each show method sets it before opening the dialog,
 * and posBtnClicked reads it to choose the edit fragment's add, edit or delete action.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.veltaZo.ePNMobile.base.listeners.CategorySelectedListener;
import com.veltaZo.ePNMobile.base.listeners.InventoryManageAlertListener;
import com.veltaZo.ePNMobile.base.listeners.InventoryManagementListener;
import com.veltaZo.ePNMobile.base.listeners.OnDepartmentSelectedListener;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.ePNInventoryItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.util.ArrayList;

public class InventoryManagement extends AndroidScreen implements InventoryManagementListener, aDialogFragmentClickListener,
	InventoryManageAlertListener, CategorySelectedListener, OnDepartmentSelectedListener, EditQuantityFragment.OnEditQuantityListener{
	
	/**
	 * Reassigned from the fragment manager by tag in getLeftFrag and onUpdateTaskFinished, so
	 * after a recreation it points at the restored fragment rather than a fresh one.
	 */
	private InventoryManagementLeftFragment inventoryFragment;
	/**
	 * Target of posBtnClicked and of the category and department picks. Each edit or add request
	 * replaces it with the tagged fragment if one exists, so those calls act on the instance last
	 * assigned.
	 */
	private InventoryManagementRightFragment editItemFragment;
	/**
	 * Filled through onCategoriesLoaded from the list fragment. The setter accepts any list,
	 * including null, which is why showCategoryDialog checks it before bundling.
	 */
	private ArrayList<String> categoryArray;
	private ArrayList<String> departmentArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void buildScreen() {
		setContentView(R.layout.inventory_management_activity);
		// Both lists start empty, so a picker opened before any load arrives gets an empty list
		// rather than no arguments.
		categoryArray = new ArrayList<String>();
		departmentArray = new ArrayList<String>();
		inventoryFragment = new InventoryManagementLeftFragment();
		editItemFragment = new InventoryManagementRightFragment();
		
		// The banner and the list fragment are added in one transaction, committed once at the
		// end.
		FragmentTransaction ft = startFragmentTransaction();
		getBannerPhone(ft, R.id.inventory_manage_banner_holder);
		ft = getLeftFrag(ft);
		ft.commit();
	}
	
	public FragmentTransaction getLeftFrag(FragmentTransaction ft){
		// Looks up the list fragment by tag first, so a restored fragment is reused instead of a
		// second copy being added to the same container. The caller must commit the returned
		// transaction.
		inventoryFragment = (InventoryManagementLeftFragment) getFragmentManager().findFragmentByTag(
				InventoryManagementLeftFragment.INVENTORY_MANAGE_LEFT_FRAGMENT_TAG);
		if(inventoryFragment == null){
			inventoryFragment = new InventoryManagementLeftFragment();
			ft.add(R.id.inventory_management_left_holder, inventoryFragment, 
					InventoryManagementLeftFragment.INVENTORY_MANAGE_LEFT_FRAGMENT_TAG);
		}
		
		return ft;
	}
	

	public void setCategoryArray(ArrayList<String> categoryArray){
		this.categoryArray = categoryArray;
	}
	
	public void setDepartmentArray(ArrayList<String> depArray){
		this.departmentArray = depArray;
	}
	
	public ArrayList<String> getCategoryArray(){
		return categoryArray;
	}
	
	public ArrayList<String> getDepartmentArray(){
		return departmentArray;
	}
	
	/*
	 *  
	 *  LISTENERS
	 */
	
	// edit inventory item
	@Override
	public void onEditInventoryItem(ePNInventoryItem myItem){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The tag literal must match the one used in onAddItem and in replace, or an existing edit
		// fragment is never found and a new one is made each time.
		editItemFragment = (InventoryManagementRightFragment) getFragmentManager().findFragmentByTag("inv_manage_right_fragment");
		
		if(editItemFragment == null ){
			editItemFragment = new InventoryManagementRightFragment();
		}
		// The item is set on whichever instance is shown, reused or new, before the transaction
		// commits.
		editItemFragment.setMyItem(myItem);
		// The edit fragment goes into the list's own container. The back-stack entry lets back, or
		// popBackStack in onUpdateTaskFinished, bring the list back.
		ft.replace(R.id.inventory_management_left_holder, editItemFragment, "inv_manage_right_fragment");
		ft.addToBackStack(null).commit();
		
	}
	
	// add inventory item 
	@Override
	public void onAddItem(){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		editItemFragment = (InventoryManagementRightFragment) getFragmentManager().findFragmentByTag("inv_manage_right_fragment");
		
		if(editItemFragment == null){
			editItemFragment = new InventoryManagementRightFragment();
		}
		ft.replace(R.id.inventory_management_left_holder, editItemFragment, "inv_manage_right_fragment");
		ft.addToBackStack(null).commit();
	}
	
	// edit inventory quantity
	@Override
	public void onEditItemQuantity(ePNInventoryItem myItem){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		EditQuantityFragment fragment;
		
		// The tag check stops a second quantity dialog from opening while one is already shown.
		// The item travels as a Parcelable under "EditItem".
		if (getFragmentManager().findFragmentByTag(EditQuantityFragment.EDIT_QUANTITY_FRAGMENT)== null){
			fragment = new EditQuantityFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("EditItem", myItem);
			fragment.setArguments(bundle);
			fragment.show(getFragmentManager(), EditQuantityFragment.EDIT_QUANTITY_FRAGMENT);
			ft.commit();
		}
	}


	/**
	 * The tag argument is ignored, and the action depends only on the TYPE set by the last show
	 * method. Any TYPE matching none of the three branches makes this do nothing.
	 */
	@Override
	public void posBtnClicked(String tag) {
		// dialog types: 24 edit, 25 add, 26 delete
		if (AlertDialogFragment.TYPE == AlertDialogFragment.INVENTORY_MANAGE_EDIT ){
			editItemFragment.editInventoryItem();
		}else if(AlertDialogFragment.TYPE== AlertDialogFragment.INVENTORY_MANAGE_ADD ){
			editItemFragment.addInventoryItem();
		}
		else if(AlertDialogFragment.TYPE == AlertDialogFragment.INVENTORY_MANAGE_DELETE){
			editItemFragment.deleteInventoryItem();
		}

	}


	@Override
	public void negBtnClicked(String tag) {
		
	}

	
	/**
	 * TYPE must be set before getAlertDialogFragment, so that the later positive click routes to
	 * editInventoryItem.
	 */
	@Override
	public void showEditDialog() {
		//show dialog
		AlertDialogFragment.TYPE = AlertDialogFragment.INVENTORY_MANAGE_EDIT;
		getAlertDialogFragment();
	}
	
	@Override
	public void showDeleteDialog() {
		// show dialog
		AlertDialogFragment.TYPE = AlertDialogFragment.INVENTORY_MANAGE_DELETE;
		getAlertDialogFragment();
	}
	
	@Override
	public void showAddDialog() {
		//show dialog
		AlertDialogFragment.TYPE = AlertDialogFragment.INVENTORY_MANAGE_ADD;
		getAlertDialogFragment();
		
	}
	
	@Override
	public void showCategoryDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CategoryDialogFragment frag;
		// Opens the picker only if none is already showing. When categoryArray is null, the dialog
		// gets no arguments at all.
		if(getFragmentManager().findFragmentByTag(CategoryDialogFragment.CATEGORY_DIALOG_FRAGMENT) == null){
			frag = new CategoryDialogFragment();
			if (categoryArray != null){
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("category_list", categoryArray);
				frag.setArguments(bundle);
			}
			
			frag.show(getFragmentManager(), CategoryDialogFragment.CATEGORY_DIALOG_FRAGMENT);
			ft.commit();
		}
		
	}
	
	@Override
	public void showDepartmentDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DepartmentDialogFragment frag;
		// Same guard as the category picker. A null departmentArray leaves the dialog without
		// arguments.
		if(getFragmentManager().findFragmentByTag(DepartmentDialogFragment.DEPARTMENT_DIALOG_FRAGMENT)== null){
			frag = new DepartmentDialogFragment();
			if (departmentArray != null){
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("department_list", departmentArray);
				frag.setArguments(bundle);
			}
			frag.show(getFragmentManager(), DepartmentDialogFragment.DEPARTMENT_DIALOG_FRAGMENT);
			ft.commit();
		}
		
	}

	@Override
	public void onCategoriesLoaded(ArrayList<String> categoryList) {
		// Stored for the next showCategoryDialog. A picker that is already open is not updated.
		setCategoryArray(categoryList);		
	}

	@Override
	public void onDepartmentsLoaded(ArrayList<String> depList) {
		setDepartmentArray(depList);	
	}
	
	@Override
	public void onInventoryManagementError() {
		//onInventoryManagementError unused
	}


	@Override
	public void onInventoryManagementNoItems() {
		//onInventoryManagementNoItems from inventoryfragment unused
		
	}


	@Override
	public void onCategorySelected(String cat) {
		// Writes to whichever edit fragment instance was assigned last by buildScreen,
		// onEditInventoryItem or onAddItem.
		editItemFragment.setCategoryBtnText(cat);
	}


	@Override
	public void onDepartmentSelected(String dep) {
		editItemFragment.setDepartmentBtnText(dep);
	}
	
	@Override
	public void onUpdateInventoryList(ArrayList<ePNInventoryItem> myList) {
		//onUpdateInventoryList unused
	}
	
	@Override
	public void onPageInfoLoaded(String currPage, String totalPages) {
		//onPageInfoLoaded unused
	}

	/**
	 * After a quantity save, the list restarts from page one, which also leaves search mode and
	 * empties the search field.
	 */
	@Override
	public void onEditQuantitySave() {
		//reload items
		inventoryFragment.reloadInventory();
	}
	
	/**
	 * The edit fragment's back-stack entry is popped, which returns the container to the tagged
	 * list fragment.
	 */
	@Override
	public void onUpdateTaskFinished(){
		//reload items
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Re-resolves the field by tag, so later calls such as onEditQuantitySave reach the
		// attached list fragment.
		inventoryFragment = (InventoryManagementLeftFragment) getFragmentManager().findFragmentByTag(
				InventoryManagementLeftFragment.INVENTORY_MANAGE_LEFT_FRAGMENT_TAG);
		
		if(inventoryFragment == null ){
			inventoryFragment = new InventoryManagementLeftFragment();
		}
		getFragmentManager().popBackStack();
		
	}
}

/*
 * Shows an editable form for one inventory item, either filled from an existing item or blank for
 * a new one. It checks the input, packs the form back into a new item and runs an
 * InventoryManageTask for add, edit or delete. The host activity is cast to
 * InventoryManageAlertListener in onAttach. The category, department, save and delete buttons only
 * ask that activity to show a dialog. The public editInventoryItem, addInventoryItem and
 * deleteInventoryItem methods build the item with parseItem, start the task, and get
 * onUpdateTaskFinished back, which clears the form and passes the event on. The flags isEditItem,
 * isActive and isInventoryItem carry form state between loading, toggling and parsing.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.veltaZo.ePNMobile.base.asynctasks.InventoryManageTask;
import com.veltaZo.ePNMobile.base.listeners.InventoryManageAlertListener;
import com.veltaZo.ePNMobile.base.ui.CustomEditText;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.PercentOrAbsolute;
import com.veltaZo.ePNMobile.base.util.ePNInventoryItem;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;

public class InventoryManagementRightFragment extends AndroidFragment
		implements OnClickListener,OnItemSelectedListener, InventoryManageAlertListener
		{
	
	public static final String INV_MANAGE_RIGHT_FRAGMENT = "inv_manage_right_fragment";
	/**
	 * Operation codes passed to InventoryManageTask as its third argument, one for each of delete,
	 * add and edit.
	 */
	private static final int DELETE_DIALOG = 10;
	private static final int EDIT_DIALOG = 12;
	private static final int ADD_DIALOG = 11;
	/**
	 * Host activity, set in onAttach; every dialog request and the finished-task notice go through
	 * it.
	 */
	private InventoryManageAlertListener mListener;
	private EditText nameField;
	private EditText descriptionField;
	private EditText alertField;
	private EditText upcField;
	private EditText quantityField;
	private EditText itemField;
	private CustomEditText priceField;
	private CustomEditText costField;
	private CustomEditText discountField;
	private CustomEditText taxRateField;
	private Button categoryBtn;
	private Button departmentBtn;
	private Spinner taxableSpinner;
	private ArrayAdapter<String> tAdapter;
	private ImageButton upcBtn;
	private ImageButton saveBtn;
	private Switch taxSwitch;
	private Switch discountSwitch;
	private ImageButton clearBtn;
	private ImageButton deleteBtn;
	private Button activeBtn;
	private Button invItemBtn;
	/**
	 * True after setMyItem and false after clearFields. It decides whether save asks for the edit
	 * or the add dialog, and whether parseItem copies the loaded item's product ID.
	 */
	private Boolean isEditItem = false;
	/**
	 * Mirrors the active button; parseItem turns it into status yes/no.
	 */
	private Boolean isActive = true;
	/**
	 * Mirrors the inventory button; false is stored as nonInventory "yes" by parseItem.
	 */
	private Boolean isInventoryItem = true;
	/**
	 * Item last given to setMyItem; fillInFieldsWithItem reads it and parseItem takes its product
	 * ID when editing.
	 */
	public ePNInventoryItem myItem;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	     
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment system adds the returned view to the
		// container itself.
		final View RightFragmentView = inflater.inflate(R.layout.inventory_management_right_fragment, container, false);
		nameField = (EditText) RightFragmentView.findViewById(R.id.inventory_manage_name);
		descriptionField = (EditText) RightFragmentView.findViewById(R.id.inv_manage_descript_entry);
		alertField = (EditText) RightFragmentView.findViewById(R.id.inv_manage_alert_field);
		itemField = (EditText) RightFragmentView.findViewById(R.id.inv_manage_sku_field);
		upcField = (EditText) RightFragmentView.findViewById(R.id.inv_manage_upc_field);
		quantityField = (EditText) RightFragmentView.findViewById(R.id.inv_manage_qty_field);
		categoryBtn = (Button) RightFragmentView.findViewById(R.id.inv_manage_category_btn);
        categoryBtn.setOnClickListener(this);
		departmentBtn = (Button) RightFragmentView.findViewById(R.id.inv_manage_department_btn);
        departmentBtn.setOnClickListener(this);
        
        taxableSpinner = (Spinner) RightFragmentView.findViewById(R.id.inv_manage_taxable_btn);
        // The spinner entries come from a string array. fillInFieldsWithItem picks position 1 for
        // 'Y', 2 for 'N' and 0 otherwise, while parseItem compares the selected text with the
        // yes/no strings.
        tAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.inv_manage_taxable_array));
        tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxableSpinner.setAdapter(tAdapter);
        taxableSpinner.setOnItemSelectedListener(this);
        
		priceField = (CustomEditText) RightFragmentView.findViewById(R.id.inv_manage_price_field);
	    // Each money field gets its own watcher instance, bound to that field, which rewrites the
	    // text in dollar format on every change.
	    priceField.addTextChangedListener(setupTextWatcher(priceField));
	    costField = (CustomEditText) RightFragmentView.findViewById(R.id.inv_manage_cost_field);
	    costField.addTextChangedListener(setupTextWatcher(costField));
	    taxRateField = (CustomEditText) RightFragmentView.findViewById(R.id.inv_manage_taxrate_field);
	    taxRateField.addTextChangedListener(setupTextWatcher(taxRateField));
	    discountField = (CustomEditText) RightFragmentView.findViewById(R.id.inv_manage_discount_field);
	    discountField.addTextChangedListener(setupTextWatcher(discountField));
		
		deleteBtn = (ImageButton) RightFragmentView.findViewById(R.id.inv_manage_delete_btn);
		deleteBtn.setOnClickListener(this);
		clearBtn = (ImageButton) RightFragmentView.findViewById(R.id.inv_manage_clear_btn);
		clearBtn.setOnClickListener(this);
		upcBtn = (ImageButton) RightFragmentView.findViewById(R.id.inv_manage_barcode_btn);
		upcBtn.setOnClickListener(this);
		saveBtn = (ImageButton) RightFragmentView.findViewById(R.id.inv_manage_save_btn);
		saveBtn.setOnClickListener(this);
		activeBtn = (Button) RightFragmentView.findViewById(R.id.inventory_manage_active_btn);
		activeBtn.setOnClickListener(this);
		invItemBtn = (Button) RightFragmentView.findViewById(R.id.inv_manage_inv_btn);
		invItemBtn.setOnClickListener(this);
		
		taxSwitch = (Switch) RightFragmentView.findViewById(R.id.inv_manage_taxrate_toggle);
		// For both switches, checked means a percent value and unchecked means an absolute amount;
		// fillInFieldsWithItem sets them and parseTax/parseDiscount read them.
		discountSwitch = (Switch) RightFragmentView.findViewById(R.id.inv_manage_discount_toggle);       
		return RightFragmentView;
	}
	
	//Resets filled in fields from the RightFragment with new ePNInventoryItem. 
	public void updateItemAndFields(ePNInventoryItem item){
		// The item must be stored before filling, since fillInFieldsWithItem reads only myItem.
		setMyItem(item);
		fillInFieldsWithItem();
	}
	
	public void onStart(){
		super.onStart();
		// Refills the views from myItem each time the fragment starts, so a recreated view shows
		// the loaded item; with no item the fields keep their layout defaults.
		fillInFieldsWithItem();
	}
	
	public void onResume() {
		super.onResume();
		// Alpha 25 out of 255 makes the disabled delete button look faded. fillInFieldsWithItem
		// restores the alpha when the button is re-enabled.
		if(!isEditItem){
			// Only for a new item; fillInFieldsWithItem turns delete back on when an item is
			// loaded.
			deleteBtn.setEnabled(false);
		    deleteBtn.getBackground().setAlpha(25);
		}
	}
	
	public void onPause(){
		super.onPause();
	}
	
	
	//If this fragment is attached to activity, casts activity as our mListener object that will do our query
    public void onAttach(Activity activity) {
        super.onAttach(activity);
         
        // Makes sure that the container activity has implemented
        // the callback interface. If not, throws an exception.
        try {
            // Fails fast when the activity does not implement the listener, because every button
            // path calls mListener.
            mListener = (InventoryManageAlertListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnInventoryManageAlertListener");
        }
    }
	 public void onDetach() {
	        super.onDetach();
	    }
	 
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	       super.onActivityResult(requestCode, resultCode, intent);       
	       // Request code 0 is the one showBarcodeScanner starts the scanner with; the scanned
	       // text arrives in the SCAN_RESULT extra.
	       if (requestCode == 0) {
	          if (resultCode == Activity.RESULT_OK) {
	             String contents = intent.getStringExtra("SCAN_RESULT");
	             
	             // Handle successful scan
	             upcField.setText(contents);
	          } else if (resultCode == Activity.RESULT_CANCELED) {
	            // A cancelled scan leaves the UPC field unchanged.
	            Log.i("App", "Scan unsuccessful");
	          }                
	       }
	    }
	
	public void onClick(View v) {
		// Dispatches by view id; a click on a view with any other id does nothing.
		switch(v.getId()){
		//Open dialog to allow user to edit category or department name
		case R.id.inv_manage_department_btn:
			mListener.showDepartmentDialog();
			break;
		case R.id.inv_manage_category_btn:
			mListener.showCategoryDialog();
			break;
		//clear text and delete item button
		case R.id.inv_manage_clear_btn:
			clearFields();
			break;
		case R.id.inv_manage_delete_btn:
			markItemAsDeleted();
			break;
		case R.id.inv_manage_barcode_btn:
			showBarcodeScanner();
			break;
		case R.id.inv_manage_save_btn:
			saveItem();
			break;
		case R.id.inv_manage_inv_btn:
			toggleInvBtn();
			break;
		case R.id.inventory_manage_active_btn:
			toggleActiveBtn();
			break;
		default:
			break;
		}
	}
	
	private TextWatcher setupTextWatcher(final EditText editText) {
	    return new TextWatcher() {
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }

	        // The watcher unregisters itself before replacing the text, because replace fires
	        // afterTextChanged again and would otherwise recurse without end. It re-registers
	        // afterwards.
	        public void afterTextChanged(Editable s) {
	        	editText.removeTextChangedListener(this);
	            // Strips the text to its numbers, then re-formats it as dollars, so the field
	            // always holds the formatted form.
	            String cleanString = ePNStringUtils.onlyNumbers(s.toString());
	            String formattedString = ePNStringUtils.parseDollars(cleanString, true);
	            s.replace(0, s.length(), formattedString);
	            editText.addTextChangedListener(this);
	        }
	    };
	}
	
	//Loads chosen item's info to the fragment for viewing and editing. 
		public void fillInFieldsWithItem(){
			// With no item nothing changes, so a blank form stays blank.
			if(myItem != null){
				//show item data in the fragment
				quantityField.setEnabled(false);
				// Quantity and cost are locked while an existing item is shown; clearFields
				// unlocks them.
				costField.setEnabled(false);
				nameField.setText(myItem.getsName());
				descriptionField.setText(myItem.getsDescription());
				quantityField.setText(myItem.getsOH());
				priceField.setText(myItem.getsPrice());
				costField.setText(myItem.getCost());
				alertField.setText(myItem.getAlert());
				categoryBtn.setText(myItem.getCategory());
				departmentBtn.setText(myItem.getDepartment());
				itemField.setText(myItem.getsCode());
				upcField.setText(myItem.getsUPC());
				// Type 'A' means an absolute amount in pennies, anything else a percent. The
				// switch is set to match so parseDiscount reads the value back in the same unit.
				if(myItem.getPaDiscount().getUcType() == 'A'){
					discountField.setText(MoneyUtils.bDtoString(myItem.getPaDiscount().getiAbsolutePennies()));
					discountSwitch.setChecked(false);
				}
				else{
					discountField.setText(MoneyUtils.bDtoString(myItem.getPaDiscount().getdPercent()));
					discountSwitch.setChecked(true);
				}
				if(myItem.getPaTax().getUcType() == 'A'){
					taxRateField.setText(MoneyUtils.bDtoString(myItem.getPaTax().getiAbsolutePennies()));
					taxSwitch.setChecked(false);
				}
				else{
					taxRateField.setText(MoneyUtils.bDtoString(myItem.getTax().getdPercent()));
					taxSwitch.setChecked(true);
				}
				// A nonInventory value of "yes" means the item is not tracked as inventory, so the
				// inventory button shows off.
				if(myItem.getNonInventory().equalsIgnoreCase(getString(R.string.yes))){
					isInventoryItem = false;
					setInvBtnOff();
				}else{
					isInventoryItem = true;
					setInvBtnOn();
				}
				if(myItem.getStatus().equalsIgnoreCase(getString(R.string.yes))){
					isActive = true;
					setActiveBtnOn();
				} else{
					isActive = false;
					setActiveBtnOff();
				}
				// Maps taxable 'Y' to position 1 and 'N' to position 2, and anything else to
				// position 0, the neutral entry.
				if(myItem.getUcTaxable() == 'Y'){
					taxableSpinner.setSelection(1);
				}else if(myItem.getUcTaxable() == 'N'){
					taxableSpinner.setSelection(2);
				}else{
					taxableSpinner.setSelection(0);
				}
				deleteBtn.setEnabled(true);
				// Alpha 255 undoes the faded look set in onResume.
				deleteBtn.getBackground().setAlpha(255);
				// The item code cannot be changed while an item is loaded; clearFields enables it
				// again.
				itemField.setEnabled(false);
				}
			
		}
		//sets current ePNInventoryItem for fragment and sets flag to true, signalling this is an edit
		public void setMyItem(ePNInventoryItem item){
			myItem = item;
			// Marks the form as an edit, so the next save shows the edit dialog and parseItem
			// copies this item's product ID.
			isEditItem = true;
		}
	
		private void clearFields(){
			// Restores the defaults for a new item: add mode, active, tracked as inventory,
			// percent for tax and discount, and no category or department.
			isEditItem = false;
			isActive = true;
			isInventoryItem = true;
			quantityField.setEnabled(true);
			costField.setEnabled(true);
			nameField.setText("");
			descriptionField.setText("");
			quantityField.setText("");
			priceField.setText("");
			costField.setText("");
			alertField.setText("");
			categoryBtn.setText(getString(R.string.none));
			departmentBtn.setText(getString(R.string.none));
			taxableSpinner.setSelection(0);
			itemField.setText("");
			upcField.setText("");
			discountField.setText("");
			taxRateField.setText("");
			taxSwitch.setChecked(true);
			discountSwitch.setChecked(true);
			deleteBtn.setEnabled(false);
			itemField.setEnabled(true);
			setActiveBtnOn();
			setInvBtnOn();
		}
		
		// starts the ZXing scan intent to obtain data from a UPC code
		private void showBarcodeScanner(){
		// Starts the barcode scanner app by intent action; the result comes back in
		// onActivityResult.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "");
        try {
            // Request code 0 is what onActivityResult checks for.
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles the scan action; the user sees a message
            // instead of a crash.
            toastMsg("No barcode scanner app is installed.");
        }
		}
		
		//Inits dialog and asks user if they want to delete the current item from the database. 
		private void markItemAsDeleted(){
			mListener.showDeleteDialog();
		}
		
		//Inits dialog and asks user if they want to edit or add the current item to the database. 
		private void saveItem(){
			// On invalid input no dialog appears and the bad fields stay marked red by
			// isValidItem.
			if(isValidItem()){
			if(isEditItem){
				mListener.showEditDialog();
			}else{
				mListener.showAddDialog();
			}
			}
		}
		private void setActiveBtnOn(){
			activeBtn.setText(getResources().getString(R.string.active));
			activeBtn.setTextColor(Color.WHITE);
			activeBtn.setBackgroundResource(R.drawable.invmangebutton);
		}
		private void setActiveBtnOff(){
			activeBtn.setText(getResources().getString(R.string.inactive));
			activeBtn.setTextColor(Color.WHITE);
			activeBtn.setBackgroundResource(R.drawable.inv_manage_red_btn);
		}
		private void setInvBtnOn(){
			invItemBtn.setText(getResources().getString(R.string.yes));
			invItemBtn.setTextColor(Color.WHITE);
			invItemBtn.setBackgroundResource(R.drawable.invmangebutton);
		}
		private void setInvBtnOff(){
			invItemBtn.setText(getResources().getString(R.string.no));
			invItemBtn.setTextColor(Color.WHITE);
			invItemBtn.setBackgroundResource(R.drawable.inv_manage_red_btn);
		}
		private void toggleActiveBtn(){
				// Flips the flag first, then redraws the button from the new value.
				isActive = !isActive;
				if(isActive == true)
					setActiveBtnOn();
				else
					setActiveBtnOff();
		}
		private void toggleInvBtn(){
			// Same pattern as toggleActiveBtn, for the inventory flag.
			isInventoryItem = !isInventoryItem;
			if(isInventoryItem == true)
				setInvBtnOn();
			else
				setInvBtnOff();
		}
		
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		
	}
		private boolean isValidItem(){
			boolean isValid = true;
			// Every field is checked even after one fails, so all bad fields are marked at once.
			// The item code must be a word character followed by one or more word characters,
			// hyphens or dots, so at least two characters: "A" fails and "AB-1.2" passes.
			if(!itemField.getText().toString().matches("^\\w[\\w\\-\\.]+$")){
				isValid = false;
				addRedBorder(itemField);
			}else{
				removeRedBorder(itemField);
			}
			// The name is required and must start with a word character; " Hat" fails and "Hat"
			// passes.
			if(!nameField.getText().toString().matches("^\\w.*") || nameField.getText().toString().isEmpty()){
				isValid = false;
				addRedBorder(nameField);
			}else{
				removeRedBorder(nameField);
			}
			// The UPC is optional; if given it must be 12 to 14 digits only, so "012345678905"
			// passes and "12345" fails.
			if(!upcField.getText().toString().isEmpty() && !upcField.getText().toString().matches("[0-9]{12,14}")){
				isValid = false;
				addRedBorder(upcField);
			}else{
				removeRedBorder(upcField);
			}
			// The description is optional; if given it must start with a word character.
			if(!descriptionField.getText().toString().isEmpty() && !descriptionField.getText().toString().matches("^\\w.*$")){
				isValid = false;
				addRedBorder(descriptionField);
			}else{
				removeRedBorder(descriptionField);
			}		
			return isValid;
		}
		//add Red border to entry field for notifying user their entry is bad.
		private void addRedBorder(EditText a){
			a.setBackgroundResource(R.drawable.entry_box_red_border);
		}
		//rm red border from entry field for item successfully passing the pattern check.
		private void removeRedBorder(EditText a){
				a.setBackgroundResource(R.drawable.entry_box);
		}

		public void onNothingSelected(AdapterView<?> parent) {
			
		}

		//Listener callbacks left empty in this fragment.
		public void showDeleteDialog() {
			
		}
		public void showEditDialog() {
			
		}
		public void showAddDialog() {
			
		}
		public void showCategoryDialog() {
			
		}
		public void showDepartmentDialog() {
			
		}
		
		public void editInventoryItem(){
			ePNInventoryItem localItem = parseItem();
			// Edit passes true as the second task argument, like delete, while add passes false.
			// The fragment registers as listener to get onUpdateTaskFinished.
			InventoryManageTask editTask = new InventoryManageTask(localItem, true, EDIT_DIALOG, getActivity());
			editTask.setmListener(this);
			editTask.execute();	
		}
		public void addInventoryItem(){
			ePNInventoryItem localItem = parseItem();
			InventoryManageTask addTask = new InventoryManageTask(localItem, false, ADD_DIALOG, getActivity());
			addTask.setmListener(this);
			addTask.execute();
		}
		public void deleteInventoryItem(){
			ePNInventoryItem localItem = parseItem();
			// Deletion sends the form's item with status "Deleted" through the same task.
			localItem.setStatus("Deleted");
			InventoryManageTask deleteTask = new InventoryManageTask(localItem, true, DELETE_DIALOG, getActivity());
			deleteTask.setmListener(this);
			deleteTask.execute();
		}
		
		private ePNInventoryItem parseItem(){
			// Builds a fresh item from the current field values rather than changing myItem.
			ePNInventoryItem data = new ePNInventoryItem();
			data.setsName(nameField.getText().toString());
			data.setsDescription(descriptionField.getText().toString());
			data.setsPrice(priceField.getText().toString());
			data.setCost(costField.getText().toString());
			data.setAlert(alertField.getText().toString());
			data.setsUPC(upcField.getText().toString());
			data.setsCode(itemField.getText().toString());
			data.setPaDiscount(parseDiscount());
			data.setPaTax(parseTax());
			// An empty quantity is sent as "0".
			if(!quantityField.getText().toString().isEmpty())
				data.setsOH(quantityField.getText().toString());
			else
				data.setsOH("0");
			// The "none" label means no department was chosen, so none is set; the same holds for
			// category below.
			if(!departmentBtn.getText().toString().equalsIgnoreCase(getString(R.string.none)))
				data.setDepartment(departmentBtn.getText().toString());
			if(!categoryBtn.getText().toString().equalsIgnoreCase(getString(R.string.none)))
				data.setCategory(categoryBtn.getText().toString());
			if(isInventoryItem == false)
				data.setNonInventory(getString(R.string.yes));
			else
				data.setNonInventory(getString(R.string.no));
			if(isActive == false)
				data.setStatus(getString(R.string.no));
			else
				data.setStatus(getString(R.string.yes));
			String taxableString = taxableSpinner.getSelectedItem().toString();
			if(taxableString.equalsIgnoreCase(getString(R.string.yes)))
				data.setTaxable(getString(R.string.yes));
			else if(taxableString.equalsIgnoreCase((getString(R.string.no))))
				data.setTaxable(getString(R.string.no));
			else
				data.setTaxable("");
			// Only an edit carries the product ID; an add leaves it unset.
			if(isEditItem == true)
				data.setProductID(myItem.getProductID());
			
			return data;
		}
		/**
		 * Switch checked gives type 'P' with the cleaned field text as the percent, otherwise type
		 * 'A' with it as absolute pennies.
		 */
		private PercentOrAbsolute parseTax(){
			PercentOrAbsolute data = new PercentOrAbsolute();
			if(taxSwitch.isChecked() == true){
			data.setucType('P');
			data.setdPercent(new BigDecimal(MoneyUtils.bDStringCleaner(taxRateField.getText().toString())));
			}
			else{
			data.setucType('A');
			data.setiAbsolutePennies(new BigDecimal(MoneyUtils.bDStringCleaner(taxRateField.getText().toString())));	
			}
			return data;
		}
		
		/**
		 * Same mapping as parseTax, applied to the discount switch and field.
		 */
		private PercentOrAbsolute parseDiscount(){
			PercentOrAbsolute data = new PercentOrAbsolute();
			if(discountSwitch.isChecked() == true){
			data.setucType('P');
			data.setdPercent(new BigDecimal(MoneyUtils.bDStringCleaner(discountField.getText().toString())));
			}
			else{
			data.setucType('A');
			data.setiAbsolutePennies(new BigDecimal(MoneyUtils.bDStringCleaner(discountField.getText().toString())));	
			}
			return data;
		}

		/**
		 * Lets the host show the category chosen in its dialog; parseItem later reads this text
		 * back.
		 */
		public void setCategoryBtnText(String name){
			categoryBtn.setText(name);
		}
		public void setDepartmentBtnText(String name){
			departmentBtn.setText(name);
		}
		
	/**
	 * After a task finishes, the form is reset to add mode before the host is told, so the next
	 * save starts a new item.
	 */
	public void onUpdateTaskFinished() {
	clearFields();
	mListener.onUpdateTaskFinished();
		
	}
}

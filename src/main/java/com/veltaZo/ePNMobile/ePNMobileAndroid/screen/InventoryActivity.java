/*
 * Runs the phone screen for building a sale from inventory. One holder view shows either the
 * inventory list or the order builder, swapped by tag, while the many listener callbacks update
 * the shared Transaction, the banner and several dialogs. A printer is created only for some
 * configured printer types; it feeds barcode scans back through a Handler and can open the cash
 * drawer. Alert dialogs work through the static AlertDialogFragment.TYPE: it is set before the
 * dialog is shown and read again when the positive button is pressed.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.listeners.CashDrawerFragmentListener;
import com.veltaZo.ePNMobile.base.listeners.EditItemListener;
import com.veltaZo.ePNMobile.base.listeners.OnCustInfoClickListener;
import com.veltaZo.ePNMobile.base.listeners.OnInventoryClickListener;
import com.veltaZo.ePNMobile.base.listeners.OnInventoryFragmentClickListener;
import com.veltaZo.ePNMobile.base.listeners.OnInventoryItemSelectedListener;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.printers.Printer;
import com.veltaZo.ePNMobile.base.printers.PrinterBase;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.base.util.PercentOrAbsolute;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;

public class InventoryActivity extends AndroidScreen
		implements OnInventoryItemSelectedListener, DiscountDialogFragment.DiscountDialogListener, EditItemListener,
		OnInventoryFragmentClickListener, OnInventoryClickListener, OnCustInfoClickListener,
		aDialogFragmentClickListener, BannerFragmentPhone.OnBannerPhoneClickListener, CashDrawerFragmentListener {
	/**
	 * The dialog fragments are created once in buildScreen and shown again on each use.
	 */
	private DiscountDialogFragment discountDialogFragment;
	private EditInventoryItemDialogFragment editItemFragment;
	private InventoryFragment inventoryFragment;
	private CashDrawerFragment cashDrawerFragment;
	/**
	 * Stays null until an order builder is looked up or created, so callers check for null before
	 * updating it.
	 */
	private OrderBuilderFragment obFragment;
	/**
	 * Set only in onCreate and only for matching printer types; every use in this class checks for
	 * null first.
	 */
	private Printer printer;
	private Transaction myXact;
	/**
	 * Holds the application context, not the activity, and is assigned before super.onCreate runs.
	 */
	public static Context context;
	
	/**
	 * Receives messages from the printer that was created with this handler; any message type
	 * other than a scanner result is ignored.
	 */
	private final Handler pHandler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// barcode scan response from the printer
				case PrinterBase.PRINTER_SCANNER_MSG: {
					String barcode = (String) msg.obj;
					// Looks the fragment up again by tag rather than trusting the field, and drops
					// the barcode if no inventory fragment is attached.
					inventoryFragment = (InventoryFragment) getFragmentManager().findFragmentByTag("inventory_fragment_tag");
					if (inventoryFragment != null) {
						inventoryFragment.searchBarcode(barcode);
					}
					break;
				}

			}
		}
	};
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		context = this.getApplicationContext();
		super.onCreate( savedInstanceState );
		String strPrtyp = Globals.myMap.getValue(getString(R.string.global_param_Printer));

		// Do not try to initialise the printer at start-up if it's not an Epson or Powa
		if (strPrtyp != null && (strPrtyp.equalsIgnoreCase("Powa") || strPrtyp.startsWith("TM"))) {
			printer = PrinterBase.getPrinter(this, pHandler);
		}

	}

	@Override
	protected void onSaveInstanceState( Bundle savedInstanceState ) {
		super.onSaveInstanceState( savedInstanceState );
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// camera permission request
			case AndroidScreen.CAMERA_REQUEST_CODE: {
				// An empty result array, which happens when the request is cancelled, takes the
				// error branch just as a denial does.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (inventoryFragment == null) {
						inventoryFragment = (InventoryFragment) getFragmentManager().findFragmentByTag("inventory_fragment_tag");
					}
					inventoryFragment.showBarcodeScanner();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.camera_permissions_error))
							.setTitle(getString(R.string.error))
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {

								}
							});

					builder.show();
				}
				return;
			}
		}
	}

	@Override
	public void onStart( ) {
		// Checks run in order: with no SecretKey, the activity starts the new-install flow and
		// finishes; with no PhoneType, it loads the configuration; otherwise it may jump to pay
		// info. The completed-transaction check below still runs in every branch.
		myXact = Transaction.getTransaction();
		if (Globals.myMap.getValue("SecretKey") == null ) {
			myLogger.logString("InventoryActivity: Loading NewInstall");
			myXact.reset();
			getNewInstall();
			finish();
		} else if (Globals.myMap.getValue("PhoneType") == null ) {
			myLogger.logString("InventoryActivity: Loading Config");
			myXact.reset();
			getConfig();
		} else if (allowOrderBuilder() == false ) {
			getPayInfo();
		}
		if (myXact.bComplete == true) {
			// The flag is cleared before the reset, so the inventory reload happens once per
			// completed transaction.
			myXact.bComplete = false;
			myXact.reset();
			if (inventoryFragment != null){
				inventoryFragment.loadFirstPageInventory();
			}
		}
		super.onStart( );
	}

	@Override
	public void buildScreen( ) {
		setContentView( R.layout.inventory_activity );
		discountDialogFragment = new DiscountDialogFragment( );

		editItemFragment = new EditInventoryItemDialogFragment( );

		cashDrawerFragment = new CashDrawerFragment();

		FragmentTransaction m_ft = super.startFragmentTransaction( );
		super.getBannerPhone( m_ft, R.id.inventory_banner_holder );

		// A one-shot flag: when set, the order builder is shown instead of the inventory, and the
		// flag is cleared so the next build shows the inventory.
		if (Globals.bgetPayInfoLeft == true) {
			m_ft = getLeftFragPhone(m_ft);
			Globals.bgetPayInfoLeft = false;
		} else {
			m_ft = getRightFrag(m_ft);
		}
		m_ft.addToBackStack( null ).commit( );
	}
	
	/**
	 * Adds an InventoryFragment only if none with this tag already exists, so rebuilding the
	 * screen adds no duplicate. It returns the same transaction, which the caller commits.
	 */
	public FragmentTransaction getRightFrag( FragmentTransaction m_ft) {
		Fragment f_frag = getFragmentManager().findFragmentByTag(
				"inventory_fragment_tag");
		if (f_frag == null) {
			f_frag = new InventoryFragment();
		    m_ft.add( R.id.select_inventory_fragment_holder, f_frag, "inventory_fragment_tag" );
		}
		return m_ft;
	}

	/**
	 * Works like getRightFrag for the order builder, and also keeps the fragment in obFragment for
	 * later updates.
	 */
	public FragmentTransaction getLeftFragPhone(FragmentTransaction m_ft) {
		obFragment = (OrderBuilderFragment) getFragmentManager().findFragmentByTag(
				"order_builder_fragment_tag");
		if (obFragment == null) {
			obFragment = new OrderBuilderFragment();
			m_ft.add(R.id.select_inventory_fragment_holder, obFragment, "order_builder_fragment_tag");
		}
		return m_ft;
	}


	public void updateLeftFrag(){

		// Any fragment created here is not added to a transaction.
		if (obFragment == null) {
			obFragment = new OrderBuilderFragment();
		}
		obFragment.updateOrderBuilder();
	}

	@Override
	public void onResume() {
		super.onResume();  // Always call the superclass
	}

	@Override
	public void onStop(){
		super.onStop();
		// Close the printer
		if (printer != null) {
			printer.closePrinter();
		}
	}

	/**
	 * Replaces whatever the holder shows with the tagged inventory fragment, or a new one. Unlike
	 * buildScreen, it does not add to the back stack.
	 */
	public void swapDiscountForInventory() {
		FragmentTransaction m_ft = super.startFragmentTransaction();
		inventoryFragment = (InventoryFragment) getFragmentManager().findFragmentByTag(
				"inventory_fragment_tag");

		if (inventoryFragment == null) {
			inventoryFragment = new InventoryFragment();
		}
		m_ft.replace( R.id.select_inventory_fragment_holder, inventoryFragment, "inventory_fragment_tag");
		m_ft.commit();
	}

	/**
	 * Puts the order builder into the same holder and stores it in obFragment, so later
	 * updateOrderBuilder calls reach the visible instance.
	 */
	public void replaceRight(){

		FragmentTransaction m_ft = super.startFragmentTransaction( );
		obFragment = (OrderBuilderFragment) getFragmentManager().findFragmentByTag(
				"order_builder_fragment_tag");


		if (obFragment == null) {
			obFragment = new OrderBuilderFragment();
		}

		m_ft.replace(R.id.select_inventory_fragment_holder, obFragment, "order_builder_fragment_tag");
		m_ft.commit();
	}

	/**
	 * Same swap as swapDiscountForInventory, but the inventoryFragment field is left unchanged.
	 */
	public void replaceLeft(){
		{

			FragmentTransaction m_ft = super.startFragmentTransaction( );
			Fragment f_frag = getFragmentManager().findFragmentByTag("inventory_fragment_tag");
			if ( f_frag == null){
				f_frag = new InventoryFragment();

			}
			m_ft.replace(R.id.select_inventory_fragment_holder,f_frag , "inventory_fragment_tag");
			m_ft.commit();


		}
	}

	@Override
	public void addItemToOrderBuilder() {
		updateBannerPhone();
	}

	@Override
	public void passBackTotalDiscount(PercentOrAbsolute discount) {
		// The banner is updated before the discount is applied to the transaction.
		updateBannerDiscount(discount);
		Transaction.getTransaction().applyTotalDiscount(discount);
	}

	@Override
	public void passItemToBeEdited(OrderItem i) {
		// The item and the edit flag must be set before show, so the dialog opens in edit mode on
		// this item.
		editItemFragment.myEditItem = i;
		editItemFragment.isEditItem = true;
		editItemFragment.show(getFragmentManager( ), "edit_inventory_dialog_fragment" );
	}

	@Override
	public void passEditedItemToOrderBuilder(OrderItem i) {
		// Passes true and the selected index from myTransaction, while passNonInventoryItem passes
		// false and 0.
		addItemToTransact(i, true, myTransaction.iSelected);
		if (obFragment != null) {
			obFragment.updateOrderBuilder();
		}
		updateBannerPhone();
	}

	@Override
	public void passNonInventoryItem(OrderItem i) {
		addItemToTransact(i, false, 0);
		if (obFragment!=null){
			obFragment.updateOrderBuilder();
		}

		updateBannerPhone();
	}

	@Override
	public void discountButtonClicked( ) {
		if ( discountDialogFragment != null ) {
			discountDialogFragment.show( getFragmentManager( ), "discount_dialog_fragment_tag" );
		}
	}

	@Override
	public void nonInventoryButtonClicked( ) {
		getEditFragment();
	}

	public void getEditFragment( ) {
		if ( editItemFragment != null ) {
			// Clearing the item makes the dialog open empty for a new entry.
			editItemFragment.myEditItem = null;
		}
		editItemFragment.isEditItem = false;
		editItemFragment.show( getFragmentManager( ), "edit_inventory_dialog_fragment" );
	}

	@Override
	public void addCustomerInfoBtnClicked( ) {
		//Display the customer information Fragment
		CustInfoDialogFragment newCustInfo = new CustInfoDialogFragment();
		newCustInfo.show( getFragmentManager( ), "CustInfo_Fragment_Tag" );
	}

	@Override
	public void totalBtnClick( ) {
		// It needs at least one item and a total other than zero. A total of 0.00 falls through,
		// but a negative total such as -5.00 passes, because only compareTo != 0 is tested.
		if ((myXact.allSelectedItems.size() > 0) && (myXact.getTotal().compareTo(BigDecimal.ZERO) != 0)) {
			getPayDetail();
		} else if (printer != null && printer.isPrinterConnected()) {	//there's no valid transaction so enable - Cash drawer option
			showCashDrawerOption();
		} else {
			toastMsg("Transaction Amount must be greater than 0");
		}
	}

	public void showCashDrawerOption() {

		if (cashDrawerFragment != null) {
			cashDrawerFragment.show(getFragmentManager(), "Cash_Drawer_TAG");
		}
	}

	@Override
	public void addItemClicked() {
		getEditFragment();
	}

	@Override
	public void backButtonClicked() {
		replaceLeft();
	}

	@Override
	public void alertDialogDiscount() {
		// TYPE is static and shared, so it must be set before the dialog is shown; posBtnClicked
		// reads it to learn which question was confirmed.
		AlertDialogFragment.TYPE = AlertDialogFragment.DISCOUNT;
		super.getAlertDialogFragment();
	}

	@Override
	public void callForPayInfoLeftFragment() {
		replaceRight();
	}

	@Override
	public void clearAllButtonClicked() {
		AlertDialogFragment.TYPE = AlertDialogFragment.CLEAR_ITEMS;
		super.getAlertDialogFragment();
	}

	@Override
	public void continueButtonClicked() {
		totalBtnClick();
	}

	@Override
	public void cancelButtonClicked() {
		AlertDialogFragment.TYPE = AlertDialogFragment.CANCEL_TRANSACTION;
		super.getAlertDialogFragment();
	}

	@Override
	public void posBtnClicked(String btntext) {
		// Clearing goes through the order builder when one is held, otherwise the item list is
		// cleared directly; passing null resets the banner discount.
		if (AlertDialogFragment.getTYPE() == AlertDialogFragment.CLEAR_ITEMS){
			if (obFragment != null)
				obFragment.clearAll();
			else
				myTransaction.allSelectedItems.clear();
			updateBannerDiscount(null);

		} else if (AlertDialogFragment.getTYPE()==AlertDialogFragment.CANCEL_TRANSACTION){
			// Cancelling resets the transaction before going back to the home screen.
			myTransaction.reset();
			getHome();
		}
	}

	@Override
	public void negBtnClicked(String btntext) {

	}

	@Override
	public void nextButtonClickCustInfo() {

	}

	@Override
	public void removeCustInfoFragment() {

	}

	@Override
	public void addDiscountClicked(){
		// Reuses the discount button behaviour, which shows the discount dialog.
		InventoryActivity.this.discountButtonClicked();
	}

	@Override
	public void openCashDrawer() {
		// Does nothing when no printer was created.
		if (printer != null) {
			printer.openCashDrawer();
		}
	}
}

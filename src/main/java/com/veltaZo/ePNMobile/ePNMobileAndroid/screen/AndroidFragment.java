package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;

import java.math.BigDecimal;

/**
 * General class to provide additional API on top of Android Fragment to use in all other Fragments
 * Any overall functionality should be added in this base class and not each individual Fragment
 */
public class AndroidFragment extends Fragment {
	
	/******* menu ***********/
	public static final int MENU_ABOUT = 0;
	public static final int MENU_DIAG = 1;
	public static final int MENU_SETDIAG = 2;
	/**
	 *  end menu stuff
	 */
	

    int command;
    /**
     * Stays -99 until forceOrientation runs; onCreate always sets it to portrait through
     * getOrientation().
     */
    protected int myOrientation = -99;
    protected final char cLF = '\n';
    protected final char cCR = '\r';
    /**
     * The string in the middle turns this into string concatenation; adding the two chars directly
     * would produce an int.
     */
    protected final String sCRLF = cCR + "" + cLF;	// String now contains "\r\n"
    /**
     * Captured once, when the fragment is constructed; every method below works on this reference.
     */
    protected Transaction myTransaction = Transaction.getTransaction();
	protected Logger myLogger = Logger.getLogger();
	protected AndroidScreen myParent = null;
	protected AndroidScreen myMainScreen = null;
	protected Context myContext = null;		// the Activity object.
	
	/** Big Decimals **/
	public BigDecimal iDiscountAdditional;
	public BigDecimal iDiscountPercent;
	public char discountType;
	public boolean excludeItems;
	public static final String tag = "ANDROID_FRAGMENT";
	
	protected String myTitle = "AndroidScreen";
	protected boolean bInitted = false;
	/**
	 * Set only by needIncrementQty when it finds a match; incrementQty reads it without checking.
	 */
	private int iNeedQtyIndex;
	
	public int getiNeedQtyIndex() {
		return iNeedQtyIndex;
	}

	public void setiNeedQtyIndex(int iNeedQtyIndex) {
		this.iNeedQtyIndex = iNeedQtyIndex;
	}

	
	/**
	 * Sets the title, the parent and main screen, and the context of this fragment.
	 * Also stores the context globally as the current context
	 * @param theTitle The title of this screen
	 * @param parent The object to link to
	 * @param mainScreen The main Activity that this belongs in
	 * @param theContext the Activity Context
	 */
	public void setData(String theTitle, AndroidScreen parent, AndroidScreen mainScreen, Context theContext)
	{
		myLogger.logString("AndroidFragment: setData 001 (" + theTitle + ")");
		
		myParent = parent;
		myMainScreen = mainScreen;
		myTitle = theTitle;
		myContext = theContext;
		// Every setData call overwrites the global, so it holds the context from whichever
		// fragment called last.
		Globals.curContext = theContext;
	}
	
	
	
	/**
	 * Marks this fragment as initialized; does nothing if already initialized
	 */
	public void and_init()
	{
		// Repeated calls are harmless; only the first one flips the flag.
		if (bInitted)
		{
			return;
		}
		
		bInitted = true;
	} // end and_init()
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public void getOrientation()
	{
		forceOrientation(Configuration.ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// This runs before super.onCreate and needs the host activity. It hides the soft keyboard
		// and locks portrait; getOrientation only records the value, and setRequestedOrientation
		// applies it.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		getOrientation();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
	}
	
	protected void forceOrientation(int orientation)
	{
		myOrientation = orientation;
	}
	
	@Override
	public void onStart() {
		Globals.myActiveScreen = myTitle;
		super.onStart();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
	}
	
	/**
	 * Function to get the keypad wherever needed
	 * @param trans
	 * @param layout
	 * @param flag the flag that decides the keypad type: 0 = backspace type, 1 = add type, anything else leaves it unchanged
	 * @return
	 */
	public FragmentTransaction getKeypad(FragmentTransaction trans, int layout, int flag) {
		/** Get keypad if already created **/
		KeypadFragment kbfrag = (KeypadFragment) getFragmentManager().findFragmentByTag("Keypad_Fragment_Tag");
    	// Reuses the keypad by its tag, so one screen never gets two keypads.
    	if (kbfrag == null) {
    		kbfrag = new KeypadFragment();
    	}
		
		// Adds the keypad only if it is not attached yet. The transaction is returned uncommitted,
		// so the caller must commit it.
		if (!kbfrag.isAdded())
		{
			/** add keypadfragment **/
			trans.add(layout, kbfrag, "Keypad_Fragment_Tag");
		}
		if (flag == 0) {
			kbfrag.setType(KeypadFragment.KeyPadType.BACKSPACE_TYPE);
		}
		else if (flag == 1) {
			kbfrag.setType(KeypadFragment.KeyPadType.ADD_TYPE);
		}
		/** else nothing happens -> doesn't change keypad type **/
		
		return trans;
	}
	
	/** 
	 * Screen based logging function, pulls off title to know which screen is talking.
	 * Could expand as needed, 
	 * 
	 * @param msg to log to the diagnostic screen
	 *  
	 */
	public void logMsg(String msg)
	{
		myLogger.logString(myTitle + ": " + msg);
	}
	
	/*
	 * Grab tax from parameter settings 
	 */
	public void getTerminalTax() {
		// An absent or empty rate leaves Tax unchanged. A formatted rate that is not numeric makes
		// the BigDecimal constructor throw NumberFormatException.
		if(Globals.myMap.getValue("TaxRate") != null && Globals.myMap.getValue("TaxRate").length() > 0) {
			
			// To find the tax -> multiply the tax rate by the transaction amount, then divide by 100
			String scrubbedTaxRate = ePNStringUtils.formatPercentDisplay(Globals.myMap.getValue("TaxRate"));
			
			BigDecimal taxRate = new BigDecimal(scrubbedTaxRate);
			// Example: Amount 20.00 with rate 8.25 gives 165.0000, and dividing by 100 gives
			// 1.6500. Dividing by 100 always ends exactly, so no rounding mode is needed.
			myTransaction.Tax = myTransaction.Amount.multiply(taxRate)
					.divide(new BigDecimal(100));
		}
		
	}
	
	/** ------------------------- Alert Dialog ------------------------------------***/
	/*
	 * Get the AlertDialogFragment and show the dialog box
	 */
	public AlertDialogFragment getAlertDialogFragment() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
		
		/*
		 * If the alert dialog fragment exists from a previous show, remove it
		 */
		if(prev != null) {
			ft.remove(prev);
		}
		
		// The old dialog is removed in its own commit before show() adds the new one under the
		// same tag.
		ft.commit();
		
		/*
		 * Create creates the dialog, but show makes it visible (onResume())
		 */
		
		AlertDialogFragment myDialogFrag = new AlertDialogFragment();

		// show() commits its own transaction, so the returned dialog is added asynchronously.
		myDialogFrag.show(getFragmentManager(), AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
		
		return myDialogFrag;
	}
	
	/*
	 * Hide the keyboard when gone 
	 */
	public void hideIME(View v) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		IBinder binder = v.getWindowToken();
		// A view with no window token is not attached, so there is nothing to hide.
		if (binder != null)
			imm.hideSoftInputFromWindow(binder, 0); // Close virtual IME
	}
	
	/*
	 * Show toast
	 */
	public void toastMsg(String msg, int duration) {
		Toast myToast = Toast.makeText(getActivity().getApplicationContext(), msg, duration);
		myToast.setGravity(Gravity.CENTER, 0, 0);
		myToast.show();
	}
	
	/*
	 * toast if no duration is given
	 */
	public void toastMsg(String msg) {
		toastMsg(msg, Toast.LENGTH_SHORT);
	}
	
	/*
	 * Convert from device independent pixels to pixels
	 */
	protected float getDpAsPx (int dpSize)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, getResources().getDisplayMetrics());
	}
	
	protected int getDpAsIntPx (int dpSize)
	{
		// Truncates rather than rounds. At density 1.5, 15dp gives 22.5px, which becomes 22.
		return (int)(getDpAsPx (dpSize));
	}
	
	/***
	 * Call @ Activity for FragmentTransations happen
	 * 
	 * @return a starting point fro the current methods of starting ft
	 * Usage should be to just do: .add(..), and then .commit(); or whatever, these will now AutoMagically
	 * Have standardized in/out animations assigned
	 */
	public FragmentTransaction startFragmentTransaction()
	{
		// The caller adds its operations and commits; the fade animations apply to those
		// operations.
		return getFragmentManager().beginTransaction()
				.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
	}
	
    /**
     * For soft keyboard implementations etc...
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
    	{
    		logMsg("Keyboard Visible");
    	}
    	else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
    	{
    		logMsg("Keyboard Hidden");
    	}

    }
    
    /**
     * Check if the order builder is available
     */
    public boolean allowOrderBuilder()
    {
    	// Each call rewrites the order-builder globals. The plugin test is a substring match on
    	// the PlugIns value.
    	boolean bAllowed = false;
       	String plugins = Globals.myMap.getValue("PlugIns");
    	
    	if ((plugins != null) && (plugins.contains("InventoryMobile")))
    	{
    		myLogger.logString("InventoryMobile Plugin available");
    		bAllowed = true;
    	}
    	// Advanced inventory setting
    	String inventoryAdv = Globals.myMap.getValue("InventoryAdv");
    	if (inventoryAdv != null) {
    		// A non-numeric value throws NumberFormatException. Any nonzero value enables advanced
    		// inventory. An absent key keeps the previous global value.
    		int advInventory = Integer.parseInt(inventoryAdv);
    		if (advInventory == 0) {
    			Globals.bAdvancedInventory = false;
    		}
    		else {
    			Globals.bAdvancedInventory = true;
    		}
    	}
    	Globals.bOrderBuilderAllowed = bAllowed;
    	Globals.bOrderBuilderChecked = true;
    	return Globals.bOrderBuilderAllowed;
    }
    
    public boolean isInventoryAdvanced()
    {
    	// Called to refresh Globals.bAdvancedInventory from the map before it is returned.
    	allowOrderBuilder();
    	if (Globals.bOrderBuilderAllowed)
    		myLogger.logString("isInventoryAdvanced is TRUE");
    	else Log.i(tag, "isInventoryAdvanced is FALSE");
    	return Globals.bAdvancedInventory;
    }
    
    /**
     * Check if we have items to increment qty for based on an item
     */
    public boolean needIncrementQty(OrderItem origItem)
    {
    	boolean bNeedIncrement = false;
    	// Without the plugin this always returns false, so adding the same item appends a separate
    	// row.
    	if (!allowOrderBuilder()) return bNeedIncrement;		// quick catch-all that this is needed
    	for (int i = 0; i < myTransaction.allSelectedItems.size(); i++)
    	{
    		OrderItem currentItem = myTransaction.allSelectedItems.get(i);
    		// The first row matching both code and description wins, even if later rows match too.
    		if ((currentItem.myItem.sCode.equalsIgnoreCase(origItem.myItem.sCode)) &&	// match by code
    				(currentItem.sDescription.equalsIgnoreCase(origItem.sDescription)))	// and desc.
    		{
    			bNeedIncrement = true;
    			setiNeedQtyIndex(i);		// remember the index of the matching item
    			break;
    		}
    	}
    	
    	return bNeedIncrement;
    }
    
    /**
     * Increment qty. of the item at the index found by needIncrementQty
     */
    public void incrementQty()
    {
	// Relies on the index from the most recent successful needIncrementQty, so the list must not
	// change in between. Example: qty 2 becomes 3.
	OrderItem tempItem = myTransaction.allSelectedItems.get(iNeedQtyIndex);
	tempItem.setiQty(tempItem.getiQty().add(BigDecimal.ONE));
	myTransaction.allSelectedItems.set(iNeedQtyIndex, tempItem);
    }
    
    /**
     * Adds an item to the transaction's selected items.
     * When adding, an item already present (same code and description) has its qty incremented instead.
     * When editing, the item replaces the one at the given row.
     * @param AddEdit false = add, true = edit, so edit the existing item in the transaction allSelectedItems
     */
    public void addItemToTransact(OrderItem theItem, Boolean AddEdit, int rowID) {
    	// A null AddEdit throws NullPointerException when it is unboxed.
    	if(!AddEdit) {
    		if (needIncrementQty(theItem))
    		{
    			incrementQty();
    		}
    		else
    		{
    			myTransaction.allSelectedItems.add(theItem);
    		}
    	}
    	else {
    		myTransaction.allSelectedItems.set(rowID, theItem);
    	}    	
    }
    
    /**
     * Update Transaction variables (amount, tax and additional discount)
     */
    public void updateTransact(BigDecimal total, BigDecimal tax) {
    	myTransaction.Amount = total;
		myTransaction.Tax = tax;
		// Copies this fragment's iDiscountAdditional, which is null until something assigns it.
		myTransaction.AddlDiscount = iDiscountAdditional;
    }
}

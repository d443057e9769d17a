/*
 * Runs the payment-information screen: one activity hosts a banner plus either the manual-entry
 * (left) fragment or the pay-info (right) fragment, and both are placed in the same container. It
 * also opens dialogs for customer info, tax, discount, item edits and a list of saved
 * descriptions. The fragments and dialogs report back through the listener methods here, which
 * then swap fragments, change the shared transaction or refresh the banner. `onStart` first checks
 * stored settings and may send the user to install or config screens. Saved descriptions are kept
 * as one comma-joined string in SharedPreferences and loaded into a static adapter.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import MD5.MD5_2;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.listeners.EditManualItemListener;
import com.veltaZo.ePNMobile.base.listeners.OnCustInfoClickListener;
import com.veltaZo.ePNMobile.base.listeners.OnDescListClickListener;
import com.veltaZo.ePNMobile.base.listeners.OnKeypadListener;
import com.veltaZo.ePNMobile.base.listeners.OnPayInfoLeftFragmentClickListener;
import com.veltaZo.ePNMobile.base.listeners.OnPayInfoRightFragmentClickListener;
import com.veltaZo.ePNMobile.base.listeners.UpdateTaxListener;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.BatchXact;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.base.util.PercentOrAbsolute;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.adapters.DescriptionListAdapter;

import java.util.ArrayList;

/**
 * Implements the callbacks of its fragments and dialogs, so each UI piece reports back here and
 * this activity decides what to show next or what to change in the transaction.
 */
public class PayInfo extends AndroidScreen implements OnPayInfoLeftFragmentClickListener, 
													  OnPayInfoRightFragmentClickListener, 
														OnKeypadListener, OnCustInfoClickListener, OnDescListClickListener, 
														aDialogFragmentClickListener, EditManualItemListener, DiscountDialogFragment.DiscountDialogListener,
														UpdateTaxListener{
	/**
	 * Static so the static `getDescriptions` can reach preferences; it is only set in `onCreate`,
	 * so loading descriptions depends on `onCreate` having run.
	 */
	public static Context context;
	private PayInfoLeftFragment payInfoLeftFragment;
	private PayInfoRightFragment payInfoRightFragment;
	private static String log = "AudioJackReceiver";
	private DiscountDialogFragment discountFragment;
	public static ArrayList<BatchXact> _rXacts;
    /**
     * Static and lazily built by `showDescriptionList`; the add, delete and save paths call
     * methods on it directly, so they need the list to have been opened first.
     */
    public static DescriptionListAdapter descriptionListAdapter;
	/**
	 * Replaced in `onStart` with `Transaction.getTransaction()`, so later code sees the current
	 * shared transaction.
	 */
	private Transaction myXact = myTransaction;
	private EditManualItemDialogFragment editItemFragment;
	
    /**
     * Menu item ids that `onOptionsItemSelected` switches on.
     */
    public static final int MENU_UPDATE = 105;
    public static final int MENU_INFO = 104;
    public static final int MENU_CONFIG = 103;
    public static final int MENU_CLOSEBATCH = 102;
    public static final int ST_INTERVALS = 20;
    public static final int ST_INTERVAL = 1000;
    public static final int ST_PROGRESS = 99;
    public static final String PAYINFO_DESCRIPTIONLIST_FRAGMENT_TAG = "PayInfo_DescriptionList_Fragment_Tag";
    public static final String PAYINFO_ACTIVITYREPORTSTYPE_DIALOG_TAG = "PayInfo_ActivityReportsType_Dialog_Tag";
	
	@Override
	public void toastMsg(String aMessage) {
		toastMsg(aMessage, Toast.LENGTH_SHORT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		myLogger.logString("PayInfo: onCreate 001");
		// Assigned before `super.onCreate` so it is already set for any code that runs during the
		// superclass's setup.
		context = getApplicationContext(); 
		super.onCreate(savedInstanceState);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	public void onStart() {
		myXact = Transaction.getTransaction();
		// At most one of these branches runs. With no stored SecretKey, the transaction is reset,
		// the new-install flow starts and this screen finishes. With no PhoneType, it resets and
		// loads config. Otherwise inventory is loaded only when the order builder is allowed.
		if (Globals.myMap.getValue("SecretKey") == null) {
			myLogger.logString("PayInfo: Loading NewInstall");
			myXact.reset();
			getNewInstall();
			finish();
		}
		else if (Globals.myMap.getValue("PhoneType") == null) {
			myLogger.logString("PayInfo: Loading Config");
			myXact.reset();
			getConfig();
		}
		else if (allowOrderBuilder()) {
			getInventory();
        }
		// A completed transaction is cleared once, so returning to this screen starts a fresh
		// sale.
		if (myXact.bComplete) {
			myXact.bComplete = false;
			myXact.reset();			
		}
		super.onStart();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Only OK results carrying an `item` extra change anything; that string becomes the
	  // transaction description.
	  if(resultCode == RESULT_OK) {
		  if(data.getExtras().containsKey("item") == true) {
			  String item = data.getExtras().getString("item");
			  Log.i("PayInfo", "OnActivityResult: " + item);   	
			  myXact.Description = item;
		  }
	  }
	}
   
    /**
     * Adds the banner, then exactly one of the left or right fragments. A set `bgetPayInfoLeft`
     * flag selects the left fragment once and is then cleared, so the next build shows the right
     * fragment.
     */
    @Override
    public void buildScreen() {
		setContentView(R.layout.payinfo);
		
		editItemFragment = new EditManualItemDialogFragment();
	    discountFragment = new DiscountDialogFragment();
        
	      FragmentManager fragmentManager = getFragmentManager();
	      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	          
	      getBannerPhone(fragmentTransaction, R.id.payinfo_banner_holder);

	      if(Globals.bgetPayInfoLeft == true) {
	    	  fragmentTransaction = getLeftFragPhone(fragmentTransaction);
	    	  Globals.bgetPayInfoLeft = false;

	      }
	      else {
	    	  fragmentTransaction = getRightFrag(fragmentTransaction);
		      
	      }
	      // Banner and fragment are committed together as one back-stack entry.
	      fragmentTransaction.addToBackStack(null).commit();
    }
    
    /**
     * Reuses the fragment found by tag and only adds a new one when none exists, so repeated
     * builds do not stack duplicates; the caller commits the transaction.
     */
    public FragmentTransaction getRightFrag(FragmentTransaction fragmentTransaction) {
	      FragmentManager fragmentManager = getFragmentManager();
	      payInfoRightFragment = (PayInfoRightFragment)fragmentManager.findFragmentByTag("PayInfo_Right_Fragment_Tag");
	      
	      if (payInfoRightFragment == null) {
	          payInfoRightFragment = new PayInfoRightFragment();
	          fragmentTransaction.add(R.id.payinfo_fragment_right_holder, payInfoRightFragment, "PayInfo_Right_Fragment_Tag");
	          fragmentTransaction.addToBackStack(null);
	      } 
	      return fragmentTransaction;
    }
    
    /**
     * The left fragment also goes into the right holder container, so only one of the two
     * fragments fills that container at a time.
     */
    public FragmentTransaction getLeftFragPhone(FragmentTransaction fragmentTransaction) {
    	FragmentManager fragmentManager = getFragmentManager();
	     payInfoLeftFragment = (PayInfoLeftFragment)fragmentManager.findFragmentByTag("PayInfo_Left_Fragment_Tag");

	     if (payInfoLeftFragment == null) {
	    	 payInfoLeftFragment = new PayInfoLeftFragment();
	         fragmentTransaction.add(R.id.payinfo_fragment_right_holder, payInfoLeftFragment, "PayInfo_Left_Fragment_Tag");
	         fragmentTransaction.addToBackStack(null);
	     }
	     
	     return fragmentTransaction;
    }
    
	/**
	 * Uses `replace` rather than `add`, so whatever occupies the container (for example the left
	 * fragment) is swapped out. The back-stack entry lets Back return to the previous fragment.
	 */
	public void swapDiscountForPayInfoRight() {
	    FragmentManager fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    
		Fragment rightFragment = fragmentManager.findFragmentByTag("PayInfo_Right_Fragment_Tag");
		
	    if (rightFragment == null) {
	    	rightFragment = new PayInfoRightFragment();
	    }

	    fragmentTransaction.replace(R.id.payinfo_fragment_right_holder, rightFragment, "PayInfo_Right_Fragment_Tag");
	    fragmentTransaction.addToBackStack(null);
	    fragmentTransaction.commit();
	  }
	
	@Override
	public void getPayInfoRight() {
		swapDiscountForPayInfoRight();
	}
	
	/**
	 * Mirror of `swapDiscountForPayInfoRight`: it puts the left fragment into the shared
	 * container, reusing the tagged instance when one exists.
	 */
	public void replaceRight() {
	    FragmentManager fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    
		Fragment manualFragment = fragmentManager.findFragmentByTag("PayInfo_Left_Fragment_Tag");
		
	    if (manualFragment == null) {
	    	manualFragment = new PayInfoLeftFragment();
	    }

	    fragmentTransaction.replace(R.id.payinfo_fragment_right_holder, manualFragment, "PayInfo_Left_Fragment_Tag");
	    fragmentTransaction.addToBackStack(null);
	    fragmentTransaction.commit();
	}
	
	@Override
	public void addInfoButtonClicked() {
		CustInfoDialogFragment custInfoFragment = new CustInfoDialogFragment();
       		custInfoFragment.show(getFragmentManager(), "CustInfo_Fragment_Tag");		
	}
	
	@Override
	public void totalnsButtonClicked() {
        // Opens the payment detail only when at least one item is selected; a null or empty list
        // just shows a toast.
        if ((myTransaction.allSelectedItems != null) && (!myTransaction.allSelectedItems.isEmpty())) {
		   getPayDetail();
        }
		else {
			toastMsg("Transaction Empty");
		}
	}
	
	/**
	 * Falls back to a new instance when none is held, then asks it to refresh its manual-entry
	 * view.
	 */
	public void updateLeftFrag() {
		if(payInfoLeftFragment == null) {
			payInfoLeftFragment = new PayInfoLeftFragment();
		}
		payInfoLeftFragment.updateManualEntry();

	}

	@Override
	public void newItemAdded() {
		updateBannerPhone();
	}
	
	/**
	 * Keypad presses are forwarded to the right fragment when it is present and ignored otherwise.
	 */
	@Override
	public void keypadClicked(View keypadButtonClicked) {
	    FragmentManager fragmentManager = getFragmentManager();
		PayInfoRightFragment rightFragment = (PayInfoRightFragment)fragmentManager.findFragmentByTag("PayInfo_Right_Fragment_Tag");
		if(rightFragment != null) {
			rightFragment.doKeypad(keypadButtonClicked);
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		// The base screen gets the first chance to handle the item.
		if (super.onOptionsItemSelected(aItem))
			return(true);
		
		// Only MENU_CONFIG opens another screen. The other known ids are consumed by returning
		// true, and unknown ids return false.
		switch (aItem.getItemId()) {
		
		case MENU_UPDATE:
			return(true);

		case MENU_INFO:
			return(true);

		case MENU_CONFIG:
			myLogger.logString("PayInfo: Loading MNU_Config");
			Intent config = new Intent(this, Config.class);
			startActivity(config);
			return(true);
			
		case MENU_CLOSEBATCH:
			return(true);
		}
		
		return(false);
	}
	
	@Override
	public void onPause() {
		// Clears the inventory-origin flag whenever this screen pauses.
		myTransaction.fromInventory = false;
		Log.i(log, "Pay Info onPause()");
		super.onPause(); 
	}
	
	@Override
	public void onResume() {
		super.onResume(); 
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume(); 
	}

	@Override
	public void onStop() {
		Log.i(log, "Pay Info onStop()");
		myLogger.logString("PayInfo: Active Screen - " + Globals.myActiveScreen);
		super.onStop(); 
	}

	@Override
	public void onRestart() {
		myLogger.logString("PayInfo: onRestart");
		Log.i(log, "Pay Info onRestart()");
		super.onRestart(); 
	}

	@Override
	public void onDestroy() {
		myLogger.logString("PayInfo: OnDestroy");
		super.onDestroy(); 
	}

	@Override
	public void showDescriptionList() {
		   // The adapter is built from saved preferences only on first use and is then reused.
		   if (descriptionListAdapter == null) {
			   ArrayList<String> descriptions = getDescriptions();
			   descriptionListAdapter = new DescriptionListAdapter(this, descriptions);
		   }
		  
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

	    	Fragment dFragment = getFragmentManager().findFragmentByTag("Desclist_Fragment_Tag");
	    	
	    	// Shows the description list only when no dialog with that tag exists, so repeated
	    	// taps do not open a second one.
	    	if (dFragment == null) {  // if we don't have it created, do so.
	       		 dFragment = new DescListFragment();
	       		((DialogFragment) dFragment).show(getFragmentManager(), "Desclist_Fragment_Tag");
	       		fragmentTransaction.addToBackStack(null).commit(); 
	    	}	
		
		
	}
	
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
    }
	
    /**
     * Splits the saved string on commas. For example, "Lunch,Dinner," gives [Lunch, Dinner],
     * because `String.split` drops trailing empty entries. An empty or blank value gives an empty
     * list, and spaces after a comma stay part of the next entry.
     */
    private static ArrayList<String> getDescriptions(){
        // Restore preferences

         SharedPreferences settings = getSharedPreferences(context); 
         String descriptions = settings.getString(Globals.appContext.getString(R.string.Descriptions), "").trim();
        
         ArrayList<String> descList = new ArrayList<String>();
         if (descriptions.length() > 0) {
            String descs[] = descriptions.trim().split(",");
            for (String d : descs) {
           		descList.add(d);
            }
         }
        
        return descList;
    }
	
    public static ArrayList<String> getDescriptionList() {
    	return (getDescriptions());
    }
    
    /**
     * The preferences file name and the key inside it come from the same string resource.
     */
    public static SharedPreferences getSharedPreferences(Context ctxt) {
        return ctxt.getSharedPreferences(Globals.appContext.getString(R.string.Descriptions), Context.MODE_PRIVATE);
    }
    
    /**
     * Joins every adapter item with a trailing comma, so items A and B are stored as "A,B,", which
     * `getDescriptions` reads back as [A, B]. It opens the same preferences file that the static
     * reader uses, and writes only when the adapter holds at least one item.
     */
    private void saveDescriptions() {
    	 
    	Log.i("SAVE DESCRIPT" , String.valueOf(descriptionListAdapter.getCount()));
      SharedPreferences settings = getSharedPreferences(res.getString(R.string.Descriptions), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      
      if ((descriptionListAdapter != null) && (!descriptionListAdapter.isEmpty())) {
        final String DELIM = ",";
        int iDescs = descriptionListAdapter.getCount();
        StringBuilder sb = new StringBuilder(iDescs);
       
        for (int i=0; i<descriptionListAdapter.getCount();i++) {
           sb.append(descriptionListAdapter.getItem(i));
           // Appends the comma separator after each item, including the last one.
           sb.append(DELIM.charAt(0));
           Log.i("SAVE DESCRIPT", String.valueOf(i));
        } 
        editor.putString(res.getString(R.string.Descriptions), sb.toString());
        // `commit` writes synchronously, so the list is on disk before the caller continues.
        editor.commit();
      }
    }

	@Override
	public void updateTax(String tax, boolean taxPercEntered) {
		// Tax is passed on only if the right fragment has been created or looked up by this
		// activity.
		if(payInfoRightFragment != null) {
			payInfoRightFragment.updateTax(tax, taxPercEntered);
		}
		
	}
	@Override
	public void reset() {
		// Resets the transaction and refreshes the banner. When the left fragment exists, it also
		// empties the selected items and tells the shared product list adapter, so the visible
		// list matches the cleared transaction.
		myTransaction.reset(true);
		updateBannerPhone();
		PayInfoLeftFragment payInfoLeftFragment = (PayInfoLeftFragment)this.getFragmentManager().findFragmentByTag("PayInfo_Left_Fragment_Tag");
		if(payInfoLeftFragment != null) {
			myTransaction.allSelectedItems.clear();
			PayInfoLeftFragment.productListAdapter.notifyDataSetChanged();

		}
		
	}

	@Override
	public void addTaxPerc() {
		TaxPercFragment taxPercFragment = new TaxPercFragment();
			taxPercFragment.show(getFragmentManager(), "TaxPerc_Fragment_Tag");

	}
	
	@Override
	public void addButtonClickDescList() {
		// The static TYPE is set before the dialog opens, because `posBtnClicked` reads it to
		// decide what the positive button does.
		AlertDialogFragment.TYPE = AlertDialogFragment.ADD_DESCRIPTION;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

    	// Removing any earlier alert dialog in the same transaction keeps a single instance on
    	// screen.
    	Fragment prev = fm.findFragmentByTag(AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Create and show the dialog.
 	   	DialogFragment customOkCancelDialog = new AlertDialogFragment();
 	   	customOkCancelDialog.show(ft, AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
	}

	@Override
	public void negBtnClicked(String descEntryText) {
		
	}



	@Override
	public void descriptionSelected(String descriptionSelection) {
		
	    FragmentManager fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Closes the description list dialog, then writes the choice into the description field
		// with the cursor placed at its end.
		Fragment dFragment = getFragmentManager().findFragmentByTag("Desclist_Fragment_Tag");
		
    	if (dFragment != null) {
    		
    			 fragmentTransaction.remove(dFragment);
    	    	 fragmentTransaction.commit();
    	}	
    	    	
	    EditText et = (EditText) findViewById(R.id.payinfo_description_value_edittext);
	    et.setText(descriptionSelection);	 
	    et.setSelection(descriptionSelection.length());
    	
	}
	
	@Override
	public void deleteDescription(String descToDelete) {
		// Removes the entry from the shared adapter and persists the remaining list.
		descriptionListAdapter.remove(descToDelete);
		descriptionListAdapter.notifyDataSetChanged();
		saveDescriptions();
	}

	@Override
	public void nextButtonClickCustInfo() {
		
	}

	@Override
	public void removeCustInfoFragment() {
		
	}

	@Override
	public void posBtnClicked(String descEntryText) {		
	    
	    // Dispatches on the TYPE set just before the dialog was shown. ADD_DESCRIPTION adds and
	    // saves the text, then reopens the list if it is not showing. CANCEL_TRANSACTION resets
	    // the transaction and returns to pay info. Any other type, such as DISCOUNT, does nothing
	    // here.
	    switch (AlertDialogFragment.getTYPE()) {
		    case AlertDialogFragment.ADD_DESCRIPTION:
		    	FragmentManager fragmentManager = getFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    	
		    	Fragment dFragment = getFragmentManager().findFragmentByTag("Desclist_Fragment_Tag");
		    	
		    	descriptionListAdapter.add(descEntryText);
		    	descriptionListAdapter.notifyDataSetChanged();
		    	
		    	saveDescriptions();		

		    	if (dFragment == null) {  // if we don't have it created, do so.
		       		 dFragment = new DescListFragment();
		       		((DialogFragment) dFragment).show(getFragmentManager(), "Desclist_Fragment_Tag");
		    	}	
		    	break;

	    	case AlertDialogFragment.CANCEL_TRANSACTION:
				myTransaction.reset();
				getPayInfo();
		    	break;

		    default:
		    	
		    	break;
	    }
	
	}

	@Override
	public void passItemToBeEdited(OrderItem myEditItem) {
		// The dialog instance was created in `buildScreen`; the item and edit mode are set before
		// showing so the dialog opens with that item.
		editItemFragment.myEditItem = myEditItem;
		editItemFragment.isEditItem = true;
		editItemFragment.show(getFragmentManager(), "edit_manaulentry_fragment");
	}

	@Override
	public void passEditedItemToOrderBuilder(OrderItem myEditItem) {		
		// Passes true with the current selection index, whereas `passNonInventoryItem` passes
		// false and 0.
		addItemToTransact(myEditItem, true, myTransaction.iSelected);
		
		// When no left fragment is held, it is looked up by tag. A new one is created, added to
		// the shared container and committed only if none exists, so the refresh below has an
		// instance to work on.
		if (payInfoLeftFragment == null) {
		      FragmentManager fm = getFragmentManager();
		      FragmentTransaction ft = fm.beginTransaction();
		      payInfoLeftFragment = (PayInfoLeftFragment)fm.findFragmentByTag("PayInfo_Left_Fragment_Tag");
		      
		      if (payInfoLeftFragment == null) {
		    	  payInfoLeftFragment = new PayInfoLeftFragment();
		    	  payInfoLeftFragment.updateManualEntry();
		          ft.add(R.id.payinfo_fragment_right_holder, payInfoLeftFragment, "PayInfo_Left_Fragment_Tag");
		          ft.addToBackStack(null);
		          ft.commit();
		      } 	      
		}
	      
		updateBannerPhone();
		payInfoLeftFragment.updateManualEntry();

		
	}

	@Override
	public void passNonInventoryItem(OrderItem myManualEntryItem) {
		// A manual (non-inventory) item is added, then the left fragment is refreshed only if it
		// can be found, and the banner totals are updated.
		addItemToTransact(myManualEntryItem, false, 0);
		if (payInfoLeftFragment == null) {
			payInfoLeftFragment = (PayInfoLeftFragment)getFragmentManager().findFragmentByTag("PayInfo_Left_Fragment_Tag");
		}
		if (payInfoLeftFragment != null) {
			payInfoLeftFragment.updateManualEntry();
		}
		updateBannerPhone();
	}

	@Override
	public void addDiscountClicked() {
		// The discount dialog is created in `buildScreen`; before that, this call does nothing.
		if(discountFragment != null) {
			discountFragment.show(getFragmentManager(), "discount_dialog_fragment_tag");
		}
		
	}

	@Override
	public void alertDialogDiscount() {
		// Marks the alert as a discount prompt before the shared alert dialog is shown.
		AlertDialogFragment.TYPE = AlertDialogFragment.DISCOUNT;
	    this.getAlertDialogFragment();
		
		
	}

	@Override
	public void callForPayInfoLeftFragment() {
		replaceRight();
	}

	@Override
	public void passBackTotalDiscount(PercentOrAbsolute totalDiscount) {
		updateBannerDiscount(totalDiscount);		
	}


	/**
	 * Background query for the current batch. It posts the phone number and a list name to the
	 * query URL, plus a Verification value. That value is the MD5 hex digest of the secret key,
	 * account, phone number and a fixed suffix, joined with commas. The response text is passed to
	 * `onPostExecute`.
	 */
	public class CurrentBatchPreLoadTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			String rtnString = "";
			String lURL = Globals.appContext.getString(R.string.url_query);
			ePNHttpPost httpPost = new ePNHttpPost(lURL);
			httpPost.addParam("Num", Globals.myMap.getValue("PhoneNumber"));		
			httpPost.addParam("List", "CurrentBatchClean");		
			
			String theSecretKey = Globals.myMap.getValue("SecretKey");
			String theePNAccount = Globals.myMap.getValue("ePNAccount");
			String thePhoneNumber = Globals.myMap.getValue("PhoneNumber");
			
			// The digest covers this exact field order and these separators; changing either one
			// changes the Verification value that is sent.
			String bytes = new String(theSecretKey + "," + theePNAccount + "," + thePhoneNumber + "," + "List,CurrentBatch");
			
			MD5_2 raw = new MD5_2();
			raw.update(bytes.getBytes());
			String md5sum  = raw.getHexString();		
			httpPost.addParam("Verification", md5sum);
			
			myLogger.logString("Try Query Terminal Settings: 003");
			// Runs on the AsyncTask worker thread, so the network call stays off the UI thread.
			rtnString = httpPost.post();
			
			myLogger.logString("Try Query Terminal Settings: 004");
			return rtnString;
		}

		@Override
		protected void onPostExecute(String response) {
			   
		}
			
	}


}

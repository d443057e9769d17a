package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;

/**
 * This is the main banner fragment that holds all the main information
 * for all main activities
 *
 */
public class BannerFragmentPhone extends AndroidFragment implements View.OnClickListener {
	/**
	 * CardReaderUpdateActivity looks the banner up by this tag to avoid adding a second one.
	 */
	public static final String BANNER_FRAGMENT_PHONE_TAG = "Banner_Fragment_Phone_Tag";
	private TextView bannerMainText, bannerIncludeText, bannerTax, bannerQty, leftDemoView, rightDemoView;
	private View bannerBorder;
	private LinearLayout bannerBottom;
    private RelativeLayout btnItemList;
    private Button btnAddDiscount;
    private ImageButton ibMenu;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the callback interface; otherwise attaching fails
			// with a clearer message.
			bannerPhoneClickListener = (OnBannerPhoneClickListener) activity;
		} catch (ClassCastException cast) {
			throw new ClassCastException(activity.toString() + " must implement OnBannerPhoneClickListener");
		}
	}
	
	@Override
	public void onStart() {
		// Needs the views from onCreateView. Runs again in onResume, so a fresh show refreshes the
		// banner twice.
		updateBannerStates();
		super.onStart();
	}
	
	@Override
	public void onResume() {
		updateBannerStates();
		super.onResume();
	}

	/*
	 * Interface used to communicate with the hosting activity
	 */
	public interface OnBannerPhoneClickListener {
		public void menuClickedPhone();
		public void callForPayInfoLeftFragment();
        public void addDiscountClicked();
	}

	OnBannerPhoneClickListener bannerPhoneClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.banner_phone, container, false);
		getWidgets(view);
		getListeners();

		return view;
	}

	/*
	 * Get widgets for banner
	 */
	public void getWidgets(View view) {
		bannerBottom = (LinearLayout) view.findViewById(R.id.banner_bottom);
		bannerMainText = (TextView) view.findViewById(R.id.banner_merchantname_textview);
		bannerIncludeText = (TextView) view.findViewById(R.id.banner_include_textview);
		bannerTax = (TextView) view.findViewById(R.id.banner_tax_value);
		bannerQty = (TextView) view.findViewById(R.id.banner_items_qty_value);
		bannerBorder = view.findViewById(R.id.banner_border);
		ibMenu = (ImageButton) view.findViewById(R.id.banner_menu_imagebutton);
		btnAddDiscount = (Button) view.findViewById(R.id.banner_discount_btn);
        btnItemList = (RelativeLayout) view.findViewById(R.id.banner_items_holder);
        leftDemoView = (TextView) view.findViewById(R.id.banner_left_demo_view);
        rightDemoView = (TextView) view.findViewById(R.id.banner_right_banner_view);
        // The demo labels stay visible unless TestDrive is absent or equals "false", ignoring
        // case.
        String testDriveValue = Globals.myMap.getValue("TestDrive");
        if (testDriveValue == null || testDriveValue.equalsIgnoreCase("false")) {
        	leftDemoView.setVisibility(View.GONE);
        	rightDemoView.setVisibility(View.GONE);
        }
	}
	
	/*
	 * Get listeners
	 */
	public void getListeners() {
		ibMenu.setOnClickListener(this);
		btnAddDiscount.setOnClickListener(this);
        btnItemList.setOnClickListener(this);
	}

	/*
	 * Handler for all listeners on this fragment
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.banner_menu_imagebutton:
			bannerPhoneClickListener.menuClickedPhone();
			break;
		case R.id.banner_items_holder:
			if(enabledItemListByActivity()) {
				// Sets the static flag before the callback so that PayInfoLeftFragment can read
				// it.
				isPayInfo();
				bannerPhoneClickListener.callForPayInfoLeftFragment();
			}
			break;
		case R.id.banner_discount_btn:
			bannerPhoneClickListener.addDiscountClicked();
			break;
		}
	}
	
	/*
	 * Check if coming from PayInfo
	 */
	public void isPayInfo() {
		// Matches substrings of the activity's toString(), which by default starts with its class
		// name. Any class whose name contains these words matches.
		String className = getActivity().toString();
		if(className.contains("PayInfo") || className.contains("InventoryActivity")) {
			PayInfoLeftFragment.isFromPayInfo = true;
		} else {
			PayInfoLeftFragment.isFromPayInfo = false;
		}
	}

	/*
	 * Check states of banner widgets
	 */
	public void updateBannerStates() {
		String className = getActivity().toString();

		checkHalf(className);
		checkMenu(className);
	}

	/*
	 * Check half-banner state
	 */
	public void checkHalf(String className) {
		if(hiddenHalf(className) == true) {
			hideBottom();
		} else {
			showBottom();
		}
	}

	/*
	 * Check menu state
	 */
	public void checkMenu(String className) {
		if(hiddenMenu(className) == true) {
			deactivateMenu();
		} else {
			activateMenu();
		}
	}

	/*
	 * Not clickable, menu button
	 */
	public void deactivateMenu() {
		ibMenu.setVisibility(View.GONE);
	}

	/*
	 * Clickable, menu button
	 */
	public void activateMenu() {
		ibMenu.setVisibility(View.VISIBLE);
	}

	/*
	 * Check certain activities where bottom half shouldn't be shown
	 */
	public boolean hiddenHalf(String className) {
		// This list differs from hiddenMenu's list, so a screen can show the menu with only half
		// the banner.
		if(className.contains("NewInstall") || className.contains("InfoRequest") || className.contains("Login")
				|| className.contains("PhoneList") || className.contains("Settings") || className.contains("TestDrive")
				|| className.contains("Config") || className.contains("ActivityReports") || className.contains("SelectPrinter") 
				|| className.contains("InventoryManagement") || className.contains("PrinterPreferences") || className.contains("CardReaderUpdateActivity")) {
			Log.i("ACTIVITY", "returning true");
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Checks activities where menu should be disabled
	 */
	public boolean hiddenMenu(String className) {
		if(className.contains("NewInstall") || className.contains("InfoRequest") || className.contains("Login")
				|| className.contains("PhoneList") || className.contains("Settings") || className.contains("TestDrive")
				|| className.contains("TaxPercFragment") || className.contains("CardReaderUpdateActivity")) {
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * Double check what activity it's coming from to see if we should be able to click on the items (will result in calling PayInfoLeftFragment.java)
	 */
	public boolean enabledItemListByActivity() {
		String className = getActivity().toString();
		
		if(className.contains("PayInfo") || className.contains("PayDetail") || className.contains("InventoryActivity")) {
			// Items are not clickable while the discount dialog fragment is present.
			if(getFragmentManager().findFragmentByTag("discount_dialog_fragment_tag") == null) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/*
	 * Used to hide the bottom banner
	 */
	public void hideBottom() {
		if(bannerBottom.getVisibility() == View.VISIBLE) {
			bannerBottom.setVisibility(View.GONE);
		}
		changeMainText();
	}

	/*
	 * Used to show the bottom banner
	 */
	public void showBottom() {
		if(bannerBottom.getVisibility() == View.GONE) {
			bannerBottom.setVisibility(View.VISIBLE);
		}
		changeMainText();
	}

	/*
	 * Changes the text according to activities. When the half banner is hidden,
	 * the app name is shown instead of the amounts
	 */
	public void changeMainText() {
		// Reads the visibility that hideBottom or showBottom has just set.
		if(bannerBottom.getVisibility() == View.GONE) {
			bannerMainText.setText(getActivity().getResources().getString(R.string.epnmobile));
			bannerIncludeText.setVisibility(View.GONE);
			bannerBorder.setVisibility(View.GONE);
		} else {
			updateAmounts();
			bannerIncludeText.setVisibility(View.VISIBLE);
			bannerBorder.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Update the total amount, tax value, and qty of cart
	 */
	public void updateAmounts() {
		BigDecimal subTotal;

		/** General totals **/
		Transaction.getTransaction().recalc();
		subTotal = myTransaction.getTotal();
		bannerMainText.setText(MoneyUtils.bDtoString(subTotal));
		bannerTax.setText(MoneyUtils.bDtoString(myTransaction.Tax));
		
		/** Update the qty **/
		BigDecimal totQty = BigDecimal.ZERO;
		
		// Example: quantities 2 and 1.5 add up to 3.5, which is shown as "3.5".
		for (int i = 0; i < myTransaction.allSelectedItems.size(); i++)
		{
			OrderItem temp = myTransaction.allSelectedItems.get(i);
			totQty = totQty.add(temp.getiQty());
		}
		
		bannerQty.setText(String.valueOf(totQty));
		/* Update the discount display: 'P' = percentage (only with items in the cart), 'A' = absolute */
		if (myTransaction.percentOrAbsolute != null)
			discountType = myTransaction.percentOrAbsolute.ucType;
		
		if (myTransaction.allSelectedItems.size() > 0 && discountType == 'P')
		{
			btnAddDiscount.setText(MoneyUtils.bDtoString(myTransaction.AddlDiscount));
		}
		else if (discountType == 'A')
		{
			btnAddDiscount.setText(MoneyUtils.bDtoString(myTransaction.AddlDiscount));
		}
		
	}
	
	/*
	 * Updates banner labels 
	 */
	public void updateManualEntry() {
		updateAmounts();
	}
	
	/*
	 * Update labels (Subtotal, tax, qty)
	 */
	public void updateBannerLabels() {
		// Unlike updateAmounts, this does not recalc, so it shows the totals as they stand.
		BigDecimal totAmount = myTransaction.getTotal();
		BigDecimal totTax = myTransaction.Tax;		
		bannerMainText.setText(MoneyUtils.bDtoString(totAmount));
		bannerTax.setText(MoneyUtils.bDtoString(totTax));
		
		BigDecimal totQty = BigDecimal.ZERO;
		
		/** Update qty **/
		for (int i = 0; i < myTransaction.allSelectedItems.size(); i++) {
			OrderItem temp = myTransaction.allSelectedItems.get(i);
			totQty = totQty.add(temp.getiQty());
		}
		bannerQty.setText(String.valueOf(totQty));
	}
	
	/*
	 * Add discount button in banner
	 */
	public Button getAddDiscountButton() {
		return btnAddDiscount;
	}

}

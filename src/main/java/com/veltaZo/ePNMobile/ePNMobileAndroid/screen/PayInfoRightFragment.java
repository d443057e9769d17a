/*
 * Collects one non-inventory sale line from a numeric keypad and an optional description, and
 * turns it into an OrderItem. The amount display and the tax-percent button share one text
 * watcher, so any change to either recomputes the tax amount as amount × percent ÷ 100, unless a
 * manual tax amount has switched that off. The keypad fragment sends every key press to doKeypad,
 * which either appends a digit to the focused field or, on the add and done keys, builds the item
 * and then clears the fields. The hosting activity must implement
 * OnPayInfoRightFragmentClickListener; it receives tax-edit, description-list, item-added and
 * total requests.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.OnPayInfoRightFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.NumberUtils;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;

public class PayInfoRightFragment extends AndroidFragment implements
		View.OnClickListener, android.view.View.OnFocusChangeListener {

	public static final String PAYINFO_RIGHT_FRAGMENT_TAG = "PayInfo_Right_Fragment_Tag";
	public static final String PAYINFO_KEYPAD_FRAGMENT_TAG = "PayInfo_Keypad_Fragment_Tag";
	private KeypadFragment payinfo_keypad_fragment;

	/**
	 * Static, so the value is shared by every instance. It is written by getTerminalTaxRate and
	 * updateTax(…, true), but updateTaxSub and addNewItem read the rate back from the button
	 * label, not from this field.
	 */
	public static BigDecimal taxRate;
	private static final int MAX_PERCENT = 5;

	private OnPayInfoRightFragmentClickListener payInfoRightFragmentClickListener;

	private TextView payinfo_amount_value_textview;
	private EditText payinfo_description_value_edittext;
	private TextView payinfo_tax_value_textview;

	private ImageButton payinfo_amountbackspace_imagebutton;
	private ImageButton payinfo_edit_tax_imagebutton;
	private ImageButton payinfo_showdesclist_imagebutton;
	private Button payinfo_tax_percent_button;

	/**
	 * Set by updateTax(…, false) and cleared by clearFields or updateTax(…, true). While set,
	 * automatic tax recalculation stays off.
	 */
	private boolean useManualTax = false;
	/**
	 * One watcher serves both the amount display and the percent button, so a change to either one
	 * recomputes the tax.
	 */
	private LocalTextWatcher textWatcher = new LocalTextWatcher();

	private class LocalTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!useManualTax)
				updateTaxSub();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast fails at attach time if the activity lacks the listener, so the click
			// handlers below never see a null listener.
			payInfoRightFragmentClickListener = (OnPayInfoRightFragmentClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString()
							+ " must implement OnPayInfoRightFragmentClickListener");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.payinfo_fragment_right,
				container, false);

		payinfo_amount_value_textview = (TextView) rootView.findViewById(R.id.payinfo_amount_value_textview);
		payinfo_amount_value_textview.addTextChangedListener(textWatcher);

		payinfo_tax_percent_button = (Button) rootView.findViewById(R.id.payinfo_tax_percent_button);
		payinfo_tax_percent_button.setClickable(false);
		// The percent button only displays the rate. It is not clickable, and its label changes
		// reach the watcher, so setting a new rate recomputes the tax.
		payinfo_tax_percent_button.addTextChangedListener(textWatcher);

		payinfo_tax_value_textview = (TextView) rootView.findViewById(R.id.payinfo_tax_value_textview);

		payinfo_description_value_edittext = (EditText) rootView.findViewById(R.id.payinfo_description_value_edittext);

		payinfo_amountbackspace_imagebutton = (ImageButton) rootView.findViewById(R.id.payinfo_amountbackspace_imagebutton);
		payinfo_amountbackspace_imagebutton.setOnClickListener(this);

		payinfo_edit_tax_imagebutton = (ImageButton) rootView.findViewById(R.id.payinfo_edit_tax_imagebutton);
		payinfo_edit_tax_imagebutton.setOnClickListener(this);

		payinfo_showdesclist_imagebutton = (ImageButton) rootView.findViewById(R.id.payinfo_showdesclist_imagebutton);
		payinfo_showdesclist_imagebutton.setOnClickListener(this);

		// Touching the panel hides the soft keyboard
		LinearLayout payinfo_right = (LinearLayout) rootView.findViewById(R.id.payinfo_right);
		View.OnTouchListener handleTouch = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideIME(v);
				// Returning false leaves the touch unconsumed, so child views still get the event
				// after the keyboard is hidden.
				return false;
			}
		};
		payinfo_right.setOnTouchListener(handleTouch);

		return rootView;
	}

	@Override
	public void onStart() {
		getTerminalTaxRate();
		getKeypad();

		super.onStart();
	}

	public void getKeypad() {
		FragmentTransaction fragmentTransaction = startFragmentTransaction();
		// Get Keypad
		
		// A new keypad replaces the one an earlier start left in the holder, whose view may be gone.
		payinfo_keypad_fragment = new KeypadFragment();
		fragmentTransaction.replace(R.id.payinfo_keypad_holder, payinfo_keypad_fragment, PayInfoRightFragment.PAYINFO_KEYPAD_FRAGMENT_TAG);
		// commitAllowingStateLoss lets the swap run even after the activity state is saved, at the
		// price of the change possibly not surviving a restore.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onResume() {
		// Each resume builds a new keypad and resets the button label to the terminal rate,
		// replacing any percent set through updateTax. useManualTax is left as it is.
		getKeypad();
		getTerminalTaxRate();
		payinfo_amount_value_textview.requestFocus();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.payinfo_amountbackspace_imagebutton:
			doBackspace(payinfo_amount_value_textview);
			break;
		case R.id.payinfo_edit_tax_imagebutton:
			payInfoRightFragmentClickListener.addTaxPerc();
			break;
		case R.id.payinfo_showdesclist_imagebutton:
			payInfoRightFragmentClickListener.showDescriptionList();
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		v.getId();
	}

	private void doBackspace(View vt) {

		if (vt instanceof TextView == false)
			return;

		TextView tv = (TextView) vt;
		CharSequence text = ePNStringUtils.onlyNumbers(tv.getText());

		CharSequence newText = "0";
		if (text.length() > 0)
			newText = text.subSequence(0, text.length() - 1);

		// The tax field never has this button wired to it, but it is accepted here as well.
		if (tv == payinfo_amount_value_textview
				|| tv == payinfo_tax_value_textview) {
			tv.setText(NumberUtils.toAmountString(NumberUtils
					.toDollars(newText)));
		}
	}

	/**
	 * Called for every keypad key press. If focus is on none of the three entry fields, the amount
	 * field takes focus first, so a digit always has a target.
	 */
	public void doKeypad(View v) {

		View focusedView = getActivity().getCurrentFocus();

		if (focusedView != payinfo_amount_value_textview
				&& focusedView != payinfo_tax_value_textview
				&& focusedView != payinfo_description_value_edittext) {

			payinfo_amount_value_textview.setSelected(true);
			payinfo_amount_value_textview.requestFocus();
			focusedView = payinfo_amount_value_textview;
		}

		if (v.getId() == getActivity().findViewById(R.id.keypad_add_or_clear)
				.getId()) {
			if (isDescriptionRequired())
				return;
			addNewItem();
			return;
		}

		if (v.getId() == getActivity().findViewById(
				R.id.keypad_done_or_backspace).getId()) {
			String amount = payinfo_amount_value_textview.getText()
					.toString();
			// An empty or 0.00 amount skips adding an item but still asks for the total. A missing
			// required description stops both.
			if (!amount.isEmpty() && !amount.equalsIgnoreCase("0.00")) {
				if (isDescriptionRequired())
					return;
				addNewItem();
			}
			payInfoRightFragmentClickListener.totalnsButtonClicked();
			return;
		}

		// The description field also passes this cast, since EditText is a TextView, but the
		// branch below ignores it, so digits are typed only into the amount and tax fields.
		TextView curTextView = (TextView) focusedView;
		CharSequence text = NumberUtils.onlyNumbers(curTextView.getText());

		if (curTextView == payinfo_amount_value_textview
				|| curTextView == payinfo_tax_value_textview) {

			// The length is checked before the new digit is appended. Eight digits already present
			// are refused, so at most eight digits are kept.
			if (curTextView == payinfo_amount_value_textview
					&& text.length() >= 8) {
				toastMsg("Too large amount!");
				return;
			}
			Button kb = (Button) v;
			CharSequence newText = text + kb.getText().toString();
			curTextView.setText(NumberUtils.toAmountString(NumberUtils
					.toDollars(newText)));
			String resText = payinfo_tax_percent_button.getText().toString();
			// A typed tax amount is immediately replaced by the computed one, unless the button
			// shows MoneyUtils.sZeroTaxPercent.
			if (curTextView == payinfo_tax_value_textview
					&& !resText.equalsIgnoreCase(MoneyUtils.sZeroTaxPercent)) {
				Log.i("updateTaxSub", "overwriting from keypad");
				updateTaxSub();

			}

		}

	}

	/**
	 * Reads the three fields into an OrderItem. The total is amount + tax, and the item is then
	 * recalculated. It hands the item to addItemToTransact, notifies the listener and resets the
	 * fields.
	 */
	private void addNewItem() {
		OrderItem item = new OrderItem();
		String amount = MoneyUtils.bDStringCleaner(payinfo_amount_value_textview.getText().toString());
		String taxRate = payinfo_tax_percent_button.getText().toString();
		// A label containing the edit-item percent text maps to the zero amount string. Otherwise
		// the first five characters are dropped and the rest is cleaned and parsed as the rate.
		if (taxRate.contains(getResources().getString(R.string.edit_item_tax_percent_label_lc))) {
			taxRate = getResources().getString(R.string.zero_dollar_amount);
		} else {
			taxRate = MoneyUtils.bDStringCleaner(taxRate.substring(5));
		}
		String taxAmount = MoneyUtils.bDStringCleaner(payinfo_tax_value_textview.getText().toString());
		String description = payinfo_description_value_edittext.getText().toString();
		BigDecimal bDAmount = new BigDecimal(amount);
		BigDecimal bDTaxRate = new BigDecimal(taxRate);
		BigDecimal bDTaxAmount = new BigDecimal(taxAmount);
		item.setiPrice(bDAmount);
		item.setiTaxPerc(bDTaxRate);
		item.setiTaxSub(bDTaxAmount);
		// An empty description falls back to the non-inventory item text.
		if (description.equals("") || description.equals(null)) {
			item.sDescription = getString(R.string.non_inventory_item);
		} else {
			item.sDescription = payinfo_description_value_edittext.getText().toString();
		}
		item.setiTotal(bDAmount.add(bDTaxAmount));
		item.recalc();
		addItemToTransact(item, false, 0);
		payInfoRightFragmentClickListener.newItemAdded();
		clearFields();
	}

	private boolean isDescriptionRequired() {

		String val = Globals.myMap.getValue("RequireDescription");
		String descrip = payinfo_description_value_edittext.getText().toString();

		// The normal border is restored first, so a red border from an earlier failed attempt
		// clears once the check passes or the setting is off.
		payinfo_description_value_edittext.setBackgroundDrawable(getResources().getDrawable(R.drawable.entry_box));

		// The setting must equal Yes, ignoring case. A missing setting never requires a
		// description.
		if (val != null && val.equalsIgnoreCase("Yes")) {
			if (descrip.isEmpty()) {
				payinfo_description_value_edittext.setBackgroundDrawable(getResources().getDrawable(R.drawable.entry_box_red_border));
				return true;
			}
		}
		return false;
	}

	/**
	 * The amount is reset while useManualTax may still be true, so the watcher may skip its
	 * recalculation. That is why the tax field is zeroed explicitly and the flag is cleared last.
	 */
	public void clearFields() {
		payinfo_amount_value_textview.setText(NumberUtils.toAmountString(0L));
		payinfo_tax_value_textview.setText(NumberUtils.toAmountString(0L));
		payinfo_description_value_edittext.setText("");
		payinfo_amount_value_textview.requestFocus();
		useManualTax = false;
	}

	public void getTerminalTaxRate() {
		String btnLabel;

		// When the TaxRate setting is empty or absent, only the label shows zero, and the static
		// taxRate keeps its previous value.
		if (Globals.myMap.getValue("TaxRate") != null
				&& Globals.myMap.getValue("TaxRate").length() > 0) {
			taxRate = new BigDecimal(Globals.myMap.getValue("TaxRate"));

			btnLabel = getResources().getString(R.string.taxlabel)
					+ MoneyUtils.bdToPercString(taxRate);
		} else {
			btnLabel = getResources().getString(R.string.taxlabel)
					+ getResources().getString(R.string.zero_dollar_amount)
					+ "%";
		}
		payinfo_tax_percent_button.setText(btnLabel);
	}

	/**
	 * Parses the amount and the label text after its first five characters. For example, 12.50 at
	 * 8 gives 100.00 ÷ 100, shown as a tax of 1.00.
	 */
	public void updateTaxSub() {
		BigDecimal amount = new BigDecimal(
				MoneyUtils.bDStringCleaner(payinfo_amount_value_textview
						.getText().toString()));
		BigDecimal taxRate = new BigDecimal(
				MoneyUtils.bDStringCleaner(payinfo_tax_percent_button.getText()
						.toString().substring(5)));
		BigDecimal taxAmount = ((amount.multiply(taxRate))
				.divide(MoneyUtils.bdOneHundred));
		payinfo_tax_value_textview.setText(MoneyUtils
				.bDtoCleanString(taxAmount));
	}

	public void updateTax(String tax, boolean isPercent) {
		if (isPercent) {
			PayInfoRightFragment.taxRate = new BigDecimal(tax);
			// The flag is cleared before the label changes, so the watcher picks up the new
			// percent and recomputes the tax at once.
			useManualTax = false;
			payinfo_tax_percent_button.setText(getResources().getString(
					R.string.taxlabel)
					+ tax + "%");
		} else {
			// The flag is set before the label changes, so the watcher skips the recalculation and
			// the given amount written below stays in place.
			useManualTax = true;
			payinfo_tax_percent_button.setText(getResources().getString(
					R.string.taxlabel)
					+ getResources().getString(R.string.zero_dollar_amount));
			payinfo_tax_value_textview.setText(tax);
		}
	}

}

/*
 * A dialog where the user enters one discount for the current Transaction, either as a percent or
 * as an absolute amount, and hands it to the host activity as a PercentOrAbsolute. The isPercent
 * and doExclude flags hold the mode, and the label and exclude-button styling is redrawn from them
 * after every change. Each onStart and onResume calls rebuild, which reloads both flags and the
 * amount from the Transaction's stored discount. Apply validates the amount against the mode,
 * builds the discount, passes it to the listener, then dismisses.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.PercentOrAbsolute;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.DisplayUtils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class DiscountDialogFragment extends AndroidDialogFragment implements OnClickListener
{
	private Button excludeButton;
	/**
	 * Boxed, and unboxed on every read, so it must be set by rebuild before any click or redraw
	 * runs.
	 */
	private Boolean isPercent;
	/**
	 * Only used in percent mode; an absolute discount is always built with exclusion off.
	 */
	private boolean doExclude;
	private ImageButton cancelBtn;
	private ImageButton addDiscountBtn;
	private EditText discountAmtField;
	private TextWatcher mWatcher;
	/**
	 * Taken from the activity in onAttach; receives the finished discount from doApplyDiscount.
	 */
	private DiscountDialogListener dListener;
	private TextView discountTypeBtnTv;
	public final static String DISCOUNT_DIALOG_FRAGMENT_TAG = "discount_dialog_fragment_tag";
	
	public interface DiscountDialogListener 
	{
		public void passBackTotalDiscount(PercentOrAbsolute discount);
		public void alertDialogDiscount();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			dListener = (DiscountDialogListener) activity;
		} catch (ClassCastException e) {
			// the listener stays unset when the activity doesn't implement it
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for the dialog
		View v = inflater.inflate(R.layout.discount_fragment, container, false);
		
		cancelBtn = (ImageButton)v.findViewById(R.id.discount_cancel_btn);
		cancelBtn.setOnClickListener(this);
		
		addDiscountBtn = (ImageButton)v.findViewById(R.id.discount_apply_btn);
		addDiscountBtn.setOnClickListener(this);		
		
		discountTypeBtnTv = (TextView)v.findViewById(R.id.discount_type_label);
		discountTypeBtnTv.setOnClickListener(this);
		
		excludeButton = (Button)v.findViewById(R.id.discount_checkbox);
		excludeButton.setOnClickListener(this);
		
		discountAmtField = (EditText)v.findViewById(R.id.discount_amount_field);
		
		discountAmtField.setOnFocusChangeListener(new OnFocusChangeListener() {
			 
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// show the keyboard
			        if (hasFocus) {
			        	// Runs when onStart requests focus for the field, so the soft keyboard
			        	// stays shown while the dialog is up.
			        	DiscountDialogFragment.this.getDialog().getWindow().setSoftInputMode(
			                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			        }
			     }
			});
		
		mWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The watcher is removed before replacing the text, because replace would
				// otherwise call afterTextChanged again for its own edit.
				discountAmtField.removeTextChangedListener(mWatcher);
				// The input is cut down to digits first and then reformatted as a dollar string,
				// so the field always holds formatted text.
				String dollarized = ePNStringUtils.parseDollars(ePNStringUtils.onlyNumbers(s.toString()), true);
				s.replace(0, s.length(), dollarized);
				discountAmtField.addTextChangedListener(mWatcher);
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {				
			}
			
		};
		
		discountAmtField.addTextChangedListener(mWatcher);
		
		return v;
		
	}
	
	public void changeDiscountTypeButton() 
	{
		// Percent mode draws black text on the plain entry box; amount mode draws white text on
		// the red box.
		if(isPercent)
		{			
			discountTypeBtnTv.setText(getResources().getString(R.string.edit_item_discount_percent_label));
			discountTypeBtnTv.setTextColor(Color.BLACK);
			discountTypeBtnTv.setBackgroundResource(R.drawable.entry_box);
		}
		else
		{	
			discountTypeBtnTv.setText(getResources().getString(R.string.edit_item_discount_amount_label));
			discountTypeBtnTv.setTextColor(Color.WHITE);
			discountTypeBtnTv.setBackgroundResource(R.drawable.entry_box_red_background);
		}
	}
	
	public void changeButton() 
	{		
		if(doExclude) {
			excludeButton.setBackgroundResource(R.drawable.entry_box_blue_background);
			excludeButton.setTextColor(getResources().getColor(R.color.white));
		}
		else {
			excludeButton.setBackgroundResource(R.drawable.entry_box);
			excludeButton.setTextColor(getResources().getColor(R.color.black));
		}
	}	
	
	public void checkExclusion() {
		// GONE also frees the button's layout space. doExclude keeps its value while hidden, so it
		// comes back when the user switches back to percent.
		if(isPercent) {
			excludeButton.setVisibility(View.VISIBLE);
		} else {
			excludeButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Sizing is redone on every start, before the field gets focus.
		DisplayUtils.scaleDisplaySizePhone(getActivity(), getDialog(), 1);
		rebuild();
		discountAmtField.requestFocus();
	}
	
	public void rebuild() 
	{
		//Overwrite view states with Transaction values
		isPercent = true;
		Transaction tran = Transaction.getTransaction();
		// With no stored discount the dialog opens in percent mode, and doExclude and the field
		// keep whatever they last held.
		if(tran.percentOrAbsolute != null) {
			
			if (tran.percentOrAbsolute.ucType == 'A') {
				isPercent = false;
			}		
			
			doExclude = tran.percentOrAbsolute.excludeItems;
			
			discountAmtField.setText(tran.percentOrAbsolute.getCSVValue());
			Log.i("DiscountDialogFragment", "rebuilt");
		}
		
		changeDiscountTypeButton();
		changeButton();
		checkExclusion();
	}
	
	@Override
	public void onResume() {
		// This runs before super.onResume, and onStart has already rebuilt once, so on first show
		// the state is loaded twice.
		rebuild();
		super.onResume();
	}

	@Override
	public void onStop() 
	{		
		// The field is reset to the zero amount whenever the dialog stops, so a later show only
		// has a real value if the Transaction stored one.
		discountAmtField.setText(getResources().getString(R.string.zero_dollar_amount));

		super.onStop();	
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
	}
	
	@Override
	public void onClick(View v) 
	{
		
		switch(v.getId()) 
		{
			case R.id.discount_cancel_btn:
				dismiss();
				break;
			
			case R.id.discount_type_label:
				// Flipping the mode also shows or hides the exclude button, because exclusion only
				// applies to percents.
				isPercent = !isPercent;
				changeDiscountTypeButton();
				checkExclusion();
				break;
			
			case R.id.discount_checkbox:
				doExclude = !doExclude;
				changeButton();
				break;
			
			case R.id.discount_apply_btn:
				
				//change amount to 0 if it is empty
				if(isDiscountValid()) {
					CharSequence cs = discountAmtField.getText();
					String charSub = cs.toString();				
					// Empty text is replaced by the zero-amount string before doApplyDiscount
					// turns the text into a BigDecimal.
					if(cs.length() < 0 || charSub.isEmpty() ||charSub.equalsIgnoreCase(getResources().getString(R.string.zero_dollar_amount)))
					{
						discountAmtField.setText(getResources().getString(R.string.zero_dollar_amount));
					}
	                doApplyDiscount();	 
	                dismiss();
				}
				else {
					// On invalid input the discount dialog stays open; the alert's OK button only
					// closes the alert, so the user can correct the amount.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.discount_amount_error_alert))
			  	       .setTitle(getString(R.string.error))
			  	       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {	  	            
			  	           @Override
			  	           public void onClick(DialogInterface dialog, int id) {
			  	              // User clicked OK button
			  	           }
			  	       });
					builder.show();
				}
				break;
		}			
	}
	
	public void doApplyDiscount() 
	{
		PercentOrAbsolute discount;
		if(isPercent) {
			// The field text goes straight into BigDecimal, so it must be a plain decimal string.
			discount = new PercentOrAbsolute('P', new BigDecimal(discountAmtField.getText().toString()), Boolean.valueOf(doExclude));
		}
		else
		{
			// Exclusion is forced off for absolute amounts, whatever doExclude holds.
			discount = new PercentOrAbsolute('A', new BigDecimal(discountAmtField.getText().toString()), Boolean.valueOf(false));
		}
		// The listener comes from onAttach, and the dialog is dismissed right after this returns.
		dListener.passBackTotalDiscount(discount);
	}
	
	private boolean isDiscountValid() {
		
		// In amount mode the entry may not exceed the transaction total: with a total of 25.00, an
		// entry of 25.00 compares as 0 and passes, while 25.01 compares as 1 and is rejected.
		if(isPercent || StringUtils.isEmpty(discountAmtField.getText().toString())) {}
		else if(new BigDecimal(discountAmtField.getText().toString()).compareTo(Transaction.getTransaction().getTotal()) == 1) {
			return false;
		}
		// A percent value of 100 or more is rejected. An empty field passes both checks here.
		if(isPercent && !StringUtils.isEmpty(discountAmtField.getText().toString()) &&
				Double.parseDouble(discountAmtField.getText().toString()) >= 100) {
			return false;
		}
		
		return true;
		
	}
}

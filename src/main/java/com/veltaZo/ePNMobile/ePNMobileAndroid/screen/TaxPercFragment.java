/*
 * Shows a top-anchored dialog for entering tax either as a percentage or as a fixed amount. On
 * start it reads the current mode and value from the tax button in the host activity's layout and
 * fills the entry field. A text watcher reformats every edit into a dollars-and-cents string of at
 * most nine characters, the sign button toggles the mode, and the add button passes the text and
 * mode to the host's UpdateTaxListener before dismissing. The host activity must implement
 * UpdateTaxListener and must have that tax button in its layout.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.listeners.UpdateTaxListener;
import com.veltaZo.ePNMobile.base.ui.CustomEditText;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.NumberUtils;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.DisplayUtils;

import java.math.BigDecimal;

public class TaxPercFragment extends AndroidDialogFragment implements View.OnClickListener {
		
	public static final String TAXPERC_FRAGMENT_TAG = "TaxPerc_Fragment_Tag";
	private Button payInfo_taxPercBtn;
	/**
	 * Counts the whole formatted string including the decimal point, so "123456.78" is the longest
	 * accepted value.
	 */
	private final int MAX_CHARACTERS = 9;  
    /**
     * A single instance, so afterTextChanged can remove and re-add the same watcher around its own
     * edits.
     */
    private LocalTextWatcher textWatcher = new LocalTextWatcher();
    private ImageButton taxperc_backspace_button, taxperc_cancel_button, taxperc_add_button;
    private CustomEditText taxperc_taxnumber_edittext;
    private UpdateTaxListener taxListener;
    /**
     * Null until updateDialogFragment runs from onStart; changeButton unboxes it, so it must not
     * run before that.
     */
    private Boolean isPercent;
    public Dialog dialog;
	private TextView taxTypeBtnTv;
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// No title, transparent background, keyboard always shown, anchored to the top, no
		// dimming, and outside touches do not close it.
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		android.view.Window window = dialog.getWindow();
	    window.setGravity(android.view.Gravity.TOP);
	    //Remove dimming since this is not a real dialog:
	    window.setDimAmount(0.f);
	    WindowManager.LayoutParams windowParams = window.getAttributes();
	    // Offsets the window by the banner height so the dialog sits just under the banner.
	    windowParams.y = DisplayUtils.getBannerHeight(getActivity());
	    window.setAttributes(windowParams);
	    dialog.setCanceledOnTouchOutside(Boolean.FALSE);
	    return dialog;	    
	}
    
    public TaxPercFragment() {}  
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {	    	
    	View v = inflater.inflate(R.layout.tax_perc_fragment, container, false);
    	// Looked up in the host activity's layout, not in this fragment's view; its text supplies
    	// the starting mode and value.
    	payInfo_taxPercBtn = (Button)getActivity().findViewById(R.id.payinfo_tax_percent_button);
    	taxperc_taxnumber_edittext = (CustomEditText)v.findViewById(R.id.taxperc_tax_value);
    	taxperc_taxnumber_edittext.addTextChangedListener(textWatcher);

    	taxperc_cancel_button = (ImageButton)v.findViewById(R.id.taxperc_cancel_button);
    	taxperc_cancel_button.setOnClickListener(this);
    	
    	taxperc_add_button = (ImageButton)v.findViewById(R.id.taxperc_add_button);
    	taxperc_add_button.setOnClickListener(this);
    	    	
    	taxperc_backspace_button = (ImageButton)v.findViewById(R.id.taxperc_backspace_button);
    	taxperc_backspace_button.setOnClickListener(this);
    	
    	taxTypeBtnTv = (TextView)v.findViewById(R.id.taxperc_type_sign);
    	taxTypeBtnTv.setOnClickListener(this);    	
    	    	
    	return v;		
	}
      
	@Override
	public void onStart() {    	
		super.onStart();
		DisplayUtils.scaleDisplaySize(getActivity(), getDialog(), 0.83,1.0);
		// Runs after the view exists, so the field and the sign button can be filled in.
		updateDialogFragment();
	}
    
    @Override
    public void onAttach(Activity activity) {
		try{		
		   // The host is cast to UpdateTaxListener; a host that does not implement it fails here
		   // with a message naming the activity.
		   taxListener = (UpdateTaxListener) getActivity();
		 } catch (ClassCastException e) {      
		     throw new ClassCastException(activity.toString() + " must implement UpdateTaxListener");     
		 }	   
		 super.onAttach(activity);
	}

    @Override
	public void onClick(View v) {
		// Cancel closes without sending anything, add sends the value then closes, backspace edits
		// the field, and the sign label toggles the mode.
		switch(v.getId()) {
			case R.id.taxperc_cancel_button:
				super.dismiss();
				break;
			case R.id.taxperc_add_button:
				updatePayInfoRightFrag();
				super.dismiss();
				break;
			case R.id.taxperc_backspace_button:
				doBackspace(taxperc_taxnumber_edittext);
				break;
			case R.id.taxperc_type_sign:
				checkTaxBtnTv();
				break;
			default:
				break;
		}		
	}
    
    //change the text, color and background of the tax type button according to isPercent
    public void changeButton()
    {
    	// Percent mode shows the percent label in black on the normal background; amount mode
    	// shows the amount label in white on a red background.
    	if(isPercent)
    	{
    		taxTypeBtnTv.setText(getResources().getString(R.string.edit_item_tax_percent_label));
			taxTypeBtnTv.setTextColor(Color.BLACK);
			taxTypeBtnTv.setBackgroundResource(R.drawable.entry_box_style_button);
    	}
        else{    		
        	taxTypeBtnTv.setText(getResources().getString(R.string.edit_item_tax_amount_label));
			taxTypeBtnTv.setTextColor(Color.WHITE);
			taxTypeBtnTv.setBackgroundResource(R.drawable.entry_box_style_button_red_background);    			
        }
    }
    //Checks the text of the button to determine the logic
    public void checkTaxBtnTv()
    {
    	// The new mode is derived from the label currently shown: the percent label switches to
    	// amount mode, any other label to percent mode.
    	if (taxTypeBtnTv.getText().toString().equals(getResources().getString(R.string.edit_item_tax_percent_label)))
    	{
    		isPercent = false;
    	}
    	else {
			isPercent = true;
	     }
        changeButton();       	
    }
    
	/**
	 * Keeps only digits, drops the last one and turns the rest back into an amount string; e.g.
	 * "12.34" gives digits "1234", then "123", and no digits becomes "0"; setting the text then
	 * runs the watcher again.
	 */
	private void doBackspace(View view) {
		if(view instanceof CustomEditText) {
			CustomEditText editText =  (CustomEditText)view;
			CharSequence numbersEditable = ePNStringUtils.onlyNumbers(editText.getText());			
			CharSequence newText = "0";
			if(numbersEditable.length() > 0) {				
				newText = numbersEditable.subSequence(0, numbersEditable.length() - 1);
			}	
			editText.setText(NumberUtils.toAmountString(NumberUtils.toDollars(newText)));	
		}
	} 
	
	public void updateDialogFragment() {
		// A host button text containing the lowercase percent label opens the dialog with
		// isPercent false; any other text opens it with isPercent true.
		if (payInfo_taxPercBtn.getText().toString().contains(getResources().getString(R.string.edit_item_tax_percent_label_lc))) {
			 isPercent = false;
	     } 
	     else {    		 
	    	 isPercent = true;
	     }
	        changeButton();    
	    	// substring(5) skips the label's first five characters, so the label must be at least
	    	// that long. The rate goes in with two decimals, as the text watcher reads the digits.
	    	taxperc_taxnumber_edittext.setText(MoneyUtils.bDtoString(new BigDecimal(MoneyUtils.bDStringCleaner(payInfo_taxPercBtn.getText().toString().substring(5)))));
	}
	
	public void updatePayInfoRightFrag() {
		// Sends the field text as displayed together with the current mode flag.
		taxListener.updateTax(taxperc_taxnumber_edittext.getText().toString(), isPercent);		
	}
    private class LocalTextWatcher implements TextWatcher {  
    	 @Override  
         public void afterTextChanged(Editable s) {  
    		    // Detaching first stops the replace calls below from re-entering afterTextChanged.
    		    taxperc_taxnumber_edittext.removeTextChangedListener(textWatcher);
    		    
    		    //Parse dollars and cents and return the resulting string
    		    String amount = ePNStringUtils.parseDollars(ePNStringUtils.onlyNumbers(s.toString()), true);
    		    
    		    //max 9 characters, otherwise reset the amount
    		    if(amount.length() <= MAX_CHARACTERS) {
        			// Results longer than MAX_CHARACTERS are not kept: a toast is shown and the
        			// field resets to "0.00".
        			s.replace(0, s.length(), amount);
        		}
        		else
        		{        			
        			Toast.makeText(getActivity(), "Amount to large.", Toast.LENGTH_LONG).show();
        			s.replace(0, s.length(), "0.00");
        		}
        		
        		// Re-attaches the watcher and puts the cursor at the end so the next digit is
        		// appended.
        		taxperc_taxnumber_edittext.addTextChangedListener(textWatcher);                                
        		taxperc_taxnumber_edittext.setSelection(taxperc_taxnumber_edittext.getText().length());                
    	 }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}  		   	 
     }
}

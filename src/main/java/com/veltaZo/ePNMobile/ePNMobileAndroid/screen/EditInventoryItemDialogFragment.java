/*
 * Edits one order line, or builds a new non-inventory one, with fields for name, price, quantity,
 * tax and discount; tax and discount can each be entered as a percent or a fixed amount.
 * onCreateView binds the views and attaches text watchers, and onResume fills the screen from
 * myEditItem or clears it. Every keystroke, mode toggle or quantity tap runs updateAmounts, which
 * rebuilds a CalcItem from the screen and rewrites the discount, tax and total labels. The done
 * button runs saveEditItem, which copies the screen back into myEditItem and hands it to the host
 * activity through EditItemListener. myEditItem and isEditItem are read on resume and save, so the
 * caller sets them before showing the dialog.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.EditItemListener;
import com.veltaZo.ePNMobile.base.ui.CustomEditText;
import com.veltaZo.ePNMobile.base.util.CalcItem;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.DisplayUtils;

import java.math.BigDecimal;

/**
 * One onClick method serves every button and toggle label, choosing the action by view id.
 */
public class EditInventoryItemDialogFragment extends AndroidDialogFragment implements View.OnClickListener {

    private String tag = "EditInventoryItemDialog";
    /**
     * Assigned in onAttach only when the host activity implements EditItemListener; otherwise it
     * stays null.
     */
    private EditItemListener eListener;
    /**
     * Written into the discount field when a percent discount of 100 or more is entered.
     */
    private static final String PERCENT_100 = "100.00";
    public static final String EDIT_INVENTORY_DIALOG_FRAGMENT = "edit_inventory_dialog_fragment";

	/**
	 * Line being edited; null means a new item, which saveEditItem creates only after validation
	 * passes.
	 */
	public OrderItem myEditItem;
    /**
     * Selects which listener callback receives the saved item in passBackEditedItem.
     */
    public boolean isEditItem;
    
    private EditText productNameField;
    private CustomEditText costField;
    private CustomEditText discountAmtField;
    private CustomEditText taxAmtField;
    private TextView qtyLabel;
    private TextView totalLabel;
    private TextView notTaxable;
    private TextView taxTotalLabel;
    private TextView discountTotalLabel;
    private ImageButton minusBtn;
    private ImageButton plusBtn;
    private TextView taxBtnTv;
    private TextView discountBtnTv;
    private ImageButton cancelBtn;
    private ImageButton doneBtn;
    
    /**
     * True means the discount field holds a percentage, false a fixed amount; these are boxed
     * Booleans and are unboxed in updateAmounts, so they must be set before any watcher fires.
     */
    private Boolean isDiscPercent;
    private Boolean isTaxPercent;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The cast failure is caught and logged, so the dialog can still attach to a host that
        	// does not implement the listener.
        	eListener = (EditItemListener) activity;
        } catch (ClassCastException cce) {
            Log.i(tag, "Activity is not listening");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.i("onCreateView", "EDIT FRAG onCreateView");
        View v = inflater.inflate(R.layout.edit_inventory_item_fragment, container, false);
        buildScreen(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstaceState) {
        super.onActivityCreated(savedInstaceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart, after the framework has created the dialog, so getDialog() returns it
        // for resizing.
        DisplayUtils.scaleDisplaySizePhone(getActivity(), getDialog(), 1.0);
    }
    
    @Override
    public void onResume(){
    	 // Runs on every resume, so the fields are reloaded from myEditItem, or cleared, each time
    	 // the dialog returns to the foreground.
    	 updateEditItem();
        super.onResume();
    }

    /******************************************************
     * Calculation and display methods for Edit Items
     *******************************************************/
    private void clearFields() {
		// Each setText here fires that field's watcher, which runs updateAmounts; the tax field
		// gets the terminal tax rather than blank, and both modes return to percent with quantity
		// 1.
		productNameField.setText("");
		costField.setText("");
		discountAmtField.setText("");
		taxAmtField.setText(getTerminalTax());
		discountTotalLabel.setText("0.00");
		taxTotalLabel.setText("0.00");
		totalLabel.setText("0.00");
		isDiscPercent = true;
		isTaxPercent = true;
		qtyLabel.setText("1");
    }
    
    private void updateAmounts() {
        // A fresh CalcItem is built from the current screen each time rather than from myEditItem,
        // so the labels always reflect unsaved entries.
        CalcItem calcItem = new CalcItem();
        // qtyLabel only ever holds a whole number written by clearFields, updateCommonFields,
        // addQty or minusQty, so it parses directly.
        calcItem.setiQuantity( (new BigDecimal(qtyLabel.getText().toString())) );
        
        if(!isEmptyField(costField))
            calcItem.setiPrice(new BigDecimal(MoneyUtils.bDStringCleaner(costField.getText().toString())));
        
        // The same field text goes to the percent setter or the fixed-amount setter depending on
        // the mode flag; an empty field calls neither.
        if(isTaxPercent && !isEmptyField(taxAmtField)){
        	calcItem.setiTaxPercent( new BigDecimal(MoneyUtils.bDStringCleaner(taxAmtField.getText().toString())) );
        }else if(!isEmptyField(taxAmtField)){
        	calcItem.setiTaxSub( new BigDecimal(MoneyUtils.bDStringCleaner(taxAmtField.getText().toString())) );
        }
        if(isDiscPercent && !isEmptyField(discountAmtField)){
        	calcItem.setiDiscountPercent( new BigDecimal(MoneyUtils.bDStringCleaner(discountAmtField.getText().toString())) );
        }else if(!isEmptyField(discountAmtField)){
        	calcItem.setiDiscountSub( new BigDecimal(MoneyUtils.bDStringCleaner(discountAmtField.getText().toString())) );
        }
            
        // After recalc, percent mode shows getiDiscountSub while amount mode shows
        // getiDiscountSubTotalQty; tax follows the same split below.
        calcItem.recalc();
        //row or lines values
        if(isDiscPercent)
            discountTotalLabel.setText(MoneyUtils.bDtoString(calcItem.getiDiscountSub()));
        else
            discountTotalLabel.setText(MoneyUtils.bDtoString(calcItem.getiDiscountSubTotalQty()));
        if(isTaxPercent){
        	Log.i("taxPercent BS", MoneyUtils.bDtoString(calcItem.getiTaxSub()));
            taxTotalLabel.setText(MoneyUtils.bDtoString(calcItem.getiTaxSub()));
        } else
            taxTotalLabel.setText(MoneyUtils.bDtoString(calcItem.getiTaxSubTotalQty()));
        totalLabel.setText(MoneyUtils.bDtoString(calcItem.getiTotal()));
    }

    /**
     * Redraws the toggle for the current mode: the percent label in black on the normal
     * background, or the amount label in white on red.
     */
    public void changeDiscountBtnTv() {
        if (isDiscPercent) {
            discountBtnTv.setText(getResources().getString(R.string.edit_item_discount_percent_label));
            discountBtnTv.setTextColor(Color.BLACK);
            discountBtnTv.setBackgroundResource(R.drawable.entry_box_style_button);
            
        } else {
            discountBtnTv.setText(getResources().getString(R.string.edit_item_discount_amount_label));
            discountBtnTv.setTextColor(Color.WHITE);
            discountBtnTv.setBackgroundResource(R.drawable.entry_box_style_button_red_background);
        }
    }
    
    /**
     * Toggles by reading the label's current text rather than the flag, then redraws and
     * recalculates; the field text is kept and reinterpreted, so "10.00" changes from 10% to a
     * fixed 10.00.
     */
    public void checkDiscountBtnTv() {
        if (discountBtnTv.getText().toString().equalsIgnoreCase(getResources().getString(R.string.edit_item_discount_percent_label))) {
            isDiscPercent = false;
        } else {
            isDiscPercent = true;
        }
        changeDiscountBtnTv();
        updateAmounts();
    }

    //Function changes the button text 
    public void changeTaxBtnTv() {
        if (isTaxPercent) {
            taxBtnTv.setText(getResources().getString(R.string.edit_item_tax_percent_label));
            taxBtnTv.setTextColor(Color.BLACK);
            taxBtnTv.setBackgroundResource(R.drawable.entry_box_style_button);
        } else {
            taxBtnTv.setText(getResources().getString(R.string.edit_item_tax_amount_label));
            taxBtnTv.setTextColor(Color.WHITE);
            taxBtnTv.setBackgroundResource(R.drawable.entry_box_style_button_red_background);
        }
    }

    /**
     * Same toggle as checkDiscountBtnTv, applied to the tax label and isTaxPercent.
     */
    public void checkTaxBtnTv() {
    	//it is tax %, change to tax amount
        if (taxBtnTv.getText().toString().equalsIgnoreCase(getResources().getString(R.string.edit_item_tax_percent_label))) {
            isTaxPercent = false;
        } else {
            isTaxPercent = true;
        }
        changeTaxBtnTv();
        updateAmounts();
    }

    /**
     * Only a negative total blocks the save (compareTo returns -1); a total of 0.00 passes.
     */
    private boolean checkForValidAmount() {
        boolean goodSave = true;
        BigDecimal checkAmount = (new BigDecimal(MoneyUtils.bDStringCleaner(totalLabel.getText().toString())));
        if (checkAmount.compareTo(BigDecimal.ZERO) == -1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Item total must be greater than 0")
                .setTitle(getString(R.string.error))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            // The OK button only closes the alert, leaving this dialog open for
                            // corrections.
                            public void onClick(DialogInterface dialog, int id) {
                                
                            }
                        });
                builder.create();
                builder.show();
                goodSave = false;
        }
        return goodSave;

    }

    
    /*******************************************************
     *  Build the screen
     ********************************************************/
    public void buildScreen(View view) {
        // Casts assume the layout's view types; CustomEditText fields receive the formatting
        // watchers below.
        productNameField =  (EditText) view.findViewById(R.id.edit_product_name);
        costField =         (CustomEditText) view.findViewById(R.id.edit_price_field);
        discountAmtField =  (CustomEditText) view.findViewById(R.id.edit_discount_amount);
        taxAmtField =       (CustomEditText) view.findViewById(R.id.edit_tax_amount);
        
        qtyLabel =          (TextView) view.findViewById(R.id.edit_qty_label);
        discountTotalLabel= (TextView) view.findViewById(R.id.edit_discount_total_label);
        taxTotalLabel =     (TextView) view.findViewById(R.id.edit_tax_total_label);
        totalLabel =        (TextView) view.findViewById(R.id.edit_final_total_label);
        notTaxable =        (TextView) view.findViewById(R.id.edit_not_taxable);
        // Hidden by default; checkTaxable shows it only for items whose bTaxable is false.
        notTaxable.setVisibility(View.INVISIBLE);

        discountBtnTv =     (TextView) view.findViewById(R.id.edit_discount_lbl);
        discountBtnTv.setOnClickListener(this);
        taxBtnTv =          (TextView) view.findViewById(R.id.edit_tax_lbl);
        taxBtnTv.setOnClickListener(this);

        plusBtn =           (ImageButton)   view.findViewById(R.id.edit_plus_qty_btn);
        plusBtn.setOnClickListener(this);
        minusBtn =          (ImageButton)   view.findViewById(R.id.edit_minus_qty_btn);
        minusBtn.setOnClickListener(this);
        cancelBtn =         (ImageButton)   view.findViewById(R.id.edit_cancel_btn);
        cancelBtn.setOnClickListener(this);
        doneBtn =           (ImageButton)   view.findViewById(R.id.edit_done_btn);
        doneBtn.setOnClickListener(this);
        
        // Each field gets its own watcher instance, bound to that field so the watcher can tell
        // which field it is reformatting.
        costField.addTextChangedListener(setupTextWatcher(costField));
        taxAmtField.addTextChangedListener(setupTextWatcher(taxAmtField));
        discountAmtField.addTextChangedListener(setupTextWatcher(discountAmtField));
         
        // Set after the watchers are attached but before getTerminalTaxRate, whose setText fires
        // the tax watcher and so updateAmounts, which unboxes these flags.
        isTaxPercent = true;
        isDiscPercent = true;
        getTerminalTaxRate();
    }
    
    /**
     * Loads the TaxRate entry from Globals.myMap into the tax field as a percent; when it is null
     * or empty, the field is left unchanged.
     */
    public void getTerminalTaxRate() {
        if(Globals.myMap.getValue("TaxRate") != null && Globals.myMap.getValue("TaxRate").length() > 0){
            isTaxPercent = true;
            taxAmtField.setText(MoneyUtils.bdToPercString(new BigDecimal(Globals.myMap.getValue("TaxRate"))));
        }
    }
    
    /**
     * Infers the modes from the stored item: a positive percent means percent mode, while null or
     * zero means amount mode. For example, tax percent 0 with tax sub 1.50 opens in amount mode,
     * and an item with no tax at all does too.
     */
    public void updatePercentBooleans(){	
    	if(myEditItem.getiTaxPerc() != null && myEditItem.getiTaxPerc().compareTo(BigDecimal.ZERO) > 0) { 
  	 		isTaxPercent = true;
  	 	} else {
  	 		isTaxPercent = false;
  	 	}
   	 	
     	if(myEditItem.getiDiscountPerc() != null &&  myEditItem.getiDiscountPerc().compareTo(BigDecimal.ZERO) > 0) { 
     		isDiscPercent = true;
     	} else {
     		isDiscPercent = false;
     	}
    }
    
    /**
     * Item type 0 locks the name and puts focus on tax. The mode flags are computed first because
     * the toggle labels and the tax and discount fields all depend on them.
     */
    public void updateEditItem() {
    	if(myEditItem != null) {
    		if(myEditItem.getiItemType() == 0) {
    			productNameField.setEnabled(false);
    			taxAmtField.requestFocus();
    		} else {
    			productNameField.setEnabled(true);
    		}
        		
        	updatePercentBooleans();
            changeDiscountBtnTv();
            changeTaxBtnTv();
            updateTaxFields();
            updateDiscountFields();
            updateCommonFields();
    	} else {
    		clearFields();
    	}
    }

    /**
     * In percent mode only the field is filled, and its watcher recalculates the label. In amount
     * mode a null tax sub is first set to zero on myEditItem itself, then shown with its quantity
     * total.
     */
    public void updateTaxFields() {
         if (isTaxPercent) {
             taxAmtField.setText(MoneyUtils.bDtoCleanString(myEditItem.getiTaxPerc()));
         } else {
        	if(myEditItem.getiTaxSub() == null) myEditItem.setiTaxSub(BigDecimal.ZERO);	 
     		taxAmtField.setText(MoneyUtils.bDtoCleanString(myEditItem.getiTaxSub()));
     		taxTotalLabel.setText(MoneyUtils.bDtoString(myEditItem.getiTaxSubTotalQty()));
         }
         checkTaxable();
    }
    
    /**
     * Non-taxable items disable both the tax entry and its mode toggle and show the notice.
     */
    public void checkTaxable(){
        if(!myEditItem.bTaxable){
            notTaxable.setVisibility(View.VISIBLE);
            taxAmtField.setEnabled(false);
            taxBtnTv.setEnabled(false);
        } else {
            notTaxable.setVisibility(View.INVISIBLE);
            taxAmtField.setEnabled(true);
            taxBtnTv.setEnabled(true);
        }

    }

    /**
     * Mirrors updateTaxFields for the discount, but without replacing a null sub with zero.
     */
    public void updateDiscountFields() {
            if (isDiscPercent) {
                discountAmtField.setText(MoneyUtils.bDtoCleanString(myEditItem.getiDiscountPerc()));
            } else {  
            	discountAmtField.setText(MoneyUtils.bDtoCleanString(myEditItem.getiDiscountSub()));
            	discountTotalLabel.setText(MoneyUtils.bDtoString(myEditItem.getiDiscountSubTotalQty()));
            }
    }
    
    /**
     * setText on the cost field fires its watcher and recalculates before totalLabel is set, so
     * the stored item total is what finally shows.
     */
    public void updateCommonFields() {
         productNameField.setText(myEditItem.getsDescription());
         // intValueExact throws ArithmeticException if the stored quantity has a nonzero
         // fractional part.
         qtyLabel.setText(String.valueOf(myEditItem.getiQty().intValueExact()));
         costField.setText(MoneyUtils.bDtoString(myEditItem.getiPrice()));
         totalLabel.setText(MoneyUtils.bDtoString(myEditItem.getiTotal()));

    }

    /*************************************************
     * Input filters
     *************************************************/
    @SuppressWarnings("deprecation")
	private TextWatcher setupTextWatcher(final EditText view) {
        // The watcher removes itself before replacing the text so the replace does not re-enter
        // afterTextChanged, then re-adds itself at the end.
        return new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        view.removeTextChangedListener(this);
                        // Non-digits are stripped and the digits turned into a decimal string by
                        // parseDollars; that string drives both the display and the cap check.
                        String cleanString = ePNStringUtils.onlyNumbers(s.toString());                  //remove non numbers
                        String parsedString = ePNStringUtils.parseDollars(cleanString, true);         //parse the string
                        BigDecimal parsedBDValue = new BigDecimal(parsedString);
                        
                        if(view.equals(discountAmtField)) {                                                           // Entering a discount field
                                if(isDiscPercent) {                                                                      // Percent Mode
                                        // Only the discount field in percent mode is capped: a
                                        // parsed value of 150.00 is replaced by 100.00, and
                                        // exactly 100 also becomes "100.00".
                                        if(parsedBDValue.compareTo(MoneyUtils.bdOneHundred) >= 0) {             // It is above 100 then set it to 100.00
                                                   s.replace(0, s.length(), PERCENT_100);    
                                        }else { 
                                            s.replace(0, s.length(), parsedString);                             //Update the display with the parsed format
                                        }
                                } else {                                                                                                 //Amount Mode
                                    s.replace(0, s.length(), parsedString);
                                }
                        }else
                            s.replace(0, s.length(), parsedString);                             //Update the display with the parsed format
                           
                        updateAmounts();
                        view.addTextChangedListener(this);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Warns when the text is already 8 characters before a change; it only
                        // shows a toast and does not block the input.
                        if(s.length()==8){
                            Toast.makeText(getActivity(), "Amount too large.", Toast.LENGTH_SHORT).show();  //maximum characters entered
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { /* unused */}
            };
    }



    //click listener handlers
    @Override
    public void onClick(View v) {
        // Tax and discount labels toggle modes, plus and minus change quantity, cancel dismisses
        // without saving, and done validates and saves.
        switch(v.getId()){
            case(R.id.edit_tax_lbl):
                checkTaxBtnTv();
                break;
            case(R.id.edit_discount_lbl):
                checkDiscountBtnTv();
                break;
            case(R.id.edit_plus_qty_btn):
                addQty();
                break;
            case(R.id.edit_minus_qty_btn):
                minusQty();
                break;
            case(R.id.edit_cancel_btn):
                dismiss();
                break;
            case(R.id.edit_done_btn):
                saveEditItem();
                break;
        }
    }
    
    /**
     * No upper bound is applied; the label is cleaned before parsing, and each step recalculates
     * the totals.
     */
    public void addQty() {
        int iQtyCount = Integer.parseInt(MoneyUtils.bDStringCleaner(qtyLabel.getText().toString()));
        iQtyCount++;
        qtyLabel.setText(Integer.toString(iQtyCount));
        updateAmounts();
    }

    /**
     * Quantity never drops below 1; at 1 the tap does nothing, not even a recalculation.
     */
    public void minusQty() {
        int iQtyCount = Integer.parseInt(qtyLabel.getText().toString());
        if (iQtyCount > 1) {
            iQtyCount--;
            qtyLabel.setText(Integer.toString(iQtyCount));
            updateAmounts();
        }
    }


    /**************************
     * Saving changes
     **************************/
    public void saveEditItem(){
        // Recalculates first so totalLabel matches the current fields before it is validated and
        // copied into the item.
        updateAmounts();
         if(isEmptyField(costField)) {
        	 // A missing price shows the NO_PRICE alert, selected through the static TYPE before
        	 // getAlertDialogFragment runs, and leaves the dialog open.
        	 AlertDialogFragment.TYPE = AlertDialogFragment.NO_PRICE;
     		 getAlertDialogFragment();
         }  else {
            // Go through the checks
        	 if(!checkForValidAmount()) return;            
         
            //create a brand new item
            if(myEditItem == null) 
            	myEditItem = new OrderItem();
        
		    // Common fields are saved first, then tax and discount, whose empty fields leave the
		    // item's existing values untouched.
		    saveCommonFields();
		    saveTaxFields();
		    saveDiscountFields();
		 
		    passBackEditedItem();
		    dismiss();
         }
    }
    
     public void saveCommonFields(){
         myEditItem.setiQty(new BigDecimal(qtyLabel.getText().toString()));
         myEditItem.setsDescription(productNameField.getText().toString());
         myEditItem.setiPrice(new BigDecimal(MoneyUtils.bDStringCleaner(costField.getText().toString())));
         // The saved total is the label value just produced by updateAmounts, not a fresh
         // calculation.
         myEditItem.setiTotal(new BigDecimal(MoneyUtils.bDStringCleaner(totalLabel.getText().toString())));
     }
    
    /**
     * Field text is parsed without bDStringCleaner, relying on the watcher having already
     * reformatted it. Amount mode zeroes the percent, so updatePercentBooleans reopens the item in
     * amount mode.
     */
    public void saveTaxFields(){
        if(isTaxPercent && !isEmptyField(taxAmtField)){
            myEditItem.setiTaxPerc(new BigDecimal(taxAmtField.getText().toString()));
         } else if(!isEmptyField(taxAmtField)) {
             Log.i("saveTaxFields", "taxFixed");
             myEditItem.setiTaxPerc(BigDecimal.ZERO);
             myEditItem.setiTaxSub(new BigDecimal(taxAmtField.getText().toString()));
         }
        
        // When the field matches the zero_dollar_amount resource string, both tax values are
        // zeroed whichever mode was active.
        if(taxAmtField.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.zero_dollar_amount))) {
            myEditItem.setiTaxPerc(BigDecimal.ZERO);
            myEditItem.setiTaxSub(BigDecimal.ZERO);
        }
     }  
     
     /**
      * Stores "P" or "A" as the discount type. Amount mode zeroes the percent so a reopened item
      * lands in amount mode; a percent-mode save leaves any earlier discount sub in place.
      */
     public void saveDiscountFields(){
        if(isDiscPercent && !isEmptyField(discountAmtField)){
            myEditItem.setiDiscountPerc(new BigDecimal(discountAmtField.getText().toString()));
            myEditItem.setDiscountType("P");
        } else if(!isEmptyField(discountAmtField)){
            myEditItem.setDiscountType("A");
            myEditItem.setiDiscountPerc(BigDecimal.ZERO);
            myEditItem.setiDiscountSub(new BigDecimal(discountAmtField.getText().toString()));
        }

     }
    
    public void passBackEditedItem() {
        // isEditItem chooses between the edited-item and non-inventory callbacks on the listener
        // captured in onAttach.
        if (isEditItem)
        	eListener.passEditedItemToOrderBuilder(myEditItem);
        else
        	eListener.passNonInventoryItem(myEditItem);
    }

     
     //HELPER
     public boolean isEmptyField(EditText editText){
         // Only an exactly empty string counts as empty; "0.00" does not.
         boolean bEmpty = false;
         
         if(editText.getText().toString().isEmpty()){
             bEmpty = true;
         }
         return bEmpty;
     }

}

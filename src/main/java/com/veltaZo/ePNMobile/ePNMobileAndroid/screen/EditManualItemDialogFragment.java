/*
 * A dialog for entering or editing one manually keyed order item: a description, a price, a tax
 * and a discount, where the tax and the discount can each be entered as a percent or as a dollar
 * amount. A caller may set myEditItem and isEditItem before the dialog shows. The fields are
 * filled from myEditItem when the screen is built and again on every resume. Text watchers
 * reformat each keystroke as cents and call recalc, which runs a one-unit CalcItem and fills the
 * tax, discount and total labels. Saving validates the input, writes the field and label values
 * back into the item and passes it to the host activity's listener.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.veltaZo.ePNMobile.base.listeners.EditManualItemListener;
import com.veltaZo.ePNMobile.base.ui.CustomEditText;
import com.veltaZo.ePNMobile.base.util.CalcItem;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.DisplayUtils;

import java.math.BigDecimal;

public class EditManualItemDialogFragment extends AndroidDialogFragment implements View.OnClickListener {

    //dialog global field variables
    private String tag = "EditManualEntryItem";
    private EditText productNameField;
    private CustomEditText costField, taxAmtField, discountField;
    private TextView totalLabel, taxTotalLabel, taxTypeBtnTv, discountBtn, discountTotalLbl;
    private ImageButton cancelBtn, doneBtn;
    /**
     * Boxed flags that recalc and saveEditItem unbox with == true, so each must be set before
     * either method runs; they decide whether the tax and discount fields are read as percents or
     * as amounts.
     */
    private Boolean isTaxPercent, isDiscountPercent;
    private EditManualItemListener eListener;
    /**
     * When this is null, saving creates a new OrderItem; otherwise the dialog is prefilled from it
     * and saving overwrites its values in place.
     */
    public OrderItem myEditItem;
    /**
     * Chooses which listener method receives the saved item.
     */
    public boolean isEditItem;
    public static final String EDIT_MANUALENTRY_FRAGMENT = "edit_manaulentry_fragment";

    //==========================
    //android lifecycle methods
    //==========================
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //the host activity receives the saved item
        try {
            // When the cast fails, the failure is only logged and eListener stays null.
            eListener = (EditManualItemListener) activity;
        } catch (ClassCastException e) {
            Log.i(tag, "Activity is not listening");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.edit_manual_item_fragment, container, false);

        buildScreen(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        DisplayUtils.scaleDisplaySizePhone(getActivity(), getDialog(), 1.0);
    }

    @Override
    public void onResume() {
        // Resume repopulates from myEditItem after clearing, so any values typed but not saved are
        // replaced each time the dialog comes back to the foreground.
        updateEditItem();
        super.onResume();
    }

    /**
     * Resets only the tax mode to percent; the discount mode and both mode buttons keep their
     * current state. Once the watchers are attached, each setText here runs through the watcher
     * and recalc.
     */
    private void clearFields() {
        productNameField.setText("");
        costField.setText("");
        taxAmtField.setText("");
        discountField.setText("");

        String zero = getResources().getString(R.string.zero_dollar_amount);
        taxTotalLabel.setText(zero);
        totalLabel.setText(zero);
        discountTotalLbl.setText(zero);

        isTaxPercent = true;
    }

    /**
     * This method builds the screen and then populates
     * the fields with previous details as well as
     * activates them to react under users action
     *
     * @param v the inflated dialog view
     */
    public void buildScreen(View v) {
        // Set here because clearFields never sets the discount mode, while changeButton inside
        // updateEditItem calls recalc, which unboxes it.
        isDiscountPercent = true;
        productNameField = (EditText) v.findViewById(R.id.edit_manual_product_name);
        costField = (CustomEditText) v.findViewById(R.id.edit_manual_cost_value);

        taxAmtField = (CustomEditText) v.findViewById(R.id.edit_manual_tax_value);

        totalLabel = (TextView) v.findViewById(R.id.edit_manual_total_value);
        taxTotalLabel = (TextView) v.findViewById(R.id.edit_manual_tax_value_reflected);
        taxTypeBtnTv = (TextView) v.findViewById(R.id.edit_manual_tax_btn);
        taxTypeBtnTv.setOnClickListener(this);

        cancelBtn = (ImageButton) v.findViewById(R.id.edit_manual_cancel_button);
        cancelBtn.setOnClickListener(this);

        doneBtn = (ImageButton) v.findViewById(R.id.edit_manual_continue_button);
        doneBtn.setOnClickListener(this);

        discountBtn = (TextView) v.findViewById(R.id.edit_manual_discount_btn);
        discountBtn.setOnClickListener(this);
        discountField = (CustomEditText) v.findViewById(R.id.edit_manual_discount_amount);
        discountTotalLbl = (TextView) v.findViewById(R.id.edit_manual_discount_total);

        //populate the fields with previous details
        updateEditItem();

        //add listener to fields to recalc as user types
        costField.addTextChangedListener(setupTextWatcher(costField));
        // The watchers are attached only after updateEditItem, so the first prefill keeps the
        // MoneyUtils formatting as given; later repopulations, such as on resume, pass through the
        // cents reformatting.
        taxAmtField.addTextChangedListener(setupTextWatcher(taxAmtField));
        discountField.addTextChangedListener(setupTextWatcher(discountField));
    }

    public void updateEditItem() {
        //make sure everything is empty first
        clearFields();

        // With no item, the cleared fields and zero labels are left as they are.
        if (myEditItem != null) {
            productNameField.setText(myEditItem.getsDescription());
            costField.setText(MoneyUtils.bDtoString(myEditItem.getiPrice()));

            // A positive stored tax percent selects percent mode; anything else selects amount
            // mode. For example, a percent of 8.25 puts "8.25" in the field, while a percent of 0
            // with a tax sub of 1.50 puts 1.50 there in amount mode.
            if (myEditItem.getiTaxPerc() != null &&
                    myEditItem.getiTaxPerc().compareTo(BigDecimal.ZERO) > 0) {
                isTaxPercent = true;
            } else {
                isTaxPercent = false;
            }

            // changeButton already runs recalc, but the labels set below overwrite its results
            // with the stored tax, discount and total.
            changeButton();

            if (isTaxPercent == true) {
                taxAmtField.setText(MoneyUtils.bDtoCleanString(myEditItem.getiTaxPerc()));
            } else {
                taxAmtField.setText(MoneyUtils.bDtoCleanString(myEditItem.getiTaxSub()));
            }

            if (myEditItem.getiTaxSub() != null) {
                taxTotalLabel.setText(MoneyUtils.bDtoString(myEditItem.getiTaxSub()));
            } else {
                taxTotalLabel.setText(getActivity().getResources().getString(R.string.zero_dollar_amount));
            }

            // A positive percent takes priority over a positive dollar discount; when both are
            // zero, the field stays empty and the discount mode is left unchanged.
            if (myEditItem.getiDiscountPerc() != null &&
                    myEditItem.getiDiscountPerc().compareTo(BigDecimal.ZERO) > 0) {
                isDiscountPercent = true;
                discountField.setText(MoneyUtils.bDtoCleanString(myEditItem.getiDiscountPerc()));
                toggleDiscountPercent();
            } else if (myEditItem.getiDiscountSub().compareTo(BigDecimal.ZERO) > 0) {
                isDiscountPercent = false;
                discountField.setText(MoneyUtils.bDtoCleanString(myEditItem.getiDiscountSub()));
                toggleDollarDiscount();
            }
            discountTotalLbl.setText(MoneyUtils.bDtoString(myEditItem.getiDiscountSub()));


            totalLabel.setText(MoneyUtils.bDtoString(myEditItem.getiTotal()));
        }
    }

    /**
     * Builds a fresh CalcItem with a quantity of one on each call. An empty field leaves its
     * setter uncalled, and the tax and the discount each feed exactly one of percent or sub,
     * depending on the current mode. The three labels then show what CalcItem computes.
     */
    private void recalc() {
        CalcItem item = new CalcItem();
        item.setiQuantity(BigDecimal.ONE);

        if (!isEmptyField(costField)) {
            item.setiPrice(new BigDecimal(MoneyUtils.bDStringCleaner(costField.getText().toString())));
        }

        if (isTaxPercent == true && !isEmptyField(taxAmtField)) {
            item.setiTaxPercent(new BigDecimal(MoneyUtils.bDStringCleaner(taxAmtField.getText().toString())));
        } else if (!isEmptyField(taxAmtField)) {
            item.setiTaxSub(new BigDecimal(MoneyUtils.bDStringCleaner(taxAmtField.getText().toString())));
        }

        if(isDiscountPercent == true && !isEmptyField(discountField)){
            item.setiDiscountPercent(new BigDecimal(MoneyUtils.bDStringCleaner(discountField.getText().toString())));
        } else if (!isEmptyField(discountField)){
            item.setiDiscountSub(new BigDecimal(MoneyUtils.bDStringCleaner(discountField.getText().toString())));
        }

        item.recalc();

        taxTotalLabel.setText(MoneyUtils.bDtoString(item.getiTaxSub()));
        discountTotalLbl.setText(MoneyUtils.bDtoString(item.getiDiscountSub()));
        totalLabel.setText(MoneyUtils.bDtoString(item.getiTotal()));
    }

    /**
     * Each edit is reinterpreted as a cent count. With "12.34" shown, typing 5 gives "12.345",
     * which is stripped to 12345 and divided to 123.45; deleting the last digit gives "12.3",
     * which becomes 1.23.
     */
    private TextWatcher setupTextWatcher(final EditText view) {
        return new TextWatcher() {
            private String current = "";

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches itself first because the setText below would otherwise fire
                // this callback again, without end.
                view.removeTextChangedListener(this);

                //strip formatting so the digits can be reparsed as cents
                String cleanString = s.toString().replaceAll("[$,.]", "");

                BigDecimal oldCleanParsed = cleanString.isEmpty() ? BigDecimal.ZERO : new BigDecimal(cleanString);

                BigDecimal oldParsed = oldCleanParsed.divide(MoneyUtils.bdOneHundred);

                String formatedOldParsed = MoneyUtils.bDtoCleanString(oldParsed);

                view.setText(formatedOldParsed);
                // Moves the cursor to the end so the next digit is appended to the cents.
                view.setSelection(formatedOldParsed.length());

                //repopulates the 'subtotals' ect.. every time user adds a key stroke
                recalc();

                //adds the listener back to the view
                view.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Shows the warning whenever any change starts while the text is eight characters
                // long, deletions included; nothing in this callback blocks the change.
                if (s.length() == 8) {
                    Toast.makeText(getActivity(), "Amount too large.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
    }

    @Override
    public void onClick(View v) {

        // The discount toggle needs its own recalc, while the tax toggle gets one through
        // changeButton.
        switch (v.getId()) {
            case R.id.edit_manual_tax_btn:
                checkTaxBtnTv();
                break;
            case R.id.edit_manual_cancel_button:
                this.dismiss();
                break;
            case R.id.edit_manual_continue_button:
                saveEditItem();
                break;
            case R.id.edit_manual_discount_btn:
                toggleDiscountBtn();
                recalc();
                break;
            default:
                break;
        }
    }

    /**
     * Makes the button match isTaxPercent, then recalculates so the labels reflect the new reading
     * of the unchanged tax field.
     */
    public void changeButton() {
        if (isTaxPercent == true) {
            taxTypeBtnTv.setText(getResources().getString(R.string.edit_item_tax_percent_label));
            taxTypeBtnTv.setTextColor(Color.BLACK);
            taxTypeBtnTv.setBackgroundResource(R.drawable.entry_box_style_button);
        } else {
            taxTypeBtnTv.setText(getResources().getString(R.string.edit_item_tax_amount_label));
            taxTypeBtnTv.setTextColor(Color.WHITE);
            taxTypeBtnTv.setBackgroundResource(R.drawable.entry_box_style_button_red_background);
        }

        recalc();
    }

    /**
     * Changes only the flag and the button's look; the caller in onClick runs recalc afterwards.
     */
    private void toggleDiscountBtn() {
        isDiscountPercent = !isDiscountPercent;

        if(isDiscountPercent == true){
            toggleDiscountPercent();
        } else {
            toggleDollarDiscount();
        }
    }

    private void toggleDiscountPercent(){
        discountBtn.setText("DISC %:");
        discountBtn.setTextColor(Color.BLACK);
        discountBtn.setBackgroundResource(R.drawable.entry_box_style_button);
    }

    private void toggleDollarDiscount(){
        discountBtn.setText("DISC $:");
        discountBtn.setTextColor(Color.WHITE);
        discountBtn.setBackgroundResource(R.drawable.entry_box_style_button_red_background);
    }

    /**
     * The new mode comes from the button's current label text rather than from the flag, so
     * changeButton must keep the two in step.
     */
    public void checkTaxBtnTv() {
        if (taxTypeBtnTv.getText().toString().equals(getResources().getString(R.string.edit_item_tax_percent_label))) {
            isTaxPercent = false;
        } else {
            isTaxPercent = true;
        }

        changeButton();
    }

    //this method updates the existing item and replaces the current item
    public void saveEditItem() {
        //repopulates the 'subtotals' ect.. every time user clicks save edit
        recalc();

        //field validation
        if (isEmptyField(costField)) {
            // An empty price blocks saving and shows this alert; the dialog stays open.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setMessage("Please enter a price.");

            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        } else if ((Globals.isDescriptionRequired() == true) && (productNameField.getText().toString().isEmpty())
                ) {
            // When a required description is missing, the only feedback is a red border, and no
            // code here resets it.
            Drawable myRecDrawable = getResources().getDrawable(R.drawable.entry_box_red_border);
            productNameField.setBackgroundDrawable(myRecDrawable);
        } else {
            //create a new item when none is being edited
            if (myEditItem == null) {
                myEditItem = new OrderItem();
            }

            myEditItem.setsDescription(productNameField.getText().toString());
            // Unlike in recalc, the raw field text is parsed here without bDStringCleaner.
            myEditItem.setiPrice(new BigDecimal(costField.getText().toString()));

            // In percent mode, the tax sub is read back from the label that recalc just filled. In
            // amount mode, the percent is stored as zero. With an empty field, the item keeps its
            // previous tax values.
            if (isTaxPercent == true && !isEmptyField(taxAmtField)) {
                myEditItem.setiTaxPerc(new BigDecimal(taxAmtField.getText().toString()));
                myEditItem.setiTaxSub(new BigDecimal(MoneyUtils.bDStringCleaner(taxTotalLabel.getText().toString())));
            } else if(!isEmptyField(taxAmtField)){
                myEditItem.setiTaxPerc(BigDecimal.ZERO);
                myEditItem.setiTaxSub(new BigDecimal(taxAmtField.getText().toString()));
            }

            // The discount follows the same pattern as the tax: the percent comes from the field
            // and the dollar sub from the label, or the amount comes from the field with a zero
            // percent.
            if (isDiscountPercent == true && !isEmptyField(discountField)) {
                myEditItem.setiDiscountPerc(new BigDecimal(discountField.getText().toString()));
                myEditItem.setiDiscountSub(new BigDecimal(MoneyUtils.bDStringCleaner(discountTotalLbl.getText().toString())));
            } else if (!isEmptyField(discountField)) {
                myEditItem.setiDiscountSub(new BigDecimal(discountField.getText().toString()));
                myEditItem.setiDiscountPerc(BigDecimal.ZERO);
            }

            // The total is taken from the label, so it depends on the recalc at the start of this
            // method.
            myEditItem.setiTotal(new BigDecimal(MoneyUtils.bDStringCleaner(totalLabel.getText().toString())));

            if (isEditItem) {
                //this gets sent through the edited item through the order
                eListener.passEditedItemToOrderBuilder(myEditItem);
            } else {
                eListener.passNonInventoryItem(myEditItem);
            }

            //close out the dialog
            this.dismiss();
        }

    }

    /**
     * Only a zero-length string counts as empty; whitespace or "0.00" do not.
     */
    public boolean isEmptyField(EditText view) {
        boolean isEmpty = false;

        if (view.getText().toString().isEmpty()) {
            isEmpty = true;
        }
        return isEmpty;
    }
}

/*
 * Builds the app's alert dialogs from one fragment class. Before showing it, a caller sets the
 * static TYPE, and for some alerts also the static reports flag or the email through setEmail.
 * onCreateDialog then passes a fresh AlertDialog.Builder to getBuilderType, which picks one
 * builder method to fill in the title, message, buttons and, for three alert types, an inflated
 * text field. Button presses come back through onClick and go to the host activity, which onAttach
 * requires to implement aDialogFragmentClickListener. Because TYPE and the reports flag are
 * static, every instance reads the same values, so they must be set right before each show.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.BatchXact;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

/**
 * Serves as its own listener both for the dialog buttons (DialogInterface) and for the clear
 * button inside the inflated layout (View), which is why the class has two onClick overloads.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener{
    
    /**
     * AndroidDialogFragment looks up this tag to remove an earlier copy before it shows a new one,
     * so each new show replaces the previous one.
     */
    public static String ALERTDIALOG_FRAGMENT_TAG  = "AlertDialog_Fragment_Tag";
    /**
     * Decides in onClick whether a positive press reports what is in the text field. It is set to
     * true by both email builders and by the ADD_DESCRIPTION case, and nothing here sets it back
     * to false.
     */
    private Boolean visibleEditText               = false;
    /**
     * Holds the host activity after the cast in onAttach; every button result goes through it.
     */
    public  aDialogFragmentClickListener aDialogFragmentClickListener; /* Interface */

    /**
     * The edit text is set only by the ADD_DESCRIPTION builder and the two email builders, and the
     * clear button only by the email builders. For every other alert type both stay null, which is
     * why removeKeyboard checks visibleEditText and onClick(View) checks the view id.
     */
    public ImageButton  alert_dialog_frag_clearBtn;  
    public EditText     alert_dialog_frag_edittext;
    
    /**
     * Prefills the text field in both email alerts. setEmail has to run before the dialog is
     * created for the address to appear.
     */
    private String sEmail;
    
    /**
     * Because this is static, one value is shared by all instances and carries over between shows.
     * getNoXactAlert reads it to choose between the activity-reports wording and the current-batch
     * wording.
     */
    private static Boolean activityReports = false;
    
    /**
     * Although this is an instance method, it writes the shared static flag, just as
     * setIsActivityReports does.
     */
    public void setActivityReports(boolean bool) {
    	this.activityReports = bool;
	}
    /**
     *  Indicator flags for dialog alerts
     */
    public static final int EMAIL_CB                      = 0;
    public static final int ADD_DESCRIPTION               = 1;
    public static final int REACTIVATE                    = 2;
    public static final int CANCEL_TRANSACTION            = 3;
    public static final int PRINTER_ON                    = 4;
    public static final int RESTART_DEVICE                = 5;
    public static final int EMAIL_AR                      = 9;
    public static final int CLEAR_ITEMS                   = 10;
    public static final int ARCB_NOXACTS                  = 11;
    public static final int DISCOUNT                      = 12;
    public static final int RELOAD_CONFIG                 = 13;
    public static final int UPLOAD_LOGS                   = 14;
    public static final int SEARCH_BARCODE                = 15;
    public static final int NO_PRINTERS                   = 16;
    public static final int NO_PRICE                      = 17;
    public static final int INVENTORY_SEARCH_ERROR        = 18;
    public static final int INVENTORY_SEARCH_NO_ITEMS     = 19;
    public static final int SEARCH_BARCODE_ERROR          = 20;
    public static final int INVALID_SIGNATURE_EMAIL       = 21;
    public static final int EMPTY_PHONE_LIST              = 22;
    public static final int AR_WARNING					  = 23;
    public static final int INVENTORY_MANAGE_EDIT		  = 24;
    public static final int INVENTORY_MANAGE_ADD		  = 25;
    public static final int INVENTORY_MANAGE_DELETE		  = 26;
    public static final int MP200_XACT_CANCEL			  = 27;
    public static final int MP200_CALL_SUPPORT 			  = 28;
    public static final int MP200_LOW_BATTERY			  = 29;
    public static final int XACT_TIMEOUT				  = 30;
    public static final int BAD_CARD_READ				  = 31;
    public static final int REVERSAL_ALERT				  = 32;
    
    /**
     * Indicator flag
     */
    public static int TYPE   = 999;

    /**
     * Passed to posBtnClicked when the alert shows no text field.
     */
    private String sPosBtn;
    
    public static boolean isActivityReports() {
		return activityReports;
	}

	public static void setIsActivityReports(boolean activityReports) {
		AlertDialogFragment.activityReports = activityReports;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // This makes sure that the container activity has implemented
        // the callback interface (aDialogFragmentClickListener). If not, it throws an exception
        try {
        	aDialogFragmentClickListener = (aDialogFragmentClickListener) activity;
        } 
        catch (ClassCastException e) {
            // Rethrown with the activity's description so the crash names the host that lacks the
            // interface.
            throw new ClassCastException(activity.toString() + " must implement aDialogFragmentClickListener");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
// -------------------------------------------------------------------------------------------------------------------- //
        
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // Remove Title & Corners
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // DialogFragment applies this to the dialog it shows, so the Back key does not dismiss any
        // of these alerts.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
            
// -------------------------------------------------------------------------------------------------------------------- //
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The alert content comes from the static TYPE at creation time, so TYPE must be set
        // before show(). Changing it afterwards does not affect a dialog that is already built.
        builder = getBuilderType(builder);
   
// -------------------------------------------------------------------------------------------------------------------- //

        return builder.create(); 
    }
    
 // -------------------------------------------------------------------------------------------------------------------- //
    
    @Override
    public void onStart() {    
        super.onStart();
    }
    
    
// ----------------------------------------------------------------------------------------------------------------------------
   
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	
        // On a positive press, AlertDialog's own button handling dismisses the dialog after this
        // callback. The negative branch also calls dismiss itself.
        if (which == DialogInterface.BUTTON_POSITIVE )
        {
        	// Example: for EMAIL_AR, if the user edits the prefilled address, posBtnClicked
        	// receives the edited text and not sEmail.
        	if (visibleEditText)
        	{
        		String sDesc  = alert_dialog_frag_edittext.getText().toString();
                aDialogFragmentClickListener.posBtnClicked(sDesc);
        	}
        	else
        	{
        		aDialogFragmentClickListener.posBtnClicked(sPosBtn);
        	} 
        }

        else
        {
            // Any button other than the positive one lands here and is reported as a negative
            // press with an empty string.
            aDialogFragmentClickListener.negBtnClicked("");
            super.dismiss();
        }
    }
    
    /**
     * Hides the soft keyboard for the text field and does nothing for alerts without one. The
     * dialog must already be built so the field exists, and the fragment must be attached because
     * this uses getActivity().
     */
    public void removeKeyboard()
    {
    	if (visibleEditText)
    	{
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.alert_dialog_frag_edittext.getWindowToken(), 0);
    	}
    }
	
 // =========================================================================================== //
    
    /**
     * Custom methods to set and get alert messages
     */
    public static int getTYPE() {
        return TYPE;
    }
    
    /**
     * The value is static, so callers can set it before any instance exists, and it stays in
     * effect for every later instance until it is set again.
     */
    public static void setTYPE(int TYPE) {
        AlertDialogFragment.TYPE = TYPE;
    }
    
 // =========================================================================================== //
    
    // Add description
    public Builder getAddDescription(Builder builder)
    {
        // This builder sets neither visibleEditText nor the clear button; getBuilderType sets the
        // flag before calling it. Called directly, it would leave the positive press reporting
        // sPosBtn instead of the typed text.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setMessage(R.string.enter_description_label);
        builder.setTitle(R.string.add_description_title); 
        builder.setPositiveButton(R.string.add_button_label, this);
        builder.setNegativeButton(R.string.cancel_button_label, this);

        // Inflated with no parent because the builder takes the view through setView. The field
        // reference is kept so onClick and removeKeyboard can read it.
        View editTextView = inflater.inflate(R.layout.adialog_fragment, null);
        alert_dialog_frag_edittext = (EditText) editTextView.findViewById(R.id.alert_dialog_edittext);
        builder.setView(editTextView);
        
        return builder;
    }
    
    // Cancel Transaction (Dialog)
    public Builder getCancelTransaction(Builder builder)
    {
        // Yes goes through onClick to posBtnClicked, and No goes to negBtnClicked with an empty
        // string and dismisses the dialog.
        builder.setMessage(R.string.process_cancel_text);
        builder.setTitle(R.string.cancel_transaction_title);
        builder.setPositiveButton(R.string.yes_button_label, this);
        builder.setNegativeButton(R.string.no_button_label, this);
        
        return builder;
    }
    
    // Return Alert
    public Builder getEmailAR(Builder builder)
    {
    	// Sets the flag here, so the positive press sends whatever the field holds.
    	visibleEditText = true;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setMessage(R.string.return_alert_message);
        builder.setTitle(R.string.return_alert_title); 
        builder.setPositiveButton(R.string.process_label, this);
        builder.setNegativeButton(R.string.cancel_button_label, this);

        View editTextView = inflater.inflate(R.layout.adialog_fragment, null);
        alert_dialog_frag_edittext = (EditText) editTextView.findViewById(R.id.alert_dialog_edittext);
        
        // If setEmail was never called, sEmail is null, and TextView shows null as an empty field.
        alert_dialog_frag_edittext.setText(sEmail);
        
        alert_dialog_frag_clearBtn = (ImageButton) editTextView.findViewById(R.id.alert_dialog_clear_button);
        // Clicks go to onClick(View), which empties the field. The button is made visible only
        // here and in getCBEmailAlert, so in the ADD_DESCRIPTION alert it keeps whatever
        // visibility the layout gives it.
        alert_dialog_frag_clearBtn.setOnClickListener(this);
        alert_dialog_frag_clearBtn.setVisibility(View.VISIBLE);
        
        builder.setView(editTextView);
        
        return builder;
    }
    
    // Void Alert
    public Builder getCBEmailAlert(Builder builder)
    {
    	// Uses the same layout, prefill and clear-button wiring as getEmailAR; only the message
    	// and title resources differ.
    	visibleEditText = true;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setMessage(R.string.void_alert_message);
        builder.setTitle(R.string.void_alert_title); 
        builder.setPositiveButton(R.string.process_label, this);
        builder.setNegativeButton(R.string.cancel_button_label, this);

        View editTextView = inflater.inflate(R.layout.adialog_fragment, null);
        alert_dialog_frag_edittext = (EditText) editTextView.findViewById(R.id.alert_dialog_edittext);
        
        alert_dialog_frag_edittext.setText(sEmail);
        
        alert_dialog_frag_clearBtn = (ImageButton) editTextView.findViewById(R.id.alert_dialog_clear_button);
        alert_dialog_frag_clearBtn.setOnClickListener(this);
        alert_dialog_frag_clearBtn.setVisibility(View.VISIBLE);
        
        builder.setView(editTextView);
        
        return builder;
    }

    public Builder getReactivate(Builder builder)
    {
        builder.setMessage(R.string.reactivate_prompt_label);
        builder.setTitle(R.string.reactivate_title);
        builder.setPositiveButton(R.string.yes_button_label, this);
        builder.setNegativeButton(R.string.no_button_label, this);
        builder.setCancelable(false);
    
        return builder;
    }
    
    public Builder getPrinterOn(Builder builder)
    {
        builder.setMessage(R.string.process_printer_on);
        builder.setTitle(R.string.print_title);
        builder.setPositiveButton(R.string.ok_button_label, this);
        builder.setNegativeButton(R.string.cancel_button_label, this);
        
        return builder;
    }   
  
    public Builder getRestartDevice(Builder builder)
    {  
        // No buttons are added and the fragment is not cancelable, so this alert stays on screen
        // until code dismisses it, and onClick is never called for it.
        builder.setMessage(R.string.reset_device_instruction);
        builder.setTitle(R.string.reset_device_title);
    
        return builder;
    }

    public Builder getClearItems(Builder builder)
    {
        builder.setMessage(R.string.clear_items_list);
        builder.setTitle(R.string.clear_items_list_title);
        builder.setPositiveButton(R.string.yes_button_label, this);
        builder.setNegativeButton(R.string.no_button_label, this);
        
        return builder;
    }
    
    public Builder getNoXactAlert(Builder builder)
    {
    	// Reads the static flag, which setActivityReports or setIsActivityReports must set before
    	// the show. The default of false gives the current-batch text.
    	if (activityReports){
    		builder.setMessage(R.string.activity_reports_no_transactions);
    		builder.setTitle(R.string.activity_reports);
    	} else {
    		builder.setMessage(R.string.current_batch_no_transactions);
    		builder.setTitle(R.string.currentbatch_type_label);
    	}
		// With a single OK button and no text field, pressing it calls posBtnClicked with sPosBtn.
		// The other one-button alerts below behave the same way.
		builder.setPositiveButton(R.string.ok_button_label, this);

        return builder;
    }
    
    public Builder getDiscountAlert(Builder builder)
    {
    	builder.setMessage(R.string.discount_alert_message);
    	builder.setTitle(R.string.discount_alert_title);
    	builder.setPositiveButton(R.string.ok_button_label, this);
    	
    	return builder;
    }
    
    public Builder getReloadConfigAlert(Builder builder)
    {
    	builder.setMessage(R.string.reload_config_alert_message);
    	builder.setTitle(R.string.reload_config_alert_title);
    	builder.setPositiveButton(R.string.yes_button_label, this);
    	builder.setNegativeButton(R.string.no_button_label, this);
    	
    	return builder;
    }
    
    public Builder getUploadLogsAlert(Builder builder)
    {
    	builder.setMessage(R.string.upload_logs_alert_message);
    	builder.setTitle(R.string.upload_logs_alert_title);
    	builder.setPositiveButton(R.string.yes_button_label, this);
    	builder.setNegativeButton(R.string.no_button_label, this);
    	
    	return builder;
    }
    
    public Builder getBarcodeNotFoundAlert(Builder builder)
    {
    	builder.setMessage(R.string.search_barcode_not_found_message);
    	builder.setTitle(R.string.search_barcode_title);
    	builder.setPositiveButton(R.string.ok_button_label, this);
    	
    	return builder;
    }
    
    public Builder getBarcodeSearchErrorAlert(Builder builder)
    {
    	builder.setMessage(R.string.search_barcode_error_message);
    	builder.setTitle(R.string.search_error);
    	builder.setPositiveButton(R.string.ok_button_label, this);
    	
    	return builder;
    }
    
    public Builder getNoPrintersAlert(Builder builder)
    {
    	builder.setMessage(R.string.printer_none_found);
    	builder.setTitle(R.string.printer_search);
    	builder.setPositiveButton(R.string.ok_button_label, this);
    	
    	return builder;
    }
    
    public Builder getNoPriceAlert(Builder builder)
    {
    	// No title is set, so only the message and the OK button are shown.
    	builder.setMessage(R.string.please_enter_price);
    	builder.setPositiveButton(R.string.ok_button_label, this);
    	
    	return builder;
    }
    
    public Builder getInventorySearchErrorAlert(Builder builder)
    {
    	// getResources() needs the fragment to be attached, which holds here because the builders
    	// run from onCreateDialog.
    	builder.setTitle(this.getResources().getString(R.string.search_error));
    	builder.setMessage(this.getResources().getString(R.string.inventory_search_error));
    	builder.setPositiveButton(this.getResources().getString(R.string.ok_button_label), this);

    	return builder;
    }
    
    public Builder getInventorySearchNoItemsAlert(Builder builder)
    {
    	builder.setTitle(this.getResources().getString(R.string.search));
    	builder.setMessage(this.getResources().getString(R.string.inventory_search_no_items));
    	builder.setPositiveButton(this.getResources().getString(R.string.ok_button_label), this);
    	
    	return builder;
    }
    
    public Builder getSignatureEmailAlert(Builder builder)
    {
    	// The title, message and button text are fixed English strings rather than resources, so
    	// they do not follow the device language. The same applies to the literal titles in the
    	// error, info, timeout and call-support alerts below.
    	builder.setTitle("Invalid Email Address")
    			.setMessage("Please enter a valid email address.")
    			.setPositiveButton("OK", this);
    	
    	return builder;
    }
    
    public Builder getEmptyPhoneListAlert(Builder builder)
    {
    	builder.setTitle("Error").setMessage("There are no terminals to load.").
    		setPositiveButton("OK", this);
    	
    	return builder;
    }
    
    public Builder getARWarningAlert(Builder builder)
    {
    	builder.setTitle("Info").setMessage(getString(R.string.arwarningalert)).
    		setPositiveButton(getString(R.string.ok_button_label), this);
    	
    	return builder;
    }
    
    public Builder getInventoryManageEditAlert(Builder builder)
    {
    	// Shows only a message with Yes and Cancel: Yes reports sPosBtn, and Cancel reports an
    	// empty string and dismisses the dialog.
    	builder.setMessage(R.string.edit_inventory_item_msg)
			.setPositiveButton(R.string.yes, this)
			.setNegativeButton(R.string.cancel, this);
    	
    	return builder;
    }
    
    public Builder getInventoryManageAddAlert(Builder builder)
    {
    	builder.setMessage(R.string.add_inventory_item_msg)
    		.setPositiveButton(getString(R.string.yes), this)
    		.setNegativeButton(R.string.cancel, this);
    	
    	return builder;
    }
    
    public Builder getInventoryManageDeleteAlert(Builder builder)
    {
    	builder.setMessage(R.string.delete_inventory_item_msg)
    		.setPositiveButton(R.string.yes, this)
    		.setNegativeButton(R.string.cancel, this);

    	return builder;
    }
    
    public Builder getMP200XactCancelledAlert(Builder builder)
    {
    	builder.setTitle(getString(R.string.xact_cancelled_title))
    		.setMessage(getString(R.string.xact_cancelled_alert))
    			.setPositiveButton(getString(R.string.ok_button_label), this);
    	
    	return builder;
    }
    
    public Builder getCallSupportAlert(Builder builder)
    {
    	builder.setTitle("Error")
    		.setMessage(getString(R.string.call_support))
    			.setPositiveButton(getString(R.string.ok), this);
    	
    	return builder;
    }
    
    public Builder getLowBatteryAlert(Builder builder)
    {
    	builder.setTitle(getString(R.string.low_battery))
    			.setMessage(getString(R.string.please_charge_device))
    				.setPositiveButton(getString(R.string.ok), this);
    	
    	return builder;
    }
    
    public Builder getXactTimeoutAlert(Builder builder)
    {
    	builder.setTitle("Timeout")
    		.setMessage(getString(R.string.xact_timeout))
    			.setPositiveButton(getString(R.string.ok), this);
    	
    	return builder;
    }
    
    public Builder getCardReadErrorAlert(Builder builder)
    {
    	builder.setTitle(getString(R.string.error))
    		.setMessage(getString(R.string.error_reading_card))
    			.setPositiveButton(getString(R.string.ok), this);
    	
    	return builder;
    }
    
    public Builder getReversalAlert(Builder builder)
    {
    	builder.setTitle(R.string.transaction_declined)
    	.setMessage(getString(R.string.reversal_message))
    		.setPositiveButton(getString(R.string.ok), this);
		
		return builder;
    }
    
    public Builder getBuilderType(Builder builder)
    {
        // The case labels are the constants above. 6 to 8 have no constant and no case. A new
        // constant needs its own case here, or the dialog comes out empty.
        switch(getTYPE())
        {
		case EMAIL_CB:
			builder = getCBEmailAlert(builder);
		break;
			
		case ADD_DESCRIPTION :
			// The flag is set here, before the builder runs, because getAddDescription does not
			// set it itself.
			visibleEditText = true;
			builder = getAddDescription(builder);
		break;
			
		case REACTIVATE:
			builder = getReactivate(builder);
		break;
		
		case CANCEL_TRANSACTION:
			builder = getCancelTransaction(builder);
		break;
		
		case PRINTER_ON:
			builder = getPrinterOn(builder);
		break;
		
		case RESTART_DEVICE:
			builder = getRestartDevice(builder);
		break;
		
		case EMAIL_AR:
			builder = getEmailAR(builder);
		break;
		
		case CLEAR_ITEMS:
			builder = getClearItems(builder);
		break;
		
		case ARCB_NOXACTS:
			builder = getNoXactAlert(builder);
		break;
		
		case DISCOUNT:
			builder = getDiscountAlert(builder);
		break;
		
		case RELOAD_CONFIG:
			builder = getReloadConfigAlert(builder);
		break;
		
		case UPLOAD_LOGS:
			builder = getUploadLogsAlert(builder);
		break;
		
		case SEARCH_BARCODE:
			builder = getBarcodeNotFoundAlert(builder);
		break;
		
		case NO_PRINTERS:
			builder = getNoPrintersAlert(builder);
		break;
		
		case NO_PRICE:
			builder = getNoPriceAlert(builder);
		break;
		
		case INVENTORY_SEARCH_ERROR:
			builder = getInventorySearchErrorAlert(builder);
		break;
		
		case INVENTORY_SEARCH_NO_ITEMS:
			builder = getInventorySearchNoItemsAlert(builder);
		break;
		
		case SEARCH_BARCODE_ERROR:
			builder = getBarcodeSearchErrorAlert(builder);
		break;
		
		case INVALID_SIGNATURE_EMAIL:
			builder = getSignatureEmailAlert(builder);
		break;
		
		case EMPTY_PHONE_LIST:
			builder = getEmptyPhoneListAlert(builder);
		break;
		
		case AR_WARNING:
			builder = getARWarningAlert(builder);
		break;
		
		case INVENTORY_MANAGE_EDIT:
			builder = getInventoryManageEditAlert(builder);
		break;
		
		case INVENTORY_MANAGE_ADD:
			builder = getInventoryManageAddAlert(builder);
		break;
		
		case INVENTORY_MANAGE_DELETE:
			builder = getInventoryManageDeleteAlert(builder);
		break;
		
		case MP200_XACT_CANCEL:
			builder = getMP200XactCancelledAlert(builder);
		break;
		
		case MP200_CALL_SUPPORT:
			builder = getCallSupportAlert(builder);
		break;
		
		case MP200_LOW_BATTERY:
			builder = getLowBatteryAlert(builder);
		break;
		
		case XACT_TIMEOUT:
			builder = getXactTimeoutAlert(builder);
			break;
			
		case BAD_CARD_READ:
			builder = getCardReadErrorAlert(builder);
			break;
			
		case REVERSAL_ALERT:
			builder = getReversalAlert(builder);
			break;	
			
        }
        
        return builder;
    }

	
	public void setEmail(BatchXact xact) {
		// Stores the transaction's address now. It must run before onCreateDialog for the email
		// alerts to be prefilled.
		sEmail = xact.getsEmail();
	}

	@Override
	public void onClick(View v) {
		// The clear button is the only view registered with this listener, so any other id is
		// ignored.
		if (v.getId() == R.id.alert_dialog_clear_button)
		{
			alert_dialog_frag_edittext.setText("");
		}
	}

}

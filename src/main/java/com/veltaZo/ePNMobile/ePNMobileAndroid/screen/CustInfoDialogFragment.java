/*
 * Dialog that collects a customer's name, company, address, email, phone and invoice number for
 * the current Transaction. onCreateView binds the fields and takes the shared transaction, and
 * onStart sizes the dialog and fills the fields from it. Done copies the fields back into the
 * transaction and validates them. Only on success does it call the host's nextButtonClickCustInfo
 * and dismiss. The host activity must implement the base listeners' OnCustInfoClickListener, which
 * onAttach checks.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.DisplayUtils;

public class CustInfoDialogFragment extends DialogFragment implements View.OnClickListener, View.OnFocusChangeListener
{
	// the current transaction
	private Transaction myTransaction;
	/**
	 * Fully qualified because the nested interface below shares the simple name; this field uses
	 * the base listeners type, not the nested one.
	 */
	private com.veltaZo.ePNMobile.base.listeners.OnCustInfoClickListener custInfoClickListener;
	
	public static final String CUSTINFO_FRAGMENT_TAG = "CustInfo_Fragment_Tag";
	
	private ImageButton addinfo_cust_imagebutton, addinfo_cancel_button, addinfo_done_button;
	
	private EditText addinfo_firstname_edittext, addinfo_lastname_edittext, addinfo_company_edittext, addinfo_streetaddress_edittext;
	private EditText addinfo_city_edittext, addinfo_state_edittext, addinfo_zip_edittext, addinfo_email_edittext, addinfo_phone_edittext;
	private EditText addinfo_qbinvoicenum_edittext;
	
	public interface OnCustInfoClickListener 
	{
		public void nextButtonClickCustInfo();
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		try 
		{
			// A host that does not implement the base listeners' OnCustInfoClickListener fails
			// here with a ClassCastException naming the activity.
			custInfoClickListener = (com.veltaZo.ePNMobile.base.listeners.OnCustInfoClickListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnCustInfoClickListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle("Add Drivers Lisence Information");
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The transparent window background lets only the inflated layout's own background show;
		// the soft keyboard starts hidden.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Outside touches cancel the dialog only when the host activity's string form contains
		// that PayInfo class name. For every other host the user must press Cancel or Done.
		if(getActivity().toString().contains("com.veltaZo.ePNAndroid.tablet.screen.PayInfo"))
		{
			dialog.setCanceledOnTouchOutside(true);
		}
		else
		{
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.addinfo_fragment, container, false);
		
		// The shared transaction that updateTransact writes and updateScreen reads.
		myTransaction = Transaction.getTransaction();
		
		addinfo_cust_imagebutton = (ImageButton) view.findViewById(R.id.addinfo_cust_imagebutton);
		addinfo_cust_imagebutton.setOnClickListener(this);
		
		addinfo_firstname_edittext = (EditText) view.findViewById(R.id.addinfo_firstname_edittext);
		addinfo_lastname_edittext = (EditText) view.findViewById(R.id.addinfo_lastname_edittext);
		addinfo_company_edittext = (EditText) view.findViewById(R.id.addinfo_company_edittext);
		addinfo_streetaddress_edittext = (EditText) view.findViewById(R.id.addinfo_streetaddress_edittext);
		addinfo_city_edittext = (EditText) view.findViewById(R.id.addinfo_city_edittext);
		addinfo_state_edittext = (EditText) view.findViewById(R.id.addinfo_state_edittext);
		addinfo_zip_edittext = (EditText) view.findViewById(R.id.addinfo_zip_edittext);
		
		addinfo_email_edittext = (EditText) view.findViewById(R.id.addinfo_email_edittext);
		// Only the email field gets a focus listener, so it alone is checked as focus moves; the
		// other fields are checked only on Done.
		addinfo_email_edittext.setOnFocusChangeListener(this);
		
		addinfo_phone_edittext = (EditText) view.findViewById(R.id.addinfo_phone_edittext);
		
		addinfo_qbinvoicenum_edittext = (EditText) view.findViewById(R.id.addinfo_qbinvoicenum_edittext);
		
		addinfo_cancel_button = (ImageButton) view.findViewById(R.id.addinfo_cancel_button);
		addinfo_cancel_button.setOnClickListener(this);
		
		addinfo_done_button = (ImageButton) view.findViewById(R.id.addinfo_done_button);
		addinfo_done_button.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Sizes the dialog with 0.6 passed for both factors, then refills every field from the
		// transaction, so reopening shows what was saved on the last Done.
		DisplayUtils.scaleDisplaySize(getActivity(), getDialog(), .6, .6);
		updateScreen();
	}
	
	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
		case R.id.addinfo_done_button:
			
			Log.i("CustInfoFragment", "Done clicked");
			
			// Fields are written into the transaction before validation, so even input that fails
			// the check is kept there; updateScreen then writes the same values back. If
			// validation fails, the dialog stays open with the failing field outlined in red.
			updateTransact();
			updateScreen();
			
			if (validCustInfo())
			{
				custInfoClickListener.nextButtonClickCustInfo();
				super.dismiss();
			}
			break;
		case R.id.addinfo_cancel_button:
			
			Log.i("CustInfoFragment", "Cancel clicked");
			
			// Cancel dismisses without calling updateTransact, so edits made since the last Done
			// never reach the transaction.
			super.dismiss();
			break;
		}
	}
	
	/**
	 * Runs on both gaining and losing focus. While the email is invalid it pulls focus back to
	 * that field, so the user cannot leave it until it is fixed or emptied.
	 */
	public void onFocusChange(View v, boolean hasFocus) 
	{
		switch(v.getId())
		{
		case R.id.addinfo_email_edittext:
			
			if (!validEmail())
				addinfo_email_edittext.requestFocus();
			
			break;
		}
	}	
	
	/**
	 * An empty email passes. A non-empty one only has to contain both '@' and '.' anywhere, so
	 * "a@b" fails and "x.y@z" passes. It sets the red or normal border as a side effect.
	 */
	private boolean validEmail()
	{
		if(addinfo_email_edittext.getText().length() > 0)
		{
			String email = addinfo_email_edittext.getText().toString();
			
			if ((!email.contains("@")) || (!email.contains(".")))
			{
				addinfo_email_edittext.setBackgroundResource(R.drawable.entry_box_red_border);
				
				return false;
			}
		}
		
		addinfo_email_edittext.setBackgroundResource(R.drawable.entry_box);
		
		return true;
	}
	
	/**
	 * A field counts as empty only at length 0, so whitespace-only input is accepted as filled.
	 */
	private boolean validCustInfo()
	{
		// Checking stops at the first failing field, so only that field gets the red border.
		// Fields that passed before it are reset to the normal box. Pay types other than 2 only
		// check the email.
		// payment type 2 requires names and a phone number
		if (myTransaction.PayType.get() == PaymentType.CHECK)
		{
			// names
			if(addinfo_firstname_edittext.getText().length() < 1)
			{
				addinfo_firstname_edittext.setBackgroundResource(R.drawable.entry_box_red_border);
				return false;
			}
			
			addinfo_firstname_edittext.setBackgroundResource(R.drawable.entry_box);
			
			if(addinfo_lastname_edittext.getText().length() < 1)
			{
				addinfo_lastname_edittext.setBackgroundResource(R.drawable.entry_box_red_border);
				return false;
			}
			
			addinfo_lastname_edittext.setBackgroundResource(R.drawable.entry_box);
			
			// phone number
			if(addinfo_phone_edittext.getText().length() < 1)
			{
				addinfo_phone_edittext.setBackgroundResource(R.drawable.entry_box_red_border);
				return false;
			}
			
			addinfo_phone_edittext.setBackgroundResource(R.drawable.entry_box);
		}
		
		// email validation
		if(addinfo_email_edittext.getText().length() > 0)
		{
			// Same '@' and '.' rule as validEmail, repeated inline, with the same border side
			// effect.
			String email = addinfo_email_edittext.getText().toString();
			
			if ((!email.contains("@")) || (!email.contains(".")))
			{
				addinfo_email_edittext.setBackgroundResource(R.drawable.entry_box_red_border);
				
				return false;
			}
		}
		
		addinfo_email_edittext.setBackgroundResource(R.drawable.entry_box);
		
		return true;
	}
	
	private void updateTransact()
	{
		// Copies every field, empty ones included, so a blank field overwrites any earlier value
		// in the transaction.
		myTransaction.FirstName = addinfo_firstname_edittext.getText().toString();
		myTransaction.LastName = addinfo_lastname_edittext.getText().toString();
		myTransaction.BillingAddr.Address1 = addinfo_streetaddress_edittext.getText().toString();
		myTransaction.BillingAddr.Zip = addinfo_zip_edittext.getText().toString();
		myTransaction.BillingAddr.City = addinfo_city_edittext.getText().toString();
		myTransaction.BillingAddr.Company = addinfo_company_edittext.getText().toString();
		myTransaction.BillingAddr.State = addinfo_state_edittext.getText().toString();
		myTransaction.Email = addinfo_email_edittext.getText().toString();
		myTransaction.Phone = addinfo_phone_edittext.getText().toString();
		myTransaction.QBInvoice = addinfo_qbinvoicenum_edittext.getText().toString();
	}
	
	private void updateScreen()
	{
		// Inverse of updateTransact over the same ten fields, so a Done round trip leaves the
		// screen matching the transaction.
		addinfo_firstname_edittext.setText(myTransaction.FirstName);
		addinfo_lastname_edittext.setText(myTransaction.LastName);
		addinfo_streetaddress_edittext.setText(myTransaction.BillingAddr.Address1);
		addinfo_zip_edittext.setText(myTransaction.BillingAddr.Zip);
		addinfo_email_edittext.setText(myTransaction.Email);
		addinfo_company_edittext.setText(myTransaction.BillingAddr.Company);
		addinfo_city_edittext.setText(myTransaction.BillingAddr.City);
		addinfo_state_edittext.setText(myTransaction.BillingAddr.State);
		addinfo_phone_edittext.setText(myTransaction.Phone);
		addinfo_qbinvoicenum_edittext.setText(myTransaction.QBInvoice);
	}	
}

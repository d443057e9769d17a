/*
 * Collects customer billing and contact details for the transaction returned by
 * Transaction.getTransaction(), then hands control back to the hosting activity through
 * OnCustInfoClickListener. Fields are filled from the transaction in onStart, copied back into it
 * when Done is pressed, and shown again before validation runs. Cancel asks the host to remove
 * this fragment; Done asks it to move on only when validCustInfo passes. The host activity must
 * implement the listener interface, and onStart and onClick both rely on the views that
 * onCreateView looks up.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class CustInfoFragment extends AndroidFragment implements View.OnClickListener {

	public static final String CUSTINFO_FRAGMENT_TAG = "CustInfo_Fragment_Tag";
	private ImageButton addinfo_cancel_button;
	private ImageButton addinfo_done_button;
	private ImageButton addinfo_cust_imagebutton;

	private EditText addinfo_firstname_edittext;
	private EditText addinfo_lastname_edittext;
	private EditText addinfo_company_edittext;
	private EditText addinfo_streetaddress_edittext;
	private EditText addinfo_city_edittext;

	private EditText addinfo_zip_edittext;
	private EditText addinfo_state_edittext;
	private EditText addinfo_email_edittext;
	private EditText addinfo_phone_edittext;
	private EditText addinfo_qbinvoicenum_edittext;

	/**
	 * Set in onAttach from the hosting activity; every Cancel and Done click is routed through it.
	 */
	private OnCustInfoClickListener custInfoClickListener;

	/**
	 * Captured in onCreateView; updateScreen and validCustInfo read it and updateTransact writes
	 * it.
	 */
	private Transaction myTransaction;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time with a clearer message if the host activity does not implement the
		// callback interface, rather than failing later on the first click.
		try {
			custInfoClickListener = (OnCustInfoClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCustInfoClickListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.addinfo_fragment, container,
				false);

		// Taken before the views are wired so updateScreen, run from onStart, has a transaction to
		// read.
		myTransaction = Transaction.getTransaction();

		addinfo_cust_imagebutton = (ImageButton) rootView
				.findViewById(R.id.addinfo_cust_imagebutton);
		addinfo_cust_imagebutton.setOnClickListener(this);

		addinfo_firstname_edittext = (EditText) rootView
				.findViewById(R.id.addinfo_firstname_edittext);

		addinfo_lastname_edittext = (EditText) rootView
				.findViewById(R.id.addinfo_lastname_edittext);

		addinfo_company_edittext = (EditText) rootView
				.findViewById(R.id.addinfo_company_edittext);

		addinfo_streetaddress_edittext = (EditText) rootView
				.findViewById(R.id.addinfo_streetaddress_edittext);

		addinfo_city_edittext = (EditText) rootView
				.findViewById(R.id.addinfo_city_edittext);

		addinfo_state_edittext = (EditText) rootView
				.findViewById(R.id.addinfo_state_edittext);

		addinfo_zip_edittext = (EditText) rootView
				.findViewById(R.id.addinfo_zip_edittext);

		addinfo_email_edittext = (EditText) rootView
				.findViewById(R.id.addinfo_email_edittext);

		addinfo_phone_edittext = (EditText) rootView
				.findViewById(R.id.addinfo_phone_edittext);

		addinfo_qbinvoicenum_edittext = (EditText) rootView
				.findViewById(R.id.addinfo_qbinvoicenum_edittext);

		addinfo_cancel_button = (ImageButton) rootView
				.findViewById(R.id.addinfo_cancel_button);
		addinfo_cancel_button.setOnClickListener(this);

		addinfo_done_button = (ImageButton) rootView
				.findViewById(R.id.addinfo_done_button);
		addinfo_done_button.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refills every field from the transaction each time the fragment starts, so text typed
		// but never saved through Done is replaced by the stored values.
		updateScreen();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.addinfo_cancel_button:
			Log.i("CustInfoFragment", "Cancel clicked");
			custInfoClickListener.removeCustInfoFragment();
			break;
		case R.id.addinfo_done_button:
			Log.i("CustInfoFragment", "Done clicked");
			// Saved before validating, so the transaction keeps what was typed even when
			// validation fails and the screen stays open.
			updateTransact();
			updateScreen();

			if (validCustInfo()) {
				custInfoClickListener.nextButtonClickCustInfo();
			}
			break;
		}

	}

	// return true if the email is empty or looks valid and, for pay type 2,
	// first name, last name and phone have been filled in
	private boolean validCustInfo() {

		if (myTransaction.PayType.get() == PaymentType.CHECK) {

			// Checks stop at the first empty required field, so later fields keep whatever border
			// they had; for example, with an empty first name, last name and phone are not
			// re-styled.
			if (addinfo_firstname_edittext.getText().length() < 1) {
				addinfo_firstname_edittext
						.setBackgroundResource(R.drawable.entry_box_red_border);
				return false;
			} else {
				addinfo_firstname_edittext
						.setBackgroundResource(R.drawable.entry_box);
			}

			if (addinfo_lastname_edittext.getText().length() < 1) {
				addinfo_lastname_edittext
						.setBackgroundResource(R.drawable.entry_box_red_border);
				return false;
			} else {
				addinfo_lastname_edittext
						.setBackgroundResource(R.drawable.entry_box);
			}

			if (addinfo_phone_edittext.getText().length() < 1) {
				addinfo_phone_edittext
						.setBackgroundResource(R.drawable.entry_box_red_border);
				return false;
			} else {
				addinfo_phone_edittext
						.setBackgroundResource(R.drawable.entry_box);
			}

		}

		if (addinfo_email_edittext.getText().length() > 0) {

			String email = addinfo_email_edittext.getText().toString();

			if (!email.contains("@") || !email.contains(".")) {
				addinfo_email_edittext
						.setBackgroundResource(R.drawable.entry_box_red_border);
				return false;
			}
		}
		// The border is reset only when the email passes, which includes the empty case.
		addinfo_email_edittext.setBackgroundResource(R.drawable.entry_box);

		return true;
	}

	/**
	 * Copies each field's text into the transaction, overwriting earlier values with whatever is
	 * on screen, including empty strings.
	 */
	private void updateTransact() {
		myTransaction.FirstName = addinfo_firstname_edittext.getText()
				.toString();
		myTransaction.LastName = addinfo_lastname_edittext.getText()
				.toString();

		myTransaction.BillingAddr.Address1 = addinfo_streetaddress_edittext
				.getText().toString();
		myTransaction.BillingAddr.Zip = addinfo_zip_edittext.getText()
				.toString();
		myTransaction.BillingAddr.City = addinfo_city_edittext.getText()
				.toString();
		myTransaction.BillingAddr.Company = addinfo_company_edittext.getText()
				.toString();
		myTransaction.BillingAddr.State = addinfo_state_edittext.getText()
				.toString();

		myTransaction.Email = addinfo_email_edittext.getText().toString();

		myTransaction.Phone = addinfo_phone_edittext.getText().toString();
		myTransaction.QBInvoice = addinfo_qbinvoicenum_edittext.getText()
				.toString();
	}

	/**
	 * Mirror of updateTransact: each value it saves is shown again in the same field here.
	 */
	private void updateScreen() {
		addinfo_firstname_edittext.setText(myTransaction.FirstName);
		addinfo_lastname_edittext.setText(myTransaction.LastName);

		addinfo_streetaddress_edittext
				.setText(myTransaction.BillingAddr.Address1);
		addinfo_zip_edittext.setText(myTransaction.BillingAddr.Zip);

		addinfo_email_edittext.setText(myTransaction.Email);

		addinfo_company_edittext.setText(myTransaction.BillingAddr.Company);
		addinfo_city_edittext.setText(myTransaction.BillingAddr.City);
		addinfo_state_edittext.setText(myTransaction.BillingAddr.State);

		addinfo_phone_edittext.setText(myTransaction.Phone);
		addinfo_qbinvoicenum_edittext.setText(myTransaction.QBInvoice);
	}

	/**
	 * Implemented by the hosting activity; removeCustInfoFragment is called on Cancel and
	 * nextButtonClickCustInfo after a Done that passes validation.
	 */
	public interface OnCustInfoClickListener {
		public void removeCustInfoFragment();

		public void nextButtonClickCustInfo();
	}

}

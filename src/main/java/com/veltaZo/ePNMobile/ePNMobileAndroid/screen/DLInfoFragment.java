/*
 * Edits the check-related identity data held in the transaction's Check object: license number and
 * state, birth date and year, last four of the SSN, bank name and license expiry. Widgets are
 * looked up in onCreateView, filled from the transaction in onStart, and written back when Done is
 * pressed. The host activity is told to proceed only if the birth year passes validDLInfo. Cancel
 * and Next reach the hosting activity through OnDLInfoListener.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class DLInfoFragment extends AndroidFragment implements View.OnClickListener {
	public static final String DLINFO_FRAGMENT_TAG = "DLInfo_Fragment_Tag";
	/**
	 * Taken from Transaction.getTransaction() in onCreateView; every read and write on this screen
	 * goes through its Check field.
	 */
	private Transaction myXact;

	private EditText dlinfo_dlnumber_edittext;
	private EditText dlinfo_dlstate_edittext;

	private EditText dlinfo_dobyear_edittext;
	private EditText dlinfo_lastfourssn_edittext;
	private EditText dlinfo_expmonth_edittext;
	private EditText dlinfo_expday_edittext;
	private EditText dlinfo_expyear_edittext;

	private EditText dlinfo_dobfull_edittext;
	private EditText dlinfo_bankname_edittext;

	private ImageButton dlinfo_cancel_button;
	private ImageButton dlinfo_next_button;

	private OnDLInfoListener dlInfoListener;

	/**
	 * Implemented by the host activity: dismissDLInfo is called on Cancel, and
	 * nextButtonClickedDLInfo after a Done that passes validation.
	 */
	public interface OnDLInfoListener {
		public void dismissDLInfo();

		public void nextButtonClickedDLInfo();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			dlInfoListener = (OnDLInfoListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCustInfoClickListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dlinfo_fragment, container,
				false);

		myXact = Transaction.getTransaction();

		// setUpWidgets has to come first because setUpListeners attaches to the buttons it
		// assigns.
		rootView = setUpWidgets(rootView);
		setUpListeners();

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		updateScreen();
	}

	/**
	 * Each lookup is cast to EditText or ImageButton, so the layout must use those widget types at
	 * these ids or a ClassCastException is thrown; the same view passed in is returned.
	 */
	public View setUpWidgets(View rootView) {
		dlinfo_dlnumber_edittext = (EditText) rootView
				.findViewById(R.id.dl_number_value_textview);
		dlinfo_dlstate_edittext = (EditText) rootView
				.findViewById(R.id.dl_state_value_textview);
		dlinfo_dobyear_edittext = (EditText) rootView
				.findViewById(R.id.dl_dob_year_value_textview);
		dlinfo_lastfourssn_edittext = (EditText) rootView
				.findViewById(R.id.dl_ssn_value_textview);
		dlinfo_expmonth_edittext = (EditText) rootView
				.findViewById(R.id.dl_exp_month_textview);
		dlinfo_expday_edittext = (EditText) rootView
				.findViewById(R.id.dl_exp_day_textview);
		dlinfo_expyear_edittext = (EditText) rootView
				.findViewById(R.id.dl_exp_year_textview);
		dlinfo_dobfull_edittext = (EditText) rootView
				.findViewById(R.id.dl_dob_full_value_textview);
		dlinfo_bankname_edittext = (EditText) rootView
				.findViewById(R.id.dl_bankname_value_textview);
		dlinfo_cancel_button = (ImageButton) rootView
				.findViewById(R.id.dl_cancel_button);
		dlinfo_next_button = (ImageButton) rootView
				.findViewById(R.id.dl_done_button);

		return rootView;
	}

	public void setUpListeners() {
		dlinfo_cancel_button.setOnClickListener(this);
		dlinfo_next_button.setOnClickListener(this);
	}

	public void updateTransact() {
		myXact.Check.DLNum = dlinfo_dlnumber_edittext.getText().toString();
		myXact.Check.DLState = dlinfo_dlstate_edittext.getText().toString();
		myXact.Check.DOB = dlinfo_dobfull_edittext.getText().toString();
		myXact.Check.SSN4 = dlinfo_lastfourssn_edittext.getText().toString();

		myXact.Check.BankName = dlinfo_bankname_edittext.getText().toString();
		myXact.Check.DOBYear = dlinfo_dobyear_edittext.getText().toString();
		// The three expiry parts are joined with no separator before parsing; for example, "03",
		// "15" and "27" become "031527".
		myXact.Check.DLExpire.parseValue(dlinfo_expmonth_edittext.getText()
				.toString()
				+ dlinfo_expday_edittext.getText().toString()
				+ dlinfo_expyear_edittext.getText().toString());
	}

	public void updateScreen() {
		dlinfo_dlnumber_edittext.setText(myXact.Check.DLNum);
		dlinfo_dlstate_edittext.setText(myXact.Check.DLState);
		dlinfo_dobyear_edittext.setText(myXact.Check.DOBYear);
		dlinfo_lastfourssn_edittext.setText(myXact.Check.SSN4);

		// Each expiry part is shown only when it has a real value; a null, empty or "00" part
		// leaves that field's text as it was.
		if (!isZeroOrNull(myXact.Check.DLExpire.getNameMM())) {
			dlinfo_expmonth_edittext.setText(myXact.Check.DLExpire.getNameMM());
		}
		if (!isZeroOrNull(myXact.Check.DLExpire.getNameYY())) {
			dlinfo_expyear_edittext.setText(myXact.Check.DLExpire.getNameYY());
		}
		if (!isZeroOrNull(myXact.Check.DLExpire.getNameDD())) {
			dlinfo_expday_edittext.setText(myXact.Check.DLExpire.getNameDD());
		}

		dlinfo_dobfull_edittext.setText(myXact.Check.DOB);
		dlinfo_bankname_edittext.setText(myXact.Check.BankName);

	}

	/**
	 * Null is tested first so the string calls never run on null; "00" and "" give true, while "0"
	 * gives false.
	 */
	private boolean isZeroOrNull(String value) {
		if (value == null || value.equalsIgnoreCase("00") || value.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean validDLInfo() {

		// Only the birth year is checked, and only for length: "199" fails, while "1990" and
		// "19900" pass; no other field is validated.
		if (dlinfo_dobyear_edittext.getText().length() < 4) {
			dlinfo_dobyear_edittext
					.setBackgroundResource(R.drawable.entry_box_red_border);
			return false;
		} else {
			dlinfo_dobyear_edittext.setBackgroundResource(R.drawable.entry_box);
		}

		return true;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dl_cancel_button:
			dlInfoListener.dismissDLInfo();
			break;
		case R.id.dl_done_button:
			// Saved before validating, so the transaction holds the entered values even when the
			// birth year fails and the screen stays open.
			updateTransact();

			if (validDLInfo()) {
				dlInfoListener.nextButtonClickedDLInfo();
			}

			break;
		}

	}
}

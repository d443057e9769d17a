/*
 * Shows an alert whose message and buttons depend on a dialog kind code, and passes button presses
 * to a listener. newInstance stores the listener and the kind in static fields that onCreateDialog
 * reads later, so it must run before the dialog is shown, and the most recent call decides what
 * every instance displays. onCreateDialog fills the text fields through getTextComponents, then
 * adds a positive button and, for every kind except OK, a negative one.
 */
package com.veltaZo.ePNMobile.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.veltaZo.ePNMobile.R;

public class AlertDialogFragment extends DialogFragment {

	/**
	 * Static, so it is shared by every instance; both button handlers call it.
	 */
	private static AlertDialogFragmentListener ad_caller;
	public AlertDialog.Builder dialog;
	public Activity activity;
	public static int ad_button;
	public String message, posBtn_text, negBtn_text, textInput;

	/**
	 * Kind codes compared with ad_button; PRINTER_ON is 0, which is also what the static ad_button
	 * holds if newInstance never ran.
	 */
	protected final int PRINTER_ON = 0;
	protected final int CANCEL = 1;
	protected final int OK = 2;
	protected final int REACTIVATE = 3;

	public static AlertDialogFragment newInstance(AlertDialogFragmentListener caller, int adButton) {

		// create the fragment
		AlertDialogFragment ad_frag = new AlertDialogFragment();

		ad_caller = caller;
		ad_button = adButton;

		return ad_frag;

	}

	public AlertDialogFragment() {

		// empty constructor
	}


	public interface AlertDialogFragmentListener {

		public void doPositiveClick();

		public void doNegativeClick();

	}


	@Override
	public Dialog onCreateDialog(Bundle Icicle) {

		activity = getActivity();

		dialog = new AlertDialog.Builder(activity);

		// get components based on dialog type
		getTextComponents();

		// set dialog message
		dialog.setMessage(message);

		// positive button
		dialog.setPositiveButton(posBtn_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ad_caller.doPositiveClick();
			}
		});


		// negative button
		if(ad_button != OK){
			dialog.setNegativeButton(negBtn_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ad_caller.doNegativeClick();
				}
			});
		}

		return dialog.create();
	}

	/**
	 * A code that matches no case leaves the message and both labels unchanged, which is null on a
	 * new instance.
	 */
	public void getTextComponents(){

		switch (ad_button){

			case PRINTER_ON:
				message = getString(R.string.process_printer_on);
				posBtn_text = getString(R.string.ok_button_label);
				negBtn_text = getString(R.string.cancel_button_label);
				break;

			case CANCEL:
				message = getString(R.string.process_cancel_text);
				posBtn_text = getString(R.string.continue_button_label);
				negBtn_text = getString(R.string.cancel_button_label);
				break;

			// Single-button kind: negBtn_text is left unset because onCreateDialog adds no
			// negative button for OK.
			case OK:
				message = "Please enter a discount amount";
				posBtn_text = getString(R.string.ok_button_label);
				break;

			case REACTIVATE:
				message = getString(R.string.reactivate_prompt_label);
				posBtn_text = getString(R.string.reactivate_button_label);
				negBtn_text = getString(R.string.cancel_button_label);
				break;

		}

	}

}

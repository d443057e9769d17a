/*
 * Shows an inventory item in a borderless dialog and lets the user pick a quantity action, enter a
 * quantity, comment and invoice, and send the change to the inventory server. The host activity
 * supplies the item through the "EditItem" argument and must implement OnEditQuantityListener.
 * Continue runs isValidEntry, then a confirmation alert, then ModifyInventoryQuantityTask, which
 * posts off the UI thread. On a "SUCCESS" reply, close() notifies the listener and dismisses. The
 * spinner position stored in actionPosition decides both validation and the action code sent.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import MD5.MD5_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.ui.CustomEditText;
import com.veltaZo.ePNMobile.base.util.ProgressDialogFragment;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.base.util.ePNInventoryItem;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * The spinner listener keeps actionPosition current; isValidEntry and getActionCode both read it,
 * so they agree on which action is chosen.
 */
public class EditQuantityFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface.OnClickListener {

	public static String EDIT_QUANTITY_FRAGMENT = "EditQuantityFragment";

	private OnEditQuantityListener mListener;

	private EditText qtyField,commentField,invoiceField;
	CustomEditText priceField;
	private TextView 	nameView,
							onHandView,
							onOrderView;

	private Spinner actionSpinner;
	private ImageButton 	continueBtn,
							cancelBtn;

	/**
	 * Spinner position of the chosen action; position 0 counts as "nothing chosen" and blocks
	 * Continue.
	 */
	private int actionPosition = -1;
	private ArrayAdapter<String> adapter;
	ePNInventoryItem myItem;

	private ProgressDialogFragment progressDialog;

	/**
	 * Spinner positions of the actions; getActionCode maps each one to its server code, and
	 * positions from ADD_NOTE_ACTION upward require a comment.
	 */
	private final int ADD_QUANTITY_ACTION 	= 1;
	private final int SHRINK_QUANTITY_ACTION = 2;
	private final int ADD_NOTE_ACTION 		= 3;
	private final int CORRECT_OH_ACTION 	= 4;
	private final int CORRECT_OO_ACTION 	= 5;


	public interface OnEditQuantityListener {
		public void onEditQuantitySave();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // request a window without the title
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // A fully transparent background lets the layout draw its own frame, and touching outside
	    // the dialog dismisses it without saving.
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    dialog.setCanceledOnTouchOutside(true);
	    return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		myItem = getItemFromBundle();
		View view = inflater.inflate(R.layout.edit_quantity_fragment, container, false);

		nameView = (TextView) view.findViewById(R.id.inv_qty_name_lbl);
		onHandView = (TextView) view.findViewById(R.id.inv_qty_oh_total_lbl);
		onOrderView = (TextView) view.findViewById(R.id.inv_qty_oo_total_lbl);

		qtyField  		= (EditText) view.findViewById(R.id.inv_qty_quantity_field);
		commentField 	= (EditText) view.findViewById(R.id.inv_qty_comment_field);
		invoiceField 	= (EditText) view.findViewById(R.id.inv_qty_invoice_field);
		priceField  	= (CustomEditText) view.findViewById(R.id.inv_qty_price_field);
		// The watcher reformats every edit as a dollar amount; it also fires when
		// fillInFieldsWithItem sets the stored price.
		priceField.addTextChangedListener(setupTextWatcher(priceField));

		actionSpinner = (Spinner) view.findViewById(R.id.inv_qty_action_spinner);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.inventory_qty_actions_array) );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(adapter);
        actionSpinner.setOnItemSelectedListener(this);

		continueBtn = (ImageButton) view.findViewById(R.id.inv_qty_continue_btn);
		continueBtn.setOnClickListener(this);
		cancelBtn = (ImageButton) view.findViewById(R.id.inv_qty_cancel_btn);
		cancelBtn.setOnClickListener(this);

		fillInFieldsWithItem();
		return view;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (OnEditQuantityListener)activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnEditQuantityListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDetach(){
		super.onDetach();
		// Clearing the listener stops the fragment from holding on to an activity it has left.
		mListener = null;
	}


	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id){
		case R.id.inv_qty_cancel_btn:
			dismiss(); //leave without saving.
			break;
		case R.id.inv_qty_continue_btn:
			if(isValidEntry() == false){
				return;
			}
			showContinueAlert();
			break;
		}
	}


	public void showContinueAlert(){

		new AlertDialog.Builder(getActivity())
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The field values are read now, when the user confirms, so later edits do not
					// change the request.
					new ModifyInventoryQuantityTask(commentField.getText().toString(), invoiceField.getText().toString(), qtyField.getText().toString()).execute();
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.setMessage(getString(R.string.confirm_modify_quantity))
			.show();
		}

	public class ModifyInventoryQuantityTask extends AsyncTask<Void, Void, String>{

		String comment,invoice,qty;

		public ModifyInventoryQuantityTask(String comment,String invoice,String qty){
			this.comment=comment;
			this.invoice=invoice;
			this.qty=qty;
		}

		@Override
		protected void onPreExecute(){
			progressDialog = ProgressDialogFragment.newInstance("Modifying Inventory...", "Please wait");
			progressDialog.show(getActivity().getFragmentManager(), getActivity().toString());
		}

		@Override
		protected String doInBackground(Void... params) {
			// The stored account values are read from the Globals map; the verification digest
			// below is built from the secret key, account, a fixed amount formatted as "0.00",
			// phone number and a constant.
			String SecretKey = Globals.myMap.getValue("SecretKey");
	        String ePNNumber = Globals.myMap.getValue("ePNAccount");
	        String RefNumber = Globals.myMap.getValue("PhoneNumber");
	        String deviceID = Globals.myMap.getValue("DevID");

	        // generate verification code
	        String MD5String = SecretKey + "," + ePNNumber + "," + String.format(Locale.US, "%1.2f", 0.00) + "," + RefNumber + "," + "X1111";
	        MD5_2 md5 = new MD5_2();
	        md5.update(MD5String.getBytes());
	        String verificationKey = md5.getHexString();

			ePNHttpPost post = new ePNHttpPost(getString(R.string.url_inventory));
			post.addParam("ePNAccount", ePNNumber);
			post.addParam("PhoneNumber",RefNumber);
			post.addParam("STID",deviceID);
			post.addParam("Verification",verificationKey);

			post.addParam("DO", "MODIFY");
	        // The action code comes from actionPosition at send time; a position outside 1 to 5
	        // sends an empty string.
	        post.addParam("Action", getActionCode());
			post.addParam("ItemID", myItem.getsCode());
			post.addParam("Comment", comment);
			post.addParam("Invoice", invoice);
			post.addParam("Qty", qty);

			return post.post();
		}

		@Override
		protected void onPostExecute(String result){
			progressDialog.dismiss();

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

			// Any reply that contains "SUCCESS" counts as success. Only that branch calls close();
			// on error the form stays open so the user can retry.
			if(result.contains("SUCCESS")){
				dialog.setCancelable(false);
				dialog.setMessage("Item Updated!");
				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						close();
					}
				});
				dialog.show();
			} else {
				dialog.setCancelable(false);
				dialog.setMessage("An error occured while updating inventory. Please try again.");
				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}

	private TextWatcher setupTextWatcher(final EditText editText){
		return new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// The listener is removed before replace() and added back afterwards, because
				// replace() fires afterTextChanged again and would otherwise recurse.
				editText.removeTextChangedListener(this);
				// Non-digit characters are stripped and the rest is formatted by parseDollars. The
				// Editable is then replaced whole, which puts the cursor at its end.
				String parsed = ePNStringUtils.parseDollars(ePNStringUtils.onlyNumbers(s.toString()),true);
				BigDecimal parsed_val = new BigDecimal(parsed);
				s.replace(0, s.length(), parsed);
				editText.addTextChangedListener(this);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {}};
	}

	public ePNInventoryItem getItemFromBundle(){
		// Expects arguments with an ePNInventoryItem under "EditItem"; with no arguments set, args
		// is null and this throws NullPointerException.
		Bundle args = getArguments();
		return (ePNInventoryItem)args.getParcelable("EditItem");
	}

	public void fillInFieldsWithItem(){
		// With no item, the labels and price keep their layout defaults.
		if(myItem != null){
			nameView.setText(myItem.getsName());
			onHandView.setText(myItem.getsOH());
			onOrderView.setText(myItem.getsOO());
			priceField.setText(myItem.getsPrice());
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		actionPosition = arg2;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	private void addRedBorder(EditText view){
		view.setBackgroundResource(R.drawable.entry_box_red_border);
	}

	private void removeRedBorder(EditText view){
		view.setBackgroundResource(R.drawable.entry_box);
	}

	private boolean isValidEntry(){
		// Position 0 is the spinner's first entry; it fails at once with a red border, before any
		// field is checked.
		if(actionPosition == 0){
			actionSpinner.setBackgroundResource(R.drawable.entry_box_red_border);
			return false;
		} else {
			actionSpinner.setBackgroundResource(R.drawable.entry_box);
		}

		boolean isValid = true;

		// Positions 3 to 5 (note, on-hand and on-order corrections) require a comment.
		if(actionPosition >= ADD_NOTE_ACTION){ // notes, oh, oo
			if(commentField.getText().toString().isEmpty()){
				addRedBorder(commentField);
				isValid = false;
			} else {
				removeRedBorder(commentField);
			}
		}

		// The quantity is required unless the selected entry's text matches the add_a_note string.
		// All failing fields are marked before returning, so the user sees every missing field at
		// once.
		if(!actionSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.add_a_note))
				&& qtyField.getText().toString().isEmpty()){
			addRedBorder(qtyField);
			isValid = false;
		} else {
			removeRedBorder(qtyField);
		}
		return isValid;
	}

	private String getActionCode(){
		switch(actionPosition){
		case ADD_QUANTITY_ACTION:
			return getString(R.string.add_inventory_qty);
		case SHRINK_QUANTITY_ACTION:
			return getString(R.string.shrink_inventory_qty);
		case ADD_NOTE_ACTION:
			return getString(R.string.note_inventory_qty);
		case CORRECT_OH_ACTION:
			return getString(R.string.correctoh_inventory_qty);
		case CORRECT_OO_ACTION:
			return getString(R.string.correctoo_inventory_qty);
		}
		return "";
	}

	private void close(){
		// The listener is notified before dismissing, so the host can refresh while the fragment
		// is still attached.
		mListener.onEditQuantitySave();
		super.dismiss();
	}
}

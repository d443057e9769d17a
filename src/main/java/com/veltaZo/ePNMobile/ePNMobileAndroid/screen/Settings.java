/*
 * Android screen for creating or editing a payment terminal's settings. Values move between the
 * widgets and the shared TerminalSettings from HostedConfiguration in both directions:
 * updateScreen fills the widgets from it, and updateSettings writes widget state back whenever a
 * widget changes. Saving first validates the form, then either runs AddTask for a new terminal or
 * calls settingsUpdate for an existing one. The results come back through the SettingsListener
 * callbacks, which close the progress dialog and then either leave the screen or show the failure
 * dialog. When an existing terminal is edited, a query runs first, and bQuerying blocks
 * write-backs until it succeeds.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.HostedConfiguration;
import com.veltaZo.ePNMobile.base.asynctasks.AddTask;
import com.veltaZo.ePNMobile.base.listeners.SettingsListener;
import com.veltaZo.ePNMobile.base.pojo.TerminalListing;
import com.veltaZo.ePNMobile.base.pojo.TerminalSettings;
import com.veltaZo.ePNMobile.base.util.ePNMap;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class Settings extends AndroidScreen implements DialogInterface.OnClickListener, View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, SettingsListener {
	public static final int DLG_FAIL = 1;
	public static final int DLG_WAIT = 2;
	/**
	 * Upper bound for a percent convenience fee; the check rejects only values strictly greater,
	 * so 4 passes and 4.01 fails.
	 */
	public static int CONVENIENCE_FEE_LIMIT = 4; // 4%
	/**
	 * Names of exactly 25 characters are accepted; 26 or more are rejected by
	 * validateTerminalName.
	 */
	private final int TERMINAL_NAME_LIMIT = 25;
	private EditText etName,convenienceFeeField;
	private TextView tvTaxRate, tvTermID, textingLbl, tvType, tvUseOrderBuilder;
	private CheckBox cbReturns, cbVoid, cbCash, cbChecks, 
		cbEmail, cbOrderBuilder, cbDescription, cbTips, cbTextReceipts;
	private ImageButton bContinue, bCancel;
	private HostedConfiguration mHostedConfig;
	/**
	 * Shared settings object that the widgets edit directly; onSettingsQueryComplete copies from
	 * it after a successful query.
	 */
	private TerminalSettings mTerminalSettings;
	/**
	 * Snapshot returned by onRetainNonConfigurationInstance; when it is non-null, buildScreen
	 * skips starting a new query.
	 */
	private TerminalSettings mCurrentSettings;
	/**
	 * Target of the on-screen keypad; onFocusChange sets it only for the tax-rate field and clears
	 * it for every other field.
	 */
	private View curFocus;
	private ProgressDialog pDialog;
	private EditText serviceFeeField, serviceFeeAccountField;
	private Switch serviceFeeSwitch, convenienceFeeSwitch;
	private ScrollView svContent;
	private RelativeLayout rlLoading;
	private ePNMap myMap;
	/**
	 * True from the start of a settings query until it succeeds; while it is set, updateSettings
	 * returns without touching mTerminalSettings.
	 */
	private boolean bQuerying;
	/**
	 * Title and message for DLG_FAIL, stored before showDialog and read in onCreateDialog and
	 * onPrepareDialog.
	 */
	private String errTitle = "";
	private String errMsg = "";

	public Settings() {
		super();
		this.setData(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		myLogger.logString("Settings: onCreate 001");
		myMap = Globals.myMap;
		mHostedConfig = HostedConfiguration.getInstance();
		mHostedConfig.setSettingsListener(this);
		mTerminalSettings = mHostedConfig.getTerminalSettings();
		// Null on a first creation, which lets buildScreen start a query when an existing terminal
		// is being edited.
		mCurrentSettings = (TerminalSettings)this.getLastNonConfigurationInstance();

		super.onCreate(savedInstanceState);
	}

	/**
	 * Hands the snapshot to the re-created instance, which reads it back in onCreate.
	 */
	public Object onRetainNonConfigurationInstance() {
		myLogger.logString("Settings: onRetainNonConfigurationInstance");
		return mCurrentSettings;
	}

	public void buildScreen() {
		this.setContentView(R.layout.settings);

		etName = (EditText) findViewById(R.id.settings_name);
		etName.setOnFocusChangeListener(this);
		tvTaxRate = (TextView) findViewById(R.id.settings_tax_rate);
		tvTaxRate.setOnFocusChangeListener(this);
		tvTermID = (TextView) findViewById(R.id.settings_terminal_id_value);
		tvType = (TextView) findViewById(R.id.settings_device_type_name);
		cbReturns = (CheckBox) findViewById(R.id.settings_cb_returns);
		cbReturns.setOnCheckedChangeListener(this);
		cbVoid = (CheckBox) findViewById(R.id.settings_cb_void);
		cbVoid.setOnCheckedChangeListener(this);
		cbCash = (CheckBox) findViewById(R.id.settings_cb_cash);
		cbCash.setOnCheckedChangeListener(this);
		cbChecks = (CheckBox) findViewById(R.id.settings_cb_checks);
		cbChecks.setOnCheckedChangeListener(this);
		// A Checks value of 0 disables the checks option; any other value enables it.
		if (mHostedConfig.Checks == 0)
			cbChecks.setEnabled(false);
		else 
			cbChecks.setEnabled(true);
		cbOrderBuilder = (CheckBox) findViewById(R.id.settings_cb_order_builder);
		cbOrderBuilder.setOnCheckedChangeListener(this);
		cbEmail = (CheckBox) findViewById(R.id.settings_cb_email_merchant);
		cbEmail.setOnCheckedChangeListener(this);
		cbDescription = (CheckBox) findViewById(R.id.settings_cb_require_description);
		cbDescription.setOnCheckedChangeListener(this);
		cbTips = (CheckBox) findViewById(R.id.settings_cb_tips);
		cbTips.setOnCheckedChangeListener(this);
		cbTextReceipts = (CheckBox) findViewById(R.id.settings_cb_text_receipts);
		cbTextReceipts.setOnCheckedChangeListener(this);
		serviceFeeField = (EditText) findViewById(R.id.settings_service_fee_field);
		serviceFeeField.setOnFocusChangeListener(this);
		serviceFeeSwitch = (Switch) findViewById(R.id.settings_service_fee_toggle);
		serviceFeeSwitch.setOnCheckedChangeListener(this);
		serviceFeeAccountField = (EditText) findViewById(R.id.settings_service_fee_account_field);
		serviceFeeAccountField.setOnFocusChangeListener(this);
		convenienceFeeField = (EditText) findViewById(R.id.settings_convenience_fee_field);
		convenienceFeeField.setOnFocusChangeListener(this);
		convenienceFeeSwitch = (Switch) findViewById(R.id.settings_convenience_fee_toggle);
		convenienceFeeSwitch.setOnCheckedChangeListener(this);
		textingLbl = (TextView) findViewById(R.id.settings_epntexting_label);
		tvUseOrderBuilder = (TextView) findViewById(R.id.settings_orderbuilder_label);
		
		bContinue = (ImageButton) findViewById(R.id.settings_btn_next);
		bContinue.setOnClickListener(this);
		bCancel = (ImageButton) findViewById(R.id.settings_btn_back);
		bCancel.setOnClickListener(this);

		svContent = (ScrollView) findViewById(R.id.settings_scrollview);
		rlLoading = (RelativeLayout) findViewById(R.id.settings_loading);
		rlLoading.setVisibility(View.GONE);

		// When a SecretKey is stored, EditTerminal is replaced by a fresh listing holding the
		// stored phone number, so this screen queries first and saves through settingsUpdate
		// rather than AddTask.
		if (myMap.getValue("SecretKey") != null) {
			mHostedConfig.EditTerminal = new TerminalListing();
			mHostedConfig.EditTerminal.PhoneNumber = myMap.getValue("PhoneNumber");
		}

		// The content stays hidden behind the loading view until onSettingsQueryComplete reports
		// success.
		if (mHostedConfig.EditTerminal != null && mCurrentSettings == null) {
			mCurrentSettings = new TerminalSettings();
			bQuerying = true;
			svContent.setVisibility(View.GONE);
			rlLoading.setVisibility(View.VISIBLE);
			mHostedConfig.settingsQuery();
		}
		
		// The banner is added only if no fragment with this tag exists yet, which avoids a second
		// copy after re-creation; the transaction is committed to the back stack either way.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag") == null)
			ft.add(R.id.settings_banner_holder,new BannerFragmentPhone(),"Banner_Fragment_Phone_Tag");
		ft.addToBackStack(null).commit();

		// The widgets are filled even while a query is pending; a successful query fills them
		// again.
		updateScreen();
	}

	/**
	 * setChecked fires onCheckedChanged, and through it updateSettings, only when a box actually
	 * changes state, and updateSettings ends by calling this method again.
	 */
	private void updateScreen() {
		myLogger.logString("Update Screen");

		etName.setText(mTerminalSettings.getName());
		tvTermID.setText(mTerminalSettings.getPhoneNumber());
		tvType.setText(mTerminalSettings.getType());
		Globals.myLogger.logString("PHONETYPE: " + tvType.getText().toString());
		tvTaxRate.setText(mTerminalSettings.getTaxRate());
		cbReturns.setChecked(mTerminalSettings.getAllowReturns());
		cbVoid.setChecked(mTerminalSettings.getAllowVoid());
		cbCash.setChecked(mTerminalSettings.getAllowCash());
		cbChecks.setChecked(mTerminalSettings.getAllowChecks());
		cbOrderBuilder.setChecked(mTerminalSettings.getAllowOrderBuilder());
		cbEmail.setChecked(mTerminalSettings.getSendMerchantEmail());
		cbDescription.setChecked(mTerminalSettings.getRequireDescription());
		cbTips.setChecked(mTerminalSettings.getAllowTips());
		serviceFeeField.setText(mTerminalSettings.getServiceFee());
		serviceFeeAccountField.setText(mTerminalSettings.getServiceFeeAccount());
		// Switch on means percent, matched case-insensitively against R.string.percent; any other
		// stored type leaves it off, and updateSettings then saves it as amount_param.
		serviceFeeSwitch.setChecked(mTerminalSettings.getServiceFeeType().equalsIgnoreCase(getString(R.string.percent)));
		convenienceFeeField.setText(mTerminalSettings.getConvenienceFee());
		convenienceFeeSwitch.setChecked(mTerminalSettings.getConvenienceFeeType().equalsIgnoreCase(getString(R.string.percent)));
		
		// A terminal with an empty phone number shows a placeholder instead.
		if (mTerminalSettings.getPhoneNumber().length() == 0)
			tvTermID.setText("Auto Generated");

		// The order-builder option is shown only for types starting with "iPhone" or "Android";
		// for example, a type such as "Android Tablet" shows it.
		if (!mTerminalSettings.getType().startsWith("iPhone") && !mTerminalSettings.Type.startsWith("Android")) {
			tvUseOrderBuilder.setVisibility(View.GONE);
			cbOrderBuilder.setVisibility(View.GONE);
		} else {
			tvUseOrderBuilder.setVisibility(View.VISIBLE);
			cbOrderBuilder.setVisibility(View.VISIBLE);
		}

		// Without texting, the checkbox is hidden but keeps its layout space, and its state is not
		// loaded from the settings.
		if (!Globals.hasePNTexting()) {
			cbTextReceipts.setVisibility(View.INVISIBLE);
			textingLbl.setVisibility(View.VISIBLE);
		}
		else {
			cbTextReceipts.setChecked(mTerminalSettings.getAllowTextReceipts());
		}
	}

	/**
	 * Copies every widget back into the shared settings, then redraws the widgets from them.
	 */
	private void updateSettings() {
		if (bQuerying)
			return;

		mTerminalSettings.setName(etName.getText().toString());
		mTerminalSettings.setTaxRate(tvTaxRate.getText().toString());
		mTerminalSettings.setAllowReturns(cbReturns.isChecked());
		mTerminalSettings.setAllowVoid(cbVoid.isChecked());
		mTerminalSettings.setAllowCash(cbCash.isChecked());
		mTerminalSettings.setAllowChecks(cbChecks.isChecked());
		mTerminalSettings.setAllowOrderBuilder(cbOrderBuilder.isChecked());
		mTerminalSettings.setSendMerchantEmail(cbEmail.isChecked());
		mTerminalSettings.setRequireDescription(cbDescription.isChecked());
		mTerminalSettings.setAllowTips(cbTips.isChecked());
		mTerminalSettings.setAllowTextReceipts(cbTextReceipts.isChecked()); 
		mTerminalSettings.setConvenienceFee(convenienceFeeField.getText().toString());
		mTerminalSettings.setServiceFee(serviceFeeField.getText().toString());
		mTerminalSettings.setServiceFeeAccount(serviceFeeAccountField.getText().toString());
		// Maps the switch back to a type string: on gives the percent string, off gives
		// amount_param.
		mTerminalSettings.setServiceFeeType(serviceFeeSwitch.isChecked() ? getString(R.string.percent) : getString(R.string.amount_param));
		mTerminalSettings.setConvenienceFeeType(convenienceFeeSwitch.isChecked() ? getString(R.string.percent) : getString(R.string.amount_param));
		myLogger.logString("Update Settings");
		this.updateScreen();
	}
	
	
	/**
	 * Checks only the length. A failure gets a red border and a toast; a pass restores the normal
	 * border, clearing any earlier error mark.
	 */
	private boolean validateTerminalName(){
		boolean isValid = true;
		if(etName.getText().toString().length() > TERMINAL_NAME_LIMIT){
			isValid = false;
			etName.setBackgroundResource(R.drawable.entry_box_red_border);
			Toast.makeText(this, "Terminal name can not exceed " +TERMINAL_NAME_LIMIT+ " characters.", Toast.LENGTH_LONG).show();
		}else{
			etName.setBackgroundResource(R.drawable.entry_box);
		}
		
		return isValid;
	}

	/**
	 * Only the tax-rate field uses the custom keypad.
	 */
	protected boolean keypadAllowed(View v) {
		return (v.getId() == R.id.settings_tax_rate);
	}

	public void onClick(View v) {
		// For a keypad press, the digits are taken from the focused field. An empty or zero value
		// clears the field; otherwise it is cut to four digits and shown as a percent, so "12345"
		// becomes "1234" before formatPercentDisplay.
		if (keypadClicked(v, curFocus)) {
			if (curFocus != null) {
				TextView tv = (TextView) curFocus;
				String amount = ePNStringUtils.onlyNumbers(tv.getText());
	
				if (amount.length() == 0 || Integer.parseInt(amount) == 0) {
					// Set to nothing
					tv.setText("");
	
					this.updateSettings();
					this.updateScreen();
				} else {
					// limit to 4 chars for percents
					if (amount.length() > 4) {
						amount = amount.substring(0, 4);
					}
	
					tv.setText(ePNStringUtils.formatPercentDisplay(amount, true));
					
	
					this.updateSettings();
					this.updateScreen();
				}
			}
			return; // no further checks required
		} else {
			// Any other click hides the keyboard before the button handling below.
			this.hideIME(v);
		}

		// check for all the rest
		switch (v.getId()) {

		case R.id.settings_btn_back:
			Settings.this.finish();
			break;

		case R.id.settings_btn_next:
			
			// The && short-circuits, so fee validation and its red borders are skipped when the
			// name is too long.
			if(validateTerminalName() &&  validateFeeSettings() ){
				this.updateSettings();

				// The add path is taken only when no terminal is being edited and no SecretKey is
				// stored. The progress dialog cannot be dismissed and stays up until a completion
				// callback cancels it.
				if (mHostedConfig.EditTerminal == null && myMap.getValue("SecretKey") == null) {
					pDialog = new ProgressDialog(this);
					pDialog.setTitle("Adding Terminal");
					pDialog.setMessage("Please Wait...");
					pDialog.setIndeterminate(true);
					pDialog.setCanceledOnTouchOutside(false);
					pDialog.setCancelable(false);
					pDialog.show();
		
					AddTask addTask = new AddTask(this, this);
					addTask.execute(new TerminalSettings[] {mTerminalSettings});
				} else {
					pDialog = new ProgressDialog(this);
					pDialog.setTitle("Updating Terminal");
					pDialog.setMessage("Please Wait...");
					pDialog.setIndeterminate(true);
					pDialog.setCanceledOnTouchOutside(false);
					pDialog.setCancelable(false);
					pDialog.show();
					mHostedConfig.settingsUpdate();
				}
			}
			
			break;

		// Any other clickable view just syncs its state into the settings.
		default:
			this.updateSettings();
		}
	}

	/**
	 * showDialog reuses the dialog that onCreateDialog built the first time, so the current error
	 * text is applied again here on each failure.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DLG_FAIL) {
			((AlertDialog) dialog).setTitle(errTitle);
			((AlertDialog) dialog).setMessage(errMsg);
		}
	}

	/**
	 * Only DLG_FAIL gets a dialog; any other id, including DLG_WAIT, returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new Dialog(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch(id) {
		case DLG_FAIL:
			builder.setTitle(errTitle)
			.setMessage(errMsg)
			.setCancelable(false)
			.setPositiveButton("OK", this);

			dialog = builder.create();
			break;

		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	/**
	 * Handles the OK button of the failure dialog. The screen closes with RESULT_OK only when a
	 * SecretKey is stored; otherwise the user stays on the form.
	 */
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();

		switch (which) {
		default:
			// for all of them just exit after they hit the button on the dialog
			if (Globals.myMap.getValue("SecretKey") != null) {
				myLogger.logString("Activation: Finished");
				this.setResult(RESULT_OK);
				this.finish();
			}
			break;
		}
	}

	/**
	 * The tax-rate field becomes the keypad target, with the system keyboard hidden. The name
	 * field keeps the keyboard and clears the target. Any other field hides the keyboard. On any
	 * focus loss the keyboard is hidden, and leaving the name field also syncs the settings.
	 */
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			// field has focus
			switch (view.getId()) {
			case R.id.settings_tax_rate:
				hideIME(view);
				curFocus = view;
				break;

				// edit fields
			case R.id.settings_name:
				curFocus = null;
				break;

			default:
				hideIME(view);
				curFocus = null;
			}
		} else {
			// field has lost focus
			if (view.getId() == R.id.settings_name) {
				this.updateSettings();
			}

			hideIME(view);
		}
	}

	
	/**
	 * Returns false at the first broken rule and marks only that field red. A convenience fee that
	 * does not parse fails. A percent fee above the limit fails, for example 4.5, while 10 as an
	 * amount passes. A service fee without an account fails, and so does an account that matches
	 * the login case-insensitively.
	 */
	private boolean validateFeeSettings(){
		
		//Validate Convenience Fees
		if(!StringUtils.isEmpty(convenienceFeeField.getText())){
			BigDecimal convenienceFee;
			try {
				convenienceFee = new BigDecimal(convenienceFeeField.getText().toString());
			} catch (NumberFormatException e) {
				convenienceFeeField.setBackgroundResource(R.drawable.entry_box_red_border);
				return false;
			}
			// The fee type is read from mTerminalSettings, which the switch's onCheckedChanged
			// keeps in line with the switch.
			if(mTerminalSettings.getConvenienceFeeType().equalsIgnoreCase(getString(R.string.percent)) ){
				// compareTo returns 1 only when the fee is strictly greater than the limit.
				if(convenienceFee.compareTo(new BigDecimal(CONVENIENCE_FEE_LIMIT)) == 1){
					convenienceFeeField.setBackgroundResource(R.drawable.entry_box_red_border);
					return false;
				}
			}
		}
		
		
		//Validate Service Fee
		if(!StringUtils.isEmpty(serviceFeeField.getText()) && StringUtils.isEmpty(serviceFeeAccountField.getText().toString())){
			serviceFeeAccountField.setBackgroundResource(R.drawable.entry_box_red_border);
			return false;
		}
		
		if(serviceFeeAccountField.getText().toString().equalsIgnoreCase(mHostedConfig.Login)){
			serviceFeeAccountField.setBackgroundResource(R.drawable.entry_box_red_border);
			return false;
		}
		return true;
	}

	
	/**
	 * Every checkbox and switch toggle writes the whole form back to the settings.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		updateSettings();
	}

	/**
	 * On success, opens the Config screen and closes this one; on failure, shows the error dialog
	 * and leaves the form open for another try.
	 */
	public void onSettingsAddComplete(boolean success, String title, String message) {
		if (pDialog != null)
			pDialog.cancel();

		if (success) {
			// get out, terminal is all set up
			startActivity(new Intent(this, Config.class));
			this.finish();
		} else {
			errTitle = title;
			errMsg = message;
			this.showDialog(DLG_FAIL);
		}
	}

	/**
	 * On success, sets RESULT_OK, clears EditTerminal, calls init on the shared settings and
	 * closes; on failure, shows the error dialog.
	 */
	public void onSettingsUpdateComplete(boolean success, String title, String message) {
		if (pDialog != null)
			pDialog.cancel();

		if (success) {
			// get out, terminal is all set up
			this.setResult(RESULT_OK);
			mHostedConfig.EditTerminal = null;
			mTerminalSettings.init();
			this.finish();
		} else {
			errTitle = title;
			errMsg = message;
			this.showDialog(DLG_FAIL);
		}
	}

	public void onSettingsQueryComplete(boolean success, String title, String message) {
		// Nothing loaded, so the content stays hidden and no defaults are written back over the
		// stored terminal.
		if (!success) {
			errTitle = title;
			errMsg = message;
			this.showDialog(DLG_FAIL);
			return;
		}
		// The snapshot is taken once the query succeeded. mCurrentSettings being non-null is what
		// stops buildScreen from querying again after a configuration change.
		mCurrentSettings.copyFrom(mTerminalSettings);
		rlLoading.setVisibility(View.GONE);
		svContent.setVisibility(View.VISIBLE);
		updateScreen();
		// Cleared only after updateScreen, so the checkbox callbacks fired while refreshing return
		// early instead of writing back.
		bQuerying = false;
	}
}

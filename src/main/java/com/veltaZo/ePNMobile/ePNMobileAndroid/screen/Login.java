/*
 * Lets the user either activate a terminal from a terminal ID or log in with an account number and
 * password, passing the values to the shared HostedConfiguration singleton and waiting for its
 * callbacks. onCreate registers this screen as that object's login and activation listener, and
 * buildScreen inflates the views and picks a layout depending on whether a login is already
 * stored. The login button calls activate() or login() and shows a progress dialog.
 * onActivationComplete, onActivationNeedsAgreement and onLoginComplete then close it and either
 * finish with a result code or show the reused failure dialog built from errTitle and errMsg.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.HostedConfiguration;
import com.veltaZo.ePNMobile.base.listeners.OnActivateListener;
import com.veltaZo.ePNMobile.base.listeners.OnLoginListener;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class Login extends AndroidScreen
	implements View.OnFocusChangeListener, View.OnClickListener, DialogInterface.OnClickListener,
		OnActivateListener, OnLoginListener, UserAgreementDialogFragment.OnUserAgreementListener
{
	/**
	 * Ids passed to showDialog and handled in onCreateDialog; DLG_WAIT has no case there, so
	 * asking for it yields null.
	 */
	public static final int DLG_LOGGED_IN = 0;
	public static final int DLG_FAIL = 1;
	public static final int DLG_WAIT = 2;
	private TextView tvInstruction;
	private TextView tvAccount;
	private EditText etTermID;
	private EditText etPass;
	private ImageButton btn_login;
	private ImageButton backBtn;
	private RelativeLayout rlTermIDHolder;
	private HostedConfiguration mHostedConfig;
	/**
	 * Last focused input that should give up the soft keyboard before login; set in onFocusChange
	 * and null when focus went to any other view.
	 */
	private View curFocus;
	/**
	 * Title and message of the most recent failure; onPrepareDialog copies them into the DLG_FAIL
	 * dialog each time it is shown.
	 */
	private String errTitle = "";
	private String errMsg = "";
	private ProgressDialog pDialog;
	
	public Login()
	{
		super();
		setData(this);
	}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Globals.myLogger.logString("Login: onCreate 001");

   		// The listeners are registered here so that the results of activate() and login() come
   		// back to this screen's callbacks.
   		mHostedConfig = HostedConfiguration.getInstance();
    	mHostedConfig.setLoginListener(this);
    	mHostedConfig.setActivateListener(this);

   		super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    }

	public void prepareDialog()
	{
		// The dialog is not cancelable, so it stays up until a completion callback dismisses it or
		// showAgreementDialog cancels it.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("Login");
		pDialog.setMessage("Please Wait...");
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(false);
	}

	@Override
	public void buildScreen()
	{
		setContentView(R.layout.login);

		// Must run before any click is handled, because onClick calls pDialog.show() on this
		// instance.
		prepareDialog();

		tvInstruction = (TextView) findViewById(R.id.login_text);
		tvAccount = (TextView) findViewById(R.id.login_account);
		tvAccount.setText(mHostedConfig.Login);
		etTermID = (EditText) findViewById(R.id.login_terminalID);
		rlTermIDHolder = (RelativeLayout) findViewById(R.id.login_terminalID_holder);
		etPass = (EditText) findViewById(R.id.login_password);
		etPass.setOnFocusChangeListener(this);
		btn_login = (ImageButton) findViewById(R.id.login_btn_login);
		btn_login.setOnClickListener(this);
		backBtn = (ImageButton) findViewById(R.id.login_btn_back);
		backBtn.setOnClickListener(this);

		// A non-empty stored login means settings are being edited, so the terminal ID row is
		// hidden; a null or empty login shows the activation layout with that row visible.
		if(mHostedConfig.Login != null && !(mHostedConfig.Login.isEmpty() || mHostedConfig.Login.equalsIgnoreCase("")))
			setUpEditSettingsLoginLayout();
		else
			setUpActivationLoginLayout();

		// The banner fragment is added only when none is found under its tag, so a recreated
		// screen does not stack a second copy; the transaction is committed either way.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Check to see if we have retained the fragment.
		Fragment mPhoneFragment = getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		// If not retained (or first time running), we need to create it.
		if(mPhoneFragment == null)
			transaction.add(R.id.login_banner_holder, new BannerFragmentPhone(), "Banner_Fragment_Phone_Tag");
		transaction.addToBackStack(null).commit();
}
	
	public void setUpActivationLoginLayout()
	{
		tvInstruction.setText(getResources().getString(R.string.activation_text));
		rlTermIDHolder.setVisibility(View.VISIBLE);
		tvAccount.requestFocus();
	}
	
	public void setUpEditSettingsLoginLayout()
	{
		tvInstruction.setText(getResources().getString(R.string.updatesettings_text));
		rlTermIDHolder.setVisibility(View.GONE);
		tvAccount.setFocusable(false);
	}
	
	@Override
	public void onClick(View i_View)
	{
		switch(i_View.getId())
		{
			case R.id.login_btn_back:
			{
				finish();
				break;
			}
			case R.id.login_btn_login:
			{
				// Any non-empty terminal ID routes to activation and takes precedence over the
				// account and password fields.
				String t_telnum = etTermID.getText().toString();
				if(!ePNStringUtils.isEmptyORNull(t_telnum))
				{
					// The ID must contain a colon; for example "12345" is rejected and cleared,
					// while "12:345" is stored as PhoneNumber and activated.
					if(t_telnum.contains(":"))
					{
						mHostedConfig.PhoneNumber = t_telnum;
						mHostedConfig.activate();			
						pDialog.show();
					}
					else
					{
						toastMsg("Invalid Terminal ID");
						etTermID.setText("");
						etTermID.requestFocus();
					}
				}
				else
				{
					String t_login = tvAccount.getText().toString();
					String t_pass = etPass.getText().toString();
					// The account is written to the config before validation, so a rejected value
					// is kept there too. An account under 5 characters, such as "1234", fails; the
					// password needs at least 1 character.
					mHostedConfig.Login = t_login;
					if(t_login.length() < 5)
					{
						toastMsg("Invalid Account Number");
						tvAccount.requestFocus();
					}
					else if(t_pass.length() < 1)
					{
						toastMsg("Invalid Password");
						etPass.setText("");
						etPass.requestFocus();
					}
					else
					{
						if(curFocus != null)
							hideIME(curFocus);
						mHostedConfig.Password = t_pass;		
						mHostedConfig.login();
						pDialog.show();
					}
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Every case replaces this initial Dialog, and unknown ids, including DLG_WAIT, return
		// null.
		Dialog dialog = new Dialog(this);
		AlertDialog.Builder builder;
		switch(id)
		{
			case DLG_LOGGED_IN:
				builder = new AlertDialog.Builder(this);
				builder
				.setTitle("Success")				// Title of the alert dialog box
				.setMessage("Logged In.")					// Message to display in the alert dialog box.
				.setCancelable(false)						// set cancel option = false. Thus, the back button cannot be used to dismiss the alert
				.setPositiveButton("OK", this);          // Button option into the alert dialog box
				dialog = builder.create();
				break;
			case DLG_FAIL:
				builder = new AlertDialog.Builder(this);
				builder
				.setTitle(errTitle)						 			// Title of the alert dialog box
				.setMessage(errMsg)									// Message to display in the alert dialog box.
				.setCancelable(false)								// set cancel option = false. Thus, the back button cannot be used to dismiss the alert
				.setPositiveButton("OK", this);         			// Button option into the alert dialog box
				dialog = builder.create();
				break;
			default:
				dialog = null;
				break;
			}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// The managed failure dialog is reused, so its title and message are refreshed each time.
		if(id == DLG_FAIL)
		{
			((AlertDialog) dialog).setTitle(errTitle);
			((AlertDialog) dialog).setMessage(errMsg);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// When the read-only account field gains focus, the keyboard is hidden; the password field
		// keeps it and is remembered for hiding at login time.
		if(hasFocus)
		{
			switch(v.getId())
			{
				case (R.id.login_account) :
				{
					hideIME(v);
					curFocus = v;
					break;
				}
				case (R.id.login_password) :
				{
					curFocus = v;
					break;
				}
				default:
				{
					hideIME(v);
					curFocus = null;
				}
			}
		}
		else
		{
			if(v.getId() == R.id.login_password)
			{
				// Leaving the password field copies its text into the config even before the login
				// button is pressed.
				mHostedConfig.Password = etPass.getText().toString();
			}
			hideIME(v);
		}
	}

	@Override
	public void onClick(DialogInterface dlg, int arg1)
	{
		// All alert dialogs in this screen share this handler, which just closes the dialog that
		// was clicked.
		dlg.cancel();
	}
	
	@Override
	public void onActivationComplete(boolean success, String M_errTitle, String M_errMsg)
	{
		pDialog.dismiss();
		if(success)
		{
			toastMsg("Login Successful");
			// NewInstall treats RESULT_OK from this screen as the signal to open Settings.
			setResult(Activity.RESULT_OK);
			finish();
		}
		else
		{
			errTitle = M_errTitle;
			errMsg = M_errMsg;
			this.showDialog(DLG_FAIL);
		}
    }
	@Override
	public void onActivationNeedsAgreement(boolean success, String M_errTitle, String M_errMsg)
	{
		if(success)
		{
			// Here success means activation is waiting for the user to agree, so the message is
			// shown in the agreement dialog and no result is set yet.
			showAgreementDialog(M_errMsg);
		}
		else
		{
			errTitle = M_errTitle;
			errMsg = M_errMsg;
			this.showDialog(DLG_FAIL);
		}
	}
	
	// Shows the dialog containing user's agreement message from setup to complete activation
	void showAgreementDialog(String msg)
	{
		// Any earlier agreement fragment is removed first, so that only one is on screen.
		pDialog.cancel();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment previous = getFragmentManager().findFragmentByTag("User_Agreement_Dialog_Fragment");
		if(previous != null)
			transaction.remove(previous);
		transaction.addToBackStack(null);
		UserAgreementDialogFragment userAgreementDialog = UserAgreementDialogFragment.newInstance(msg);
		userAgreementDialog.show(transaction, "User_Agreement_Dialog_Fragment");
	}
	
	@Override
    public void continueActivation()
    {
    	// A new progress dialog replaces pDialog; it is not made non-cancelable. The agreement
    	// parameter is set before activate(), so the repeated activation sends it.
    	pDialog = new ProgressDialog(this);
		pDialog.setTitle(getResources().getString(R.string.completing_activation));
		pDialog.setMessage(getResources().getString(R.string.please_wait));
		pDialog.setIndeterminate(true);
		pDialog.show();
		mHostedConfig.setsAgreementParam("No");
		mHostedConfig.activate();
    }

	@Override
	public void onLoginComplete(boolean success, String M_errTitle, String M_errMsg)
	{
		pDialog.dismiss();
		if(success)
		{
			toastMsg("Login Successful");
			// A positive terminal count returns result code 1, which NewInstall maps to PhoneList;
			// zero or fewer returns RESULT_OK, which leads to Settings.
			if(mHostedConfig.Terminals > 0)
				setResult(1);
			else
				setResult(Activity.RESULT_OK);
			finish();
		}
		else
		{
			errTitle = M_errTitle;
			errMsg = M_errMsg;
			this.showDialog(DLG_FAIL);
		}
    }
}

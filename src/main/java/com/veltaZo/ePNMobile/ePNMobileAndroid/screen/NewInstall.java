/*
 * Entry screen for an unconfigured install, with buttons for an info request, activation via
 * Login, and a test drive. onStart skips the screen, opening PayInfo and finishing, when the
 * global map already holds a SecretKey. onActivityResult chains the setup wizard: Login leads to
 * PhoneList or Settings, and a successful step ends at Config. Each step is launched for a result
 * and dispatched by request code. Result code 1 is a custom continue signal, distinct from
 * RESULT_OK (-1); any other outcome resets the shared HostedConfiguration.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.HostedConfiguration;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class NewInstall extends AndroidScreen
	implements View.OnClickListener
{
	/**
	 * Request codes matched in onActivityResult to decide the next wizard step.
	 */
	public static final int ACTIVITY_TEST = 999;
	public static final int ACTIVITY_ACTIVATE = 901;
	public static final int ACTIVITY_TESTDRIVE = 902;
	public static final int ACTIVITY_LOGIN = 903;
	public static final int ACTIVITY_PHONE_LIST = 904;
	public static final int ACTIVITY_SETTINGS = 905;
	public static final int ACTIVITY_SMSACTIVATE = 906;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	Globals.myLogger.logString("NewInstall: onCreate 001");

        super.onCreate(savedInstanceState);
    }

	@Override
	public void onStart()
	{
		super.onStart();
		myTransaction = null;
        // This check runs on every start, so returning to this screen after a SecretKey has been
        // stored also goes straight to PayInfo.
        if(Globals.myMap.getValue("SecretKey") != null)
        {
        	Globals.myLogger.logString("NewInstall: Loading PayInfo");
        	startActivity(new Intent(this, PayInfo.class));
        	finish();
        }
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void buildScreen()
	{
		setContentView(R.layout.new_install);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Check to see if we have retained the fragment.
		Fragment mPhoneFragment = getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		// If not retained (or first time running), we need to create it.
		if(mPhoneFragment == null)
			transaction.add(R.id.newinstall_banner_holder, new BannerFragmentPhone(), "Banner_Fragment_Phone_Tag");
		// The banner fragment is added only when its tag is not already present, so a recreated
		// activity shows a single banner.
		transaction.addToBackStack(null).commit();

        setEnabledButton(R.id.new_install_btn_apply, true, this);
        setEnabledButton(R.id.new_install_btn_activate, true, this);
        setEnabledButton(R.id.new_install_btn_testdrive, true, this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.new_install_btn_apply:
			Globals.myLogger.logString("NewInstall: Loading InfoRequest");
			// Started without a result, so InfoRequest never reaches onActivityResult.
			startActivity(new Intent(this, InfoRequest.class));
			break;

		case R.id.new_install_btn_activate:
			Globals.myLogger.logString("NewInstall: Loading Activation");
			// The Activate button opens Login under ACTIVITY_LOGIN, so its outcome is handled by
			// that case below.
			startActivityForResult(new Intent(this, Login.class), ACTIVITY_LOGIN);
			break;

		case R.id.new_install_btn_testdrive:
			Globals.myLogger.logString("NewInstall: Loading TestDrive");
			startActivityForResult(new Intent(this, TestDrive.class), ACTIVITY_TESTDRIVE);
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	   
		// These strings are used only for log lines.
		String sGood = Globals.appContext.getString(R.string.new_install_activation_good);
		String sWizard = Globals.appContext.getString(R.string.new_install_activation_wizard);
		String sLoading = Globals.appContext.getString(R.string.new_install_loading_config);
		
		switch(requestCode)
		{
		case ACTIVITY_ACTIVATE:
			// Result 1 from activation goes on to Login, RESULT_OK goes straight to Config, and
			// anything else resets the configuration.
			if(resultCode == 1)
			{
				Globals.myLogger.logString(sWizard);
				Globals.myLogger.logString("NewInstall: Loading Login");
				startActivityForResult(new Intent(this, Login.class), ACTIVITY_LOGIN);
			}
			else if(resultCode == Activity.RESULT_OK)
			{
				Globals.myLogger.logString(sGood);
				Globals.myLogger.logString(sLoading);
				startActivity(new Intent(this, Config.class));
				finish();
			}
			else
			{
				Globals.myLogger.logString("NewInstall: Activation Cancelled");
			    HostedConfiguration mHostedConfig = HostedConfiguration.getInstance();
			    mHostedConfig.reset();
			}
			break;
		case ACTIVITY_TESTDRIVE:
			Globals.myLogger.logString("NewInstall: Finished Activation");
			// Only RESULT_OK from the test drive continues; any other code, including 1, resets
			// the configuration.
			if(resultCode == Activity.RESULT_OK)
			{
				Globals.myLogger.logString(sGood);
				Globals.myLogger.logString(sLoading);
				startActivity(new Intent(this, Config.class));
				finish();
			}
			else
			{
				Globals.myLogger.logString("NewInstall: Activation Cancelled");
			    HostedConfiguration mHostedConfig = HostedConfiguration.getInstance();
			    mHostedConfig.reset();
			}
			break;
		case ACTIVITY_LOGIN:
			// Login returns 1 when the account has terminals, which opens PhoneList; RESULT_OK
			// opens Settings; a cancel, for example the back button, resets the configuration.
			if(resultCode == 1)
			{
				Globals.myLogger.logString(sWizard);
				Globals.myLogger.logString("NewInstall: Loading PhoneList");
				startActivityForResult(new Intent(this, PhoneList.class), ACTIVITY_PHONE_LIST);
			}
			else if(resultCode == Activity.RESULT_OK)
			{
				Globals.myLogger.logString(sWizard);
				Globals.myLogger.logString("NewInstall: Loading Settings");
				startActivityForResult(new Intent(this, Settings.class), ACTIVITY_SETTINGS);
			}
			else
			{
				Globals.myLogger.logString("NewInstall: Activation Wizard Cancelled");
			    HostedConfiguration mHostedConfig = HostedConfiguration.getInstance();
			    mHostedConfig.reset();
			}
			break;
		case ACTIVITY_PHONE_LIST:
			// Result 1 from PhoneList still requires Settings, while RESULT_OK skips straight to
			// Config.
			if(resultCode == 1)
			{
				Globals.myLogger.logString(sWizard);
				Globals.myLogger.logString("NewInstall: Loading Settings");
				toastMsg("Load Settings");
				startActivityForResult(new Intent(this, Settings.class), ACTIVITY_SETTINGS);
			}
			else if(resultCode == Activity.RESULT_OK)
			{
				Globals.myLogger.logString(sGood);
				Globals.myLogger.logString(sLoading);
				startActivity(new Intent(this, Config.class));
				finish();
			}
			else
			{
				Globals.myLogger.logString("NewInstall: Activation Wizard Cancelled");
			    HostedConfiguration mHostedConfig = HostedConfiguration.getInstance();
			    mHostedConfig.reset();
			}
			break;
		case ACTIVITY_SETTINGS:
			// RESULT_OK from Settings ends the wizard: Config is opened and this activity
			// finished, so back does not return here.
			if(resultCode == Activity.RESULT_OK)
			{
				Globals.myLogger.logString(sGood);
				Globals.myLogger.logString(sLoading);
				startActivity(new Intent(this, Config.class));
				finish();
				}
			else
			{
				Globals.myLogger.logString("NewInstall: Activation Wizard Cancelled");
			    HostedConfiguration mHostedConfig = HostedConfiguration.getInstance();
			    mHostedConfig.reset();
			}
			break;
		default:
		    // Any request code not listed above also resets the shared configuration.
		    HostedConfiguration mHostedConfig = HostedConfiguration.getInstance();
		    mHostedConfig.reset();
			break;
		}
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}

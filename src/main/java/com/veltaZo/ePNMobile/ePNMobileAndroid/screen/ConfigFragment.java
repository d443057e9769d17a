/*
 * Shows the terminal's configuration screen. On start it fills text views from the shared
 * Globals.myMap settings, the app's version name and the Bluetooth pairing state. Every button
 * press is handed to the host activity through OnConfigClickListener, which onAttach requires the
 * activity to implement. The view fields are only set once onCreateView has run, so updateScreen
 * and the two hide methods depend on that order.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.OnConfigClickListener;
import com.veltaZo.ePNMobile.base.util.BluetoothService;
import com.veltaZo.ePNMobile.base.util.ePNMap;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class ConfigFragment extends AndroidFragment implements View.OnClickListener
{
	
	public static final String CONFIG_FRAGMENT_TAG = "Config_Fragment_Tag";
	
	private ImageButton config_btn_next, config_btn_log, config_btn_wizard, config_btn_reset_device;
	private ImageButton config_btn_settings, config_btn_reset, config_btn_update;
	private ImageButton config_printer_btn;
	
	private TextView config_epnacct, config_termtype, config_termid, config_devid, config_name, config_swiper, config_printer, config_version, config_paired;
	private TextView config_emv;
	
	/**
	 * Taken once from BluetoothService.getInstance() when the fragment is constructed; onStart
	 * queries it for support and enabled state.
	 */
	private BluetoothService myBTService = BluetoothService.getInstance();
	/**
	 * Set in onAttach to the host activity; onClick forwards each button to exactly one of its
	 * methods.
	 */
	public OnConfigClickListener configClickListener;
	
	/**
	 * Kept between getVersion calls and only reassigned when the package lookup succeeds.
	 */
	private PackageInfo pInfo;
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		try 
		{
			// The host activity must implement OnConfigClickListener. A failed cast is rethrown
			// with a message naming the activity, so the problem surfaces at attach time rather
			// than on the first click.
			configClickListener = (OnConfigClickListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " Config_Frag:must implement OnConfigClickListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.config_fragment, container, false);
		
		config_epnacct = (TextView) view.findViewById(R.id.config_epnacct);
		config_termtype = (TextView) view.findViewById(R.id.config_termtype);
		config_termid = (TextView) view.findViewById(R.id.config_termid);
		config_devid = (TextView) view.findViewById(R.id.config_devid);
		config_name = (TextView) view.findViewById(R.id.config_name);
		config_swiper = (TextView) view.findViewById(R.id.config_swiper);
		config_printer = (TextView) view.findViewById(R.id.config_printer);
		config_paired = (TextView) view.findViewById(R.id.config_paired);
		config_version = (TextView) view.findViewById(R.id.config_version);
		
		config_btn_update = (ImageButton) view.findViewById(R.id.config_btn_update);
		config_btn_update.setOnClickListener(this);
		
		config_btn_settings = (ImageButton) view.findViewById(R.id.config_btn_settings);
		config_btn_settings.setOnClickListener(this);
		
		config_printer_btn = (ImageButton) view.findViewById(R.id.config_btn_printer);
		config_printer_btn.setOnClickListener(this);
		
		config_emv = (TextView) view.findViewById(R.id.config_emv_enabled);
		
		// In test-drive mode the settings button is removed. This must come after
		// config_btn_settings is found, since hideSettingsButton dereferences it.
		if (myTransaction.bTestDrive)
		{
			hideSettingsButton();
		}
		
		// the printers button is always hidden
		hidePrintersButton();
		
		config_btn_wizard = (ImageButton) view.findViewById(R.id.config_btn_wizard);
		config_btn_wizard.setOnClickListener(this);
		
		config_btn_reset_device = (ImageButton) view.findViewById(R.id.config_btn_reset_device);
		config_btn_reset_device.setOnClickListener(this);
		
		config_btn_log = (ImageButton) view.findViewById(R.id.config_btn_log);
		config_btn_log.setOnClickListener(this);
		
		config_btn_reset = (ImageButton) view.findViewById(R.id.config_btn_reset);
		config_btn_reset.setOnClickListener(this);
		
		config_btn_next = (ImageButton) view.findViewById(R.id.config_btn_next);
		config_btn_next.setOnClickListener(this);
		
	    return view;
	}
	
	/**
	 * Copies the stored account, terminal, device, name, swiper and printer values from
	 * Globals.myMap into their labels, then refreshes the version. The label fields are null until
	 * onCreateView has run, so this must not be called before it.
	 */
	public void updateScreen()
	{
		config_epnacct.setText(Globals.myMap.getValue("ePNAccount"));
		config_termtype.setText(Globals.myMap.getValue("PhoneType"));
		config_termid.setText(Globals.myMap.getValue("PhoneNumber"));
		config_devid.setText(Globals.myMap.getValue("DevID"));
		config_name.setText(Globals.myMap.getValue("Name"));
		config_swiper.setText(Globals.myMap.getValue("Swiper"));	
		config_printer.setText(Globals.myMap.getValue("Printer"));
		// When EMV is not allowed the label is left untouched, so it keeps whatever text the
		// layout gives it.
		if (Globals.isEMVAllowed())
		{
			config_emv.setText(getString(R.string.yes));
		}
		getVersion();
	}

	/**
	 * Hides the button and sets its weight to 0 so it takes no share of the LinearLayout row and
	 * the remaining buttons split that space; the cast assumes the button's parent is a
	 * LinearLayout.
	 */
	public void hideSettingsButton()
	{
		config_btn_settings.setVisibility(View.GONE);
		
		// now drop the layout weight of the settings button
		LinearLayout.LayoutParams settings_params = (LinearLayout.LayoutParams) config_btn_settings.getLayoutParams();
		settings_params.weight = 0;
		config_btn_settings.setLayoutParams(settings_params);
	}
	
	/**
	 * Same approach as hideSettingsButton: GONE plus zero weight, with the same LinearLayout
	 * parent assumption.
	 */
	public void hidePrintersButton()
	{
		config_printer_btn.setVisibility(View.GONE);
		
		// now drop the layout weight of the printers button
		LinearLayout.LayoutParams printers_params = (LinearLayout.LayoutParams) config_printer_btn.getLayoutParams();
		printers_params.weight = 0;
		config_printer_btn.setLayoutParams(printers_params);
		
		
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		
		ePNMap localMap = Globals.myMap;
		
		updateScreen();
		getVersion();
		
		// The status shown is chosen in priority order: no Bluetooth support, Bluetooth off, no
		// stored "Paired" value. The stored value is shown only when all three checks pass.
		if (myBTService.isBluetoothSupported())
		{
			if (myBTService.isBluetoothEnabled())
			{
				String paired = localMap.getValue("Paired");
				if (paired != null)
				{
					config_paired.setText(localMap.getValue("Paired"));
				}
				else
				{
					config_paired.setText("Peripheral Not Selected");	
				}
			}
			else
			{
				config_paired.setText("Bluetooth Not Enabled");
			}
		}
		else
		{
			config_paired.setText("Bluetooth Not Supported");
		}
		
		// the wizard button is always shown
		config_btn_wizard.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	
	@Override
	public void onClick(View view)
	{
		// Each button ID maps to one listener call and the fragment does no other work on click;
		// the printer case stays wired even though onCreateView hides that button.
		switch(view.getId()) 
		{
			case R.id.config_btn_next:
			{
				configClickListener.nextButtonClicked();
				break;
			}
			case R.id.config_btn_update:
			{
				configClickListener.reloadConfiguration();
				break;
			}
			case R.id.config_btn_settings:
			{
				configClickListener.terminalSettings();
				break;
			}
			
			case R.id.config_btn_printer:
			{
				configClickListener.selectPrinterType();
				break;
			}
			
			case R.id.config_btn_wizard:
			{
				configClickListener.selectPeripheral();
				break;
			}
			case R.id.config_btn_reset_device:
			{
				configClickListener.restartDevice();
				break;
			}
			case R.id.config_btn_log:
			{
				configClickListener.uploadLogs();
				break;
			}
			case R.id.config_btn_reset:
			{
				configClickListener.reactivateMyAccount();
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Looks up this app's PackageInfo and shows its versionName; needs an attached activity. If
	 * the lookup throws, the trace is printed and pInfo keeps any earlier value, so "NA" appears
	 * only when no lookup has ever succeeded.
	 */
	public void getVersion()
	{
		String appVersion;
		
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (pInfo != null)
		{
			appVersion = pInfo.versionName;
			
			config_version.setText(appVersion);
		}
		else
			config_version.setText("NA");
	}
}

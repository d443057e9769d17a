/*
 * Preference screen loaded from select_printer_preference that reports which printer connection
 * the user picked and mirrors three boolean preferences into the global map. Clicks on the
 * Bluetooth, Powa and Wi-Fi entries become Epson or Powa type constants passed to the host
 * activity through PrinterPrefrenceListener, attached in onAttach. Changes to the merchant
 * receipt, cash drawer and drawer connector preferences are copied into Globals.myMap as the yes
 * or no string, but only between onResume and onPause, while the change listener is registered.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.printers.Epson;
import com.veltaZo.ePNMobile.base.printers.Powa;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class PrinterPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String PRINTER_PREFERENCE_FRAGMENT_TAG = "Printer_Preference_Fragment_Tag";
    private Preference bluetoothPref;
    private Preference wifiPref;

    private PrinterPrefrenceListener pListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.select_printer_preference);
        setUpPreferenceListeners();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // When the host does not implement the listener, the cast fails, the failure is only
            // logged and pListener stays unset.
            setpListener((PrinterPrefrenceListener) activity);
        } catch (ClassCastException e) {
            Globals.getMyLogger().logString("Printer Preference Listener not set");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so preference changes made while the fragment is
        // paused are not copied into the global map.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Keys are compared ignoring case, Bluetooth first and then Powa; every other key, the Wi-Fi
     * entry included, reports Epson.WIFI_TYPE. Returning false leaves the click unconsumed, so the
     * preference's default click handling still runs.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // 102 = bluetooth, 103 = Powa printer, 101 = wifi
        if (preference.getKey().equalsIgnoreCase(getString(R.string.bluetooth_preference_key))) {
            Log.i("PrinterPreference", "Bluetooth Selected");
            pListener.onPrinterPreferenceSelected(Epson.BLUETOOTH_TYPE);
        } else if (preference.getKey().equalsIgnoreCase(getString(R.string.powa_preference_key))) {
            pListener.onPrinterPreferenceSelected(Powa.POWA);
        } else {
            Log.i("PrinterPreference", "Wifi Selected");
            pListener.onPrinterPreferenceSelected(Epson.WIFI_TYPE);
        }
        return false;
    }

    private void setUpPreferenceListeners() {
        // findPreference returns null for a key missing from select_printer_preference, so all three
        // keys must exist in that XML.
        bluetoothPref = findPreference(getString(R.string.bluetooth_preference_key));
        bluetoothPref.setOnPreferenceClickListener(this);

        wifiPref = findPreference(getString(R.string.wifi_preference_key));
        wifiPref.setOnPreferenceClickListener(this);

        findPreference(getString(R.string.powa_preference_key)).setOnPreferenceClickListener(this);
    }

    public void setpListener(PrinterPrefrenceListener pListener) {
        this.pListener = pListener;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Each branch reads the new value with a default of false and writes the yes or no string;
        // for example, ticking the merchant receipt preference stores the yes string under the
        // print_merchant_receipt key. Keys outside these three are ignored.
        if (key.equalsIgnoreCase(getString(R.string.merchant_receipt_preference_key))) {
            if (prefs.getBoolean(getString(R.string.merchant_receipt_preference_key), false)) {
                Globals.myMap.addMapItem(getString(R.string.print_merchant_receipt), getString(R.string.yes));
            } else {
                Globals.myMap.addMapItem(getString(R.string.print_merchant_receipt), getString(R.string.no));
            }
            // Logs the map value under the literal key PrintMerchantReceipt, not under the string
            // resource used just above.
            Log.i("PrinterPreferences", Globals.myMap.getValue("PrintMerchantReceipt"));
        } else if (key.equalsIgnoreCase(getString(R.string.cash_drawer_preference_key))) {
            if (prefs.getBoolean(getString(R.string.cash_drawer_preference_key), false)) {
                Globals.myMap.addMapItem(getString(R.string.open_cash_drawer), getString(R.string.yes));
            } else {
                Globals.myMap.addMapItem(getString(R.string.open_cash_drawer), getString(R.string.no));
            }
        } else if (key.equalsIgnoreCase(getString(R.string.change_connector_prefrence_key))) {
            if (prefs.getBoolean(getString(R.string.change_connector_prefrence_key), false)) {
                Globals.myMap.addMapItem(getString(R.string.change_drawer_connector), getString(R.string.yes));
            } else {
                Globals.myMap.addMapItem(getString(R.string.change_drawer_connector), getString(R.string.no));
            }
        }
    }


    /**
     * Implemented by the host activity; it receives Epson.WIFI_TYPE, Epson.BLUETOOTH_TYPE or
     * Powa.POWA.
     */
    public interface PrinterPrefrenceListener {
        public void onPrinterPreferenceSelected(int preferenceId);
    }

}

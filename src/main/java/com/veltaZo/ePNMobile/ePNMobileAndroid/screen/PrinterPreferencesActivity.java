/*
 * Screen that hosts the printer preference list below a banner and acts on the printer type the
 * list reports. buildScreen adds the banner and, when none exists by tag, a
 * PrinterPreferencesFragment in one transaction. The fragment then calls
 * onPrinterPreferenceSelected, which either opens SelectPrinterActivity after setting a Wi-Fi or
 * Bluetooth connection type on it, or saves a Powa printer in the global map and goes home.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.printers.Epson;
import com.veltaZo.ePNMobile.base.printers.Powa;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class PrinterPreferencesActivity extends AndroidScreen implements PrinterPreferencesFragment.PrinterPrefrenceListener {
    /**
     * Non-null after the first buildScreen, so a later call on the same instance does not add the
     * fragments again.
     */
    private FragmentTransaction fragmentTransaction;

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void buildScreen() {
        setContentView(R.layout.printer_preferences_activity);
        if (fragmentTransaction == null) {
            FragmentManager fm = getFragmentManager();
            fragmentTransaction = fm.beginTransaction();
            // The banner is added through getBannerPhone, and the transaction it returns is the
            // one used for the remaining steps.
            fragmentTransaction = getBannerPhone(fragmentTransaction, R.id.printer_preference_banner_holder);
            if (fm.findFragmentByTag(PrinterPreferencesFragment.PRINTER_PREFERENCE_FRAGMENT_TAG) == null) {
                PrinterPreferencesFragment pp = new PrinterPreferencesFragment();
                fragmentTransaction.add(R.id.printer_preference_content_holder, pp, PrinterPreferencesFragment.PRINTER_PREFERENCE_FRAGMENT_TAG);
            }
            fragmentTransaction.addToBackStack(null).commit();
        }
    }

    @Override
    public void onPrinterPreferenceSelected(int preferenceId) {
        Intent i = new Intent(this, SelectPrinterActivity.class);
        // 101 = wifi, 102 = bluetooth, 103 = Powa printer
        switch (preferenceId) {
            case Epson.WIFI_TYPE:
                // The connection type is handed over through a static setter because the Intent
                // carries no extras.
                SelectPrinterActivity.setConnectionType(Epson.WIFI_TYPE);
                startActivity(i);
                break;
            case Epson.BLUETOOTH_TYPE:
                SelectPrinterActivity.setConnectionType(Epson.BLUETOOTH_TYPE);
                startActivity(i);
                break;
            case Powa.POWA:
                savePowaPrinter();
                getHome();
                break;
            // Any other id is ignored.
            default:
        }
    }

    private void savePowaPrinter() {
        // PrinterIP is blanked, and both the printer setting and PrinterType are set to "Powa"; a
        // short toast confirms it.
        Globals.myMap.addMapItem("PrinterIP", "");
        Globals.myMap.addMapItem(Globals.appContext.getString(R.string.global_param_Printer), "Powa");
        Globals.myMap.addMapItem("PrinterType", "Powa");
		Toast toast= Toast.makeText(getBaseContext(), "Printer Added", Toast.LENGTH_SHORT);
		toast.show();
    }
}

/*
 * Base class for dialogs that sit just below the app banner. onCreateDialog removes the title and
 * background, then setUpPhonDialog pins the window to the top, offsets it by the banner height and
 * dims the rest by a value taken from resources. Subclasses also get helpers to show a fresh
 * AlertDialogFragment and to format the terminal tax rate.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.DisplayUtils;

public abstract class AndroidDialogFragment extends DialogFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // Remove Title & Corners
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        dialog.setCanceledOnTouchOutside(false);
        
        setUpPhonDialog(dialog);
        
        return dialog;
    }
    
    public float getBannerDimValue()
    {
        TypedValue outValue = new TypedValue();
        // The resource must be a float-typed dimen; passing true resolves any reference down to
        // the final value.
        getResources().getValue(R.dimen.banner_dim_float, outValue, true);
        
        return outValue.getFloat();
    }
    
    public void setUpPhonDialog(Dialog dialog)
    {
        Window window = dialog.getWindow();
        window.setGravity(Gravity.TOP);
        window.setDimAmount(getBannerDimValue());
        WindowManager.LayoutParams params = window.getAttributes();
        // With TOP gravity, y is the distance from the top edge, so the dialog starts just below
        // the banner.
        params.y = DisplayUtils.getBannerHeight(getActivity());
        window.setAttributes(params);
    }
    
    public void setTouchableOutside(Boolean bool)
    {
        // getDialog() is null until onCreateDialog has run, so call this only after the dialog
        // exists.
        this.getDialog().setCanceledOnTouchOutside(bool);
    }
    
    public void getAlertDialogFragment()
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
        if (prev != null) { ft.remove(prev); }
        // The alert's content comes from AlertDialogFragment's static TYPE, so set it first. The
        // host activity must also implement aDialogFragmentClickListener, or onAttach throws.
        DialogFragment processDialog = new AlertDialogFragment();
        processDialog.show(ft, AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
    }
    
    public String getTerminalTax()
    {
        String iTaxRate;
        String sTaxRate = Globals.myMap.getValue("TaxRate");
        
        // A missing or empty TaxRate falls back to the zero-amount string instead of being
        // formatted.
        if (sTaxRate != null && sTaxRate.length() > 0)
        {
            // Format the tax rate for percent display
            iTaxRate = ePNStringUtils.formatPercentDisplay(sTaxRate);
        }
        else
        {
            iTaxRate = getResources().getString(R.string.zero_dollar_amount);
        }

        return iTaxRate;
    }
}

/*
 * Builds a progress dialog with a message and an optional title that a touch outside cannot
 * dismiss. newInstance writes the text both to static fields and to the arguments bundle, and
 * onCreateDialog reads the bundle back. The dialog therefore rebuilds with its own text after
 * recreation, while the static fields hold whatever was built last.
 */
package com.veltaZo.ePNMobile.base.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;

import com.veltaZo.ePNMobile.R;

public class ProgressDialogFragment extends DialogFragment {
    public static String message;
    public static String title;
    public static boolean reqTitle;

    public ProgressDialog dialog;

    public Activity activity;

    public static ProgressDialogFragment newInstance(String theMessage){
        ProgressDialogFragment pdf = new ProgressDialogFragment();
        message = theMessage;
        reqTitle = false;
        Bundle args = new Bundle();
        args.putString("message", theMessage);
        args.putBoolean("reqTitle", false);
        pdf.setArguments(args);

        return pdf;
    }

    public static ProgressDialogFragment newInstance(String theMessage, String theTitle){
        ProgressDialogFragment pdf = new ProgressDialogFragment();
        reqTitle = true;
        message = theMessage;
        title = theTitle;
        Bundle args = new Bundle();
        args.putString("message", theMessage);
        args.putString("title", theTitle);
        args.putBoolean("reqTitle", true);
        pdf.setArguments(args);

        return pdf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        activity = getActivity();
        Bundle args = getArguments();
        if(args != null){
            message = args.getString("message");
            title = args.getString("title");
            reqTitle = args.getBoolean("reqTitle");
        }

        dialog = new ProgressDialog(activity);

        getMessageByActivity();

        dialog.setMessage(message);

        // Without a title the window's title feature is removed; with one, the stored title is
        // set.
        if(!reqTitle)
        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        else
        	dialog.setTitle(title);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public void getMessageByActivity(){
        String theActivity = activity.toString();

        // Hosts whose toString contains SigCap or PayDetail always show the please_wait text; this
        // must run after activity is assigned and before setMessage.
        if(theActivity.contains("SigCap") || theActivity.contains("PayDetail")){
            message = getString(R.string.please_wait);
        }
    }

    /**
     * Works only after onCreateDialog has created the dialog field, as does setTitle.
     */
    public void newMessage(String sMessage){
        dialog.setMessage(sMessage);
    }
    
    public void setTitle(String newTitle) {
    	dialog.setTitle(newTitle);
    }
}

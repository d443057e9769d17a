/*
 * Collects a sales-inquiry contact form, checks it, and posts it to the info-request URL on a
 * background thread. Submit runs validateForm, then shows a progress dialog and starts a thread
 * that calls tryRequest and posts mUpdateResults back through mHandler; processRequest then
 * handles the reply. Results, dialog text and the submitted flag live in static fields that these
 * steps share. DLG_FAIL errors are shown through the managed-dialog calls showDialog,
 * onCreateDialog and onPrepareDialog.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class InfoRequest 	extends 		AndroidScreen
						implements 	View.OnClickListener,
										DialogInterface.OnClickListener{

	private ImageButton backBtn, continueBtn;
	private EditText 	FirstName1, LastName1, CompanyName,
						Address, City, State, Zip, Phone, EMail1;

	final Handler mHandler = new Handler();
	/**
	 * Static fields are shared by every InfoRequest instance and written by the worker thread and
	 * the UI thread alike.
	 */
	private static String mResults;
	private static ProgressDialog pDialog;
	/**
	 * Set true by tryRequest once a post completes; the dialog OK handler reads it to decide
	 * whether to leave the screen.
	 */
	private static boolean bSubmitted = false;
	private static String errTitle = "";
	private static String errMsg = "";

	public static final int DLG_SUCCESS = 0;
	public static final int DLG_FAIL = 1;
	public static final int DLG_WAIT = 2;

	public InfoRequest(){
		super();
		setData(this);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Globals.myLogger.logString("InfoRequest: onCreate 001");
        super.onCreate(savedInstanceState);
    }


    @Override
    public void buildScreen() {
    	setContentView(R.layout.inforequest);
    	
    	FirstName1		=	(EditText)	findViewById(R.id.inforequest_FirstName1);
    	LastName1		=	(EditText)	findViewById(R.id.inforequest_LastName1);
    	CompanyName		=	(EditText)	findViewById(R.id.inforequest_CompanyName);
    	Address			=	(EditText)	findViewById(R.id.inforequest_Address);
    	City			=	(EditText)	findViewById(R.id.inforequest_City);
    	State			=	(EditText)	findViewById(R.id.inforequest_State);
    	Zip				=	(EditText)	findViewById(R.id.inforequest_Zip);
    	Phone			=	(EditText)	findViewById(R.id.inforequest_Phone);
    	EMail1			=	(EditText)	findViewById(R.id.inforequest_EMail1);

    	backBtn = (ImageButton) findViewById(R.id.inforequest_btn_back);
    	backBtn.setOnClickListener(this);
    	continueBtn = (ImageButton) findViewById(R.id.inforequest_btn_submit);
    	continueBtn.setOnClickListener(this);

    	FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Adds the banner only when no fragment with that tag exists yet, so rebuilding the screen
        // does not stack duplicate banners.
        if (getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag") == null){
                ft.add(R.id.info_request_banner_holder, new BannerFragmentPhone(), "Banner_Fragment_Phone_Tag");
        }
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
    	switch(v.getId()){
	        case R.id.inforequest_btn_back:
	            finish();
	            break;
	        case R.id.inforequest_btn_submit:
	        	// Reset before validation, so validation errors shown below leave the activity
	        	// open when dismissed.
	        	bSubmitted = false;
	            if(!validateForm()) return;
	            pDialog = new ProgressDialog(this);
	            pDialog.setTitle("");
	            pDialog.setMessage( "Sending Request.\nPlease Wait..." );
	            pDialog.setIndeterminate(true);

	            // The network call runs off the UI thread, and mHandler posts the result back as
	            // mUpdateResults, where processRequest may touch views and dialogs.
	            Thread thread = new Thread() {
					@Override public void run() {
						mResults = tryRequest();
						mHandler.post(mUpdateResults);
					}
	            };
	            thread.start();
	            pDialog.show();
	            break;
	        default:
        }
    }

    @Override
    public void callForPayInfoLeftFragment() {}

    @Override
    public void onClick(DialogInterface dialog, int id) {
    	dialog.cancel();
 		// After a request has been sent, even a failure dialog's OK closes the screen; errors
 		// raised by validation alone keep it open.
 		if (bSubmitted) { finish(); }
    }

    @Override
	protected Dialog onCreateDialog(int id) {
 		Dialog dlg=new Dialog(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = null;
        switch (id) {
			case DLG_SUCCESS:
				builder.setTitle("Request Sent")
				       .setMessage("A sales office will contact you regarding your application.")
				       .setCancelable(false)
				       .setPositiveButton("OK", this);
				alert = builder.create();
				break;
			case DLG_FAIL:
				builder.setTitle(errTitle)
				       .setMessage(errMsg)
				       .setCancelable(false)
				       .setPositiveButton("OK", this);
				alert = builder.create();
	 	        break;
        }
        return alert;
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Android reuses the DLG_FAIL dialog built earlier, so the current error title and message
        // must be applied here on each show.
        if (id == DLG_FAIL) {
            ((AlertDialog) dialog).setTitle(errTitle);
            ((AlertDialog) dialog).setMessage(errMsg);
        }
	}

    protected boolean validateForm() {
		// This local shadows the static errTitle, which is why the assignments below name
		// InfoRequest.errTitle.
		String errTitle = Globals.appContext.getString(R.string.Input_Required);
		// Fields are checked in form order and only the first failure is reported. Zip needs at
		// least 5 characters and Phone at least 10: "1234" fails, "12345" passes.
		if(FirstName1.getText().length() == 0) {
			InfoRequest.errTitle = errTitle;
			InfoRequest.errMsg = "Please provide your first name.";
			showDialog(DLG_FAIL);
			return false;
		}
		if(LastName1.getText().length() == 0) {
			InfoRequest.errTitle = errTitle;
			InfoRequest.errMsg = "Please provide your last name.";
			showDialog(DLG_FAIL);
			return false;
		}
		if(Address.getText().length() == 0) {
			InfoRequest.errTitle = errTitle;
			InfoRequest.errMsg = "Please provide your address.";
			showDialog(DLG_FAIL);
			return false;
		}
		if(City.getText().length() == 0) {
			InfoRequest.errTitle = errTitle;
			InfoRequest.errMsg = "Please provide your city.";
			showDialog(DLG_FAIL);
			return false;
		}
		if(State.getText().length() == 0) {
			InfoRequest.errTitle = errTitle;
			InfoRequest.errMsg = "Please provide your state.";
			showDialog(DLG_FAIL);
			return false;
		}
		if(Zip.getText().length() < 5) {
			InfoRequest.errTitle = errTitle;
			InfoRequest.errMsg = "Please provide your ZIP code.";
			showDialog(DLG_FAIL);
			return false;
		}
		if(Phone.getText().length() < 10) {
			InfoRequest.errTitle = errTitle;
			InfoRequest.errMsg = "Please provide your phone number.";
			showDialog(DLG_FAIL);
			return false;
		}
		if(EMail1.getText().length() == 0) {
			InfoRequest.errTitle = errTitle;
			InfoRequest.errMsg = "Please provide your email address.";
			showDialog(DLG_FAIL);
			return false;
		}
		return true;
    }
    
    private String tryRequest() {
    	String url = getString(R.string.url_inforequest);
    	String results = "";
    	ePNHttpPost post = new ePNHttpPost(url);
		// The Editable contents are read on the worker thread that calls this method.
		post.addParam("FirstName1",	FirstName1.getText());	
		post.addParam("LastName1",	LastName1.getText());
		post.addParam("CompanyName",CompanyName.getText());
		post.addParam("Address",	Address.getText());
		post.addParam("City",		City.getText());  
		post.addParam("State", 		State.getText());
		post.addParam("Zip", 		Zip.getText());
		post.addParam("Phone", 		Phone.getText());
		post.addParam("EMail1", 	EMail1.getText());
		post.addParam("HeardAbout", "From ePNMobile/Android");
        Globals.myLogger.logString("doRequest: 003");
		results = post.post();
		Globals.myLogger.logString("RESULTS");
		Globals.myLogger.logString(results);
        Globals.myLogger.logString("doRequest: 004");
		// Marked as submitted whenever post() returns, whatever the reply says.
		bSubmitted = true;
    	return results;
    }
	
    private void processRequest() {
    	InfoRequest.errTitle = "";
    	InfoRequest.errMsg = "";
        // The progress dialog is closed first, and any exception from cancel() is ignored.
        try { pDialog.cancel(); } catch (Exception e) {};
    	// Any non-empty reply counts as success; null or empty shows DLG_FAIL with the error text
    	// set just above.
    	if (mResults != null && mResults.length() > 0) {
	        toastMsg("A sales office will contact you regarding your application.");
			finish();
    	} else {
            InfoRequest.errMsg = "Received a bad response from application process.";
            InfoRequest.errTitle = "Application Not Sent";
            showDialog(DLG_FAIL);
    	}
    }

    final Runnable mUpdateResults = new Runnable() {
        @Override
        public void run() {
    		processRequest();
        }
    };
}

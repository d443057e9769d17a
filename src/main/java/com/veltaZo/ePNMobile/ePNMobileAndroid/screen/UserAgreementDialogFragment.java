/*
 * Dialog that shows agreement text passed in through newInstance and enables its continue button
 * only while the checkbox is ticked. Pressing continue tells the host activity to carry on with
 * activation and then dismisses the dialog. The window has no title, a transparent background and
 * no dimming, is pinned to the top just below the banner, and closes on an outside touch. The text
 * and the button state are reapplied on every resume.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.DisplayUtils;

public class UserAgreementDialogFragment extends DialogFragment implements View.OnClickListener{
	
	public static final String USER_AGREEMENT_DIALOG_FRAGMENT = "User_Agreement_Dialog_Fragment";
	
	//global widgets
	private CheckBox cb_agree;
	private TextView tv_agreement;
	private ImageButton ib_continue;
	
	
	//Global Data
	private Globals globalsInstance;
	private String agreement_text;


	private OnUserAgreementListener onUserAgreegmentListener;

	
	/**
	 * The text is stored in the fragment arguments under "agreement_text", the key updateScreen
	 * reads, so it is still there when the fragment is recreated.
	 */
	public static UserAgreementDialogFragment newInstance(String agreement_text){
		UserAgreementDialogFragment uadf = new UserAgreementDialogFragment();
		
		Bundle args = new Bundle();
		args.putString("agreement_text", agreement_text);
		uadf.setArguments(args);

		return uadf;

	}
	

	public interface OnUserAgreementListener {
		public void continueActivation();

	}
	
	

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);

		try {
			// The host activity must implement OnUserAgreementListener, or else a
			// ClassCastException carrying the activity's name is thrown.
			onUserAgreegmentListener = (OnUserAgreementListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(
					getActivity().toString()
							+ " must implement OnPayInfoRightFragmentClickListener");
		}
	}
	
	
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Window features must be requested before the dialog's content is set, which happens
		// later when the view from onCreateView is attached.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.TOP);
		window.setDimAmount((float) 0);
		WindowManager.LayoutParams wlp = window.getAttributes();
		// With top gravity, a y offset equal to the banner height places the dialog directly below
		// the banner.
		wlp.y = DisplayUtils.getBannerHeight( getActivity() );
		window.setAttributes(wlp);
		
		return dialog;
	}
	@Override
	public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_agreement_dialog_fragment, container, false);
		// Widgets are looked up first because assignListeners uses those fields.
		assignWidgets(view);
		assignListeners();
		return view;
	}
	
	public void assignWidgets(View v) {
		cb_agree = (CheckBox) v.findViewById(R.id.user_agreement_checkbox);
		tv_agreement = (TextView) v.findViewById(R.id.user_agreement_text);
		ib_continue = (ImageButton) v.findViewById(R.id.user_agreement_continue_button);
		
		
	}
	
	public void assignListeners() {
		cb_agree.setOnClickListener(this);
		ib_continue.setOnClickListener(this);
	}


	@Override
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public void onStart() {
		// The dialog is resized using the Globals ratios before super.onStart shows it.
		DisplayUtils.scaleDisplaySize(getActivity(), getDialog(), globalsInstance.HEIGHT_RATIO, globalsInstance.WIDTH_RATIO);
		
		super.onStart();
		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	public void onResume() {
		// Refreshes the text and the button state before resuming, so the continue button matches
		// the checkbox even after the checkbox state is restored.
		updateScreen();

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_agreement_checkbox:
			toggleSubmit();
			break;
		case R.id.user_agreement_continue_button:
			// The host is notified before the dialog is dismissed.
			onUserAgreegmentListener.continueActivation();
			super.dismiss();
			break;

		}
		
	}
	
	public void updateScreen(){
		agreement_text = getArguments().getString("agreement_text");
		// Each lone newline becomes a space while blank-line breaks stay, so "a\nb\n\nc" becomes
		// "a b\n\nc": hard-wrapped lines join into paragraphs and paragraph gaps are kept.
		agreement_text = agreement_text.replaceAll("(?<!\\n)\\n(?!\\n)", " ");
		tv_agreement.setText(agreement_text);
		
		toggleSubmit();
		
	}

	/**
	 * toggleSubmit
	 * 
	 * Turns on and off the submit button.
	 */
	public void toggleSubmit(){
		// Called both on checkbox clicks and from updateScreen, so the button always follows the
		// checkbox.
		if(cb_agree.isChecked()){
			enableSubmit();
		}else{
			disableSubmit();
		}
	}


	public void enableSubmit(){
		ib_continue.setEnabled(true);
		// Full opacity while enabled, against 150 for the dimmed disabled look.
		ib_continue.setAlpha(255);
	}

	public void disableSubmit(){
		ib_continue.setEnabled(false);
		ib_continue.setAlpha(150);
	}


	
	
}

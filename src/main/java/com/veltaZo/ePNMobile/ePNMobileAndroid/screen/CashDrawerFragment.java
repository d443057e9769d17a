/*
 * Shows an untitled dialog on a transparent background with an open button and a cancel button,
 * and passes the open request to the hosting activity. The activity is cast to
 * CashDrawerFragmentListener in onAttach and stored in a static field shared by every instance,
 * which onDetach clears. Either button dismisses the dialog, but only the open button first calls
 * openCashDrawer.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.veltaZo.ePNMobile.base.listeners.CashDrawerFragmentListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class CashDrawerFragment extends DialogFragment implements View.OnClickListener {
	private ImageButton openDrawerBtn, cancelBtn;
	public static final String CASH_DRAWER_FRAGMENT_TAG = "Cash_Drawer_TAG";
	/**
	 * Static, so it outlives this instance and holds the activity most recently attached to any
	 * CashDrawerFragment.
	 */
	public static CashDrawerFragmentListener cashDrawerListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// An activity that does not implement the interface fails here at attach time with a
			// message naming it, rather than later on a click.
			cashDrawerListener = (CashDrawerFragmentListener) activity;
		} catch (ClassCastException cast) {
			throw new ClassCastException(activity.toString() + " must implement CashDrawerFragmentListener");
		}
	}
	
	@Override
	public void onDetach() {
		// Cleared only when it still refers to this fragment's activity, so a listener set by
		// another instance attached later is left in place.
		if (cashDrawerListener == getActivity()) {
			cashDrawerListener = null;
		}
		super.onDetach();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cash_drawer_fragment, container, false);
		openDrawerBtn = (ImageButton) v.findViewById(R.id.cash_drawer_open_btn);
		openDrawerBtn.setOnClickListener(this);
		cancelBtn = (ImageButton) v.findViewById(R.id.cash_drawer_cancel_btn);
		cancelBtn.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.cash_drawer_open_btn:
			// Called before dismiss, since dismissing leads to onDetach, which may clear the
			// static listener.
			cashDrawerListener.openCashDrawer();
			super.dismiss();
			break;
		case R.id.cash_drawer_cancel_btn:
			super.dismiss();
			break;
		}
	}
}

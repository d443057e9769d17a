package com.veltaZo.ePNMobile.base.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.veltaZo.ePNMobile.R;

public class AlertDialogFragmentSingleButton extends DialogFragment implements android.view.View.OnClickListener{

	public static final String ALERT_DIALOG_SINGLE_BTN_FRAGMENT_TAG = "Alert_Dialog_Single_Btn_Frag";
	public Button okBtn;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The title feature must be requested before any content is set on the dialog. Here the
		// content comes later, from onCreateView.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// request a window without title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// transparent window background
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		return dialog;
	}


	// inflate the layout for present dialog
	// fragment
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState){

		View view = inflater.inflate(R.layout.alert_dialog_fragment, container, false);

		// onClick matches this id, so the layout must contain this button for the dialog to be
		// dismissible.
		okBtn = (Button) view.findViewById(R.id.discount_alert_ok_button);

		okBtn.setOnClickListener(this);

		return view;
	}

	@Override
	public void onStart() {

		// The size is set after super.onStart so it overrides the size the window takes when the
		// dialog is shown.
		super.onStart();

		// get the actual screen size
		Display d = getActivity().getWindowManager().getDefaultDisplay();
		Point p = new Point();
		d.getSize(p);

		// access the components of the resolution/size object
		int width = p.x;
		int height = p.y;
		Log.i("Screen Size in Pixel", "Width=" + width + "  Height=" + height);

		// for each parameter of the dialog fragment
		// define the size by percentage of the screen
		// width and height are in pixels
		double WidthF = width * 0.30;
		// Example: a 1920x1080 screen gives 576.0 by 172.8, and the casts below truncate that to
		// 576 by 172.
		double HeightF = height * 0.16;
		Log.i("Frag Size in Pixel", "WidthF=" + WidthF + "  HeightF=" + HeightF);

		getDialog().getWindow().setLayout((int) WidthF, (int) HeightF);

	}


	// click listener

	@Override
	public void onClick(View v) {

		switch (v.getId()){

			case R.id.discount_alert_ok_button:
				// dismiss dialog
				super.dismiss();
				break;

		}

	}

}

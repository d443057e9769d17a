/*
 * Shows a borderless, title-less dialog that lists the device names from Config.getDeviceList()
 * and reports the chosen one to the hosting activity, which must implement
 * OnSelectPeripheralFragmentClickListener. One list entry switches between two labels, the
 * premierpay_symevan name and the imagpro_reset action, depending on whether the saved Swiper
 * setting matches the imagpro string. A click dispatches on the entry's label to the matching
 * listener call, then dismisses the dialog.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.OnSelectPeripheralFragmentClickListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class PeripheralSelectFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	public static String PERIPHERALSELECT_FRAGMENT = "PeripheralSelect_Fragment_Tag";

	private OnSelectPeripheralFragmentClickListener selectPeripheralFragmentClickListener;
	public ListView periph_select_frag_listview;
	public ArrayAdapter<String> adapter;
	public ArrayList<String> allDeviceNames;
	/**
	 * Index of the entry that switches labels. If neither label is in the list, it keeps its
	 * earlier value, which is 0 at first.
	 */
	private int imagPosition;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			selectPeripheralFragmentClickListener = (OnSelectPeripheralFragmentClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAddDescriptionFragmentClickListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.peripheral_select_fragment, container, false);
		// The list is copied into an ArrayList that the adapter shares, so later set calls on
		// allDeviceNames appear after notifyDataSetChanged.
		allDeviceNames = new ArrayList<String>(Arrays.asList(Config.getDeviceList()));
		periph_select_frag_listview = (ListView) rootView.findViewById(R.id.periph_select_frag_listview);
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.peripheral_text_view_list_item, allDeviceNames);
		periph_select_frag_listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		periph_select_frag_listview.setOnItemClickListener(this);
		// The adapter must already exist here, because the label switch searches and changes its
		// entries.
		checkIfResetBtnNeeded();
		return rootView;
	}

	/**
	 * Takes the first entry that matches either label, ignoring case, so the entry is found in
	 * both of its states.
	 */
	public void getImagProListItem() {

		for (int ii = 0; ii < adapter.getCount(); ii++) {
			if (adapter.getItem(ii).equalsIgnoreCase(getResources().getString(R.string.premierpay_symevan)) || adapter.getItem(ii).equalsIgnoreCase(getResources().getString(R.string.imagpro_reset))) {
				imagPosition = ii;
				break;
			}
		}
	}

	public void hideImagProResetBtn() {
		getImagProListItem();
		allDeviceNames.set(imagPosition, getResources().getString(R.string.premierpay_symevan));
		adapter.notifyDataSetChanged();
		Log.i("ImagReset", "set normal");
	}

	public void showImagProRestBtn() {
		getImagProListItem();
		allDeviceNames.set(imagPosition, getResources().getString(R.string.imagpro_reset));
		adapter.notifyDataSetChanged();
		Log.i("ImagReset", adapter.getItem(imagPosition));
	}

	public void checkIfResetBtnNeeded() {
		if (Globals.myMap.getValue("Swiper") != null && Globals.myMap.getValue("Swiper").equalsIgnoreCase(getResources().getString(R.string.imagpro))) {
			showImagProRestBtn();
		} else {
			hideImagProResetBtn();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The dialog window is sized with factors 0.5 and 0.7. The dialog exists only from onStart
		// onward, so the sizing happens here.
		DisplayUtils.scaleDisplaySize(getActivity(), getDialog(), .5, .7);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
		String listItem = adapter.getItem(position);
		// The labels are compared in order. The imagpro_reset entry asks the device to restart,
		// and any label not matched below falls back to peripheralSelected with the list position.
		if(listItem.equalsIgnoreCase(getResources().getString(R.string.imagpro_reset))) {

			selectPeripheralFragmentClickListener.restartDevice();
            
		} else if(listItem.equalsIgnoreCase(getResources().getString(R.string.premierpay_symevan))) {
			// Choosing this device switches its entry to the reset label before the selection is
			// reported.
			showImagProRestBtn();
			selectPeripheralFragmentClickListener.peripheralSelected(position);
            
		} else if (listItem.equalsIgnoreCase(getString(R.string.premier_plus))) {			
			selectPeripheralFragmentClickListener.onBTiMixPaySelected();
		} else if (listItem.equalsIgnoreCase(getString(R.string.premier_verify_sc)) ||
	               listItem.equalsIgnoreCase(getString(R.string.premier_verify_scn))) {	           
	        selectPeripheralFragmentClickListener.onPremierVerifySelected(listItem);
	    } else if (listItem.equalsIgnoreCase(getString(R.string.wisepad_plus)) ||
               listItem.equalsIgnoreCase(getString(R.string.wisepad))) {           
            selectPeripheralFragmentClickListener.onPremierVerifySelected(listItem);
        } else {
            selectPeripheralFragmentClickListener.peripheralSelected(position);
        }

		// The dialog closes after every click, whichever branch ran.
		super.dismiss();
	}
}

/*
 * Shows a card reader update screen that runs an update check each time the activity resumes and
 * goes back home once the check reports it is done. buildScreen lays out the view and places the
 * shared phone banner, which hides its bottom half and menu here because its activity-name checks
 * include "CardReaderUpdateActivity". onResume builds an UpdateHelper with this activity as its
 * listener, and onUpdateHelperFinished then calls getHome.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.UpdateHelperListener;
import com.veltaZo.ePNMobile.base.updaters.UpdateHelper;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

/**
 * This activity checks for card reader updates using UpdateHelper.
 *
 */
public class CardReaderUpdateActivity extends AndroidScreen implements UpdateHelperListener {
	private ProgressBar progressBar;
	private TextView titleTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void buildScreen() {
		setContentView(R.layout.card_reader_update);
		// The banner is added only when no fragment with its tag exists, so a rebuild does not
		// stack a second banner; the transaction still goes on the back stack either way.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment bannerFragmentPhone = getFragmentManager().findFragmentByTag(BannerFragmentPhone.BANNER_FRAGMENT_PHONE_TAG);
		if(bannerFragmentPhone == null) {
			bannerFragmentPhone = new BannerFragmentPhone();
			ft.add(R.id.card_reader_update_banner_holder, bannerFragmentPhone, BannerFragmentPhone.BANNER_FRAGMENT_PHONE_TAG);
		}
		
		ft.addToBackStack(null).commit();
		titleTextView = (TextView) findViewById(R.id.card_reader_update_title_textview);		
		progressBar = (ProgressBar) findViewById(R.id.card_reader_update_progressBar);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new helper and a new check are made on every resume, using the context last stored in
		// Globals.curContext by AndroidFragment.setData.
		UpdateHelper updateHelper = new UpdateHelper(Globals.curContext, this);
    	updateHelper.setHelperListener(this);
    	updateHelper.checkForUpdate();
	}

	@Override
	public void onUpdateHelperFinished() {
		// after checking for update, go back to the home screen
		getHome();
	}
	
	
	@Override
	public void onPause() {	
		super.onPause();
	}


}

/*
 * Activity that hosts the tip fragment under a banner, passes keypad presses to it, and closes
 * once a tip has been stored. buildScreen does its setup only while fragmentTransaction is null,
 * so a second call does not add the fragments again. The banner and the tip fragment share one
 * transaction that is committed to the back stack.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.veltaZo.ePNMobile.base.listeners.OnKeypadListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class TipScreen extends AndroidScreen implements
		OnKeypadListener, TipFragment.TipFragmentListener {
	private FragmentTransaction fragmentTransaction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void buildScreen() {

		if (fragmentTransaction == null) {
		
			myLogger.logString("TipScreen Build Screen");
			setContentView(R.layout.tip_screen);

			fragmentTransaction = startFragmentTransaction();
			fragmentTransaction = getBannerPhone(fragmentTransaction,
					R.id.tipscreen_banner_holder);

			// This must run after the transaction is started, because getTipFrag adds into the
			// fragmentTransaction field.
			getTipFrag();

			fragmentTransaction.addToBackStack(null).commit();

		}
		
		myLogger.logString("TipScreen Build Screen: Done");
	}

	public void getTipFrag() {
		Fragment tipFrag = getFragmentManager()
				.findFragmentByTag(TipFragment.TIP_FRAGMENT_TAG);

		// Reuses a fragment already registered under the tag, or else creates one; either way it
		// is added under that tag so keypadClicked can find it.
		if (tipFrag == null) {
			tipFrag = new TipFragment();

		}

		this.fragmentTransaction.add(R.id.tipscreen_fragment_left_holder,
				tipFrag, TipFragment.TIP_FRAGMENT_TAG);

	}

	@Override
	public void keypadClicked(View v) {
		// A key press is dropped when no tip fragment is registered.
		TipFragment tipFrag = (TipFragment) getFragmentManager()
				.findFragmentByTag(TipFragment.TIP_FRAGMENT_TAG);
		
		if (tipFrag != null){
			tipFrag.doKeypad(v);
		
		}

	}

	@Override
	public void onTipRecieved() {
		// Runs after the fragment has written Tip, so the banner is refreshed with the new amount
		// before the screen closes.
		updateBannerAmounts();
		finish();
	}


}

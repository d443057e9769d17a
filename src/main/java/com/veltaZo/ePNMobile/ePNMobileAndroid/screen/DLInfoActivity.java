/*
 * Hosts the driver's license entry screen: buildScreen places a DLInfoFragment and a phone banner
 * fragment into their holders in one fragment transaction, and the activity acts as that
 * fragment's OnDLInfoListener. Cancel closes the activity, while Next flags CustInfoActivity as
 * reached from here before moving on through getCustInfoPhone.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class DLInfoActivity extends AndroidScreen implements DLInfoFragment.OnDLInfoListener {

	private DLInfoFragment dlInfoFrag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlinfo_activity);
	}

	@Override
	public void buildScreen() {
		FragmentManager fragManager = getFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction()
				.setCustomAnimations(android.R.animator.fade_in,
						android.R.animator.fade_out);

		// add DL Info Fragment
		dlInfoFrag = (DLInfoFragment) fragManager.findFragmentByTag(
				DLInfoFragment.DLINFO_FRAGMENT_TAG);

		if (dlInfoFrag == null) {
			dlInfoFrag = new DLInfoFragment();
		}

		fragTransaction.add(R.id.dlinfo_content_holder, dlInfoFrag,
				DLInfoFragment.DLINFO_FRAGMENT_TAG);

		// add Banner Fragment
		Fragment dlBannerFrag = fragManager
				.findFragmentByTag("Banner_Fragment_Phone_Tag");

		if (dlBannerFrag == null) {
			dlBannerFrag = new BannerFragmentPhone();
		}
		fragTransaction.add(R.id.dlinfo_banner_holder, dlBannerFrag,
				"Banner_Fragment_Phone_Tag");

		// Both adds take effect together, with the fade animations set above, once this commit
		// runs.
		fragTransaction.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Closes this screen on return once the transaction is marked complete, so a finished
		// payment does not land back on the license form.
		if (Transaction.getTransaction().bComplete) {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dlinfo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void dismissDLInfo() {
		finish();
	}

	@Override
	public void nextButtonClickedDLInfo() {
		CustInfoActivity.setFromDLInfo(true);
		getCustInfoPhone();
	}

}

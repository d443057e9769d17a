/*
 * Hosts the customer-information entry flow: buildScreen adds the customer-info fragment and a
 * phone banner fragment, and the activity answers that fragment's callbacks. A static isFromDLInfo
 * flag, shared across instances, decides whether the next callback moves on to getSigCap or just
 * finishes, and each callback path clears it. onResume closes the activity once the shared
 * transaction is marked complete.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class CustInfoActivity extends AndroidScreen  implements CustInfoFragment.OnCustInfoClickListener {

    // Local Storage Variables
    private static boolean isFromDLInfo;

    private CustInfoFragment custInfoFrag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addinfo_activity);
    }

    @Override
    public void buildScreen() {
        // Both fragments go into one transaction with fade animations and are committed together.
        // Each is looked up by its tag first, so an existing instance is reused rather than a new
        // one created.
        FragmentTransaction ft = getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            custInfoFrag = (CustInfoFragment) getFragmentManager().findFragmentByTag("CustInfo_Fragment_Tag");

            if (custInfoFrag == null) {
                custInfoFrag = new CustInfoFragment();
            }

            ft.add(R.id.custinfo_content_holder, custInfoFrag, "CustInfo_Fragment_Tag");

            Fragment bannerPhoneFragment = this.getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
            if (bannerPhoneFragment == null) {
                bannerPhoneFragment = new BannerFragmentPhone();
            }
            ft.add(R.id.custinfo_banner_holder, bannerPhoneFragment, "Banner_Fragment_Phone_Tag");
            ft.commit();
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cust_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void removeCustInfoFragment() {
        // Clears the flag before finishing, so a later entry into this activity does not inherit
        // it.
        setFromDLInfo(false);
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the transaction is complete, finish() the Activity
        if (Transaction.getTransaction().bComplete)
            finish();
    }

    @Override
    public void nextButtonClickCustInfo() {
        // With the flag set, control moves on to getSigCap; otherwise the activity just closes.
        // Either way the flag is reset afterwards.
        if(isFromDLInfo()) {
            getSigCap();
            setFromDLInfo(false);
        }
        else {
            finish();
            setFromDLInfo(false);
        }
    }

    public static boolean isFromDLInfo() {
        return isFromDLInfo;
    }

    /**
     * Static, so the value is shared by all instances and outlives this activity finishing until
     * something resets it.
     */
    public static void setFromDLInfo(boolean isFromDLInfo) {
        CustInfoActivity.isFromDLInfo = isFromDLInfo;
    }



}

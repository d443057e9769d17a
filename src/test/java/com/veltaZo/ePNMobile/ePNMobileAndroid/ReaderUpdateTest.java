/*
 * Checks where the splash sends a configured terminal with a paired chip reader, and the reader
 * update that may follow, under Robolectric. Each test sets the last update check date in shared
 * preferences, the network state and version system properties, then follows splashTarget. With no
 * server version newer than the reader's, no update dialog appears. Either way the screen ends on
 * PayInfo and no further check is due. A check recent enough, or no active network, sends the
 * splash straight to PayInfo.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.updaters.UpdateHelper;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.CardReaderUpdateActivity;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayInfo;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** After the splash, a paired chip reader is brought up to the OTA server's versions. */
public class ReaderUpdateTest extends AppTestBase {
	/**
	 * The reader's installed firmware and settings versions and the server's versions, read from
	 * system properties.
	 */
	private static final String[] VERSIONS = {"standin.bbpos.firmwareVersion", "standin.bbpos.terminalSettingVersion",
			"standin.bbpos.ota.firmwareVersion", "standin.bbpos.ota.terminalSettingVersion"};

	/**
	 * System properties last for the whole JVM, so without clearing them a version set by one test
	 * would still be set in the next.
	 */
	@After
	public void forgetVersions() {
		for (String sName : VERSIONS) {
			System.clearProperty(sName);
		}
	}

	@Test
	public void splashUpdatesTheReaderThenGoesHome() {
		// Nine days since the last check makes a check due. The server firmware of 1.1.0 below
		// makes an update available.
		pairedChipReader(9);
		System.setProperty("standin.bbpos.ota.firmwareVersion", "1.1.0");
		Intent intent = splashTarget();
		assertEquals(CardReaderUpdateActivity.class.getName(), intent.getComponent().getClassName());
		Activity update = open(intent);
		// The update dialog appears only after the versions are compared, so the test waits until
		// one exists.
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.update_available), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitNext(update, PayInfo.class);
		// After the update, the latest dialog is the progress dialog, left at 100.
		assertEquals(100, ((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getProgress());
		assertEquals("Update Finished", ShadowToast.getTextOfLatestToast());
		// The installed firmware property now holds the server's version.
		assertEquals("1.1.0", System.getProperty("standin.bbpos.firmwareVersion"));
		// The last check date was stored anew, so no check is due right after.
		assertEquals(false, UpdateHelper.shouldCheckForUpdate(app()));
	}

	@Test
	public void splashChecksAnUpToDateReaderThenGoesHome() {
		pairedChipReader(9);
		Activity update = open(splashTarget());
		awaitNext(update, PayInfo.class);
		// No server version is set, so nothing is offered and no dialog was ever shown.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(false, UpdateHelper.shouldCheckForUpdate(app()));
	}

	@Test
	public void splashGoesHomeWithoutACheckWithinSevenDaysOrOffWifi() {
		// Checked seven days ago, the splash skips the update screen.
		pairedChipReader(7);
		assertEquals(PayInfo.class.getName(), splashTarget().getComponent().getClassName());
		pairedChipReader(9);
		// Nine days ago, but with no active network the splash still goes home.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(PayInfo.class.getName(), splashTarget().getComponent().getClassName());
	}

	/** A configured terminal with a chip reader paired, on wifi, last checked for updates some days ago. */
	private static void pairedChipReader(int iDaysAgo) {
		configure("080880:9123");
		Globals.myMap.addMapItem("Swiper", string(R.string.premier_verify_scn));
		Globals.myMap.addMapItem("PairedAddr", pair("CHB0001", "00:11:22:33:44:77").getAddress());
		// A connected wifi network, which the update check needs.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		String sName = string(R.string.last_swiper_update_check);
		// The same string names both the preferences file and the key. The date is written with
		// UpdateHelper.dateFormat so it reads back in the same format. commit writes
		// synchronously, so the value is there before splashTarget reads it.
		app().getSharedPreferences(sName, Context.MODE_PRIVATE).edit().putString(sName,
				UpdateHelper.dateFormat.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(iDaysAgo)))).commit();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}

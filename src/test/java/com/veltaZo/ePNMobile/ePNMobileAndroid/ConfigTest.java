/*
 * Robolectric tests of the Config screen and of help from the drawer, run against the gateway test
 * double. They mostly use terminal 080880:9123, whose name is Test Drive, and 080880:9200. Several
 * tests first edit the gateway's stored terminal state, such as its config map or key, so that the
 * app's next request sees the change. The confirm helper answers the app's confirmation fragment
 * before the request is sent, and runUntil waits for the background work to show on screen or in
 * Globals.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.AlertDialogFragment;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Config;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Login;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.NewInstall;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayInfo;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Settings;

import gateway.Gateway;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Config screen of an activated terminal, and help from the drawer. */
public class ConfigTest extends AppTestBase {

	@Test
	public void updateReloadsTheConfigurationAndTheSplashRefreshesItSilently() {
		Config config = openOn("080880:9123", Config.class);
		assertEquals("Test Drive", text(config, R.id.config_name));
		assertEquals("4.1.7", text(config, R.id.config_version));
		// Changed on the gateway side only; the name on screen changes once Update has reloaded
		// the configuration.
		Gateway.state().terminals.get("080880:9123").config.put("Name", "Demo Counter");
		click(config, R.id.config_btn_update);
		confirm(config);
		runUntil(() -> "Demo Counter".equals(text(config, R.id.config_name)));
		assertEquals(2, received("query").size());

		Gateway.state().terminals.get("080880:9123").config.put("TaxRate", "9.00");
		// Opening the splash again goes straight to PayInfo and refreshes the configuration in the
		// background with only a toast; the new tax rate appears in Globals once that refresh
		// completes.
		expect(splashTarget(), PayInfo.class);
		assertEquals("Updating Configuration...", ShadowToast.getTextOfLatestToast());
		runUntil(() -> "9.00".equals(Globals.myMap.getValue("TaxRate")));
	}

	@Test
	public void updateShowsTheGatewaysError() {
		Config config = openOn("080880:9123", Config.class);
		// With no key stored on the gateway the query is refused, so Update shows the gateway's
		// error text and the local Name stays as it was.
		Gateway.state().terminals.get("080880:9123").sKey = null;
		click(config, R.id.config_btn_update);
		confirm(config);
		runUntil(() -> alertTitled("Error") != null);
		assertEquals("Invalid Terminal ID or terminal not activated", shadowOf(alertTitled("Error")).getMessage().toString());
		assertEquals("Test Drive", Globals.myMap.getValue("Name"));
	}

	@Test
	public void editsTheHostedSettingsThenReloadsThem() {
		Config config = openOn("080880:9200", Config.class);
		click(config, R.id.config_btn_settings);
		Login login = open(expect(next(config), Login.class));
		// Login reached from Settings has the account filled in and the terminal ID field hidden.
		assertEquals("080880", text(login, R.id.login_account));
		assertEquals(View.GONE, login.findViewById(R.id.login_terminalID_holder).getVisibility());
		type(login, R.id.login_password, "Demo1234");
		click(login, R.id.login_btn_login);
		runUntil(login::isFinishing);

		Settings settings = open(returnTo(config, login, Settings.class));
		runUntil(() -> settings.findViewById(R.id.settings_loading).getVisibility() == View.GONE);
		assertEquals("Front Counter", text(settings, R.id.settings_name));
		String fee = text(settings, R.id.settings_convenience_fee_field);
		// A lone "." as the fee is refused: Next leaves Settings open.
		type(settings, R.id.settings_convenience_fee_field, ".");
		click(settings, R.id.settings_btn_next);
		assertFalse(settings.isFinishing());
		// The original fee text is typed back in so the second Next can succeed.
		type(settings, R.id.settings_convenience_fee_field, fee);
		type(settings, R.id.settings_name, "Front Desk");
		// Toggling the tips box is saved to the gateway as AllowTips Yes.
		click(settings, R.id.settings_cb_tips);
		click(settings, R.id.settings_btn_next);
		runUntil(settings::isFinishing);
		assertEquals("Front Desk", Gateway.state().terminals.get("080880:9200").config.get("Name"));
		assertEquals("Yes", Gateway.state().terminals.get("080880:9200").config.get("AllowTips"));

		// Hands Config the OK result that Settings returns, after which Config reloads and shows
		// the saved name.
		shadowOf(config).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
		runUntil(() -> "Front Desk".equals(text(config, R.id.config_name)));
		assertEquals("Yes", Globals.myMap.getValue("AllowTips"));
	}

	@Test
	public void resetReleasesTheActivationAndReturnsToNewInstall() {
		Config config = openOn("080880:9200", Config.class);
		click(config, R.id.config_btn_reset);
		confirm(config);
		runUntil(() -> shadowOf(config).peekNextStartedActivity() != null);
		// The release sends the phone key, and afterwards the key is gone both at the gateway and
		// in the app's SecretKey.
		assertEquals("sk1_080880:9200_5be07f14", Gateway.param(last("activation"), "PhoneKey"));
		assertNull(Gateway.state().terminals.get("080880:9200").sKey);
		assertNull(Globals.myMap.getValue("SecretKey"));
		// After the reset the app returns to PayInfo, which without an activation moves on to
		// NewInstall.
		PayInfo home = open(expect(next(config), PayInfo.class));
		expect(next(home), NewInstall.class);
	}

	@Test
	public void devicePickerListsTheDevicesPairedSinceItLastOpened() {
		Config config = openOn("080880:9123", Config.class);
		config.onOptionsItemSelected(new RoboMenuItem(Config.MENU_DISCOVER));
		// The first picker is cancelled before the device exists, so the second picker proves the
		// list is built again when it opens.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		pair("MAGTEK eDynamo", "00:11:22:33:44:55");
		config.onOptionsItemSelected(new RoboMenuItem(Config.MENU_DISCOVER));
		assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("MAGTEK eDynamo"));
	}

	@Test
	public void sendsTheDiagnosticLog() {
		Config config = openOn("080880:9123", Config.class);
		click(config, R.id.config_btn_log);
		confirm(config);
		runUntil(() -> "Diagnostic Log Sent".equals(ShadowToast.getTextOfLatestToast()));
		// The log upload carries configuration values under names with a Conf_ prefix.
		assertEquals("080880:9123", Gateway.param(last("diaglog"), "Conf_PhoneNumber"));
		assertEquals("Test Drive", Gateway.param(last("diaglog"), "Conf_Name"));
	}

	@Test
	public void helpFromTheDrawerOpensTheVideoOrTheGuide() {
		PayInfo home = openOn("080880:9123", PayInfo.class);
		// Each press needs a fresh help dialog: the positive button opens the video and the
		// negative button opens the help guide, each as a view intent.
		press(help(home), DialogInterface.BUTTON_POSITIVE);
		Intent video = next(home);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(home.getString(R.string.url_youtube_tutorial), video.getDataString());
		press(help(home), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(home.getString(R.string.url_help), next(home).getDataString());
	}

	/** Help from the drawer: the app shows its choice of tutorials. */
	private static AlertDialog help(PayInfo home) {
		fromDrawer(home, home.getString(R.string.help));
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.tutorial_choice_title), shadowOf(help).getTitle().toString());
		return help;
	}

	/** Answers Yes on the Config screen's confirmation. */
	private static void confirm(Config config) {
		// Config shows its confirmations as a DialogFragment found by the shared tag; the positive
		// button is Yes.
		DialogFragment alert = (DialogFragment) config.getFragmentManager().findFragmentByTag(AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
		press((AlertDialog) alert.getDialog(), DialogInterface.BUTTON_POSITIVE);
	}
}

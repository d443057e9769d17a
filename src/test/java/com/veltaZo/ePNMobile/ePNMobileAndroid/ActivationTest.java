/*
 * Drives the new-install screens end to end on Robolectric against the Gateway, which each test
 * starts from its reset state. Tests open screens, follow the intents they start with next, expect
 * and returnTo, and use runUntil to run the main looper until the asynchronous gateway calls have
 * landed. They cover activation by terminal id, refusals, account login with its terminal list,
 * adding and editing terminals, the settings checks, the test drive and the info request form.
 * Results are checked on three sides: what the screen shows, what the gateway received or now
 * holds, and what the app stored in Globals.myMap.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Config;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InfoRequest;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Login;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.NewInstall;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayInfo;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PhoneList;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Settings;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.TestDrive;

import gateway.Gateway;
import gateway.GatewayState.Terminal;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A new install activates with a terminal id, through the account wizard or as a test drive, or applies for an account. */
public class ActivationTest extends AppTestBase {

	@Test
	public void activatesATerminalIdAfterTheAgreementThenLoadsItsConfiguration() {
		NewInstall newInstall = open(NewInstall.class);
		click(newInstall, R.id.new_install_btn_activate);
		Login login = open(expect(next(newInstall), Login.class));
		type(login, R.id.login_terminalID, "080880:9300");
		click(login, R.id.login_btn_login);
		// Activation is asynchronous, so the agreement dialog appears only after the gateway
		// answers.
		runUntil(() -> login.getFragmentManager().findFragmentByTag("User_Agreement_Dialog_Fragment") != null);
		View agreement = dialog(login, "User_Agreement_Dialog_Fragment");
		assertEquals(Gateway.state().terminals.get("080880:9300").sAgreement, text(agreement, R.id.user_agreement_text));
		// Continue stays disabled until the agreement checkbox is ticked.
		assertFalse(agreement.findViewById(R.id.user_agreement_continue_button).isEnabled());
		agreement.findViewById(R.id.user_agreement_checkbox).performClick();
		agreement.findViewById(R.id.user_agreement_continue_button).performClick();
		runUntil(login::isFinishing);
		assertEquals("Login Successful", ShadowToast.getTextOfLatestToast());
		// Accepting the agreement sends a second activation request that says no agreement is
		// still needed.
		assertEquals("No", Gateway.param(last("activation"), "NeedAgreement"));
		// The app stores the very key the gateway holds for this terminal.
		assertEquals(Gateway.state().terminals.get("080880:9300").sKey, Globals.myMap.getValue("SecretKey"));

		// Settings would edit the activated terminal, but this path carries no account login: the
		// gateway refuses to load it, and nothing is offered for an update
		Settings settings = open(returnTo(newInstall, login, Settings.class));
		runUntil(() -> alertTitled("Load Terminal Settings Failed") != null);
		assertEquals(View.GONE, settings.findViewById(R.id.settings_scrollview).getVisibility());
		// The failed load still asked the gateway for the activated terminal by its id.
		assertEquals("080880:9300", Gateway.param(received("wizard").get(0), "Num"));
		press(alertTitled("Load Terminal Settings Failed"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		// Pressing OK only closes Settings; no further wizard request is made.
		assertEquals(1, received("wizard").size());

		Config config = open(returnTo(newInstall, settings, Config.class));
		runUntil(config::isFinishing);
		assertEquals("Back Office", Globals.myMap.getValue("Name"));
		// The account is the part of the terminal id before the colon.
		assertEquals("080880", Globals.myMap.getValue("ePNAccount"));
		// Once its configuration is loaded, Config moves on to the PayInfo home screen.
		PayInfo home = open(expect(next(config), PayInfo.class));
		assertFalse(home.isFinishing());
	}

	@Test
	public void refusesATerminalIdWithoutColonAndAnActivatedTerminal() {
		Login login = open(Login.class);
		type(login, R.id.login_terminalID, "0808809300");
		click(login, R.id.login_btn_login);
		assertEquals("Invalid Terminal ID", ShadowToast.getTextOfLatestToast());
		// An id without a colon is refused locally: the field is cleared and no activation request
		// is sent.
		assertEquals("", text(login, R.id.login_terminalID));
		assertTrue(received("activation").isEmpty());

		type(login, R.id.login_terminalID, "080880:9200");
		click(login, R.id.login_btn_login);
		// The gateway already holds a key for this terminal, so activation stops at an alert
		// instead of the agreement.
		runUntil(() -> alertTitled("Already Activated") != null);
		assertTrue(shadowOf(alertTitled("Already Activated")).getMessage().toString().startsWith("This terminal has already been activated"));
		assertFalse(login.isFinishing());
		assertNull(Globals.myMap.getValue("SecretKey"));
		// Neither the app's map nor the gateway's key changes after the refusal.
		assertEquals("sk1_080880:9200_5be07f14", Gateway.state().terminals.get("080880:9200").sKey);
	}

	@Test
	public void accountLoginListsTerminalsThenEditsReleasesDeletesAndActivatesOne() {
		NewInstall newInstall = open(NewInstall.class);
		PhoneList list = listAfterLogin(newInstall);
		// The licence and terminal counts come from the account's gateway state after login.
		assertEquals("5", text(list, R.id.phone_list_licenses));
		assertEquals("4", text(list, R.id.phone_list_terminals));

		// edit Back Office: name, tax rate, cash and checks, a percent convenience fee, the merchant's email receipt
		View row = select(list, 2);
		assertEquals("Back Office", text(row, R.id.phone_list_item_name));
		// A row whose terminal is not activated offers Activate on its use button.
		assertEquals("Activate", text(row, R.id.phone_list_item_btn_use));
		row.findViewById(R.id.phone_list_item_btn_edit).performClick();
		Settings settings = open(expect(next(list), Settings.class));
		// Settings loads the terminal's hosted values in the background; the loading view is gone
		// once they are shown.
		runUntil(() -> settings.findViewById(R.id.settings_loading).getVisibility() == View.GONE);
		assertEquals("Back Office", text(settings, R.id.settings_name));
		type(settings, R.id.settings_name, "Patio");
		type(settings, R.id.settings_tax_rate, "7.50");
		click(settings, R.id.settings_cb_cash);
		click(settings, R.id.settings_cb_checks);
		type(settings, R.id.settings_convenience_fee_field, "2.5");
		click(settings, R.id.settings_convenience_fee_toggle);
		click(settings, R.id.settings_cb_email_merchant);
		click(settings, R.id.settings_btn_next);
		runUntil(settings::isFinishing);
		java.util.Map<String, String> patio = Gateway.state().terminals.get("080880:9300").config;
		// The seven values are joined so one assert checks them all; the toggle turns the 2.5 fee
		// into a percent fee.
		assertEquals("Patio|7.50|Yes|Yes|2.5|Percent|Yes", String.join("|", patio.get("Name"), patio.get("TaxRate"), patio.get("AllowCash"),
				patio.get("AllowCheck"), patio.get("ConvenienceFee"), patio.get("ConvenienceFeeType"), patio.get("EmailMerch")));
		// PhoneList started Settings for a result, so it is handed the result by hand, which makes
		// it load the list again (the second LIST).
		shadowOf(list).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
		waitForList(list, 2);

		// release Front Counter's activation
		select(list, 1).findViewById(R.id.phone_list_item_btn_use).performClick();
		waitForList(list, 3);
		assertNull(Gateway.state().terminals.get("080880:9200").sKey);
		assertEquals("Not Activated", text(select(list, 1), R.id.phone_list_item_activated));

		// delete the unconfigured terminal
		select(list, 3).findViewById(R.id.phone_list_item_btn_delete).performClick();
		waitForList(list, 4);
		assertFalse(Gateway.state().terminals.containsKey("080880:9400"));
		assertEquals(3, ((ListView) list.findViewById(R.id.phone_list_phones)).getAdapter().getCount());

		// activate Patio, accepting its agreement, then the app loads its configuration
		select(list, 2).findViewById(R.id.phone_list_item_btn_use).performClick();
		runUntil(() -> list.getFragmentManager().findFragmentByTag("User_Agreement_Dialog_Fragment") != null);
		View agreement = dialog(list, "User_Agreement_Dialog_Fragment");
		agreement.findViewById(R.id.user_agreement_checkbox).performClick();
		agreement.findViewById(R.id.user_agreement_continue_button).performClick();
		runUntil(list::isFinishing);
		assertEquals(Gateway.state().terminals.get("080880:9300").sKey, Globals.myMap.getValue("SecretKey"));
		Config config = open(returnTo(newInstall, list, Config.class));
		runUntil(config::isFinishing);
		assertEquals("Patio", Globals.myMap.getValue("Name"));
	}

	@Test
	public void addsANewTerminalFromTheList() {
		PhoneList list = listAfterLogin(open(NewInstall.class));
		click(list, R.id.phone_list_btn_add_new);
		Settings settings = open(expect(next(list), Settings.class));
		type(settings, R.id.settings_name, "Patio Two");
		type(settings, R.id.settings_tax_rate, "8.25");
		click(settings, R.id.settings_cb_returns);
		click(settings, R.id.settings_cb_tips);
		click(settings, R.id.settings_btn_next);
		runUntil(settings::isFinishing);
		// The gateway gives the new terminal the next id of the account, here 9401.
		Terminal added = Gateway.state().terminals.get("080880:9401");
		assertEquals("Patio Two", added.config.get("Name"));
		assertEquals("Yes", added.config.get("AllowReturn"));
		assertEquals("Yes", added.config.get("AllowTips"));
		// A new terminal is activated as it is created, so Settings stores its key and starts
		// Config itself, without going back through NewInstall.
		assertEquals(added.sKey, Globals.myMap.getValue("SecretKey"));
		Config config = open(expect(next(settings), Config.class));
		runUntil(config::isFinishing);
		assertEquals("Patio Two", Globals.myMap.getValue("Name"));
	}

	@Test
	public void wrongPasswordShowsTheAppsMessage() {
		Login login = open(Login.class);
		logIn(login, "080880", "Demo9999");
		runUntil(() -> alertTitled("Login failed") != null);
		// The alert shows the app's own message, not text from the gateway.
		assertEquals("The ePNAccount or Password provided is incorrect, please try again",
				shadowOf(alertTitled("Login failed")).getMessage().toString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void anAccountWithoutTerminalsGoesStraightToANewOne() {
		NewInstall newInstall = open(NewInstall.class);
		click(newInstall, R.id.new_install_btn_activate);
		Login login = open(expect(next(newInstall), Login.class));
		logIn(login, "123456", "Secret99");
		runUntil(login::isFinishing);
		// With no terminals to list, the login returns NewInstall straight to Settings for a new
		// one.
		Settings settings = open(returnTo(newInstall, login, Settings.class));
		// The terminal id is left for the gateway to assign.
		assertEquals("Auto Generated", text(settings, R.id.settings_terminal_id_value));
		type(settings, R.id.settings_name, "Uptown");
		click(settings, R.id.settings_btn_next);
		runUntil(settings::isFinishing);
		// the account's version 4 licence is used first
		assertEquals("4", Gateway.param(last("wizard"), "Version"));
		// The gateway's new terminal 123456:1001 carries the version 4 flag.
		assertTrue(Gateway.state().terminals.get("123456:1001").bV4);
		open(expect(next(settings), Config.class));
	}

	@Test
	public void settingsRefusesALongNameAHighPercentFeeAndAServiceFeeWithoutAccount() {
		PhoneList list = listAfterLogin(open(NewInstall.class));
		click(list, R.id.phone_list_btn_add_new);
		Settings settings = open(expect(next(list), Settings.class));
		// The name has 26 characters, one over the 25 that Settings allows.
		type(settings, R.id.settings_name, "Terminal Name Of 26 Chars!");
		click(settings, R.id.settings_btn_next);
		assertEquals("Terminal name can not exceed 25 characters.", ShadowToast.getTextOfLatestToast());
		type(settings, R.id.settings_name, "Patio");
		// A percent convenience fee of 4.5 is refused, so Next does not finish the screen.
		type(settings, R.id.settings_convenience_fee_field, "4.5");
		click(settings, R.id.settings_convenience_fee_toggle);
		click(settings, R.id.settings_btn_next);
		type(settings, R.id.settings_convenience_fee_field, "");
		// The convenience fee is cleared so that only the service fee stands in the way on this
		// Next.
		type(settings, R.id.settings_service_fee_field, "1.00");
		click(settings, R.id.settings_btn_next);
		assertFalse(settings.isFinishing());
		// only the login's STEP1 and LIST reached the gateway
		assertEquals(2, received("wizard").size());
	}

	/**
	 * Logs in to account 080880 through NewInstall's Activate button, follows the finished Login
	 * back to PhoneList and waits for the first LIST to be shown.
	 */
	private static PhoneList listAfterLogin(NewInstall newInstall) {
		click(newInstall, R.id.new_install_btn_activate);
		Login login = open(expect(next(newInstall), Login.class));
		logIn(login, "080880", "Demo1234");
		runUntil(login::isFinishing);
		PhoneList list = open(returnTo(newInstall, login, PhoneList.class));
		waitForList(list, 1);
		return list;
	}

	/**
	 * Login has both a terminal id field and account fields behind one button; this fills only the
	 * account and password.
	 */
	private static void logIn(Login login, String account, String password) {
		type(login, R.id.login_account, account);
		type(login, R.id.login_password, password);
		click(login, R.id.login_btn_login);
	}

	/** Waits until the list has been loaded for the given count of LIST requests. */
	private static void waitForList(PhoneList list, int lists) {
		// The request count reaches the target before the reply is applied, so the loading view
		// must also be gone. For example, after one edit, 2 means the reload after Settings.
		runUntil(() -> received("wizard").stream().filter(p -> "LIST".equals(Gateway.param(p, "DO"))).count() == lists
				&& list.findViewById(R.id.phone_list_loading).getVisibility() == View.GONE);
	}

	/** Scrolls a row of the terminal list into view and taps it; the row then shows its action buttons. */
	private static View select(PhoneList list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.phone_list_phones);
		// setSelection scrolls the row into the laid-out children, and idle runs that layout.
		lv.setSelection(position);
		idle();
		// Children are indexed from the first visible row, so position 3 with row 1 first visible
		// is child 2.
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
		idle();
		// The child is fetched again after the click has run, so the caller gets the row as it is
		// now shown.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	@Test
	public void testDriveActivatesTheDemoTerminalAndFillsDemoData() {
		NewInstall newInstall = open(NewInstall.class);
		click(newInstall, R.id.new_install_btn_testdrive);
		TestDrive testDrive = open(expect(next(newInstall), TestDrive.class));
		click(testDrive, R.id.testdrive_btn_activate);
		runUntil(testDrive::isFinishing);
		assertEquals("080880:9123", Gateway.param(last("activation"), "Num"));
		assertEquals(Gateway.state().terminals.get("080880:9123").sKey, Globals.myMap.getValue("SecretKey"));

		Config config = open(returnTo(newInstall, testDrive, Config.class));
		runUntil(config::isFinishing);
		assertEquals("true", Globals.myMap.getValue("TestDrive"));
		assertEquals("Yes", Globals.myMap.getValue("AllowCash"));
		PayInfo home = open(expect(next(config), PayInfo.class));
		// PayInfo's banner shows the demo marker while TestDrive is true.
		assertEquals(View.VISIBLE, home.findViewById(R.id.banner_left_demo_view).getVisibility());
		Transaction demo = Transaction.getTransaction();
		assertTrue(demo.bTestDrive);
		assertEquals("Jill", demo.FirstName);
		assertEquals("999", demo.CVV2);
		assertEquals("111111118", demo.Check.Routing);
		// a test drive has no hosted settings to edit
		Config again = open(Config.class);
		// A second Config with the test drive stored hides the settings button.
		assertEquals(View.GONE, again.findViewById(R.id.config_btn_settings).getVisibility());
	}

	@Test
	public void infoRequestSendsACompleteForm() {
		NewInstall newInstall = open(NewInstall.class);
		click(newInstall, R.id.new_install_btn_apply);
		InfoRequest form = open(expect(next(newInstall), InfoRequest.class));
		fillForm(form, "77008");
		click(form, R.id.inforequest_btn_submit);
		runUntil(form::isFinishing);
		assertEquals("A sales office will contact you regarding your application.", ShadowToast.getTextOfLatestToast());
		assertEquals("Jill", Gateway.param(last("inforequest"), "FirstName1"));
		assertEquals("jill@example.com", Gateway.param(last("inforequest"), "EMail1"));
	}

	@Test
	public void infoRequestRefusesAShortZip() {
		InfoRequest form = open(InfoRequest.class);
		// A three-digit ZIP counts as missing; the alert stops the form before any request is
		// sent.
		fillForm(form, "770");
		click(form, R.id.inforequest_btn_submit);
		assertEquals("Please provide your ZIP code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(form.isFinishing());
		assertTrue(received("inforequest").isEmpty());
	}

	/**
	 * Fills every field of the form with fixed values; only the ZIP varies between tests.
	 */
	private static void fillForm(InfoRequest form, String zip) {
		type(form, R.id.inforequest_FirstName1, "Jill");
		type(form, R.id.inforequest_LastName1, "Merchant");
		type(form, R.id.inforequest_Address, "100 Main Street");
		type(form, R.id.inforequest_City, "Downtown");
		type(form, R.id.inforequest_State, "TX");
		type(form, R.id.inforequest_Zip, zip);
		type(form, R.id.inforequest_Phone, "7135550100");
		type(form, R.id.inforequest_EMail1, "jill@example.com");
	}
}

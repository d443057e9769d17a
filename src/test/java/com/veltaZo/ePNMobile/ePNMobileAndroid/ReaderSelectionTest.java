/*
 * Opens Config on a terminal, taps the card reader wizard and picks rows from its peripheral list,
 * then checks the reader settings each choice leaves in Globals.myMap. Which rows appear depends
 * on whether the phone has a microphone and which Bluetooth devices are paired. Some choices also
 * set the printer, and Premier Plus and WisePad Plus go on to a Bluetooth device screen where the
 * reader is picked and confirmed. The helpers reopen the wizard before each choice and read the
 * list rows as strings.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.Config;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PayDetail;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.PeripheralSelectFragment;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.SelectBluetoothDeviceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Config's card reader wizard, its peripheral list and what each choice stores. */
public class ReaderSelectionTest extends AppTestBase {

	@Test
	public void theListHasTheAudioReadersThePairedDevicesAndTheReaderChoices() {
		pair("MAGTEK 01", "00:06:66:00:00:01");
		// Audio readers come first, then paired devices by name, then the fixed reader choices,
		// with None last.
		assertEquals(Arrays.asList("ePNMobile UniPro", "PremierPay Audio", "MAGTEK 01", "Premier Plus", "Premier Verify SC",
				"Premier Verify SCN", "Premier Verify WisePad", "Premier Verify WisePad Plus", "None"), items(wizard(openConfig(true))));
	}

	@Test
	public void withoutAudioTheListHasNoAudioReaders() {
		pair("WOOSIM 01", "00:11:22:00:00:02");
		List<String> items = items(wizard(openConfig(false)));
		// Seven rows: the nine of the audio-capable list minus its two audio readers.
		assertEquals(7, items.size());
		assertFalse(items.contains("ePNMobile UniPro"));
	}

	@Test
	public void uniMagIsAnAudioReaderAndNoneClearsTheReader() {
		Config config = openConfig(true);
		choose(config, "ePNMobile UniPro");
		// An audio reader stores AudioDevice as Paired and no address.
		assertReader("ePNMobile UniPro", "AudioDevice", null);
		choose(config, "None");
		// None clears Paired and PairedAddr as well.
		assertReader("None", null, null);
	}

	@Test
	public void pairedDevicesStoreTheirReaderByName() {
		pair("MAGTEK 01", "00:06:66:00:00:01");
		pair("WOOSIM 01", "00:11:22:00:00:02");
		pair("CITIZEN 01", "00:11:22:00:00:03");
		Config config = openConfig(true);
		// Paired devices are told apart by name: MAGTEK, WOOSIM and CITIZEN each store their own
		// Swiper value, and the last two also become the Printer.
		choose(config, "MAGTEK 01");
		assertReader("BTMagneSafe", "MAGTEK 01", "00:06:66:00:00:01");
		choose(config, "WOOSIM 01");
		assertReader("BTWOOSIM", "WOOSIM 01", "00:11:22:00:00:02");
		assertEquals("BTWOOSIM", Globals.myMap.getValue("Printer"));
		choose(config, "CITIZEN 01");
		assertReader("BTCMP10", "CITIZEN 01", "00:11:22:00:00:03");
		assertEquals("BTCMP10", Globals.myMap.getValue("Printer"));
	}

	@Test
	public void audioEncryptingReaderTurnsItsRowIntoTheResetChoice() {
		Config config = openConfig(true);
		choose(config, "PremierPay Audio");
		assertReader("iMagPro", "AudioDevice", null);
		// Choosing this reader stores DetectSampleRate as false; choosing the reset row below sets
		// it to true and sets the DeviceReset preference.
		assertEquals("false", Globals.myMap.getValue("DetectSampleRate"));
		// Row 1, where PremierPay Audio was, now reads Reset iMagPro.
		assertEquals("Reset iMagPro", items(wizard(config)).get(1));
		choose(config, "Reset iMagPro");
		assertEquals("true", Globals.myMap.getValue("DetectSampleRate"));
		assertEquals("true", resetPreference());
		// the pay screen then resets the reader once
		open(new Intent(RuntimeEnvironment.getApplication(), PayDetail.class));
		// Opening PayDetail shows the Device Reset alert and turns the preference back to false.
		assertEquals("Device Reset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("false", resetPreference());
	}

	@Test
	public void premierPlusIsFoundByDiscoveryAndStored() {
		// The reader is paired, but the Premier Plus screen finds it through the discovery
		// broadcasts below.
		BluetoothDevice reader = pair("iMixPay 07", "00:11:22:00:00:07");
		Config config = openConfig(true);
		choose(config, "Premier Plus");
		SelectBluetoothDeviceActivity select = scan(config);
		// Sends discovery started, one device found and discovery finished, as the adapter would
		// broadcast them.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		pick(select, "iMixPay 07");
		assertReader("Premier Plus", "iMixPay 07", "00:11:22:00:00:07");
	}

	@Test
	public void wisePadPlusIsFoundAmongThePairedReadersAndAlsoPrints() {
		// No discovery broadcasts are sent: the WisePad Plus screen lists the reader from the
		// paired devices.
		pair("WP0001", "00:11:22:00:00:08");
		Config config = openConfig(true);
		choose(config, "Premier Verify WisePad Plus");
		pick(scan(config), "WP0001");
		assertReader("Premier Verify WisePad Plus", "WP0001", "00:11:22:00:00:08");
		// This reader is also stored as the printer and as the printer type.
		assertEquals("Premier Verify WisePad Plus", Globals.myMap.getValue("Printer"));
		assertEquals("Premier Verify WisePad Plus", Globals.myMap.getValue("PrinterType"));
	}

	// ---- helpers

	/** Config on a terminal, on a phone with or without audio input (a microphone) */
	private static Config openConfig(boolean audio) {
		// The microphone feature decides whether the audio readers are listed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, audio);
		return openOn("080880:9123", Config.class);
	}

	/** Taps the card reader wizard button: the peripheral list. */
	private static ListView wizard(Config config) {
		click(config, R.id.config_btn_wizard);
		// The wizard shows its list in a fragment, looked up by its tag.
		PeripheralSelectFragment list = (PeripheralSelectFragment) config.getFragmentManager()
				.findFragmentByTag(PeripheralSelectFragment.PERIPHERALSELECT_FRAGMENT);
		return list.periph_select_frag_listview;
	}

	private static List<String> items(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is expected to be a String; any other type fails the cast.
			names.add((String) list.getAdapter().getItem(i));
		}
		return names;
	}

	private static void choose(Config config, String name) {
		ListView list = wizard(config);
		// The row is found by its text, and its position doubles as the item id passed to the
		// click.
		int i = items(list).indexOf(name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/** The reader scan that the choice opened, with location permission granted. */
	private static SelectBluetoothDeviceActivity scan(Config config) {
		// The scan screen is opened with coarse location already granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		return open(next(config));
	}

	/** Taps the found reader and the saved alert's OK. */
	private static void pick(SelectBluetoothDeviceActivity select, String name) {
		// Idling first lets the screen fill its list before the row is looked up.
		idle();
		ListView list = select.findViewById(R.id.select_bluetooth_device_listview);
		int i = items(list).indexOf(name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// Confirming the saved alert finishes the scan screen.
		press(ShadowAlertDialog.getLatestAlertDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals(true, select.isFinishing());
	}

	private static String resetPreference() {
		// An unset preference reads as an empty string, not null.
		return RuntimeEnvironment.getApplication().getSharedPreferences("DeviceReset", Context.MODE_PRIVATE).getString("DeviceReset", "");
	}

	private static void assertReader(String swiper, String paired, String address) {
		assertEquals(swiper, Globals.myMap.getValue("Swiper"));
		assertEquals(paired, Globals.myMap.getValue("Paired"));
		// A null address means PairedAddr must be absent, not merely empty.
		if (address == null) {
			assertNull(Globals.myMap.getValue("PairedAddr"));
		} else {
			assertEquals(address, Globals.myMap.getValue("PairedAddr"));
		}
	}
}

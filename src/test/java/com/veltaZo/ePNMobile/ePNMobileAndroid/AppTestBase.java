package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.UpdateConfigListener;
import com.veltaZo.ePNMobile.base.util.UpdateTask;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import gateway.Gateway;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Runs the app as Android starts it (PhoneApplication from the manifest) against the gateway stand-in,
 * which each test starts from its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void startGateway() throws Exception {
		Gateway.start();
		Gateway.reset();
	}

	/** Robolectric keeps static fields between tests: a new app process starts without the singletons that hold the last test's map. */
	@Before
	public void forgetSingletons() throws Exception {
		for (String[] s : new String[][] {{"com.veltaZo.ePNMobile.base.HostedConfiguration", "_hostConfigInstance"},
				{"com.veltaZo.ePNMobile.base.Transaction", "_xactInstance"},
				{"com.veltaZo.ePNMobile.base.util.BluetoothService", "_instance"}}) {
			java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper, with the app's background tasks, until the condition holds (at most 20 s). */
	public static void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next Activity that the given one started, or null. */
	public static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the Activity of an intent that the app sent. */
	public static <T extends Activity> T open(Intent intent) {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) classOf(intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Puts the gateway's key of an activated terminal in the map, then loads its configuration with the app's own UpdateTask. */
	public static void configure(String terminal) {
		Globals.myMap.addMapItem("SecretKey", Gateway.state().terminals.get(terminal).sKey);
		Globals.myMap.addMapItem("PhoneNumber", terminal);
		final boolean[] done = new boolean[1];
		UpdateTask task = new UpdateTask(RuntimeEnvironment.getApplication(), new UpdateConfigListener() {
			public void onUpdateComplete() {
				done[0] = true;
			}

			public void onUpdateFailure(String reason) {
				throw new AssertionError(reason);
			}
		});
		task.setShouldShowDialog(false);
		task.execute();
		runUntil(() -> done[0]);
	}

	/** Pairs a Bluetooth device with Android's adapter (turned on), as the user would in the system settings. */
	public static BluetoothDevice pair(String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	/**
	 * The RFCOMM socket that Robolectric's Bluetooth shadows hand the app for any device: a device
	 * stand-in reads what the app writes from its sink and answers through its feeder.
	 */
	public static ShadowBluetoothSocket socket(BluetoothDevice device) {
		try {
			return shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The requests that the gateway stand-in received on a path (activation, wizard, query, transact, ...). */
	public static List<List<String[]>> received(String path) {
		return Gateway.received(path);
	}
}

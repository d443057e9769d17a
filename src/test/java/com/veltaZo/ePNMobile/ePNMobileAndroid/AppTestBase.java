package com.veltaZo.ePNMobile.ePNMobileAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.pojo.MenuItem;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.base.util.ProcessTransaction;
import com.veltaZo.ePNMobile.base.util.UpdateConfigListener;
import com.veltaZo.ePNMobile.base.util.UpdateTask;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.SigCap;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.ePNSplash;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import gateway.Gateway;
import gateway.GatewayState.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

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

	/** The test's last AsyncTasks finish within it, so their results don't reach the next test's main looper. */
	@After
	public void finishBackgroundTasks() {
		runUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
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
		idle();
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

	/** Starts an Activity as Android starts it from its class. */
	public static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Configures a seeded terminal (see configure), then opens the screen. */
	public static <T extends Activity> T openOn(String terminal, Class<T> type) {
		configure(terminal);
		return open(type);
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

	/** The last request that the gateway stand-in received on a path. */
	public static List<String[]> last(String path) {
		List<List<String[]>> all = received(path);
		return all.get(all.size() - 1);
	}

	/** An item of the seeded account's inventory (080880) by its code, or null. */
	public static Item item(String code) {
		for (Item i : Gateway.state().accounts.get("080880").items) {
			if (i.get("Item").equals(code)) {
				return i;
			}
		}
		return null;
	}

	/** Runs what the main looper has due now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view, then runs the main looper. */
	public static void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	public static void click(View screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** Clicks the view and asserts that it took the click, then runs the main looper. */
	public static void tap(Activity activity, int id) {
		tap(activity.getWindow().getDecorView(), id);
	}

	public static void tap(View screen, int id) {
		assertTrue(screen.findViewById(id).performClick());
		idle();
	}

	/** Types into a field with the system keyboard. */
	public static void type(Activity activity, int id, String text) {
		type(activity.getWindow().getDecorView(), id, text);
	}

	public static void type(View screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Types on the screen's own keypad into a field (focused first); C is the keypad's clear key. */
	public static void keys(Activity activity, int field, String keys) {
		shadowOf(activity).setCurrentFocus(activity.findViewById(field));
		for (char c : keys.toCharArray()) {
			tap(activity, c == 'C' ? R.id.keypad_add_or_clear : activity.getResources().getIdentifier("keypad_" + c, "id", activity.getPackageName()));
		}
	}

	/** The text a view shows. */
	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A string of the app's resources. */
	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Asserts that the intent starts that Activity; returns it. */
	public static Intent expect(Intent intent, Class<?> type) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the main looper until the Activity starts another one; returns that intent. */
	public static Intent awaitNext(Activity activity) {
		Intent[] intent = new Intent[1];
		runUntil(() -> (intent[0] = next(activity)) != null);
		return intent[0];
	}

	/** awaitNext, asserting which Activity is started. */
	public static Intent awaitNext(Activity activity, Class<?> type) {
		return expect(awaitNext(activity), type);
	}

	/** Hands a finished child's result to the parent that started it for a result; returns the parent's next started intent. */
	public static Intent returnTo(Activity parent, Activity child, Class<? extends Activity> type) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
		return expect(next(parent), type);
	}

	/** Starts the splash as Android does, lets its delay pass and returns the intent of the screen it routes to. */
	public static Intent splashTarget() {
		Activity splash = open(ePNSplash.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		Intent intent = next(splash);
		assertNotNull(intent);
		return intent;
	}

	/** Presses a button of the alert, then runs the main looper. */
	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** The latest shown alert with this title, or null. */
	public static AlertDialog alertTitled(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getTitle() != null
					&& title.contentEquals(shadowOf((AlertDialog) d).getTitle())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The view of the dialog fragment shown with this tag (asserted present). */
	public static View dialog(Activity activity, String tag) {
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f.getView();
	}

	/** Robolectric draws no frames: draws the screen frame by frame (which moves a sliding drawer and scrolls lists) until the condition holds. */
	public static void frames(Activity screen, BooleanSupplier until) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		runUntil(() -> {
			screen.getWindow().getDecorView().draw(canvas);
			return until.getAsBoolean();
		});
	}

	/** Draws frames until the screen's navigation drawer has slid open (true) or shut; returns the drawer's list. */
	public static ListView slideDrawer(Activity screen, boolean open) {
		DrawerLayout layout = screen.findViewById(R.id.drawer_layout);
		ListView drawer = screen.findViewById(R.id.left_drawer);
		frames(screen, () -> layout.isDrawerOpen(drawer) == open);
		return drawer;
	}

	/**
	 * Taps the entry of the open drawer with this label; the app acts on it once the drawer has slid shut.
	 * Returns the intent of the Activity it started, or null (Help shows a dialog).
	 */
	public static Intent pickFromDrawer(Activity screen, String label) {
		ListView drawer = screen.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getCount(); i++) {
			if (((MenuItem) drawer.getItemAtPosition(i)).navString.equals(label)) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
			}
		}
		slideDrawer(screen, false);
		return next(screen);
	}

	/** Opens the navigation drawer with the banner's menu button, then pickFromDrawer. */
	public static Intent fromDrawer(Activity screen, String label) {
		screen.findViewById(R.id.banner_menu_imagebutton).performClick();
		slideDrawer(screen, true);
		return pickFromDrawer(screen, label);
	}

	/** The order holds one keyed item at that price, as PayInfo's "+" adds it; returns the transaction. */
	public static Transaction order(String price, String description) {
		Transaction xact = Transaction.getTransaction();
		OrderItem item = new OrderItem();
		item.setiPrice(new BigDecimal(price));
		item.setiTotal(new BigDecimal(price));
		item.sDescription = description;
		item.recalc();
		xact.allSelectedItems.add(item);
		xact.recalc();
		return xact;
	}

	/** SigCap for a keyed Visa sale of one item at that price, once it offers to print the receipt. */
	public static SigCap sigCapOfferingPrint(String price, String description) {
		Transaction xact = order(price, description);
		xact.CardData.SetPan("4111111111111111");
		xact.CardData.SetExpire("12", "30");
		SigCap sigCap = open(SigCap.class);
		View print = sigCap.findViewById(R.id.sigcap_print_receipt_btn);
		runUntil(() -> print.getVisibility() == View.VISIBLE);
		return sigCap;
	}

	/** Posts the transaction with the app's own ProcessTransaction from a screen, as PayDetail does, and waits until it is done. */
	public static void process(Activity from) {
		ProcessTransaction task = new ProcessTransaction(from.getApplicationContext(), from);
		task.execute();
		runUntil(() -> task.bProcessDone);
	}

	/** Draws a stroke across SigCap's signature field, as laid out on the screen. */
	public static void sign(Activity sigCap) {
		ViewGroup frame = (ViewGroup) sigCap.findViewById(R.id.sigcap_layerframe);
		View field = frame.getChildAt(frame.getChildCount() - 1);
		int w = field.getWidth();
		int y = field.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 10, y, 0));
		for (int x = w / 10; x <= w * 9 / 10; x += 8) {
			field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + x % 24 - 12, 0));
		}
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w * 9 / 10, y, 0));
	}
}

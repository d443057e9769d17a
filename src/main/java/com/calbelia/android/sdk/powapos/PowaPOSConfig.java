package com.calbelia.android.sdk.powapos;

import android.content.Context;

import com.calbelia.android.sdk.common.base.PowaDevice;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;

import java.lang.reflect.Constructor;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * The base class for the PowaPOS configuration
 * 
 * After the configuration has been set, call {@link #createSDK()} to create an
 * instance of {@link PowaPOS}. Use {@link #getPeripherals()} to return the
 * instance of PowaPOS. Use {@link #getOption(String)} to get an options
 * parameter
 * 
 */
abstract class PowaPOSConfig {
	/**
	 * Options parameter for specifying the scanner library to use. For example,
	 * 
	 * <pre>
	 * <code>
	 * private static final String MY_SCANNER = "com.manufacturer.plugins.SampleScanner";
	 * 
	 * // To set the scanner, add the following to your configuration file
	 * {
	 * 	// other code ...
	 * 	options.put(SCANNER_CLASS_PATH, MY_SCANNER);
	 * 	// other code ...
	 * }
	 * </code>
	 * </pre>
	 */
	public static final String SCANNER_CLASS_PATH = "scanner";

	/**
	 * Options parameter for specifying the MCU library to use. For example,
	 * 
	 * <pre>
	 * <code>
	 * private static final String MY_MCU = "com.manufacturer.plugins.SampleMCU";
	 * 
	 * // To set the mcu, add the following to your configuration file
	 * 
	 * {
	 * 	// other code ...
	 * 	options.put(MCU_CLASS_PATH, MY_MCU);
	 * 	// other code ...
	 * }
	 * </code>
	 * </pre>
	 */
	public static final String MCU_CLASS_PATH = "mcu";

	/**
	 * Options parameter for specifying the printer library to use. For example:
	 * 
	 * <pre>
	 * <code>
	 * private static final String MY_PRINTER = "com.manufacturer.plugins.SamplePrinter";
	 * 
	 * // To set the printer, add the following to your configuration file
	 * 
	 * {
	 * 	// other code ...
	 * 	options.put(PRINTER_CLASS_PATH, MY_PRINTER);
	 * 	// other code ...
	 * }
	 * </code>
	 * </pre>
	 */
	public static final String PRINTER_CLASS_PATH = "printer";

	/**
	 * Options parameter for specifying the cash drawer library to use. For
	 * example:
	 * 
	 * <pre>
	 * <code>
	 * private static final String MY_CASH_DRAWER = "com.manufacturer.plugins.SampleCashDrawer";
	 * 
	 * // To set the cash drawer, add the following to your configuration file
	 * 
	 * {
	 * 	// other code ...
	 * 	options.put(CASH_DRAWER_CLASS_PATH, MY_CASH_DRAWER);
	 * 	// other code ...
	 * }
	 * </code>
	 * </pre>
	 */
	public static final String CASH_DRAWER_CLASS_PATH = "cash_drawer";

	/**
	 * Not referenced anywhere in this class; the four options and the null returns of
	 * createPeripheralDriver carry the load outcome instead.
	 */
	public enum Loaded {
		SUCCESS, ERROR
	};

	protected static final String TAG = "PowaConfig";

	/**
	 * Map of the available options. All parameters should be located in the
	 * options instance variable so that it will automatically setup any devices
	 * that are specified.
	 */
	protected Dictionary<String, String> options = new Hashtable<String, String>() {
		// Defaults are filled in by an instance initializer, so every config starts with all four
		// device keys present. getOption therefore returns a string rather than null for these
		// keys, and an unset device is simply one whose class cannot be loaded.
		private static final long serialVersionUID = 1L;

		{
			put(SCANNER_CLASS_PATH, "");
			put(MCU_CLASS_PATH, "");
			put(PRINTER_CLASS_PATH, "");
			put(CASH_DRAWER_CLASS_PATH, "");
		}
	};

	/**
	 * The instance of PowaPOS
	 */
	protected PowaPOS peripherals;

	/**
	 * The context for the POS
	 */
	protected Context context;

	/**
	 * The callback for the POS
	 */
	protected PowaPOSCallback peripheralCallback;

	/**
	 * Base constructor for the peripheral configuration Initialises the context
	 * and the callbacks.
	 * 
	 * @param context
	 *            The context at initialization
	 * @param callback
	 *            The callback for the POS
	 */
	public PowaPOSConfig(Context context, PowaPOSCallback callback) {
		// Both values are stored as given, without checks; setupSDK passes them on to PowaPOS and
		// to each driver constructor.
		this.context = context;
		this.peripheralCallback = callback;
	}

	/**
	 * Gets the generated instance of PowaPOS.
	 * 
	 * @return An instance of PowaPOS
	 */
	public PowaPOS getPeripherals() {
		// Stays null until setupSDK has run, normally through createSDK.
		return peripherals;
	}

	/**
	 * Returns an option of the peripheral configuration
	 * 
	 * @param key
	 *            The name of the parameter to return
	 * @return The value of the parameter in the configuration
	 */
	public String getOption(String key) {
		// Returns null for any key that was never put. A null key throws NullPointerException,
		// since the map is a Hashtable.
		return options.get(key);
	}

	/**
	 * Implementation for creating the SDK object. Implement all the necessary
	 * code for creating the POS SDK object here.
	 */
	public abstract void createSDK();

	/**
	 * Creates {@link #peripherals} with the context and callback and registers
	 * the configured devices
	 */
	protected void setupSDK() {
		// Each call replaces any earlier PowaPOS instance. It has to exist before the
		// addPeripheral calls below.
		peripherals = new PowaPOS(context, peripheralCallback);

		// get the MCU
		PowaDevice mcu = (PowaDevice) createPeripheralDriver(getOption(MCU_CLASS_PATH));

		// get the scanner
		PowaDevice barcodescanners = (PowaDevice) createPeripheralDriver(getOption(SCANNER_CLASS_PATH));

		// register our devices
		if (barcodescanners != null)
			peripherals.addPeripheral(barcodescanners);

		// When an MCU driver loads, the printer and cash drawer options are never read. Those two
		// drivers are only created when there is no MCU.
		if (mcu != null)
			peripherals.addPeripheral(mcu);
		else {
			// use direct interfacing if no MCU attached
			PowaDevice printer = (PowaDevice) createPeripheralDriver(getOption(PRINTER_CLASS_PATH));
			if (printer != null)
				peripherals.addPeripheral(printer);

			PowaDevice cashdrawer = (PowaDevice) createPeripheralDriver(getOption(CASH_DRAWER_CLASS_PATH));
			if (cashdrawer != null)
				peripherals.addPeripheral(cashdrawer);
		}
	}

	/**
	 * Creates the device driver.
	 * 
	 * @param deviceClassPath
	 *            The complete classpath of the device.
	 * @return The instance of the device, or <code>null</code> if it cannot be
	 *         created
	 */
	protected Object createPeripheralDriver(String deviceClassPath) {
		// The class must have a public constructor taking a single Context. A missing class, a
		// null or empty name, a missing constructor or an exception thrown by the constructor all
		// end in null, the same result as an unconfigured device. The returned object is not
		// type-checked here, so a class that does not implement PowaDevice throws
		// ClassCastException at the cast in setupSDK, outside this try.
		try {
			Class<?> driverClass = Class.forName(deviceClassPath);
			Constructor<?> driverConstructor = driverClass.getConstructor(Context.class);
			return driverConstructor.newInstance(context);
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Gives one entry point to a set of POS peripherals. addPeripheral files each device under every
 * role it implements (printer, cash drawer, scanner, MCU), keeps it in a list and connects it. The
 * role methods below check that role's field and forward the call, throwing PowaException when the
 * field is empty. The constructor registers an inner listener with the PowaPOSCallbackIntMgr
 * singleton, and that listener relays peripheral events to the caller's PowaPOSCallback. dispose
 * unregisters the listener and disconnects every listed device, so the expected order is
 * construct, add peripherals, use, dispose.
 */
package com.calbelia.android.sdk.powapos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.sdk.common.base.PowaDevice;
import com.calbelia.android.sdk.common.base.PowaException;
import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaCashDrawer;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaMCU;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaPrinter;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaScanner;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackInt;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaDeviceInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaScannerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PowaPOS {
    private static final String TAG = "PowaPOS";

    /**
     * Each role field holds the latest device of that type passed to addPeripheral and stays null
     * until one is added.
     */
    protected PowaCashDrawer cashDrawer;
    protected PowaPrinter printer;
    protected PowaScanner scanner;
    protected PowaMCU mcu;

    /**
     * May be null; the listener then drops every event instead of forwarding it.
     */
    protected PowaPOSCallback peripheralExternalEvents;

    protected Context activity;

    /**
     * Every device ever added, in order, including devices later replaced in a role field, so
     * dispose still disconnects them.
     */
    protected List<PowaDevice> peripherals;

    /**
     * Creates a PowaPOS object
     *
     * @param activity                 is the Android context which will be manipulating the PowaPOS class.
     * @param peripheralExternalEvents is a list of events the external world can subscribe to, for example for printing and cash drawer access.
     */
    public PowaPOS(Context activity, PowaPOSCallback peripheralExternalEvents) {
        this.activity = activity;
        this.peripheralExternalEvents = peripheralExternalEvents;
        this.peripherals = new ArrayList<PowaDevice>();

        // The field initializer for the listener has already run before this constructor body, so
        // a non-null listener is registered; dispose removes this same object.
        PowaPOSCallbackIntMgr.getInstance().addListener(peripheralInternalEvents);
    }

    /*
        Forwards USB accessory/device attached intents as local broadcasts so the SDK can react to them.
    */
    public static void onNewIntent(Context context, Intent intent) {
        // Static, so it needs no PowaPOS instance; getAction must be non-null. Only USB
        // accessory-attached or device-attached intents are re-sent, through
        // LocalBroadcastManager, to receivers in this process.
        if (intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED) || intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Neither the role fields nor the list are cleared, so a second call disconnects every device
     * again, and the role methods still forward to the disconnected devices.
     */
    public void dispose() {
        PowaPOSCallbackIntMgr.getInstance().removeListener(peripheralInternalEvents);
        for (PowaDevice d : peripherals) {
            d.disconnect();
        }

    }

    // common methods
    public void addPeripheral(PowaDevice device) {
        // The checks are separate ifs, not else-ifs, so a device implementing several role types
        // fills each of those roles; a later device of the same type replaces the field.
        if (device instanceof PowaPrinter) {
            printer = (PowaPrinter) device;
        }
        if (device instanceof PowaCashDrawer) {
            cashDrawer = (PowaCashDrawer) device;
        }
        if (device instanceof PowaScanner) {
            scanner = (PowaScanner) device;
        }
        if (device instanceof PowaMCU) {
            mcu = (PowaMCU) device;
        }
        // The device is listed before connect runs, so dispose can still reach it if connect
        // throws.
        peripherals.add(device);
        device.connect();
    }

    /**
     * Each override passes its arguments unchanged to the external callback when one is set;
     * arrays and maps are handed over as received.
     */
    protected PowaPOSCallbackInt peripheralInternalEvents = new PowaPOSCallbackInt("PowaPosSDKListener") {

        public void onAlert(String title, String message) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onAlert(title, message);
            }
        }

        public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError error) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUBootloaderUpdateFailed(error);
            }
        }

        public void onMCUBootloaderUpdateStarted() {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUBootloaderUpdateStarted();
            }
        }

        // The percentage is forwarded with no range check.
        public void onMCUBootloaderUpdateProgress(int percentage) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUBootloaderUpdateProgress(percentage);
            }
        }

        public void onMCUBootloaderUpdateFinished() {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUBootloaderUpdateFinished();
            }
        }

        // The port is forwarded along with the data, so the caller can tell which port sent it.
        public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onUSBReceivedData(port, data);
            }
        }

        public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUInitialized(result);
            }
        }

        public void onMCUFirmwareUpdateStarted() {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUFirmwareUpdateStarted();
            }
        }

        public void onMCUFirmwareUpdateProgress(int percentage) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUFirmwareUpdateProgress(percentage);
            }
        }

        public void onMCUFirmwareUpdateFinished() {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUFirmwareUpdateFinished();
            }
        }

        public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onCashDrawerStatus(status);
            }
        }

        public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus rotationSensorStatus) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onRotationSensorStatus(rotationSensorStatus);
            }
        }

        public void onScannerInitialized(PowaPOSEnums.InitializedResult result) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onScannerInitialized(result);
            }
        }

        public void onPrintJobCompleted(PowaPOSEnums.PrintJobResult printJobResult) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onPrintJobCompleted(printJobResult);
            }
        }

        public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort port) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onUSBDeviceAttached(port);
            }
        }

        public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort port) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onUSBDeviceDetached(port);
            }
        }

        @Override
        public void onMCUSystemConfiguration(Map<String, String> parameters) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onMCUSystemConfiguration(parameters);
            }
        }

        @Override
        public void onScannerRead(String barcode) {
            if (peripheralExternalEvents != null) {
                peripheralExternalEvents.onScannerRead(barcode);
            }
        }

    };
    //// MCU
    // Allows you to request an MCU device object
    public PowaMCU getMCU() {
        // Returns null when no MCU has been added, whereas the other MCU methods throw.
        return mcu;
    }

    // Queries the MCU connection state
    public boolean isMCUConnected() {
        // PowaException is thrown without a throws clause, so it is unchecked and callers are not
        // forced to catch it; with no MCU this throws rather than returning false.
        if (mcu == null)
            throw new PowaException(TAG, "");
        return mcu.isConnected();
    }

    // initialization method to be called after device received
    public void initializeMCU() {
        // addPeripheral has already called connect on this device, so this calls connect again on
        // the same object.
        if (mcu == null)
            throw new PowaException(TAG, "");
        mcu.connect();
    }

    // Retrieves MCU device information
    public List<PowaDeviceInfo> getMCUInformation() {
        if (mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized.");
        return mcu.getInformation();
    }

    public boolean isMCUFirmwareDownloadNeeded() {
        if (mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized.");
        return mcu.isFirmwareDownloadNeeded();
    }

    // Requests system configuration information from MCU
    public void requestMCUSystemConfiguration() {
        if (mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized.");
        mcu.requestSystemConfiguration();
    }

    /**
     * Delegates to resetAIO on the MCU; the MCU field kept here is left as it is.
     */
    public void resetMCU() {
        if (mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized.");
        mcu.resetAIO();
    }

    // Performs a firmware update to the MCU
    public void updateMCUFirmware(byte[] firmware) {
        // The firmware bytes go to the MCU as given; no size or content check is made here.
        if (mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized.");
        mcu.updateFirmware(firmware);
    }

    public void updateMCUBootloader(byte[] bootloader) {
        if (mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized.");
        mcu.updateBootloader(bootloader);
    }

    public void requestMCURotationSensorStatus() {
        if (mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized.");
        mcu.requestRotationSensorStatus();
    }

    public void writeUSBData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data) {
        if (mcu == null)
            throw new PowaException(TAG, "MCU has not been initialized.");
        // Even a plain USB port write needs an MCU, since the data goes through mcu.writeUSBData.
        mcu.writeUSBData(port, data);
    }

    /// Printer

    public PowaPrinter getPrinter() {
        // Returns null until a printer is added, like the other role getters.
        return printer;
    }

    /**
     * Declaring PowaException here changes nothing for callers, because it is unchecked.
     */
    public void printText(String text) throws PowaException {
        if (printer == null)
            throw new PowaException(TAG, "Printer has not been initialized.");
        printer.printText(text);
    }

    /**
     * The bitmap is passed to the printer as given; no size or format check is made here.
     */
    public void printImage(Bitmap image) {
        if (printer == null)
            throw new PowaException(TAG, "Printer has not been initialized.");
        printer.printImage(image);
    }

    /// Cash Drawer

    public PowaCashDrawer getCashDrawer() {
        return cashDrawer;
    }

    public void openCashDrawer() {
    	if (cashDrawer == null)
            throw new PowaException(TAG, "Cash Drawer has not been initialized.");
        cashDrawer.openCashDrawer();
    }

    public void requestCashDrawerStatus() {
    		if (cashDrawer == null)
            throw new PowaException(TAG, "Cash Drawer has not been initialized.");
    		cashDrawer.requestCashDrawerStatus();
    }

    /// Scanner
    /**
     * Connects the selected scanner.
     */
    public void initializeScanner() {
    		// Like initializeMCU, this calls connect on a device that addPeripheral has already
    		// connected.
    		if (scanner == null)
            throw new PowaException(TAG, "Scanner has not been initialized.");
		scanner.connect();
    }
    
    /**
     * Retrieve the basic information from a scanner.
     * @throws PowaException 
     */
    public PowaScannerInfo getScannerInformation() {
    		if (scanner == null)
            throw new PowaException(TAG, "Scanner has not been initialized.");
        return scanner.getInformation();
    }

    public PowaScanner getScanner() {
        return scanner;
    }

    /**
     * Listing scanners requires a scanner already added, since the list comes from that device's
     * getAvailableDevices.
     */
    public List<PowaDeviceObject> getAvailableScanners() {
		if (scanner == null)
		    throw new PowaException(TAG, "Scanner has not been initialized.");
		return scanner.getAvailableDevices();
	}

    public void selectScanner(PowaDeviceObject deviceObj) {
        if (scanner == null)
            throw new PowaException(TAG, "Scanner has not been initialized.");
        // Selection is delegated to the current scanner; the choice is not stored in this class.
        scanner.selectDevice(deviceObj);
    }

    /**
     *
     * @return the PowaPOS SDK Version
     */
    public String getPowaPOSSDKVersion()
	{
		// A constant fixed in code, not read from build metadata.
		return "1.5.1-SNAPSHOT";
	}
}

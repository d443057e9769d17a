/*
 * Lets the user choose a Bluetooth card reader and saves the choice. onStart asks for coarse
 * location permission, builds a reader object picked from the "DeviceType" intent extra and starts
 * discovery; the same start also follows a granted permission. Reader events arrive as messages on
 * a Handler and are forwarded to SelectBluetoothDeviceFragment, which lists the devices and
 * reports selection, cancel and refresh back through BluetoothReaderSelectedListener. Discovery
 * stops in onPause, and onStop releases the reader and the handler, so each start rebuilds both.
 * Selecting a device stores its name, address and reader type in Globals.myMap and closes the
 * screen after a confirmation dialog.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.device.BBPOS;
import com.veltaZo.ePNMobile.base.device.BT_iMixPay;
import com.veltaZo.ePNMobile.base.device.BaseDevice;
import com.veltaZo.ePNMobile.base.device.CardReader;
import com.veltaZo.ePNMobile.base.listeners.BluetoothReaderSelectedListener;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class SelectBluetoothDeviceActivity extends AndroidScreen implements BluetoothReaderSelectedListener {
    
    /**
     * Built once by buildScreen; a non-null value keeps later buildScreen calls from adding the
     * fragments again.
     */
    private FragmentTransaction fragmentTransaction;
    private SelectBluetoothDeviceFragment bluetoothDeviceFragment;

    /**
     * Created lazily by getCardReader; destroyed and cleared in onStop.
     */
    private CardReader myReader;
    /**
     * The reader is constructed with this handler, so it must exist before getCardReader runs.
     */
    private Handler handler;

    private String TAG = "SelectBluetoothDevice";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The handler is cleared in onStop, so it is rebuilt here on every start before any reader
        // is created.
        if (handler == null) {
            setUpHandler();
        }

        // Check if permission for ACCESS_COARSE_LOCATION is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Discovery waits until onRequestPermissionsResult answers this request with the same
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, BLUETOOTH_REQUEST_CODE);
        } else {
            // Start discovering upon connection of card reader
            if (myReader == null) {
                getCardReader();
            }
            myReader.startBluetoothDiscovery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == BLUETOOTH_REQUEST_CODE) {
            // Only the first result is checked because only one permission is requested; an empty
            // result array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Start discovering upon connection of card reader
                if(myReader == null) {
                    getCardReader();
                }
                myReader.startBluetoothDiscovery();

            } else {
                Logger.getLogger().logString("User denied required permissions.");

                // On denial the screen stays open without discovery, and OK only closes the alert.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(getString(R.string.bluetooth_permission_error)).setTitle(getString(R.string.warning))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                alert.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (myReader != null) {
            // Stops the discovery started in onStart or after the permission grant.
            myReader.stopBluetoothDiscovery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the handler and the reader here makes the next onStart rebuild both, with the
        // new reader bound to the new handler.
        handler = null;

        if (myReader != null) {
            myReader.destroyReader();
            myReader = null;
        }
    }

    @Override
    public void buildScreen() {
        setContentView(R.layout.select_bluetooth_device_activity);

        if (this.fragmentTransaction == null) {
            this.fragmentTransaction = getFragmentManager().beginTransaction();
            this.getBannerPhone();

            // An existing fragment found by its tag is reused rather than duplicated, and the
            // listener is set on it either way.
            bluetoothDeviceFragment = (SelectBluetoothDeviceFragment) getFragmentManager()
                    .findFragmentByTag(SelectBluetoothDeviceFragment.SELECT_BLUETOOTH_DEVICE_FRAGMENT);

            if (bluetoothDeviceFragment == null) {
                bluetoothDeviceFragment = new SelectBluetoothDeviceFragment();
                fragmentTransaction.add(R.id.select_bluetooth_device_content_holder, bluetoothDeviceFragment, SelectBluetoothDeviceFragment.SELECT_BLUETOOTH_DEVICE_FRAGMENT);
            }

            bluetoothDeviceFragment.setBluetoothListener(this);

            // The banner added by getBannerPhone and the device fragment are committed together in
            // this transaction.
            fragmentTransaction
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void getCardReader() {
        // A DeviceType containing "Premier Verify" gets a BBPOS reader; any other value, or a
        // missing extra, gets a BT_iMixPay reader.
        String deviceType = getIntent().getStringExtra("DeviceType");

        if (deviceType != null && deviceType.contains("Premier Verify")){
            myReader = new BBPOS(this, handler);
        } else {
            myReader = new BT_iMixPay(this, handler);
        }
    }
    
    public void getBannerPhone() {
        // Reuses a banner fragment already registered under its tag; it is only added to the open
        // transaction here, and buildScreen commits it.
        Fragment bannerFragmentPhone = getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");

        if (bannerFragmentPhone == null) {
            bannerFragmentPhone = new BannerFragmentPhone();
        }

        this.fragmentTransaction.add(R.id.select_bluetooth_device_banner_holder, bannerFragmentPhone, "Banner_Fragment_Phone_Tag");
    }

    private void setUpHandler() {
        // Turns reader messages into fragment calls: discovery start shows progress, discovery end
        // hides it, each found reader is added to the list, and a connected reader closes the
        // activity; other codes are ignored.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // discovery started
                    case CardReader.BLUETOOTH_STARTED_DISCOVERY:
                        Log.i(TAG, "AudioDevice.BLUETOOTH_STARTED_DISCOVERY");
                        bluetoothDeviceFragment.showProgressBar();
                        break;
                    // discovery finished
                    case CardReader.BLUETOOTH_FINISHED_DISCOVERY:
                        Log.i(TAG, "AudioDevice.BLUETOOTH_FINISHED_DISCOVERY");
                        bluetoothDeviceFragment.finishedBTDiscovery();
                        break;
                    // reader found
                    case CardReader.BLUETOOTH_ON_FIND_READER:
                        Log.i(TAG, "AudioDevice.Bluetooth_ON_FIND_READER");
                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        bluetoothDeviceFragment.addDeviceToList(device);
                        break;
                    case CardReader.BLUETOOTH_READER_CONNECTED:
                        finish();
                        break;
                }
            }
        };
    }

    @Override
    public void onBluetoothDeviceSelected(BluetoothDevice btDevice) {
        // The device is saved before the dialog, so it stays stored even if the activity ends
        // without OK; OK finishes the activity.
        saveBluetoothDevice(btDevice);
        new AlertDialog.Builder(SelectBluetoothDeviceActivity.this).setTitle("Device Saved")
                .setMessage("Your device has been saved!")
                .setPositiveButton(this.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }).show();
    }

    @Override
    public void onCancelSelectBluetoothDevice() {
        finish();
    }

    @Override
    public void onRefreshBluetoothDeviceList() {
        // A refresh does nothing while no reader exists, for example after the permission was
        // denied.
        if (myReader != null) {
            myReader.startBluetoothDiscovery();
        }
    }

    public void saveBluetoothDevice(BluetoothDevice btDevice) {
        // The swiper type, the paired name and the paired address go into Globals.myMap, and
        // BaseDevice also stores the device itself.
        Globals.myMap.addMapItem(getString(R.string.global_param_Swiper), getIntent().getStringExtra("DeviceType"));
        Globals.myMap.addMapItem(getString(R.string.global_param_Paired), btDevice.getName());
        Globals.myMap.addMapItem(getString(R.string.global_param_PairedAddr), btDevice.getAddress());
        BaseDevice.saveBTDeviceToGson(btDevice, this);

        // A Wisepad Plus is also recorded as the printer and the printer type, so ResultsFragment
        // finds a printer setting and prints through BBPOS.
        if (getIntent().getStringExtra(getString(R.string.device_type)).equalsIgnoreCase(getString(R.string.wisepad_plus))) {
            Globals.myMap.addMapItem(getString(R.string.printer_global_param), getString(R.string.wisepad_plus));
            Globals.myMap.addMapItem(getString(R.string.printer_type_global_param), getString(R.string.wisepad_plus));
        }

    }

}

/*
 * Lists the Bluetooth devices found during discovery and passes the user's choices to a
 * BluetoothReaderSelectedListener. Two parallel lists hold the devices and their names, and the
 * adapter shows the names, so a tapped row's position also indexes its device. The host drives the
 * display by calling showProgressBar, addDeviceToList and finishedBTDiscovery as discovery runs,
 * while the cancel and reload buttons call the listener.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.veltaZo.ePNMobile.base.listeners.BluetoothReaderSelectedListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.util.ArrayList;

public class SelectBluetoothDeviceFragment extends AndroidDialogFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    
    public static String SELECT_BLUETOOTH_DEVICE_FRAGMENT = "Select_Bluetooth_Device_Fragment";

    /**
     * Wraps deviceNames directly, so names added to that list appear once notifyDataSetChanged is
     * called.
     */
    private ArrayAdapter adapter;
    private ListView deviceListView;
    private ArrayList<String> deviceNames;
    /**
     * Kept in step with deviceNames: both are appended together, so the same index refers to one
     * device.
     */
    private ArrayList<BluetoothDevice> devices;

    private ImageButton cancelBtn;
    private ImageButton reloadBtn;
    ProgressBar progressBar;

    /**
     * Set in onAttach and again by setBluetoothListener; whichever call comes last is used.
     */
    public BluetoothReaderSelectedListener bluetoothListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_bluetooth_device_fragment, container, false);
        deviceListView = (ListView) view.findViewById(R.id.select_bluetooth_device_listview);

        // Both lists are recreated with each new view, so a rebuilt view starts with an empty
        // list.
        devices = new ArrayList<BluetoothDevice>();
        deviceNames = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.peripheral_text_view_list_item, deviceNames);
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(this);

        cancelBtn = (ImageButton)view.findViewById(R.id.select_bluetooth_cancel_btn);
        cancelBtn.setOnClickListener(this);

        reloadBtn = (ImageButton)view.findViewById(R.id.select_bluetooth_reload_btn);
        reloadBtn.setOnClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.select_bluetooth_progress_bar);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.bluetoothListener = (BluetoothReaderSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BluetoothReaderSelectedListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // The position works as an index into devices because rows come from deviceNames, which
        // grows in step with devices.
        BluetoothDevice btDevice = devices.get(position);
        this.bluetoothListener.onBluetoothDeviceSelected(btDevice);
    }

    public void addDeviceToList(BluetoothDevice btDevice) {
        // Duplicates are skipped by BluetoothDevice equality, which compares addresses. A device
        // with no name is not stored, so a later report of that device with a name can still add
        // it.
        if (btDevice != null && !devices.contains(btDevice)) {
            if (btDevice.getName() != null) {
                devices.add(btDevice);
                this.deviceNames.add(btDevice.getName());
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    public void setBluetoothListener(BluetoothReaderSelectedListener listener) {
        this.bluetoothListener = listener;
    }

    /**
     * Hides the progress bar and shows an error alert only when discovery found no named device,
     * for example when a scan ends with an empty list.
     */
    public void finishedBTDiscovery() {
        this.hideProgressBar();

        if (devices.size() == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(this.getString(R.string.no_premier_plus_found)).setTitle(this.getString(R.string.error))
                    .setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                        }
                    });

            alert.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_bluetooth_cancel_btn:
                this.bluetoothListener.onCancelSelectBluetoothDevice();
                break;
            case R.id.select_bluetooth_reload_btn:
                this.bluetoothListener.onRefreshBluetoothDeviceList();
                break;
            default:
                break;
        }
    }

    public void showProgressBar() {
        this.progressBar.setVisibility(View.VISIBLE);
        // Reload stays disabled while discovery runs, so a refresh cannot start another scan
        // mid-way.
        this.reloadBtn.setEnabled(false);
    }

    public void hideProgressBar() {
        this.progressBar.setVisibility(View.GONE);
        this.reloadBtn.setEnabled(true);
    }

}

// Stand-in: com.symevan.spp.BTReceiver, the symevan Bluetooth reader discovery (vendor SDK that no
// registry serves). It runs the adapter's discovery and reports Android's discovery broadcasts
// (ACTION_DISCOVERY_STARTED, BluetoothDevice.ACTION_FOUND, ACTION_DISCOVERY_FINISHED) to the
// SppListeners; every device found is reported as a reader.
package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTReceiver extends BroadcastReceiver {
	private Context mContext;
	private List<SppListener> listeners = new CopyOnWriteArrayList<SppListener>();

	public BTReceiver(Context context) {
		mContext = context;
	}

	public void addSppListener(SppListener listener) {
		listeners.add(listener);
	}

	public void registerReceiver() {
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(this, filter);
	}

	/** Throws IllegalArgumentException when not registered. */
	public void unregisterReceiver() {
		mContext.unregisterReceiver(this);
	}

	/** Starts a discovery, or starts it again when one is running. */
	public void start() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		adapter.startDiscovery();
	}

	public void stop() {
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		for (SppListener listener : listeners) {
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				listener.onStartedDiscovery();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				listener.onFinishedDiscovery();
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// a listener that takes this reader ends the discovery
				if (device != null && listener.onFindReader(device)) {
					stop();
				}
			}
		}
	}
}

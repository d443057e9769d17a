/*
 * Drives a Bluetooth barcode scanner: it lists bonded devices, opens an insecure RFCOMM socket to
 * the chosen one, and runs a loading phase before it reports scans. When the socket binds, the
 * state moves to connecting and a fixed list of requests is sent one at a time. Each reply goes
 * through the receiver, which stores the value in the scanner info and sends the next request.
 * Once the list is used up, the state becomes connected, initialization is reported as successful,
 * and incoming frames are decoded as scanned text. An unbind or an error resets the buffer, the
 * state and the info.
 */
package com.calbelia.android.sdk.powapos.drivers.s10;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.base.PowaException;
import com.calbelia.android.sdk.common.base.PowaLog;
import com.calbelia.android.sdk.common.communication.PowaBluetoothSocketConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.common.utils.ArrayUtils;
import com.calbelia.android.sdk.common.utils.TimeoutThread;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaScanner;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaScannerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PowaS10Scanner implements PowaScanner {
	/**
	 * Decides how onReceive routes bytes: connecting sends them to the pending loading request,
	 * connected decodes them as scan frames, and disconnected drops them.
	 */
	enum STATE {
		disconnected,
		connecting,
		connected
	}
	private static String TAG = "PowaS10Scanner";
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Holds the bytes of a scan frame received so far; a frame may arrive split over several
     * onReceive calls, so chunks are joined here until the header's declared length is reached.
     */
    protected byte[] currentData = new byte[]{};
	Context context;
    protected BluetoothAdapter bluetoothAdapter;
    protected List<PowaDeviceObject> devices;
    PowaScannerInfo information;
    PowaDeviceObject selectedDevice;
    PowaBluetoothSocketConn connection;
    PowaDeviceConn.ConnectionEvents events = new PowaDeviceConn.ConnectionEvents() {
		@Override
		public void onBound() {
		    state = STATE.connecting; 
		    setupLoadingMessages();
			sendNextLoadingMessage();
		}
		@Override
		public void onUnbound() {
			clear();
		}
		@Override
		public void onError(PowaDeviceConn.Error error) {
			clear();
			// Reports a failed initialization whatever phase the connection was in.
			PowaPOSCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.ERROR);
		}
		@Override
		public void onReceive(byte[] data) {
		    if (state.equals(STATE.connected)) {
    		    currentData = ArrayUtils.concatAll(currentData, new byte[][] { data });
    
    			// The header is read from the joined buffer, not from the new chunk, so its length
    			// covers the whole frame.
    			PowaMsgHeader header = new PowaMsgHeader(currentData);
    			// A declared length shorter than the header itself cannot describe a frame, so the
    			// buffer is dropped and the next chunk starts fresh.
    			if (header.getLength() < PowaMsgHeader.HEADER_LENGTH) { 
    				currentData = new byte[] {};
    			}
    			else {
        			// Example: a frame declaring 20 bytes that arrives as 12 and then 10 bytes
        			// waits after the first call; after the second call the buffer holds 22 bytes
        			// and is cut to 20.
        			if (currentData.length < header.getLength()) {
        				PowaLog.getInstance().log(TAG, "Incompleted data.");
        				return;
        			}
        			// Bytes past the declared length are discarded, not kept for the next frame.
        			if (currentData.length > header.getLength()) {
        				currentData = Arrays.copyOf(currentData, header.getLength());
        			}
        
        			// Only frames marked as barcode data count as scans; any other frame is
        			// dropped together with the buffer.
        			if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.SCANNER_BARCODE) == false) {
        				PowaLog.getInstance().log(TAG, "Wrong package.");
        				currentData = new byte[] {};
        				return;
        			}
        
        			// The payload after the header is decoded with the platform default charset
        			// and passed to the scan callback.
        			String text = new String(PowaMsg.getOnlyData(currentData));
        			PowaPOSCallbackIntMgr.getInstance().onScannerRead(text);
        			currentData = new byte[] {};
        			return;
    			}
    		}
		    else if (state.equals(STATE.connecting)) {
		        // During loading, each raw chunk goes to the request that is waiting for a reply;
		        // that message parses it and calls receiver.
		        loadingCurrentMessage.onReceive(data);
		    }
		}
	};

    
    /**
     * Loading state: the request list, the request waiting for a reply, and the index of the next
     * request to send; setupLoadingMessages rebuilds all of them on each bind.
     */
    PowaReqMsg loadingCurrentMessage;
    List<PowaReqMsg> loadingMessages;
    int loadingCurrentMessagePosition;
    /**
     * Builds the fixed order of requests; each entry pairs the information key its reply is stored
     * under with a one-byte command, and each string request also carries the separator used to
     * convert its reply.
     */
    protected void setupLoadingMessages() {
        loadingCurrentMessagePosition = 0;
        loadingMessages = new ArrayList<PowaReqMsg>();
        loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "firmwareVersion", (byte)0, "."));
        loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "hardwareVersion", (byte)1, "."));
        loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "friendlyName", (byte)20, ""));
        loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "serialNumber", (byte)17, ""));
        loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "modelNumber", (byte)18, ""));
        loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "manufacturingDate", (byte)19, ""));
        loadingMessages.add(new S10RequestLoadingNumberMsg(connection, receiver, "fullChargeThreshold", (byte)21));
        loadingMessages.add(new S10RequestLoadingNumberMsg(connection, receiver, "lowBatteryThreshold", (byte)22));
        loadingMessages.add(new S10RequestLoadingNumberMsg(connection, receiver, "cutOffThreshold", (byte)23));
        loadingMessages.add(new S10RequestLoadingNumberMsg(connection, receiver, "autoSleepTime", (byte)24));
        loadingMessages.add(new S10RequestLoadingStringMsg(connection, receiver, "macAddress", (byte)25, ""));
    }
    
    /**
     * Reply path for every loading request: stores the converted result under the request's key
     * and moves the sequence on, so a request that never notifies leaves loading waiting on its
     * timeout.
     */
    PowaReqMsg.Receiver receiver = new PowaReqMsg.Receiver() {
        @Override
        public void onReceive(PowaReqMsg sender, byte[] data, Object result) {
            S10RequestLoadingMsg msg = (S10RequestLoadingMsg)sender;
            information.setField(msg.getInformationKey(), result);
            sendNextLoadingMessage();
        }
    };
    
	/**
	 * Moves the loading sequence on by one request, or finishes it when no requests are left.
	 */
	private void sendNextLoadingMessage() {
	    // The previous request's timer is stopped first so that it cannot resend a request that
	    // already got its reply.
	    if (timeoutThread != null) {
	        timeoutThread.stop();
	    }
	    
	    // After the last of the eleven requests the position equals the list size, so
	    // initialization is reported as successful and scans are accepted from then on.
	    if (loadingCurrentMessagePosition >= loadingMessages.size()) {
	        state = STATE.connected;
            PowaPOSCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.SUCCESSFUL);
            return;
	    }
	    
	    // onTimeout resends loadingCurrentMessage as it stands when the timer fires; 1000 is the
	    // timeout passed to TimeoutThread.
	    timeoutThread = new TimeoutThread(1000, "sendNextLoadingMessage", new TimeoutThread.Action() {    
            @Override
            public void onTimeout() {
                loadingCurrentMessage.send();
            }

            @Override
            public void onKilled() {
            }
        });
	    timeoutThread.start();
	    
        loadingCurrentMessage = loadingMessages.get(loadingCurrentMessagePosition);
        // The index moves past the request being sent, so the next call picks the one after it.
        loadingCurrentMessagePosition++;
        loadingCurrentMessage.send();
	}
	
	TimeoutThread timeoutThread;

    STATE state = STATE.disconnected;
    
    public PowaS10Scanner(Context context) {
		this.context = context;
        this.information = new PowaScannerInfo();
	}
	
    @Override
    public List<PowaDeviceObject> getAvailableDevices() throws PowaException {
        // A fresh list is built on each call; selectDevice checks against this list, so this
        // method must be called first.
        devices = new ArrayList<PowaDeviceObject>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When there is no Bluetooth adapter, the result is an empty list rather than an error.
        if (bluetoothAdapter == null) return devices;
        
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) { // There are paired devices. Get the name and address of each paired device.
        	int index = 0;
            for (BluetoothDevice device : pairedDevices) {
            	// Devices with no name, or with a name lacking the filter text, are skipped, but
            	// index still counts them: with three bonded devices of which only the third
            	// matches, that device gets index 2.
            	if (device.getName() != null && device.getName().contains("PowaPOS")) {
	                PowaDeviceObject obj = new PowaDeviceObject(device.getName(), device.getAddress(), index, device);
	                devices.add(obj);
            	}
            	index++;
            }
        }
        return devices;
    }
    @Override
    public PowaDeviceObject getSelectedDevice() {
    	return this.selectedDevice;
    }
    @Override
    public boolean isConnected() { 
        return true;
    }
    @Override
    public boolean isDeviceConnected() {
        // Also brings state in line with the socket: a bound socket marks connected unless loading
        // is still running, and an unbound or absent socket marks disconnected.
        boolean isConnected = (connection != null) && connection.isBound();
        if (isConnected) {
            if (state != STATE.connecting) {
                state = STATE.connected;
            }
        }
        else {
            state = STATE.disconnected;
        }
        return isConnected;
    }
    @Override
    public void selectDevice(PowaDeviceObject selectedDevice) throws PowaException {
        if (devices == null) {
            throw new PowaException(TAG, "getAvailableDevices method has to be called first.");
        }
        
        // Membership relies on PowaDeviceObject equality; after disconnect the list is empty, so
        // every device is rejected until getAvailableDevices runs again.
        if (devices.contains(selectedDevice) == false) {
            throw new PowaException(TAG, "The device to select does not exist in the devices list.");            
        }
        
        this.selectedDevice = selectedDevice;
        createConnection(this.selectedDevice);
    }
    private void createConnection(final PowaDeviceObject device) {
        // Set before binding so that replies arriving once the socket is bound are routed to
        // loading.
        state = STATE.connecting;
        BluetoothDevice mDevice = device.getDevice();
        try {
            // The previous connection is unbound before the new socket replaces it.
            if (connection != null) {
                connection.unbind();
            }
            BluetoothSocket socket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            connection = new PowaBluetoothSocketConn(context, socket, events);
            connection.bind();
        } catch (Exception e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
            PowaPOSCallbackIntMgr.getInstance().onScannerInitialized(PowaPOSEnums.InitializedResult.ERROR);
        }
    }
    
    /**
     * Returns the information loaded from the scanner.
     */
    @Override
    public PowaScannerInfo getInformation() {
        return this.information;
    }

    @Override
    public void connect() {
        
    }
    @Override
    public void disconnect() {
        clear();
        if (connection != null) {
            connection.unbind();
        }
        // The list is emptied but kept non-null, so a later selectDevice fails with the
        // not-in-list error rather than the call-first error.
        if (devices != null) {
            devices.clear();            
        }
    }
    
    /**
     * A new info object replaces the old one, so a reference obtained earlier from getInformation
     * keeps the values of the previous connection.
     */
    private void clear() {
        currentData = new byte[] {};
        state = STATE.disconnected;
        information = new PowaScannerInfo();
    }
}

package com.calbelia.android.sdk.common.communication.usbsocket.host;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.usbsocket.PowaUsbConstants;

/**
 * This class is used by the PowaApiCommon class to connect to external Usb
 * hosts such as CalbeLia, It also check for our Powa vendor id and product id.
 * 
 * 
 */
public class PowaUsbHostSocket extends PowaDeviceConn {
	private final String TAG = getClass().getName();
	/**
	 * Identifiers of the accepted Usb device
	 */
	private int Vid;
	private int Pid;
	private int Class;
	private int Subclass;
	private int Protocol;

	/**
	 * Usb Objects Needed for Managing and Initializing the USB communciation
	 */
	UsbManager usbManager;
	UsbDevice currentUsbDevice;
	UsbEndpoint usbInEndpoint;
	UsbEndpoint usbOutEndpoint;
	UsbInterface usbInterface;
	UsbDeviceConnection usbDevConn;

	/**
	 * Broadcast Indicators Used for Communicating with Usb Permissions
	 */
	boolean broadcastRegistered;

	/**
	 * Our MCU Related Instances. These are our usb threads for reading and
	 * sending commands to the powa device.
	 */
	PowaUsbHostReaderThread powaUsbReaderThread;
	PowaUsbHostSender powaUsbHostSender;

	/**
	 * State Variables for the external Usb stuff.
	 */
	final Context hostingContext;
	volatile boolean isConnected;
	volatile boolean recovering = false;
	volatile boolean plugged = false;

	/**
	 * Communication interfacing to PowaApiCommon.
	 */
	ConnectionEvents powaUsbInterface;

	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper. The socket must
	 * therefore be created on a Looper thread, and these cases run there.
	 */
	@SuppressLint("HandlerLeak")
	Handler usbReaderHandler = new Handler() {
		public void handleMessage(Message usbMessage) {
			switch (usbMessage.what) {

				// Carries one complete packet assembled by the reader.
				case PowaUsbConstants.MCU_DATA_AVAILABLE: // 1 - Usb Reader
					// Handlerr
					byte[] rData = (byte[]) usbMessage.obj;
					Log.v(TAG, "Delivering complete message from Reader Thread");
					powaUsbInterface.onReceive(rData);
					break;

				case PowaUsbConstants.CLOSING_READER_THREAD: // 5: The reader thread is
					// closed OK
					Log.d(TAG, "Reader Thread Closed: 5");
					isConnected = false;
					break;

				// Read failure: the reader has already closed the connection, so the sender is
				// flagged closed and the client gets onUnbound.
				case PowaUsbConstants.ERROR_READING_THREAD: // 7: The reader thread is
					// closed
					// ERROR
					isConnected = false; // clean up the mess
					closeSenderThread();
					errorReadingData();
					break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler usbSenderHandler = new Handler() {
		public void handleMessage(Message usbMessage) {
			switch (usbMessage.what) {

				case PowaUsbConstants.CLOSING_SENDER_THREAD: // 0: The Sender Thread is
					// closed OK
					Log.d(TAG, "Sender Thread Closed: 0");
					break;

				// Posted by the sender after it has released the interface and closed the
				// connection.
				case PowaUsbConstants.ERROR_SENDING_COMMAND: // 2: The Sender Thread is
					// closed ERROR
					Log.d(TAG, "Error Sending To Mcu 2");
					isConnected = false; // clean up the mess
					errorSendingData();
					break;
			}
		}
	};

	/**
	 * Broadcast Receiver Used to Communicate to the Android Usb Manager it handles
	 * high level USB events such as usb permission granting and device detaches.
	 */
	private final BroadcastReceiver usbIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Result of the requestPermission call made in filterPowaDevice.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice localUsbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						Log.d(TAG, "Permission granted to attached device.");

						if (localUsbDevice != null)
							deviceAttached(localUsbDevice);
					} else {
						Log.d(TAG, "permission denied for attached device " + currentUsbDevice);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Clearing both flags stops the recovery loop and blocks later recovery attempts
				// until start() succeeds again.
				recovering = false;
				plugged = false;
				synchronized (this) {
					UsbDevice localUsbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Only the detach of the device in use tears the connection down; other
					// devices are ignored.
					if ((localUsbDevice != null) && (localUsbDevice.equals(currentUsbDevice))) {
						isConnected = false; // clean up the mess, shuts down the
						// workers and clears var
						closeSenderThread();
						deviceDetached();
					} else {
						Log.e(TAG, "USB device is not initialized");
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				synchronized (this) {
					filterPowaDevice();
				}
			}
		}
	};

	/**
	 * Android provide a built in permission mechanism for USB device connections.
	 */
	private static final String ACTION_USB_PERMISSION = "com.calbelia.usb.ACTION_USB_PERMISSION";

	/**
	 * CalbeLia class constructor. No usb device handle is get here, its get when
	 * the bind is called.
	 * 
	 * @param hostingContext
	 * @throws NullPointerException
	 */
	public PowaUsbHostSocket(Context hostingContext, ConnectionEvents connectionEvents, int vendorId, int productId, int Class, int Subclass, int Protocol)
			throws NullPointerException {

		// The base constructor runs before the null check and receives the arguments unchecked.
		super(hostingContext, connectionEvents);

		if (hostingContext == null || connectionEvents == null) {
			throw new NullPointerException();
		}

		// Save for future Usb Request Permission Broadcasting
		this.hostingContext = hostingContext;

		// Reference to PowaUsbHandler in onReceive(data [])
		this.powaUsbInterface = connectionEvents;

		// Support Variables
		broadcastRegistered = false;
		isConnected = false;

		this.Vid = vendorId;
		this.Pid = productId;
		this.Class = Class;
		this.Subclass = Subclass;
		this.Protocol = Protocol;
	}

	/**
	 * If already initialized, do nothing. Get Android USB Manager, register a
	 * special intent receiver for asking permission (if required) and then using
	 * the same usb manager access an Usb Custom Powa Device Descriptor through a 1
	 * interface with 0,1(Optional) Bulk Endpoints.
	 * 
	 */
	@Override
	public void bind() {
		Log.d(TAG, "USb bind() called");

		// Binding is a no-op while connected; recovery relies on this when it calls bind()
		// repeatedly.
		if (isConnected) {
			return;
		}

		// Receivers are registered once; unbind() resets the flag so the next bind registers
		// again.
		if (!broadcastRegistered) {
			// Get the Android Usb Manager
			usbManager = (UsbManager) hostingContext.getSystemService(Context.USB_SERVICE);

			// Without a USB service nothing is registered, and the next bind() tries again.
			if (usbManager == null) {
				return;
			}

			// Register Broadcast Permission Receiver
			IntentFilter filter = getIntentFilter();
			hostingContext.registerReceiver(usbIntentReceiver, filter);

			// Register Device Attached intent receiver
			IntentFilter filterDevice = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			LocalBroadcastManager.getInstance(hostingContext).registerReceiver(usbIntentReceiver, filterDevice);

			broadcastRegistered = true;
		}

		// Filter out for usb devices attached
		filterPowaDevice();
	}

	/*
	 * Return intent filter, where you disclose types of intents you filter
	 */
	private IntentFilter getIntentFilter() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		return filter;
	}

	private void filterPowaDevice() {
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			// A device must match all five configured identifiers exactly.
			if ((device.getVendorId() != Vid) || (device.getProductId() != Pid) || (device.getDeviceClass() != Class)
					|| (device.getDeviceSubclass() != Subclass) || (device.getDeviceProtocol() != Protocol)) {
				// Check VENDOR_ID, PRODUCT_ID, CLASS, SUBCLASS, PROTOCOL.
				Log.e(TAG, "unregconized vendor id, product id, class, subclass, protocol.");
				continue;
			}

			// Get a usb interface
			usbInterface = device.getInterface(0);

			// Check for the correct interface, should be 0xFF for all classes
			if ((usbInterface.getInterfaceClass() != 255) || (usbInterface.getInterfaceSubclass() != 255) || (usbInterface.getInterfaceProtocol() != 255)) {
				continue;
			}

			// Ask for permission if was not granted yet
			if (!usbManager.hasPermission(device)) {
				// The grant or denial comes back as an ACTION_USB_PERMISSION broadcast handled by
				// usbIntentReceiver.
				PendingIntent mPermissionIntent = PendingIntent.getBroadcast(hostingContext, 0,
						new Intent(ACTION_USB_PERMISSION), 0);
				usbManager.requestPermission(device, mPermissionIntent);

				Log.d(TAG, "Check the permission windows");
			} else {
				deviceAttached(device);
			}
		}
	}

	/**
	 * Mounts the local variables for reader, handler and open connection, exists
	 * the method once the reader Thread has started and the connected interface
	 * has been called
	 */
	private void start() {
		// isConnected and plugged are set only after the connection opens. The reader is started
		// before the sender is created.
		if (!openConnection()) {
			Log.d(TAG, "Problems opening the device interfaces");
		} else {
			// Create Reader Thread
			powaUsbReaderThread = new PowaUsbHostReaderThread(usbDevConn, usbInterface, usbInEndpoint, usbReaderHandler);
			powaUsbReaderThread.start();

			// Create Sender
			powaUsbHostSender = new PowaUsbHostSender(usbDevConn, usbInterface, usbOutEndpoint, usbSenderHandler);

			isConnected = true;
			plugged = true;
			recovering = false;
			// notify client that we are bound
			powaUsbInterface.onBound();
		}
	}

	private boolean openConnection() {
		usbDevConn = usbManager.openDevice(currentUsbDevice);

		if (usbDevConn == null) {
			return false;
		}

		usbInterface = currentUsbDevice.getInterface(0);

		// Passing true lets Android detach a kernel driver holding the interface. Non-bulk
		// endpoints are skipped, and a later bulk endpoint of the same direction replaces an
		// earlier one.
		if (usbDevConn.claimInterface(usbInterface, true)) {
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
						usbInEndpoint = usbInterface.getEndpoint(i);
					} else {
						usbOutEndpoint = usbInterface.getEndpoint(i);
					}
				}
			}
		} else {
			usbDevConn.close();
			return false;
		}

		Log.d(TAG, "Usb EndPoints Opened Successfully");
		return true;
	}

	/**
	 * Sends our command directly through the sender if the device is connected
	 * 
	 * @param data
	 *          Your PowaMCU Command
	 */
	@Override
	public void send(byte[] data) {
		// Drops data silently when not connected. Otherwise it blocks the caller for up to the
		// sender's 1000 ms transfer timeout.
		if (!isConnected) {
			Log.d(TAG, "Device not connected");
			return;
		}
		powaUsbHostSender.sendDirect(data);
	}

	@Override
	public void unbind() {

		// bind() registered with both the context and LocalBroadcastManager, so both are
		// unregistered.
		if (broadcastRegistered) {
			recovering = false;
			// No detach broadcast arrives once unregistered, so a later read error must not recover.
			plugged = false;

			Log.d(TAG, "unregistering receiver");

			hostingContext.unregisterReceiver(usbIntentReceiver);
			LocalBroadcastManager.getInstance(hostingContext).unregisterReceiver(usbIntentReceiver);
			broadcastRegistered = false;
		}

		unbindInternal();
	}

	private void unbindInternal() {
		// A null sender means start() never succeeded, so there is nothing to close.
		if (powaUsbHostSender == null) {
			return;
		}

		closeReaderThread();
		closeSenderThread();
	}

	private void closeReaderThread() {
		// The reader stops only after its pending read returns. The command below is queued on a
		// sender worker so this call does not block on the transfer.
		if ((powaUsbReaderThread != null) && powaUsbReaderThread.isAlive()) {
			powaUsbReaderThread.close();

			// Send to Mcu Byebye Command
			if (powaUsbHostSender != null) {
				Log.e(TAG, "sending end command to mcu");

				byte[] command = { 0x07, 0x00, 0x00, 0x00, 0x00, 0x07, 0x00 };
				powaUsbHostSender.sendWithThread(command);
			}
		}
	}

	private void closeSenderThread() {
		if (powaUsbHostSender != null) {
			powaUsbHostSender.close();
		}
	}

	@Override
	public boolean isBound() {
		return isConnected;
	}

	/**
	 * Manages the correct setup of the usb device and sets the flag init on
	 */
	private void deviceAttached(UsbDevice new_device) {

		// A null device keeps the previously selected one.
		if (new_device != null)
		{
			currentUsbDevice = new_device;
		}

		start();
	}

	private void deviceDetached() {
		// Interface Notification
		powaUsbInterface.onUnbound();
	}

	/**
	 * Recovery is marked only while the device is plugged; startRecovery polls this flag.
	 */
	private void errorReadingData() {
		// Interface Notification
		powaUsbInterface.onUnbound();

		// Recovery
		if (!recovering && plugged) {
			recovering = true;
			startRecovery();
		}
	}

	private void errorSendingData() {
		// Interface Notification
		powaUsbInterface.onUnbound();

		// Recovery
		if (!recovering && plugged) {
			recovering = true;
			startRecovery();
		}
	}

	@SuppressWarnings("unused")
	private void startRecovery() {
		new Thread(new Runnable() {
			public void run() {
				// Runs until a detach or unbind clears recovering. A successful bind() also clears
				// it through start().
				while (recovering) {
					// check every 2.5 sec if device is connected, try to reconnect
					try {
						Log.d(TAG, "Calling bind() method from Recovery every 2,5 seconds");

						Thread.sleep(2500);

						if (recovering && plugged) {
							bind();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}
}

/*
 * Connects to an Android USB accessory: bind() registers a receiver for permission, detach and
 * attach broadcasts, then scans the attached accessories, opening those it already has permission
 * for and requesting permission for the rest. Opening an accessory wraps its file descriptor in
 * input and output streams, starts a reader thread that posts incoming chunks to
 * usbResponseHandler, and creates a sender thread whose sendDirect method send() uses, so writes
 * happen on the caller's thread. usbResponseHandler turns worker messages into onReceive callbacks
 * and teardown, checking isConnected first so the accessory is closed once per connection.
 * unbind() unregisters the receivers and asks the reader to stop, first writing a fixed end
 * command while the reader is still alive.
 */
package com.calbelia.android.sdk.common.communication.usbsocket.device;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.usbsocket.PowaUsbConstants;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PowaUsbDeviceSocket extends PowaDeviceConn {

    private static final String TAG = PowaUsbDeviceSocket.class.getName();

    /**
     * Action of the permission PendingIntent; the receiver filters on the same string to pick up
     * the reply.
     */
    private static final String ACTION_USB_PERMISSION = "com.calbelia.usb.ACTION_USB_PERMISSION";

    private Context hostActivity;
    private ConnectionEvents powaUsbInterface;
    /**
     * Set when an accessory opens and cleared by whichever teardown path runs first; the handler
     * and detach branches test it so closeAccessory runs once per connection.
     */
    private boolean isConnected;
    /**
     * Keeps bind() from registering the receiver twice and unbind() from unregistering one that
     * was never registered.
     */
    private boolean receiverRegistered = false;

    private UsbManager usbManager;
    private UsbAccessory currentAccessory;
    private ParcelFileDescriptor parcelFileDescriptor;
    private PowaUsbDeviceReaderThread powaUsbReaderThread;
    private PowaUsbDeviceSenderThread powaUsbSenderThread;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;

    public PowaUsbDeviceSocket(Context context, ConnectionEvents powaInterface) {
        super(context, powaInterface);
        this.hostActivity = context;
        this.powaUsbInterface = powaInterface;
        this.isConnected = false;
    }

    @Override
    public void bind() {
        // Already connected: report bound again without rescanning.
        if (this.isConnected) {
            this.powaUsbInterface.onBound();
        } else {
            if (!this.receiverRegistered) {
                this.usbManager = (UsbManager)this.hostActivity.getSystemService(Context.USB_SERVICE);
                // Nothing is registered without a UsbManager, so a later bind() tries again.
                if (this.usbManager == null) {
                    return;
                }

                IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
                intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
                // Permission replies and detach events come as system broadcasts, while the attach
                // action is listened for through LocalBroadcastManager, so it is seen only when
                // sent locally within the app.
                this.hostActivity.registerReceiver(this.usbIntentReceiver, intentFilter);

                intentFilter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
                LocalBroadcastManager.getInstance(this.hostActivity).registerReceiver(this.usbIntentReceiver, intentFilter);

                this.receiverRegistered = true;
            }

            // Runs on every bind while not connected, even when the receiver was registered
            // earlier.
            getHost();
        }
    }

    @Override
    public boolean isBound(){
        return this.isConnected;
    }

    private void getHost(){
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories == null) {
            return;
        }
        // Every listed accessory is visited; permitted ones open at once, the others get a
        // permission request whose answer reaches usbIntentReceiver as ACTION_USB_PERMISSION.
        for (int i = 0; i < accessories.length; i++) {
            final UsbAccessory accessory = accessories[i];
            if(accessory != null)
            {

                //Request Permissions on the USB
                if (usbManager.hasPermission(accessory)) {
                    openAccessory(accessory);
                } else {
                    synchronized (usbIntentReceiver) {
                        PendingIntent pi = PendingIntent.getBroadcast(hostActivity, 0, new Intent(ACTION_USB_PERMISSION), 0);
                        usbManager.requestPermission(accessory, pi);
                    }
                }
            }
            else
            {
                Log.d(TAG, "coming accessory return null");
            }
        }
    }

    private void openAccessory(UsbAccessory accessory){
        currentAccessory = accessory;
        // Null when opening fails, which takes the else branch.
        parcelFileDescriptor = usbManager.openAccessory(accessory);
        if(parcelFileDescriptor != null)
        {
            FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
            mInputStream = new FileInputStream(fd);
            // Both streams share one descriptor, so closing it affects reads and writes alike.
            mOutputStream = new FileOutputStream(fd);

            //create reader and sender threads
            powaUsbReaderThread = new PowaUsbDeviceReaderThread(mInputStream, usbResponseHandler);
            // Only the reader is started; writes go through sendDirect on the caller's thread, and
            // because the sender thread is not alive its close() releases resources at once.
            powaUsbSenderThread = new PowaUsbDeviceSenderThread(mOutputStream, usbResponseHandler);

            //start reader thread
            powaUsbReaderThread.start();

            //Set connected
            this.isConnected = true;

            //DEVICE READY
            hostAttached();


        }
        else
        {
            Log.d(TAG, "File descriptor failed to open");
            usbConnectionFailed();
        }
    }

    private void closeAccessory()
    {
        // isConnected is cleared here only if all three closes succeed.
        if( parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
                mInputStream.close();
                mOutputStream.close();
                Log.e(TAG, "closing fd, is and os");
                isConnected = false;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void send(byte[] buffer){

        // Sends are dropped, not queued, while no accessory is open.
        if(this.isConnected == false)
        {
            Log.d(TAG, "file descriptor was not opened or Sender Thread is null");
            return;
        }
        // A failed write closes the sender, which posts CLOSING_SENDER_THREAD and so triggers
        // teardown in usbResponseHandler.
        powaUsbSenderThread.sendDirect(buffer);
    }

    @Override
    public void unbind() {
        if (this.receiverRegistered) {
            this.hostActivity.unregisterReceiver(this.usbIntentReceiver);
            this.receiverRegistered = false;
            LocalBroadcastManager.getInstance(this.hostActivity).unregisterReceiver(this.usbIntentReceiver);
        }
        // Only the reader is asked to stop here; the sender is closed later, when the reader posts
        // CLOSING_READER_THREAD.
        this.closeReaderThread();
    }

    private void closeReaderThread()
    {
        if(powaUsbReaderThread != null)
        {
            powaUsbReaderThread.close();
            // While the reader is still running, the accessory gets a fixed seven-byte end
            // command; the reader then stops after its next read returns, since its close flag is
            // now set.
            if(powaUsbReaderThread.isAlive()) {
                if (powaUsbSenderThread != null) {
                    Log.e(TAG, "sending end command to mcu");
                    byte[] endCommand = new byte[]{0x07, 0x00, 0x00, 0x00, 0x00, 0x07, 0x00};
                    powaUsbSenderThread.sendDirect(endCommand);

                }
            }
        }

    }

    private void closeSenderThread()
    {
        if(powaUsbSenderThread != null)
        {
            powaUsbSenderThread.close();
        }

    }

    @SuppressLint("HandlerLeak")
    private Handler usbResponseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what)
            {
                // The sender is gone: close the streams, but leave the reader to stop on its own.
                case PowaUsbConstants.CLOSING_SENDER_THREAD:
                    if(isConnected)
                    {
                        isConnected = false;

                        closeAccessory();
                    }
                    Log.d(TAG, "sender thread closed");
                    break;

                case PowaUsbConstants.MCU_DATA_AVAILABLE:
                    byte[] data = (byte[]) msg.obj;
                    Log.d(TAG, "Receiving response chunk from reader thread");
                    powaUsbInterface.onReceive(data);
                    break;

                // Normal reader exit after close(): stop the sender and close the accessory if
                // still marked connected.
                case PowaUsbConstants.CLOSING_READER_THREAD:
                    if(isConnected)
                    {
                        isConnected = false;
                        closeSenderThread();
                        closeAccessory();
                    }
                    Log.d(TAG, "reader thread closed");
                    break;

                // Read failure or end of stream: same teardown as a normal exit, then the
                // reading-error hook.
                case PowaUsbConstants.ERROR_READING_THREAD:
                    if(isConnected)
                    {
                        isConnected = false;
                        closeSenderThread();
                        closeAccessory();
                    }
                    usbReadingError();
                    break;

                // The sender loop has already returned, so only the accessory is closed.
                case PowaUsbConstants.ERROR_SENDING_COMMAND:
                    if(isConnected)
                    {
                        isConnected = false;
                        closeAccessory();
                    }
                    usbSendingError();
                    break;
            }
        }
    };


    private final BroadcastReceiver usbIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Inside the anonymous class this is the receiver itself, the same monitor getHost
                // takes around permission requests.
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                        // Skipped when already connected, so a late permission reply does not open
                        // a second accessory.
                        if (accessory != null && !isConnected) {
                            openAccessory(accessory);
                        }
                    } else {
                        Log.d(TAG, "permission denied for accessory ");
                    }
                }
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // Teardown runs only when the opened accessory is the one detached; other
                // accessories are ignored.
                if (accessory != null && accessory.equals(currentAccessory)) {
                    if(isConnected)
                    {
                        isConnected = false;
                        closeAccessory();
                        // Only this detach path reports onUnbound to the client; the handler's
                        // teardown cases do not.
                        hostDetached();
                    }
                }
            }
            else if(UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action))
            {
                synchronized (this) {

                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    // An attach triggers a rescan of the whole accessory list rather than opening
                    // only the attached one.
                    if (accessory != null) {
                        //trying to get the accessory
                        getHost();
                    }
                }
            }

        }
    };

    private void hostAttached()
    {
        powaUsbInterface.onBound();
    }

    private void hostDetached()
    {
        powaUsbInterface.onUnbound();
    }

    private void usbConnectionFailed()
    {
    }

    private void usbReadingError()
    {
    }

    private void usbSendingError()
    {
    }
}

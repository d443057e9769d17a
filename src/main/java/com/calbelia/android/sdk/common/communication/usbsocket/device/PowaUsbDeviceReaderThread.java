/*
 * Runs a background loop that reads chunks from an accessory input stream and forwards each
 * non-empty chunk to a client Handler as an MCU_DATA_AVAILABLE message carrying its own copy of
 * the bytes. End-of-stream or any exception moves the thread to ERROR, which posts
 * ERROR_READING_THREAD and exits without releasing its references. A close() request is honoured
 * only after a read returns a count of zero or more; the loop then ends and posts
 * CLOSING_READER_THREAD. Posted messages are handled on the Handler's thread, not on this one.
 */
package com.calbelia.android.sdk.common.communication.usbsocket.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbelia.android.sdk.common.communication.usbsocket.PowaUsbConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;

public class PowaUsbDeviceReaderThread extends Thread {

    private 		FileInputStream	mInputStream;
    private			Handler 		clientHandler;
    private			boolean			running = false;
    /**
     * Reused for every read, so one message carries at most 256 bytes, and each chunk must be
     * copied out before posting because the next read overwrites it.
     */
    private         byte[]          commandResponse = new byte[256];
    /**
     * volatile because close() sets it from another thread while run() polls it.
     */
    private			volatile boolean closeCommand 	= false;
    private			State			currentState;
    private			String			TAG = "Dev at PowaUsbDeviceReaderThread";

    private enum State
    {
        WAITING_RESPONSE,
        ERROR
    }

    public PowaUsbDeviceReaderThread(FileInputStream mInputStream, Handler handler)
    {
        this.mInputStream = mInputStream;
        clientHandler     = handler;
        currentState	  = State.WAITING_RESPONSE;
    }

    @Override
    public void run() {
        super.run();

        running = true;

        while (running)
        {
            if(currentState == State.WAITING_RESPONSE)
            {
                // The read blocks before closeCommand is checked, so a thread waiting in read
                // stays alive until data, end of stream or an error arrives.
                if(readCommandResponse()){
                    if(closeCommand){
                        running = false;
                    }
                }
                else
                {
                    currentState = State.ERROR;
                }
            }
            else if(currentState == State.ERROR)
            {
                Log.v(TAG, "Leaving Reader Thread because an exception was thrown");
                sendMesgToClientHandler(null, PowaUsbConstants.ERROR_READING_THREAD);
                // Returning here skips releaseUsbResources, so no CLOSING_READER_THREAD message
                // follows an error.
                return;
            }
        }

        releaseUsbResources();

    }

    private boolean readCommandResponse()
    {
        try
        {
            // Blocks until the accessory delivers data and returns -1 at end of stream.
            int ret = mInputStream.read(commandResponse);

            if(ret > 0)
            {
                // Copies exactly ret bytes, e.g. a 10-byte read posts a 10-element array, so the
                // receiver never sees stale bytes left in the tail of the buffer.
                final byte[] newArray = new byte[ret];
                System.arraycopy(commandResponse, 0, newArray, 0, ret);
                sendMesgToClientHandler(newArray, PowaUsbConstants.MCU_DATA_AVAILABLE);
                Log.v(TAG, "Reading "+ ret +" byte from Input buffer");
                return true;
            }
            else if(ret < 0)
            {
                Log.v(TAG, "ret=-1, Input buffer end reached");
                return false;
            }
            else
            {
                // A zero-byte read counts as success and posts nothing.
                Log.v(TAG, "Read "+ ret +" byte from Input buffer");
                return true;
            }
        }
        catch (ClosedByInterruptException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Every caught exception ends here and is reported as failure, so run() switches to ERROR.
        return false;
    }

    /**
     * Both branches set what and send the message; only non-null data is attached as obj.
     */
    private void sendMesgToClientHandler(final byte[] rawData, int parameter)
    {
        final Message message = clientHandler.obtainMessage();

        if(rawData != null)
        {
            message.what = parameter;
            message.obj = rawData;
            message.sendToTarget();
        }
        else
        {
            message.what = parameter;
            message.sendToTarget();
        }
    }

    /**
     * The closing message is posted before the Handler reference is dropped, since no message
     * could be sent afterwards.
     */
    private void releaseUsbResources()
    {
        Log.d(TAG, "closing Reader Thread");
        sendMesgToClientHandler(null, PowaUsbConstants.CLOSING_READER_THREAD);
        mInputStream = null;
        clientHandler = null;
    }

    private void delay(int time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only sets the flag; the thread stops once its current read returns.
     */
    public void close()
    {
        Log.d(TAG, "trying to close Reader Thread");
        closeCommand = true;
    }
}

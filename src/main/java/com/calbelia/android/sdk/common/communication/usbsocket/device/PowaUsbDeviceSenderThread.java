/*
 * Writes byte commands to an accessory output stream, holding them in a UsbCommandQueue that every
 * path guards by synchronizing on the queue itself. send() only enqueues for the run() loop, which
 * polls every 2 ms and writes one command per pass; sendDirect() enqueues and writes on the
 * caller's thread; sendWithThread() enqueues a copy and starts a short-lived thread that drains
 * the queue. A write failure in the loop posts ERROR_SENDING_COMMAND and exits, while failures on
 * the other two paths call close(). Releasing resources posts CLOSING_SENDER_THREAD to the client
 * Handler and then drops the stream, Handler and queue.
 */
package com.calbelia.android.sdk.common.communication.usbsocket.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbelia.android.sdk.common.communication.usbsocket.PowaUsbConstants;
import com.calbelia.android.sdk.common.communication.usbsocket.UsbCommandQueue;

import java.io.FileOutputStream;

public class PowaUsbDeviceSenderThread extends Thread {

    FileOutputStream mOutputStream;
    Handler clientHandler;
    boolean running;
    UsbCommandQueue commandList;
    byte[] 		commandToSend;
    private 	String			TAG = "Dev at PowaUsbDeviceSenderThread";
    /**
     * volatile so run() and the send paths see a close() made on another thread.
     */
    volatile boolean closeCommand = false;
    boolean sendToMcu	 = false;
    /**
     * Keeps sendWithThread from starting a second draining thread while one is running; it is read
     * and written only under the queue lock.
     */
    boolean isSending = false;
    State currentState;

    /**
     * IDLE polls for work and for close, COMMAND_AVAILABLE writes one command, ERROR reports and
     * exits.
     */
    public enum State
    {
        IDLE,
        COMMAND_AVAILABLE,
        ERROR
    }

    public PowaUsbDeviceSenderThread(FileOutputStream mOutputStream, Handler handler) {
        this.mOutputStream = mOutputStream;
        this.clientHandler = handler;
        commandList = new UsbCommandQueue();
        currentState = State.IDLE;
    }

    @Override
    public void run() {
        super.run();

        running = true;

        while (running)
        {

            // Each pass writes just one command and goes back to IDLE to recheck the queue, so a
            // backlog of three commands takes at least three passes with 2 ms sleeps between them.
            if(currentState == State.COMMAND_AVAILABLE)
            {
                if(sendOneCommand())
                {
                    currentState = State.IDLE;
                    Log.d(TAG, "Sending Data Success");
                }
                else
                {
                    currentState = State.ERROR;
                }
            }
            else if(currentState == State.IDLE)
            {
                // Close is seen only in IDLE, so a command already picked is written first, while
                // commands still queued when the flag is seen are left unwritten by this loop.
                if(closeCommand){
                    running = false;
                }
                else
                {
                    synchronized (commandList)
                    {
                        if(!commandList.isEmpty())
                        {
                            currentState = State.COMMAND_AVAILABLE;
                        }
                    }
                }
            }
            else if(currentState == State.ERROR)
            {
                Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
                sendToClientHandler(PowaUsbConstants.ERROR_SENDING_COMMAND);
                // Returning skips releaseUsbResources, so no CLOSING_SENDER_THREAD is posted after
                // a write error.
                return;
            }
            // The 2 ms sleep keeps the polling loop from spinning.
            delay(2);

        }

        releaseUsbResources();

    }

    /**
     * Takes the next command and writes it under one lock so no other sender can take or
     * interleave a command in between; any exception from taking or writing counts as failure.
     */
    private boolean sendOneCommand()
    {
        // Java monitors are reentrant, so sendDirect and the drain thread, which already hold this
        // lock, can still enter here.
        synchronized (commandList)
        {
            try
            {
                commandToSend = commandList.getNext();
                mOutputStream.write(commandToSend);
                Log.d(TAG, "writing to mcu");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(TAG, "writing to mcu failed, exception thrown.");
                return false;
            }

        }
        return true;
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

    public void send(byte[] data)
    {
        synchronized (commandList)
        {
            commandList.put(data);
        }
    }

    public void sendDirect(byte[] data)
    {
        if(closeCommand){
            return;
        }
        synchronized (commandList)
        {
            commandList.put(data);
            // This writes on the caller's thread while holding the queue lock. A failed write
            // closes the sender, which posts 0 to the client handler.
            if(sendOneCommand()){
            }
            else{
                close();
            }
        }
    }

    public void sendWithThread(final byte[] data)
    {
        if(closeCommand){
            return;
        }
        synchronized (commandList)
        {
            // The caller's array is copied so later changes to it do not alter the queued command.
            byte[] rawdata2 = new byte[data.length];
            System.arraycopy(data, 0, rawdata2, 0, data.length);
            commandList.put(rawdata2);

            if(!isSending)
            {
                isSending = true;
                // The drain thread takes the same lock, so it waits until this method returns and
                // then holds the lock while it empties the queue, making new enqueues wait until
                // it finishes.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Log.e("devtrace", "Starting Sender temporary thread");

                        synchronized (commandList) {
                            while (!commandList.isEmpty()) {
                                if (sendOneCommand()) {
                                } else {
                                    Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
                                    close();
                                    return;
                                }

                                Log.d(TAG, "Sending Data Success");
                            }

                            Log.d("devtrace", "Leaving Sender temporary thread");
                            // Cleared while still holding the lock, so the next caller to enqueue
                            // sees false and starts a fresh drain thread.
                            isSending = false;
                        }
                    }
                });
                thread.start();
            }
        }
    }

    private void sendToClientHandler(int type)
    {
        final Message message = clientHandler.obtainMessage();
        message.what = type;
        message.sendToTarget();
    }

    /**
     * Posts the closing message first because the Handler reference is dropped just below.
     */
    private void releaseUsbResources()
    {
        sendToClientHandler(PowaUsbConstants.CLOSING_SENDER_THREAD);

        mOutputStream = null;
        clientHandler = null;
        commandList = null;
        commandToSend = null;
        Log.d(TAG, "Closing Sender Thread");


    }

    /**
     * A running loop releases the resources once it sees the flag; otherwise they are released at once.
     */
    public void close()
    {
        closeCommand = true;
        if(!isAlive()){
            releaseUsbResources();
        }
    }
}

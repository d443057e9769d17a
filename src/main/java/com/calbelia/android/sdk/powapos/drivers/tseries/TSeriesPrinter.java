/*
 * Sends print jobs one message at a time. printText and printImage build messages that addMessage
 * queues, sending one at once only when idle; the print event's onEnded drops each finished
 * message and sends the next. onEvent decodes status bytes: going offline empties the queue and
 * clears the printer buffer, and coming back online resends the current message. An error on any
 * print message empties the queue, sends a sequence reset and reports an abort. The queue is
 * static, so all instances share it.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsg;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaPrinter;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.LinkedList;

class TSeriesPrinter implements PowaPrinter
{
    //region Fields
    static int MAX_HEIGHT = 500;
    /**
     * Queue limit: printText and setupImageData drop new work, with no callback, once it is
     * reached.
     */
    static int MAX_PRINTING = 50;
    static String TAG = "TSeriesPrinter";
    static LinkedList<TSeriesPrintMsg> messages = new LinkedList<>();
    PowaDeviceConn connection;
    PowaReqMsg.Receiver messageReceiver;
    /**
     * The message in flight, or null when idle; onReceive routes replies only to it, and
     * addMessage treats a sequence reset held here as idle.
     */
    PowaMsg currentMessage;

    Object syncObj = new Object();
    /**
     * Follows the online bit from onEvent. While it is false, addMessage drops messages, onEnded
     * returns early and onReceive forwards nothing.
     */
    boolean isAvailable = true;
    boolean isOnline = true, isOutOfPaper = false, isBufferAvailable = true, headUp = false;
    //endregion

    //region Constructors
    public TSeriesPrinter(PowaDeviceConn connection, PowaReqMsg.Receiver messageReceiver)
    {
        this.connection = connection;
        this.messageReceiver = messageReceiver;
        currentMessage = null;
    }
    //endregion

    //region Private Members
    private byte[] getImageChunkData(Bitmap image, int width, int height, int yPos)
    {
        int index = 5;
        // One bit per pixel plus a 5-byte header, e.g. 576 by 500 pixels gives 36000 bytes plus 5.
        byte[] data = new byte[width * height / 8 + 5]; //plus the header bytes
        String binaryStr = "";
        for (int y = yPos; y < (yPos + height); y++)
        {
            for (int x = 0; x < width; x++)
            {
                // Starts white, so a pixel that getPixel rejects stays white; this covers any
                // column past the bitmap's width, since the width is fixed at 576.
                int pixel = 0xFF;
                try
                {
                    pixel = image.getPixel(x, y);
                    if (Color.alpha(pixel) >= 255)
                    {
                        // An opaque pixel becomes the mean of its channels, e.g. 90, 120 and 150
                        // give 120; any transparency counts as white.
                        pixel = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                    }
                    else
                    {
                        pixel = 0xFF; //White color - for transparent pixels
                    }
                }
                catch (Exception exc) {}

                // Gray below 230 sets the bit, so 120 sets it and 240 leaves it clear.
                if (pixel < 230)
                    binaryStr += "1";
                else
                    binaryStr += "0";

                // Each 8 pixels pack into one byte, with the first pixel in the top bit; bits
                // carry across rows, and they stay row-aligned because the width is 576.
                if (binaryStr.length() == 8)
                {
                    data[index++] = (byte)(Integer.valueOf(Integer.parseInt(binaryStr, 2)) & 0xFF);
                    binaryStr = "";
                }
            }
        }
        // Header: ESC '*' 'a' followed by the chunk height (low byte, high byte)
        data[0] = (byte)0x1B;
        data[1] = (byte)'*';
        data[2] = (byte)'a';
        data[3] = (byte)(height & 0xFF);
        data[4] = (byte)((height >> 8) & 0xFF);

        return data;
    }

    private void setupTextData(String str)
    {
        str = str + "\n";

        int strSize = str.getBytes().length, packetSize = 1500; //Packet Size 1500 is Max

        int packets = 1;
        int lastSize = strSize;

        //Split the text into parts
        if(strSize > packetSize)
        {
            packets = strSize / packetSize;
            lastSize = strSize % packetSize;
            if(lastSize > 0)
                packets++;
        }

        for (int i = 0; i < packets; i++)
        {
            String textToPrint = str.substring(i, ((lastSize == 0) || ((i + 1) < packets) ? packetSize:lastSize) + i);
            TSeriesPrintMsg printMsg = new TSeriesPrintTextMsg(connection, printEvent, textToPrint);

            // Register Event to listen to error on this Message
            printMsg.setEventReceiver(event);

            addMessage(printMsg);
        }
    }

    private void setupImageData(Bitmap bmpImg)
    {
        int height = bmpImg.getHeight();

        int packets = 1;

        // Split the image into chunks of at most MAX_HEIGHT rows
        if (height > MAX_HEIGHT)
        {
            // E.g. 1200 rows give 2 full chunks and a remainder of 200, so 3 chunks; height now
            // holds only that remainder.
            packets = height / MAX_HEIGHT;
            height %= MAX_HEIGHT;
            if (height > 0)
                packets++;
        }

        // The whole image is dropped silently if it would bring the queue to MAX_PRINTING or
        // beyond, e.g. 48 queued messages plus 2 chunks.
        if (messages.size() + packets >= MAX_PRINTING)
            return;

        LinkedList<TSeriesPrintMsg> tempMessages = new LinkedList<TSeriesPrintMsg>();

        int yPos = 0;
        // With a zero remainder (e.g. 1000 rows) every chunk has 500 rows. Otherwise the last
        // chunk takes the remainder, and a bitmap of 500 rows or fewer stays one chunk.
        for (int i = 0; i < packets; i++)
        {
            //Only the last chunk uses the remaining height
            int packetHeight = height == 0 ? MAX_HEIGHT : ((packets > 1) && ((i + 1) < packets) ? MAX_HEIGHT:height);

            byte[] imageData = getImageChunkData(bmpImg, 576, packetHeight, yPos);
            yPos += packetHeight;

            TSeriesPrintMsg printMsg = new TSeriesPrintImageMsg(connection, printEvent, imageData);
            printMsg.setEventReceiver(event); // Register Event to listen to error on this Message
            tempMessages.add(printMsg);
        }

        for (TSeriesPrintMsg printMsg : tempMessages)
        {
            addMessage(printMsg);
        }
    }

    /**
     * Drops the message while the printer is offline. Otherwise it is queued, and it is sent right
     * away only if no print message is in flight.
     */
    private void addMessage(TSeriesPrintMsg message)
    {
        if(!isAvailable)
            return;

        messages.add(message);

        // A sequence reset in flight counts as idle, so the first job after an error starts
        // without waiting for it.
        if(currentMessage != null && !(currentMessage instanceof TSeriesResetSequenceMsg))
            return;

        //START PRINTING
        try{
            Thread.sleep(200);
        }
        catch(Exception exc){}

        currentMessage = message;
        currentMessage.send();
    }

    /**
     * Sends a sequence reset and holds it as current, so replies go to it while addMessage still
     * treats the printer as idle; any exception is ignored.
     */
    protected void resetSequence() {
        try {
            PowaMsg resetSequenceMsg = new TSeriesResetSequenceMsg(connection);
            this.currentMessage = resetSequenceMsg;
            resetSequenceMsg.send();
        } catch (Exception ex) { }
    }

    public void reset() {
        if (this.currentMessage != null) {
            this.currentMessage.reset();
        }

        messages.clear();
        this.currentMessage = null;
    }
    //endregion

    //region Classes
    TSeriesPrintMsg.PrintEvent printEvent = new TSeriesPrintMsg.PrintEvent() {

        // Runs when a print message's reply arrives, through TSeriesPrintMsg.dataReceived.
        // SUCCESSFUL is reported once per message, so an image split into 3 chunks reports it 3
        // times.
        @Override
        public void onEnded() {

            if(!isAvailable)
                return;

            //FIRE CALLBACK
            PowaPOSCallbackIntMgr.getInstance().onPrintJobCompleted(PowaPOSEnums.PrintJobResult.SUCCESSFUL);

            //REMOVE MESSAGE FROM QUEUE
            messages.remove(currentMessage);

            if(messages.isEmpty())
            {
                currentMessage = null;
                return;
            }

            try{
                Thread.sleep(200);
            }
            catch(Exception exc){}

            // The next message is read from the head of the queue, not removed; it leaves the
            // queue only when its own reply arrives.
            currentMessage = messages.getFirst();
            currentMessage.send();
        }
    };

    /**
     * Attached to every print message. An error clears the queue under the lock, then sends a
     * sequence reset and reports ABORTED.
     */
    PowaMsg.Event event = new PowaMsg.Event() {

        @Override
        public void onError(String error)
        {
            synchronized(syncObj)
            {
                reset();
            }

            // This must come after reset, because reset resets the current message and nulls it,
            // which would otherwise discard the sequence reset just sent.
            resetSequence();

            PowaPOSCallbackIntMgr.getInstance().onAlert("Error", "");
            PowaPOSCallbackIntMgr.getInstance().onPrintJobCompleted(PowaPOSEnums.PrintJobResult.ABORTED);
        }

        @Override
        public void onEvent(PowaMsgHeader header, byte[] data) {}
    };
    //endregion

    //region Public Members
    public void onEvent(byte[] data)
    {
        synchronized(syncObj)
        {
            if(data.length >= 1)
            {
                // In the first byte, bit 3 set means offline and bit 1 set means the buffer is
                // unavailable, e.g. 0x08 reads as offline with the buffer available.
                isOnline = ((data[0] >> 3) & 0x01) == 0;
                isBufferAvailable = ((data[0] >> 1) & 0x01) == 0;

                if(isAvailable != isOnline)
                {
                    isAvailable = isOnline;

                    if(!isOnline) //PRINTER OFFLINE
                    {
                        // Going offline drops all queued work, sends a buffer clear, then blocks
                        // 500 ms while still holding the lock.
                        reset();

                        //CLEAR THE BUFFER
                        TSeriesPrinterClearBufferMsg clearMsg = new TSeriesPrinterClearBufferMsg(connection);
                        clearMsg.send();

                        try{
                            Thread.sleep(500);
                        }
                        catch(Exception ex){}
                    }
                    else //PRINTER ONLINE, continue to print 
                    {
                        if(currentMessage != null)
                        {
                            currentMessage.setAvailability(isAvailable);
                            currentMessage.send();
                        }
                    }
                }
            }

            if(data.length >= 2)
            {
                headUp = ((data[1] >> 2) & 0x01) == 1;
            }

            if(data.length >= 3)
            {
                // OUT_OF_PAPER is reported on every status event whose third byte has bit 2 set,
                // not only when that state changes.
                isOutOfPaper = ((data[2] >> 2) & 0x01) == 1;

                if(isOutOfPaper)
                {
                    PowaPOSCallbackIntMgr.getInstance().onPrintJobCompleted(PowaPOSEnums.PrintJobResult.OUT_OF_PAPER);
                }
            }
        }
    }
    @Override
    public void printText(String text) {
        // Refused silently once the shared queue holds MAX_PRINTING messages; otherwise the whole
        // text plus a newline goes out as one unsplit message.
        if (messages.size() >= MAX_PRINTING)
            return;

        //TEXT
        TSeriesPrintTextMsg printMsg = new TSeriesPrintTextMsg(connection, printEvent, text+"\n");
        printMsg.setEventReceiver(event);
        addMessage(printMsg);
    }

    @Override
    public void printImage(Bitmap image) {
        //IMAGE
        setupImageData(image);
    }

    public void enableStatus() {
        //TURN ON REPORT MINIMAL STATUS
        TSeriesPrinterStatusMsg printerStatusMsg = new TSeriesPrinterStatusMsg(connection, (byte)1);
        printerStatusMsg.send();
    }

    /**
     * Bytes that arrive while idle or offline are dropped.
     */
    public void onReceive(byte[] data) {
        if (currentMessage != null && isAvailable) {
            currentMessage.onReceive(data);
        }
    }

    @Override
    public void connect() {}

    @Override
    public void disconnect() {}

    @Override
    public boolean isConnected() { return true; }
    //endregion

    class PrintData {
        public String type;
        public String text;
        public Bitmap image;
    }
}

package com.calbelia.android.sdk.powapos.drivers.tseries;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.util.ArrayList;

/** Update chunks of data to EEPROM message. */
class TSeriesRequestUpdateDataMsg extends PowaReqMsg {

    /**
     * Selects which progress callback onReceive reports to: the bootloader one when true, the
     * firmware one otherwise.
     */
    public boolean isUpdatingBoot = false;

    /**
     * Construct the update message.
     *
     * @param deviceConn         device connection
     * @param receiver           receiver
     * @param updateData         update data
     */
    public TSeriesRequestUpdateDataMsg(PowaDeviceConn deviceConn, Receiver receiver,
                                       byte[] updateData) {
        super(deviceConn, receiver);

        this.data = updateData;

        hasSequence = true;
        timeout = 60000;
    }

    /** Get the update percentage. */
    public float getUpdatePercent() {
        // Guards against dividing by zero before any chunks exist. For example, chunk 3 of 12
        // gives 25.0.
        if (dataChunks != null && dataChunks.size() > 0) {
            return ((float)currentChunk / (float)dataChunks.size()) * 100;
        }

        return 0.0f;
    }

    @Override
    public void dataReceived(byte[] packet) {
        try {
            // parsing the header validates the packet
            new PowaMsgHeader(packet);
            packet = getOnlyData(packet);

            notify(packet, getDataConverted(packet, "."));
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    protected void sendData(byte[] data) {
        // The chunk list is rebuilt from scratch on every call, and any earlier chunks are
        // discarded.
        isSending = true;

        currentChunk = 0;
        // The value 200 is used as the payload size of each chunk in bytes.
        totalChunk = 200;
        int chunkSize = totalChunk;
        int dataSize = data.length;

        dataChunks = new ArrayList<byte[]>();

        // if no data
        if (dataSize == 0) {
            // initialise data chunk
            byte[] zeroData = new byte[PowaMsgHeader.HEADER_LENGTH];
            // Empty data still sends one chunk of five zero bytes, with no 0xF3 command byte.
            dataChunks.add(zeroData);
        }
        // if have data
        else {
            // split out data
            for (int d = 0; d < dataSize - chunkSize + 1; d += chunkSize) {
                // The loop takes only whole 200-byte chunks. For example, 450 bytes gives chunks
                // at 0 and 200, and the 50-byte tail from 400 is added below.
                int endIdx = d + chunkSize;
                byte[] subData = copyOfRange(data, d, endIdx);
                dataChunks.add(subData);
            }

            // remainder data chunk
            int remainder = dataSize % chunkSize;
            if (remainder != 0) {
                byte[] subData = copyOfRange(data, dataSize - remainder, dataSize);
                dataChunks.add(subData);
            }
        }

        // send chunk
        sendChunk();
    }

    /**
     * The result is newLength + 6 bytes: five zero bytes, the 0xF3 command at index 5, then the
     * data. A 200-byte slice becomes 206 bytes.
     */
    @Override
    protected byte[] copyOfRange(byte[] original, int from, int to) {
        int newLength = to - from;

        // bytes 0-4 are left empty, byte 5 is the chunk command, data follows

        byte[] copy = new byte[newLength + PowaMsgHeader.HEADER_LENGTH + 1];
        int d = PowaMsgHeader.HEADER_LENGTH;
        copy[d++] = (byte)0xF3; // 0xF3 for chunks

        for (int tc = from; tc < to; tc++) {
            copy[d++] = original[tc];
        }

        return copy;
    }

    @Override
    protected void startTimeout() {
        // no timeout is started for chunk transfers
    }

    @Override
    public void onReceive(byte[] packet) {
        try {
            // The inbound sequence number advances once for each reply received.
            stopTimeout();

            // increment packet sequence #
            PowaMsgHeader.incSequenceIn(header.getDeviceType());

            // if not last chunk
            if (!isLast) {
                // send next chunk
                sendChunk();
            }
            // if is last chunk
            else {
                // reset() runs before dataReceived, so the final reply is passed on after the
                // transfer state is cleared.
                reset();
                dataReceived(packet);
            }

            // if firmware update
            if (!isUpdatingBoot) {
                // Progress is reported after every reply, including the last one.
                PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareUpdateProgress((int)
                        getUpdatePercent());
            }
            // if bootloader update
            else {
                PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateProgress((int)
                        getUpdatePercent());
            }
        } catch (Exception ex) {
            // Any exception ends the transfer, and no further chunks or progress are sent.
            reset();
        }
    }
}

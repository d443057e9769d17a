/*
 * Drives one USB-attached controller (the MCU) that also fronts a printer, a cash drawer, USB
 * serial ports and a rotation sensor, and exposes all of them through one object. When the
 * connection binds, a chain of requests runs: firmware version, then hardware version, then serial
 * number. Each reply reaches messageReceiver, which sends the next request and finally calls
 * bound() to mark the link connected. Incoming frames land in receiver.onReceive, which reads the
 * header and routes each frame by device type to the printer, the cash drawer, the port and sensor
 * callbacks, or the pending currentMessage. The shared fields currentState and connectionState
 * gate public calls through verifyAll, and a firmware or bootloader update runs as start, data and
 * end messages, each sent when the previous one is answered.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.base.PowaException;
import com.calbelia.android.sdk.common.base.PowaLog;
import com.calbelia.android.sdk.common.communication.PowaAckMsg;
import com.calbelia.android.sdk.common.communication.PowaMsg;
import com.calbelia.android.sdk.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.common.communication.PowaReqMsg;
import com.calbelia.android.sdk.common.communication.usbsocket.PowaUsbSocket;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaCashDrawer;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaMCU;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaPrinter;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaDeviceInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class PowaTSeries implements PowaMCU, PowaPrinter, PowaCashDrawer {

    /**
     * Used as the log tag and as the source passed to PowaException.
     */
    private static String TAG = "PowaTSeries";
    private static int GOOD_FIRMWARE = 1002;
    /* Vars */
    String firmwareVersion = "0.0.0.0";
    /**
     * Filled by the info chain from the reply data of each request; they stay empty until their
     * replies arrive.
     */
    String hardwareVersion = "";
    String serialNumber = "";
    Context activity;
    /**
     * The single outstanding request whose replies onReceive forwards. Each new request replaces
     * it, and messageReceiver clears it once the reply is handled, except after the reset request.
     */
    PowaMsg currentMessage;
    /**
     * Connection callbacks handed to the USB socket in the constructor; they run the info chain on
     * bind and route every received frame.
     */
    PowaDeviceConn.ConnectionEvents receiver = new PowaDeviceConn.ConnectionEvents() {
        // Holds the frame being handled, trimmed to its declared length, and is emptied again
        // after each frame.
        protected byte[] currentData = new byte[0];

        @Override
        public void onBound() {
            // Normally a bind starts the info chain. When isUpdating is still set, the bind
            // resends the start message from sendStartData instead.
            if (!isUpdating) {
                currentState = STATE.loading_info;
                requestFirmwareVersionMessage();
            } else {
                sendStartData();
            }
        }

        @Override
        public void onUnbound() {
            // Only the connection flag changes here; currentState, the update flags and
            // currentMessage are left as they are.
            connectionState = CONNECTION_STATE.disconnected;
        }

        @Override
        public void onError(PowaDeviceConn.Error error) {
            // A failed connect clears the driver state and reports ERROR for initialization. A USB
            // read or send failure disconnects and then reconnects after one second on a new
            // thread. Because disconnect() runs reset(), isUpdating is false by the time onBound
            // fires, so the info chain runs again rather than the update start.
            if (error.equals(PowaDeviceConn.Error.CONNECTION_FAILED)) {
                reset();
                PowaPOSCallbackIntMgr.getInstance().onMCUInitialized(PowaPOSEnums.InitializedResult.ERROR);
            } else if (error.equals(PowaDeviceConn.Error.USB_READING_FAILED) || error.equals(PowaDeviceConn.Error.USB_SENDING_FAILED)) {
                disconnect();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The delay runs off the callback thread, and an interrupted sleep
                            // still goes on to connect().
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        connect();
                    }
                }).start();
            }
        }

        @Override
        public void onReceive(byte[] currentDataLocal) {
            // Any exception thrown while parsing or routing ends the handling of this frame, and
            // the state change at the bottom is skipped.
            try {
                String DataReceived = String.valueOf(Hex.encodeHex(currentDataLocal));
                PowaLog.getInstance().log(TAG, "Data received: (" + DataReceived + ") ");
                currentData = currentDataLocal;

                // Check messages received
                PowaMsgHeader header = new PowaMsgHeader(currentData);
                // A frame is dropped, with no state change, if its declared length is below the
                // header size or if it is shorter than a header.
                if (header.getLength() < PowaMsgHeader.HEADER_LENGTH) return;
                if (currentData.length < PowaMsgHeader.HEADER_LENGTH) return;
                // Bytes past the declared length are cut off. For example, 14 received bytes with
                // a declared length of 10 keep the first 10. This trimmed copy goes to
                // currentMessage, while the device handlers below get the untrimmed
                // currentDataLocal.
                if (currentData.length > header.getLength()) {
                    currentData = Arrays.copyOf(currentData, header.getLength());
                }
                if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.PRINTER)) {

                    // Printer acknowledgements go to the printer's reply handler, and printer data
                    // frames pass only their payload to its event handler.
                    if (header.getMessageType().equals(PowaMsgHeader.MessageType.ACKNOWLEDGEMENT)) {
                        printer.onReceive(currentDataLocal);
                    } else if (header.getMessageType().equals(PowaMsgHeader.MessageType.DATA)) {
                        byte[] data = PowaMsg.getOnlyData(currentDataLocal);
                        printer.onEvent(data);
                    }

                } else if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.CASH_DRAWER)) {
                    cashDrawer.onReceive(currentDataLocal);
                } else if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.USB_INTERNAL) ||
                        header.getDeviceType().equals(PowaMsgHeader.DeviceType.USB_EXTERNAL_1) ||
                        header.getDeviceType().equals(PowaMsgHeader.DeviceType.USB_EXTERNAL_2)) {
                    // A frame exactly one header long carries no payload and is ignored. Otherwise
                    // the device type's value is mapped to a port and the payload is passed on.
                    if (currentDataLocal.length != PowaMsgHeader.HEADER_LENGTH) {
                        PowaPOSEnums.PowaUSBCOMPort port = PowaPOSEnums.PowaUSBCOMPort.valueOf(header.getDeviceType().getValue());
                        byte[] data = PowaMsg.getOnlyData(currentDataLocal);
                        PowaPOSCallbackIntMgr.getInstance().onUSBReceivedData(port, data);
                    }
                } else if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.ROTATION_SENSOR)) {
                    byte[] data = PowaMsg.getOnlyData(currentDataLocal);
                    // The first payload byte is mapped to the sensor status. The frame also
                    // completes the separately held rotation request, if one was sent.
                    if (data.length > 0) {
                        PowaPOSEnums.RotationSensorStatus status = PowaPOSEnums.RotationSensorStatus.valueOf(data[0]);
                        PowaPOSCallbackIntMgr.getInstance().onRotationSensorStatus(status);
                        if (requestRotationSensorStatusMsg != null) {
                            requestRotationSensorStatusMsg.onReceive(currentData);
                        }
                    }
                } else if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.MCU)) {
                    // On MCU frames, a first payload byte of 0x08 is reported as a device attached
                    // and 0x09 as a device detached, with the port read from byte 6 of the raw
                    // frame. Any other MCU frame is treated as a reply to currentMessage.
                    byte[] data = PowaMsg.getOnlyData(currentDataLocal);
                    boolean eventParsed = false;
                    if (data.length > 0) {
                        if (data[0] == 0x08) {
                            PowaPOSEnums.PowaUSBCOMPort port = PowaPOSEnums.PowaUSBCOMPort.valueOf(currentDataLocal[6]);
                            PowaPOSCallbackIntMgr.getInstance().onUSBDeviceAttached(port);
                            eventParsed = true;
                        } else if (data[0] == 0x09) {
                            PowaPOSEnums.PowaUSBCOMPort port = PowaPOSEnums.PowaUSBCOMPort.valueOf(currentDataLocal[6]);
                            PowaPOSCallbackIntMgr.getInstance().onUSBDeviceDetached(port);
                            eventParsed = true;
                        }
                    }
                    if ((!eventParsed) && (currentMessage != null)) {
                        currentMessage.onReceive(currentData);
                    }
                } else {
                    // Frames of any other device type are handed to the pending request.
                    if (currentMessage != null) {
                        currentMessage.onReceive(currentData);
                    }
                }

                String dataProcessed = String.valueOf(Hex.encodeHex(currentData));
                PowaLog.getInstance().log(TAG, "Data processed: (" + dataProcessed + ") ");
                // Every received frame returns the state to idle, which ends sending. Restarting
                // and the update phases are kept so verifyAll keeps refusing calls until reset()
                // or the end of the update clears them.
                if (!currentState.equals(STATE.restarting)
                        && !currentState.equals(STATE.updating_start)
                        && !currentState.equals(STATE.updating_send)
                        && !currentState.equals(STATE.updating_end))
                    currentState = STATE.idle;

                // Emptied so the next frame does not see leftover bytes.
                currentData = new byte[0];
            } catch (Exception e) {
            }
        }
    };
    /**
     * Driver phase. verifyAll reads it, and the update steps, reset() and the end of each received
     * frame change it.
     */
    STATE currentState;
    CONNECTION_STATE connectionState;
    PowaDeviceConn connection;
    /**
     * The printer and the cash drawer share this connection and messageReceiver, so their replies
     * pass through the same sequencing below.
     */
    TSeriesPrinter printer;
    TSeriesCashDrawer cashDrawer;
    /**
     * Attached to every request that goes through setupMessage. Only its error path does any work.
     */
    PowaMsg.Event event = new PowaMsg.Event() {
        @Override
        public void onEvent(PowaMsgHeader header, byte[] data) {
        }

        // On any request error the printer is reset. During the info chain, the chain restarts
        // from the firmware version request; in any other phase the link is dropped and
        // reconnected after 500 ms.
        @Override
        public void onError(String error) {
            if (printer != null) {
                printer.reset();
            }

            if (currentState.equals(STATE.loading_info)) {
                requestFirmwareVersionMessage();
            } else {
                disconnect();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        connect();
                    }
                }).start();
            }
        }
    };
    PowaReqMsg.Receiver messageReceiver = new PowaReqMsg.Receiver() {
        // Advances the request sequences: firmware, then hardware, then serial number, then
        // bound(); and for updates, start, then data, then end. Each branch returns except the
        // update end, which falls through to the final clearing of currentMessage.
        @Override
        public void onReceive(PowaReqMsg message, byte[] currentData, Object data) {
            if (message instanceof TSeriesRequestFirmwareVersionMsg) {
                // The reply object's string form is stored as the version.
                firmwareVersion = data.toString();
                currentMessage = null;
                requestHardwareVersionMessage();
                return;
            } else if (message instanceof TSeriesRequestHardwareVersionMsg) {
                hardwareVersion = data.toString();
                currentMessage = null;
                requestSerialNumberMessage();
                return;
            } else if (message instanceof TSeriesRequestSerialNumberMsg) {
                serialNumber = data.toString();
                // Setting idle before bound() lets the rotation request inside bound() pass
                // verifyAll, and bound() marks the link connected first.
                currentState = STATE.idle;
                currentMessage = null;
                bound();
                return;
            } else if (message instanceof TSeriesRequestUpdateStartMsg) {
                // Only a first reply byte of 0xF2 moves on to the data phase. Any other byte
                // leaves the driver in updating_start with this message still pending.
                byte ack = currentData[0];
                if (currentData[0] == (byte) 0xF2) {
                    PowaMsgHeader.resetAllSequences();
                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareUpdateStarted();
                    sendUpdateData();
                }
                return;
            } else if (message instanceof TSeriesRequestUpdateBootCodeStartMsg) {
                // A reply byte of 0x5A ends the bootloader update, clears both update flags and
                // reports INVALID_IMAGE. A reply byte of 0xF8 moves on to sending data, just as
                // the firmware start does.
                if (currentData[0] == 0x5A) {
                    currentMessage = null;
                    PowaMsgHeader.resetAllSequences();
                    isUpdating = false;
                    isUpdatingBoot = false;
                    currentState = STATE.idle;
                    PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError.INVALID_IMAGE);
                }
                if (currentData[0] == (byte) 0xF8) {
                    PowaMsgHeader.resetAllSequences();
                    PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateStarted();
                    sendUpdateData();
                }
                return;
            } else if (message instanceof TSeriesRequestUpdateDataMsg) {
                // An answer to the data message moves straight to the end message.
                sendUpdateEnd();
                return;
            } else if (message instanceof TSeriesRequestUpdateEndMsg) {
                // Ends either update: sequences reset, the printer reset, and the finished
                // callback chosen by isUpdatingBoot. isUpdatingBoot itself is not cleared here;
                // reset() or the next update call clears it.
                currentMessage = null;
                PowaMsgHeader.resetAllSequences();
                isUpdating = false;
                currentState = STATE.idle;
                if (printer != null) {
                    printer.reset();
                }
                if (!isUpdatingBoot) {
                    PowaPOSCallbackIntMgr.getInstance().onMCUFirmwareUpdateFinished();
                } else {
                    PowaPOSCallbackIntMgr.getInstance().onMCUBootloaderUpdateFinished();
                }
            }

            // For the reset request the state becomes restarting, so verifyAll refuses calls; all
            // other replies that reach this point drop the pending message.
            if (message instanceof TSeriesRequestResetMsg) {
                currentState = STATE.restarting;
            } else {
                // Garbage collector
                currentMessage = null;
            }
        }
    };
    /**
     * The image passed to the update calls, which the bootloader start message and the data
     * message read.
     */
    byte[] updateData;
    boolean isUpdating;
    boolean isUpdatingBoot;
    /**
     * These keep the most recent write message for each of the three named ports; writes to any
     * other location are sent but not kept.
     */
    TSeriesUSBCOMWriteDataMsg messageUSB1;
    TSeriesUSBCOMWriteDataMsg messageUSB2;
    TSeriesUSBCOMWriteDataMsg messageInternal;
    /**
     * Kept apart from currentMessage, so a rotation query does not replace the pending request and
     * onReceive can still pass sensor frames to it.
     */
    TSeriesRequestRotationSensorStatusMsg requestRotationSensorStatusMsg;

    /* Constructor */
    public PowaTSeries(Context activity) {

        // Builds the USB socket around receiver, then the printer and cash drawer on that same
        // socket. Any exception during setup is shown as a short toast with its message.
        this.activity = activity;
        try {
            /* USB Connection */
            connection = new PowaUsbSocket(activity, receiver);

            /* Vars */
            isUpdating = false;
            isUpdatingBoot = false;
            currentState = STATE.idle;
            connectionState = CONNECTION_STATE.disconnected;

            /* Initialize Printer */
            printer = new TSeriesPrinter(connection, messageReceiver);
            /* Cash Drawer */
            cashDrawer = new TSeriesCashDrawer(connection, messageReceiver);
        } catch (Exception ex) {
            Toast.makeText(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public List<PowaDeviceInfo> getInformation() {
        // Returns a new one-entry list holding the MCU details, which keep their defaults until
        // the info chain fills them.
        List<PowaDeviceInfo> list = new LinkedList<PowaDeviceInfo>();
        list.add(new PowaDeviceInfo(PowaPOSEnums.DeviceInfoType.MCU, serialNumber, hardwareVersion, firmwareVersion));
        return list;
    }

    @Override
    public boolean isConnected() {
        // A link that is still connecting counts as not connected.
        return connectionState == CONNECTION_STATE.connected;
    }

    @Override
    public void connect() {
        // Only acts from disconnected, so repeated calls while connecting are ignored. The outcome
        // arrives later through onBound or onError.
        if (connectionState.equals(CONNECTION_STATE.disconnected)) {
            connectionState = CONNECTION_STATE.connecting;
            connection.bind();
        }
    }

    @Override
    public void disconnect() {
        // reset() also sets disconnected and ends any update; the null check covers the case where
        // the socket was never created.
        connectionState = CONNECTION_STATE.disconnected;
        reset();
        if (connection != null) {
            connection.unbind();
        }
    }

    @Override
    public void resetAIO() {
        // Once the MCU answers this request, messageReceiver sets restarting, and public calls are
        // refused until reset() or a new info chain returns the state to idle.
        if (!verifyAll()) return;
        try {
            startSending();
            currentMessage = new TSeriesRequestResetMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void requestSystemConfiguration() {
        if (!verifyAll()) return;
        try {
            startSending();
            currentMessage = new TSeriesRequestSystemConfigurationMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void writeUSBData(PowaPOSEnums.PowaUSBCOMPort location, byte[] data) {
        // Unlike the other public calls, this one does not run verifyAll, and the message is built
        // without messageReceiver and without setupMessage, so no error handler is attached.
        try {
            startSending();
            TSeriesUSBCOMWriteDataMsg message = new TSeriesUSBCOMWriteDataMsg(connection, location, data);

            if (location.equals(PowaPOSEnums.PowaUSBCOMPort.USBCOM_1)) {
                messageUSB1 = message;
            } else if (location.equals(PowaPOSEnums.PowaUSBCOMPort.USBCOM_2)) {
                messageUSB2 = message;
            } else if (location.equals(PowaPOSEnums.PowaUSBCOMPort.USB_INTERNAL)) {
                messageInternal = message;
            }

            message.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void printText(String data) {
        // The printer builds and sends the print messages. A thrown exception resets the whole
        // driver, not just the printer.
        if (!verifyAll()) return;
        try {
            printer.printText(data);
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void printImage(Bitmap imageBitmap) {
        if (!verifyAll()) return;
        try {
            printer.printImage(imageBitmap);
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void openCashDrawer() {
        if (!verifyAll()) return;
        try {
            cashDrawer.openCashDrawer();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void requestCashDrawerStatus() {
        if (!verifyAll()) return;
        try {
            cashDrawer.requestCashDrawerStatus();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void requestRotationSensorStatus() {
        if (!verifyAll()) return;
        try {
            startSending();
            requestRotationSensorStatusMsg = new TSeriesRequestRotationSensorStatusMsg(connection, messageReceiver);
            setupMessage(requestRotationSensorStatusMsg);
            requestRotationSensorStatusMsg.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public boolean isFirmwareDownloadNeeded() {
        for (PowaDeviceInfo info : getInformation()) {
            if (info.deviceType.equals(PowaPOSEnums.DeviceInfoType.MCU)) {
                return (info.firmwareVersion != null) && (info.firmwareVersion.startsWith("8"));
            }
        }

        return false;
    }

    /**
     * A linear search over getInformation(). Because that list holds only the MCU entry, any other
     * type returns null.
     */
    private PowaDeviceInfo getInformationByType(PowaPOSEnums.DeviceInfoType type) {
        for (PowaDeviceInfo info : getInformation()) {
            if (info.deviceType.equals(type)) {
                return info;
            }
        }

        return null;
    }

    @Override
    public void updateFirmware(byte[] updateData) {
        // The version check sits outside the try block, so its PowaException reaches the caller
        // with no state changed. After it passes, the update flags are set before the start
        // message is sent.
        if (!verifyAll()) return;
        if (Integer.parseInt(firmwareVersion.replace(".", "")) < GOOD_FIRMWARE) {
            throw new PowaException(TAG, "The current version must be greater than " + String.valueOf(GOOD_FIRMWARE).replaceAll("(.{1})", "$1."));
        }
        try {
            isUpdating = true;
            this.updateData = updateData;
            isUpdatingBoot = false;
            sendStartData();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public void updateBootloader(byte[] updateData) {
        // The same checks as the firmware update, but the boot start message is built with the
        // image itself.
        if (!verifyAll()) return;
        if (Integer.parseInt(firmwareVersion.replace(".", "")) < GOOD_FIRMWARE) {
            throw new PowaException(TAG, "The current version must be greater than " + String.valueOf(GOOD_FIRMWARE).replaceAll("(.{1})", "$1."));
        }
        try {
            isUpdating = true;
            isUpdatingBoot = true;
            this.updateData = updateData;
            sendBootCodeStartData();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    @Override
    public float getUpdatePercent() {
        // Gives 0 unless the data message is the pending request, in which case it reports that
        // message's own progress.
        float value = 0;
        if (currentMessage == null) {
            return value;
        }
        if (currentMessage instanceof TSeriesRequestUpdateDataMsg) {
            value = ((TSeriesRequestUpdateDataMsg) currentMessage).getUpdatePercent();
        }
        return value;
    }

    /* Methods */
    protected void resetSequence() {
        // The sequence counters are reset after the message is built and before it is sent. The
        // message is not stored as currentMessage.
        try {
            TSeriesResetSequenceMsg message = new TSeriesResetSequenceMsg(connection);
            setupMessage(message);
            PowaMsgHeader.resetAllSequences();
            message.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Each step of the info chain replaces currentMessage, and the next step is sent only from
     * messageReceiver when this one is answered.
     */
    protected void requestFirmwareVersionMessage() {
        try {
            currentMessage = new TSeriesRequestFirmwareVersionMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    protected void requestHardwareVersionMessage() {
        try {
            currentMessage = new TSeriesRequestHardwareVersionMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    protected void requestSerialNumberMessage() {
        try {
            currentMessage = new TSeriesRequestSerialNumberMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Returns to idle and disconnected and clears both update flags. The pending message is reset
     * but is still referenced.
     */
    protected void reset() {
        endSending();
        connectionState = CONNECTION_STATE.disconnected;
        isUpdating = false;
        isUpdatingBoot = false;
        if (currentMessage != null) {
            currentMessage.reset();
        }
    }

    /**
     * The link must be marked connected before requestRotationSensorStatus, because verifyAll
     * refuses calls on any other connection state. The printer is then reset, status reporting is
     * enabled and a single space is printed.
     */
    protected void bound() {
        resetSequence();
        connectionState = CONNECTION_STATE.connected;
        PowaPOSCallbackIntMgr.getInstance().onMCUInitialized(PowaPOSEnums.InitializedResult.SUCCESSFUL);
        requestRotationSensorStatus();
        if (printer != null) {
            printer.reset();
            printer.enableStatus();
            printer.printText(" ");
        }
    }

    /**
     * updating_start makes verifyAll refuse public calls until the update ends or reset() runs.
     */
    protected void sendStartData() {
        try {
            currentState = STATE.updating_start;
            currentMessage = new TSeriesRequestUpdateStartMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Sends the bootloader start message, and its reply is checked in messageReceiver before any
     * data is sent.
     */
    protected void sendBootCodeStartData() {
        try {
            currentState = STATE.updating_start;
            currentMessage = new TSeriesRequestUpdateBootCodeStartMsg(connection, updateData, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * The data message receives the whole image plus the bootloader flag, and getUpdatePercent
     * reads its progress.
     */
    protected void sendUpdateData() {
        try {
            currentState = STATE.updating_send;
            currentMessage = new TSeriesRequestUpdateDataMsg(connection, messageReceiver, updateData);
            ((TSeriesRequestUpdateDataMsg) currentMessage).isUpdatingBoot = isUpdatingBoot;
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * updating_end keeps public calls blocked until the reply to the end message returns the state
     * to idle.
     */
    protected void sendUpdateEnd() {
        try {
            currentState = STATE.updating_end;
            currentMessage = new TSeriesRequestUpdateEndMsg(connection, messageReceiver);
            setupMessage(currentMessage);
            currentMessage.send();
        } catch (Exception ex) {
            reset();
            PowaLog.getInstance().log(TAG, ex.getMessage());
        }
    }

    /**
     * Reads a whole frame: for the MCU it needs at least 7 bytes, with the event code at byte 5
     * (0x08 attached, 0x09 detached) and the port at byte 6. Printer frames get an acknowledgement
     * sent back, and rotation frames map byte 0 to a status.
     */
    private void processEvent(PowaMsgHeader header, byte[] data) {
        if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.MCU)) {
            if (data.length < 7) return;
            if (data[5] == 0x08) {
                PowaPOSEnums.PowaUSBCOMPort port = PowaPOSEnums.PowaUSBCOMPort.valueOf(data[6]);
                PowaPOSCallbackIntMgr.getInstance().onUSBDeviceAttached(port);
            } else if (data[5] == 0x09) {
                PowaPOSEnums.PowaUSBCOMPort port = PowaPOSEnums.PowaUSBCOMPort.valueOf(data[6]);
                PowaPOSCallbackIntMgr.getInstance().onUSBDeviceDetached(port);
            }
        }
        if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.PRINTER)) {
            String DataReceived = String.valueOf(Hex.encodeHex(data));
            new PowaAckMsg(connection, PowaMsgHeader.DeviceType.PRINTER).send();
        }
        if (header.getDeviceType().equals(PowaMsgHeader.DeviceType.ROTATION_SENSOR)) {
            PowaPOSCallbackIntMgr.getInstance().onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus.valueOf(data[0]));
        }
    }

    /**
     * Marks a request as in flight; the next received frame sets the state back to idle.
     */
    private void startSending() {
        currentState = STATE.sending;
    }

    private void endSending() {
        currentState = STATE.idle;
    }

    /**
     * Attaches the shared error handler so that a failed request triggers a retry or a reconnect.
     */
    private void setupMessage(PowaMsg message) {
        message.setEventReceiver(event);
    }

    /**
     * Passes only when connected and not restarting or in an update phase; idle, sending and
     * loading_info all pass, so a new request may replace a pending one.
     */
    private boolean verifyAll() {
        if (!connectionState.equals(CONNECTION_STATE.connected)) return false;
        if (currentState.equals(STATE.restarting)) return false;
        if (currentState.equals(STATE.updating_start)) return false;
        if (currentState.equals(STATE.updating_send)) return false;
        if (currentState.equals(STATE.updating_end)) return false;
        return true;
    }

    /* Enums */
    public enum CONNECTION_STATE {
        /**
         * connecting covers the span from connect() until bound() or a failure.
         */
        disconnected, connecting, connected
    }

    /* Nested Classes */
    enum STATE {
        /**
         * Only restarting and the three updating phases block public calls, and they persist past
         * received frames.
         */
        idle, loading_info, sending, updating_start, updating_send, updating_end, restarting
    }
}

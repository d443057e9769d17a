/*
 * Runs a Bluetooth card reader with a built-in receipt printer through BBDeviceController. It
 * registers itself as the controller's listener and turns device callbacks into Handler messages
 * and updates on the shared Transaction. A sale goes startTransaction or onBTConnected, then
 * getDeviceInfo, then onReturnDeviceInfo, then setUpTransaction, which starts EMV. Card data comes
 * back through onReturnCheckCardResult for swipes or onRequestOnlineProcess for chips, and the
 * host reply goes back through sendResponse before onReturnTransactionResult reports the outcome.
 * Printing goes printReceipt, then startPrinting, then onRequestPrintData, which builds the
 * receipt bytes from JSON. Flag fields carry state between callbacks, so the order in which the
 * device calls back matters.
 */
package com.veltaZo.ePNMobile.base.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.printers.Printer;
import com.veltaZo.ePNMobile.base.printers.PrinterBase;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.base.util.ProcessType;
import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.SerialMessage;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the listener for every controller callback, as the CardReader used for
 * payments and as the Printer used for receipts. Results reach callers through mHandler messages
 * and through the shared Transaction.
 */
public class BBPOS extends BaseDevice implements BBDeviceController.BBDeviceControllerListener, CardReader, Printer {
    private final String TAG = "BBPOS";
    /**
     * Shared Transaction taken from Transaction.getTransaction(). Callbacks write card data, names
     * and reversal preparation into it, and sendResponse and onReturnTransactionResult read its
     * approval and response fields. The no-argument constructor does not set it.
     */
    private Transaction myXact;
    /**
     * Set true on Bluetooth connect and in startTransaction, and cleared on disconnect. The
     * isConnected() method does not read it; it asks the controller's connection mode instead.
     */
    private boolean isConnected;
    /**
     * Copied as-is from the "firmwareVersion" entry of the device info reply.
     */
    private String firmwareVersion;
    /**
     * Hex form of the device's terminal setting version from onReturnDeviceInfo.
     * updateHardwareInfo writes it into the chip data sent online.
     */
    private String terminalSettingVersion;
    /**
     * Set by onReturnReversalData. A declined result with a "Y" response character is turned into
     * a reversal only while this is true.
     */
    private boolean needsReversal;
    private Handler printHandler;
    /**
     * While true, onReturnDeviceInfo still records the versions but does not call
     * setUpTransaction, so querying device info starts no sale.
     */
    private boolean isUpdating;
    /**
     * Set from the device info reply. It decides whether setUpTransaction allows tapping as well
     * as swipe and insert.
     */
    private boolean isNFCDevice;
    /**
     * Raised by printReceipt and cleared by onReturnPrintResult. onBTConnected uses it to decide
     * between starting a print job and querying device info for a sale.
     */
    private boolean isPrinting;
    /**
     * Argument saved by printReceipt. startPrinting uses it to choose between a computed copy
     * count and a single copy.
     */
    private boolean printOptions;
    /**
     * Raised when the device asks for online processing. An APPROVED result then goes out as an
     * online approval rather than an offline one.
     */
    private boolean isOnlineXact;
    /**
     * Counts "insert, swipe or try another card" prompts in onRequestDisplayText, and
     * onBTDisconnected resets it to zero.
     */
    private int fallbackCount;
    /**
     * Names passed to startBTScan as the scan filter. They are read from Globals.appContext when
     * the object is built, so that context must exist before any instance is made.
     */
    private final String[] DEVICE_NAMES = new String[]{
            Globals.appContext.getString(R.string.chipper_serial_num),
            Globals.appContext.getString(R.string.wisepad_serial_num)
    };

    /**
     * Timeout argument handed to startBTScan in startBluetoothDiscovery. When it expires,
     * onBTScanTimeout reports the end of discovery.
     */
    private final int btScanTimeout = 10;
    private final int lineWidth = 370;
    /**
     * Controller for the reader. Every device command goes through it, and every method that calls
     * it needs it to be non-null.
     */
    private BBDeviceController bbDeviceController;

    /**
     * Raw printer command sequences. createReceiptData and its helpers copy them byte for byte
     * into the print stream, and they are not changed anywhere.
     */
    private static byte[] INIT = {0x1B, 0x40};
    private static byte[] POWER_ON = {0x1B, 0x3D, 0x01};
    private static byte[] POWER_OFF = {0x1B, 0x3D, 0x02};
    private static byte[] NEW_LINE = {0x0A};
    private static byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    private static byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    private static byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};
    private static byte[] EMPHASIZE_ON = {0x1B, 0x45, 0x01};
    private static byte[] EMPHASIZE_OFF = {0x1B, 0x45, 0x00};
    private static byte[] FONT_5X8 = {0x1B, 0x4D, 0x00};
    private static byte[] FONT_5X12 = {0x1B, 0x4D, 0x01};
    private static byte[] FONT_8X12 = {0x1B, 0x4D, 0x02};
    private static byte[] FONT_10X18 = {0x1B, 0x4D, 0x03};
    private static byte[] FONT_SIZE_0 = {0x1D, 0x21, 0x00};
    private static byte[] FONT_SIZE_1 = {0x1D, 0x21, 0x11};
    private static byte[] CHAR_SPACING_0 = {0x1B, 0x20, 0x00};
    private static byte[] CHAR_SPACING_1 = {0x1B, 0x20, 0x01};
    private static byte[] TAB = {0x09};

    /**
     * No context is passed in, so the controller is built with mContext as inherited from
     * BaseDevice. myXact and mHandler stay unset until set elsewhere.
     */
    public BBPOS() {
        if (getBbDeviceController() == null) {
            setUpBBDeviceController();
        }
    }

    /**
     * Controller creation is posted to the main looper, so bbDeviceController is still null when
     * this constructor returns. It becomes usable only after the posted Runnable runs.
     */
    public BBPOS(final Context context) {
        mContext = context;
        myXact = Transaction.getTransaction();

        if (getBbDeviceController() == null) {
            setUpBBDeviceController(context, this);
        }
    }

    /**
     * Unlike the Context-only constructor, this one creates the controller right away on the
     * calling thread. It also turns on the library's debug logging for every controller.
     */
    public BBPOS(final Context context, final Handler handler) {
        mContext = context;
        mHandler = handler;
        myXact = Transaction.getTransaction();

        if (getBbDeviceController() == null) {
            bbDeviceController = BBDeviceController.getInstance(context, this);
        }

        BBDeviceController.setDebugLogEnabled(true);
    }

    /**
     * Posting forces getInstance to run on the main thread, whichever thread calls this method.
     * The field is assigned later from that thread.
     */
    private void setUpBBDeviceController(final Context context, final BBDeviceController.BBDeviceControllerListener listener) {
        Handler mainHandler = new Handler(context.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                bbDeviceController = BBDeviceController.getInstance(context, listener);
            }
        });
    }

    /**
     * Synchronous setup using the current mContext, which must already be set before calling.
     */
    public void setUpBBDeviceController() {
        bbDeviceController = BBDeviceController.getInstance(mContext, this);
    }

    public BBDeviceController getBbDeviceController() {
        return bbDeviceController;
    }

    public void setIsUpdating(boolean value) {
        isUpdating = value;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getTerminalSettingVersion() {
        return terminalSettingVersion;
    }

    public void setPrintHandler(Handler printHandler) {
        this.printHandler = printHandler;
    }

    public Handler getPrintHandler() {
        return printHandler;
    }

    /**
     * Builds the parameter table for startEmv. Terminal time is twelve digits, two each for year,
     * month, day, hour, minute and second. Check-card mode is SWIPE when EMV is not allowed,
     * SWIPE_OR_INSERT_OR_TAP when EMV is allowed and the reader reported NFC, and SWIPE_OR_INSERT
     * otherwise. isNFCDevice must therefore be set by onReturnDeviceInfo before this runs.
     */
    private void setUpTransaction() {
        Hashtable<String, Object> transactionData = new Hashtable<String, Object>();
        SimpleDateFormat dateForm = new SimpleDateFormat("yyMMddHHmmss");
        String currentDate = dateForm.format(Calendar.getInstance().getTime());
        transactionData.put(mContext.getString(R.string.bbpos_terminal_time), currentDate);
        if (Globals.isEMVAllowed()) {
            if (isNFCDevice) {
                transactionData.put(mContext.getString(R.string.bbpos_check_card_mode), BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
            } else {
                transactionData.put(mContext.getString(R.string.bbpos_check_card_mode), BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
            }
        } else {
            transactionData.put(mContext.getString(R.string.bbpos_check_card_mode), BBDeviceController.CheckCardMode.SWIPE);
        }
        transactionData.put(mContext.getString(R.string.bbpos_transaction_type), BBDeviceController.TransactionType.GOODS);
        // The amount comes from the shared Transaction at the moment the transaction starts, so
        // later changes to it do not reach the device.
        transactionData.put(mContext.getString(R.string.bbpos_amount), MoneyUtils.bDtoString(Transaction.getTransaction().getAmount()));
        transactionData.put(mContext.getString(R.string.bbpos_currency_code), mContext.getString(R.string.bbpos_us_currency_code));
        // These two keys are written as literals, while the other keys come from string resources.
        transactionData.put("emvOption", BBDeviceController.EmvOption.START_WITH_FORCE_ONLINE);
        transactionData.put("disableQuickChip", "NO");
        transactionData.put(mContext.getString(R.string.online_process_timeout), mContext.getString(R.string.online_timeout_seconds));
        // Starts the device-side flow. Results arrive later through onReturnCheckCardResult,
        // onRequestOnlineProcess and onReturnTransactionResult.
        bbDeviceController.startEmv(transactionData);
    }

    /**
     * Handles a magnetic stripe read. It marks the Transaction as a credit payment processed as
     * MSR, packs the encrypted tracks into a fresh SerialCardData, then copies expiry, name and
     * masked PAN out of the reader's result table.
     */
    private void updateForMSR(Hashtable<String, String> resultTable) {

        Logger.getLogger().logString("BBPOS updateForMSR");
        myXact.setPayType(PaymentType.CREDIT);
        myXact.ProcessAs.setCurrent(ProcessType.MSR);

        SerialCardData msrData = new SerialCardData();
        msrData = setMSRFormat(msrData, resultTable);
        // The EMV data field on a swipe holds the Base64 form of the whole result table's toString
        // text, not TLV bytes.
        msrData.setEMVData(new SerialMessage(resultTable.toString()).toBase64());
        msrData.setCardGood(true);
        msrData.setisSwiped();
        // The card data must be stored on the Transaction before updateCCLastFour runs, because
        // that method reads it back through myXact.getCardData().
        myXact.setCardData(msrData);
        updateExpirationDate(resultTable.get(mContext.getString(R.string.bbpos_expiry_date)), msrData);
        updateCardholderName(resultTable.get(mContext.getString(R.string.bbpos_cardholder_name)));
        updateCCLastFour(resultTable.get(mContext.getString(R.string.bbpos_masked_pan)));

    }

    /**
     * Handles chip data for online authorization. Encrypted C0 and C2 values go into the encrypted
     * field. The remaining tags, with custom ones stripped, are TLV-encoded and stored as Base64.
     * Expiry and name come from tags 5F24 and 5F20, then PROCESS_BBPOS_EMV_XACT tells the handler
     * to send the authorization.
     */
    private void updateForEMV(Hashtable<String, String> rawEMVData) {

        Logger.getLogger().logString("BBPOS updateForEMV");
        for (String key : rawEMVData.keySet()) {
            Logger.getLogger().logString("EMV tag: " + key);
        }

        // The returned table is the same one passed in, edited in place, so rawEMVData itself
        // loses the serial and gains the renamed keys.
        Hashtable<String, String> onlineData = updateHardwareInfo(rawEMVData);

        Log.i("EMV Data", onlineData.keySet().toString());
        myXact.setPayType(PaymentType.CREDIT);
        myXact.ProcessAs.setCurrent(ProcessType.EMV);

        SerialCardData emvData = new SerialCardData();
        emvData.setEMVCard(true);

        // Encrypted payload format is the C0 value, a "|" separator, then the C2 value.
        SerialMessage enc = new SerialMessage(onlineData.get(mContext.getString(R.string.bbpos_c0)));
        enc.appendString("|");
        enc.appendString(onlineData.get(mContext.getString(R.string.bbpos_c2)));
        emvData.SetEncrypted("BBPOS", enc);

        // removeCustomTags returns a hex TLV string; it is turned into bytes and then Base64
        // without line breaks.
        String clearStr = removeCustomTags(onlineData);
        byte[] b = ePNStringUtils.hexStringToByteArray(clearStr);
        emvData.setEMVData(Base64.encodeToString(b, Base64.NO_WRAP));
        emvData.setCardGood(true);
        emvData.setisSwiped();
        myXact.setCardData(emvData);

        updateExpirationDate(onlineData.get("5F24"), emvData);
        updateCardholderName(onlineData.get("5F20"));
        mHandler.obtainMessage(PROCESS_BBPOS_EMV_XACT).sendToTarget();
    }

    /**
     * Renames the device serial to the key the host expects and removes vendor tags, both upper-
     * and lower-case spellings of one of them. When known, it adds the terminal setting version as
     * the hardware version. It changes and returns the table it was given.
     */
    private Hashtable<String, String> updateHardwareInfo(Hashtable<String, String> input) {
        String sn = input.get(mContext.getString(R.string.bbpos_serial_num));
        input.remove(mContext.getString(R.string.bbpos_serial_num));
        input.remove("df826e");
        input.put(mContext.getString(R.string.tsys_device_serial_num), sn);
        input.remove("DF834F");
        input.remove("df834f");
        if (terminalSettingVersion != null)
            input.put(mContext.getString(R.string.tsys_hardware_version), terminalSettingVersion);
        return input;
    }

    /**
     * Builds the encrypted swipe payload as KSN, "|", track 2, then "|" and track 1 only when
     * track 1 is present. With KSN "K", track 2 "T2" and track 1 "T1" the result is "K|T2|T1";
     * with no track 1 it is "K|T2".
     */
    private SerialCardData setMSRFormat(SerialCardData cardData, Hashtable<String, String> rawMSRData) {
        //get out the MSR data from the raw MSR data
        String plainTrack1 = rawMSRData.get(mContext.getString(R.string.bbpos_enc_track1));
        String plainTrack2 = rawMSRData.get(mContext.getString(R.string.bbpos_enc_track2));
        String ksn = rawMSRData.get(mContext.getString(R.string.bbpos_ksn));

        //create an MSR string for ePN. Consists of KSN | Encrypted Track 2 |
        //Encrypted Track 1 (optional)
        SerialMessage enc = new SerialMessage(ksn);
        if (!StringUtils.isEmpty(plainTrack2)) enc.appendString("|");
        enc.appendString(plainTrack2);
        if (!StringUtils.isEmpty(plainTrack1)) {
            enc.appendString("|");
            enc.appendString(plainTrack1);
        }
        cardData.SetEncrypted("BBPOS", enc);
        return cardData;
    }

    /**
     * Expects "LAST/FIRST": "DOE/JOHN" sets first name "JOHN" and last name "DOE". A null name or
     * one without a slash leaves the Transaction's name unchanged.
     */
    private void updateCardholderName(String name) {
        if (name != null) {
            String[] fullName = name.split("/");
            if (fullName.length > 1) {
                myXact.setFirstName(fullName[1]);
                myXact.setLastName(fullName[0]);
            }
        }
    }

    /**
     * Values shorter than four characters are ignored. For "2512" this calls SetExpire("12",
     * "25"): everything after the first two characters comes first, then the first two.
     */
    private void updateExpirationDate(String expire, SerialCardData cardData) {
        if (expire != null && expire.length() >= 4) {
            cardData.SetExpire(expire.substring(2), expire.substring(0, 2));
        }
    }

    /**
     * Stores the masked PAN and its last four characters, for example "1234" from
     * "411111******1234", so the mask needs at least four characters. It then posts CARD_SWIPE, so
     * the handler sees the card only after the card data is complete.
     */
    private void updateCCLastFour(String starMask) {
        if (starMask != null) {
            myXact.getCardData().setMaskedPan(starMask);
            myXact.getCardData().setsLastFour(starMask.substring(starMask.length() - 4));
            mHandler.obtainMessage(CARD_SWIPE).sendToTarget();
            Log.i("BBPOS", "lastFour: " + myXact.getCardData().getsLastFour());

        }
    }

    /**
     * Connects to the address saved as the paired reader in global settings. It does nothing when
     * the controller or that address is missing. Success is reported later through onBTConnected.
     */
    @Override
    public void connect() {
        String addr = Globals.myMap.getValue(mContext.getString(R.string.global_param_PairedAddr));

        if (bbDeviceController == null || addr == null) {
            return;
        }
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = btAdapter.getRemoteDevice(addr);
        bbDeviceController.connectBT(device);
    }

    /**
     * Disconnects only when the controller reports a Bluetooth link, so calling it while
     * unconnected has no effect.
     */
    @Override
    public void disconnect() {
        if ((bbDeviceController.getConnectionMode() == BBDeviceController.ConnectionMode.BLUETOOTH)) {
            bbDeviceController.disconnectBT();
        }
    }

    /**
     * When already linked, it asks for device info, whose reply starts the EMV transaction.
     * Otherwise it connects, and onBTConnected asks for device info once the link is up.
     */
    @Override
    public void startTransaction() {
        if (isConnected()) {
            isConnected = true;
            bbDeviceController.getDeviceInfo();
        } else {
            connect();
        }
    }

    /**
     * Sends the host's decision back to the card, based only on myXact.isApproved(). The device
     * then ends the flow in onReturnTransactionResult.
     */
    @Override
    public void sendResponse() {
        Logger.getLogger().logString("BBPOS sendResponse");

        if (myXact.isApproved()) {
            bbDeviceController.sendOnlineProcessResult(mContext.getString(R.string.bbpos_approval));
        } else {
            bbDeviceController.sendOnlineProcessResult(mContext.getString(R.string.bbpos_decline));
        }
    }

    @Override
    public void setCardReaderHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void destroyReader() {
        //Not Used
    }

    @Override
    public void setCardReaderContext(Context context) {
        mContext = context;
    }

    /**
     * Connected means only that the controller's connection mode is Bluetooth; the isConnected
     * field is not consulted.
     */
    @Override
    public boolean isConnected() {
        return (bbDeviceController.getConnectionMode() == BBDeviceController.ConnectionMode.BLUETOOTH);
    }

    @Override
    public void startSwipe() {
        //Not Used
    }

    @Override
    public void cancelSwipe() {
        //Not Used
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean isEMVReader() {
        return true;
    }

    @Override
    public boolean isScannerConnected() {
        // Not used.
        return false;
    }

    /**
     * Reports a printer only when the saved swiper setting matches the wisepad plus name, ignoring
     * case. The setting must be present, since the comparison is made on its value.
     */
    @Override
    public boolean isPrinter() {
        // Return true, since the Wisepad Plus has a printer
        if (Globals.getMyMap().getValue(mContext.getString(R.string.swiper_param)).equalsIgnoreCase(mContext.getString(R.string.wisepad_plus))) {
            return true;
        }
        return false;
    }

    /**
     * Scan results come back one message per device through onBTReturnScanResults, and
     * onBTScanTimeout signals the end. BLUETOOTH_STARTED_DISCOVERY is posted right after the scan
     * request, without waiting for the device.
     */
    @Override
    public void startBluetoothDiscovery() {
        Logger.getLogger().logString("BBPOS: startBluetoothDiscovery");
        bbDeviceController.startBTScan(DEVICE_NAMES, btScanTimeout);
        mHandler.obtainMessage(BLUETOOTH_STARTED_DISCOVERY).sendToTarget();
    }

    @Override
    public void stopBluetoothDiscovery() {
        //Not Used
    }

    /**
     * Produces the TLV sent as clear EMV data. Keys are lowercased into a copy, so the remove list
     * must be in lowercase to match. Vendor, encrypted and identity tags are dropped, and the rest
     * is encoded by the library. If two keys differ only by case, the copy keeps just one of them.
     */
    private String removeCustomTags(Hashtable<String, String> inputData) {
        //create Lowercase hashtable. Needed to search for lower case tags in hash table.
        Hashtable<String, String> onlineData = new Hashtable<String, String>();
        for (String key : inputData.keySet()) {
            onlineData.put(key.toLowerCase(), inputData.get(key));
        }

        String[] removeList = new String[]{mContext.getString(R.string.masked_pan),
                mContext.getString(R.string.serial_number),
                mContext.getString(R.string.track2_Eq_Ksn),
                mContext.getString(R.string.enc_track2_Eq),
                "onlinemessageksn",
                mContext.getString(R.string.app_expiration_date),
                mContext.getString(R.string.cardholder_name),
                mContext.getString(R.string.enc_online_message),
                mContext.getString(R.string.c0_tag),
                mContext.getString(R.string.c1_tag),
                mContext.getString(R.string.c2_tag),
                mContext.getString(R.string.c3_tag),
                mContext.getString(R.string.c4_tag),
                mContext.getString(R.string.c5_tag),
                mContext.getString(R.string.c6_tag),
                mContext.getString(R.string.c7_tag),
                mContext.getString(R.string.c8_tag),
                mContext.getString(R.string.cd_tag),
                mContext.getString(R.string.bid_tag),
                "mac"
        };

        for (String tag : removeList) {
            onlineData.remove(tag);
        }

        for (String key : onlineData.keySet()) {
            Logger.getLogger().logString("EMV tag: " + key);
        }

        return BBDeviceController.encodeTlv(onlineData);
    }

    public void getDeviceInfo() {
        if (bbDeviceController != null) {
            bbDeviceController.getDeviceInfo();
        }
    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        Log.i("BBPOS", "onWaitingForCard()");

    }

    /**
     * Maps card-check outcomes to handler messages. A bad swipe gets BAD_SWIPE, a detected tap
     * gets the swipe alert, and an MSR read is processed at once. Inserted and use-chip results
     * are only logged; chip data arrives later through onRequestOnlineProcess.
     */
    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        Logger.getLogger().logString("onReturnCheckCardResult: " + checkCardResult.toString());

        switch (checkCardResult) {
            case BAD_SWIPE:
                mHandler.obtainMessage(BAD_SWIPE).sendToTarget();
                break;

            case TAP_CARD_DETECTED:
                mHandler.obtainMessage(SHOW_SWIPE_ALERT).sendToTarget();
                break;

            case INSERTED_CARD:
                Log.i("BBPOS", "onReturnCheckCardResult: INSERTED_CARD");
                break;

            case USE_ICC_CARD:
                Log.i("BBPOS", "onReturnCheckCardResult: USE_ICC_CARD");
                break;

            case MSR:
                updateForMSR(decodeData);
                break;

            default:
                break;
        }
    }

    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult,
                                            Hashtable<String, Object> nfcDetectCardResponseData) {
        // Not Used
    }


    @Override
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String phoneNum) {
        // Not Used
    }

    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
        // Not Used
    }

    /**
     * Each device found is posted in its own message with the BluetoothDevice as the message
     * object.
     */
    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> deviceList) {
        for (BluetoothDevice bluetoothDevice : deviceList) {
            mHandler.obtainMessage(BLUETOOTH_ON_FIND_READER, bluetoothDevice).sendToTarget();

        }
    }

    /**
     * The end of the timed scan is the only place BLUETOOTH_FINISHED_DISCOVERY is posted.
     */
    @Override
    public void onBTScanTimeout() {
        Log.i("BBPOS", "onBTScanTimeout");
        mHandler.obtainMessage(BLUETOOTH_FINISHED_DISCOVERY).sendToTarget();

    }

    @Override
    public void onBTScanStopped() {
        Log.i("BBPOS", "onBTScanStopped");
    }

    /**
     * If a print job caused the connection, printing starts now. Otherwise device info is
     * requested, which goes on to start a sale unless isUpdating is set.
     */
    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {
        Logger.getLogger().logString("BBPOS onBTConnected");
        isConnected = true;
        if(isPrinting){
            startPrinting();
        } else {
            bbDeviceController.getDeviceInfo();
        }

    }

    /**
     * Disconnecting resets the fallback prompt count, so a new connection starts with two
     * swipe-alert prompts again.
     */
    @Override
    public void onBTDisconnected() {
        isConnected = false;
        fallbackCount = 0;
    }

    @Override
    public void onUsbConnected() {
        // Not Used
    }

    @Override
    public void onUsbDisconnected() {
        //Not Used
    }

    @Override
    public void onSerialConnected() {
        //Not Used
    }

    @Override
    public void onSerialDisconnected() {
        //Not Used
    }

    /**
     * Uninitialized-link errors are dropped. A Bluetooth start failure becomes
     * BLUETOOTH_UNABLE_TO_CONNECT, and every other error becomes CARD_READER_ERROR.
     */
    @Override
    public void onError(BBDeviceController.Error error, String s) {
        Log.i("BBPOS", "onError()");
        Logger.getLogger().logString("BBPOS onError: " + s);
        switch (error) {
            case COMM_LINK_UNINITIALIZED:
                //ignored
                break;
            case FAIL_TO_START_BT:
                mHandler.obtainMessage(BLUETOOTH_UNABLE_TO_CONNECT).sendToTarget();
                break;
            default:
                mHandler.obtainMessage(CARD_READER_ERROR).sendToTarget();
                break;
        }
    }

    @Override
    public void onReturnEmvCardDataResult(boolean b, String s) {
        Logger.getLogger().logString("onReturnCardDataResult");
    }

    @Override
    public void onReturnEmvCardNumber(boolean b, String s) {
        Logger.getLogger().logString("onReturnEMVCardNumber");
    }


    /**
     * Turns device prompts into handler messages. For "insert, swipe or try another card" the
     * first two prompts post SHOW_SWIPE_ALERT and raise fallbackCount to 1 and then 2. The third
     * and later prompts find it at 2 and post SHOW_FALLBACK_ALERT without counting further.
     */
    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        Logger.getLogger().logString("onRequestDisplayText: " + displayText.toString());

        switch (displayText) {
            case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                if (fallbackCount == 2) {
                    mHandler.obtainMessage(SHOW_FALLBACK_ALERT).sendToTarget();
                    break;
                }
                fallbackCount++;
                mHandler.obtainMessage(SHOW_SWIPE_ALERT).sendToTarget();
                break;
            case CALL_YOUR_BANK:
                mHandler.obtainMessage(CALL_SUPPORT).sendToTarget();
                break;
            case USE_MAG_STRIPE:
                mHandler.obtainMessage(SHOW_FALLBACK_ALERT).sendToTarget();
                break;
            case TRANSACTION_TERMINATED:
                mHandler.obtainMessage(XACT_CANCELLED).sendToTarget();
                break;
            case PROCESSING:
                mHandler.obtainMessage(29).sendToTarget();
                break;
            case NOT_ICC_CARD:
                Logger.getLogger().logString("BBPOS Unable to read chip card");
                break;
            default:
                break;

        }
    }

    @Override
    public void onRequestClearDisplay() {
        //Not Used
    }

    /**
     * Records NFC support and both versions, then posts a handler message. Unless an update is in
     * progress, it starts the EMV transaction. The NFC entry must be present in the reply, since
     * its value is compared directly.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        Log.i("BBPOS", deviceInfoData.toString());
        if (deviceInfoData.get(mContext.getString(R.string.bbpos_is_nfc_supported)).equalsIgnoreCase("True")) {
            isNFCDevice = true;
        }
        if (deviceInfoData.get(mContext.getString(R.string.bbpos_terminal_setting_version)) != null)
            terminalSettingVersion = ePNStringUtils.toHexString(deviceInfoData.get(mContext.getString(R.string.bbpos_terminal_setting_version)).getBytes());
        if (deviceInfoData.get("firmwareVersion") != null)
            firmwareVersion = deviceInfoData.get("firmwareVersion");

        mHandler.obtainMessage(603).sendToTarget();
        if (!isUpdating)
            setUpTransaction();

    }

    /**
     * The final confirmation is always accepted without asking the user.
     */
    @Override
    public void onRequestFinalConfirm() {
        bbDeviceController.sendFinalConfirmResult(true);
    }

    /**
     * Online processing is needed, so isOnlineXact is raised before the TLV is decoded and passed
     * to updateForEMV.
     */
    @Override
    public void onRequestOnlineProcess(String s) {
        Logger.getLogger().logString("onRequestOnlineProcess");
        isOnlineXact = true;
        Hashtable<String, String> hash = BBDeviceController.decodeTlv(s);
        updateForEMV(hash);
    }

    /**
     * Maps the device's final outcome to handler messages. Cancelled, terminated and timeout
     * results post nothing.
     */
    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        Logger.getLogger().logString("onReturnTransactionResult");

        switch (transactionResult) {
            case APPROVED:
                if (isOnlineXact) {
                    mHandler.obtainMessage(XACT_APPROVAL).sendToTarget();
                }else{
                    mHandler.obtainMessage(OFFLINE_APPORVAL).sendToTarget();
                }
                break;
            // A host response with a response character means the decline came after an online
            // reply. It becomes a reversal only if reversal data was received and the character is
            // "Y", and otherwise a plain decline. Without a host response, the Transaction is
            // prepared as an offline decline.
            case DECLINED:
                if (myXact.getResponseChar() != null && !StringUtils.isEmpty(myXact.FullResponse)) {
                    if (needsReversal && myXact.getResponseChar().equalsIgnoreCase("Y")) {
                        myXact.prepareForReversal();
                        mHandler.obtainMessage(XACT_REVERSAL).sendToTarget();
                    } else {
                        mHandler.obtainMessage(XACT_DECLINE).sendToTarget();
                    }
                } else {
                    myXact.prepareOfflineDecline();
                    mHandler.obtainMessage(OFFLINE_DECLINE).sendToTarget();
                }
                break;
            case CANCELED:
                break;
            case ICC_CARD_REMOVED:
                mHandler.obtainMessage(CARD_REMOVED).sendToTarget();
                break;
            case TERMINATED:
                break;
            case TIMEOUT:
                break;
            case CANCELED_OR_TIMEOUT:
                break;
            // A device error after the host approved still needs the approval undone, so the
            // Transaction is prepared for reversal. Errors before approval post nothing.
            case DEVICE_ERROR:
                if(myXact.isApproved()){
                    Logger.getLogger().logString("BBPOS Device Error After approval.");
                    myXact.prepareForReversal();
                    mHandler.obtainMessage(XACT_REVERSAL).sendToTarget();
                }
                break;
            default:
                mHandler.obtainMessage(CARD_READER_ERROR).sendToTarget();
                break;
        }
    }

    /**
     * The reversal data string is not kept; only the flag is set for the DECLINED branch to check.
     */
    @Override
    public void onReturnReversalData(String s) {
        Logger.getLogger().logString("onReturnReversalData");
        needsReversal = true;
    }

    /**
     * The amount confirmation result is ignored, and the final confirmation is always sent as
     * accepted.
     */
    @Override
    public void onReturnAmountConfirmResult(boolean b) {

        bbDeviceController.sendFinalConfirmResult(true);
    }

    @Override
    public void onRequestSetAmount() {
        Log.i("BBPOS", "onRequestSetAmount");
    }

    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        //Not Used
    }

    /**
     * Answers the device's request for print data with bytes built from the receipt JSON. The
     * receipt is built twice, once for the null check and once to send. It is null only when the
     * JSON yields no array, in which case PRINTER_ERROR_MSG is posted instead.
     */
    @Override
    public void onRequestPrintData(int i, boolean b) {
        if (createReceiptData(ePNStringUtils.getReceiptFormatFromJSON(myXact.ReceiptData)) != null) {
            bbDeviceController.sendPrintData(createReceiptData(ePNStringUtils.getReceiptFormatFromJSON(myXact.ReceiptData)));
        } else{
            Logger.getLogger().logString("BBPOS onRequestPrintData Error");
            mHandler.obtainMessage(PrinterBase.PRINTER_ERROR_MSG).sendToTarget();
        }

    }
/**
 * Text that is empty or contains "null" anywhere is treated as missing and not printed.
 */
private boolean isNullValue(String s){
    return s.contains("null") || StringUtils.isEmpty(s);
}
    /**
     * Turns the receipt JSON array into a printer byte stream. After a fixed header, each element
     * is rendered by its "type": text, lineFeed, image, itemListing or labelRightValuePair.
     * Unknown types are skipped. Returns null only when the array is null.
     */
    private byte[] createReceiptData(JSONArray data) {
        if (data == null) {
            return null;
        }

        SerialMessage message = new SerialMessage();

        // The header is always the same and is sent before any receipt content.
        message.appendBytes(INIT);
        message.appendBytes(POWER_ON);
        message.appendBytes(FONT_10X18);
        message.appendBytes(NEW_LINE);
        message.appendBytes(ALIGN_CENTER);
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject obj = data.getJSONObject(i);
                    String type = obj.getString("type");
                    if (type.equalsIgnoreCase("text")) {
                        message.appendBytes(EMPHASIZE_OFF);
                        String id = obj.getString("id");
                        JSONArray jsArray;
                        message.appendBytes(getTextAlign(obj.getString("align")));

                        // A text element whose id matches the merchant copy id ends the whole
                        // loop, so nothing after it in the array is printed.
                        if(id.equalsIgnoreCase(mContext.getString(R.string.merchant_copy_json_id))){
                            break;
                        }

                        // Verbiage, TopText and BotText elements carry an array of lines, each
                        // printed on its own line with double quotes stripped. Other text elements
                        // carry a single value.
                        if (id.toLowerCase().contains("verbiage") || id.equalsIgnoreCase("BotText") || id.equalsIgnoreCase("TopText")) {
                            jsArray = obj.getJSONArray(Globals.appContext.getResources().getString(R.string.value));
                            for (int k = 0; k < jsArray.length(); k++) {
                                String temp2 = jsArray.getString(k);
                                temp2 = temp2.replace("\"", "");
                                if (!isNullValue(temp2)) {
                                    message.appendString(temp2);
                                    message.appendBytes(NEW_LINE);
                                }
                            }

                        }else{
                            String temp = obj.getString(mContext.getString(R.string.value));
                            if(!isNullValue(temp)) {
                                message.appendString(temp);
                                message.appendBytes(NEW_LINE);
                            }
                        }

                    } else if (type.equalsIgnoreCase("lineFeed")) {
                        int count = obj.getInt("count");
                        for (int j = 0; j < count; ++j) {
                            message.appendBytes(NEW_LINE);
                        }
                    } else if (type.equalsIgnoreCase("image")) {
                        String id = obj.getString("id");
                        // Only the SigCap image is printed. The stored signature bytes are decoded
                        // to a bitmap and converted by the library into an image command.
                        if (id.equalsIgnoreCase("SigCap")) {
                            //create image
                            Bitmap bm = BitmapFactory.decodeByteArray(myXact.Signature, 0, myXact.Signature.length);
                            byte[] imageMessage = BBDeviceController.getImageCommand(bm, 150);
                            message.appendBytes(imageMessage);
                        }
                    } else if (type.equalsIgnoreCase("itemListing")) {
                        JSONArray columns = obj.getJSONArray(Globals.appContext.getResources().getString(R.string.columns));
                        formatItemListing(message, columns);
                    } else if (type.equalsIgnoreCase("labelRightValuePair")) {
                        JSONArray columns = obj.getJSONArray(Globals.appContext.getResources().getString(R.string.columns));

                        // A transaction ID pair is printed centered by checkForXactID. For other
                        // pairs, a service fee line may be added first, then the pair itself.
                        if (!(checkForXactID(columns, message))) {
                            addFeesToReceipt(columns, message);
                            formatRightValuePair(columns, message);
                        }
                    }

                } catch (JSONException e2) {
                    Log.i("BBPOS", e2.getMessage());
                }

            }

        Log.i("BBPOS", "RECEIPT DATA: "+message.toString());
            // Line feeds are added after the content, following the log call, so the log line does
            // not show them.
            message.appendBytes(NEW_LINE);
            message.appendBytes(NEW_LINE);
            message.appendBytes(NEW_LINE);
            message.appendBytes(NEW_LINE);
            message.appendBytes(NEW_LINE);
            message.appendBytes(NEW_LINE);
            message.appendBytes(NEW_LINE);
        return message.getBytes();
    }

    /**
     * When a pair's first value is "Total:" and the service fee is greater than zero, a "Service
     * Fee:" line with the fee in dollars is printed just before the total. The caller prints the
     * total right after this.
     */
    private void addFeesToReceipt(JSONArray array, SerialMessage message) {
        try {
            if (array.getJSONObject(0).getString(Globals.appContext.getResources().getString(R.string.value)).equalsIgnoreCase("Total:")) {
                JSONArray array1 = new JSONArray();
                // BigDecimal.compareTo returns 1 only when the fee is greater than zero, so zero
                // or negative fees add nothing.
                if (myXact.getServiceFee().compareTo(BigDecimal.ZERO) == 1) {
                    JSONObject serviceFee = new JSONObject();
                    serviceFee.put(Globals.appContext.getResources().getString(R.string.value), "Service Fee:");
                    JSONObject serviceFeeValue = new JSONObject();
                    serviceFeeValue.put(Globals.appContext.getResources().getString(R.string.value), MoneyUtils.bDtoDollarString(myXact.getServiceFee()));
                    array1.put(serviceFee);
                    array1.put(serviceFeeValue);
                    formatRightValuePair(array1, message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects each column's "value" string and prints it left-aligned. An "IAD" label prints on
     * its own line with its value emphasized on the next line. Other pairs print the padded label
     * and then the value on one line.
     */
    private void formatRightValuePair(JSONArray columns, SerialMessage message) {
        ArrayList<String> arrayList = new ArrayList<>();
        message.appendBytes(ALIGN_LEFT);

        for (int j = 0; j < columns.length(); j++) {
            try {
                arrayList.add(columns.getJSONObject(j).getString("value"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (arrayList.get(0).equalsIgnoreCase("IAD")) {
            message.appendBytes(EMPHASIZE_OFF);
            message.appendString(arrayList.get(0));
            message.appendBytes(NEW_LINE);
            message.appendBytes(EMPHASIZE_ON);
            message.appendString(arrayList.get(1));
            message.appendBytes(NEW_LINE);

        } else {
            for (int i = 0; i < arrayList.size(); i++) {
                switch (i) {
                    case 0:
                        message.appendBytes(EMPHASIZE_ON);
                        message.appendString( formatSpacingForRightValuePair(arrayList.get(0),
                                arrayList.size() > 1 ? arrayList.get(1) : ""));

                        break;
                    case 1:
                        message.appendBytes(EMPHASIZE_ON);
                        message.appendString(arrayList.get(1));
                        message.appendBytes(NEW_LINE);
                        break;
                }
            }
        }
    }

    /**
     * For "Total:" with value "$10.00": one space gives 7 characters. The loop runs from 7 + 6 =
     * 13 up to 29, adding 17 spaces, so the label is 24 characters and the line is 30 with the
     * value. When label and value already reach 29 characters, only the single space is added.
     */
    private String formatSpacingForRightValuePair(String str, String value) {
        // at least one space, then pad so the value ends at the line items' width of 30
        str = str.concat(" ");
        for (int i = str.length() + value.length(); i < 30; i++)
            str = str.concat(" ");

        return str;
    }

    /**
     * Returns true only when the first column's id is "PaymentXactIDLabel_". It then prints that
     * label and the second column's value centered on two lines. A true result makes the caller
     * skip fee and pair formatting.
     */
    private boolean checkForXactID(JSONArray columns, SerialMessage message) {
        JSONObject obj;
        if (columns.length() > 0) {
            try {
                obj = columns.getJSONObject(0);

                if (obj.getString("id").equalsIgnoreCase("PaymentXactIDLabel_")) {
                    message.appendBytes(ALIGN_CENTER);
                    message.appendString(obj.getString("value"));
                    message.appendBytes(NEW_LINE);
                    message.appendString(columns.getJSONObject(1).getString("value"));
                    message.appendBytes(NEW_LINE);
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unknown alignment names fall back to center.
     */
    private byte[] getTextAlign(String alignment) {
        if (alignment.equalsIgnoreCase("center")) {

            return ALIGN_CENTER;
        } else if (alignment.equalsIgnoreCase("left")) {
            return ALIGN_LEFT;
        } else if (alignment.equalsIgnoreCase("right")) {
            return ALIGN_RIGHT;
        }
        return ALIGN_CENTER;
    }

    /**
     * Expects at least three values. It prints the first value and a tab, then the second value
     * padded against the third, then the third value and a line end. A JSON error stops the line
     * partway with no message.
     */
    private void formatItemListing(SerialMessage message, JSONArray columnValues) {
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            //get values from JSONArray
            for (int j = 0; j < columnValues.length(); j++) {
                arrayList.add(columnValues.getJSONObject(j).getString(mContext.getString(R.string.value)));
            }

            for (int i = 0; i < 3; i++) {
                switch (i) {
                    case 0:
                        message.appendString(arrayList.get(i));
                        message.appendBytes(TAB);
                        break;
                    case 1:
                        message.appendString(formatLineItemSpacing(arrayList.get(1), arrayList.get(2)));
                        break;
                    case 2:
                        message.appendString(arrayList.get(i));
                        message.appendBytes(NEW_LINE);
                        break;
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Descriptions longer than 20 characters are cut to 21. Padding is 30 minus the description
     * and price lengths. For "Coffee" with "$3.50" that is 30 − 6 − 5 = 19 spaces, giving 25
     * characters before the price.
     */
    private String formatLineItemSpacing(String desc, String price) {
        if (desc.length() > 20)
            desc = desc.substring(0, 21);
        String tempStr = desc;

        // pad with spaces so the price lines up; the padding is computed from the unpadded text
        for (int i = 0; i < 30 - desc.length()-price.length(); i++)
            tempStr = tempStr.concat(" ");

        return tempStr;
    }

    /**
     * Every print result clears isPrinting, so the next Bluetooth connect goes back to the sale
     * path. Results are only logged; nothing is posted to a handler.
     */
    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
        isPrinting = false;

        switch (printResult) {
            case SUCCESS:
                Logger.getLogger().logString("BBPOSonReturnPrintResult: SUCCESS");
                break;
            case PRINTER_ERROR:
                Logger.getLogger().logString("BBPOSonReturnPrintResult: PRINTER ERROR");
                break;
            case WRONG_PRINTER_COMMAND:
                Logger.getLogger().logString("BBPOSonReturnPrintResult: WRONG_PRINTER_COMMAND");
                break;
            case NO_PAPER_OR_COVER_OPENED:
                Logger.getLogger().logString("BBPOSonReturnPrintResult: NO_PAPER_OR_COVER_OPENED");
                break;
        }
    }

    @Override
    public void onDeviceHere(boolean b) {
        //no implementation
    }

    @Override
    public void onRequestKeypadResponse() {
        //no implementation
    }

    @Override
    public void onRequestStartEmv() {
        //no implementation
    }

    @Override
    public void onPowerDown() {
        //no implementation
    }

    @Override
    public void onPowerButtonPressed() {
        //no implementation
    }

    @Override
    public void onDeviceDisplayingPrompt() {
        //no implementation
    }

    @Override
    public void onDeviceReset() {
        //no implementation
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
        //no implementation
    }


    @Override
    public void onPrintDataCancelled() {
        //no implementation
    }

    @Override
    public void onPrintDataEnd() {
        //no implementation
    }

    @Override
    public void onReturnBarcode(String s) {
        //no implementation
    }

    @Override
    public void onBarcodeReaderConnected() {
        //no implementation
    }

    @Override
    public void onBarcodeReaderDisconnected() {
        //no implementation
    }

    @Override
    public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {
        //no implementation
    }

    @Override
    public void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable) {
        //no implementation
    }

    @Override
    public void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable) {
        //no implementation
    }

    @Override
    public void onAudioDevicePlugged() {
        //no implementation
    }

    @Override
    public void onAudioDeviceUnplugged() {
        //no implementation
    }

    @Override
    public void onAudioAutoConfigProgressUpdate(double value) {
        //no implementation
    }

    @Override
    public void onAudioAutoConfigCompleted(boolean isConfigured, String audioDevice) {
        //no implementation

    }

    @Override
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError error) {
        //no implementation
    }

    @Override
    public void onNoAudioDeviceDetected() {
        //no implementation
    }

    /**
     * The request is always accepted and returns true. The copy count is chosen in startPrinting,
     * either right away when linked or from onBTConnected after connect.
     */
    @Override
    public boolean printReceipt(final boolean printOptions) {
        this.printOptions = printOptions;
        isPrinting = true;

        if (!isConnected()) {
            connect();
        } else {
            startPrinting();
        }
        return true;
    }

    /**
     * With printOptions set, the copy count is 1 when merchant receipts are enabled, plus 1 when
     * the transaction asks for a customer receipt. That gives 0, 1 or 2. Without printOptions,
     * exactly one copy is printed.
     */
    private void startPrinting(){
        if (printOptions) {
            int numberCopies = Globals.doPrintMerchantReceipt() ? 1 : 0;
            if (myXact.bPrintReceipt) {
                numberCopies++;
            }
            bbDeviceController.startPrint(numberCopies, 0);
        } else {
            bbDeviceController.startPrint(1, 0);
        }
    }

    @Override
    public void closePrinter() {
        //No implementation
    }

    /**
     * Same test as isConnected: the printer counts as connected whenever the controller reports a
     * Bluetooth link.
     */
    @Override
    public boolean isPrinterConnected() {
        return bbDeviceController.getConnectionMode() == BBDeviceController.ConnectionMode.BLUETOOTH;
    }

    /**
     * Always reports failure; printing is started through printReceipt, which connects by itself
     * when needed.
     */
    @Override
    public boolean openPrinter() {
        return false;
    }

    @Override
    public void openCashDrawer() {
        // No implementation
    }

    @Override
    public void onEnterStandbyMode() {

    }

    @Override
    public void onReturnAmount(Hashtable<String, String> result) {
        // No implementation
    }
    
    /**
     * This and the following listener methods have empty bodies; they exist because the
     * controller's listener interface requires them.
     */
    @Override
    public void onReturnCAPKList(List<CAPK> capkList) {
        // No implementation
    }
    
    @Override
    public void onReturnCAPKLocation(String capkLocation) {
        // No implementation
    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {
        // No implementation
    }

    @Override
    public void onReturnEnableInputAmountResult(final boolean isSuccess) {
        // No implementation
    }

    @Override
    public void onReturnDisableInputAmountResult(final boolean isSuccess) {
        // No implementation
    }
	
    @Override
    public void onRequestDisplayAsterisk(int arg0) {
        // No implementation
    }

    @Override
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus arg0) {
        // No implementation
    }

    @Override
    public void onRequestTerminalTime() {
        // No implementation
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> arg0) {
        // No implementation
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean arg0, Hashtable<String, String> arg1) {
        // No implementation
    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean arg0) {
        // No implementation
    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean arg0) {
        // No implementation
    }

    @Override
    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult result, int selectedIndex) {
        // No implementation
    }

    @Override
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone arg0) {
        // No implementation
    }

    @Override
    public void onReturnRemoveCAPKResult(boolean arg0) {
        // No implementation
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean arg0) {
        // No implementation
    }

    @Override
    public void onReturnControlLEDResult(boolean arg0, String arg1) {
        // No implementation
    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean arg0, Hashtable<String, Object> arg1) {
        // No implementation
    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean arg0, Hashtable<String, BBDeviceController.TerminalSettingStatus> arg1) {
        // No implementation
    }

    @Override
    public void onReturnBatchData(String arg0) {
        // No implementation
    }

    /**
     * Shows a long toast through mContext, so the context must be able to show UI when this
     * callback runs.
     */
    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus arg0) {
        Toast.makeText(mContext, "Please charge your reader.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReturnNfcDataExchangeResult(boolean arg0, Hashtable<String, String> arg1) {
        // No implementation
    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean arg0, Hashtable<String, Object> arg1) {
        // No implementation
    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean arg0, Hashtable<String, BBDeviceController.TerminalSettingStatus> arg1) {
        // No implementation
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        // No implementation
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        // No implementation
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> arg0) {
        // No implementation
    }

    @Override
    public void onReturnReadTerminalSettingResult(Hashtable<String, Object> arg0) {
        // No implementation
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus arg0) {
        // No implementation
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> arg0) {
        // No implementation
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> arg0) {
        // No implementation
    }

    @Override
    public void onReturnEmvReport(String arg0) {
        // No implementation
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean arg0) {
        // no implementation
    }

    @Override
    public void onReturnVasResult(BBDeviceController.VASResult result, Hashtable<String, Object> data) {
        // no implementation
    }

    @Override
    public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult arg0) {
        // no implementation
    }

    @Override
    public void onSessionError(BBDeviceController.SessionError arg0, String arg1) {
        // no implementation
    }

    @Override
    public void onSessionInitialized() {
        // no implementation
    }
}

// Stand-in for the BBPOS reader SDK's controller (a Bluetooth chip/swipe reader with a printer):
// written from base.device.BBPOS and base.updaters.BBPOSUpdater, not from the SDK.
// The card comes from standin.PresentedCard; printed data goes through standin.PrinterOutput. The
// reader's versions are the System properties standin.bbpos.firmwareVersion and
// standin.bbpos.terminalSettingVersion (the OTA stand-in updates them); standin.bbpos.nfc=true
// makes it a contactless reader. Every callback runs on the main thread.
//
// A transaction (startEmv) waits for a card the check-card mode accepts, then
//  swipe:  onReturnCheckCardResult(MSR, {maskedPAN, expiryDate (YYMM), cardholderName, ksn,
//          encTrack1, encTrack2}); the tracks are sent in clear text.
//  insert: onReturnCheckCardResult(INSERTED_CARD), onRequestFinalConfirm, then after
//          sendFinalConfirmResult(true) onRequestOnlineProcess(TLV: 5A, 57, 5F20, 5F24, 9F02, 5F2A,
//          9A, C0 = KSN, C2 = hex of track 2, DF826E = hex of the serial number); after
//          sendOnlineProcessResult(TLV) onReturnTransactionResult: APPROVED when tag 8A is "00"
//          (hex 3030), else DECLINED. PresentedCard.chip changes that: "decline" gives DECLINED and
//          "mute" DEVICE_ERROR instead of the online request; "fail" gives DEVICE_ERROR instead of
//          the result.
//  tap:    onReturnCheckCardResult(TAP_CARD_DETECTED).
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import standin.PresentedCard;
import standin.PrinterOutput;

/**
 * Simulates the reader in memory: each call answers by posting listener callbacks to the main
 * looper, and no Bluetooth link, card reader or printer hardware is touched. The single shared
 * instance keeps emvRequest holding the latest startEmv request until a swipe, a tap, a cancel, a
 * chip result or disconnectBT clears it. While it is null, sendFinalConfirmResult and
 * sendOnlineProcessResult do nothing. Printing counts copies in iCopy against iCopies, asking for
 * each copy's data in turn and reporting SUCCESS after the last.
 */
public class BBDeviceController {
	private static final String SERIAL_NUMBER = "STANDIN00001";
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	/** Tags whose values are text, not hex (base.device.BBPOS reads 5F20 as LAST/FIRST). */
	private static final List<String> TEXT_TAGS = List.of("5F20");
	private static BBDeviceController instance;
	private static int iKeyCounter;

	private BBDeviceControllerListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ConnectionMode connectionMode = ConnectionMode.NONE;
	private Hashtable<String, Object> emvRequest;
	private int iCopies;
	private int iCopy;

	public interface BBDeviceControllerListener {
		void onAudioAutoConfigCompleted(boolean isConfigured, String audioDevice);
		void onAudioAutoConfigError(AudioAutoConfigError error);
		void onAudioAutoConfigProgressUpdate(double value);
		void onAudioDevicePlugged();
		void onAudioDeviceUnplugged();
		void onBTConnected(BluetoothDevice bluetoothDevice);
		void onBTDisconnected();
		void onBTReturnScanResults(List<BluetoothDevice> deviceList);
		void onBTScanStopped();
		void onBTScanTimeout();
		void onBarcodeReaderConnected();
		void onBarcodeReaderDisconnected();
		void onBatteryLow(BatteryStatus arg0);
		void onDeviceDisplayingPrompt();
		void onDeviceHere(boolean b);
		void onDeviceReset();
		void onEnterStandbyMode();
		void onError(Error error, String s);
		void onNoAudioDeviceDetected();
		void onPowerButtonPressed();
		void onPowerDown();
		void onPrintDataCancelled();
		void onPrintDataEnd();
		void onRequestClearDisplay();
		void onRequestDisplayAsterisk(int arg0);
		void onRequestDisplayLEDIndicator(ContactlessStatus arg0);
		void onRequestDisplayText(DisplayText displayText);
		void onRequestFinalConfirm();
		void onRequestKeypadResponse();
		void onRequestOnlineProcess(String s);
		void onRequestPinEntry(PinEntrySource pinEntrySource);
		void onRequestPrintData(int i, boolean b);
		void onRequestProduceAudioTone(ContactlessStatusTone arg0);
		void onRequestSelectApplication(ArrayList<String> arg0);
		void onRequestSetAmount();
		void onRequestStartEmv();
		void onRequestTerminalTime();
		void onReturnAccountSelectionResult(AccountSelectionResult result, int selectedIndex);
		void onReturnAmount(Hashtable<String, String> result);
		void onReturnAmountConfirmResult(boolean b);
		void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable);
		void onReturnBarcode(String s);
		void onReturnBatchData(String arg0);
		void onReturnCAPKDetail(CAPK capk);
		void onReturnCAPKList(List<CAPK> capkList);
		void onReturnCAPKLocation(String capkLocation);
		void onReturnCancelCheckCardResult(boolean arg0);
		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
		void onReturnControlLEDResult(boolean arg0, String arg1);
		void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);
		void onReturnDisableAccountSelectionResult(boolean arg0);
		void onReturnDisableInputAmountResult(boolean isSuccess);
		void onReturnDisplayPromptResult(DisplayPromptResult arg0);
		void onReturnEmvCardDataResult(boolean b, String s);
		void onReturnEmvCardNumber(boolean b, String s);
		void onReturnEmvReport(String arg0);
		void onReturnEmvReportList(Hashtable<String, String> arg0);
		void onReturnEnableAccountSelectionResult(boolean arg0);
		void onReturnEnableInputAmountResult(boolean isSuccess);
		void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable);
		void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable);
		void onReturnInjectSessionKeyResult(boolean arg0, Hashtable<String, String> arg1);
		void onReturnNfcDataExchangeResult(boolean arg0, Hashtable<String, String> arg1);
		void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> nfcDetectCardResponseData);
		void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNum);
		void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData);
		void onReturnPowerOffIccResult(boolean isSuccess);
		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
		void onReturnPrintResult(PrintResult printResult);
		void onReturnReadAIDResult(Hashtable<String, Object> arg0);
		void onReturnReadGprsSettingsResult(boolean arg0, Hashtable<String, Object> arg1);
		void onReturnReadTerminalSettingResult(Hashtable<String, Object> arg0);
		void onReturnReadWiFiSettingsResult(boolean arg0, Hashtable<String, Object> arg1);
		void onReturnRemoveCAPKResult(boolean arg0);
		void onReturnReversalData(String s);
		void onReturnTransactionResult(TransactionResult transactionResult);
		void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> arg0);
		void onReturnUpdateCAPKResult(boolean arg0);
		void onReturnUpdateGprsSettingsResult(boolean arg0, Hashtable<String, TerminalSettingStatus> arg1);
		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus arg0);
		void onReturnUpdateWiFiSettingsResult(boolean arg0, Hashtable<String, TerminalSettingStatus> arg1);
		void onReturnVasResult(VASResult result, Hashtable<String, Object> data);
		void onSerialConnected();
		void onSerialDisconnected();
		void onSessionError(SessionError arg0, String arg1);
		void onSessionInitialized();
		void onUsbConnected();
		void onUsbDisconnected();
		void onWaitingForCard(CheckCardMode checkCardMode);
		void onWaitingReprintOrPrintNext();
	}

	public enum CheckCardMode { SWIPE, SWIPE_OR_INSERT, SWIPE_OR_INSERT_OR_TAP }
	public enum CheckCardResult { BAD_SWIPE, INSERTED_CARD, MSR, TAP_CARD_DETECTED, USE_ICC_CARD }
	public enum ConnectionMode { NONE, BLUETOOTH }
	public enum DisplayText { CALL_YOUR_BANK, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, NOT_ICC_CARD, PROCESSING, TRANSACTION_TERMINATED, USE_MAG_STRIPE }
	public enum EmvOption { START_WITH_FORCE_ONLINE }
	public enum Error { COMM_LINK_UNINITIALIZED, FAIL_TO_START_BT }
	public enum PrintResult { NO_PAPER_OR_COVER_OPENED, PRINTER_ERROR, SUCCESS, WRONG_PRINTER_COMMAND }
	public enum TransactionResult { APPROVED, CANCELED, CANCELED_OR_TIMEOUT, DECLINED, DEVICE_ERROR, ICC_CARD_REMOVED, TERMINATED, TIMEOUT }
	public enum TransactionType { GOODS }
	// Only named in listener methods that the stand-in never calls.
	public enum AccountSelectionResult {}
	public enum AudioAutoConfigError {}
	public enum BatteryStatus {}
	public enum ContactlessStatus {}
	public enum ContactlessStatusTone {}
	public enum DisplayPromptResult {}
	public enum NfcDetectCardResult {}
	public enum PhoneEntryResult {}
	public enum PinEntryResult {}
	public enum PinEntrySource {}
	public enum SessionError {}
	public enum TerminalSettingStatus {}
	public enum VASResult {}

	/**
	 * One reader; the latest caller becomes its listener.
	 */
	public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
		if (instance == null) {
			instance = new BBDeviceController();
		}
		instance.mListener = listener;
		return instance;
	}

	/**
	 * The stand-in keeps no log.
	 */
	public static void setDebugLogEnabled(boolean bEnabled) {
	}

	/**
	 * Reports the paired devices whose names start with one of the given names, then the end of
	 * the scan after the timeout.
	 */
	public void startBTScan(String[] names, int iTimeoutSeconds) {
		List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
		// Only devices already bonded with the phone are listed, and the list is posted at once;
		// the SDK instead scans for nearby readers over Bluetooth.
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			for (String sName : names) {
				if (device.getName() != null && device.getName().startsWith(sName)) {
					found.add(device);
					break;
				}
			}
		}
		mHandler.post(() -> mListener.onBTReturnScanResults(found));
		mHandler.postDelayed(() -> mListener.onBTScanTimeout(), iTimeoutSeconds * 1000L);
	}

	public void connectBT(BluetoothDevice device) {
		// No link is opened here, so connecting always succeeds; the SDK connects to the reader
		// over Bluetooth and can fail.
		mHandler.post(() -> {
			connectionMode = ConnectionMode.BLUETOOTH;
			mListener.onBTConnected(device);
		});
	}

	public void disconnectBT() {
		mHandler.post(() -> {
			connectionMode = ConnectionMode.NONE;
			emvRequest = null;
			mListener.onBTDisconnected();
		});
	}

	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	public void getDeviceInfo() {
		Hashtable<String, String> info = new Hashtable<String, String>();
		// Only these three keys are filled, each from a System property; the SDK's device info
		// reports more of the reader's details.
		info.put("firmwareVersion", System.getProperty("standin.bbpos.firmwareVersion", "1.0.0"));
		info.put("terminalSettingVersion", System.getProperty("standin.bbpos.terminalSettingVersion", "1.0.0"));
		info.put("isNFCSupported", System.getProperty("standin.bbpos.nfc", "false"));
		mHandler.post(() -> mListener.onReturnDeviceInfo(info));
	}

	/**
	 * Reads the presented card if the request's check-card mode accepts how it is presented;
	 * otherwise the reader keeps waiting.
	 */
	public void startEmv(Hashtable<String, Object> request) {
		emvRequest = request;
		mHandler.post(() -> {
			CheckCardMode mode = (CheckCardMode) request.get("checkCardMode");
			mListener.onWaitingForCard(mode);
			if (!mode.name().contains(PresentedCard.mode.toUpperCase())) {
				return;
			}
			Hashtable<String, String> card = new Hashtable<String, String>();
			if (PresentedCard.mode.equals("swipe")) {
				emvRequest = null;
				putIfSet(card, "maskedPAN", PresentedCard.pan.substring(0, 6)
						+ "*".repeat(PresentedCard.pan.length() - 10) + PresentedCard.pan.substring(PresentedCard.pan.length() - 4));
				putIfSet(card, "expiryDate", PresentedCard.expiry);
				putIfSet(card, "cardholderName", PresentedCard.name);
				putIfSet(card, "ksn", nextKsn());
				putIfSet(card, "encTrack1", PresentedCard.track1);
				putIfSet(card, "encTrack2", PresentedCard.track2);
				mListener.onReturnCheckCardResult(CheckCardResult.MSR, card);
			} else if (PresentedCard.mode.equals("insert")) {
				mListener.onReturnCheckCardResult(CheckCardResult.INSERTED_CARD, card);
				mListener.onRequestFinalConfirm();
			} else {
				emvRequest = null;
				mListener.onReturnCheckCardResult(CheckCardResult.TAP_CARD_DETECTED, card);
			}
		});
	}

	public void sendFinalConfirmResult(boolean bConfirmed) {
		if (emvRequest == null) {
			return;
		}
		if (!bConfirmed) {
			emvRequest = null;
			mHandler.post(() -> mListener.onReturnTransactionResult(TransactionResult.CANCELED));
			return;
		}
		if (PresentedCard.chip.equals("decline") || PresentedCard.chip.equals("mute")) {
			emvRequest = null;
			TransactionResult result = PresentedCard.chip.equals("decline") ? TransactionResult.DECLINED
					: TransactionResult.DEVICE_ERROR;
			mHandler.post(() -> mListener.onReturnTransactionResult(result));
			return;
		}
		String sTlv = encodeTlv(getChipData(emvRequest));
		mHandler.post(() -> mListener.onRequestOnlineProcess(sTlv));
	}

	/**
	 * The card follows the host: authorisation response code "00" approves.
	 */
	public void sendOnlineProcessResult(String sTlv) {
		if (emvRequest == null) {
			return;
		}
		emvRequest = null;
		TransactionResult result = PresentedCard.chip.equals("fail") ? TransactionResult.DEVICE_ERROR
				: "3030".equals(decodeTlv(sTlv).get("8A")) ? TransactionResult.APPROVED : TransactionResult.DECLINED;
		mHandler.post(() -> mListener.onReturnTransactionResult(result));
	}

	/**
	 * Asks for each copy's data in turn; sendPrintData prints it.
	 */
	public void startPrint(int iCopies, int iTimeout) {
		// iTimeout is ignored here, so a copy whose data never arrives gets no timeout result,
		// unlike the SDK's print timeout.
		this.iCopies = iCopies;
		iCopy = 0;
		requestPrintData();
	}

	public void sendPrintData(byte[] data) {
		try {
			PrinterOutput.write("bbpos", data);
		} catch (IOException e) {
			mHandler.post(() -> mListener.onReturnPrintResult(PrintResult.PRINTER_ERROR));
			return;
		}
		iCopy++;
		requestPrintData();
	}

	private void requestPrintData() {
		if (iCopy < iCopies) {
			int iIndex = iCopy;
			mHandler.post(() -> mListener.onRequestPrintData(iIndex, iIndex > 0));
		} else {
			mHandler.post(() -> mListener.onReturnPrintResult(PrintResult.SUCCESS));
		}
	}

	/**
	 * Images print as a marker line with their size scaled to the given width.
	 */
	public static byte[] getImageCommand(Bitmap image, int iWidth) {
		// The SDK returns the printer's raster command for the image, while this returns only a
		// text marker, so no pixels reach the output.
		int iHeight = image.getHeight() * iWidth / image.getWidth();
		return ("[image " + iWidth + "x" + iHeight + "]\n").getBytes();
	}

	/**
	 * Tag, length and value of each entry, in hex; values are hex already, except text tags.
	 */
	public static String encodeTlv(Hashtable<String, String> tags) {
		StringBuilder sbTlv = new StringBuilder();
		for (Map.Entry<String, String> entry : tags.entrySet()) {
			String sValue = TEXT_TAGS.contains(entry.getKey().toUpperCase()) ? HEX.formatHex(entry.getValue().getBytes())
					: entry.getValue();
			int iLength = sValue.length() / 2;
			sbTlv.append(entry.getKey()).append(iLength < 0x80 ? "" : iLength < 0x100 ? "81" : "82")
					.append(String.format(iLength < 0x100 ? "%02X" : "%04X", iLength)).append(sValue);
		}
		return sbTlv.toString();
	}

	public static Hashtable<String, String> decodeTlv(String sTlv) {
		Hashtable<String, String> tags = new Hashtable<String, String>();
		byte[] data = HexFormat.of().parseHex(sTlv);
		int i = 0;
		while (i < data.length) {
			int iTag = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while ((data[i++] & 0x80) != 0) {
				}
			}
			String sTag = HEX.formatHex(data, iTag, i);
			int iLength = data[i++] & 0xFF;
			if (iLength > 0x80) {
				int iBytes = iLength & 0x7F;
				iLength = 0;
				while (iBytes-- > 0) {
					iLength = (iLength << 8) | (data[i++] & 0xFF);
				}
			}
			tags.put(sTag, TEXT_TAGS.contains(sTag) ? new String(data, i, iLength) : HEX.formatHex(data, i, i + iLength));
			i += iLength;
		}
		return tags;
	}

	/**
	 * The chip's data for the online request, from the presented card and the transaction.
	 */
	private static Hashtable<String, String> getChipData(Hashtable<String, Object> request) {
		String sTrack2 = PresentedCard.track2.replace(";", "").replace("?", "").replace('=', 'D');
		int iYear = 2000 + Integer.parseInt(PresentedCard.expiry.substring(0, 2));
		int iMonth = Integer.parseInt(PresentedCard.expiry.substring(2, 4));
		Hashtable<String, String> tags = new Hashtable<String, String>();
		tags.put("5A", padF(PresentedCard.pan));
		tags.put("57", padF(sTrack2));
		tags.put("5F20", PresentedCard.name);
		tags.put("5F24", PresentedCard.expiry + YearMonth.of(iYear, iMonth).lengthOfMonth());
		tags.put("9F02", String.format("%012d", new BigDecimal((String) request.get("amount")).movePointRight(2).longValue()));
		tags.put("5F2A", String.format("%4s", request.get("currencyCode")).replace(' ', '0'));
		tags.put("9A", ((String) request.get("terminalTime")).substring(0, 6));
		tags.put("C0", nextKsn());
		tags.put("C2", HEX.formatHex(PresentedCard.track2.getBytes()));
		tags.put("DF826E", HEX.formatHex(SERIAL_NUMBER.getBytes()));
		return tags;
	}

	private static String padF(String sDigits) {
		return sDigits.length() % 2 == 0 ? sDigits : sDigits + "F";
	}

	/**
	 * A new key serial number for every card read.
	 */
	private static String nextKsn() {
		return String.format("FFFF%016X", ++iKeyCounter);
	}

	private static void putIfSet(Hashtable<String, String> table, String sKey, String sValue) {
		if (sValue != null) {
			table.put(sKey, sValue);
		}
	}
}

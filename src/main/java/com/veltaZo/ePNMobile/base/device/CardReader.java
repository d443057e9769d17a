/*
 * Operations a card reader offers, and the codes it posts as Message.what to the Handler given
 * through setCardReaderHandler. The decimal codes use each value from 15 to 29 once, and the hex
 * codes use each value from 0x258 to 0x25F and from 0x262 to 0x26A once, so no two collide when a
 * handler switches on them.
 */
package com.veltaZo.ePNMobile.base.device;

import android.content.Context;
import android.os.Handler;

public interface CardReader {


	// Menu Choice
	public static final int CALL_SUPPORT = 22;
	public static final int CARD_SWIPE = 15;

	public static final int XACT_APPROVAL = 17;
	public static final int XACT_DECLINE = 18;
	public static final int MP200_BAD_CARD_READ = 19;
	public static final int MP200_ERROR = 20;
	public static final int XACT_CANCELLED = 21;

	public static final int XACT_REVERSAL = 24;
	public static final int XACT_TIMEOUT = 26;
	public static final int MP200_LOW_BATTRRY = 25;
	public static final int OFFLINE_APPORVAL = 28;
	public static final int OFFLINE_DECLINE = 27;

	// Misc tasks
	public static final int PROCESS_XACT = 16;
	public static final int CARD_REMOVED = 23;

	public static final int READING_CARD = 29;

	public static final int XACT_TERMINATED = 0x269;
	public static final int CONTINUE_TRANSACTION = 0x26A;

	// BlueTooth Messages
	public static final int BLUETOOTH_STARTED_DISCOVERY = 0x258;
	public static final int BLUETOOTH_FINISHED_DISCOVERY = 0x259;
	/**
	 * BT_iMixPay posts this with the found BluetoothDevice as the message object.
	 */
	public static final int BLUETOOTH_ON_FIND_READER = 0x25A;
	public static final int BLUETOOTH_READER_CONNECTED = 0x25B;
	public static final int BLUETOOTH_READER_DISCONNECTED = 0x25C;
	/**
	 * BT_iMixPay sends a status string as the object: X plus the last four digits, or a plain
	 * success text.
	 */
	public static final int BLUETOOTH_SWIPER_GET_TRACK = 0x25D;
	public static final int RECEIVED_CARD_DATA = 0x25E;
	public static final int BAD_SWIPE = 0x25F;
	public static final int BLUETOOTH_UNABLE_TO_CONNECT = 0x262;

	public static final int SHOW_SWIPE_ALERT = 0x263;

	public static final int SEND_MESSAGE = 0x265;

	public static final int SHOW_FALLBACK_ALERT = 0x266;

	public static final int PROCESS_BBPOS_EMV_XACT = 0x267;
	public static final int OFFLINE_NFC_DECLINE = 0x268;

	public static final int CARD_READER_ERROR = 0x264;

	void connect();

	void disconnect();

	void startTransaction();

	void setCardReaderHandler(Handler handler);

	void setCardReaderContext(Context context);

	void startBluetoothDiscovery();

	void stopBluetoothDiscovery();

	boolean isConnected();

	void startSwipe();

	void cancelSwipe();

	boolean isEMVReader();

	/**
	 * BaseDevice also declares isPrinter, so a BaseDevice subclass meets this requirement through
	 * it.
	 */
	boolean isPrinter();

	void destroyReader();

	void sendResponse();
}

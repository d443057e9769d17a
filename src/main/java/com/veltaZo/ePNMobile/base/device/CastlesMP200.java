/*
 * Runs a card-reader session over Bluetooth for the shared Transaction. It builds framed commands
 * for the reader: trigger payment, continue payment and display image. It also reads the reader's
 * replies and turns each outcome into a CardReader message on mHandler. swipe_prepare starts a
 * payment and resets the offline-decline flag. parse_swipe then sends a transaction-ready reply
 * into card data stored on myXact, after which sendResponse builds the continue command. The
 * reader's final card response comes back through parse_swipe again, and reader errors come back
 * through the err_* callbacks.
 */
package com.veltaZo.ePNMobile.base.device;

import android.content.Context;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.BCDUtils;
import com.veltaZo.ePNMobile.base.util.EMVUtils;
import com.veltaZo.ePNMobile.base.util.Interface_MP200;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.MP200;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.base.util.ProcessEntryOnlyListener;
import com.veltaZo.ePNMobile.base.util.ProcessEntryOnlyTransaction;
import com.veltaZo.ePNMobile.base.util.ProcessType;
import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.SerialMessage;
import com.veltaZo.ePNMobile.base.util.TransactionType;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;

import brarolin.iso7816emv.EmvTags;
import brarolin.utils.TlvUtil;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class CastlesMP200 extends BTDevice implements Interface_MP200, ProcessEntryOnlyListener {

	/**
	 * Classifies and trims reader replies; the constructor registers this object as its listener,
	 * so its callbacks arrive at the err_* and onEntryOnlyTaskFinished methods.
	 */
	private MP200 myMP200;
	/**
	 * Set when the reader declines before any host response is known; while set, updateForMSR and
	 * updateForEMV post no PROCESS_XACT, and parse_swipe answers an accept reply with
	 * CONTINUE_TRANSACTION.
	 */
	private boolean isOfflineDecline;

	private final String tag = "MP200";
	private final int displaySeconds = 5;
	/**
	 * The literal 00 is octal and equals 0; it ends the display-image payload.
	 */
	private final byte zeroByte = 00;
	/**
	 * Compared only as a prefix of the reply's hex string in parse_swipe.
	 */
	private final String mp200_accept_xact = "0003000000";

	public boolean isOfflineDecline() {
		return isOfflineDecline;
	}
	public void setOfflineDecline(boolean isOfflineDecline) {
		this.isOfflineDecline = isOfflineDecline;
	}
	private Transaction myXact;

	public CastlesMP200(Context mContext) {
		this.setMyMP200(new MP200());
		this.getMyMP200().addListener(this);
		this.mContext = mContext;
		// Captured once here; every later read and write of transaction state in this class goes
		// through this reference.
		myXact = Transaction.getTransaction();
	}

	@Override
	public SerialMessage test_connect() {
		return new SerialMessage(true);
	}

	@Override
	public SerialMessage swipe_prepare() {
		return triggerPayment();
	}

	@Override
	public SerialMessage swipe_cancel() {
		// Builds the cancel message once just to log its length; the returned message gets no LRC
		// or length prefix here.
		Log.i(tag, Integer.toString(new SerialMessage(EmvTags.CANCEL_COMMAND).length()));
		return new SerialMessage(EmvTags.CANCEL_COMMAND);
	}

	@Override
	public SerialMessage pre_disconnect() { return new SerialMessage(); }

	@Override
	public String getName() {
		return mContext.getString(R.string.mp200_bt_filter);
	}

	@Override
	public boolean isEMVDevice() {
		return true;
	}

	@Override
	public boolean isPrinter() {
		return false;
	}

	@Override
	public boolean isSwiper() {
		return true;
	}

	@Override
	public SerialCardData parse_swipe(SerialMessage swipe) {
		Log.i(tag, "**********");
		Log.i(tag, "parse_swipe()");
		Log.i(tag, swipe.length() + " bytes");
		Log.i(tag, "**********");
		if(getMyMP200().is_error(swipe.getBytes()))
		{
			getMyMP200().handleError(swipe.getBytes());
		}

		else if(getMyMP200().is_transaction_ready(swipe.getBytes()))
		{
			updateTransactionInfo(swipe, false);
		}
		else if(getMyMP200().is_card_response(swipe.getBytes()))
		{
			updateTransactionResponse(swipe);
		}
		else if(isOfflineDecline() && swipe.toHexString().startsWith(mp200_accept_xact))
		{
			mHandler.obtainMessage(CardReader.CONTINUE_TRANSACTION).sendToTarget();
		}
		else if(swipe.toHexString().startsWith(mp200_accept_xact) && myXact.getProcessType() == ProcessType.MSR && !StringUtils.isEmpty(myXact.getResponseChar()))
		{
			continueForMSR();
		}
		else if(swipe.toHexString().startsWith(mp200_accept_xact))
		{
			//ignore
		}
		else
		{
			Globals.myLogger.logString("Error parsing swipe");
			mHandler.obtainMessage(CardReader.MP200_BAD_CARD_READ).sendToTarget();
			return null;
		}

		return new SerialCardData();
	}

	private void continueForMSR() {
		// The caller has already checked that the response character is non-empty; anything other
		// than "Y" (any case) counts as a decline.
		if(myXact.getResponseChar().equalsIgnoreCase("Y"))
		{
			mHandler.obtainMessage(CardReader.XACT_APPROVAL).sendToTarget();
		}
		else
		{
			mHandler.obtainMessage(CardReader.XACT_DECLINE).sendToTarget();
		}
	}

	@Override
	public void card_swiped() {
	}

	@Override
	public void continue_transaction() {
	}

	@Override
	public SerialMessage sendResponse() {
		// ProcessAs is set while the transaction-ready reply is parsed; a value matching none of
		// the three cases sends a cancel instead.
		switch(myXact.ProcessAs.getCurrent())
		{
		case ProcessType.MSR:
			return sendContinueMSR();
		case ProcessType.EMV:
			return sendContinueEMV(myXact.isApproved(), myXact.getEMVResponseData());
		case ProcessType.NFC:
			return sendContinueNFC(myXact.isApproved(), myXact.getEMVResponseData());
		}
		return swipe_cancel();
	}
	/**
	 * Payload layout: 0x67, the timeout as one byte, the icon bytes, then 0x00. The (byte) cast
	 * keeps only the low 8 bits, so 300 would become 44.
	 */
	public SerialMessage buildDisplayImageCommand(int timeout, byte[] icon)
	{
		SerialMessage DisplayImage = new SerialMessage();
		DisplayImage.appendByte((byte)0x67);
		DisplayImage.appendByte((byte)timeout);
		DisplayImage.appendBytes(icon);
		DisplayImage.appendByte(zeroByte);

		Log.i(tag, DisplayImage.toAllHexString());

		// The LRC is appended before the length is prepended, so the length header is not part of
		// the bytes the LRC is computed over.
		DisplayImage.addLRCForEMV();
		DisplayImage.prependLength();

		return DisplayImage;

	}
	@Override
	public SerialMessage sendOfflineResponse() {
		Logger.getLogger().logString("MP200 sendOfflineResponse");
		// Shows the decline image for displaySeconds (5).
		return buildDisplayImageCommand(displaySeconds, EmvTags.DISPLAY_DECLINE);
	}

	/**
	 * Clears any offline decline left from an earlier card, then appends blocks in a fixed order:
	 * transaction info, tip menu, AID selection, allowed entry types.
	 */
	private SerialMessage triggerPayment() {
		setOfflineDecline(false);
		SerialMessage triggerPayment = new SerialMessage();
		appendXactInfo(triggerPayment);
		appendTipMenu(triggerPayment);
		appendAIDSelection(triggerPayment);
		checkForAllowedTypes(triggerPayment);
		triggerPayment.addLRCForEMV();
		triggerPayment.prependLength();
		return triggerPayment;
	}
	/**
	 * The two branches set ENABLE_SCR and ENABLE_CTLS_SCR to opposite states, so exactly one of
	 * them is enabled in each case.
	 */
	private void checkForAllowedTypes(SerialMessage triggerPayment) {
		Logger.getLogger().logString("AllowEMV: " + Globals.isEMVAllowed());
		if(Globals.isEMVAllowed())
		{
			triggerPayment.appendBytes(EmvTags.ENABLE_SCR.getTagBytes());
			triggerPayment.appendBytes(EmvTags.MENU_ENABLED);
			triggerPayment.appendBytes(EmvTags.ENABLE_CTLS_SCR.getTagBytes());
			triggerPayment.appendBytes(EmvTags.MENU_DISABLED);
		}
		else
		{
			triggerPayment.appendBytes(EmvTags.ENABLE_SCR.getTagBytes());
			triggerPayment.appendBytes(EmvTags.MENU_DISABLED);
			triggerPayment.appendBytes(EmvTags.ENABLE_CTLS_SCR.getTagBytes());
			triggerPayment.appendBytes(EmvTags.MENU_ENABLED);
		}
	}
	private SerialMessage appendXactInfo(SerialMessage triggerPayment) {
		triggerPayment.appendByte((byte)0x6A);
		triggerPayment.appendBytes(EmvTags.TRIGGER_PAYMENT_TRAN_TYPE_TAG);
		triggerPayment.appendByte(getTranTypeByte());
		triggerPayment.appendBytes(EmvTags.TRIGGER_PAYMENT_AMOUNT_TAG);
		// The total goes through BCD formatting, is converted to packed BCD and is padded to 6
		// bytes, room for twelve digits.
		triggerPayment.appendBytes(BCDUtils.padBytes(BCDUtils.BigDecToBCDArray(EMVUtils.formatAmount(MoneyUtils.formatForBCD(myXact.getTotal()))), 6));
		triggerPayment.appendBytes(EmvTags.TRIGGER_PAYMENT_TRAN_DATE_TAG);
		// The date is not padded, so its byte length follows from the digits that new BigDecimal
		// keeps.
		triggerPayment.appendBytes(BCDUtils.BigDecToBCDArray(new BigDecimal(EMVUtils.getCurrentDate())));
		triggerPayment.appendBytes(EmvTags.TRIGGER_PAYMENT_TRAN_TIME_TAG);
		// Padded to 3 bytes because new BigDecimal drops leading zeros: a time string "000500"
		// parses to 500, which needs fewer BCD bytes.
		triggerPayment.appendBytes(BCDUtils.padBytes(BCDUtils.BigDecToBCDArray(new BigDecimal(EMVUtils.getCurrentTime())), 3));
		return triggerPayment;
	}
	private void appendTipMenu(SerialMessage triggerPayment) {
		triggerPayment.appendBytes(EmvTags.TIP_MENU_COMMAND);
		// The tip menu is enabled only when tips are allowed and the type is SALE or 4, the same
		// pair getTranTypeByte maps to 0x00.
		if(Globals.allowTips() && (myXact.getTranType() == TransactionType.SALE || myXact.getTranType() == 4))
			triggerPayment.appendBytes(EmvTags.MENU_ENABLED);
		else
			triggerPayment.appendBytes(EmvTags.MENU_DISABLED);
	}
	/**
	 * Appended right after the SELECT_AID tag bytes in every trigger-payment command.
	 */
	public static final byte[] AUTO_SELECT_AID = {0x01, 0x02};
	private void appendAIDSelection(SerialMessage triggerPayment) {
		triggerPayment.appendBytes(EmvTags.SELECT_AID.getTagBytes());
		triggerPayment.appendBytes(AUTO_SELECT_AID);
	}
	private byte getTranTypeByte() {
		// Tran types 0 and 4 map to 0x00; every other type maps to 0x20.
		if(myXact.getTranType() == TransactionType.SALE || myXact.getTranType() == 4)
			return (byte)0x00;
		else
			return (byte)0x20;
	}


	/**
	 * The reply is trimmed once and every parser below reads the trimmed copy. The pay type is
	 * always set to credit here; debit cards change the tran type instead, in checkForDebit. If no
	 * entry-type check matches, no card data is built, but the name, expiry and tip steps still
	 * run.
	 */
	private void updateTransactionInfo(SerialMessage swipe, boolean offlineDecline) {
		SerialMessage trimmed = new SerialMessage(getMyMP200().trimMP200Bytes(swipe.getBytes()));

		myXact.setPayType(PaymentType.CREDIT);
		// The entry type is read from the untrimmed message
		if(getMyMP200().is_MSR(swipe.getByte(2)))
		{
			myXact.ProcessAs.setCurrent(ProcessType.MSR);
			updateForMSR(trimmed);
		}
		else if(getMyMP200().is_EMV(swipe.getByte(2)))
		{
			myXact.ProcessAs.setCurrent(ProcessType.EMV);
			updateForEMV(trimmed);
		}
		else if(getMyMP200().is_NFC(swipe.getByte(2)))
		{
			updateForNFC(trimmed);
		}

		// These run after the card data has been stored, since updateExpiration writes into
		// myXact.CardData; any failure is caught and logged inside each step.
		updateCardHolderName(trimmed);
		updateExpiration(trimmed);
		updateTipAmount(trimmed);
		// In the offline-decline case this message replaces message 16, which updateForEMV and
		// updateForMSR suppress.
		if(offlineDecline)
			mHandler.obtainMessage(CardReader.OFFLINE_DECLINE).sendToTarget();
	}
	/**
	 * Maps the reader's final verdict against the host response character. A decline after a "Y"
	 * means a reversal; a decline with no host response is an offline decline. No decline with no
	 * response and no FullResponse is an offline approval, and everything else is an approval.
	 */
	private void updateTransactionResponse(SerialMessage swipe) {
		Log.i(tag, "Update Transaction Response");
		// An NFC decline on a RETURN with no host response goes straight to the offline-decline
		// path before the general decline checks.
		if(getMyMP200().is_declined_NFC(swipe.getBytes()) && myXact.getTranType() == TransactionType.RETURN && (myXact.getResponseChar() == null || StringUtils.isEmpty(myXact.getResponseChar())))
		{
			Logger.getLogger().logString("Offline Decline: NFC Return");
			setOfflineDecline(true);
			myXact.prepareOfflineDecline();
			// Parses the card response as transaction info, with the offline flag already set, so
			// card data and name, expiry and tip are still captured without posting PROCESS_XACT.
			updateTransactionInfo(swipe, true);
		}
		else if(getMyMP200().is_declined_EMV(swipe.getBytes()) || getMyMP200().is_declined_NFC(swipe.getBytes()))
		{
			// The null check comes first because the response character may be unset when the
			// reader declines.
			if(myXact.getResponseChar() != null && !StringUtils.isEmpty(myXact.getResponseChar()))
			{
				if(StringUtils.defaultString(myXact.getResponseChar()).equalsIgnoreCase("Y"))
				{
					myXact.prepareForReversal();
					mHandler.obtainMessage(CardReader.XACT_REVERSAL).sendToTarget();
				}
				else
				{
					mHandler.obtainMessage(CardReader.XACT_DECLINE).sendToTarget();
				}
			}
			else
			{
				setOfflineDecline(true);
				myXact.prepareOfflineDecline();
				updateTransactionInfo(swipe, true);
			}
		}
		else if(!getMyMP200().is_declined_EMV(swipe.getBytes()) && StringUtils.isEmpty(myXact.getResponseChar()) && StringUtils.isEmpty(myXact.FullResponse))
		{
			mHandler.obtainMessage(CardReader.OFFLINE_APPORVAL).sendToTarget();
		}
		else
		{
			mHandler.obtainMessage(CardReader.XACT_APPROVAL).sendToTarget();
		}
	}

	/**
	 * Card data is built only if the encrypted block parses; otherwise BAD_CARD_READ is posted and
	 * myXact is left untouched. checkForPin returns the same object it is given.
	 */
	private void updateForMSR(SerialMessage swipe) {
		SerialCardData cardData = new SerialCardData();
		if(setMP200Format(swipe, cardData))
		{
			cardData = checkForPin(swipe, cardData);
			checkForDebit(swipe);
			// The fallback counter is updated only on the MSR path, so a chip read never changes
			// it.
			checkForFallback(swipe);
			// Stores the whole trimmed reply, base64-encoded, as the EMV data.
			cardData.setEMVData(swipe.toBase64());
			cardData.setCardGood(true);
			cardData.setisSwiped();

			myXact.setCardData(cardData);
			updateLastFour(swipe);
			if(!isOfflineDecline())
				mHandler.obtainMessage(CardReader.PROCESS_XACT).sendToTarget();
			else
				Logger.getLogger().logString("MP200 offline decline updateForMSR");
		}
		else
		{
			mHandler.obtainMessage(CardReader.MP200_BAD_CARD_READ).sendToTarget();

		}
	}

	/**
	 * Same flow as updateForMSR, except the card is marked EMV and the CVM results decide the
	 * signature requirement, while fallback is not counted.
	 */
	private void updateForEMV(SerialMessage swipe)
	{
		Log("MP200 Update For EMV: " + swipe.length() + " bytes");
		SerialCardData cardData = new SerialCardData();
		if(setMP200Format(swipe, cardData))
		{
			cardData.setEMVCard(true);
			cardData = checkForPin(swipe, cardData);
			checkForDebit(swipe);
			checkForSignature(swipe);
			cardData.setEMVData(swipe.toBase64());
			cardData.setEMVCard(true);
			cardData.setCardGood(true);
			cardData.setisSwiped();

			myXact.setCardData(cardData);
			updateLastFour(swipe);
			if(!isOfflineDecline())
				mHandler.obtainMessage(CardReader.PROCESS_XACT).sendToTarget();
			else
				Logger.getLogger().logString("MP200 offline decline updateForEMV");
		}
		else
		{
			mHandler.obtainMessage(CardReader.MP200_BAD_CARD_READ).sendToTarget();
		}
	}

	private void updateForNFC(SerialMessage swipe)
	{
		Globals.myLogger.logString("MP200 UpdateForNFC()");
		myXact.ProcessAs.setCurrent(ProcessType.NFC);
		// The POS entry mode tag chooses the chip or stripe parser, but ProcessAs stays NFC either
		// way, so sendResponse always builds the NFC continue command for contactless cards.
		if(getMyMP200().isNFC_CHIP(TlvUtil.getValue(swipe.getBytes(), EmvTags.POINT_OF_SERVICE_ENTRY_MODE)))
		{
			updateNFCEMV(swipe);
		}
		else
		{
			updateNFCMSR(swipe);
		}
	}
	private void updateNFCMSR(SerialMessage swipe) {
		Globals.myLogger.logString("MP200 UpdateNFCMSR()");
		Log.i("MP200", "Update For NFC MSR");
		updateForMSR(swipe);
	}
	private void updateNFCEMV(SerialMessage swipe) {
		Globals.myLogger.logString("MP200 UpdateNFCEMV()");
		Log.i("MP200", "Update For NFC EMV");
		updateForEMV(swipe);
	}

	/**
	 * The authorised amount is BCD, so its hex string reads as decimal digits with the last two as
	 * cents. For "000000001250" this gives 12.50; with Amount 10.00 and Tax 0.50, Tip becomes
	 * 2.00. Tip is assigned only at the end, so any exception leaves it unchanged.
	 */
	private void updateTipAmount(SerialMessage swipe)
	{
		SerialMessage temp;
		try {
			String tipAmount;
			temp = new SerialMessage(TlvUtil.getValue(swipe.getBytes(), EmvTags.AMOUNT_AUTHORISED_NUMERIC));
			tipAmount = temp.toHexString();
			if(tipAmount != null)
			{
				tipAmount = tipAmount.substring(0, tipAmount.length() - 2) + "." + tipAmount.substring(tipAmount.length() - 2);
				BigDecimal realTipAmount = new BigDecimal(tipAmount).subtract(myXact.Amount.add(myXact.Tax));
				myXact.Tip = realTipAmount;
			}
		}
		catch(Exception e)
		{
			Log("updateTipAMount Exception: " + e.getMessage());
		}
	}
	/**
	 * The tag bytes are turned into hex and back into text, then split on "/" as LAST/FIRST. With
	 * no "/", LastName is still set before name[1] throws, and FirstName stays as it was.
	 */
	private void updateCardHolderName(SerialMessage swipe)
	{
		if(TlvUtil.getValue(swipe.getBytes(), EmvTags.CARDHOLDER_NAME) !=  null)
		{
			String cardName;
			String name[];
			cardName = ePNStringUtils.fromHexString(ePNStringUtils.toHexString(TlvUtil.getValue(swipe.getBytes(), EmvTags.CARDHOLDER_NAME)));
			name = cardName.split("/");
			if(name.length > 0)
			{
				try
				{
					myXact.LastName = name[0].trim();
					myXact.FirstName = name[1].trim();
				}
				catch(Exception e)
				{
					Log("updateCardHoldrName Exception: " + e.getMessage());
				}
			}
		}
	}
	/**
	 * For a hex value "271231" this passes "12" then "27" to SetExpire.
	 */
	private void updateExpiration(SerialMessage swipe)
	{
		SerialMessage temp;
		String expireDate;
		try
		{
			temp = new SerialMessage(TlvUtil.getValue(swipe.getBytes(), EmvTags.APP_EXPIRATION_DATE));
			expireDate = temp.toHexString();
			if(expireDate != null)
				myXact.CardData.SetExpire(expireDate.substring(2, 4), expireDate.substring(0, 2));
		}
		catch(Exception e)
		{
			Log("updateExpiration Exception: " + e.getMessage());
		}
	}
	/**
	 * Joins the KSN tag value and the encrypted-data tag value into one message; any exception
	 * returns false, which both callers treat as a bad card read.
	 */
	private boolean setMP200Format(SerialMessage swipe, SerialCardData cardData) {
		SerialMessage KSN;
		try
		{
			KSN = new SerialMessage(TlvUtil.getValue(swipe.getBytes(), EmvTags.P2PE_KSN_DATA));
			KSN.appendBytes(TlvUtil.getValue(swipe.getBytes(), EmvTags.P2PE_ENCRYPTED_DATA));
			cardData.SetEncrypted("MP200", KSN);
			return true;
		}
		catch(Exception e)
		{
			Globals.myLogger.logString("MP200 :Unable to parse EncData");
			return false;
		}
	}
	/**
	 * A debit card turns SALE into type 4 and RETURN into type 5; other types are left alone. This
	 * runs after the trigger command was built, so that command is unaffected.
	 */
	private void checkForDebit(SerialMessage swipe)
	{
		SerialMessage PaymentCardType;
		try
		{
			PaymentCardType = new SerialMessage(TlvUtil.getValue(swipe.getBytes(), EmvTags.PAYMENT_CARD_TYPE));

			if(!ePNStringUtils.isEmptyORNull(PaymentCardType.toAllHexString()))
			{
				if(getMyMP200().is_debit(PaymentCardType.getByte(0)))
				{
					if(myXact.getTranType() == TransactionType.SALE)
					{
						myXact.setTranType(4);
					}
					else if(myXact.getTranType() == TransactionType.RETURN)
					{
						myXact.setTranType(5);
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.e(tag, "Payment Card Type not provided.");
		}
	}
	/**
	 * needsSignature becomes the opposite of skip_Signature on the CVM hex; a missing or empty tag
	 * leaves it unchanged.
	 */
	private void checkForSignature(SerialMessage swipe)
	{
		SerialMessage cvm;
		try
		{
			cvm = new SerialMessage(TlvUtil.getValue(swipe.getBytes(), EmvTags.CVM_RESULTS));
			if(cvm != null)
			{
				if(!ePNStringUtils.isEmptyORNull(cvm.toAllHexString()))
				{
					myXact.setNeedsSignature(!getMyMP200().skip_Signature(cvm.toAllHexString()));
				}
			}
		}
		catch (Exception e)
		{
			Log("************");
			Log.e(tag, "CVM not provided");
			Log("************");
		}
	}
	/**
	 * The PIN block and its KSN are stored only when the PIN block tag is non-empty; the same card
	 * data object is returned even after an exception.
	 */
	private SerialCardData checkForPin(SerialMessage swipe, SerialCardData cardData) {
		SerialMessage PINBlock;
		try
		{
			PINBlock = new SerialMessage(TlvUtil.getValue(swipe.getBytes(), EmvTags.DUKPT_ENCRYPTED_ONLINE_PIN_BLOCK));
			if(!StringUtils.isEmpty(PINBlock.toHexString()))
			{
				cardData.setPinBlock(PINBlock);
				cardData.setKeySerial(new SerialMessage(TlvUtil.getValue(swipe.getBytes(), EmvTags.ONLINE_PIN_KSN)));
			}
		}
		catch(Exception e)
		{
			Log("CheckForPin Exception: " + e.getMessage());
		}
		return cardData;
	}

	// Counts fallback entries (entry mode 0x80); a second one in a row flags a double fallback
	private void checkForFallback(SerialMessage swipe) {
		SerialMessage entryMode;
		try
		{

			entryMode = new SerialMessage(TlvUtil.getValue(swipe.getBytes(), EmvTags.POINT_OF_SERVICE_ENTRY_MODE));
			if(!StringUtils.isEmpty(entryMode.toAllHexString()))
			{
				// -128 is the signed byte value of 0x80. Starting from 0, the first fallback
				// raises the counter to 1, and the second sets the double-fallback flag and resets
				// it to 0.
				if(entryMode.getByte(0) == -128)
				{
					if(Globals.getFallbacks() == 1)
					{
						Globals.setDoubleFallbacks(true);
						Globals.setFallbacks(0);
					}
					else
						Globals.fallbacks++;
				}
				else
					Globals.setFallbacks(0);
			}
			else
				Globals.setFallbacks(0);
		}
		catch(Exception e)
		{
			Globals.setFallbacks(0);
		}
	}

	/**
	 * The last four digits are the text after the last "FF", with spaces and F removed. For
	 * "123456FFFFFF7890", lastIndexOf gives 10, so the last four are "7890" and the masked PAN
	 * becomes "1234560000007890". A trailing F (odd-length PAN) is cut off before the remaining Fs
	 * become 0.
	 */
	private void updateLastFour(SerialMessage swipe)
	{
		SerialMessage temp;
		try
		{
			temp = new SerialMessage(TlvUtil.getValue(swipe.getBytes(), EmvTags.PAN_MASKED));
			String maskedPan = temp.toHexString();
			Log.i(tag, "Masked Pan: " + maskedPan);
			if(maskedPan != null)
			{
				myXact.getCardData().setsLastFour(maskedPan.substring(maskedPan.lastIndexOf("FF") + 2, maskedPan.length()).replace(" ", "").replace("F", ""));
				if(maskedPan.endsWith("F"))
				{
					myXact.getCardData().setMaskedPan(maskedPan.substring(0, maskedPan.length() - 1).replace("F", "0"));
				}
				else
				{
					myXact.getCardData().setMaskedPan(maskedPan.replace("F", "0"));
				}
			}
		}
		catch(Exception e)
		{
			Log.i(tag, "getLastFour Exception: " + e.getMessage());
		}

	}

	/**
	 * Approves when ResponseChar equals the localized y_char string, ignoring case; otherwise
	 * declines.
	 */
	private SerialMessage sendContinueMSR() {
		SerialMessage continuePayment = new SerialMessage(EmvTags.MSR_CONTINUE_PAYMENT);
		if(myXact.ResponseChar.equalsIgnoreCase(mContext.getString(R.string.y_char)))
			continuePayment.appendBytes(EmvTags.APPROVE);
		else
			continuePayment.appendBytes(EmvTags.DECLINE);
		continuePayment.addLRCForEMV();
		continuePayment.prependLength();
		return continuePayment;
	}
	/**
	 * With no response data the command carries ARC plus the verdict. With data, ARC, the verdict
	 * and the decoded tags are added only if has_Approval_Or_Decline accepts them; otherwise only
	 * the command prefix is sent.
	 */
	private SerialMessage sendContinueNFC(boolean isApproved, String EMVResponseData) {
		SerialMessage continuePayment = new SerialMessage(EmvTags.NFC_CONTINUE_PAYMENT);
		if(EMVResponseData == null)
		{
			continuePayment.appendBytes(EmvTags.ARC);
			if(isApproved)
				continuePayment.appendBytes(EmvTags.APPROVE);
			else
				continuePayment.appendBytes(EmvTags.DECLINE);
		}
		else
		{
			byte[] responseTags = SerialMessage.fromBase64(EMVResponseData);
			if(getMyMP200().has_Approval_Or_Decline(responseTags))
			{
				continuePayment.appendBytes(EmvTags.ARC);
				if(isApproved)
					continuePayment.appendBytes(EmvTags.APPROVE);
				else
					continuePayment.appendBytes(EmvTags.DECLINE);

				continuePayment.appendBytes(responseTags);
			}
		}
		continuePayment.addLRCForEMV();
		continuePayment.prependLength();
		Log.i(tag, "Continue Payment: " + continuePayment.toHexString());
		return continuePayment;
	}
	/**
	 * Same rules as sendContinueNFC, with the null-data case split by approval and the ICC command
	 * prefix.
	 */
	private SerialMessage sendContinueEMV(boolean isApproved, String EMVResponseData) {
		SerialMessage continuePayment = new SerialMessage(EmvTags.ICC_CONTINUE_PAYMENT);
		if(!isApproved && EMVResponseData == null)
		{
			continuePayment.appendBytes(EmvTags.ARC);
			continuePayment.appendBytes(EmvTags.DECLINE);
		}
		else if(EMVResponseData == null && isApproved)
		{
			continuePayment.appendBytes(EmvTags.ARC);
			continuePayment.appendBytes(EmvTags.APPROVE);
		}
		else
		{
			byte[] responseTags = SerialMessage.fromBase64(EMVResponseData);
			Log.i(tag, "EMV Response Data: " + responseTags.toString());
			if(getMyMP200().has_Approval_Or_Decline(responseTags))
			{
				continuePayment.appendBytes(EmvTags.ARC);
				if(isApproved)
					continuePayment.appendBytes(EmvTags.APPROVE);
				else
					continuePayment.appendBytes(EmvTags.DECLINE);

				continuePayment.appendBytes(responseTags);
			}
		}

		continuePayment.addLRCForEMV();
		continuePayment.prependLength();
		Log.i(tag, "Continue Payment: " + continuePayment.toHexString());
		return continuePayment;
	}

	private void setMyMP200(MP200 myMP200) {
		this.myMP200 = myMP200;
	}

	private MP200 getMyMP200() {
		return myMP200;
	}

	/**
	 * A system error and a tamper alert both post MP200_ERROR with the call-support text.
	 */
	@Override
	public void err_system_error() {
		Globals.myLogger.logString("MP200: ERR_SYSTEM_ERROR");
		mHandler.obtainMessage(CardReader.MP200_ERROR, mContext.getString(R.string.mp200_call_support_error)).sendToTarget();
	}

	@Override
	public void err_low_battery() {
		Globals.getMyLogger().logString("MP200ERR_LOW_BATTERY");
		mHandler.obtainMessage(CardReader.MP200_LOW_BATTRRY).sendToTarget();
	}

	@Override
	public void err_tamper_detected() {
		Globals.myLogger.logString("MP200: ERR_TAMPER_DETECTED");
		mHandler.obtainMessage(CardReader.MP200_ERROR, mContext.getString(R.string.mp200_call_support_error)).sendToTarget();
	}

	/**
	 * Runs an entry-only transaction with this object as its listener; when it finishes,
	 * onEntryOnlyTaskFinished posts OFFLINE_DECLINE.
	 */
	@Override
	public void err_transaction_error() {
		Globals.myLogger.logString("MP200: ERR_TRANSACTION_ERROR");
		ProcessEntryOnlyTransaction AttemptForcedPU = new ProcessEntryOnlyTransaction(mContext, myXact);
		AttemptForcedPU.setpListener(this);
		AttemptForcedPU.execute(mContext.getString(R.string.emv_error), mContext.getString(R.string.emv_xact_error));
	}

	@Override
	public void err_transaction_timeout() {
		Globals.myLogger.logString("MP200 :ERR_TRANSACTION_TIMEOUT");
		mHandler.obtainMessage(CardReader.XACT_TIMEOUT).sendToTarget();
	}

	@Override
	public void err_transaction_cancelled() {
		Globals.myLogger.logString("MP200 ERR_TRANSACTION_CANCELLED");
		mHandler.obtainMessage(CardReader.XACT_CANCELLED, mContext.getString(R.string.cancel_btn_pressed_error)).sendToTarget();
	}

	@Override
	public void err_card_error() {
		Globals.myLogger.logString("MP200 :ERR_CARD_ERROR");
		// defaultString turns a null response into "", so a missing host response falls through to
		// CALL_SUPPORT instead of reversal.
		if(StringUtils.defaultString(myXact.getResponseChar()).equalsIgnoreCase("Y"))
		{
			Globals.myLogger.logString("MP200ERR_CARD_ERROR Needs Reversal");
			myXact.prepareForReversal();
			mHandler.obtainMessage(CardReader.XACT_REVERSAL).sendToTarget();
		}
		else
			mHandler.obtainMessage(CardReader.CALL_SUPPORT, mContext.getString(R.string.mp200_call_support_error)).sendToTarget();
	}

	@Override
	public void err_card_removed() {
		Globals.myLogger.logString("MP200 :ERR_CARD_REMOVED");
		// Uses isApproved, not the response character, to decide whether a removed card needs a
		// reversal.
		if(myXact.isApproved())
		{
			myXact.prepareForReversal();
			mHandler.obtainMessage(CardReader.XACT_REVERSAL).sendToTarget();
		}
		else
			mHandler.obtainMessage(CardReader.CARD_REMOVED, mContext.getString(R.string.card_removed_error)).sendToTarget();
	}

	@Override
	public void err_invalid_mag_stripe() {
		// Only logs; no message is posted to the handler.
		Globals.myLogger.logString("MP200 INVALID_MAGSTRIPE");
	}

	@Override
	public void err_security_error() {
		Globals.myLogger.logString("MP200 ERR_SECURITY_ERROR");
		mHandler.obtainMessage(CardReader.CALL_SUPPORT, mContext.getString(R.string.mp200_call_support_error)).sendToTarget();
	}

	@Override
	public void err_command_timeout() {
		Globals.myLogger.logString("MP200 ERR_COMMAND_TIMEOUT");
		mHandler.obtainMessage(CardReader.MP200_ERROR, mContext.getString(R.string.connection_failure_error)).sendToTarget();
	}

	@Override
	public void err_command_lrc_fail() {
		Globals.getMyLogger().logString("MP200 ERR_COMMAND_LRC_FAIL");
		mHandler.obtainMessage(CardReader.CALL_SUPPORT, mContext.getString(R.string.mp200_call_support_error)).sendToTarget();
	}

	@Override
	public void err_invalid_command() {
		Globals.myLogger.logString("MP200: ERR_INVALID_COMMAND");
		mHandler.obtainMessage(CardReader.CALL_SUPPORT, mContext.getString(R.string.mp200_call_support_error)).sendToTarget();
	}

	@Override
	public void err_invalid_parameter() {
		Globals.myLogger.logString("MP200: ERR_INVALID_PARAMETER");
		mHandler.obtainMessage(CardReader.CALL_SUPPORT, mContext.getString(R.string.mp200_call_support_error)).sendToTarget();
	}

	@Override
	public void onEntryOnlyTaskFinished() {
		mHandler.obtainMessage(CardReader.OFFLINE_DECLINE).sendToTarget();
	}

}

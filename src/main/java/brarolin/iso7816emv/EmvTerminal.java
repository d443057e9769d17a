/*
 * Builds a default byte value for a requested tag at the requested length. Each recognised tag
 * gets a fixed value, the current date, or random bytes. Fixed and date values are copied in from
 * the left, then cut or zero-padded to fit. Unrecognised tags yield all zero bytes. The class has
 * only static members and cannot be instantiated.
 */
package brarolin.iso7816emv;

import brarolin.model.enums.CountryCodeEnum;
import brarolin.model.enums.CurrencyEnum;
import brarolin.model.enums.TransactionTypeEnum;

import fr.devnied.bitlib.BytesUtils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances of this class can be used to generate default / simulated values
 * 
 */
public final class EmvTerminal {

	/**
	 * One shared generator, used only to fill the unpredictable number.
	 */
	private final static SecureRandom random = new SecureRandom();

	public static byte[] constructValue(TagAndLength obj) {

		// The output length always equals obj.getLength(), whatever the default value's own
		// length.
		byte[] result = new byte[obj.getLength()];
		byte[] defValue = null;

		if (obj.getTag() == EmvTags.TERMINAL_TRANSACTION_QUALIFIERS) {
			TerminalTransactionQualifiers ttq = new TerminalTransactionQualifiers();
			ttq.setContactlessEMVmodeSupported(true);
			ttq.setReaderIsOfflineOnly(true);
			defValue = ttq.getBytes();
		} else if (obj.getTag() == EmvTags.TERMINAL_COUNTRY_CODE) {
			defValue = BytesUtils.fromString(StringUtils.leftPad(String.valueOf(CountryCodeEnum.FR.getNumeric()),
					obj.getLength() * 2, "0"));
		} else if (obj.getTag() == EmvTags.TRANSACTION_CURRENCY_CODE) {
			// The code is left-padded to two hex digits per byte, so code 978 at length 2 becomes
			// "0978", giving bytes 09 78.
			defValue = BytesUtils.fromString(StringUtils.leftPad(String.valueOf(CurrencyEnum.EUR.getISOCodeNumeric()),
					obj.getLength() * 2, "0"));
		} else if (obj.getTag() == EmvTags.TRANSACTION_DATE) {
			// Today's date as yyMMdd, six digits packed two per byte into 3 bytes.
			defValue = BytesUtils.fromString(new SimpleDateFormat("yyMMdd").format(new Date()));
		} else if (obj.getTag() == EmvTags.TRANSACTION_TYPE) {
			defValue = new byte[] { TransactionTypeEnum.PURCHASE.getKey() };
		} else if (obj.getTag() == EmvTags.AMOUNT_AUTHORISED_NUMERIC) {
			defValue = BytesUtils.fromString("00");
		} else if (obj.getTag() == EmvTags.TERMINAL_TYPE) {
			defValue = new byte[] { 0x22 };
		} else if (obj.getTag() == EmvTags.TERMINAL_CAPABILITIES) {
			defValue = new byte[3];
			defValue[0] = (byte) 0xE0;
			defValue[1] = (byte) 0xA0;
		} else if (obj.getTag() == EmvTags.ADDITIONAL_TERMINAL_CAPABILITIES) {
			defValue = new byte[5];
			defValue[0] = (byte) 0x8E;
			defValue[2] = (byte) 0xB0;
			defValue[3] = (byte) 0x50;
			defValue[4] = (byte) 0x05;
		} else if (obj.getTag() == EmvTags.DS_REQUESTED_OPERATOR_ID) {
			defValue = BytesUtils.fromString("7345123215904501");
		} else if (obj.getTag() == EmvTags.UNPREDICTABLE_NUMBER) {
			// Writes straight into result and leaves defValue null, so the copy below is skipped
			// and the whole field stays random.
			random.nextBytes(result);
		}

		if (defValue != null) {
			// Copies only the shorter length, so a longer default is cut on the right and a
			// shorter one leaves trailing zero bytes.
			System.arraycopy(defValue, 0, result, 0, Math.min(defValue.length, result.length));
		}

		return result;
	}

	/**
	 * Private so the class is used only through its static method.
	 */
	private EmvTerminal() {
	}
}

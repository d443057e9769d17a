package brarolin.iso7816emv;

import fr.devnied.bitlib.BytesUtils;

/**
 * EMV tags (numbers from EMV Book 3 and the contactless books) and the reader's private tags
 * (DFxx), plus the fixed byte strings of the reader's command frames.
 * <p>
 * Reader command bodies are one command byte followed by TLV items; a value that follows
 * getTagBytes() starts with its one-byte length, as MENU_ENABLED / MENU_DISABLED do.
 * Tags are compared by identity, so each tag exists once, here.
 */
public final class EmvTags {

	// Terminal data (EMV Book 3 / Book 4)
	public static final Tag TERMINAL_TRANSACTION_QUALIFIERS = new Tag("9F66");
	public static final Tag TERMINAL_COUNTRY_CODE = new Tag("9F1A");
	public static final Tag TRANSACTION_CURRENCY_CODE = new Tag("5F2A");
	public static final Tag TRANSACTION_DATE = new Tag("9A");
	public static final Tag TRANSACTION_TYPE = new Tag("9C");
	public static final Tag AMOUNT_AUTHORISED_NUMERIC = new Tag("9F02");
	public static final Tag TERMINAL_TYPE = new Tag("9F35");
	public static final Tag TERMINAL_CAPABILITIES = new Tag("9F33");
	public static final Tag ADDITIONAL_TERMINAL_CAPABILITIES = new Tag("9F40");
	public static final Tag DS_REQUESTED_OPERATOR_ID = new Tag("9F5C");
	public static final Tag UNPREDICTABLE_NUMBER = new Tag("9F37");
	public static final Tag AUTHORISATION_RESPONSE_CODE = new Tag("8A");
	public static final Tag POINT_OF_SERVICE_ENTRY_MODE = new Tag("9F39");
	public static final Tag CARDHOLDER_NAME = new Tag("5F20");
	public static final Tag APP_EXPIRATION_DATE = new Tag("5F24");
	public static final Tag CVM_RESULTS = new Tag("9F34");

	// Reader private tags: requests
	public static final Tag ENABLE_SCR = new Tag("DF02");
	public static final Tag ENABLE_CTLS_SCR = new Tag("DF03");
	public static final Tag SELECT_AID = new Tag("DF04");

	// Reader private tags: card data in the transaction-ready frame
	public static final Tag PAYMENT_CARD_TYPE = new Tag("DF10");
	public static final Tag P2PE_KSN_DATA = new Tag("DF11");
	public static final Tag P2PE_ENCRYPTED_DATA = new Tag("DF12");
	public static final Tag DUKPT_ENCRYPTED_ONLINE_PIN_BLOCK = new Tag("DF13");
	public static final Tag ONLINE_PIN_KSN = new Tag("DF14");
	public static final Tag PAN_MASKED = new Tag("DF15");

	/** Tag of the tip menu switch; a MENU_ENABLED or MENU_DISABLED value follows */
	public static final byte[] TIP_MENU_COMMAND = { (byte) 0xDF, 0x01 };
	/** Length 1, value 1 */
	public static final byte[] MENU_ENABLED = { 0x01, 0x01 };
	/** Length 1, value 0 */
	public static final byte[] MENU_DISABLED = { 0x01, 0x00 };

	// Tag and length of the transaction data in the trigger payment command (0x6A)
	public static final byte[] TRIGGER_PAYMENT_TRAN_TYPE_TAG = { (byte) 0x9C, 0x01 };
	public static final byte[] TRIGGER_PAYMENT_AMOUNT_TAG = { (byte) 0x9F, 0x02, 0x06 };
	public static final byte[] TRIGGER_PAYMENT_TRAN_DATE_TAG = { (byte) 0x9A, 0x03 };
	public static final byte[] TRIGGER_PAYMENT_TRAN_TIME_TAG = { (byte) 0x9F, 0x21, 0x03 };

	/** Authorisation response code item: tag 8A, length 2; APPROVE or DECLINE follows */
	public static final byte[] ARC = { (byte) 0x8A, 0x02 };
	/** ARC "00" */
	public static final byte[] APPROVE = { 0x30, 0x30 };
	/** ARC "05" */
	public static final byte[] DECLINE = { 0x30, 0x35 };

	/** Continue commands, one per card-ready code: 'r' chip (R), 's' swipe (S), 't' contactless (T) */
	public static final byte[] ICC_CONTINUE_PAYMENT = { 0x72 };
	public static final byte[] NFC_CONTINUE_PAYMENT = { 0x74 };
	/** The swipe continue carries the ARC item itself; APPROVE or DECLINE follows */
	public static final byte[] MSR_CONTINUE_PAYMENT = { 0x73, (byte) 0x8A, 0x02 };

	/** Complete cancel frame: length 0002, command 'c', LRC */
	public static final byte[] CANCEL_COMMAND = { 0x00, 0x02, 0x63, 0x63 };

	/** Name of the decline image, sent in the display image command (0x67) */
	public static final byte[] DISPLAY_DECLINE = "DECLINED".getBytes();

	/**
	 * One BER-TLV tag
	 */
	public static final class Tag {

		private final byte[] tagBytes;

		private Tag(final String pHex) {
			tagBytes = BytesUtils.fromString(pHex);
		}

		public byte[] getTagBytes() {
			return tagBytes;
		}
	}

	private EmvTags() {
	}
}

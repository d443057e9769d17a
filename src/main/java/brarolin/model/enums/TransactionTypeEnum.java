package brarolin.model.enums;

/**
 * EMV transaction types (tag 9C), with their code
 */
public enum TransactionTypeEnum {

	PURCHASE((byte) 0x00);

	private final byte key;

	private TransactionTypeEnum(final byte key) {
		this.key = key;
	}

	public byte getKey() {
		return key;
	}
}

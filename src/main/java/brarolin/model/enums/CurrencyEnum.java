package brarolin.model.enums;

/**
 * ISO 4217 currencies, with their numeric code
 */
public enum CurrencyEnum {

	EUR(978);

	private final int isoCodeNumeric;

	private CurrencyEnum(final int isoCodeNumeric) {
		this.isoCodeNumeric = isoCodeNumeric;
	}

	public int getISOCodeNumeric() {
		return isoCodeNumeric;
	}
}

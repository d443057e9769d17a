package brarolin.model.enums;

/**
 * ISO 3166-1 countries, with their numeric code
 */
public enum CountryCodeEnum {

	FR(250);

	private final int numeric;

	private CountryCodeEnum(final int numeric) {
		this.numeric = numeric;
	}

	public int getNumeric() {
		return numeric;
	}
}

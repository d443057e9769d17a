package brarolin.enums;

/**
 * This enumeration represents the different types of value which can be found
 * in an EMV tag
 * 
 */
public enum TagValueTypeEnum {
	/**
	 * DOL values list tags with lengths, and TEMPLATE values contain nested tags.
	 */
	BINARY, NUMERIC, TEXT, MIXED, DOL, TEMPLATE
}

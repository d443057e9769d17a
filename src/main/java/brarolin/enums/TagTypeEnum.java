/*
 * Two-value enumeration classifying a tag as PRIMITIVE or CONSTRUCTED.
 */
package brarolin.enums;

public enum TagTypeEnum {
	PRIMITIVE, CONSTRUCTED
}

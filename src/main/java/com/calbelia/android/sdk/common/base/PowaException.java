package com.calbelia.android.sdk.common.base;

/**
 * Unchecked, so SDK methods throw it without declaring it.
 */
public class PowaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PowaException(String tag, String message) {
		super(tag + ": " + message);
	}
}

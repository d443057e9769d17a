package com.symevan;

/**
 * One event from the audio reader. For data events the value is the reader's reply as
 * space-separated two-digit hex bytes, such as "01 04"; other events carry an empty value.
 */
public class SwipeEvent
{
	private String value;

	public SwipeEvent(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}

package com.symevan.enums;

/**
 * What the Bluetooth reader reports about its chip card slot.
 */
public enum CardDetected
{
	INSERTED
}

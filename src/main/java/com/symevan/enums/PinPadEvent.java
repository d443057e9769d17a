package com.symevan.enums;

/**
 * Key events of a reader's pin pad. The readers used here have none, so no event is defined.
 */
public enum PinPadEvent
{
}

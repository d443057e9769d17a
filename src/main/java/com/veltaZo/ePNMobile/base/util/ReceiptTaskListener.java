/*
 * Declares a single no-argument callback, OnReceiptTaskFinished, for implementers.
 */
package com.veltaZo.ePNMobile.base.util;

public interface ReceiptTaskListener {
	public void OnReceiptTaskFinished();
}

package com.calbelia.android.sdk.powapos.core.abstracts;

import android.graphics.Bitmap;

import com.calbelia.android.sdk.common.base.PowaDevice;

public interface PowaPrinter extends PowaDevice {
	/**
	 * Prints text on the printer. The result is reported through the
	 * <code>onPrintJobCompleted</code> callback.
	 * 
	 * @param utf
	 *            The string to print
	 */
	public abstract void printText(String utf);

	/**
	 * The bitmap counterpart of printText.
	 */
	public abstract void printImage(Bitmap data);
}

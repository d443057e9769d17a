package com.symevan.utils;

import android.os.Build;

/**
 * The phone's maker and model, which decide how audio frames are shaped.
 */
public final class DeviceUtils
{
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}
}

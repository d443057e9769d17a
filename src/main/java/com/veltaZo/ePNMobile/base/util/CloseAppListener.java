/*
 * Callback receiving true when the app should close, false otherwise.
 */
package com.veltaZo.ePNMobile.base.util;

public interface CloseAppListener {
	
	public abstract void onCloseApp(boolean close);

}

package com.calbelia.android.sdk.powapos.core.abstracts;

import com.calbelia.android.sdk.common.base.PowaDevice;

/**
 * Neither method returns the drawer state. It arrives later through onCashDrawerStatus.
 */
public interface PowaCashDrawer extends PowaDevice {
	/**
	 * Opens the cash drawer.
	 * 
	 * <p>
	 * The status of the cash drawer is reported through the
	 * <code>onCashDrawerStatus</code> callback.
	 * 
	 */
	public abstract void openCashDrawer();

	/**
	 * Requests for the current status of the cash drawer. After this call, the
	 * result can be retrieved by the <code>onCashDrawerStatus</code> callback.
	 * 
	 */
	public abstract void requestCashDrawerStatus();
}

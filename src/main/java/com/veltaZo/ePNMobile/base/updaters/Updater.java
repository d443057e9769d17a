/*
 * Card reader updater contract: check first, then apply firmware and configuration updates.
 */
package com.veltaZo.ePNMobile.base.updaters;

public interface Updater
{

	boolean needsUpdate();
	void checkForUpdate();
	void updateConfiguration();
	void updateFirmware();
	void updateAll();

	void setUpdateListener(UpdateListener listener);
	
}

package com.veltaZo.ePNMobile.base.util;

/**
 * Told by UpdateTask how the configuration download ended.
 */
public interface UpdateConfigListener {
	public void onUpdateComplete();

	public void onUpdateFailure(String reason);
}

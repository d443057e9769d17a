/*
 * Callback for when an entry-only post and its response parsing finish.
 */
package com.veltaZo.ePNMobile.base.util;

public interface ProcessEntryOnlyListener {
	public void onEntryOnlyTaskFinished();
}

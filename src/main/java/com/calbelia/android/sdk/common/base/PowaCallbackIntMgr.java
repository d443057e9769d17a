package com.calbelia.android.sdk.common.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the registered callbacks; subclasses dispatch each event to every one of them.
 */
public abstract class PowaCallbackIntMgr<T extends PowaCallbackInt> {

	protected List<T> listeners;

	public PowaCallbackIntMgr() {
		reset();
	}

	public void addListener(T listener) {
		listeners.add(listener);
	}

	public void removeListener(T listener) {
		listeners.remove(listener);
	}

	/**
	 * Drops every listener.
	 */
	public void reset() {
		listeners = new ArrayList<T>();
	}
}

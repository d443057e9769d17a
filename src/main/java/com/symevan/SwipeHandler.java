package com.symevan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the audio reader drivers: keeps the registered SwipeListeners, to which the driver
 * reports the reader's events. AudioCommandSender takes the handler it sends frames for.
 */
public abstract class SwipeHandler
{
	// Events come from the driver's own thread while listeners are added and removed.
	protected final List<SwipeListener> listeners = new CopyOnWriteArrayList<SwipeListener>();

	public void addSwipeListener(SwipeListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public void removeSwipeListener(SwipeListener listener) {
		this.listeners.remove(listener);
	}
}

package com.calbelia.android.sdk.common.base;

import android.content.Context;

/**
 * A connection to a device that carries frames both ways. What happens on it is reported through
 * ConnectionEvents.
 */
public abstract class PowaDeviceConn {

	protected Context context;
	protected ConnectionEvents events;

	public PowaDeviceConn(Context context, ConnectionEvents events) {
		this.context = context;
		this.events = events;
	}

	public abstract void bind();

	public abstract void unbind();

	public abstract boolean isBound();

	public abstract void send(byte[] data);

	public interface ConnectionEvents {
		void onBound();

		void onUnbound();

		void onError(Error error);

		void onReceive(byte[] data);
	}

	public enum Error {
		CONNECTION_FAILED, USB_READING_FAILED, USB_SENDING_FAILED
	}
}

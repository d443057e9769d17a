package com.symevan;

/**
 * Receives the audio reader's events from a SwipeHandler.
 */
public interface SwipeListener
{
	/** The reader answered on the audio jack. */
	void onConnected(SwipeEvent event);

	/** The reader left the audio jack. */
	void onDisconnected(SwipeEvent event);

	/** A chip card sits in the reader's slot. */
	void onICDetected(SwipeEvent event);

	/** Data from the reader is coming in; onParseData follows with the whole reply. */
	void onReadData(SwipeEvent event);

	/** A complete reply from the reader, as hex bytes (see SwipeEvent). */
	void onParseData(SwipeEvent event);

	/** The audio line was powered on. */
	void onStarted(SwipeEvent event);

	/** The audio line was powered off. */
	void onStopped(SwipeEvent event);
}

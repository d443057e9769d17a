package com.calbelia.android.sdk.common.communication;

import android.os.Handler;
import android.os.Looper;

import com.calbelia.android.sdk.common.base.PowaDeviceConn;
import com.calbelia.android.sdk.common.base.PowaLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A request: its data goes out as one or more chunks, each a frame answered by the device before
 * the next is sent. The answer to the last chunk is the reply, passed to dataReceived; a subclass
 * hands its value to the Receiver through notify. When a chunk gets no answer within timeout ms,
 * the request is reset and the event receiver gets onError.
 */
public abstract class PowaReqMsg extends PowaMsg {

	private static final String TAG = "PowaReqMsg";

	/** ms to wait for the answer to a chunk */
	protected int timeout = 5000;
	/** Frames still to be sent, each with room for the header in its first HEADER_LENGTH bytes */
	protected List<byte[]> dataChunks;
	protected int currentChunk;
	/** Bytes of data per chunk */
	protected int totalChunk;
	protected boolean isSending;
	protected boolean isLast;

	private Receiver receiver;
	/** Timeouts run on the main thread, where the connections deliver what they receive */
	private Handler timeoutHandler = new Handler(Looper.getMainLooper());
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			PowaLog.getInstance().log(TAG, "No answer in " + timeout + " ms");
			reset();
			if (event != null) {
				event.onError("Timeout");
			}
		}
	};

	public PowaReqMsg(PowaDeviceConn connection, Receiver receiver) {
		super(connection);
		this.receiver = receiver;
	}

	/**
	 * Sends all data as one chunk.
	 */
	@Override
	protected void sendData(byte[] data) {
		isSending = true;
		currentChunk = 0;
		totalChunk = data.length;
		dataChunks = new ArrayList<byte[]>();
		dataChunks.add(copyOfRange(data, 0, data.length));
		sendChunk();
	}

	/**
	 * A chunk frame holding original[from..to) after room for the header.
	 */
	protected byte[] copyOfRange(byte[] original, int from, int to) {
		byte[] copy = new byte[PowaMsgHeader.HEADER_LENGTH + to - from];
		System.arraycopy(original, from, copy, PowaMsgHeader.HEADER_LENGTH, to - from);
		return copy;
	}

	public void sendChunk() {
		byte[] chunk = dataChunks.get(currentChunk);
		currentChunk++;
		isLast = currentChunk >= dataChunks.size();
		sendFrame(chunk);
		startTimeout();
	}

	/**
	 * The answer to the chunk sent last: sends the next chunk, or after the last one ends the
	 * request and passes the answer on as the reply.
	 */
	@Override
	public void onReceive(byte[] packet) {
		if (!isSending) {
			return;
		}
		stopTimeout();
		if (hasSequence) {
			PowaMsgHeader.incSequenceIn(header.getDeviceType());
		}
		if (!isLast) {
			sendChunk();
		} else {
			reset();
			dataReceived(packet);
		}
	}

	@Override
	public void reset() {
		stopTimeout();
		isSending = false;
	}

	protected void startTimeout() {
		timeoutHandler.removeCallbacks(timeoutRunnable);
		timeoutHandler.postDelayed(timeoutRunnable, timeout);
	}

	public void stopTimeout() {
		timeoutHandler.removeCallbacks(timeoutRunnable);
	}

	/**
	 * Hands the reply and its value to the receiver.
	 */
	protected void notify(byte[] data, Object result) {
		if (receiver != null) {
			receiver.onReceive(this, data, result);
		}
	}

	/**
	 * The value of reply data: with an empty separator the data read as text, otherwise its bytes
	 * as unsigned numbers joined by the separator ({1, 0, 2} and "." give "1.0.2").
	 */
	protected Object getDataConverted(byte[] data, String separator) {
		if (separator.isEmpty()) {
			return new String(data);
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(data[i] & 0xFF);
		}
		return text.toString();
	}

	public interface Receiver {
		void onReceive(PowaReqMsg message, byte[] data, Object result);
	}
}

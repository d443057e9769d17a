/*
 * Turns space-separated hex byte strings into 16-bit PCM sample buffers and hands them to a
 * background thread that streams them to an AudioTrack. enqueueFrame adds optional extended header
 * bytes and a mod-256 checksum, and maps each byte through encodeBinary to one level per bit. It
 * then shapes the levels with padFrame in low-latency mode, or with one of two sine-edged
 * modulators otherwise, and appends the result to the shared queue. start launches an
 * AudioPlaybackTask that drains that queue and plays silenceBuffer while it is empty; stop ends
 * that thread, then releases the track.
 */
package com.symevan;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;
import com.symevan.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class AudioCommandSender
{
	/**
	 * Static, so it selects the encoding for every instance: true gives 9 levels per byte shaped
	 * by padFrame, false gives 12 levels shaped by a sine modulator. Both enqueueFrame and
	 * encodeBinary read it, so it should not change while a frame is being built.
	 */
	private static boolean useLowLatency = true;
	private short highSample = 0;
	/**
	 * Volatile because the playback thread polls it as its loop condition, while start and stop
	 * write it from the caller's thread.
	 */
	volatile boolean running = false;
	private int halfBitMicros = 0;
	private Thread playbackThread;
	private int sampleRate = 0;
	private int channel = 0;
	/**
	 * Written by the playback thread whenever the queue is empty; it holds only the low level.
	 */
	short[] silenceBuffer  = null;
	private int samplesPerBit = 0;
	/**
	 * Byte size reported by the platform for stereo 16-bit output at sampleRate. It serves as the
	 * track buffer size, as the multiple that output buffers are rounded up to, and as the write
	 * chunk size in AudioPlaybackTask.
	 */
	int minBufferSize = 0;
	private short lowSample = 0;
	private boolean extendedFrame = false;
	/**
	 * Holds finished short[] buffers; enqueueFrame appends, and the playback task removes from the
	 * head, both while holding the list's monitor.
	 */
	List queue = Collections.synchronizedList(new LinkedList());

	AudioTrack audioTrack;

	/**
	 * Fixes the timing at 1320 microseconds per half bit and 44100 Hz, builds the silence buffer,
	 * and creates a streaming stereo 16-bit track of the minimum size, which AudioUtils then
	 * configures for the given channel.
	 */
	public AudioCommandSender(SwipeHandler handler, int reserved, int audioDelay,
			int channel, short lowSample, short highSample,
			boolean extendedFrame) {
		this.halfBitMicros = 1320;
		this.sampleRate = 44100;

		this.channel = channel;
		this.lowSample = lowSample;
		this.highSample = highSample;
		this.extendedFrame = extendedFrame;

		// samples per bit
		this.samplesPerBit = (this.extendedFrame ? (int) (2.0 * (this.halfBitMicros / 1000.0) / (1000.0 / this.sampleRate)) / 8 : (int) (2.0 * (this.halfBitMicros / 1000.0) / (1000.0 / this.sampleRate)));
		// With halfBitMicros 1320 and sampleRate 44100, samplesPerBit is 116 (or 116 / 8 = 14 for extended frames), so this
		// buffer holds 464 or 56 samples.
		this.silenceBuffer = new short[this.samplesPerBit * 4];
		Arrays.fill(this.silenceBuffer, this.lowSample);

		this.minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize, AudioTrack.MODE_STREAM);
		AudioUtils.configure(this.audioTrack, this.channel);
	}

	/**
	 * Expects hex tokens separated by single spaces; each token and one checksum byte become
	 * fixed-width groups of levels.
	 */
	public final void enqueueFrame(String str) {
		// Extended frames get four fixed header bytes in front, so the caller's first byte lands
		// at index 4.
		String frameHex = this.extendedFrame ? "00 00 00 02 " + str : str;
		String[] hexBytes = frameHex.split(" ");

		int bitGroupWidth = useLowLatency ? 9 : 12;
		// One group per token plus one for the checksum; six tokens in low-latency mode give 9 * 6
		// + 9 = 63 levels, and 81 once the two zero bytes are added.
		int frameLength = bitGroupWidth * hexBytes.length + bitGroupWidth;
		int fc = 0;
		long checksum = 0L;

		short[] frameBuf;
		if (useLowLatency) {
			// the frame is surrounded by a leading and a trailing zero byte
			frameBuf = new short[frameLength + 2 * bitGroupWidth];
			System.arraycopy(encodeBinary(StringUtils.convertHexToBinary("00")), 0, frameBuf, fc, bitGroupWidth);
			fc += bitGroupWidth;
		}
		else {
			frameBuf = new short[frameLength];
		}

		for (int index = 0; index < hexBytes.length; index++) {
			// the header bytes (and the extended length bytes) are not part of the checksum
			if ((index > 3) && !((this.extendedFrame) && (index == 4)) && !((this.extendedFrame) && (index == 5) && (hexBytes.length - 6 >= 255))) {
				// For a plain frame "AA 01 02 03 04 05" only 04 and 05 are summed, giving 9. Index
				// 5 of an extended frame is skipped only when at least 255 tokens follow it.
				checksum += Integer.parseInt(hexBytes[index], 16);
			}

			System.arraycopy(encodeBinary(StringUtils.convertHexToBinary(hexBytes[index])), 0, frameBuf, fc, bitGroupWidth);
			fc += bitGroupWidth;
		}

		// Keeps the low 8 bits of the sum: 0x10A gives "a", padded to "0a" so the checksum is two
		// digits like the other tokens.
		String checksumHex = Long.toHexString(checksum % 256L);
		if (checksumHex.length() == 1) {
			checksumHex = "0" + checksumHex;
		}

		System.arraycopy(encodeBinary(StringUtils.convertHexToBinary(checksumHex)), 0, frameBuf, fc, bitGroupWidth);
		fc += bitGroupWidth;

		if (useLowLatency) {
			System.arraycopy(encodeBinary(StringUtils.convertHexToBinary("00")), 0, frameBuf, fc, bitGroupWidth);

			frameBuf = padFrame(frameBuf);
		}
		else {
			String manufacturer = DeviceUtils.getManufacturer();
			String devModel = DeviceUtils.getModel();
			// Uses the phase-continuous modulator for one listed model, and for non-extended
			// frames on any manufacturer other than the three listed; every other case, including
			// extended frames off that model, uses modulateSine.
			frameBuf = (devModel.equals("SM-T111")) || ((!this.extendedFrame) && (!"htc".equalsIgnoreCase(manufacturer)) && (!"coolpad".equalsIgnoreCase(manufacturer)) && (!"xiaomi".equalsIgnoreCase(manufacturer))) ? modulateSinePhase(frameBuf) : modulateSine(frameBuf);
		}

		// Adds under the same lock that the playback task holds while it checks for emptiness and
		// removes.
		synchronized (this.queue)
		{
			this.queue.add(frameBuf);
			this.queue.notifyAll();
		}
	}

	// Encodes a binary string (least significant bit first) plus a parity bit as sample levels.
	private short[] encodeBinary(String str) {
		int fc = 0;
		int totalBitCount = useLowLatency ? 9 : 12;
		short[] result = new short[totalBitCount];

		// In 12-level mode the byte is framed as high, high, eight data levels, parity, low.
		if (!useLowLatency) {
			result[fc] = this.highSample; fc++;
			result[fc] = this.highSample; fc++;
		}

		// Characters are read from last to first, so a string written most significant bit first,
		// such as "00000011", yields high, high, then six lows. Any character other than '0'
		// counts as one. The string must hold at most 8 characters or the fixed-size result
		// overflows.
		byte[] bytesStr = str.getBytes();
		int checkBit = 0;
		for (int i = bytesStr.length - 1; i >= 0; i--) {
			if (bytesStr[i] == 48)
				bytesStr[i] = 0;
			else {
				bytesStr[i] = 1;
			}
			if (bytesStr[i] == 1)
				result[(fc++)] = this.highSample;
			else {
				result[(fc++)] = this.lowSample;
			}
			// checkBit starts at the first bit handled and XORs in each later one, so it is high
			// exactly when the count of ones is odd: "00000011" gives low and "00000111" gives
			// high. An empty string leaves it low.
			checkBit = i == bytesStr.length - 1 ? bytesStr[i] : checkBit ^ bytesStr[i];
		}

		if (checkBit == 1) result[(fc++)] = this.highSample; else {
			result[(fc++)] = this.lowSample;
		}
		if (!useLowLatency) {
			result[fc] = this.lowSample;
		}

		return result;
	}

	// Low latency encoding: each bit becomes a pulse, long pulses for low bits and short ones for high bits.
	private short[] padFrame(short[] inBuf) {
		// At 44100 Hz a low level becomes 18 high then 18 low samples (420 µs each), and a high
		// level becomes 12 then 12 (280 µs). The buffer reserves 36 samples per level plus 400, so
		// 81 levels ask for 400 + 2916 = 3316; the unused tail stays low.
		int outSize = inBuf.length;
		int longPulseMicros = 420;
		int shortPulseMicros = 280;
		int sLength = this.sampleRate * longPulseMicros / 1000000;
		int short0Length = this.sampleRate * shortPulseMicros / 1000000;
		int outputBuffSize = sLength + sLength;

		int bufSize = 400 + outSize * outputBuffSize;
		// Rounds up to a multiple of minBufferSize, never below it, so the playback task writes
		// whole chunks; 3316 with a minimum of 2048 becomes 4096.
		if (bufSize < this.minBufferSize)
			bufSize = this.minBufferSize;
		else if (bufSize % this.minBufferSize != 0) {
			bufSize = (bufSize / this.minBufferSize + 1) * this.minBufferSize;
		}

		int i = 0;
		short[] buf = new short[bufSize];
		Arrays.fill(buf, this.lowSample);

		for (int s = 0; s < outSize; s++)
		{
			int l;
			if (inBuf[s] == this.lowSample)
			{
				for (l = 0; l < sLength; l++) {
					buf[(i++)] = this.highSample;
				}

				for (l = 0; l < sLength; l++) {
					buf[(i++)] = this.lowSample;
				}
			}
			else {
				for (l = 0; l < short0Length; l++) {
					buf[(i++)] = this.highSample;
				}

				for (l = 0; l < short0Length; l++)
					buf[(i++)] = this.lowSample;
			}
		}
		return buf;
	}

	// Square wave with sine shaped edges where the level changes or a frame starts or ends.
	private short[] modulateSine(short[] inBuf) {
		// A low gap of 4 bit periods (10 for extended frames) precedes each 12-level byte group,
		// and each level fills samplesPerBit samples. The estimate covers the gaps, the bits and
		// two spare gaps, and is rounded like padFrame.
		int gapLength = this.extendedFrame ? this.samplesPerBit * 10 : this.samplesPerBit * 4;
		int length = inBuf.length;
		int outputBuffSize = gapLength * 2 + this.samplesPerBit * length + length / 12 * gapLength;

		if (outputBuffSize < this.minBufferSize)
			outputBuffSize = this.minBufferSize;
		else if (outputBuffSize % this.minBufferSize != 0) {
			outputBuffSize = (outputBuffSize / this.minBufferSize + 1) * this.minBufferSize;
		}

		int outPos = 0;

		short[] buf = new short[outputBuffSize];
		Arrays.fill(buf, this.lowSample);

		double pi = 3.141592653589793D;
		// fr is 1 / (2 * 1.32 ms), about 378.8 Hz, so ds is about 0.027 rad per sample.
		double fr = 1000.0D / (this.halfBitMicros * 2 / 1000.0D);
		double ds = pi * fr / this.sampleRate;

		// hv is the midpoint and amp the half swing, so hv + amp * sin(ph) spans lowSample to
		// highSample; with levels 0 and 20000 that is 10000 ± 10000.
		short hv = (short) ((this.highSample + this.lowSample) / 2);
		int amp = this.highSample - hv;
		for (int i = 0; i < length; i++) {
			boolean frameStart = (i == 0) || (i % 12 == 0);
			if (frameStart) {
				for (int l = 0; l < gapLength; l++) {
					buf[(outPos++)] = this.lowSample;
				}
			}
			if (inBuf[i] == this.highSample) {
				int n;
				// From the trough at 3π/2 the rising edge steps 10 * ds, about 0.27 rad; with 116
				// samples per bit, its 11 steps cover about 3 rad, close to the crest.
				double ph = 4.71238898038469D;
				// frameStart is tested first, so inBuf[i - 1] is never read at index 0.
				if (frameStart || (inBuf[(i - 1)] != this.highSample)) {
					// rising edge
					for (n = 0; n < this.samplesPerBit / 10; n++) {
						ph += ds * 2.0D * 10.0D / 2.0D;
						buf[(outPos++)] = ((short) (hv + amp * Math.sin(ph)));
					}
					for (; n < this.samplesPerBit / 3; n++) {
						buf[(outPos++)] = this.highSample;
					}
				}
				else {
					for (n = 0; n < this.samplesPerBit / 3; n++) {
						buf[(outPos++)] = this.highSample;
					}
				}

				// The first level of each group is stretched by samplesPerBit / 6 extra high
				// samples.
				if (frameStart) {
					for (int l = 0; l < this.samplesPerBit / 6; l++) {
						buf[(outPos++)] = this.highSample;
					}
				}
				for (; n < this.samplesPerBit * 2 / 3; n++) {
					buf[(outPos++)] = this.highSample;
				}

				// The falling edge starts at the crest and covers the last tenth of the bit with
				// the same step; the first two tests stop inBuf[i + 1] being read past the end or
				// across a group boundary.
				ph = 1.5707963267948966D;
				if ((i == length - 1) || (i % 12 == 11) || (inBuf[(i + 1)] != this.highSample)) {
					// falling edge
					for (; n < this.samplesPerBit * 9 / 10; n++) {
						buf[(outPos++)] = this.highSample;
					}
					for (; n < this.samplesPerBit; n++) {
						ph += ds * 2.0D * 10.0D / 2.0D;
						buf[(outPos++)] = ((short) (hv + amp * Math.sin(ph)));
					}
				}
				else {
					for (; n < this.samplesPerBit; n++) {
						buf[(outPos++)] = this.highSample;
					}
				}
			}
			else {
				for (int n = 0; n < this.samplesPerBit; n++) {
					buf[(outPos++)] = this.lowSample;
				}
			}
		}
		return buf;
	}

	// Sine shaped edges whose phase carries over from one bit to the next.
	private short[] modulateSinePhase(short[] inBuf) {
		// Gaps here are 2 bit periods. Each bit is cut at one and two thirds: the first third
		// finishes the transition from the previous bit, the middle holds the level, and the last
		// third starts the transition toward the next bit.
		int gapLength = 2 * this.samplesPerBit;
		int length = inBuf.length;
		int outputBuffSize = gapLength * 2 + this.samplesPerBit * length + length / 12 * gapLength;

		if (outputBuffSize < this.minBufferSize)
			outputBuffSize = this.minBufferSize;
		else if (outputBuffSize % this.minBufferSize != 0) {
			outputBuffSize = (outputBuffSize / this.minBufferSize + 1) * this.minBufferSize;
		}

		int outPos = 0;

		short[] buf = new short[outputBuffSize];
		Arrays.fill(buf, this.lowSample);

		double pi = 3.141592653589793D;
		double fr = 1000.0D / (this.halfBitMicros * 2 / 1000.0D);
		// Carries the phase reached at the end of one bit into the next bit's first third.
		double ph = 0.0D;
		double ds = pi * fr / this.sampleRate;

		short hv = (short) ((this.highSample + this.lowSample) / 2);
		int amp = this.highSample - hv;
		for (int i = 0; i < length; i++) {
			boolean frameStart = (i == 0) || (i % 12 == 0);
			if (frameStart) {
				for (int l = 0; l < gapLength; l++) {
					buf[(outPos++)] = this.lowSample;
				}
			}
			double rise = 1.5707963267948966D;
			double fall = 4.71238898038469D;
			int n;
			if (inBuf[i] == this.highSample) {
				// After a low bit the phase continues from ph at 1.5 * ds, about a quarter cycle
				// over 38 samples. Otherwise it sweeps from the trough at 3 * ds, about half a
				// cycle, rising from low to high.
				if (!frameStart && (inBuf[(i - 1)] != this.highSample)) {
					for (n = 0; n < this.samplesPerBit / 3; n++) {
						ph += ds * 3.0D / 2.0D;
						buf[(outPos++)] = ((short) (hv + amp * Math.sin(ph)));
					}
				}
				else {
					for (n = 0; n < this.samplesPerBit / 3; n++) {
						fall += ds * 2.0D * 3.0D / 2.0D;
						buf[(outPos++)] = ((short) (hv + amp * Math.sin(fall)));
					}
				}

				if (frameStart) {
					for (int l = 0; l < this.samplesPerBit / 4; l++) {
						buf[(outPos++)] = this.highSample;
					}
				}

				for (; n < this.samplesPerBit * 2 / 3; n++) {
					buf[(outPos++)] = this.highSample;
				}

				// Before another high bit the tail sweeps half a cycle down from the crest, so two
				// highs are split by a dip to low. Before a low bit it covers a quarter cycle to
				// the midpoint and hands that phase on through ph.
				if ((i != length - 1) && (i % 12 != 11)) {
					if (inBuf[(i + 1)] == this.highSample) {
						for (; n < this.samplesPerBit; n++) {
							rise += ds * 2.0D * 3.0D / 2.0D;
							buf[(outPos++)] = ((short) (hv + amp * Math.sin(rise)));
						}
					}
					else {
						for (; n < this.samplesPerBit; n++) {
							rise += ds * 3.0D / 2.0D;
							buf[(outPos++)] = ((short) (hv + amp * Math.sin(rise)));
						}
					}
				}
				ph = rise;
			}
			else
			{
				if (!frameStart) {
					// Low bits mirror this: after a high bit the phase carries on down to the
					// trough. After a low bit the head descends from the crest left by the
					// previous tail, so consecutive lows are split by a bump up to high.
					if (inBuf[(i - 1)] == this.highSample) {
						for (n = 0; n < this.samplesPerBit / 3; n++) {
							ph += ds * 3.0D / 2.0D;
							buf[(outPos++)] = ((short) (hv + amp * Math.sin(ph)));
						}
					}
					else {
						for (n = 0; n < this.samplesPerBit / 3; n++) {
							rise += ds * 2.0D * 3.0D / 2.0D;
							buf[(outPos++)] = ((short) (hv + amp * Math.sin(rise)));
						}
					}
				}
				else {
					n = 0;
				}

				for (; n < this.samplesPerBit * 2 / 3; n++) {
					buf[(outPos++)] = this.lowSample;
				}

				if ((i != length - 1) && (i % 12 != 11)) {
					if (inBuf[(i + 1)] == this.highSample) {
						for (; n < this.samplesPerBit; n++) {
							fall += ds * 3.0D / 2.0D;
							buf[(outPos++)] = ((short) (hv + amp * Math.sin(fall)));
						}
					}
					else {
						for (; n < this.samplesPerBit; n++) {
							fall += ds * 2.0D * 3.0D / 2.0D;
							buf[(outPos++)] = ((short) (hv + amp * Math.sin(fall)));
						}
					}
				}
				else {
					// At the end of the frame or a group the bit stays flat low, running straight
					// into the following gap.
					for (; n < this.samplesPerBit; n++) {
						buf[(outPos++)] = this.lowSample;
					}
				}
				ph = fall;
			}
		}
		return buf;
	}

	public final boolean isRunning() {
		return this.running;
	}

	/**
	 * Does nothing while already running; otherwise spawns a new playback thread over the shared
	 * queue.
	 */
	public final void start() {
		if (this.running) {
			return;
		}

		this.running = true;
		this.playbackThread = new Thread(new AudioPlaybackTask(this));
		this.playbackThread.start();
	}

	public final void stop() {
		if (this.running) {
			// Cleared before the join so the loop sees it and exits; releasing after the join lets
			// the task stop the track first. Pending frames are dropped, and the track is released
			// and nulled even when the sender was not running.
			this.running = false;

			// Waits for the playback thread, which also ends if it failed before its loop.
			try {
				this.playbackThread.join();
			} catch (InterruptedException e) {
			}

			this.queue.clear();
		}
		try
		{
			if (this.audioTrack != null) {
				this.audioTrack.release();
			}
		}
		catch (Exception e)
		{
		}

		this.audioTrack = null;
	}

	/**
	 * Affects every instance for frames enqueued afterwards; true selects the pulse encoding of
	 * padFrame.
	 */
	public static void setAlternateEncoding(boolean alternateEncoding) {
		useLowLatency = alternateEncoding;
	}
}

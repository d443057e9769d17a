package com.symevan.utils;

import android.media.AudioTrack;

/**
 * Output settings for the track that carries frames to the reader.
 */
public final class AudioUtils
{
	/**
	 * Plays at full volume on the reader's channel: 0 is the left channel, 1 the right one, any
	 * other value both.
	 */
	public static void configure(AudioTrack audioTrack, int channel) {
		float max = AudioTrack.getMaxVolume();
		audioTrack.setStereoVolume(channel == 1 ? 0f : max, channel == 0 ? 0f : max);
	}
}

/*
 * Plays an AudioCommandSender's queued sample buffers on its track, filling idle time with
 * silence, until the owner's running flag is cleared, then stops the track.
 */
package com.symevan;

final class AudioPlaybackTask
implements Runnable
{
	private AudioCommandSender owner;

	AudioPlaybackTask(AudioCommandSender owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run() {
		short[] samples = null;

		this.owner.audioTrack.play();
		while (this.owner.running) {
			try {
				int offset = 0;
				// Takes the oldest buffer under the same lock that enqueueFrame adds with.
				synchronized (this.owner.queue) {
					if (!this.owner.queue.isEmpty()) {
						samples = (short[])this.owner.queue.remove(0);
					}
				}
				// nothing queued: keep the line busy with silence
				if (samples == null) {
					samples = this.owner.silenceBuffer;
				}

				int length = samples.length;
				// Writes in minBufferSize chunks, then the rest; 5000 samples with a chunk of 2048
				// go out as 2048, 2048 and 904. Blocking writes pace the loop.
				for (; (offset + this.owner.minBufferSize < length); offset += this.owner.minBufferSize) {
					this.owner.audioTrack.write(samples, offset, this.owner.minBufferSize);
				}

				if (offset + this.owner.minBufferSize == length) {
					this.owner.audioTrack.write(samples, offset, this.owner.minBufferSize);
				}
				else {
					this.owner.audioTrack.write(samples, offset, length - offset);
				}
				samples = null;
			}
			catch (Exception e) {
			}
		}
		try {
			if (this.owner.audioTrack != null) {
				this.owner.audioTrack.stop();
			}
		}
		catch (Exception e)
		{
		}
	}
}

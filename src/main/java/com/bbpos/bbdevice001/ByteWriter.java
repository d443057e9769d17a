package com.bbpos.bbdevice001;

/**
 * Something that bytes for the device are written to.
 */
abstract class ByteWriter
{
	protected abstract void write(byte[] data);

	protected abstract void stop();
}

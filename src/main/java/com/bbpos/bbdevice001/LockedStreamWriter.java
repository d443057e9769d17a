/*
 * Writes byte arrays to an output stream, holding a shared lock around each write when two
 * configuration flags are both 1; I/O failures are printed, not rethrown.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

class LockedStreamWriter extends ByteWriter
{
	private Channel channel = null;
	private OutputStream stream = null;

	private static final String TAG = "com.bbpos.bbdevice001.z";
	
	protected LockedStreamWriter(Channel channel, OutputStream stream)
	{
		this.channel = channel;
		this.stream = stream;		
	}

	@Override
	protected void write(byte[] data)
	{
		try
		{
			if(Config.lockEnabled == 1 && Config.lockMode == 1)
				LockHolder.lock.acquire();

			try
			{
				stream.write(data);
			}
			finally
			{
				// Releasing in finally keeps a failed write from leaving the lock held.
				if(Config.lockEnabled == 1 && Config.lockMode == 1)
					LockHolder.lock.release();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void stop()
	{
		// Nothing to do here.
	}
}

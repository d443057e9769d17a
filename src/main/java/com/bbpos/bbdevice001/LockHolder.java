package com.bbpos.bbdevice001;

import java.util.concurrent.Semaphore;

/**
 * The one lock that writers to the device share.
 */
class LockHolder
{
	static final Lock lock = new Lock();

	static class Lock
	{
		private final Semaphore semaphore = new Semaphore(1);

		/** Waits, without giving up on interrupts, until the lock is free and takes it */
		void acquire()
		{
			semaphore.acquireUninterruptibly();
		}

		void release()
		{
			semaphore.release();
		}
	}
}

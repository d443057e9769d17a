package com.bbpos.bbdevice001;

/**
 * Switches for writing: the shared lock is used only when both are 1.
 */
class Config
{
	static int lockEnabled = 0;
	static int lockMode = 0;
}

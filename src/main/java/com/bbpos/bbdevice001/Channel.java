package com.bbpos.bbdevice001;

/**
 * The link to the device that a writer belongs to.
 */
class Channel
{
}

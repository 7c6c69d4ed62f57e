package com.galranex.recorder;

/**
 * Told by SpeexPlayer once a whole file has been decoded and played.
 */
public interface Listener2SpeexDecode
{
	void fileDecodeOver();
}

package com.galranex.recorder;

/**
 * Told by SpeexRecorder once the encoded file has been written and closed.
 */
public interface Listener2SpeexEncode
{
	void fileWriteOver();
}

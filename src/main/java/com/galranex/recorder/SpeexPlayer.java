package com.galranex.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import org.xiph.speex.SpeexDecoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays a file written by SpeexRecorder: frames of Speex narrowband data, each preceded by its
 * byte length as a 2-byte big-endian unsigned number. Decoding and playback run on a thread of
 * their own, started by startPlay(); stopPlay() ends them early.
 */
public class SpeexPlayer
{
	private static final String TAG = "SpeexPlayer";

	private static final int MODE_NARROWBAND = 0;

	private final String path;
	private final Listener2SpeexDecode listener;
	private final Object lock = new Object();
	private AudioTrack audioTrack;
	private boolean stopped = false;

	public SpeexPlayer(String path, Listener2SpeexDecode listener)
	{
		this.path = path;
		this.listener = listener;
	}

	public void startPlay()
	{
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				play();
			}
		}, TAG);
		th.start();
	}

	/**
	 * Stops playback at once. The play thread ends without telling the listener.
	 */
	public void stopPlay()
	{
		synchronized (lock)
		{
			stopped = true;
			releaseTrack();
		}
	}

	@SuppressWarnings("deprecation")
	private void play()
	{
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));

			SpeexDecoder decoder = new SpeexDecoder();
			decoder.init(MODE_NARROWBAND, SpeexRecorder.SAMPLE_RATE, 1, false);

			int bufferSize = AudioTrack.getMinBufferSize(SpeexRecorder.SAMPLE_RATE,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			bufferSize = Math.max(bufferSize, SpeexRecorder.FRAME_SIZE * 2);
			synchronized (lock)
			{
				if (stopped)
				{
					return;
				}
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SpeexRecorder.SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STREAM);
				if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
				{
					throw new IllegalStateException("AudioTrack could not be initialized");
				}
				audioTrack.play();
			}

			long written = 0;
			byte[] encoded = new byte[1024];
			byte[] pcm = new byte[SpeexRecorder.FRAME_SIZE * 2];
			while (true)
			{
				int size;
				try
				{
					size = in.readUnsignedShort();
				}
				catch (EOFException e)
				{
					break;
				}
				if (size > encoded.length)
				{
					encoded = new byte[size];
				}
				in.readFully(encoded, 0, size);
				decoder.processData(encoded, 0, size);
				// 16-bit little-endian PCM, the byte order AudioTrack expects.
				int bytes = decoder.getProcessedDataByteSize();
				if (bytes > pcm.length)
				{
					pcm = new byte[bytes];
				}
				bytes = decoder.getProcessedData(pcm, 0);

				synchronized (lock)
				{
					if (stopped)
					{
						return;
					}
					int n = audioTrack.write(pcm, 0, bytes);
					if (n < 0)
					{
						throw new IOException("AudioTrack.write failed: " + n);
					}
					written += n / 2;
				}
			}

			// stop() in stream mode lets the track play out what was written, but release() drops it:
			// wait until the playback head reaches the end, at most the buffer's length of time.
			long end = System.currentTimeMillis() + bufferSize / 2 * 1000L / SpeexRecorder.SAMPLE_RATE;
			synchronized (lock)
			{
				if (stopped)
				{
					return;
				}
				audioTrack.stop();
				while (!stopped && audioTrack.getPlaybackHeadPosition() < written
						&& System.currentTimeMillis() < end)
				{
					lock.wait(10);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "playing " + path + " failed", e);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, "closing " + path + " failed", e);
				}
			}
			boolean wasStopped;
			synchronized (lock)
			{
				wasStopped = stopped;
				releaseTrack();
			}
			// Told also after an error, so that a caller waiting for the end is not left waiting.
			if (!wasStopped && listener != null)
			{
				listener.fileDecodeOver();
			}
		}
	}

	/** Call with lock held. */
	private void releaseTrack()
	{
		if (audioTrack == null)
		{
			return;
		}
		try
		{
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
			{
				audioTrack.pause();
				audioTrack.flush();
				audioTrack.stop();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "stopping AudioTrack failed", e);
		}
		audioTrack.release();
		audioTrack = null;
	}
}

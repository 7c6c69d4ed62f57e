package com.galranex.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import org.xiph.speex.SpeexEncoder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 8000 Hz mono 16-bit PCM from the microphone and writes it Speex-encoded (narrowband)
 * to a file. The file holds the encoded frames one after another, each preceded by its byte
 * length as a 2-byte big-endian unsigned number (see SpeexPlayer, which reads it back).
 * One instance makes one recording: run() waits until setRecording(true), records until
 * setRecording(false), then closes the file and tells the listener; cancel() ends it without
 * keeping the file or telling the listener.
 */
public class SpeexRecorder implements Runnable
{
	private static final String TAG = "SpeexRecorder";

	static final int SAMPLE_RATE = 8000;
	/** Samples in one Speex narrowband frame. */
	static final int FRAME_SIZE = 160;
	private static final int MODE_NARROWBAND = 0;
	private static final int QUALITY = 8;

	private final String path;
	private final Listener2SpeexEncode listener;
	private final Object lock = new Object();
	private boolean recording = false;
	private boolean started = false;
	private volatile boolean cancelled = false;

	/** Loudness of the last recorded frame: 20*log10(RMS) of its samples, 0 for silence. */
	public volatile double record_volume = 0;

	public SpeexRecorder(String path, Listener2SpeexEncode listener)
	{
		this.path = path;
		this.listener = listener;
	}

	public void setRecording(boolean isRecording)
	{
		synchronized (lock)
		{
			recording = isRecording;
			if (isRecording)
			{
				started = true;
			}
			lock.notifyAll();
		}
	}

	/**
	 * Ends a recording that is still running and discards it. One already stopped stays as it is.
	 */
	public void cancel()
	{
		synchronized (lock)
		{
			cancelled = cancelled || recording;
			setRecording(false);
		}
	}

	private boolean isRecording()
	{
		synchronized (lock)
		{
			return recording;
		}
	}

	@Override
	public void run()
	{
		// Wait for the start. A stop that comes before this thread wakes still ends the wait
		// (started stays true), and then an empty file is written.
		synchronized (lock)
		{
			while (!started)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					Log.w(TAG, "interrupted before recording started", e);
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		AudioRecord audioRecord = null;
		DataOutputStream out = null;
		try
		{
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));

			SpeexEncoder encoder = new SpeexEncoder();
			encoder.init(MODE_NARROWBAND, QUALITY, SAMPLE_RATE, 1);

			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			bufferSize = Math.max(bufferSize, FRAME_SIZE * 2);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
			{
				throw new IllegalStateException("AudioRecord could not be initialized");
			}
			audioRecord.startRecording();

			short[] frame = new short[FRAME_SIZE];
			byte[] encoded = new byte[1024];
			int filled = 0;
			while (isRecording())
			{
				int n = audioRecord.read(frame, filled, FRAME_SIZE - filled);
				if (n < 0)
				{
					throw new IOException("AudioRecord.read failed: " + n);
				}
				if (n == 0)
				{
					Thread.yield();
					continue;
				}
				filled += n;
				if (filled < FRAME_SIZE)
				{
					continue;
				}
				filled = 0;

				record_volume = volumeOf(frame);

				encoder.processData(frame, 0, FRAME_SIZE);
				int size = encoder.getProcessedDataByteSize();
				if (size > encoded.length)
				{
					encoded = new byte[size];
				}
				size = encoder.getProcessedData(encoded, 0);
				out.writeShort(size);
				out.write(encoded, 0, size);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "recording to " + path + " failed", e);
		}
		finally
		{
			if (audioRecord != null)
			{
				try
				{
					if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					{
						audioRecord.stop();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "stopping AudioRecord failed", e);
				}
				audioRecord.release();
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, "closing " + path + " failed", e);
				}
			}
			record_volume = 0;
			if (cancelled)
			{
				new File(path).delete();
			}
			// Told also after an error, so that a caller waiting for the end is not left waiting.
			else if (listener != null)
			{
				listener.fileWriteOver();
			}
		}
	}

	/**
	 * 20*log10 of the frame's RMS, in 16-bit sample units (about 0 to 90); 0 when the RMS is below 1.
	 */
	static double volumeOf(short[] frame)
	{
		double sum = 0;
		for (short s : frame)
		{
			sum += (double) s * s;
		}
		double rms = Math.sqrt(sum / frame.length);
		if (rms < 1)
		{
			return 0;
		}
		return 20 * Math.log10(rms);
	}
}

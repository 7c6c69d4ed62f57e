/*
 * Drives MainActivity's static recording and playback calls under Robolectric, with
 * ShadowAudioRecord fed a generated tone and ShadowAudioTrack reporting what is played. Each test
 * records into a temporary file, waits on the polled status calls and checks the file, the volume,
 * the played samples or the microphone reads; tearDown removes the source and listener.
 */
package com.galranex.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallevel.XProject.MainActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Records a voice message through MainActivity's static calls from a fed microphone and plays it back.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static so the tone source, made in a static method, can count every microphone read; it is
	 * never reset, so tests compare values over time rather than absolute counts.
	 */
	private static final AtomicLong micReads = new AtomicLong();
	private final AtomicLong playedBytes = new AtomicLong();
	private final AtomicInteger playedPeak = new AtomicInteger();
	private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener = (track, data, format) ->
	{
		playedBytes.addAndGet(data.length);
		for (int i = 0; i + 1 < data.length; i += 2)
		{
			// Little-endian 16-bit samples: bytes 0x10 and 0x27 give 0x2710, i.e. 10000; an odd
			// last byte is skipped.
			int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
			playedPeak.accumulateAndGet(Math.abs(sample), Math::max);
		}
	};

	@After
	public void tearDown()
	{
		ShadowAudioTrack.removeAudioDataListener(trackListener);
		ShadowAudioRecord.clearSource();
	}

	/** A microphone that delivers a 440 Hz tone of the given amplitude in real time. */
	private static ShadowAudioRecord.AudioRecordSource tone(final double amplitude)
	{
		return new ShadowAudioRecord.AudioRecordSource()
		{
			// Sample counter kept across reads so the sine wave continues from one buffer to the
			// next.
			private long t = 0;
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking)
			{
				micReads.incrementAndGet();
				for (int i = 0; i < size; i++, t++)
				{
					// At 8000 samples a second a 440 Hz cycle is about 18 samples, and amplitude
					// 8000 gives peaks close to 8000.
					buf[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * t / 8000.0));
				}
				try
				{
					// A 160-sample read sleeps 20 ms; reads under 8 samples still sleep 1 ms.
					Thread.sleep(Math.max(1, size / 8)); // real time: 8 samples a millisecond
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				return size;
			}
		};
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 10 ms for up to 5 s and returns the last check, so a condition met at the
		// deadline still counts.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void recordsToneAndPlaysItBack() throws Exception
	{
		ShadowAudioRecord.setSource(tone(8000));
		ShadowAudioTrack.addAudioDataListener(trackListener);
		File file = new File(tmp.getRoot(), "voice.spx");

		MainActivity.startRecording(file.getPath());
		assertTrue("volume while recording a tone", waitFor(() -> MainActivity.getVolume() > 0));
		Thread.sleep(200);
		MainActivity.stopRecording();
		assertTrue("recordFinished", waitFor(MainActivity::recordFinished));
		assertTrue("recorded file is not empty", file.length() > 0);

		MainActivity.playRecording(file.getPath());
		assertTrue("playFinished", waitFor(MainActivity::playFinished));
		assertTrue("decoded PCM reached the AudioTrack", playedBytes.get() > 0);
		// The recorded peak is near 8000, so 1000 only asks that the decoded tone be clearly
		// louder than silence.
		assertTrue("played audio is not silent", playedPeak.get() > 1000);
	}

	@Test
	public void silenceGivesVolumeZero() throws Exception
	{
		ShadowAudioRecord.setSource(tone(0));
		File file = new File(tmp.getRoot(), "silence.spx");

		MainActivity.startRecording(file.getPath());
		for (int i = 0; i < 20; i++)
		{
			Thread.sleep(15);
			// Checked 20 times over about 300 ms with zero tolerance, since a zero-amplitude
			// source gives all-zero samples.
			assertEquals(0.0, MainActivity.getVolume(), 0.0);
		}
		MainActivity.stopRecording();
		assertTrue("recordFinished", waitFor(MainActivity::recordFinished));
		assertTrue("silence was recorded too", file.length() > 0);
	}

	@Test
	public void newRecordingCancelsTheOneRunning() throws Exception
	{
		ShadowAudioRecord.setSource(tone(8000));
		File first = new File(tmp.getRoot(), "first.spx"), second = new File(tmp.getRoot(), "second.spx");

		MainActivity.startRecording(first.getPath());
		assertTrue(waitFor(() -> MainActivity.getVolume() > 0));
		MainActivity.startRecording(second.getPath());
		Thread.sleep(200);
		MainActivity.stopRecording();
		assertTrue("recordFinished", waitFor(MainActivity::recordFinished));
		assertTrue("the new recording is kept", second.length() > 0);
		// The first file no longer exists after the second start, so the cancelled recording was
		// removed.
		assertFalse("the cancelled one is discarded", first.exists());
		long reads = micReads.get();
		Thread.sleep(100);
		// No read in the 100 ms after stopping shows neither recorder is still reading.
		assertEquals("no recorder is left reading the microphone", reads, micReads.get());
	}
}

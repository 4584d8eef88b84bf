/*
 * Decodes the sample MP3 through SPService, whose binder is used directly by the test. The Sink
 * shadow replaces AudioTrack writes with a paced counter. pcmFrom plays the file from an offset
 * and returns how many samples were written before state 3 or a 20 s limit, recording reported
 * positions in seen as it goes. The tests compare those counts with the duration, between rates
 * and across a seek. Sink.samples is static, so each run resets it first.
 */
package com.cyletra.starmp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;

import com.cyletra.global.PlayerState;
import com.cyletra.starpodcast.IStarPodSvc;
import com.cyletra.starpodcast.SPService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecoderTest.Sink.class)
public class DecoderTest
{
	/** An AudioTrack that takes PCM at a steady pace, as a device's does (here about ten times as fast as it plays), and counts it. */
	@Implements(AudioTrack.class)
	public static class Sink extends ShadowAudioTrack
	{
		/**
		 * Written by whatever thread calls the write and read by the test thread, hence volatile.
		 */
		public static volatile long samples;

		@Implementation
		protected int native_write_short(short[] pcm, int off, int n, int format, boolean blocking)
		{
			// The wait is 2 µs per sample, so 44100 samples take about 88 ms instead of a second.
			LockSupport.parkNanos(n * 2000L);
			samples += n;
			return n;
		}
	}

	/**
	 * An absolute path, so the service opens the file whatever the working directory is.
	 */
	static final String MP3 = new File("stubs/podcasts/morning-1.mp3").getAbsolutePath();
	IStarPodSvc svc;
	/**
	 * Positions sampled during the latest pcmFrom run; each run clears it first.
	 */
	List<Integer> seen = new ArrayList<Integer>();

	@Before
	public void setUp()
	{
		// The binder from onBind is cast to the interface, and its calls run in-process on the
		// test thread.
		svc = (IStarPodSvc)Robolectric.setupService(SPService.class).onBind(null);
	}

	@Test
	public void decodesToTheEndAtEachSpeed() throws Exception
	{
		long normal = pcmFrom(0);
		int dur = svc.GetValue(103);
		assertEquals(3, PlayerState.getInstance().getCurState());
		assertEquals(dur, svc.GetValue(101));
		// The test expects 44.1 samples per ms of duration, within 5000 samples; a 20000 ms file
		// would give 882000.
		assertEquals(dur * 44.1, normal, 5000);
		for (int i = 1; i < seen.size(); i++)
			assertTrue(seen.get(i - 1) <= seen.get(i));
		// At least one reading must be more than 1 s from both ends, so progress was reported
		// while playing, not only at the start and end.
		assertTrue(seen.stream().anyMatch(p -> p > 1000 && p < dur - 1000));
		// Command 10052 with 20 makes the same file yield 1/1.2 of the samples. Setting it back to
		// 0 keeps later runs at the first rate.
		svc.SetCommand(10052, 20, null);
		long fast = pcmFrom(0);
		svc.SetCommand(10052, 0, null);
		assertEquals(1.2, (double)normal / fast, 0.01);
	}

	@Test
	public void seekLandsWithinAFrame() throws Exception
	{
		long whole = pcmFrom(0);
		// A seek to 12345 ms should skip 12345 × 44.1 ≈ 544415 samples, give or take 1152.
		assertEquals(12345 * 44.1, whole - pcmFrom(12345), 1152);
	}

	@Test
	public void latePauseEndsInPauseNotCompletion() throws Exception
	{
		svc.SetCommand(100, 0, MP3);
		StarMP mp = StarMP.getInstance(null);
		assertTrue(mp.isPlaying());
		// After pauseLate and one second of main-looper time, the player must be paused rather
		// than completed.
		mp.pauseLate();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(mp.isPaused());
		assertFalse(mp.isCompleted());
		assertNotEquals(3, PlayerState.getInstance().getCurState());
		svc.SetCommand(0, 0, null);
	}

	/** Plays the file, pauses, seeks to ms and counts the PCM from there to the end. */
	long pcmFrom(int ms) throws Exception
	{
		svc.SetCommand(100, 0, MP3);
		svc.SetCommand(100, 0, null);
		svc.SetCommand(109, ms, null);
		// The counter is reset after the seek and before resuming, so only samples written from ms
		// onward are counted.
		Sink.samples = 0;
		svc.SetCommand(100, 0, null);
		seen.clear();
		// The loop stops at state 3 or after 20 s of wall-clock time. It returns the count either
		// way, leaving any shortfall for the caller's assertions.
		long end = System.currentTimeMillis() + 20000;
		while (PlayerState.getInstance().getCurState() != 3 && System.currentTimeMillis() < end)
		{
			seen.add(svc.GetValue(101));
			// Idling the main looper runs its posted callbacks, and the short real sleep gives the
			// decoding thread time to run.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return Sink.samples;
	}
}

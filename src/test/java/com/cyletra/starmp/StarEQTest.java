/*
 * Checks that StarEQ clamps speed to −50..100 and pitch to −12..12, returns the clamped value, and
 * passes the current speed and pitch to its listener after each change.
 */
package com.cyletra.starmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StarEQTest {
	@BeforeClass
	public static void loadCodec() {
		// Loaded once, before any StarEQ call in this class.
		System.loadLibrary("starvcodec");
	}

	@Test
	public void speedAndPitchAreClamped() {
		StarEQ eq = StarEQ.getInstance();
		final int[] heard = new int[2];
		// heard keeps only the last pair the listener received.
		eq.setOnSpeedPitchChangedListener((s, p) -> {
			heard[0] = s;
			heard[1] = p;
		});
		assertEquals(100, eq.setSpeed(150));
		// The listener gets the clamped speed and the untouched pitch of 0.
		assertArrayEquals(new int[] { 100, 0 }, heard);
		assertEquals(-50, eq.setSpeed(-80));
		assertEquals(-50, eq.getSpeed());
		assertEquals(30, eq.setSpeed(30));
		assertEquals(12, eq.setPitch(20));
		assertArrayEquals(new int[] { 30, 12 }, heard);
		assertEquals(-12, eq.setPitch(-20));
		assertEquals(-12, eq.getPitch());
		assertArrayEquals(new int[] { 30, -12 }, heard);
	}
}

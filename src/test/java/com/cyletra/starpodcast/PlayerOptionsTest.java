/*
 * Checks the player page's speed buttons, memo button and sleep timer on a freshly launched app.
 * The speed buttons step the rate by 5 percent between -20 and +20. Each step is saved to
 * preferences, and a step past either limit shows the buy_pro dialog instead. The sleep timer is
 * driven through its two-wheel dialog: a zero time or the negative button cancels, and expiry
 * finishes the activity.
 */
package com.cyletra.starpodcast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyletra.podcast.global.R;
import com.cyletra.starmp.StarEQ;
import com.cyletra.stubhost.StubHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerOptionsTest
{
	StarPodcast a;
	View p;

	@Before
	public void launch() throws Exception
	{
		StubHost.setUp();
		a = StubHost.launch().get();
		// Settling before reading mFPlayer makes sure the player fragment's view exists.
		StubHost.settle();
		p = a.mFPlayer.getView();
	}

	@Test
	public void speedStepsFivePercentAndIsRefusedPastTwenty()
	{
		for (int i = 0; i < 5; i++)
			p.findViewById(R.id.imageButton11).performClick();
		// From 100%, four clicks reach 120% and the fifth is refused, leaving speed 20 and showing
		// the dialog.
		assertEquals("120%", ((TextView)p.findViewById(R.id.textViewSpeed)).getText());
		assertEquals(20, StarEQ.getInstance().getSpeed());
		assertEquals(20, a.getSharedPreferences("starcfg", 0).getInt("lastspd", 0));
		AlertDialog up = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.buy_pro), shadowOf(up).getMessage());
		for (int i = 0; i < 9; i++)
			p.findViewById(R.id.imageButton10).performClick();
		// Nine clicks down from 120% reach 80% after eight; the ninth is refused, so the lower
		// limit is -20.
		assertEquals("80%", ((TextView)p.findViewById(R.id.textViewSpeed)).getText());
		// Checking for a new dialog stops the earlier buy_pro dialog from passing this check.
		assertNotSame(up, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(a.getString(R.string.buy_pro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void memoSaysStarMemoIsNotFound()
	{
		p.findViewById(R.id.imageButtonMemo).performClick();
		assertEquals("StarMemo is not found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sleepTimerIsSetCanceledAndClosesTheAppOnExpiry()
	{
		// 1 h 2 min is started from a dialog that opens at zero.
		timer(1, 2, DialogInterface.BUTTON_POSITIVE, "0 hr |0 min ");
		assertEquals(a.getString(R.string.timer_started), ShadowToast.getTextOfLatestToast());
		// The dialog reopens showing the time set before, and the negative button cancels it.
		timer(0, 0, DialogInterface.BUTTON_NEGATIVE, "1 hr |2 min ");
		assertEquals(a.getString(R.string.timer_canceled), ShadowToast.getTextOfLatestToast());
		timer(0, 1, DialogInterface.BUTTON_POSITIVE, "0 hr |0 min ");
		// Stepping the minute wheel down from 1 to 0 and confirming counts as a cancel, not a
		// zero-length timer.
		timer(0, -1, DialogInterface.BUTTON_POSITIVE, "0 hr |1 min ");
		assertEquals(a.getString(R.string.timer_canceled), ShadowToast.getTextOfLatestToast());
		// Two minutes pass with no timer pending, so the activity must not finish.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertFalse(a.isFinishing());
		timer(0, 1, DialogInterface.BUTTON_POSITIVE, "0 hr |0 min ");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(a.isFinishing());
		// After 61 of the 60 seconds have passed the timer has fired, finishing the activity with
		// the expired toast.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.timer_expired), ShadowToast.getTextOfLatestToast());
	}

	/** Opens the timer dialog showing shown, steps the hour and minute wheels by h and m and presses button. */
	void timer(int h, int m, int button, String shown)
	{
		p.findViewById(R.id.imageButtonTimer).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup wheels = (ViewGroup)shadowOf(d).getView();
		String s = "";
		for (int w = 0; w < 2; w++)
		{
			ViewGroup wheel = (ViewGroup)wheels.getChildAt(w);
			// The label is read before stepping, so shown is the value the dialog opened with,
			// trailing space included.
			s += (w == 0 ? "" : "|") + ((TextView)wheel.getChildAt(1)).getText();
			for (int i = 0; i < Math.abs(w == 0 ? h : m); i++)
				wheel.getChildAt((w == 0 ? h : m) > 0 ? 2 : 0).performClick();
		}
		assertEquals(shown, s);
		d.getButton(button).performClick();
		// Idling runs the button's handling so its toast and timer exist when the caller checks.
		shadowOf(getMainLooper()).idle();
	}
}

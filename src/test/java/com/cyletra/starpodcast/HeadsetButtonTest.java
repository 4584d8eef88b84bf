/*
 * Drives SPService's headset handling the way the system does: a media-button broadcast goes out,
 * the receiver starts the service, and the test hands that start intent to the service itself. The
 * service is bound in-process and read through IStarPodSvc, so GetValue(100) shows the effect of
 * each press. One test checks that a press toggles and a release does not. The other checks that a
 * press after a ringing call keeps the service alive.
 */
package com.cyletra.starpodcast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.cyletra.global.PlayerState;
import com.cyletra.starmp.DecoderTest;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecoderTest.Sink.class)
public class HeadsetButtonTest
{
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Field initializers run for every test instance, so each test gets its own created service.
	 */
	SPService svc = Robolectric.setupService(SPService.class);

	@Test
	public void pressResumesPausedPlaybackAndReleaseIsReceived() throws Exception
	{
		IStarPodSvc player = (IStarPodSvc)svc.onBind(null);
		// The file path is made absolute because the test JVM resolves stubs/podcasts from its
		// working directory.
		player.SetCommand(100, 0, new File("stubs/podcasts/solo-1.mp3").getAbsolutePath());
		player.SetCommand(100, 0, null);
		// After the two SetCommand calls the value reads 0, the starting point the press must
		// change.
		assertEquals(0, player.GetValue(100));
		assertEquals(500, press(KeyEvent.ACTION_DOWN));
		assertEquals(1, player.GetValue(100));
		assertEquals(1, PlayerState.getInstance().getCurState());
		// The release is delivered too, with command 502, but GetValue(100) must stay at 1.
		assertEquals(502, press(KeyEvent.ACTION_UP));
		assertEquals(1, player.GetValue(100));
	}

	@Test
	public void pressAfterACallPauseKeepsTheServiceRunning() throws Exception
	{
		IStarPodSvc player = (IStarPodSvc)svc.onBind(null);
		player.SetCommand(0, 0, null);
		player.SetCommand(100, 0, new File("stubs/podcasts/solo-1.mp3").getAbsolutePath());
		// Robolectric's shadow keeps the listener the service registered, so calling it by hand
		// stands in for a ringing call.
		shadowOf((TelephonyManager)svc.getSystemService(Context.TELEPHONY_SERVICE)).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
		assertEquals(0, player.GetValue(100));
		press(KeyEvent.ACTION_DOWN);
		assertEquals(1, player.GetValue(100));
		// Advancing the main looper 16 seconds runs any delayed work the service posted, before
		// the check that it did not stop itself.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertFalse(shadowOf(svc).isStoppedBySelf());
	}

	/** Broadcasts the headset key action as the system does and hands SPService the command it is sent. */
	int press(int action)
	{
		// Clearing first makes getNextStartedService return only the intent started by this
		// broadcast; if no receiver starts the service, cmd is null and the next lines throw.
		shadowOf(app).clearStartedServices();
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), null);
		// The ordered broadcast is only delivered when the main looper idles.
		shadowOf(getMainLooper()).idle();
		Intent cmd = shadowOf(app).getNextStartedService();
		svc.onStartCommand(cmd, 0, 1);
		// A start intent without a cmd extra yields 0.
		return cmd.getIntExtra("cmd", 0);
	}
}

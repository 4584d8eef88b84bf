/*
 * Checks what SPService does when a call arrives while no UI is showing. The service instance is
 * bound to the app so that the activity and the test share it, and the first morning episode plays
 * until it is local and playing. Then the UI is paused and stopped, and a ringing call is sent to
 * the service's phone listener. Playback pauses, the service stops itself between 14 and 16
 * seconds later with the position saved, and onDestroy removes the phone listener.
 */
package com.cyletra.starpodcast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cyletra.global.PlayerState;
import com.cyletra.starmp.DecoderTest;
import com.cyletra.starmp.StarMP;
import com.cyletra.stubhost.StubHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecoderTest.Sink.class)
public class BackgroundStopTest
{
	@Test
	public void callPausesAndServiceSavesAndStopsAfter15sWithoutUi() throws Exception
	{
		StubHost.setUp();
		Application app = RuntimeEnvironment.getApplication();
		SPService svc = Robolectric.setupService(SPService.class);
		// Redirects the app's bindService to this instance's binder, so the activity controls the
		// same service the test inspects.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SPService.class), svc.onBind(null));
		ActivityController<StarPodcast> ui = StubHost.launch();
		StarPodcast a = ui.get();
		PlayEpisodeTest.tapFirstMorningEpisode(a);
		PlayerState ps = PlayerState.getInstance();
		StarMP mp = StarMP.getInstance(app);
		// Until the download is whole, a buffering pause may stop the track for a while.
		PlayerControlsTest.until(() -> ps.getCurPlayPos() >= 1000 && mp.isLocalFile() && mp.isPlaying());
		// Pausing and stopping the activity leaves no UI in the foreground, the condition for the
		// timed self-stop.
		ui.pause().stop();

		assertTrue(mp.isPlaying());
		// The phone listener the service registered is called directly with a ringing state.
		shadowOf((TelephonyManager)svc.getSystemService(Context.TELEPHONY_SERVICE)).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
		assertFalse(mp.isPlaying());
		assertEquals(2, ps.getCurState());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertFalse(shadowOf(svc).isStoppedBySelf());
		// The self-stop happens after more than 14 and at most 16 seconds of looper time.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(svc).isStoppedBySelf());
		Cursor c = a.openOrCreateDatabase("starpod.db", 0, null).rawQuery("SELECT playpos FROM totalepisode", null);
		assertTrue(c.moveToFirst());
		// The playpos saved in the first episode row equals the player's current position.
		assertEquals(mp.getCurrentPosition(), c.getInt(0));
		svc.onDestroy();
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf((TelephonyManager)svc.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
	}
}

/*
 * Checks the buttons of SPService's foreground notification while an episode plays. The service's
 * binder is registered with Robolectric before launch, so the activity binds to this same
 * instance. Each tap inflates the notification's RemoteViews, clicks a button and passes the
 * resulting start intent to onStartCommand. The close button must save the play position to
 * totalepisode, finish the activity and stop the service.
 */
package com.cyletra.starpodcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;

import com.cyletra.global.PlayerState;
import com.cyletra.podcast.global.R;
import com.cyletra.starmp.DecoderTest;
import com.cyletra.stubhost.StubHost;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecoderTest.Sink.class)
public class NotificationTest
{
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Assigned inside the test, not at declaration, so the service is created after
	 * StubHost.setUp.
	 */
	SPService svc;

	@Test
	public void memoAndCloseButtons() throws Exception
	{
		StubHost.setUp();
		svc = Robolectric.setupService(SPService.class);
		// This must come before launch; otherwise the activity's bindService would not reach this
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SPService.class), svc.onBind(null));
		StarPodcast a = StubHost.launch().get();
		PlayEpisodeTest.tapFirstMorningEpisode(a);
		PlayerState ps = PlayerState.getInstance();
		// Waiting for at least 1000 ms of playback makes the saved position distinguishable from
		// an initial 0.
		PlayerControlsTest.until(() -> ps.getCurPlayPos() >= 1000);

		tap(R.id.imageButton2);
		assertEquals("StarMemo is not found.", ShadowToast.getTextOfLatestToast());
		tap(R.id.imageButton1);
		// The database is reopened by name to read what the close button wrote, independent of the
		// activity's own handle.
		Cursor c = a.openOrCreateDatabase("starpod.db", 0, null).rawQuery("SELECT playpos FROM totalepisode", null);
		assertTrue(c.moveToFirst());
		// No looper step runs between the close tap and this read, so the stored position must
		// equal the player state exactly.
		assertEquals(ps.getCurPlayPos(), c.getInt(0));
		assertTrue(c.getInt(0) >= 1000);
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}

	/** Taps a button of the service's notification and hands the service the intent it starts. */
	void tap(int button)
	{
		shadowOf(app).clearStartedServices();
		// Applying the RemoteViews builds real views whose click sends the button's intent, which
		// Robolectric records as a started service.
		shadowOf(svc).getLastForegroundNotification().contentView.apply(app, null).findViewById(button).performClick();
		svc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
	}
}

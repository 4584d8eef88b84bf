/*
 * Checks that an episode missing on the server is reported as not found. The test takes any feed
 * URL from starpodrss and plays an EpisodeItem pointing at gone.mp3, which is built for the call
 * and never stored. It waits until PlayerState's reason is 404, then expects state 2 and the
 * warn_network404 message in the latest alert dialog.
 */
package com.cyletra.starpodcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.cyletra.global.EpisodeItem;
import com.cyletra.global.PlayerState;
import com.cyletra.podcast.global.R;
import com.cyletra.stubhost.StubHost;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EpisodeNotFoundTest
{
	@Test
	public void episodeMissingOnTheServerShowsNotFound() throws Exception
	{
		StubHost.setUp();
		StarPodcast a = StubHost.launch().get();
		StubHost.settle();
		Cursor c = a.openOrCreateDatabase("starpod.db", 0, null).rawQuery("SELECT url FROM starpodrss", null);
		assertTrue(c.moveToFirst());
		a.play(c.getString(0), new EpisodeItem(0, 0, "Gone", 0, "", "http://feeds.stubhost.test/gone.mp3", 0, null));
		PlayerState ps = PlayerState.getInstance();
		PlayerControlsTest.until(() -> ps.getReason() == 404);
		assertEquals(2, ps.getCurState());
		assertEquals(a.getString(R.string.warn_network404), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}

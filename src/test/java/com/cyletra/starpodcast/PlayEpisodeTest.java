/*
 * Plays an episode end to end from the episode list: the tap downloads the MP3 from the stub feed
 * host, plays it until the player state reaches 3, and records it. It then checks the saved file
 * byte for byte and the joined episode, feed and download rows. It also checks the player page's
 * title and time text, the completion toast and the closed buffering dialog.
 * tapFirstMorningEpisode is shared with NotificationTest and PlayerControlsTest, so changes to it
 * affect all three.
 */
package com.cyletra.starpodcast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.global.HistoryPageTest;
import com.cyletra.global.PlayerState;
import com.cyletra.global.SPUtil;
import com.cyletra.podcast.global.R;
import com.cyletra.stubhost.StubHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayEpisodeTest
{
	@Test
	public void tappedEpisodeIsDownloadedAndPlayedToTheEnd() throws Exception
	{
		StubHost.setUp();
		StarPodcast a = StubHost.launch().get();
		tapFirstMorningEpisode(a);
		PlayerState ps = PlayerState.getInstance();
		PlayerControlsTest.until(() -> ps.getCurState() == 3);
		// One more second of looper time lets UI updates posted after the state change run before
		// the views are read.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(3, ps.getCurState());
		// The path shows the naming rule: feed Morning Tones becomes folder MorningTones and
		// episode Morning Tone 3: E becomes MorningTone3E.MP3, with spaces and the colon dropped.
		File mp3 = new File(SPUtil.getAppRootPath() + "MorningTones/MorningTone3E.MP3");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/podcasts/morning-3.mp3")), Files.readAllBytes(mp3.toPath()));
		// Each episode row is joined to its feed through rssid and to its download record through
		// the shared url, so all three rows must exist.
		Cursor c = a.openOrCreateDatabase("starpod.db", 0, null).rawQuery("SELECT e.title, e.dur, f.maintitle, m.curlength"
				+ " FROM totalepisode e JOIN starpodrss f ON f.id = e.rssid JOIN fmngr m ON m.url = e.url", null);
		assertTrue(c.moveToFirst());
		// The four values are joined into one string so a failure shows every field at once.
		assertEquals("Morning Tone 3: E|20114|Morning Tones|120215", c.getString(0) + "|" + c.getInt(1) + "|" + c.getString(2) + "|" + c.getInt(3));
		View p = a.mFPlayer.getView();
		assertEquals(1, a.vp_main.getCurrentItem());
		assertEquals("Morning Tone 3: E", ((TextView)p.findViewById(R.id.textView3)).getText().toString());
		// At the end, elapsed time equals the duration: 20114 ms shows as 00:20 on both sides.
		assertEquals("00:20/00:20", ((TextView)p.findViewById(R.id.textViewProc)).getText().toString());
		assertTrue(ShadowToast.showedToast(a.getString(R.string.info_downcomp)));
		// The first dialog shown during the run is taken as the buffering dialog, which must be
		// closed by now.
		ProgressDialog buffering = (ProgressDialog)ShadowDialog.getShownDialogs().get(0);
		assertFalse(buffering.isShowing());
	}

	/** Opens Morning Tones as its stars page row does, and taps its first episode. */
	static void tapFirstMorningEpisode(StarPodcast a) throws Exception
	{
		HistoryPageTest.picture("Morning Tones", "morning");
		// Settling between steps lets the background work of each step finish before the next
		// depends on it.
		StubHost.settle();
		a.update(400, "Morning Tones", "Stub Radio Workshop", "http://feeds.stubhost.test/morning.xml", null);
		StubHost.settle();
		((ListView)a.mFEpi.getView().findViewById(R.id.listView1)).getChildAt(0).findViewById(R.id.linearLayout2).performClick();
	}
}

/*
 * Exercises the player page's buttons on a playing local episode. It covers pause, seek by the bar
 * and by skip buttons, an A-B repeat loop, and a star saved to the database and listed on the
 * stars page. Position is read from StarMP and repeat bounds from PlayerState, while until polls
 * both background playback and main-looper work. DecoderTest.Sink shadows audio output so decoding
 * runs without a device.
 */
package com.cyletra.starpodcast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyletra.global.PlayerState;
import com.cyletra.podcast.global.R;
import com.cyletra.starmp.DecoderTest;
import com.cyletra.starmp.StarMP;
import com.cyletra.stubhost.StubHost;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecoderTest.Sink.class)
public class PlayerControlsTest
{
	PlayerState ps = PlayerState.getInstance();
	View p;

	@Test
	public void buttonsPauseSeekRepeatAndStar() throws Exception
	{
		StubHost.setUp();
		StarPodcast a = StubHost.launch().get();
		PlayEpisodeTest.tapFirstMorningEpisode(a);
		// Seeking is only checked once playback runs from the local file, so the seek is not
		// racing the download.
		until(() -> ps.getCurState() == 1 && ps.isLocalFile());
		StarMP mp = StarMP.getInstance(a);
		p = a.mFPlayer.getView();
		SeekBar bar = (SeekBar)p.findViewById(R.id.seekBar1);
		// Passing fromUser true makes the listener treat this as a user drag to 5000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
		click(R.id.imageButton7);
		assertEquals(2, ps.getCurState());
		assertFalse(mp.isPlaying());
		int at = mp.getCurrentPosition();
		// The window allows for playback advancing between the seek and the pause.
		assertTrue(at >= 5000 && at < 7000);
		// Each offset is measured from at: with at = 5200, the first button gives 15200 and the
		// next returns to 5200; the last two go +60000 and back.
		for (int[] step : new int[][] {{R.id.imageButton6, 10000}, {R.id.imageButton5, 0}, {R.id.imageButton1, 60000}, {R.id.imageButton2, 0}})
		{
			click(step[0]);
			assertEquals(at + step[1], mp.getCurrentPosition());
		}

		// Pressing 8 sets A at the current point, button 6 jumps 10 s, and pressing 8 again sets B
		// there and returns to A.
		click(R.id.imageButton8);
		click(R.id.imageButton6);
		click(R.id.imageButton8);
		assertEquals(at, mp.getCurrentPosition());
		assertEquals(at + 10000, ps.abB);
		// With at = 5200 the repeat label reads [00:05-00:15].
		assertEquals(String.format("[00:%02d-00:%02d]", at / 1000, at / 1000 + 10), ((TextView)p.findViewById(R.id.textViewRpt)).getText());
		click(R.id.imageButton9);
		Cursor c = a.openOrCreateDatabase("starpod.db", 0, null).rawQuery("SELECT starpos FROM starpos", null);
		assertTrue(c.moveToFirst());
		// The star is stored at the paused position, and the stars page then lists exactly one
		// entry.
		assertEquals(at, c.getInt(0));
		assertEquals(1, ((ListView)a.mFStar.getView().findViewById(R.id.listView1)).getCount());

		click(R.id.imageButton7);
		assertTrue(mp.isPlaying());
		until(() -> ps.getCurPlayPos() > ps.abB);
		// Seeing the position pass B and then drop below it proves the loop jumped back while the
		// player state stayed at 1.
		until(() -> ps.getCurPlayPos() < ps.abB);
		assertEquals(1, ps.getCurState());
		click(R.id.imageButton8);
		// A third press of 8 clears the loop, setting abA to -1 and the label to a single space.
		assertEquals(-1, ps.abA);
		assertEquals(" ", ((TextView)p.findViewById(R.id.textViewRpt)).getText());
	}

	void click(int id)
	{
		p.findViewById(id).performClick();
	}

	static void until(BooleanSupplier done) throws InterruptedException
	{
		// Gives up after 20 real seconds; each pass sleeps 10 ms of wall time for playback threads
		// and advances the main looper 100 ms.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		// Rechecked after the loop so a timeout fails here rather than later.
		assertTrue(done.getAsBoolean());
	}
}

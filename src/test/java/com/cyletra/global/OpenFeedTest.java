/*
 * Opens a feed's episode page in two ways. The first taps the feed's drawer row after its stored
 * picture is deleted. The page must then list three episodes, show the first one's title, date and
 * description, and fetch the picture again. The second calls update on a FragEpisode that has not
 * been shown yet, which must still load the episodes.
 */
package com.cyletra.global;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.cyletra.podcast.global.R;
import com.cyletra.starpodcast.StarPodcast;
import com.cyletra.stubhost.StubHost;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenFeedTest
{
	@Test
	public void drawerTapListsEpisodesAndFetchesMissingPicture() throws Exception
	{
		StarPodcast a = FeedDetailTest.relaunchWith("Morning Tones", "morning");
		File png = new File(SPUtil.getImagePath("Morning Tones"));
		// Asserting the delete shows the picture existed, so the final check proves it was
		// downloaded again.
		assertTrue(png.delete());
		FeedDetailTest.row(a, "Morning Tones").performClick();
		StubHost.settle();

		assertEquals("Morning Tones", a.getActionBar().getTitle());
		ListView lv = null;
		for (Fragment f : a.getFragmentManager().getFragments())
			if (f instanceof FragEpisode)
				lv = (ListView)f.getView().findViewById(R.id.listView1);
		assertEquals(3, lv.getCount());
		View r = lv.getChildAt(0);
		assertEquals("Morning Tone 3: E", FeedDetailTest.text(r, R.id.textView1));
		// The expected text is built with the default locale's full date format, the form the row
		// is expected to show.
		assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(new Date(1765783800000L)), FeedDetailTest.text(r, R.id.textView2));
		assertEquals("A 20 second E at 659 Hz.", shadowOf((WebView)r.findViewById(R.id.textView3)).getLastLoadData().data);
		assertTrue(png.exists());
	}

	@Test
	public void feedGivenBeforeThePageIsShownLoads() throws Exception
	{
		StubHost.setUp();
		FragEpisode page = new FragEpisode();
		page.update(0, "Morning Tones", "Stub Radio Workshop", "http://feeds.stubhost.test/morning.xml", null);
		StubHost.settle();
		assertEquals(3, page.aEpisodeItemLst.size());
	}
}

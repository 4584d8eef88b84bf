/*
 * Checks that each built-in single-feed podcast, looked up by its code, registers its feed exactly
 * once and reports the expected icons and colour. For every code, initRssDB runs on one instance
 * and again on a fresh one from getPOD, and afterwards exactly one starpodrss row has that feed
 * URL. The total row count before and after shows how many rows were added.
 */
package com.cyletra.podcast;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cyletra.podcast.global.R;
import com.cyletra.stubhost.StubHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SPPodFactoryTest
{
	@Test
	public void singleFeedPodcastsKeepOneRowEach() throws Exception
	{
		StubHost.setUp();
		Activity a = StubHost.launch().get();
		// Each row holds the code, the feed URL, the main icon, the drawer icon and an ARGB
		// colour.
		Object[][] pods = {
				{"ESL", "http://feeds.feedburner.com/EnglishAsASecondLanguagePodcast", R.drawable.ic_esl, R.drawable.appthemeesl_ic_navigation_drawer, 0xff2e7d32},
				{"GMP", "http://www.kbs.co.kr/radio/coolfm/gmp/", R.drawable.ic_gmp, R.drawable.appthemegmp_ic_navigation_drawer, 0xff6a1b9a},
				{"6MIN", "http://downloads.bbc.co.uk/podcasts/worldservice/how2/rss.xml", R.drawable.ic_six, R.drawable.appthemesix_ic_navigation_drawer, 0xffc62828},
				{"TAL", "http://feeds.thisamericanlife.org/talpodcast", R.drawable.ic_tal, R.drawable.appthemetal_ic_navigation_drawer, 0xffef6c00}};
		SQLiteDatabase db = a.openOrCreateDatabase("starpod.db", 0, null);
		// The count is taken before any pod is set up so the final check counts only rows added
		// here.
		long rows = DatabaseUtils.queryNumEntries(db, "starpodrss");
		for (Object[] p : pods)
		{
			SPPodItem pod = SPPodFactory.getPOD((String)p[0], a);
			pod.initRssDB();
			// A second initRssDB on a new instance must not add a duplicate, as the single-row
			// count below shows.
			SPPodFactory.getPOD((String)p[0], a).initRssDB();
			// The code is the assertion message, so a failure names the pod; the URL is bound as a
			// parameter.
			assertEquals((String)p[0], 1, DatabaseUtils.queryNumEntries(db, "starpodrss", "url=?", new String[] {(String)p[1]}));
			assertTrue(pod.isStandAlone());
			assertArrayEquals(new int[] {(Integer)p[2], (Integer)p[3], (Integer)p[4]}, new int[] {pod.getMainIcon(), pod.getDrawerIcon(), pod.getColor()});
		}
		// The seeded English channels hold TAL's feed already; the other three are added.
		assertEquals(rows + 3, DatabaseUtils.queryNumEntries(db, "starpodrss"));
	}
}

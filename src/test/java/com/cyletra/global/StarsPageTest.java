/*
 * Checks the starred-positions page. The test seeds one feed, one episode and two star positions,
 * 12500 and 7000, then relaunches the app and finds the FragStar list. The page shows one row per
 * star, in ascending position. Tapping a row plays the episode from that star, and tapping a row's
 * imageView1 deletes that star from the list, from PlayerState and from the database. rows() and
 * row() read lv, so they work only after it is found.
 */
package com.cyletra.global;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.podcast.global.R;
import com.cyletra.stubhost.StubHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarsPageTest
{
	ListView lv;

	@Test
	public void starsListPlayAndDelete() throws Exception
	{
		StubHost.setUp();
		// One launch-to-destroy cycle runs before the inserts, which need the tables that
		// starpod.db has by then.
		StubHost.launch().pause().stop().destroy();
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("starpod.db", 0, null);
		ContentValues v = new ContentValues();
		v.put("maintitle", "Morning Tones");
		v.put("url", "http://feeds.stubhost.test/morning.xml");
		int f = (int)db.insert("starpodrss", null, v);
		v = new ContentValues();
		v.put("rssid", f);
		v.put("url", "http://feeds.stubhost.test/morning-1.mp3");
		v.put("title", "Morning Tone 1");
		v.put("pubdate", 0);
		v.put("dur", 20000);
		v.put("time", 1000);
		// The stored playpos of 3000 differs from both stars, so the later position check shows
		// that playback starts at the star and not at the saved position.
		v.put("playpos", 3000);
		int e = (int)db.insert("totalepisode", null, v);
		for (int pos : new int[] {12500, 7000})
		{
			v = new ContentValues();
			v.put("rssid", f);
			v.put("episodeid", e);
			v.put("starpos", pos);
			db.insert("starpos", null, v);
		}
		db.close();
		HistoryPageTest.picture("Morning Tones", "morning");
		Activity act = StubHost.launch().get();
		StubHost.settle();
		for (Fragment fr : act.getFragmentManager().getFragments())
			if (fr instanceof FragStar)
				lv = (ListView)fr.getView().findViewById(R.id.listView1);

		// Each row reads textView1|textView3|textView2, and rows are joined with spaces. The star
		// inserted second, 7000, comes first as 00:07, and 12500 shows as 00:12, with the half
		// second dropped.
		assertEquals("Morning Tones|Morning Tone 1|00:07 Morning Tones|Morning Tone 1|00:12", rows());
		row(1).performClick();
		PlayerState ps = PlayerState.getInstance();
		// Row 1 is the 12500 star, and clicking it sets the current episode and position directly.
		assertEquals(e, ps.getEpisode().id);
		assertEquals(12500, ps.getCurPlayPos());
		row(0).findViewById(R.id.imageView1).performClick();
		assertEquals("Morning Tones|Morning Tone 1|00:12", rows());
		assertEquals(Arrays.asList(12500), ps.getStarPositionList());
		// The earlier handle was closed, so a new one is opened to count the star rows left.
		db = RuntimeEnvironment.getApplication().openOrCreateDatabase("starpod.db", 0, null);
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "starpos", "starpos=12500"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "starpos"));
	}

	View row(int i)
	{
		// Builds a fresh view from the adapter rather than reading the list's child views, so it
		// works whether or not the rows are laid out.
		return lv.getAdapter().getView(i, null, lv);
	}

	String rows()
	{
		// A "|" follows textView1 and textView3 and a space follows textView2; trim drops the
		// final space.
		String s = "";
		for (int i = 0; i < lv.getCount(); i++)
			for (int id : new int[] {R.id.textView1, R.id.textView3, R.id.textView2})
				s += ((TextView)row(i).findViewById(id)).getText() + (id == R.id.textView2 ? " " : "|");
		return s.trim();
	}
}

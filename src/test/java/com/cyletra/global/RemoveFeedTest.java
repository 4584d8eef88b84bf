/*
 * Checks that a feed can be removed unless its episode is the one playing. The test seeds two
 * feeds, each with one episode, and puts a star position on the morning episode, then relaunches
 * the app and plays morning first and evening last. Removing evening, which is current, is refused
 * with a toast. Removing morning deletes its feed row, episode, star, download record and file,
 * and its history entry. The helpers share lv, the feed list from fragment1, which find() and
 * remove() read after launch.
 */
package com.cyletra.global;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyletra.podcast.SPPodPlayable;
import com.cyletra.podcast.global.R;
import com.cyletra.stubhost.StubHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoveFeedTest
{
	/**
	 * ps is the PlayerState singleton, the same object the running app updates, so the test reads
	 * playback and history state straight from it.
	 */
	Context app = RuntimeEnvironment.getApplication();
	PlayerState ps = PlayerState.getInstance();
	ListView lv;

	@Test
	public void removeFeedUnlessPlaying() throws Exception
	{
		StubHost.setUp();
		// A full launch-to-destroy cycle runs before any rows are inserted; the inserts below need
		// the tables that starpod.db has by then.
		StubHost.launch().pause().stop().destroy();
		SQLiteDatabase db = app.openOrCreateDatabase("starpod.db", 0, null);
		int m = feed(db, "Morning Tones", "morning");
		int m1 = episode(db, m, "morning");
		int e = feed(db, "Evening Tones", "evening");
		int e1 = episode(db, e, "evening");
		ContentValues v = new ContentValues();
		v.put("rssid", m);
		v.put("episodeid", m1);
		v.put("starpos", 4000);
		db.insert("starpos", null, v);
		// The handle is closed before relaunch so the app opens the database itself; it is
		// reopened later only for the row counts.
		db.close();
		HistoryPageTest.picture("Morning Tones", "morning");
		HistoryPageTest.picture("Evening Tones", "evening");
		Activity act = StubHost.launch().get();
		StubHost.settle();
		lv = (ListView)act.getFragmentManager().findFragmentById(R.id.fragment1).getView().findViewById(R.id.listView1);
		play(act, m, m1);
		// With a null URL, the path depends only on the feed and episode titles; the file must
		// exist after playing so its deletion can be seen.
		String file = SPUtil.getLocalFilePath("Morning Tones", "Tone", null);
		assertTrue(new File(file).exists());
		// Evening is played last, so it stays the current episode; that is why removing it is
		// refused below.
		play(act, e, e1);

		remove("Evening Tones");
		assertEquals(app.getString(R.string.warn_remove_cannotrem), ShadowToast.getTextOfLatestToast());
		remove("Morning Tones");
		assertEquals(app.getString(R.string.warn_removed), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, find("Morning Tones"));
		assertTrue(find("Evening Tones") >= 0);
		db = app.openOrCreateDatabase("starpod.db", 0, null);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "starpodrss", "id=" + m));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "starpodrss", "id=" + e));
		// Only the evening episode row is left, and the single star row went with the morning
		// feed.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "totalepisode"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "starpos"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "fmngr"));
		assertFalse(new File(file).exists());
		// After the removal, one entry stays in aDBHistoryF and aDBHistoryS is empty.
		assertEquals(1, ps.aDBHistoryF.size());
		assertTrue(ps.aDBHistoryS.isEmpty());
	}

	/**
	 * Builds a feed URL from name and lets FeedDetailTest.feed insert the row and return its id.
	 */
	int feed(SQLiteDatabase db, String title, String name)
	{
		return FeedDetailTest.feed(db, title, "http://feeds.stubhost.test/" + name + ".xml");
	}

	/**
	 * Inserts one episode titled "Tone" with duration 20000 and play position 0, and returns its
	 * row id as an int; insert gives -1 if the row fails.
	 */
	int episode(SQLiteDatabase db, int f, String name)
	{
		ContentValues v = new ContentValues();
		v.put("rssid", f);
		v.put("url", "http://feeds.stubhost.test/" + name + "-1.mp3");
		v.put("title", "Tone");
		v.put("pubdate", 0);
		v.put("dur", 20000);
		v.put("playpos", 0);
		return (int)db.insert("totalepisode", null, v);
	}

	/**
	 * Starts the episode at position 0 and then settles repeatedly until PlayerState reports a
	 * local file. The test fails once 20 seconds of wall-clock time pass; the condition is checked
	 * before each assert and settle.
	 */
	void play(Activity act, int f, int e) throws Exception
	{
		((SPPodPlayable)act).play(f, e, 0);
		for (long end = System.currentTimeMillis() + 20000; !ps.isLocalFile(); StubHost.settle())
			assertTrue(System.currentTimeMillis() < end);
	}

	/**
	 * Adapter items are compared with equals against the title, so the feed list's items must be
	 * the title strings; returns -1 when none matches.
	 */
	int find(String title)
	{
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i).equals(title))
				return i;
		return -1;
	}

	void remove(String title)
	{
		// The row is built fresh from the adapter, so it need not be laid out on screen. Its
		// imageButton1 opens a confirm dialog whose positive button is pressed, then the looper
		// idles so the toast exists before the caller checks it.
		lv.getAdapter().getView(find(title), null, lv).findViewById(R.id.imageButton1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

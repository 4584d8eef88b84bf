/*
 * Prepares a second launch by writing history, stars, a partly downloaded MP3 and a saved speed
 * straight into the app's storage after a first launch. It then checks what PlayerState and StarEQ
 * restore. The most recently used episode must become current at its saved position, with only its
 * own stars. It must stream from the download record while the download is incomplete and use the
 * local file once curlength reaches totlength.
 */
package com.cyletra.starpodcast;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.cyletra.global.HistoryPageTest;
import com.cyletra.global.PlayerState;
import com.cyletra.global.SPUtil;
import com.cyletra.starmp.FileSegment;
import com.cyletra.starmp.StarEQ;
import com.cyletra.stubhost.StubHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RelaunchRestoresTest
{
	Application app = RuntimeEnvironment.getApplication();
	PlayerState ps = PlayerState.getInstance();
	SQLiteDatabase db;

	@Test
	public void nextLaunchRestoresLastEpisode() throws Exception
	{
		StubHost.setUp();
		// A first full launch and teardown creates the database schema before the rows are
		// inserted.
		StubHost.launch().pause().stop().destroy();
		db = app.openOrCreateDatabase("starpod.db", 0, null);
		ContentValues v = new ContentValues();
		v.put("maintitle", "Morning Tones");
		v.put("url", "http://feeds.stubhost.test/morning.xml");
		int f = (int)db.insert("starpodrss", null, v);
		int old = episode(f, 1, 1000);
		int last = episode(f, 2, 2000);
		// Stars go to both episodes, so the check on the restored star list proves it holds only
		// the current episode's.
		star(f, old, 9000);
		star(f, last, 6000);
		star(f, last, 3000);
		String url = "http://feeds.stubhost.test/morning-2.mp3";
		// The file is placed where SPUtil says the app looks for this feed and episode title.
		File mp3 = new File(SPUtil.getLocalFilePath("Morning Tones", "Morning Tone 2", url));
		mp3.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/podcasts/morning-2.mp3"), mp3.toPath());
		HistoryPageTest.picture("Morning Tones", "morning");
		FileSegment seg = new FileSegment(0, null);
		seg.setTargetFileSize((int)mp3.length());
		// The segment data and curlength of 60000 describe a download that is not complete, so the
		// next launch must not treat the file as local.
		seg.setDownInc(60000);
		v = new ContentValues();
		v.put("url", url);
		v.put("path", mp3.getPath());
		v.put("totlength", mp3.length());
		v.put("curlength", 60000);
		v.put("segdata", seg.getByteArray());
		db.insert("fmngr", null, v);
		app.getSharedPreferences("starcfg", 0).edit().putInt("lastspd", 10).commit();

		ActivityController<StarPodcast> c = StubHost.launch();
		StubHost.settle();
		// History is ordered by the time column, newest first: episode 2 at 2000 comes before
		// episode 1 at 1000.
		assertEquals("Morning Tone 2", ps.aDBHistoryF.get(0).episode);
		assertEquals("Morning Tone 1", ps.aDBHistoryF.get(1).episode);
		// All three star rows count in this list, across both episodes.
		assertEquals(3, ps.aDBHistoryS.size());
		assertEquals(last, ps.getEpisode().id);
		assertEquals("Morning Tones", ps.getFeed().title);
		// playpos is n times 3500, so episode 2 resumes at 7000.
		assertEquals(7000, ps.getCurPlayPos());
		assertEquals("[[0, 10000]]", Arrays.deepToString(ps.getBufferPosition()));
		assertFalse(ps.isLocalFile());
		// Only episode 2's stars, 6000 and 3000, are restored, in ascending order.
		assertEquals(Arrays.asList(3000, 6000), ps.getStarPositionList());
		assertEquals(10, StarEQ.getInstance().getSpeed());

		c.pause().stop().destroy();
		// Marking the download complete changes only the file state, so the third launch must
		// switch to the local file and drop the buffer ranges.
		db.execSQL("UPDATE fmngr SET curlength = totlength");
		StubHost.launch();
		assertTrue(ps.isLocalFile());
		assertNull(ps.getBufferPosition());
	}

	int episode(int f, int n, long time)
	{
		ContentValues v = new ContentValues();
		v.put("rssid", f);
		v.put("url", "http://feeds.stubhost.test/morning-" + n + ".mp3");
		v.put("title", "Morning Tone " + n);
		v.put("pubdate", 0);
		v.put("dur", 20000);
		v.put("time", time);
		// n * 3500 gives each episode a distinct saved position: 3500 for 1 and 7000 for 2.
		v.put("playpos", n * 3500);
		return (int)db.insert("totalepisode", null, v);
	}

	void star(int f, int e, int pos)
	{
		ContentValues v = new ContentValues();
		v.put("rssid", f);
		v.put("episodeid", e);
		v.put("starpos", pos);
		db.insert("starpos", null, v);
	}
}

/*
 * Seeds starpod.db with one feed, three episodes and a star position, then drives the history
 * page. It covers the page's three sort buttons, the progress-bar switch, resuming an episode by
 * tapping its row, and deleting from the list. order reads the episode number off each row's
 * title. delete taps a row's delete button, confirms the dialog and runs the work it posts.
 */
package com.cyletra.global;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.podcast.global.R;
import com.cyletra.stubhost.StubHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryPageTest
{
	PlayerState ps = PlayerState.getInstance();
	Context app = RuntimeEnvironment.getApplication();
	ListView lv;

	@Test
	public void sortToggleResumeAndDelete() throws Exception
	{
		StubHost.setUp();
		StubHost.launch().pause().stop().destroy();
		SQLiteDatabase db = app.openOrCreateDatabase("starpod.db", 0, null);
		ContentValues v = new ContentValues();
		v.put("maintitle", "Morning Tones");
		v.put("url", "http://feeds.stubhost.test/morning.xml");
		int f = (int)db.insert("starpodrss", null, v);
		// Episode 1 has play position 5000 and time 3000, and the star position below points to
		// it.
		int a = episode(db, f, 1, 5000, 3000);
		episode(db, f, 2, 8000, 1000);
		episode(db, f, 3, 2000, 2000);
		v = new ContentValues();
		v.put("rssid", f);
		v.put("episodeid", a);
		v.put("starpos", 4000);
		db.insert("starpos", null, v);
		db.close();
		picture("Morning Tones", "morning");
		Activity act = StubHost.launch().get();
		StubHost.settle();
		View page = null;
		for (Fragment fr : act.getFragmentManager().getFragments())
			if (fr instanceof FragHistory)
				page = fr.getView();
		lv = (ListView)page.findViewById(R.id.listView1);

		// The default order matches the seeded time values, largest first: 3000, 2000, 1000.
		assertEquals("1 3 2", order());
		page.findViewById(R.id.imageButton2).performClick();
		assertEquals("1 2 3", order());
		page.findViewById(R.id.imageButton3).performClick();
		assertEquals("3 2 1", order());
		page.findViewById(R.id.imageButton1).performClick();
		assertEquals("1 3 2", order());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.progressBar1).getVisibility());
		// imageButton4 turns the bars off and stores the choice as "showprog" false in the
		// "starcfg" preferences.
		page.findViewById(R.id.imageButton4).performClick();
		assertFalse(app.getSharedPreferences("starcfg", 0).getBoolean("showprog", true));
		assertEquals(View.GONE, row(0).findViewById(R.id.progressBar1).getVisibility());

		row(0).performClick();
		assertEquals(a, ps.getEpisode().id);
		// Playback resumes from the episode's play position, 5000, not from its star position,
		// 4000.
		assertEquals(5000, ps.getCurPlayPos());
		waitFor(() -> ps.isLocalFile());
		String fileA = SPUtil.getLocalFilePath("Morning Tones", "Morning Tone 1", null);
		assertTrue(new File(fileA).exists());
		// In a string such as "1 3 2" each number sits at an even index, so half the index is the
		// row. This holds only while numbers have one digit.
		row(order().indexOf('3') / 2).performClick();
		waitFor(() -> ps.isLocalFile());

		// Deleting episode 3, the one tapped last, is refused with a toast, and the episode stays
		// in the list.
		delete(order().indexOf('3') / 2);
		assertEquals(app.getString(R.string.warn_remove_cannotrem), ShadowToast.getTextOfLatestToast());
		delete(order().indexOf('1') / 2);
		assertEquals("3 2", order());
		assertEquals(app.getString(R.string.warn_removed), ShadowToast.getTextOfLatestToast());
		db = app.openOrCreateDatabase("starpod.db", 0, null);
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "totalepisode"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "totalepisode", "id=" + a));
		// The star position belonged to episode 1, so none are left, and its downloaded file is
		// removed as well.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "starpos"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "fmngr"));
		assertFalse(new File(fileA).exists());
		assertTrue(ps.aDBHistoryS.isEmpty());
	}

	int episode(SQLiteDatabase db, int f, int n, int pos, long time)
	{
		ContentValues v = new ContentValues();
		v.put("rssid", f);
		v.put("url", "http://feeds.stubhost.test/morning-" + n + ".mp3");
		v.put("title", "Morning Tone " + n);
		v.put("pubdate", 0);
		v.put("dur", 20000);
		v.put("time", time);
		v.put("playpos", pos);
		v.put("resint", -1);
		return (int)db.insert("totalepisode", null, v);
	}

	/** Puts a feed's picture in place, as a finished download leaves it, so that no test reads it half-written. */
	public static void picture(String title, String name) throws Exception
	{
		File png = new File(SPUtil.getImagePath(title));
		png.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/podcasts/" + name + ".png"), png.toPath());
	}

	View row(int i)
	{
		return lv.getAdapter().getView(i, null, lv);
	}

	String order()
	{
		String s = "";
		for (int i = 0; i < lv.getCount(); i++)
			s += (i > 0 ? " " : "") + ((TextView)row(i).findViewById(R.id.textView2)).getText().toString().substring(13);
		return s;
	}

	void delete(int i)
	{
		row(i).findViewById(R.id.imageButton1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the deletion posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(BooleanSupplier c) throws Exception
	{
		// Polls the condition, with StubHost.settle between tries, and fails after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); StubHost.settle())
			assertTrue(System.currentTimeMillis() < end);
	}
}

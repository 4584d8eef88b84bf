/*
 * Checks that the menu key toggles the navigation drawer and that quitting saves playback.
 * Playback is started by inserting a feed and an episode straight into starpod.db and calling
 * play. After 10 seconds of play, menu item 4 must finish the activity, stop SPService and store
 * the reached position in the episode's row.
 */
package com.cyletra.starpodcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.cyletra.global.PlayerState;
import com.cyletra.stubhost.StubHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuitAndMenuTest
{
	@Test
	public void menuKeyTogglesDrawerAndQuitSavesPosition() throws Exception
	{
		StubHost.setUp();
		StarPodcast act = StubHost.launch().get();
		menuKey(act);
		// One menu key press opens the left drawer and a second closes it.
		assertTrue(act.mDrawerLayout.isDrawerOpen(act.mDrawerLeft));
		menuKey(act);
		assertFalse(act.mDrawerLayout.isDrawerOpen(act.mDrawerLeft));

		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.openOrCreateDatabase("starpod.db", 0, null);
		ContentValues v = new ContentValues();
		v.put("maintitle", "Morning Tones");
		v.put("url", "http://feeds.stubhost.test/morning.xml");
		// Only maintitle and url are set, so any other starpodrss columns take their defaults.
		int f = (int)db.insert("starpodrss", null, v);
		v = new ContentValues();
		v.put("rssid", f);
		v.put("url", "http://feeds.stubhost.test/morning-1.mp3");
		v.put("title", "Morning Tone 1");
		v.put("pubdate", 0);
		v.put("dur", 20000);
		v.put("playpos", 0);
		int e = (int)db.insert("totalepisode", null, v);
		act.play(f, e, 0);
		PlayerState ps = PlayerState.getInstance();
		// Settles until 10 s have played, failing if 20 s of wall time pass first.
		for (long end = System.currentTimeMillis() + 20000; ps.getCurPlayPos() < 10000; StubHost.settle())
			assertTrue(System.currentTimeMillis() < end);
		int pos = ps.getCurPlayPos();

		// Nothing runs between reading pos and this click, so the saved value must equal pos
		// exactly.
		shadowOf(act).clickMenuItem(4);
		assertTrue(act.isFinishing());
		assertEquals(SPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Cursor c = db.query("totalepisode", new String[] {"playpos"}, "id=" + e, null, null, null, null);
		c.moveToFirst();
		assertEquals(pos, c.getInt(0));
	}

	void menuKey(StarPodcast act)
	{
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		View d = act.getWindow().getDecorView();
		// A bitmap canvas the size of the window lets the decor view be drawn as a real frame
		// would be.
		Canvas c = new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888));
		// Fifty 20 ms steps give the drawer one second of animation; draw runs each step because
		// the drawer's slide advances during drawing, not from the looper alone.
		for (int i = 0; i < 50; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			d.draw(c);
		}
	}
}

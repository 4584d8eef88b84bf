/*
 * Browses mp3 files under the app's root folder with FragDir. The test copies one stub mp3 to
 * several names, including one outside the root, and checks the listed rows. It then enters a
 * folder and comes back through its "../" row. Last, it taps a file and checks that it plays as a
 * local file and is stored in starpod.db. rows reads every row through the adapter and joins them
 * with "|".
 */
package com.cyletra.global;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.podcast.global.R;
import com.cyletra.stubhost.StubHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest
{
	ListView lv;

	@Test
	public void browseFoldersAndPlayLocalFile() throws Exception
	{
		StubHost.setUp();
		Activity act = StubHost.launch().get();
		StubHost.settle();
		String root = SPUtil.getAppRootPath();
		// Plain string order would put "Show 10" before "Show 2" and "t10" before "t9", so the
		// expected list shows natural order.
		for (String f : new String[] {"Show 10/b", "Show 2/a", "t10", "t9"})
			copy(root + f);
		copy(Environment.getExternalStorageDirectory() + "/Music/outside");
		FragDir dir = new FragDir();
		act.getFragmentManager().beginTransaction().add(android.R.id.content, dir).commitNow();
		StubHost.settle();
		lv = (ListView)dir.getView();

		// The file under Music is absent, so only the root's contents are listed.
		assertEquals("Show 2/|Show 10/|t9|t10", rows());
		row(0).performClick();
		assertEquals("../|a", rows());
		row(0).performClick();
		assertEquals("Show 2/|Show 10/|t9|t10", rows());
		// Row 2 is "t9".
		row(2).performClick();
		PlayerState ps = PlayerState.getInstance();
		assertEquals(root + "t9.mp3", ps.getEpisode().url);
		assertTrue(ps.isLocalFile());
		assertEquals(1, ps.getCurState());
		SQLiteDatabase db = act.openOrCreateDatabase("starpod.db", 0, null);
		// The folder's path is stored as a feed URL, and the file's path as an episode URL.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "starpodrss", "url=?", new String[] {root}));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "totalepisode", "url=?", new String[] {root + "t9.mp3"}));
	}

	void copy(String f) throws Exception
	{
		File to = new File(f + ".mp3");
		to.getParentFile().mkdirs();
		// Files.copy fails if the target already exists, so each name is copied only once.
		Files.copy(Paths.get("stubs/podcasts/solo-1.mp3"), to.toPath());
	}

	View row(int i)
	{
		// getView builds a fresh row, so rows that are not laid out on screen can be read too.
		return lv.getAdapter().getView(i, null, lv);
	}

	String rows()
	{
		String s = "";
		for (int i = 0; i < lv.getCount(); i++)
			s += (i > 0 ? "|" : "") + ((TextView)row(i).findViewById(R.id.textView1)).getText();
		return s;
	}
}

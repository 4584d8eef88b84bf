package com.cyletra.global;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.podcast.global.R;
import com.cyletra.starpodcast.StarPodcast;
import com.cyletra.stubhost.StubHost;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedDetailTest
{
	@Test
	public void drawerRowsFetchAuthorMp3AndPicture() throws Exception
	{
		StarPodcast a = relaunchWith("Morning Tones", "morning", "Night Sounds", "night");

		View morning = row(a, "Morning Tones"), night = row(a, "Night Sounds");
		assertEquals("Stub Radio Workshop", text(morning, R.id.textView2));
		assertEquals(Color.DKGRAY, ((TextView)morning.findViewById(R.id.textView1)).getCurrentTextColor());
		assertEquals(1f, morning.findViewById(R.id.imageView1).getAlpha(), 0);
		byte[] png = Files.readAllBytes(Paths.get(SPUtil.getAppRootPath() + "MorningTones/MorningTones.png"));
		assertEquals("PNG", new String(png, 1, 3));
		assertEquals("Stub Radio Night Desk", text(night, R.id.textView2));
		assertEquals(0x40969696, ((TextView)night.findViewById(R.id.textView1)).getCurrentTextColor());
		assertEquals(0.3f, night.findViewById(R.id.imageView1).getAlpha(), 0);
	}

	/** After a first launch, stores the feeds (title, file pairs) as an episode tap's addToFeedDB does, then launches again with the drawer open. */
	static StarPodcast relaunchWith(String... feeds) throws Exception
	{
		StubHost.setUp();
		StubHost.launch().pause().stop().destroy();
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("starpod.db", 0, null);
		for (int i = 0; i < feeds.length; i += 2)
		{
			ContentValues v = new ContentValues();
			v.put("maintitle", feeds[i]);
			v.put("url", "http://feeds.stubhost.test/" + feeds[i + 1] + ".xml");
			v.put("restxt", "");
			v.put("reserved", -1);
			db.insert("starpodrss", null, v);
		}
		db.close();
		StarPodcast a = StubHost.launch().get();
		((DrawerLayout)a.findViewById(R.id.drawer_layout)).openDrawer(a.findViewById(R.id.left_drawer));
		StubHost.settle();
		return a;
	}

	static View row(StarPodcast a, String title)
	{
		ListView lv = (ListView)a.findViewById(R.id.left_drawer).findViewById(R.id.listView1);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (text(lv.getChildAt(i), R.id.textView1).equals(title))
				return lv.getChildAt(i);
		return null;
	}

	static String text(View v, int id)
	{
		return ((TextView)v.findViewById(id)).getText().toString();
	}
}

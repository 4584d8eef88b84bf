/*
 * Checks the drawer's feed rows. After a relaunch, each row's author, picture and look must follow
 * its fetched feed. A lookup still running when another feed is added must fill the row it belongs
 * to, not whatever row now sits at its old index. The static helpers seed feeds into starpod.db,
 * relaunch with the drawer open, and find rows by title and read their text; OpenFeedTest uses
 * them too.
 */
package com.cyletra.global;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.podcast.global.R;
import com.cyletra.starpodcast.StarPodcast;
import com.cyletra.stubhost.StubHost;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
		// Bytes 1 to 3 of a PNG file spell "PNG", so this shows the picture was saved under the
		// feed's folder.
		byte[] png = Files.readAllBytes(Paths.get(SPUtil.getAppRootPath() + "MorningTones/MorningTones.png"));
		assertEquals("PNG", new String(png, 1, 3));
		assertEquals("Stub Radio Night Desk", text(night, R.id.textView2));
		// The night row must differ from the morning row: faint text and a picture alpha of 0.3,
		// against Color.DKGRAY text and full alpha.
		assertEquals(0x40969696, ((TextView)night.findViewById(R.id.textView1)).getCurrentTextColor());
		assertEquals(0.3f, night.findViewById(R.id.imageView1).getAlpha(), 0);
	}

	@Test
	public void lookupFillsItsOwnRowWhenRowsMove() throws Exception
	{
		// The server counts asked down when the feed is requested, then blocks until answer is
		// counted down, so the test can act while the lookup waits.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		HttpServer held = heldFeed(asked, answer);
		StubHost.setUp();
		// The first launch is torn down before the row is inserted, as relaunchWith does.
		StubHost.launch().pause().stop().destroy();
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("starpod.db", 0, null);
		feed(db, "Held", "http://127.0.0.1:" + held.getAddress().getPort() + "/held.xml");
		StarPodcast a = StubHost.launch().get();
		((DrawerLayout)a.findViewById(R.id.drawer_layout)).openDrawer(a.findViewById(R.id.left_drawer));
		// Idling the main looper for 100 ms lets the drawer open and start its lookups.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// A feed added to the drawer while the lookup runs moves the held row down.
		FragFeed drawer = (FragFeed)a.getFragmentManager().findFragmentById(R.id.fragment1);
		// Type 400 carries the new row's id as a string, and the new feed takes index 0.
		drawer.update(400, String.valueOf(feed(db, "Added", "http://feeds.stubhost.test/none.xml")), null, null, null);
		answer.countDown();
		StubHost.settle();
		// Stops the server at once, without waiting for open exchanges.
		held.stop(0);

		// The author from the held lookup must land on "Held" and leave "Added" without one; the
		// held row also ends with mProcessing 300.
		FeedItem h = drawer.mFixdFeedItems.get(1), added = drawer.mFixdFeedItems.get(0);
		assertEquals("Held", h.title);
		assertEquals("Stub Radio Workshop", h.auth);
		assertEquals(300, h.mProcessing);
		assertNull(added.auth);
	}

	/**
	 * A feed host on a free local port: a feed asked for counts asked down and is answered with
	 * morning.xml once answer is down; its picture is served at once. Its own address stands for
	 * the stand-in host's name, as a lookup cancelled by interrupting it may fail to resolve a
	 * name, and the JVM remembers that failure.
	 */
	public static HttpServer heldFeed(CountDownLatch asked, CountDownLatch answer) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		held.createContext("/", x -> {
			// The picture is the default answer, and any path not ending in ".png" is answered as
			// the feed.
			byte[] b = Files.readAllBytes(Paths.get("stubs/podcasts/morning.png"));
			if (!x.getRequestURI().getPath().endsWith(".png"))
			{
				asked.countDown();
				try
				{
					// Blocks only this handler's thread; an interrupt is swallowed and the feed is
					// still sent.
					answer.await();
				}
				catch (InterruptedException e)
				{
				}
				// Swapping the stub host name for this server's address sends the feed's picture
				// and episode URLs back here too.
				b = new String(Files.readAllBytes(Paths.get("stubs/podcasts/morning.xml")), StandardCharsets.UTF_8)
						.replace("feeds.stubhost.test", "127.0.0.1:" + held.getAddress().getPort()).getBytes(StandardCharsets.UTF_8);
			}
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		// A cached pool serves the picture while a feed request is blocked, which one shared
		// thread could not do.
		held.setExecutor(Executors.newCachedThreadPool());
		held.start();
		return held;
	}

	static int feed(SQLiteDatabase db, String title, String url)
	{
		ContentValues v = new ContentValues();
		v.put("maintitle", title);
		v.put("url", url);
		v.put("restxt", "");
		v.put("reserved", -1);
		// Returns the row id from insert, cast to int, which the tests use as the feed's id.
		return (int)db.insert("starpodrss", null, v);
	}

	/** After a first launch, stores the feeds (title, file pairs) as an episode tap's addToFeedDB does, then launches again with the drawer open. */
	static StarPodcast relaunchWith(String... feeds) throws Exception
	{
		StubHost.setUp();
		StubHost.launch().pause().stop().destroy();
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("starpod.db", 0, null);
		// Arguments come in title and file pairs, so an odd count fails at feeds[i + 1].
		for (int i = 0; i < feeds.length; i += 2)
			feed(db, feeds[i], "http://feeds.stubhost.test/" + feeds[i + 1] + ".xml");
		db.close();
		StarPodcast a = StubHost.launch().get();
		((DrawerLayout)a.findViewById(R.id.drawer_layout)).openDrawer(a.findViewById(R.id.left_drawer));
		StubHost.settle();
		return a;
	}

	/**
	 * Searches only the rows the ListView has laid out, and returns null when no title matches.
	 */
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

/*
 * Drives podcast search: an ACTION_SEARCH intent delivered through newIntent opens a results
 * dialog. The tests check the merged result list, opening a result, refusing a result without an
 * MP3 and the warning for no results. One test feeds the dialog a hand-built FeedItem served by a
 * held local HTTP server, showing that a lookup stopped by closing the dialog runs again when the
 * dialog reopens. search and row share the a and d fields, so row is only valid after search.
 */
package com.cyletra.starpodcast;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.global.FeedDetailTest;
import com.cyletra.global.FeedItem;
import com.cyletra.global.PlayerState;
import com.cyletra.podcast.global.R;
import com.cyletra.stubhost.StubHost;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchPodcastsTest
{
	StarPodcast a;
	Dialog d;

	private void search(String query) throws Exception
	{
		StubHost.setUp();
		ActivityController<StarPodcast> c = StubHost.launch();
		a = c.get();
		StubHost.settle();
		// The query arrives as a new intent on the running activity, as the search widget delivers
		// it.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		StubHost.settle();
		// The latest dialog after settling is taken as the results dialog that row reads from.
		d = ShadowDialog.getLatestDialog();
	}

	private View row(int i)
	{
		// The dialog's custom container holds the list as its first child; getChildAt returns
		// laid-out rows only, not adapter positions.
		return ((ListView)((ViewGroup)d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(i);
	}

	@Test
	public void searchMergesResultsAndOpensOne() throws Exception
	{
		search("stub");
		ListView lv = (ListView)row(0).getParent();
		String shown = "";
		for (int i = 0; i < lv.getChildCount(); i++)
			shown += ((TextView)row(i).findViewById(R.id.textView1)).getText() + ", ";
		assertEquals(4, lv.getCount());
		// Only the rows laid out as views are read, so this order check covers all four results
		// only if all are visible.
		assertEquals("Morning Tones, Evening Tones, Night Sounds, Solo Tone, ", shown);
		row(0).performClick();
		StubHost.settle();
		assertFalse(d.isShowing());
		assertEquals("Morning Tones", a.getActionBar().getTitle());
		assertEquals(3, ((ListView)a.mFEpi.getView().findViewById(R.id.listView1)).getChildCount());
	}

	@Test
	public void lookupsStoppedByClosingTheDialogRunAgainWhenItReopens() throws Exception
	{
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		// The held server counts down asked when the request arrives and waits for answer before
		// replying.
		HttpServer held = FeedDetailTest.heldFeed(asked, answer);
		StubHost.setUp();
		a = StubHost.launch().get();
		StubHost.settle();
		FeedItem f = new FeedItem(0, "Held", "", "http://127.0.0.1:" + held.getAddress().getPort() + "/held.xml");
		// Replacing the search list directly makes the dialog look up only this one feed.
		PlayerState.getInstance().mSrchFeedList = new ArrayList<FeedItem>(Arrays.asList(f));
		a.showDialog();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// The dialog is dismissed while the request is still held, before any answer exists.
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(getMainLooper()).idle();
		answer.countDown();
		StubHost.settle();
		// The late answer leaves the item at 100, not 300, because the dialog was closed.
		assertEquals(100, f.mProcessing);

		a.showDialog();
		StubHost.settle();
		// The server stops only after the second lookup settles, so it can still answer.
		held.stop(0);
		assertEquals(300, f.mProcessing);
		assertEquals("Stub Radio Workshop", f.auth);
	}

	@Test
	public void resultWithoutMp3IsRefused() throws Exception
	{
		search("stub");
		// Row 2, Night Sounds, has no MP3, so tapping it gives the error toast and leaves the
		// dialog open.
		row(2).performClick();
		assertEquals(a.getString(R.string.err_fnotfound), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
	}

	@Test
	public void noResultsWarns() throws Exception
	{
		search("nothing");
		// With no results the latest dialog is an alert carrying the warn_network404 message.
		assertEquals(a.getString(R.string.warn_network404), shadowOf((AlertDialog)d).getMessage().toString());
	}
}

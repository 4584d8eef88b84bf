package com.cyletra.starpodcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.podcast.global.R;
import com.cyletra.stubhost.StubHost;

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
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		StubHost.settle();
		d = ShadowDialog.getLatestDialog();
	}

	private View row(int i)
	{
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
		assertEquals("Morning Tones, Evening Tones, Night Sounds, Solo Tone, ", shown);
		row(0).performClick();
		StubHost.settle();
		assertFalse(d.isShowing());
		assertEquals("Morning Tones", a.getActionBar().getTitle());
		assertEquals(3, ((ListView)a.mFEpi.getView().findViewById(R.id.listView1)).getChildCount());
	}

	@Test
	public void resultWithoutMp3IsRefused() throws Exception
	{
		search("stub");
		row(2).performClick();
		assertEquals(a.getString(R.string.err_fnotfound), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
	}

	@Test
	public void noResultsWarns() throws Exception
	{
		search("nothing");
		assertEquals(a.getString(R.string.warn_network404), shadowOf((AlertDialog)d).getMessage().toString());
	}
}

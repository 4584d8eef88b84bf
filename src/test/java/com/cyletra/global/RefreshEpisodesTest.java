/*
 * Checks pull-to-refresh on the episode page, driving the app through StubHost inside Robolectric.
 * launch() starts the activity and stores its FragEpisode in page, and swipe() drags down on the
 * page's SwipeRefreshLayout. With a feed chosen, the refresh reloads the episode list and then
 * stops spinning. With no feed chosen, a usage dialog appears and the spinner keeps turning until
 * that dialog is confirmed. launch() must run before swipe(), because swipe() reads page.
 */
package com.cyletra.global;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyletra.podcast.global.R;
import com.cyletra.starpodcast.StarPodcast;
import com.cyletra.stubhost.StubHost;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RefreshEpisodesTest
{
	/**
	 * Set by launch() and read by both tests; page is the FragEpisode found among the activity's
	 * fragments.
	 */
	ActivityController<StarPodcast> c;
	FragEpisode page;

	@Test
	public void swipeReloadsEpisodes() throws Exception
	{
		launch();
		// A search for "morning" is delivered to the running activity, and after settling it opens
		// a dialog whose custom area holds a ListView. Clicking that list's first row chooses the
		// feed.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "morning"));
		StubHost.settle();
		((ListView)((ViewGroup)ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0).performClick();
		StubHost.settle();
		// The list reference is kept so assertNotSame can show that the refresh put a new list
		// object in place rather than leaving the old one.
		ArrayList<EpisodeItem> shown = page.aEpisodeItemLst;
		assertEquals(3, shown.size());

		swipe();
		assertTrue(page.mSR.isRefreshing());
		StubHost.settle();
		assertNotSame(shown, page.aEpisodeItemLst);
		// Counting the ListView's children checks the rows actually shown, not just the data
		// behind them.
		assertEquals(3, ((ListView)page.getView().findViewById(R.id.listView1)).getChildCount());
		assertFalse(page.mSR.isRefreshing());
	}

	@Test
	public void swipeWithoutFeedShowsUsage() throws Exception
	{
		launch();
		swipe();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.info_usage_t), shadowOf(d).getTitle().toString());
		assertEquals(page.getString(R.string.info_usage_b), shadowOf(d).getMessage().toString());
		// The usage dialog is up while the spinner still turns; it only stops once the positive
		// button is pressed and the main looper has run the posted work.
		assertTrue(page.mSR.isRefreshing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(page.mSR.isRefreshing());
	}

	private void launch() throws Exception
	{
		StubHost.setUp();
		c = StubHost.launch();
		StubHost.settle();
		// If several FragEpisode instances exist, the last one in the list wins.
		for (Fragment f : c.get().getFragmentManager().getFragments())
			if (f instanceof FragEpisode)
				page = (FragEpisode)f;
	}

	/**
	 * Pulls page 0 down. Robolectric runs the spinner's view animation to its end but makes no
	 * onAnimationEnd call (drawing makes it on a device), so it is made here.
	 */
	private void swipe() throws Exception
	{
		// Every event shares one down time and event time, so the gesture takes no simulated time.
		long t = SystemClock.uptimeMillis();
		// Each pair is an action and a y coordinate at x 100: down at 10, moves to 100 and 400,
		// and up at 400, a downward drag of 390 px.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}})
			page.mSR.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		// Reflection is used because View.onAnimationEnd is protected.
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		end.invoke(page.mSR.getChildAt(1));
	}
}

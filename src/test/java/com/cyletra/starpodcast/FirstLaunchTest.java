/*
 * Launches the app in a fresh stub host and checks what first launch must leave behind. It checks
 * the database tables, the default preferences, the seeded channels, the main screen's pager,
 * tabs, drawer and ad view, and the started and bound SPService. Two more tests vary one launch
 * condition each: the French locale and having no active network. Every test calls StubHost.setUp
 * before StubHost.launch, so each starts from a fresh host.
 */
package com.cyletra.starpodcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyletra.podcast.global.R;
import com.cyletra.podcast.global.SPPodGlobal;
import com.cyletra.stubhost.StubHost;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest
{
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstLaunchMakesDbSeedsFeedsAndStartsService() throws Exception
	{
		StubHost.setUp();
		StarPodcast a = StubHost.launch().get();
		StubHost.settle();

		// sqlite_master lists each table once by name, so a count of 4 means all four named tables
		// exist, whatever else the schema holds.
		assertEquals(4, DatabaseUtils.longForQuery(a.mDatabase, "SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN ('starpodrss', 'starpos', 'totalepisode', 'fmngr')", null));
		Map<String, Object> prefs = new HashMap<String, Object>();
		prefs.put("lastid", -1);
		prefs.put("lastspd", 0);
		prefs.put("wifiwarn", true);
		prefs.put("showprog", true);
		// Map equality means these four keys are the only ones written, so a new default
		// preference must be added here too.
		assertEquals(prefs, app.getSharedPreferences("starcfg", Context.MODE_PRIVATE).getAll());
		// Index 0 of SPPodGlobal.aChannel is the list the default locale must seed; the query
		// orders by id, so rows must be inserted in array order for the column-by-column check.
		String[][] en = SPPodGlobal.aChannel[0];
		Cursor c = a.mDatabase.query("starpodrss", null, null, null, null, null, "id");
		assertEquals(en.length, c.getCount());
		for (String[] ch : en)
		{
			c.moveToNext();
			// Columns 1 to 3 of each row are compared with the entry's three strings, so column 0
			// is left out of the check.
			assertArrayEquals(ch, new String[] {c.getString(1), c.getString(2), c.getString(3)});
		}

		assertEquals(4, ((ViewPager)a.findViewById(R.id.vp_main)).getAdapter().getCount());
		ViewGroup tabs = (ViewGroup)a.findViewById(R.id.sliding_tabs);
		assertEquals(4, tabs.getChildCount());
		assertEquals(en.length, ((ListView)a.findViewById(R.id.left_drawer).findViewById(R.id.listView1)).getCount());
		assertEquals(a.getString(R.string.warn_nofeed), a.getActionBar().getTitle());
		assertTrue(((ViewGroup)a.findViewById(R.id.adview)).getChildAt(0) instanceof AdView);
		// Unlike noNetworkWarns, a first launch with a network must show no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(SPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// Clicking the third tab view must move the pager to page 2, which ties tab order to page
		// order.
		tabs.getChildAt(2).performClick();
		assertEquals(2, a.vp_main.getCurrentItem());
	}

	@Test
	@Config(qualifiers = "fr")
	public void frenchListSeedsOnlyItsChannels() throws Exception
	{
		StubHost.setUp();
		StarPodcast a = StubHost.launch().get();
		assertEquals(7, DatabaseUtils.queryNumEntries(a.mDatabase, "starpodrss"));
		assertEquals(0, DatabaseUtils.queryNumEntries(a.mDatabase, "starpodrss", "url NOT LIKE 'http://%'"));
	}

	@Test
	public void noNetworkWarns() throws Exception
	{
		StubHost.setUp();
		// The active network is cleared before launch, so the connectivity check made while the
		// activity starts already sees none.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		StarPodcast a = StubHost.launch().get();
		assertEquals(a.getString(R.string.warn_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

/*
 * Launches the stub host and taps the drawer's three buttons. The first two must open market links
 * with ACTION_VIEW. The third opens a help dialog whose two texts come from resources and whose
 * own button starts a mailto ACTION_SENDTO intent. click taps one button and returns the data
 * string of the intent it started.
 */
package com.cyletra.global;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyletra.podcast.global.R;
import com.cyletra.stubhost.StubHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerButtonsTest
{
	@Test
	public void marketLinksAndHelpMail() throws Exception
	{
		StubHost.setUp();
		Activity act = StubHost.launch().get();
		// Using the parent of imageButton2 limits the later lookups to that button row, since the
		// help dialog also has an imageButton1.
		View drawer = (View)act.findViewById(R.id.left_drawer).findViewById(R.id.imageButton2).getParent();
		assertEquals("market://details?id=com.cyletra.starmemo", click(act, drawer, R.id.imageButton1));
		assertEquals("market://details?id=com.cyletra.starpodcastunlock", click(act, drawer, R.id.imageButton2));
		drawer.findViewById(R.id.imageButton3).performClick();
		// Working from the dialog's root view keeps the lookups below inside the dialog.
		View help = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView1).getRootView();
		assertEquals(act.getString(R.string.info_char), ((TextView)help.findViewById(R.id.textView1)).getText().toString());
		assertEquals(act.getString(R.string.info_char1), ((TextView)help.findViewById(R.id.textView2)).getText().toString());
		help.findViewById(R.id.imageButton1).performClick();
		Intent mail = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
	}

	String click(Activity act, View drawer, int id)
	{
		drawer.findViewById(id).performClick();
		// getNextStartedActivity hands out intents in the order they were started, so each call
		// sees the one its own tap started.
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}
}

/*
 * The start: runs StarPodcast in Robolectric with the stand-ins (mvn test -Dtest=StartStarPodcast),
 * prints what its first screen and its drawer show and writes them as screenshots
 * <build dir>/starpodcast.png and starpodcast-drawer.png.
 */
package com.cyletra.stubhost;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.podcast.global.R;
import com.cyletra.starpodcast.StarPodcast;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowImplicitServiceIntent.class)
public class StartStarPodcast
{
	@Test
	public void start() throws Exception
	{
		StubHost.setUp();
		StarPodcast a = StubHost.launch().get();
		StubHost.settle();

		ViewPager pager = (ViewPager)a.findViewById(R.id.vp_main);
		ViewGroup ad = (ViewGroup)a.findViewById(R.id.adview);
		System.out.println("Title: " + a.getActionBar().getTitle());
		System.out.println("Tabs: " + pager.getAdapter().getCount() + " pages, page " + pager.getCurrentItem() + " shown");
		for (int i = 0; i < ad.getChildCount(); i++)
			System.out.println("Banner: " + ad.getChildAt(i).getClass().getSimpleName() + " " + texts(ad.getChildAt(i)));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			System.out.println("Dialog: " + texts(d.getWindow().getDecorView()));
		shot(a, "starpodcast.png");

		// The drawer, opened as by a swipe from the left edge
		View left = a.findViewById(R.id.left_drawer);
		((DrawerLayout)a.findViewById(R.id.drawer_layout)).openDrawer(left);
		StubHost.settle();
		ListView drawer = (ListView)left.findViewById(R.id.listView1);
		System.out.println("Drawer: " + drawer.getCount() + " feeds, shown:");
		for (int i = 0; i < drawer.getChildCount(); i++)
			System.out.println("Drawer row: " + texts(drawer.getChildAt(i)));
		shot(a, "starpodcast-drawer.png");
	}

	/** Draws the activity's window into a PNG in the build directory (where the pom puts the keystore). */
	static void shot(Activity a, String name) throws Exception
	{
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File png = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), name);
		try (FileOutputStream out = new FileOutputStream(png))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	/** The shown texts under v, joined by " | ". */
	static String texts(View v)
	{
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView)v).getText().toString();
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
			{
				String t = texts(((ViewGroup)v).getChildAt(i));
				if (!t.isEmpty())
					s += (s.isEmpty() ? "" : " | ") + t;
			}
		return s;
	}
}

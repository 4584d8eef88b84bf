/*
 * Stands in for the phone around the app under Robolectric: starts the stand-in internet host,
 * registers the media provider, creates SPService and hands its binder to bindService, gives a
 * connected Wi-Fi network and free external storage, and launches StarPodcast as the launcher does.
 */
package com.cyletra.stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.cyletra.starpodcast.SPService;
import com.cyletra.starpodcast.StarPodcast;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

public class StubHost
{
	public static void setUp() throws Exception
	{
		PodcastHost.start();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric creates no service for bindService: every bindService gets this binder.
		SPService svc = Robolectric.setupService(SPService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SPService.class), svc.onBind(null));

		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// 1,000,000 free blocks of 4 KB
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
	}

	/** StarPodcast from its launcher intent, resumed and visible. */
	public static ActivityController<StarPodcast> launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(StarPodcast.class, launcher).setup();
	}

	/**
	 * Runs the main looper until the app's background tasks are done and their results shown: until
	 * a run of the looper that found no task running starts none. The pool's task count takes in
	 * the finished tasks, so a count still equal to the finished ones before the run means none.
	 */
	public static void settle() throws InterruptedException
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
		long tasks, done;
		do
		{
			tasks = pool.getTaskCount();
			done = pool.getCompletedTaskCount();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		while (tasks != done || pool.getTaskCount() != done);
	}
}

/*
 * Registers one fixed live-radio feed in the shared starpod.db table starpodrss and supplies its
 * icons and theme color to the app. The constructor resolves the color once and builds a handler
 * that turns a timeout message into a network warning dialog. initRssDB must then run to fill
 * mGMPFeed with the feed's row id; it opens and closes the database within that one call.
 */
package com.cyletra.podcast.gmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyletra.global.FeedItem;
import com.cyletra.global.PlayerState;
import com.cyletra.global.SPUtil;
import com.cyletra.podcast.FeedRemovedListener;
import com.cyletra.podcast.SPPodItem;
import com.cyletra.podcast.SPPodPlayable;
import com.cyletra.podcast.global.R;

import java.util.ArrayList;

public class SPPodItemGMP implements SPPodItem {
	final static String LOG_TAG = "StarPodcast";
	final static String THIS_URL = "http://www.kbs.co.kr/radio/coolfm/gmp/";
	final static String THIS_TITLE = "GMP - Live with Passion";
	/**
	 * Message code the handler acts on; any other what value is only logged.
	 */
	static final int EV_HTTP_TIMEOUT = 1000;
	static final int HTTP_TIMEOUT = 6000;

	final static String DIR_ROOT = "/";
	final static String DIR_UP = "../";

	Activity mActv;
	Context mCtxt;
	int mColor;

	FeedItem mGMPFeed = null;
	SQLiteDatabase mDatabase;

	private PlayerState mPlayState =  PlayerState.getInstance();
	FeedRemovedListener rmfeedclnt;
	SPPodPlayable playableclnt;

	public SPPodItemGMP(Activity actv) {
		mActv = actv;
		mCtxt = actv;
		mColor = mCtxt.getResources().getColor(R.color.appthemegmp_color);

		// The no-argument Handler binds to the looper of the thread running this constructor, so
		// the dialog is shown on that thread.
		mHttpTimeOut = new Handler() {
			public void handleMessage(Message m) {
				Log.i(LOG_TAG, "Dialog handleMessage:"+m.what);
				switch(m.what) {
				case EV_HTTP_TIMEOUT:
				{
					new AlertDialog.Builder(mCtxt)
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage(R.string.warn_network)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing and dismiss. 
							dialog.dismiss();
						}
					})
					.show();
					break;
				}
				}
			}
		};
	}

	// ///////////////////////////////////////////////////////////////
	// public interface implementation
	// ///////////////////////////////////////////////////////////////
	@Override
	public boolean initRssDB() {
		mDatabase = mCtxt.openOrCreateDatabase("starpod.db",
				SQLiteDatabase.CREATE_IF_NECESSARY, null);
		// QUERY FOR EXISTING RSS
		Cursor cRss = mDatabase.query("starpodrss", null,
				SPUtil.url2Where(THIS_URL), null, null, null, null);
		// The feed object is rebuilt from constants on every call; only its id comes from the
		// database.
		mGMPFeed = new FeedItem();
		mGMPFeed.title = THIS_TITLE;
		mGMPFeed.url = THIS_URL;
		mGMPFeed.auth = "KBS";
		mGMPFeed.bLocalDir = false;
		if(cRss.moveToFirst()) {
			// Takes the first matching row and parses its first column as the id, so that column
			// must hold a numeric string.
			mGMPFeed.id = Integer.parseInt(cRss.getString(0));
		}else {
			ContentValues cv = new ContentValues();
			cv.put("maintitle", THIS_TITLE);
			cv.put("auth",mGMPFeed.auth);
			cv.put("url", THIS_URL);
			cv.put("restxt", "");
			cv.put("reserved", -1);
			// insert returns the new row id, or -1 on failure, and the long is narrowed to int
			// before it becomes the feed id.
			mGMPFeed.id = (int)mDatabase.insert("starpodrss", null, cv);
		}
		cRss.close();
		// Closed before returning, so mDatabase must be reopened before any later use; every path
		// that does not throw returns true.
		mDatabase.close();
		return true;
	}

	@Override
	public boolean isStandAlone() {
		return true;
	}

	@Override
	public ArrayList<FeedItem> searchFeed(int srchSrc, String word) {
		// No search is offered; callers get null, not an empty list.
		return null;
	}

	@Override
	public int getMainIcon() {
		return R.drawable.ic_gmp;
	}

	@Override
	public int getDrawerIcon() {
		return R.drawable.appthemegmp_ic_navigation_drawer;
	}

	@Override
	public int getColor() {
		return mColor;
	}

	Handler mHttpTimeOut;
}

/*
 * Ties one fixed podcast feed to a row in the shared starpodrss table, reusing SPPodItemGen for
 * the common behaviour. Call initRssDB before getFeedItem. initRssDB looks up the row by feed URL,
 * inserts it when absent, and keeps the id in mFeed.
 */
package com.cyletra.podcast.tal;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyletra.global.FeedItem;
import com.cyletra.global.SPUtil;
import com.cyletra.podcast.global.R;
import com.cyletra.podcast.global.SPPodItemGen;

public class SPPodItemTAL extends SPPodItemGen{
	final static String LOG_TAG = "SPPodItemTAL";
	final static String HOME_URL = "http://www.thisamericanlife.org/";
	final static String FEED_URL = "http://feeds.thisamericanlife.org/talpodcast";
	final static String FEED_AUTH = "Chicago Public Media";
	final static String THIS_TITLE = "This American Life";

	FeedItem mFeed = null;

	public SPPodItemTAL(Activity actv) {
		super(actv);
		// Overwrites the inherited mColor with this feed's theme color, resolved through the
		// context the base class holds.
		mColor = mCtxt.getResources().getColor(R.color.appthemetal_color);
	}

	@Override
	public boolean isStandAlone() {
		return true;
	}

	public FeedItem getFeedItem() {
		// Stays null until initRssDB has run.
		return mFeed;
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
				SPUtil.url2Where(FEED_URL), null, null, null, null);
		// Title, URL, author and local-directory flag are constants; only the id varies between
		// installs.
		mFeed = new FeedItem();
		mFeed.title = THIS_TITLE;
		mFeed.url = FEED_URL;
		mFeed.auth = FEED_AUTH;
		mFeed.bLocalDir = false;
		if(cRss.moveToFirst()) {
			// The first column of the first matching row must parse as an integer, otherwise
			// parseInt throws.
			mFeed.id = Integer.parseInt(cRss.getString(0));
		}else {
			ContentValues cv = new ContentValues();
			cv.put("maintitle", THIS_TITLE);
			cv.put("auth",mFeed.auth);
			cv.put("url", FEED_URL);
			cv.put("restxt", "");
			cv.put("reserved", -1);
			// The new row stores an empty restxt and -1 in reserved; insert's long row id, or -1
			// on failure, is narrowed to int.
			mFeed.id = (int)mDatabase.insert("starpodrss", null, cv);
		}
		cRss.close();
		mDatabase.close();
		// True is returned in both the found and the inserted case.
		return true;
	}

	@Override
	public int getMainIcon() {
		return R.drawable.ic_tal;
	}

	@Override
	public int getDrawerIcon() {
		return R.drawable.appthemetal_ic_navigation_drawer;
	}
}

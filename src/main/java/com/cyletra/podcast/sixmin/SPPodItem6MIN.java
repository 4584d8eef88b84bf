/*
 * Describes one fixed podcast feed on top of SPPodItemGen. The constructor picks a theme color,
 * initRssDB finds or creates the feed's row in starpodrss and stores the resulting FeedItem, and
 * getFeedItem hands out that item.
 */
package com.cyletra.podcast.sixmin;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyletra.global.FeedItem;
import com.cyletra.global.SPUtil;
import com.cyletra.podcast.global.R;
import com.cyletra.podcast.global.SPPodItemGen;

public class SPPodItem6MIN extends SPPodItemGen{
	final static String LOG_TAG = "SPPodItem6MIN";
	final static String HOME_URL = "http://www.bbc.co.uk/worldservice/learningenglish/general/sixminute/";
	final static String FEED_URL = "http://downloads.bbc.co.uk/podcasts/worldservice/how2/rss.xml";
	final static String FEED_AUTH = "BBC World Service";
	final static String THIS_TITLE = "6 Minute English";

	FeedItem mFeed = null;
	public SPPodItem6MIN(Activity actv) {
		super(actv);
		// Runs after super(actv) and reads the inherited mCtxt, so the color is resolved once per
		// instance.
		mColor = mCtxt.getResources().getColor(R.color.appthemesix_color);
	}

	@Override
	public boolean isStandAlone() {
		return true;
	}

	public FeedItem getFeedItem() {
		// Null until initRssDB has completed.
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
		mFeed = new FeedItem();
		mFeed.title = THIS_TITLE;
		mFeed.url = FEED_URL;
		mFeed.auth = FEED_AUTH;
		mFeed.bLocalDir = false;
		if(cRss.moveToFirst()) {
			// If several rows match, the first one the cursor returns supplies the id.
			mFeed.id = Integer.parseInt(cRss.getString(0));
		}else {
			ContentValues cv = new ContentValues();
			cv.put("maintitle", THIS_TITLE);
			cv.put("auth",mFeed.auth);
			cv.put("url", FEED_URL);
			cv.put("restxt", "");
			cv.put("reserved", -1);
			// A failed insert returns -1, which is stored as the feed id.
			mFeed.id = (int)mDatabase.insert("starpodrss", null, cv);
		}
		cRss.close();
		// Closed here, so the inherited mDatabase is left closed once this call returns.
		mDatabase.close();
		return true;
	}

	@Override
	public int getMainIcon() {
		return R.drawable.ic_six;
	}

	@Override
	public int getDrawerIcon() {
		return R.drawable.appthemesix_ic_navigation_drawer;
	}
}

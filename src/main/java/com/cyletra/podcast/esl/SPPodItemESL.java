/*
 * Makes the ESL feed a stand-alone podcast item. It reuses the general item's search, icons and
 * timeout dialog, but replaces the table seeding: initRssDB makes sure one fixed feed row exists
 * in starpodrss and keeps it as a FeedItem. getFeedItem returns that item, and returns null until
 * initRssDB has run.
 */
package com.cyletra.podcast.esl;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyletra.global.FeedItem;
import com.cyletra.global.SPUtil;
import com.cyletra.podcast.global.R;
import com.cyletra.podcast.global.SPPodItemGen;

public class SPPodItemESL extends SPPodItemGen
{
	static final String LOG_TAG = "SPPodItemESL";
	static final String THIS_TITLE = "English as a second Language";
	static final String FEED_URL = "http://feeds.feedburner.com/EnglishAsASecondLanguagePodcast";
	static final String FEED_AUTH= "Learn English Online";
	static final String HOME_URL = "http://www.eslpod.com/";
    	FeedItem mFeed = null;
	public  SPPodItemESL (Activity context)
	{
		super (context);
		// Overrides the main theme color that the super constructor set, so getColor returns the
		// ESL color instead.
		mColor = mCtxt.getResources().getColor(R.color.appthemeesl_color);
	}
	@Override
	public boolean isStandAlone()
	{
    	return true;
    }
	public FeedItem getFeedItem()
	{
		return mFeed;
	}
	
	@Override
	public boolean initRssDB()
	{
	    mDatabase = mCtxt.openOrCreateDatabase("starpod.db", 
	    		   SQLiteDatabase.CREATE_IF_NECESSARY, null);
	    Cursor cRss = mDatabase.query("starpodrss", null, SPUtil.url2Where(FEED_URL), null, null, null, null);
	    mFeed = new FeedItem();
	    mFeed.title = THIS_TITLE;
	    mFeed.url   = FEED_URL;
	    mFeed.auth  = FEED_AUTH;
	    mFeed.bLocalDir = false;

	    // An existing row supplies the id from its first column. Otherwise a new row is inserted
	    // and its row id is used, which is -1 if the insert fails.
	    if (cRss.moveToFirst()) {
	    	mFeed.id = Integer.parseInt(cRss.getString(0));
	    } else {
	    	ContentValues values = new ContentValues();
	    	values.put("maintitle", THIS_TITLE);
	    	values.put("auth", mFeed.auth);
	    	values.put("url", FEED_URL);
	    	values.put("restxt", "");
	    	values.put("reserved", -1);
	        mFeed.id = (int) mDatabase.insert("starpodrss", null, values);
	    }
	    cRss.close();
	    mDatabase.close();
	    return true;
	}
	
	@Override
	public int getMainIcon(){ return R.drawable.ic_esl;};
	@Override
	public int getDrawerIcon(){ return R.drawable.appthemeesl_ic_navigation_drawer;};
}

/*
 * Backs the general podcast item. On first start it seeds the starpodrss table of starpod.db with
 * the channel list that matches the device language. On request it searches either the iTunes
 * search API, which returns JSON, or a digitalpodcast API, which returns XML, and collects the
 * matches as FeedItems. The database is opened and closed within initRssDB, so no connection stays
 * open between calls. Both searches guard the HTTP read with an SPDog watchdog, and the XML search
 * can post EV_HTTP_TIMEOUT to mHttpTimeOut to show a network warning.
 */
package com.cyletra.podcast.global;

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

import com.cyletra.global.EpisodeItem;
import com.cyletra.global.FeedItem;
import com.cyletra.global.PlayerState;
import com.cyletra.global.SPDog;
import com.cyletra.global.SrchParser;
import com.cyletra.podcast.FeedRemovedListener;
import com.cyletra.podcast.SPPodItem;
import com.cyletra.podcast.SPPodPlayable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SPPodItemGen implements SPPodItem {
	
	protected SQLiteDatabase mDatabase;
	FeedItem mCurrentFeed;
	ArrayList<FeedItem> mFeeds;
    ArrayList<EpisodeItem> mEpisodes;

	static final String LOG_TAG = "StarPodcast";
	protected Activity mActv;
	protected Context  mCtxt;
    protected SPPodPlayable playableclnt;
    protected FeedRemovedListener rmfeedclnt;
    protected PlayerState mPlayState = PlayerState.getInstance();
    static final int HTTP_TIMEOUT = 6000;//msec
    protected int mColor;
    static final String DIR_ROOT   = "/";
    static final String DIR_UP     = "../";
    static final int EV_HTTP_TIMEOUT = 1000;
    protected Handler mHttpTimeOut;

	public SPPodItemGen (Activity context)
	{
		mActv = context; mCtxt = context;
		mColor = mCtxt.getResources().getColor(R.color.appthememain_color);
		// Handler() binds to the constructing thread's looper, so the warning dialog is built on
		// that thread with mCtxt, whichever thread sends the message.
		mHttpTimeOut = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.i(LOG_TAG, "Dialog handleMessage:"+msg.what);
				switch (msg.what)
				{
				case (EV_HTTP_TIMEOUT):
					new AlertDialog.Builder(mCtxt)
						.setTitle(android.R.string.dialog_alert_title)
						.setMessage(R.string.warn_network)
						.setPositiveButton(android.R.string.ok, 
				    		new DialogInterface.OnClickListener(){
				    			@Override
				    			public void onClick(DialogInterface dialog, int whichButton) {  
				        		dialog.dismiss();
					    		}
						}).show();
				break;
				}
			}
		};
	}
	@Override
	public boolean isStandAlone()
	{
    	return false;
    }

    @Override
    public boolean initRssDB()
    {
    	int        nLocaleIndex = 0;
    	Locale locale = mCtxt.getResources().getConfiguration().locale;

        mDatabase = mCtxt.openOrCreateDatabase("starpod.db", 
    		   					SQLiteDatabase.CREATE_IF_NECESSARY, null);

    	// Seeding happens only when the table has no rows at all, so later starts leave existing
    	// rows untouched.
    	Cursor cRss = mDatabase.query("starpodrss", null, null, null, null, null, null);
    	if (cRss.getCount() == 0) {
    		// Matching is case-insensitive and the last match wins. With no match the index stays
    		// 0, which selects the first (English) list.
    		for (int i=0; i<SPPodGlobal.aLanguage.length; i++) {
    			if (locale.getLanguage().equalsIgnoreCase(SPPodGlobal.aLanguage[i])) {
    				nLocaleIndex = i;
    			}
    		}

    		Log.e("locale.getLanguage()", locale.getLanguage());
    		// UK and BE language codes fall back to the UK channel list
    		if (nLocaleIndex == 0 && 
    				(locale.getLanguage().equalsIgnoreCase("UK") ||
    				 locale.getLanguage().equalsIgnoreCase("BE"))) {
    			nLocaleIndex = 1;
    		}
    		// Example: language "fr" gives index 2. Its list has nine rows, two of them
    		// placeholders, so seven rows are inserted in listed order, each with an empty restxt
    		// and reserved set to -1.
    		for (int i=0; i<SPPodGlobal.aChannel[nLocaleIndex].length; i++) {
    			// Placeholder rows, with a bare scheme for a URL, are no channels.
    			if (SPPodGlobal.aChannel[nLocaleIndex][i][2].equals("http"))
    				continue;
    			ContentValues values = new ContentValues();
    			values.put("maintitle", SPPodGlobal.aChannel[nLocaleIndex][i][0]);
    			values.put("auth", SPPodGlobal.aChannel[nLocaleIndex][i][1]);
    			values.put("url", SPPodGlobal.aChannel[nLocaleIndex][i][2]);
    			values.put("restxt", "");
    			values.put("reserved", -1);
    			mDatabase.insert("starpodrss", null, values);
    		}
    	}
        cRss.close();
        mDatabase.close();
        return true;
    }


    private void srchPodcastEx(String urlToRssFeed, final ArrayList<FeedItem> list) {
        try{
        	// With a one-element key array the random index is always 0.
        	Random rand = new Random(System.currentTimeMillis());
        	String app_key= SPPodGlobal.POD_APP_KEY[rand.nextInt(SPPodGlobal.POD_APP_KEY.length)];
            // The search word is URL-encoded as keywords, and at most 8 results are requested.
            String srchUrl  =  "http://api.digitalpodcast.com/v2r/search/?appid="+
                                app_key+
                                "&keywords=" + URLEncoder.encode(urlToRssFeed, "UTF-8")+
                                "&results=8";
            // The key is masked before logging.
            Log.e("srchUrl", srchUrl.replace(app_key, "***"));
            URL url = new URL(srchUrl);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlreader = parser.getXMLReader();
            // Never resolve external entities from the downloaded XML
            xmlreader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // SrchParser is given the caller's list, which the timeout callback below checks to
            // decide whether anything arrived.
            SrchParser theRssHandler = new SrchParser(list);
            xmlreader.setContentHandler(theRssHandler);
            Log.e("srchUrl", srchUrl.replace(app_key, "***"));
    		final HttpURLConnection uc = (HttpURLConnection) url.openConnection();
    	    // If the parse has not finished within HTTP_TIMEOUT (6000 ms), the watchdog
    	    // disconnects. It posts the warning only when the list is still empty, so partial
    	    // results come back without a warning.
    	    SPDog sp = new SPDog(HTTP_TIMEOUT, new SPDog.OnTimeoutListener()
    	    {
    	    	@Override
    	    	public void OnTimeout(){
    	    		uc.disconnect();
    	    		if (list.size() == 0) {
    	    			mHttpTimeOut.sendEmptyMessage(EV_HTTP_TIMEOUT);
    	    		}
    	    	}
            });
            InputSource is = new InputSource(uc.getInputStream());
            xmlreader.parse(is);
            // Cancelling after a full parse keeps the watchdog from disconnecting or warning
            // later.
            sp.cancel();
            uc.disconnect();
        } catch (SocketTimeoutException e) {
        	e.printStackTrace();
        } catch (Exception e) {
                 e.printStackTrace();
        }
    }

    private void srchPodcastIpod(String urlToRssFeed, final ArrayList<FeedItem> list) {
        try{
            String ipodURL = "https://itunes.apple.com/search?term="+
                              URLEncoder.encode(urlToRssFeed,"UTF-8")+
                              "&entity=podcast&limit=8";
            final URL url = new URL(ipodURL);
    		final HttpURLConnection uc = (HttpURLConnection) url.openConnection();
    	    // Here a timeout only disconnects; no warning message is sent.
    	    SPDog sp = new SPDog(HTTP_TIMEOUT, new SPDog.OnTimeoutListener()
    	    {
    	    	@Override
    	    	public void OnTimeout(){
    	    		uc.disconnect();
    	    	}
            });
            InputStream inputStream = uc.getInputStream();
            // The whole body is collected into one string, line by line with the newlines
            // restored, before JSON parsing. The reader buffer is 8 chars.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
    		while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
                Log.e(LOG_TAG, line);
            }
    		String result= sb.toString();
    	    sp.cancel();
    	    reader.close();
    	    uc.disconnect();

            JSONObject jObject = new JSONObject(result);
    		// A resultCount of 0 adds nothing. A result missing collectionName, artistName or
    		// feedUrl throws JSONException and is skipped; the others are still added, each with
    		// id 0.
    		if (jObject.getInt("resultCount") > 0) {
    			JSONArray  jArray = jObject.getJSONArray("results");
        		for(int i=0; i< jArray.length(); i++){
        			try {
        				JSONObject oneObject = jArray.getJSONObject(i);
        				String title = oneObject.getString("collectionName");
        				String auth  = oneObject.getString("artistName");
        				String furl  = oneObject.getString("feedUrl");
        				list.add(new FeedItem(0, title, auth, furl));
        			} catch (JSONException e) {
        				continue;
        			}
        		}
    		}
        } catch (Exception e) {
    		e.printStackTrace();
        }
    }
    
    @Override
    public ArrayList<FeedItem> searchFeed(int src, String word)
    {
    	ArrayList<FeedItem> aFeed = new ArrayList<FeedItem>();
    	// src 0 selects the iTunes search and any other value selects the XML search. The result
    	// is always a new list, empty when nothing was found.
    	if (src == 0) {
    		srchPodcastIpod(word, aFeed);
    	} else {
    		srchPodcastEx(word,aFeed);
    	}
        return aFeed;
    }
    
    @Override
	public int getMainIcon(){ return R.drawable.ic_global;};
    @Override
    public int getDrawerIcon(){ return R.drawable.appthememain_ic_navigation_drawer;};    
	@Override
	public int getColor()
	{
		// Returns the main theme color unless a subclass constructor replaced mColor.
		return mColor;
	}
}

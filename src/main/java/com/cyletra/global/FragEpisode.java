/*
 * Shows the episodes of one podcast feed in a swipe-to-refresh list. It fetches and parses the
 * feed's RSS on a background task. When an episode is tapped, it saves the feed and the episode to
 * a local SQLite database, then hands the episode to the hosting activity to play. A host calls
 * update() to choose a feed; that records it in mSrchFeed and, unless told otherwise, starts a
 * RetrieveEpisodes task, and a swipe reruns the fetch for the recorded feed. Each task parses into
 * its own list and swaps it into aEpisodeItemLst on the UI thread before the adapter redraws.
 */
package com.cyletra.global;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.podcast.SPPodPlayable;
import com.cyletra.podcast.SPPodUpdatable;
import com.cyletra.podcast.global.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FragEpisode extends Fragment implements SPPodUpdatable{
	PlayerState mPlayState;
	/**
	 * Built by update() with id -1 and null until then; a swipe while it is null shows a usage
	 * dialog instead of fetching.
	 */
	FeedItem mSrchFeed;
	SwipeRefreshLayout mSR;
	EpisodeListAdapter mAdapterEpisode;
	/**
	 * Holds the latest fetch; the previous one is cancelled before a new one starts, and a
	 * cancelled AsyncTask never reaches onPostExecute, so an earlier, slower feed can't overwrite
	 * the newer list.
	 */
	RetrieveEpisodes mRefresherThread=null;

	/**
	 * Read by the adapter and replaced as a whole in RetrieveEpisodes.onPostExecute, so no code
	 * should keep a reference to this list object across a fetch.
	 */
	ArrayList<EpisodeItem> aEpisodeItemLst=new ArrayList<EpisodeItem>();
	public FragEpisode(){
		super();
		mPlayState=PlayerState.getInstance();
		// The adapter exists from construction, so update() can call notifyDataSetChanged() even
		// before the view has been created.
		mAdapterEpisode=new EpisodeListAdapter();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View mainv= inflater.inflate(R.layout.episodel, null);
		mSR=(SwipeRefreshLayout)mainv.findViewById(R.id.sr); 
		mSR.setColorScheme(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		mSR.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				LOGE("onREFRESH");
				if(mSrchFeed!=null && mSrchFeed.url!=null){
					if(mRefresherThread!=null)mRefresherThread.cancel(true);
					mRefresherThread=new RetrieveEpisodes(mSrchFeed.url,mSR);
					mRefresherThread.execute();
				}else{
					Dialog d=new AlertDialog.Builder(getActivity()).setTitle(R.string.info_usage_t)
							.setMessage(R.string.info_usage_b)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {				
									}
							}).create();
					d.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Tapping OK dismisses the dialog, so this listener is what stops the
							// spinner the swipe started; it also runs when the dialog is dismissed
							// by other means.
							mSR.setRefreshing(false);
						}
					});
					d.show();
				}
			}
		});
		
		ListView lv=(ListView)mainv.findViewById(R.id.listView1);
		lv.setFastScrollEnabled(true);
		lv.setDividerHeight(0);
		lv.setAdapter(mAdapterEpisode);
		
		final View help=mainv.findViewById(R.id.helpView);
		help.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				help.setVisibility(View.GONE);
				// Returning false leaves the touch unconsumed, so the first touch both hides the
				// hint and still reaches what lies beneath it.
				return false;
			}
		});
		
		// The help overlay stays only while the history list is empty; in stand-alone mode its
		// second hint is hidden as well.
		if(mPlayState.aDBHistoryF.size()>0)help.setVisibility(View.GONE);
		else{
			GradientDrawable dn = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x80969696,0x000000});
			GradientDrawable right = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0x40969696,0});
			mainv.findViewById(R.id.textView1).setBackgroundDrawable(dn);
			mainv.findViewById(R.id.textView2).setBackgroundDrawable(right);
			if(mPlayState.bStandAlone)mainv.findViewById(R.id.textView2).setVisibility(View.GONE);    
		}
		return mainv;
	}
	
	@Override
	public void update(int flag, String title, String auth, String url,String thumbn) {
		String oldURL="";
		if(mSrchFeed!=null)oldURL=mSrchFeed.url;
		mSrchFeed=new FeedItem(-1, title, auth, url);
		// flag 10000 only records the feed without reloading its episodes
		if(flag!=10000){
			if(mRefresherThread!=null)mRefresherThread.cancel(true);
			// Items are cleared only when the URL changes (ignoring case), so reloading the same
			// feed keeps the old episodes on screen until the new list arrives.
			if(!oldURL.equalsIgnoreCase(mSrchFeed.url)){
				// Passing the list to its own removeAll empties it.
				aEpisodeItemLst.removeAll(aEpisodeItemLst);
				mAdapterEpisode.notifyDataSetChanged();
			}
			mRefresherThread=new RetrieveEpisodes(mSrchFeed.url,mSR);
			mRefresherThread.execute();
		}		
	}
	
	private class EpisodeListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return aEpisodeItemLst.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				ViewHolderEpisode vhhf=new ViewHolderEpisode();
				LayoutInflater pInflater =(LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = pInflater.inflate(R.layout.item_episode, null);
                vhhf.pannel=itemView.findViewById(R.id.linearLayout2);
                vhhf.tt=(TextView)itemView.findViewById(R.id.textView1);
                vhhf.tt1=(TextView)itemView.findViewById(R.id.textView2);
                vhhf.tt2=(WebView)itemView.findViewById(R.id.textView3);
                vhhf.tt2.getSettings().setDefaultTextEncodingName("UTF-8");
                itemView.setTag(vhhf);
            }
			ViewHolderEpisode vhhf=(ViewHolderEpisode)itemView.getTag();	
			 final int pos=position;
            // The listener is set again on every bind because rows are recycled; pos pins the
            // position this row shows now.
            vhhf.pannel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The feed row is found or created first so its id can be stored with the
					// episode; addEpisode then writes the episode's database id into the item
					// before it is played.
					int id=addToFeedDB(mSrchFeed.title,mSrchFeed.auth,mSrchFeed.url);
					addEpisode(id,aEpisodeItemLst.get(pos));
		            // The hosting activity must implement SPPodPlayable, or this cast throws.
		            SPPodPlayable sp=(SPPodPlayable)getActivity();
					sp.play(mSrchFeed.url, aEpisodeItemLst.get(pos));
				}	   
			 });
            vhhf.tt.setText(aEpisodeItemLst.get(position).title);
            vhhf.tt1.setText(dateString(aEpisodeItemLst.get(position).pubdate));
            // Because rows are recycled, the branch with a description has to set the WebView
            // visible again after a row without one hid it.
            if(aEpisodeItemLst.get(position).description==null){
            	vhhf.tt2.setVisibility(View.GONE);
            }else{
            	vhhf.tt2.setVisibility(View.VISIBLE);
            	vhhf.tt2.loadData(aEpisodeItemLst.get(position).description, "text/html; charset=UTF-8", null);
            }
           
            return itemView;
		}
		 
	}
	
	class ViewHolderEpisode{
		View pannel;
		TextView tt;
		TextView tt1;
		WebView tt2;
	}
	/**
	 * Fetches one feed URL into a private list on a worker thread, then publishes that list on the
	 * UI thread.
	 */
	private class RetrieveEpisodes extends AsyncTask<Void, Void, Void>{
		private SwipeRefreshLayout progress=null;
		String target;
		ArrayList<EpisodeItem> aEpisodeItemLstLocal;
		RetrieveEpisodes(String url,SwipeRefreshLayout pg){
			super();
			// Each task gets a fresh list, so the adapter never sees the results of a task that
			// was cancelled.
			aEpisodeItemLstLocal=new ArrayList<EpisodeItem>();
			target=url;
			progress =pg;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			LOGE("RetrieveRSSFeeds");
			retrieveRSSFeed(target,aEpisodeItemLstLocal);
			return null;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {		
			// update() may run before onCreateView, when there is no spinner yet.
			if(progress!=null)progress.setRefreshing(true);
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Void result) {
			LOGE("RetrieveRSSFeeds:"+aEpisodeItemLstLocal.size());
			aEpisodeItemLst.removeAll(aEpisodeItemLst);
			// The reference is swapped rather than copied, after clearing the old contents; since
			// this runs on the UI thread, the adapter never sees a half-filled list. After a
			// failed parse the new list may be empty.
			aEpisodeItemLst=aEpisodeItemLstLocal;
			if(progress!=null)progress.setRefreshing(false);
			
			mAdapterEpisode.notifyDataSetChanged();
			// A feed with exactly one episode brings up a notice. Ticking the box stores false
			// under "oneepi" in "starcfg" and stops later notices; the default of true means the
			// notice shows the first time.
			if(aEpisodeItemLst.size()==1){
				SharedPreferences sharedPref =getActivity().getSharedPreferences("starcfg",Context.MODE_PRIVATE);
				if(sharedPref.getBoolean("oneepi", true)){
					View itemView =getActivity().getLayoutInflater().inflate(R.layout.dlg_err,null);         
					((TextView)itemView.findViewById(R.id.errtitle)).setText("Sorry for inconvenience");
					TextView tt1=(TextView)itemView.findViewById(R.id.textView1);
					// Uses the currently selected feed, which matches this task's feed because
					// selecting another feed cancels this task first.
					tt1.setText("["+mSrchFeed.auth+"]\nThey are providing one episode at this time. For more information, please visit their website.");
					tt1.setVisibility(View.VISIBLE);
					final CheckBox cb=(CheckBox)itemView.findViewById(R.id.checkBox1);
					new AlertDialog.Builder(getActivity()).setTitle(android.R.string.dialog_alert_title)
						.setView(itemView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){   
							public void onClick(DialogInterface dialog, int which) {
								if(cb.isChecked()){
									SharedPreferences.Editor editor =getActivity().getSharedPreferences("starcfg",Context.MODE_PRIVATE).edit();
									editor.putBoolean("oneepi", false);
									editor.commit();
								}
								dialog.dismiss();
							}
						}).show();
				}
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
	
	void LOGE(String msg){
	}
	/**
	 * Streams the HTTP response straight into the SAX reader, with RSSParser filling the given
	 * list. Any exception, such as a malformed or null URL, a network error or bad XML, is printed
	 * and swallowed, so the caller just sees the list as it stands.
	 */
	private void retrieveRSSFeed(String urlToRssFeed,ArrayList<EpisodeItem> tempEpisodeItemLst){
		RSSParser theRssHandler;
		XMLReader xmlreader;
		SAXParser parser;
		try {
			LOGE("retrieveRSSFeed:"+urlToRssFeed);
			URL url = new URL(urlToRssFeed);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			parser = factory.newSAXParser();
			xmlreader = parser.getXMLReader();
			// keep remote feeds from pulling in external entities
			try {
				xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			theRssHandler = new RSSParser(tempEpisodeItemLst); 
			xmlreader.setContentHandler(theRssHandler);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			InputSource is = new InputSource(uc.getInputStream());
			xmlreader.parse(is);
			uc.disconnect();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	/**
	 * Returns the id of the feed row matching url, inserting one when none exists; for an existing
	 * row the title and author are refreshed and restxt and reserved are set to "" and -1.
	 */
	private int addToFeedDB(String maintitle,String auth,String url){
		int ret;
		SQLiteDatabase mDatabase=getActivity().openOrCreateDatabase("starpod.db",SQLiteDatabase.CREATE_IF_NECESSARY, null);
		Cursor c = mDatabase.query("starpodrss", null,url2Where(url), null, null,null, null);
		LOGE("addToFeedDB:"+c.getCount()+" TITLE:"+maintitle);
		if(c.moveToFirst()){
			// The first column of the match is taken as the id, and the update below targets the
			// row whose id equals it.
			ret=Integer.parseInt(c.getString(0));
			ContentValues values = new ContentValues();
			values.put("maintitle", maintitle);
			values.put("auth",auth);
			values.put("restxt", "");
			values.put("reserved", -1);
			mDatabase.update("starpodrss", values, "id="+ret,null);
			LOGE("Found:"+maintitle);
		}else{
			ContentValues values = new ContentValues();
			values.put("maintitle", maintitle);
			values.put("auth",auth);
			values.put("url", url);
			values.put("restxt", "");
			values.put("reserved", -1);
			// insert returns the new row id, or -1 if the insert failed; the long is narrowed to
			// int.
			ret=(int)mDatabase.insert("starpodrss", null, values);
			Log.e("addToFeedDB","No Found:"+maintitle);
		}
		c.close();
		mDatabase.close();
		return ret;
	}
	
  /**
   * Looks the episode up by URL in totalepisode and inserts it under feed mainid if it is absent;
   * either way the row id goes into ep.id and is returned. An existing row is not modified.
   */
  private int addEpisode(int mainid,EpisodeItem ep){
	    SQLiteDatabase mDatabase=getActivity().openOrCreateDatabase("starpod.db",SQLiteDatabase.CREATE_IF_NECESSARY, null);
	    int ret;
	    String key=ep.url;
	    String title=ep.title;
	    long pubdate=ep.pubdate;
	    String desc=ep.description;
	    Cursor c = mDatabase.query("totalepisode", null,url2Where(key), null, null,null, null);
	    if (c.moveToFirst()){
	    	LOGE("Exist updateEpisodeTime key:"+key);
	    	ret=Integer.parseInt(c.getString(0));
	    	ep.id=ret;
	    }else{
	    	LOGE("New updateEpisodeTime key:"+key);
	    	ContentValues values = new ContentValues();
			values.put("rssid", mainid);
			values.put("url",key);
			values.put("title", title);
			values.put("pubdate",pubdate);
			values.put("desc", desc);
			values.put("dur", ep.duration);
			values.put("resint", -1);
			ret=(int)mDatabase.insert("totalepisode", null, values);
			ep.id=ret;
	    }
	    c.close();
	    mDatabase.close();
	    return ret;
	  }

	/**
	 * sqlEscapeString wraps the value in single quotes and doubles inner quotes, so a'b becomes
	 * url='a''b' and the URL can't end the string literal early.
	 */
	private String url2Where(String url){
		return "url="+DatabaseUtils.sqlEscapeString(url);
	}
	
	/**
	 * The value is taken as milliseconds since the epoch and formatted in the default locale's
	 * full date style, which spells out weekday, month, day and year.
	 */
	private String dateString(long d) {
		  return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(d));
	}
}

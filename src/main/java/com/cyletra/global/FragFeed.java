/*
 * Shows podcast feeds either as a side list read from the local database or, when created with the
 * "Dialog" argument, as a dialog over the search results held in PlayerState. onActivityCreated
 * loads stored feeds into mFixdFeedItems, and FeedAdapter draws each row. A row with no saved
 * picture starts a GetDetail task, which parses the feed XML with RSSMetaParser, fetches a scaled
 * picture and redraws the list. Tapping a row sends the feed to the hosting activity, which must
 * implement SPPodUpdatable. In list mode a row's delete button removes the feed and its episode
 * data from the database and from PlayerState.
 */
package com.cyletra.global;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyletra.podcast.SPPodUpdatable;
import com.cyletra.podcast.global.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FragFeed extends DialogFragment implements SPPodUpdatable{
	/**
	 * Shared singleton. This fragment reads its standalone flag, current feed, player state and
	 * search list, and changes its two history lists.
	 */
	PlayerState mPlayState = PlayerState.getInstance();
	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated, not each time it is recycled.
	 */
	class ViewHolderFeed
	{
		TextView tv1,tv2;
		ImageView img;
		ImageButton del;
		ProgressBar pg;
	}
	
	/**
	 * Set once in onCreate from the arguments. It picks dialog or list layout, hides the delete
	 * buttons, and makes pictures row-sized and unsaved instead of screen-sized and saved.
	 */
	boolean bDialog = false;
	/**
	 * Kept so that a row click in dialog mode can close the dialog after forwarding the chosen
	 * feed.
	 */
	Dialog mD = null;

	/**
	 * Row picture size in dp, converted to pixels with the current display density before it is
	 * used as a decode target.
	 */
	final int IMG_SIZE = 52;	
	/**
	 * Every GetDetail started by the adapter is appended here so onDismiss can cancel it. Entries
	 * are never removed here, so finished tasks stay in the list.
	 */
	ArrayList<GetDetail> mThreads = new ArrayList<GetDetail>();
	/**
	 * The rows of the side list. The list-mode adapter holds this same list object, so changes
	 * show after notifyDataSetChanged.
	 */
	ArrayList<FeedItem> mFixdFeedItems = new ArrayList<FeedItem>();
	// The lookups may outlive the fragment's attachment, as when the search dialog closes, so
	// they read the screen through the application's context.
	Context mAppCtx;
	
	/**
	 * Downloads one feed picture into a file, scaled against the screen width. It then tells the
	 * activity with code 500 and the file path.
	 */
	private class ImageDownloader extends AsyncTask<Void, Void, Void>{
		String urlstr, path;

		ImageDownloader(String url, String path){
			LOGE("ImageDownloader :" + url);
			urlstr = url;
			this.path = path;
		}
		@Override
		protected Void doInBackground(Void... params) {
			int REQUIRED_SIZE;
			int width_tmp, height_tmp;
	    	int scale;
			try {
		         URL url = new URL(urlstr);
		         Options o = new Options();
		         o.inJustDecodeBounds = true;
		         BitmapFactory.decodeStream(url.openConnection().getInputStream(), null, o);

		     	// The target is the display width, so pictures kept on disk stay large enough for
		     	// full-screen use.
		     	REQUIRED_SIZE = ((WindowManager)mAppCtx.getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		         // Find the correct scale value. It should be the power of 2.
		         width_tmp = o.outWidth;
		         height_tmp = o.outHeight;
		         scale = 1;
		         // Halves the size while both halves still reach the target. inSampleSize is then
		         // a power of two that keeps both sides at or above REQUIRED_SIZE, when the source
		         // is that large.
		         while(true){
		             if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE) break;
		             width_tmp /= 2;
		             height_tmp /= 2;
		             scale *= 2;
		         }
		 		 Options op = new Options();
		 		 op.inSampleSize = scale;
		 		 
		         // A second connection is opened because the first stream was used up reading only
		         // the bounds. Any failure, including a null urlstr, is caught and printed, and no
		         // file is written.
		         Bitmap b = BitmapFactory.decodeStream(url.openConnection().getInputStream(), null, op);
		         OutputStream stream = new FileOutputStream(path);
		         b.compress(Bitmap.CompressFormat.PNG, 80, stream);
		         stream.close();
			} catch (Exception e) {
				 e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			LOGE("ImageDownloader Completed:" + path);
			// Runs whether or not the write succeeded, so the activity gets the path even when no
			// file exists. getActivity is null once the fragment is detached, and then nothing is
			// sent.
			SPPodUpdatable listener = (SPPodUpdatable)getActivity();
			if (listener != null){
				listener.update(500,path,null,null,null);				
			}
		}		
	}
	
	/**
	 * Fetches one feed's metadata and picture for the row at position. Results are written into
	 * that FeedItem so the adapter can redraw it.
	 */
	private class GetDetail extends AsyncTask<Void, Void, Void>{
		FeedItem feed = null;
		BaseAdapter mBa;
		String url;
		boolean bSave;
		
		/**
		 * aMain must hold an item at position, or get throws before the task is ever started.
		 */
		GetDetail(ArrayList<FeedItem> aMain, BaseAdapter adapter, String feedUrl, int position, boolean save){
			LOGE("GetDetail retrieveRSSFeed:" + feedUrl);
			// The item itself is kept, not its position, since rows may be added or removed
			// while the lookup runs.
			feed = aMain.get(position);
			mBa = adapter;
			url = feedUrl;
			bSave = save;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				LOGE("GetDetail doInBackground:" + url);
			    URL url1 = new URL(url);
			    SAXParserFactory spf = SAXParserFactory.newInstance();
			    SAXParser sp = spf.newSAXParser();
			    XMLReader xmlreader = sp.getXMLReader();
			    // do not resolve external entities of the remote feed
			    try {
			    	xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    	xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    } catch (SAXException fe) {
			    	// parser does not support these features
			    }

			    RSSMetaParser theRssHandler = new RSSMetaParser();
			    xmlreader.setContentHandler(theRssHandler);
			    // The stream is not closed here. Parsing stops when RSSMetaParser throws its
			    // terminator exception.
			    HttpURLConnection uc = (HttpURLConnection)url1.openConnection();
			    InputSource is = new InputSource(uc.getInputStream());

				xmlreader.parse(is);	
				LOGE("xmlreader.parse:" + url);
			} catch (Exception e) {
				// Only the terminator exception carries results. Any other failure leaves bMP3,
				// imgurl and auth as they were. For a search row with no imgurl, no picture is
				// then fetched.
				if (e instanceof RSSMetaParser.SAXTerminatorException){
					RSSMetaParser.SAXTerminatorException se = (RSSMetaParser.SAXTerminatorException)e;
					feed.bMP3 = se.bMP3;
					feed.imgurl = se.imgUri;
					feed.auth = se.mAuth;
					LOGE("SAXTerminatorException: se.bMP3" + se.bMP3 + " img:" + se.imgUri);
					// Goes to onProgressUpdate on the UI thread, so the row's text and color
					// refresh before the slower picture download finishes.
					publishProgress();
				}
			}	
			if (feed.imgurl!=null){
				try {
			         URL url = new URL(feed.imgurl);
			         Options o = new Options();
			         o.inJustDecodeBounds = true;
			         BitmapFactory.decodeStream(url.openConnection().getInputStream(), null, o);

			         int REQUIRED_SIZE;
			         // Saved pictures match the screen width, like ImageDownloader. Row-only
			         // pictures need just 52 dp; at density 2.0 that is 104 px.
			         if (bSave)
			        	 REQUIRED_SIZE = ((WindowManager)mAppCtx.getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			         else
			        	 REQUIRED_SIZE = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			        			 IMG_SIZE,mAppCtx.getResources().getDisplayMetrics());
			         		                  
			         // Find the correct scale value. It should be the power of 2.
			         int width_tmp = o.outWidth;
			         int height_tmp = o.outHeight;
			         int scale = 1;
			         while(true){
			             if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE) break;
			             width_tmp /= 2;
			             height_tmp /= 2;
			             scale *= 2;
			         }
	
			 		 Options op = new Options();
			         // Decode with inSampleSize
			 		 op.inSampleSize = scale;
			 		 // Example with REQUIRED_SIZE 104 and an 800x600 picture. 400x300 passes, so
			 		 // scale is 2. 200x150 passes, so scale is 4. At 100x75 the loop stops, so the
			 		 // bitmap decodes at 200x150.
			 		 feed.img = BitmapFactory.decodeStream(url.openConnection().getInputStream(), null, op);
			 		 // The folder and file names come from the feed title through SPUtil. getView
			 		 // later looks for this same path, to skip the network next time. PNG ignores
			 		 // the quality argument of 80.
			 		 if (bSave){//save the feed image to the local directory
				 		 File d = new File(SPUtil.getLocalDirPath(feed.title));
				 		 if (!d.exists()){
				 			 d.mkdir();
				 		 }
					     OutputStream stream = new FileOutputStream(SPUtil.getImagePath(feed.title));
					     feed.img.compress(Bitmap.CompressFormat.PNG, 80, stream);
					     stream.close();
			 		 }
		        
				} catch (Exception e) {
					 e.printStackTrace();
				}
			}
			LOGE("GetDetail doInBackground E:" + feed.imgurl);
			return null;
		}
		@Override
		protected void onCancelled() {
			LOGE("GetDetail onCancelled:" + feed.imgurl);
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			LOGE("GetDetail onPostExecute:" + feed.imgurl);
			// Marked done even when no picture was found, so the row stops showing its spinner.
			// getView then dims it if bMP3 is false.
			feed.mProcessing = FeedItem.PROCESS_DONE;
			mBa.notifyDataSetChanged();//Maybe image is not loaded yet.
		}

		@Override
		protected void onProgressUpdate(Void... values){
			LOGE("GetDetail onProgressUpdate:" + url);
			mBa.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * Draws the rows of whichever list it is given. It starts a GetDetail lookup for any row whose
	 * picture is not on disk, and wires the row click and delete actions.
	 */
	private class FeedAdapter extends BaseAdapter{
		ArrayList<FeedItem> mItems = new ArrayList<FeedItem>();

		FeedAdapter(ArrayList<FeedItem> items){
			// Keeps the caller's list itself, not a copy, so notifyDataSetChanged shows items the
			// owner adds or removes.
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		/**
		 * Returns the row's title, not the FeedItem, and getItemId is simply the position.
		 */
		@Override
		public String getItem(int position) {
			return mItems.get(position).title;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final int pos = position;
			if (convertView == null){
				ViewHolderFeed vhf = new ViewHolderFeed();
				LayoutInflater vi = (LayoutInflater)getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// Standalone mode uses its own row layout. It also hides the delete button below.
				if (mPlayState.bStandAlone)
					view = vi.inflate(R.layout.item_myfeedsingle, null);
				else
					view = vi.inflate(R.layout.item_myfeed, null);
				
				
				vhf.tv1 = (TextView)view.findViewById(R.id.textView1);
				vhf.tv2 = (TextView)view.findViewById(R.id.textView2);
				vhf.img = (ImageView)view.findViewById(R.id.imageView1);
				vhf.del = (ImageButton)view.findViewById(R.id.imageButton1);
				vhf.pg = (ProgressBar)view.findViewById(R.id.progressBar1);
				view.setTag(vhf);
			}
			ViewHolderFeed vhf = (ViewHolderFeed)view.getTag();
			vhf.tv1.setText(mItems.get(pos).title);
			vhf.tv2.setText(mItems.get(pos).auth);
			// Rows the lookup found not to be bMP3 get the faded color 0x40969696. All others get
			// dark grey.
			if (!mItems.get(pos).bMP3){
				vhf.tv1.setTextColor(0x40969696);
				vhf.tv2.setTextColor(0x40969696);
			}else{
				vhf.tv1.setTextColor(Color.DKGRAY);				
				vhf.tv2.setTextColor(Color.DKGRAY);				
			}
			
			// Deleting is offered only in the database-backed list in non-standalone mode, never
			// for search results.
			if (bDialog || mPlayState.bStandAlone){
				vhf.del.setVisibility(View.GONE);
			}else{
				vhf.del.setVisibility(View.VISIBLE);
				vhf.del.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						AlertDialog ad = new AlertDialog.Builder(getActivity())
							.setMessage(R.string.warn_removeq)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        					// Refuses while the player is busy with this same feed. A feed
	        					// that is stopped or different can be deleted.
	        					public void onClick(DialogInterface arg0, int arg1) {
	        						//Do not remove the current feed while the player is not stopped
	        						
	        						if (mItems.get(pos).id==mPlayState.getFeed().id && mPlayState.getCurState()!=PlayerState.STATE_IDLE){
	        							Toast.makeText(getActivity(), R.string.warn_remove_cannotrem, Toast.LENGTH_SHORT).show();
	        							return;
	        						}
									// Everything kept for the feed is removed: the feed row by id,
									// and episode and position rows by rssid.
									SQLiteDatabase mDatabase = getActivity().openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
									
	    							mDatabase.delete("starpodrss","id="+mItems.get(pos).id , null);
	    							mDatabase.delete("totalepisode","rssid="+mItems.get(pos).id, null);
	    							mDatabase.delete("starpos","rssid="+mItems.get(pos).id, null);
	    							
	    							//remove from state
	    							for (int i = mPlayState.aDBHistoryS.size() - 1; i >= 0; --i){
	    								if (mPlayState.aDBHistoryS.get(i).feedRowId ==mItems.get(pos).id)
	    									mPlayState.aDBHistoryS.remove(i);
	    							}
	    							for (int i = mPlayState.aDBHistoryF.size() - 1; i >= 0; --i){
	    								if (mPlayState.aDBHistoryF.get(i).feedRowId ==mItems.get(pos).id){
	    									// Each history entry for the feed is matched to a file
	    									// record by URL. Column 2 of that record is taken as
	    									// the local path. That file, its media store entry and
	    									// the record are then deleted.
	    									String[] urlArgs = new String[]{String.valueOf(mPlayState.aDBHistoryF.get(i).url)};
	    									Cursor cSync = mDatabase.query("fmngr", null, 
	    											"url=?", urlArgs, null, null, null);
	    									if (cSync.moveToFirst()){
	    										String aPath = cSync.getString(2);
	    										File f = new File(aPath);
	    										
	    										f.delete();
	    										getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
	    												MediaStore.MediaColumns.DATA + "=?", new String[]{aPath});
	    										mDatabase.delete("fmngr", "url=?", urlArgs);
	    									} 
	    									cSync.close();
	    									mPlayState.aDBHistoryF.remove(i);
	    								}
	    							}
	    							// The database is closed before the activity is told, with
	    							// codes 250, 100 and 200 in that order, to refresh its own
	    							// views.
	    							mDatabase.close();
	    							((SPPodUpdatable)getActivity()).update(250,null,null,null,null);
	    							((SPPodUpdatable)getActivity()).update(100,null,null,null,null);
	    							((SPPodUpdatable)getActivity()).update(200,null,null,null,null);
	    							// Removing from mItems also removes the item from
	    							// mFixdFeedItems, since they are the same list.
	    							mItems.remove(pos);
	    							notifyDataSetChanged();
	    							Toast.makeText(getActivity(), R.string.warn_removed, Toast.LENGTH_SHORT).show();
	    							
	    						}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
								}		
							}).create();	
						ad.show();
					}		
				});
			}
			
			view.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					// In dialog mode only rows found to be bMP3 can be picked. In list mode every
					// row is forwarded.
					if (bDialog && !mItems.get(pos).bMP3){
						Toast.makeText(getActivity(), R.string.err_fnotfound, Toast.LENGTH_SHORT).show();
					}
					else{
							((SPPodUpdatable)getActivity()).update(400, 
								mItems.get(pos).title, mItems.get(pos).auth, mItems.get(pos).url,null);
						
						// The feed is sent to the activity first with code 400, then a missing
						// picture file is fetched. The folder is made first, because
						// FileOutputStream does not create it.
						String imgPath = SPUtil.getImagePath(mItems.get(pos).title);
						File f = new File(imgPath);
						if (!f.exists()){//download the feed image from imgurl
							File d = new File(SPUtil.getLocalDirPath(mItems.get(pos).title));
					 		if (!d.exists()){
					 			d.mkdir();
					 		}
							new ImageDownloader(mItems.get(pos).imgurl, imgPath).execute();
						}
						
						// Closes the search dialog after the pick. Showing the error toast above
						// keeps it open.
						if (bDialog && mD != null)
							mD.dismiss();
					}
				}				
			});
			// The default icon is set first, so a recycled view never shows another row's picture.
			vhf.img.setImageResource(R.drawable.radio);// This is default image, use the square radio icon.
			vhf.img.setVisibility(View.VISIBLE);

			// PROCESS_IDLE means no lookup yet, PROCESS_ING means GetDetail is running and
			// PROCESS_DONE means finished. A saved picture skips the network and marks the item
			// playable.
			if (mItems.get(pos).mProcessing == FeedItem.PROCESS_IDLE){
				// A file saved earlier by GetDetail or ImageDownloader lets the row skip the
				// network. It is decoded at row size with the same power-of-two halving, then
				// marked done.
				File f = new File(SPUtil.getImagePath(mItems.get(pos).title));
				if (f.exists()){
					Options o = new Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(SPUtil.getImagePath(mItems.get(pos).title), o);

					int REQUIRED_SIZE = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			        			 IMG_SIZE,getResources().getDisplayMetrics());
			         		                    
			         // Find the correct scale value. It should be the power of 2.
			         int width_tmp = o.outWidth;
			         int height_tmp = o.outHeight;
			         int scale = 1;
	        		 while(true){
	        			 if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE) break;
	        			 width_tmp /= 2;
	        			 height_tmp /= 2;
	        			 scale *= 2;
	        		 }
	        		 Options op = new Options();
	        		 op.inSampleSize = scale;
	        		 LOGE("o.outWidth:" + o.outWidth +" REQUIRED_SIZE:"+REQUIRED_SIZE+" op.inSampleSize:"+op.inSampleSize);
					mItems.get(pos).img = BitmapFactory.decodeFile(SPUtil.getImagePath(mItems.get(pos).title), op);
					vhf.img.setImageBitmap(mItems.get(pos).img);
					vhf.pg.setVisibility(View.GONE);
					mItems.get(pos).bMP3 = true;
					mItems.get(pos).mProcessing = FeedItem.PROCESS_DONE;
				}else{
					// Marked before the task starts, so getView calls made while the lookup runs
					// show the spinner instead of starting a second lookup.
					mItems.get(pos).mProcessing = FeedItem.PROCESS_ING;
					vhf.img.setVisibility(View.INVISIBLE);
					vhf.pg.setVisibility(View.VISIBLE);

					// Saves the picture to disk only in list mode. Search results are fetched at
					// row size and kept only in memory.
					GetDetail at = new GetDetail(mItems, this, mItems.get(pos).url, pos, !bDialog);
					mThreads.add(at);
					// Uses the thread pool, so rows load at the same time instead of one after
					// another on the serial executor.
					at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}else if (mItems.get(pos).mProcessing == FeedItem.PROCESS_ING){
				vhf.img.setVisibility(View.INVISIBLE);
				vhf.pg.setVisibility(View.VISIBLE);
			}else if (mItems.get(pos).mProcessing == FeedItem.PROCESS_DONE){
				// Finished rows are full opacity when bMP3 and 0.3 otherwise. A null picture keeps
				// the default icon set above.
				vhf.pg.setVisibility(View.GONE);
				if (mItems.get(pos).bMP3)
					vhf.img.setAlpha(1.0f);
				else
					vhf.img.setAlpha(0.3f);
				if (mItems.get(pos).img != null)
					vhf.img.setImageBitmap(mItems.get(pos).img);
			}
			return view;
		}		
	}

	/**
	 * Created during construction. Fields are initialized top to bottom, so mFixdFeedItems is
	 * already set.
	 */
	FeedAdapter mFeedListAdapter = new FeedAdapter(mFixdFeedItems);
	
	/**
	 * Does nothing with its message, so every LOGE call builds a string that is then discarded.
	 */
	void LOGE(String msg){
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Taken before any background task needs it. The tasks read the screen and resources
		// through the application context.
		mAppCtx = getActivity().getApplicationContext();
		Bundle b = getArguments();
		if (b!=null){
			// A fragment created without arguments, or without the key, stays in list mode.
			bDialog = getArguments().getBoolean("Dialog", false);
			LOGE("onCreate: " + mPlayState.mSrchFeedList.size());
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		

		LOGE("onCreate onCreateView: " + mPlayState.mSrchFeedList.size());			

		View v;
		if (bDialog){
					// In dialog mode the content is built in onCreateDialog instead.
					v = super.onCreateView(inflater, container, savedInstanceState);
		}
		else{
			
			// List mode: the database-backed feed list, plus three buttons tinted with the theme
			// color. The first two open store pages and the third shows a help dialog.
			v = inflater.inflate(R.layout.left_drawer, null);
			v.setBackgroundColor(Color.WHITE);
			ListView gv = ((ListView)v.findViewById(R.id.listView1));
			gv.setCacheColorHint(0);
			gv.setDrawingCacheBackgroundColor(0);
			gv.setDivider(new ColorDrawable(Color.LTGRAY));		
			gv.setAdapter(mFeedListAdapter);
			gv.setDividerHeight(2);

		    ImageButton btn;
			btn = (ImageButton)v.findViewById(R.id.imageButton1);
			btn.getDrawable().setColorFilter(getResources().getColor(R.color.apptheme_color), PorterDuff.Mode.MULTIPLY);
			btn.setOnClickListener(new	OnClickListener(){
				@Override
				public void onClick(View arg0) {
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.cyletra.starmemo")));
				}
	
			});	
			btn = (ImageButton)v.findViewById(R.id.imageButton2);
			btn.getDrawable().setColorFilter(getResources().getColor(R.color.apptheme_color), PorterDuff.Mode.MULTIPLY);
			btn.setOnClickListener(new	OnClickListener(){
				@Override
				public void onClick(View arg0) {
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.cyletra.starpodcastunlock")));
				}
	
			});	
			btn = (ImageButton)v.findViewById(R.id.imageButton3);
			btn.getDrawable().setColorFilter(getResources().getColor(R.color.apptheme_color), PorterDuff.Mode.MULTIPLY);
			btn.setOnClickListener(new	OnClickListener(){
				@Override
				public void onClick(View arg0) {
					LayoutInflater inflate = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View mv = inflate.inflate(R.layout.dlg_help, null);
					
					TextView tv1 = (TextView)mv.findViewById(R.id.textView1);
					TextView tv2 = (TextView)mv.findViewById(R.id.textView2);
					ImageButton ib = (ImageButton)mv.findViewById(R.id.imageButton1);
					ib.getDrawable().setColorFilter(getResources().getColor(R.color.apptheme_color), PorterDuff.Mode.MULTIPLY);
			    	tv1.setText(R.string.info_char);
			    	tv2.setText(R.string.info_char1);
			    	ib.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens a mail app addressed from the help dialog.
							getActivity().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@mail.example")));	
						}
			    	});
					AlertDialog.Builder d = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.app_name)
					.setView(mv)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
				        	}
					});
					d.create().show();	
					
				}
	
			});	
		}
		return v;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// In list mode the default dialog is kept, and the layout from onCreateView is used.
		if (!bDialog)
			return super.onCreateDialog(savedInstanceState);

		ListView gv = new ListView(getActivity());
		gv.setCacheColorHint(0);
		gv.setDrawingCacheBackgroundColor(0);
		gv.setDivider(new ColorDrawable(0x00FFFFFF));		
		// Draws the shared search results through a separate adapter. Row clicks there close mD.
		gv.setAdapter(new FeedAdapter(mPlayState.mSrchFeedList));
		gv.setDividerHeight(2);
		
		AlertDialog.Builder d = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_feedlist)
				.setView(gv)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
		        		}
				});
		LOGE("onCreateDialog: " + mPlayState.mSrchFeedList.size());									
		// Refreshes the side-list adapter, not the dialog's new adapter.
		mFeedListAdapter.notifyDataSetChanged();
		mD = d.create();
		return mD;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// Empties the list before reloading, so calling this again does not duplicate rows.
		mFixdFeedItems.removeAll(mFixdFeedItems);
		SQLiteDatabase mDatabase = getActivity().openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);		
		Cursor cF = mDatabase.query("starpodrss", null, null,null,null,null,null);
		// On an empty table, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		cF.moveToFirst();
		while (!cF.isAfterLast()) {
			// Rows whose column 3 SPUtil.isLocalFile accepts are left out. Columns are read as 0
			// id, 1 title, 2 author and 3 URL.
			if (SPUtil.isLocalFile(cF.getString(3))){
				cF.moveToNext();
				continue;
			}
			FeedItem fi = new FeedItem();
			fi.id = cF.getInt(0);
			fi.title = cF.getString(1);
			fi.auth = cF.getString(2);						
			fi.url = cF.getString(3);

			// Stored feeds are treated as playable at first. A later lookup can set bMP3 to false.
			fi.bMP3 = true;
			mFixdFeedItems.add(fi);
			cF.moveToNext();
		}
		cF.close();
		mDatabase.close();
		// Uses FeedItem's natural ordering, so FeedItem must be Comparable.
		Collections.sort(mFixdFeedItems);
		mFeedListAdapter.notifyDataSetChanged();
		
	}
	@Override
	public void onDismiss(DialogInterface dialog){
		// cancel(true) also interrupts a running task. Tasks not yet finished are reset, so their
		// rows show the spinner again and start a new lookup.
		for (int i=0; i<mThreads.size(); i++){
			boolean b = mThreads.get(i).cancel(true);
			LOGE("mThreads CANCEL:" + b + " :" + mThreads.get(i).url);
			// A cancelled lookup ends in onCancelled, never marking its row done, so the row goes
			// back to PROCESS_IDLE and is looked up again when the dialog is shown again.
			if (mThreads.get(i).getStatus() != AsyncTask.Status.FINISHED)
				mThreads.get(i).feed.mProcessing = FeedItem.PROCESS_IDLE;
		}
		super.onDismiss(dialog);
	}

	@Override
	public void update(int type, String title, String auth,
			String url, String extra) {
		// Code 400 carries a feed row id as text in title. A non-numeric title throws
		// NumberFormatException.
		if (type == 400){
			int id = Integer.parseInt(title);
			boolean bFound = false;
			// Duplicates are skipped. A new id is read from the database and inserted in sorted
			// order. An id with no row adds nothing.
			for (FeedItem pi : mFixdFeedItems){
				if (pi.id == id){
					bFound = true;
					break;
				}
			}			
			if (!bFound){
				SQLiteDatabase mDatabase = getActivity().openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);		
				Cursor cF = mDatabase.query("starpodrss", null, "id=" + id,null,null,null,"id desc");
				if (cF.moveToFirst()) {
					FeedItem fi = new FeedItem();
					fi.id = cF.getInt(0);
					fi.title = cF.getString(1);
					fi.auth = cF.getString(2);
					fi.url = cF.getString(3);
					fi.bMP3 = true;
					mFixdFeedItems.add(fi);
					Collections.sort(mFixdFeedItems);
				}
				cF.close();
				mDatabase.close();				
			}		
			// Called whether or not a row was added, so the list always redraws after code 400.
			mFeedListAdapter.notifyDataSetChanged();
		}
	}
}

/*
 * Main podcast-player activity that ties a local SQLite store, a bound playback service and a
 * pager of fragments together. onCreate opens or creates starpod.db and rebuilds the history and
 * star lists kept on the shared PlayerState instance. When the player is idle, it also restores
 * the most recent episode, warns about network or disk space, and starts the service. Fragments
 * call back through play(), which switches episodes and persists positions, and update(), which
 * routes refresh codes to the right fragment. The database handle is closed in onPause and
 * reopened in onResume, and the service binder is only usable between onServiceConnected and
 * onServiceDisconnected.
 */
package com.cyletra.starpodcast;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.slidingbar.SlidingTabLayout;
import com.cyletra.global.EpisodeItem;
import com.cyletra.global.FeedItem;
import com.cyletra.global.FragDir;
import com.cyletra.global.FragEpisode;
import com.cyletra.global.FragFeed;
import com.cyletra.global.FragHistory;
import com.cyletra.global.FragPlayer;
import com.cyletra.global.FragStar;
import com.cyletra.global.HistoryItem;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.PlayerState;
import com.cyletra.podcast.SPPodFactory;
import com.cyletra.podcast.SPPodItem;
import com.cyletra.podcast.SPPodPlayable;
import com.cyletra.podcast.SPPodUpdatable;
import com.cyletra.podcast.global.R;
import com.cyletra.starmp.FileManager;
import com.cyletra.starmp.StarEQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class StarPodcast extends Activity implements SPPodPlayable, SPPodUpdatable
{
	final static String LOG_TAG			= "StarPodcast";
	final static String DIR_ROOT		= "/";
	final static String DIR_UP			= "../";
	/**
	 * EV_HTTP_TIMEOUT is a message code for mHttpTimeOut, not a time; HTTP_TIMEOUT is in
	 * milliseconds.
	 */
	static final int EV_HTTP_TIMEOUT = 1000;
	static final int HTTP_TIMEOUT = 6000;	// 6 seconds
	/**
	 * Buffering dialog set up in onCreate so that neither the back key nor a touch outside it
	 * dismisses it.
	 */
	ProgressDialog mProgBuff;
	/**
	 * Main-thread handler: on EV_HTTP_TIMEOUT it shows a network-warning alert; any other message
	 * code is only logged.
	 */
	Handler mHttpTimeOut;
	
	/**
	 * Handle to starpod.db. onPause closes it and sets it to null, and onResume reopens it, so the
	 * query helpers below expect to run while the activity is resumed.
	 */
	SQLiteDatabase mDatabase = null;
	/**
	 * One toast instance reused for messages; its text is replaced before each show, as on timer
	 * expiry.
	 */
	Toast globalTst;
	InputMethodManager imm;
	private AdView adView = null;	
	ViewPager vp_main = null;
	
	/**
	 * Counts onPageScrolled callbacks that report page 0 with zero offset; on the fourth one the
	 * drawer opens and the count restarts.
	 */
	int mZeroCount = 0;
	
	/**
	 * The page fragments are created lazily by SectionsPagerAdapter.getItem and then reused, so
	 * each stays null until the pager first asks for its page.
	 */
	FragEpisode mFEpi = null;	// 메인프래그먼트
	FragPlayer mFPlayer = null;
	FragHistory mFHistory = null;
	FragStar mFStar = null;
	/**
	 * Comes from SPPodFactory in onCreate; supplies the stand-alone flag, the drawer icon and the
	 * feed search used by SrchPodcasts.
	 */
	SPPodItem mPodItem;	
	TextView maintitle = null, episodetitle = null;
	View titleBar = null;
	ActionBar mActionBar;
	int mainCol;
	SearchView mSearchView;
	
	// Drawer
	FrameLayout mDrawerLeft;
	DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	
	SharedPreferences prefs;
	
	// For Player
	boolean bInitSpeedConfigured = true;
	StarEQ stareq;
	int curSpeed = 0;

	// For Podcast Search
	SrchPodcasts mSrchThread = null;
	
	/**
	 * Binder proxy to the playback service; null before the first connection and after a
	 * disconnect.
	 */
	private IStarPodSvc iSPSvc = null;
	private PlayerState mPlayState = PlayerState.getInstance();
	/**
	 * Receives the bind started in onResume; on connect it stores the proxy, applies the pending
	 * speed and passes the proxy to an existing player fragment.
	 */
	private ServiceConnection con = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.i(LOG_TAG, "onServiceConnected");
			iSPSvc = IStarPodSvc.Stub.asInterface(service);
			
			if (!bInitSpeedConfigured) {
				bInitSpeedConfigured = true;	// only one time check the speed 
			
				// Falls back to 0 when the key is absent; a newly created database writes 0 here.
				curSpeed = prefs.getInt("lastspd", 0);
				stareq.setSpeed(curSpeed);
			}
			
			// If the player fragment does not exist yet, SectionsPagerAdapter.getItem hands it the
			// proxy when it is created.
			if (mFPlayer != null)
				mFPlayer.setPlayer(iSPSvc);	// 중간에 버튼 다시 누를 때 동기화용 
		}
 
		public void onServiceDisconnected(ComponentName name)
		{
			Log.i(LOG_TAG, "onServiceDisconnected");
			// onDestroy checks for null before sending commands, so clearing the reference here
			// keeps that path from using a dead binder.
			iSPSvc = null;
		}
	};
	
    /**
     * Builds the UI and the data state in a fixed order: handlers and dialogs, the layout, the
     * database with schema or history, the pod item, idle-state restore with warnings and service
     * start, and the action-bar title. Then come the drawer, the pager and tabs, the PlayerState
     * event listener and the ad area. findViewById calls must follow setContentView, and
     * genHistory must run before initialUpdateDBStatusToStudy because that method reads the star
     * list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        globalTst = Toast.makeText(this, "speed", Toast.LENGTH_SHORT);

		mHttpTimeOut = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.i(LOG_TAG, "Dialog handleMessage:" + msg.what);
				
				switch (msg.what)
				{
					case EV_HTTP_TIMEOUT:
					{
				        new AlertDialog.Builder(StarPodcast.this)
					    .setTitle(android.R.string.dialog_alert_title)
					    .setMessage(R.string.warn_network)
					    .setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
					    .show();
					    break;
					}
				}
			}
		};
        
		mProgBuff = new ProgressDialog(this);
        mProgBuff.setMessage("Buffering...");
        mProgBuff.setCanceledOnTouchOutside(false);
        mProgBuff.setCancelable(false);
			
        setContentView(R.layout.activity_main);
        
        mActionBar = getActionBar();
        // A zero value with a mask clears only the masked option, which hides the home icon here.
        mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLeft = (FrameLayout) findViewById(R.id.left_drawer);
        mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_HOME_AS_UP);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        
        // The search view is built in code and later installed as the action view of menu item 7.
        // Its searchable info points at this activity, and submitted queries are handled in
        // onNewIntent as ACTION_SEARCH.
        mSearchView = new SearchView(this);
   	    mSearchView.setQueryHint(this.getResources().getString(R.string.title_srchpod));
   	    mSearchView.setIconified(true);	// false 로 하면 펼쳐진 상태로 들어옴 
   	    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
   	    mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
   	    mSearchView.setIconifiedByDefault(true);
        
   	    mainCol = getResources().getColor(R.color.apptheme_color);
        stareq = StarEQ.getInstance();
        // Additional Settings 
		prefs = getSharedPreferences("starcfg", Context.MODE_PRIVATE);

        // Initialize for DB
      	boolean bFound = false;
      	// The database list is scanned before openOrCreateDatabase runs, because opening would
      	// create the file and hide whether the schema and default preferences still need to be
      	// written.
      	String[] dbNames = databaseList();
      	
      	for (int i = 0; i < dbNames.length; i++)
      	{
      		if (dbNames[i].equalsIgnoreCase("starpod.db")) {bFound = true; break;}
      	}
      	
        mDatabase = openOrCreateDatabase("starpod.db",
    			      SQLiteDatabase.CREATE_IF_NECESSARY,
    			      null);
       
        if (!bFound)
        {
			LOGE("Create New DB:");

	        // Create New DB
	        mDatabase.setVersion(131102);
	        // Column order matters because later queries read by index. starpodrss is id 0, title
	        // 1, auth 2, url 3; starpos is id 0, rssid 1, episodeid 2, starpos 3; totalepisode is
	        // id 0, rssid 1, url 2, title 3, pubdate 4, desc 5, dur 6, time 7, playpos 8.
	        mDatabase.execSQL("CREATE TABLE starpodrss (id INTEGER PRIMARY KEY AUTOINCREMENT , maintitle TEXT, auth TEXT, url TEXT, restxt TEXT, reserved INTEGER);");
	        mDatabase.execSQL("CREATE TABLE starpos (id INTEGER PRIMARY KEY AUTOINCREMENT, rssid INTEGER, episodeid INTEGER, starpos INTEGER, reserved INTEGER);");
	        mDatabase.execSQL("CREATE TABLE totalepisode (id INTEGER PRIMARY KEY AUTOINCREMENT, rssid INTEGER, url TEXT, title TEXT, pubdate LONG, desc TEXT, dur INTEGER, time LONG, playpos INTEGER, restxt TEXT, resint INTEGER);");
	        // Per-url file records with path, total and current length and a required segment
	        // blob; this database handle is passed to FileManager.getFileBufInfo when an episode
	        // is restored.
	        mDatabase.execSQL("CREATE TABLE fmngr (id INTEGER PRIMARY KEY AUTOINCREMENT ,url TEXT,path TEXT,totlength INTEGER, curlength INTEGER , reserved INTEGER ,segdata BLOB not null);");
	        	       
	        // Default preferences for a new database: no last id (-1), speed 0, Wi-Fi warning on,
	        // progress shown.
	        SharedPreferences.Editor editor = prefs.edit();
	        
	        editor.putInt("lastid", -1);
	        editor.putInt("lastspd", 0);
	        editor.putBoolean("wifiwarn", true);
	        editor.putBoolean("showprog", true);
	        editor.commit();
	        
	        mDatabase.setVersion(131102);
			
		}
		else
		{
			// With an existing database, the in-memory history and star lists are rebuilt before
			// the idle-state restore below reads them.
			genHistory();
			LOGE("Existing DB:" + mDatabase.getVersion());
		}

        // Play Episode using Last values
		mPodItem = SPPodFactory.getPOD("StarPodcast", this);
		
		// Runs before the stand-alone branch below reads the newest starpodrss row.
		mPodItem.initRssDB();
		
        // Restoring happens only when PlayerState reports idle. Otherwise it already describes the
        // episode the service is playing, and resetting it would lose that.
        if (mPlayState.getCurState() == PlayerState.STATE_IDLE)
        {
			// Update status fully to study mode	
			// Do this whenever the host is stopped
			initialUpdateDBStatusToStudy();
			
			// Check Network Status...
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected())
			{
				// The Wi-Fi warning appears on a non-Wi-Fi connection unless the user earlier
				// ticked the checkbox, which stores wifiwarn=false.
				if (!cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() && prefs.getBoolean("wifiwarn", true))
				{
					LayoutInflater inflater = getLayoutInflater();
					View itemView = inflater.inflate(R.layout.dlg_err, null);
					TextView tt = (TextView)itemView.findViewById(R.id.errtitle);
					
					tt.setText(R.string.warn_wifi);

					final CheckBox cb = (CheckBox)itemView.findViewById(R.id.checkBox1);					
					new AlertDialog.Builder(StarPodcast.this)
				    .setTitle(android.R.string.dialog_alert_title)
				    .setView(itemView)
				    .setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (cb.isChecked())
							{
								SharedPreferences.Editor editor = prefs.edit();
		        				editor.putBoolean("wifiwarn", false);
		        				editor.commit();								
							}
							
							dialog.dismiss();
						}
					})
				    .show();
				}

				// Check Disk Space
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				// The cast to long comes before the multiply, because 4096-byte blocks times
				// 600000 free blocks is 2,457,600,000, which is above the int maximum of
				// 2,147,483,647.
				long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
				
				// The threshold is 104,857,600 bytes; this check only runs when a network is
				// connected.
				if ((bytesAvailable) < (100 * 1024 * 1024))	// 100MB free
				{
					new AlertDialog.Builder(StarPodcast.this)
				    .setTitle(android.R.string.dialog_alert_title)
				    .setMessage(R.string.warn_disk)
				    .setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
				    .show();
				}
			}
			else
			{
		        new AlertDialog.Builder(StarPodcast.this)
			    .setTitle(android.R.string.dialog_alert_title)
			    .setMessage(R.string.warn_network)
			    .setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
			    .show();			
			}
			
			// The service is started as well as bound in onResume, so it keeps running after
			// onPause unbinds it.
			startService(new Intent(this, SPService.class));
        }
		
		mActionBar.setTitle(mPlayState.getFeed().title);
		mPlayState.bStandAlone = mPodItem.isStandAlone();
			
		// A stand-alone pod with no current episode url takes the feed with the highest id, the
		// first row of an id-descending query, as the current feed.
		if (mPodItem.isStandAlone() && mPlayState.getEpisode().url.length() == 0)
		{
			Cursor cF = mDatabase.query("starpodrss", null, null, null, null, null, "id desc");				
			cF.moveToFirst();
			mPlayState.setFeed(new FeedItem(cF.getInt(0), cF.getString(1), cF.getString(2), cF.getString(3)));
			cF.close();
			
			mActionBar.setTitle(mPlayState.getFeed().title);
		}
		
		// Zero is passed for both accessibility description resources.
		mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                mPodItem.getDrawerIcon(),  /* nav drawer icon to replace 'Up' caret */
                0,  /* "open drawer" description */
                0  /* "close drawer" description */
        )
		{
            public void onDrawerClosed(View view)
            {
                // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which
                // rebuilds the search and quit items.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView)
            {
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Set up the ViewPager with the sections adapter.        
        vp_main = (ViewPager) findViewById(R.id.vp_main);
        // A limit of 3 keeps the other three of the four pages alive from any position, so the
        // cached fragment fields keep live views.
        vp_main.setOffscreenPageLimit(3);
        vp_main.setAdapter(new SectionsPagerAdapter(getFragmentManager()));
        vp_main.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){

			@Override
			public void onViewAttachedToWindow(View v)
			{
	            // When there is play history, the pager opens on the player page (index 1) instead
	            // of the feed page.
	            if (mPlayState.aDBHistoryF.size() > 0)
	            {
		            // Set this while returning from Feedlist page....
		            vp_main.setCurrentItem(1);
	            }				
			}
			@Override
			public void onViewDetachedFromWindow(View v)
			{
			}
        });
        
        
        // Bind this sliding tab layout to the viewpager.
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        
        // Five tab icons are tinted with the theme color by multiplying; SlidingTabLayout receives
        // them as custom tab views.
        ImageView[] iav = new ImageView[5];
        int[] resID = {R.drawable.tabradio2,
        			   R.drawable.tabplayr,
        			   R.drawable.tabhistoryr,
        			   R.drawable.tabstarr,
        			   R.drawable.tabfolderr};
        
        // dpToPx(8) gives 16 px at density 2.0, so the padding is 16 on three sides and 24 at the
        // bottom.
        int pad = dpToPx(8);
        
        for (int i = 0; i < iav.length; i++)
        {
	        iav[i] = new ImageView(this);
	        iav[i].setImageResource(resID[i]);
	        iav[i].setPadding(pad, pad, pad, pad * 3 / 2);	// top/bottom padding ratio 2:3
	        iav[i].getDrawable().setColorFilter(getResources().getColor(R.color.apptheme_color), PorterDuff.Mode.MULTIPLY);
        }
        	
        mSlidingTabLayout.setCustomTabImageView(iav);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
		{
        	@Override
			public int getIndicatorColor(int position)
        	{
				return getResources().getColor(R.color.apptheme_color);
			}

        	@Override
			public int getDividerColor(int position)
			{
				// A color value of 0 is fully transparent, which hides the tab dividers.
				return 0;
			}
		});
        
        mSlidingTabLayout.setViewPager(vp_main);
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// only Feed page
				if (position == 0 && positionOffset == 0.0f && positionOffsetPixels == 0)
				{
					mZeroCount++;
					if (mZeroCount > 3)
					{
			    		mDrawerLayout.openDrawer(mDrawerLeft);
			    		mZeroCount = 0;						
					}
				}

				// Without a stand-alone feed, page 0 shows the no-feed title. The search view is
				// collapsed on both branches.
				if (!mPlayState.bStandAlone && position == 0)
				{
					mActionBar.setTitle(getResources().getString(R.string.warn_nofeed));
					mSearchView.setIconified(true);						
				}
				else
				{
					mActionBar.setTitle(mPlayState.getFeed().title);
					mSearchView.setIconified(true);					
				}
			}

			@Override
			public void onPageSelected(int position)
			{
			}
		});

        // On remote end or timer expiry, the activity relaunches itself with SINGLE_TOP and
        // CLEAR_TOP and then finishes. On timer expiry it also shows a toast.
        mPlayState.setSystemEventListener(new PlayerState.OnSystemEventListener()
		{
			@Override
			public void OnSystemEvent(int event, int param)
			{
				if (event == PlayerState.REASON_REMOTE_END)
				{
					Intent endintent = new Intent(StarPodcast.this, StarPodcast.class);
					endintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);	// Prevent duplicatable instance to re-create
					StarPodcast.this.startActivity(endintent);

					StarPodcast.this.finish();
				}
				else if (event == PlayerState.REASON_TIMER_EXPIRED)
				{
					Intent endintent = new Intent(StarPodcast.this, StarPodcast.class);
					endintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);	// Prevent duplicatable instance to re-create
					StarPodcast.this.startActivity(endintent);
					
					globalTst.setText(R.string.timer_expired);
					globalTst.show();
					
					StarPodcast.this.finish();
				}
			}
		});
        
        // Hidden or Visible
		if (spExist())
		{
			((TextView)findViewById(R.id.textad)).setVisibility(View.GONE);
			mPlayState.nCState = 137;
		}
		else
		{
			FrameLayout fl = (FrameLayout)findViewById(R.id.adview);
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");	// Admob ad unit ID
	
			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest.Builder().build();
	
			// Load the adView with the ad request.
			adView.loadAd(adRequest);
			fl.addView(adView);
		}
    }

    /**
     * Clears the three listeners on the shared PlayerState so it no longer calls into this
     * finished activity. It also frees the ad view, cancels a pending search and, if the proxy is
     * still held, sends command 100001 to the service.
     */
    @Override
    protected void onDestroy()
    {
    	mPlayState.setSystemEventListener(null);
    	mPlayState.setOnPlayStateChangedListener(null);
    	mPlayState.setOnPositionChangedListener(null);
    	
    	if (adView != null)
    		adView.destroy();
    	
        if (mSrchThread != null)
        	mSrchThread.cancel(true);
        
        if (iSPSvc != null)
        {
	        try
	        {
	        	iSPSvc.SetCommand(100001, 0, null);
			}
	        catch (RemoteException e)
	        {
				e.printStackTrace();
			}
        }
        super.onDestroy();
    }

    /**
     * Marks the UI as not alive, unbinds the service and closes the database. onResume reverses
     * each of these steps, so changes here need a matching change there.
     */
    @Override
    protected void onPause()
    {
		mPlayState.setUIAlive(false);	// 백그라운드상태에선불필요 
		unbindService(con);
		
		mDatabase.close();
		mDatabase = null;
		
		super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mPlayState.setUIAlive(true);
        // BIND_AUTO_CREATE creates the service if it is not running; the service is addressed by
        // the action name stored in the svc_name string resource.
        bindService(new Intent(getResources().getString(R.string.svc_name)), con, Context.BIND_AUTO_CREATE);

		// The database is reopened only after onPause closed it; the first onResume after onCreate
		// finds the handle still open.
		if (mDatabase == null)
			mDatabase = openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
    }

    @Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Runs after state restoration so the drawer indicator matches whether the drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
       
	/**
	 * Item 7 is the search action, added only when not stand-alone; item 4 is quit.
	 * onOptionsItemSelected switches on these ids.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();

		if (!mPlayState.bStandAlone)
			menu.add(0, 7, 0, "").setIcon(R.drawable.feedsrch).setActionView(mSearchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add(0, 4, 0, "").setIcon(R.drawable.powerxx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	
        return true;
    }
	
    /**
     * The drawer toggle handles the home icon first. Quit saves the current position when the
     * player is not idle, stops the service and finishes. Other items are reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item))
        	return true;
        // Handle your other action bar items...
        
        switch (item.getItemId())
        {
			case 4: // Quit
			{
				if (mPlayState.getCurState() != PlayerState.STATE_IDLE)
					saveFHistory(mPlayState.getEpisode().id, mPlayState.getCurPlayPos());
				
				stopService(new Intent(this, SPService.class));
				finish();
				break;
			}
        }
        
        return true;
    }
	
    /**
     * The hardware menu key toggles the drawer and is consumed; every other key goes to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean bRet = false;
    	
    	switch (keyCode)
    	{
			case KeyEvent.KEYCODE_MENU:
			{
	    		if (mDrawerLayout.isDrawerOpen(mDrawerLeft))
	    			mDrawerLayout.closeDrawer(mDrawerLeft);
	    		else
	    			mDrawerLayout.openDrawer(mDrawerLeft);
	    		
	    		bRet = true;
				break;
			}
			default:
			{
	    		bRet = super.onKeyDown(keyCode, event);
				break;
			}
		}
    	
    	return bRet;
    }
    
    /**
     * A search submitted while this activity is on top arrives here. It closes the drawers,
     * collapses the search view, keeps the query text in it, and starts a new SrchPodcasts task
     * with the query.
     */
    @Override
	protected void onNewIntent(Intent intent)
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
        	// 보여지고 있는 상태에서 서치플레이트를 누른 경우
        	mDrawerLayout.closeDrawers();
        	mSearchView.setIconified(true);
        	
            String query = intent.getStringExtra(SearchManager.QUERY);
            mSearchView.setQuery(query, false);	// At dismiss dialog, show query at box
            
            mSrchThread = new SrchPodcasts();
            mSrchThread.execute(new String[] {query});
        }
    }
    
	/**
	 * Plain row copy used only inside genHistory. The feed constructor puts the feed id into both
	 * id and feedid; the episode constructor keeps the episode id in id and its feed id in feedid.
	 */
	class Cache
	{
		// Feed
		Cache(int id, String title) { this.feedid = this.id = id; this.title = title; dur = 0; url = null; }
		int feedid;
		
		// Episode
		Cache(int id, int feedid, int dur, String title, String url, long time, int pos) {this.id = id; this.feedid = feedid; this.title = title; this.dur = dur; this.url = url; this.time = time; this.playpos = pos;}
		
		int id, dur;
		int playpos;
		String title, url;
		long time;
	}

	/**
	 * Rebuilds both PlayerState lists from the database. aDBHistoryF gets one item per
	 * totalepisode row, read newest first, joined to its feed title by a linear search.
	 * aDBHistoryS gets one item per starpos row, with feed and episode titles looked up the same
	 * way. Both lists are then sorted by HistoryItem's own ordering. The cost is episodes times
	 * feeds plus stars times (feeds plus episodes) comparisons.
	 */
	private void genHistory()
	{
		// Fill the lists from DB
		ArrayList<Cache> aFeedCache = new ArrayList<Cache>();
		ArrayList<Cache> aEpisodeCache = new ArrayList<Cache>();
				
		// Removing a list's own elements from itself empties it, so a rebuild does not duplicate
		// entries.
		mPlayState.aDBHistoryF.removeAll(mPlayState.aDBHistoryF);
		mPlayState.aDBHistoryS.removeAll(mPlayState.aDBHistoryS);					
		
		Cursor cF = mDatabase.query("starpodrss", null, null, null, null, null, "id desc");				
		
		cF.moveToFirst();
		while (!cF.isAfterLast())
		{
			// Feed Cache create
			aFeedCache.add(new Cache(Integer.parseInt(cF.getString(0)), cF.getString(1)));
			
			cF.moveToNext();
		}

		cF.close();
		
		Cursor cE = mDatabase.query("totalepisode", null, null, null, null, null, "time desc");				
		
		cE.moveToFirst();
		while (!cE.isAfterLast())
		{
			LOGE("^^^^^^^^^^^^^^^^^^^^^^6" + cE.getString(3));

			// Episode Cache create
			aEpisodeCache.add(new Cache(Integer.parseInt(cE.getString(0)), Integer.parseInt(cE.getString(1)), Integer.parseInt(cE.getString(6)), cE.getString(3), cE.getString(2), cE.getLong(7), cE.getInt(8)));
			
			cE.moveToNext();
		}

		cE.close();
		
		Cache feed = null;
		
		// Now Transfer All
		for (int i = 0; i < aEpisodeCache.size(); i++)
		{
			Cache epi = aEpisodeCache.get(i);
			
			for (int j = 0; j < aFeedCache.size(); j++)
			{
				if (aFeedCache.get(j).id == epi.feedid)
				{
					feed = aFeedCache.get(j);
					break;
				}
			}
			
			LOGE("^^^^^^^^^^^^^^^^^^^^^aDBHistoryF:" + epi.playpos + "/" + epi.dur + " " + epi.title); 
			mPlayState.aDBHistoryF.add(new HistoryItem(feed.id, feed.title, epi.id, epi.title, epi.url, epi.playpos, epi.time, epi.dur));
		}
		
		// For Star Page...
        Cursor cSMain = mDatabase.query("starpos", null, null, null, null, null, "id desc");
        HistoryItem dss;

        cSMain.moveToFirst();
        while (!cSMain.isAfterLast())	// Make all data to InMemory
        {
        	dss = new HistoryItem();
        	dss.feedRowId = Integer.parseInt(cSMain.getString(1));
        	dss.epiRowId = Integer.parseInt(cSMain.getString(2));
        	dss.playpos = Integer.parseInt(cSMain.getString(3));
        	// Star entries carry no play time; only position and ids come from starpos.
        	dss.playtime = 0;
        	
        	for (int i = 0; i < aFeedCache.size(); i++)
			{
				if (aFeedCache.get(i).id == dss.feedRowId)
				{
					dss.feed = aFeedCache.get(i).title;					
					break;
				}
			}

			for (int i = 0; i < aEpisodeCache.size(); i++)
			{
				if (aEpisodeCache.get(i).id == dss.epiRowId)
				{
					dss.episode = aEpisodeCache.get(i).title;					
					break;
				}
			}
			
			mPlayState.aDBHistoryS.add(dss);
        	
        	cSMain.moveToNext();	// To Next item
        }
        
        cSMain.close();
		
		Collections.sort(mPlayState.aDBHistoryF);	// For Main Page
		Collections.sort(mPlayState.aDBHistoryS);	// For Star Page
		
		for (int i = 0; i < mPlayState.aDBHistoryS.size(); i++)
		{
			LOGE("id:" + mPlayState.aDBHistoryS.get(i).epiRowId + " pos:" + mPlayState.aDBHistoryS.get(i).playpos + " time:" + mPlayState.aDBHistoryS.get(i).playtime);
		}
	}
	
	private void LOGE(String msg)
	{
	}
	
	/**
	 * Formats milliseconds as two-digit minutes and seconds, for example 125000 ms becomes 125 s
	 * and then "02:05". Minutes are not folded into hours, so 3725000 ms gives "62:05".
	 */
	private String getMMSS(int ms)
	{
		int secs = ms / 1000;
		
		return String.format("%02d:%02d", secs / 60, secs%60);
	}
	
	/**
	 * checkSignatures returns SIGNATURE_MATCH only when the named unlock package is installed and
	 * signed with the same certificates as this app; a missing package gives a different result.
	 */
	private boolean spExist()
	{
        PackageManager manager = getPackageManager();
        return (manager.checkSignatures(this.getApplicationContext().getPackageName(), "com.cyletra.starpodcastunlock") == PackageManager.SIGNATURE_MATCH);
    }
	
	// used at Play Click 
	private int createOrOpenEpisode(int feedID, EpisodeItem item)
	{
		int idx = -1;
		String url = item.url;
		String title = item.title;
		long date = item.pubdate;
		String desc = item.description;
		
		Cursor c = mDatabase.query("totalepisode", null, url2Where(url), null, null, null, null);

		if (c.moveToFirst())
		{
			LOGE("Exist updateEpisodeTime key:" + url);		
			idx = Integer.parseInt(c.getString(0));
			item.id = idx;
		}
		else
		{
			LOGE("New updateEpisodeTime key:" + url);
			// Create a New One..
			ContentValues values = new ContentValues();					
			values.put("rssid", feedID);					
			values.put("url", url);
			values.put("title", title);
			values.put("pubdate", date);
			values.put("desc", desc);
			values.put("dur", item.duration);
			values.put("playpos", 0);
			values.put("resint", -1);
	    	
			idx = (int)mDatabase.insert("totalepisode", null, values);
			item.id = idx;
		}

		// Update ALL HistoryF
		boolean bCacheEx = false;
		
		for (HistoryItem hi : mPlayState.aDBHistoryF)
		{
			if (hi.url.equalsIgnoreCase(url))
			{
				bCacheEx = true;
			}
		}
		
		if (!bCacheEx)
		{
			Cursor c1 = mDatabase.query("starpodrss", null, ("id=" + feedID), null, null, null, null);			
			c1.moveToFirst();

			mPlayState.aDBHistoryF.add(0, new HistoryItem(feedID, c1.getString(1), idx, title, url, 0, date, item.duration));
			c1.close();
		}
		
		c.close();
		
		return idx;
	}
	
	// Used in RUN
	private int updateEpisodeTime(String url, int dur)
	{
		long time = System.currentTimeMillis();

		ContentValues values = new ContentValues();					
		values.put("dur", dur);
		values.put("time", time);
    	
		// update episode duration
		int idx = mDatabase.update("totalepisode", values, url2Where(url), null);
		
		//	Update ALL HISTORY
		for (int i = 0; i < mPlayState.aDBHistoryF.size(); i++)
		{
			if (mPlayState.aDBHistoryF.get(i).url.equalsIgnoreCase(url))
			{
				mPlayState.aDBHistoryF.get(i).duration = dur;
				mPlayState.aDBHistoryF.get(i).playtime = time;				
				
				return idx;
			}
		}	

		LOGE("updateEpisodeTime url:" + url + " dur:" + dur);		

		return idx;
	}
	
	/**
	 * A negative id does nothing. Otherwise it writes the current time and position to the episode
	 * row, moves the matching history entry to the front with the new values, re-sorts the list
	 * and asks the history fragment to refresh.
	 */
	private void saveFHistory(int epiId, int newPos)
	{
		LOGE("saveFHistory epiId:" + epiId + " pos:" + newPos);
		
		if (epiId >= 0)
		{
			long time = System.currentTimeMillis();
			ContentValues values = new ContentValues();					
			values.put("time", time);	// At least time update is needed
			values.put("playpos", newPos);
	    	
			mDatabase.update("totalepisode", values, ("id=" + epiId), null);
			
			for (int i = 0; i < mPlayState.aDBHistoryF.size(); i++)
			{
				if (mPlayState.aDBHistoryF.get(i).epiRowId == epiId)
				{
					HistoryItem t = mPlayState.aDBHistoryF.remove(i);
					t.playpos = newPos;
					t.playtime = time;
					mPlayState.aDBHistoryF.add(0, t);	// always top 
					
					Collections.sort(mPlayState.aDBHistoryF);
					mFHistory.update(0, null, null, null, null);
					
					break;
				}
			}
		}
	}
	
	/**
	 * Makes sure the episode row and its history entry exist, then saves newPos for it; the caller
	 * gets the row id.
	 */
	private int updateEpisodeDB(int feedID, EpisodeItem item, int newPos)
	{
		LOGE("updateEpisodeDB key:" + item.url + " pos:" + newPos);		

		int episodeId = createOrOpenEpisode(feedID, item);
		saveFHistory(episodeId, newPos);
		
		return episodeId;
	}
	
	/**
	 * Resets PlayerState to placeholder texts, then restores the most recently played episode
	 * (highest time) with its feed, position, buffer ranges, local-file flag and star points. It
	 * then clears bInitSpeedConfigured so the service connection re-applies the saved speed. With
	 * no episode rows or a null url, the reset placeholder state remains.
	 */
	private void initialUpdateDBStatusToStudy()
	{
		mPlayState.initAll(this.getResources().getString(R.string.warn_nofeed),
						   this.getResources().getString(R.string.warn_noepisodes));

		Cursor cEpi;
		
		cEpi = mDatabase.query("totalepisode", null, null, null, null, null, "time desc");
		
		if (cEpi.moveToFirst())
		{
			if (cEpi.getString(2) == null) {cEpi.close(); return;}	// Use url as identifier
			
			int rsskey = cEpi.getInt(1);
			int dur = cEpi.getInt(6);
			
			LOGE("initialUpdateDBStatusToStudy dur:" + dur + " :" + cEpi.getString(3));
			
			LOGE(":" + dur + " :" + cEpi.getInt(0));				
			LOGE(":" + dur + " :" + cEpi.getInt(1));				
				
			EpisodeItem fpi = new EpisodeItem(cEpi.getInt(0), cEpi.getInt(1), cEpi.getString(3), cEpi.getLong(4), cEpi.getString(5), cEpi.getString(2), dur, null);
		    		    
			int pos = cEpi.getInt(8);
			cEpi.close();
			
			Cursor cRss = mDatabase.query("starpodrss", null, ("id=" + rsskey), null, null, null, null);					
			cRss.moveToFirst();
			FeedItem fi = new FeedItem(rsskey, cRss.getString(1), cRss.getString(2), cRss.getString(3));
			cRss.close();
			
			mPlayState.initNewEpisode(fi, fpi);
			mPlayState.setPlayPosition(pos);
			
			// Check Local File & buffer Pos
			int[] per = new int[2];
			// The two-element array is filled by FileManager. Local mode is chosen when per[0] is
			// positive and equals per[1], so {512, 512} selects it while {300, 512} and {0, 0} do
			// not.
			int[][] bufpos = FileManager.getFileBufInfo(mDatabase, fpi.url, per);

			mPlayState.setBufferPosition(bufpos);

			LOGE("initialUpdateDBStatusToStudy dur:" + dur + " sdcard:" + (per[0] > 0 && per[0] == per[1]));
			
			// Decide if can run it as only LOCAL mode
			if ((per[0] > 0 && per[0] == per[1]) ) // Optimum Case... don't need to update buffer
				mPlayState.setLocalFile(true);
			else
				mPlayState.setLocalFile(false);			// Bad case 

			
			// Only stars whose episode id matches the restored episode become star points.
			mPlayState.removeAllStarPoint();
			for (int i = 0; i < mPlayState.aDBHistoryS.size(); i++)
			{
				if (mPlayState.aDBHistoryS.get(i).epiRowId == fpi.id)
				{
					mPlayState.addStarPoint(mPlayState.aDBHistoryS.get(i).playpos);					
				}
			}
			
			bInitSpeedConfigured = false;
		}				
		else
		{
			cEpi.close();
		}
	}
	
	/**
	 * Shows the player page. For a different episode it first saves the old position if something
	 * was loaded and not idle, and resets the player and service. It then loads the feed and
	 * episode rows, records pos in the database and history, sets the new episode and its star
	 * points, and starts playback. For the same episode it seeks when playing, otherwise it starts
	 * again at pos.
	 */
	@Override
	public void play(int feedId, int epiId, int pos)
	{
		vp_main.setCurrentItem(1);
		LOGE("PLAY >>>>>>>>>" + feedId + " epiid:" + epiId + " pos:" + pos);
			
		if (mPlayState.getEpisode().id != epiId)
		{
			// Stop Player & Save Status
			if (mPlayState.getEpisode().url.length() != 0 && mPlayState.getCurState() != PlayerState.STATE_IDLE)
				saveFHistory(mPlayState.getEpisode().id, mPlayState.getCurPlayPos());
			
			resetPlayer();
			
			// Update Player....		
			Cursor cRss = mDatabase.query("starpodrss", null, ("id=" + feedId), null, null, null, null);
			cRss.moveToFirst();
			
			// Update Feed State
			FeedItem fd = new FeedItem(cRss.getInt(0), cRss.getString(1), cRss.getString(2), cRss.getString(3));
			cRss.close();
			
			// Set to newly selected Episode
			Cursor cEpi = mDatabase.query("totalepisode", null, ("id=" + epiId), null, null, null, null);					
			cEpi.moveToFirst();
			int dura = Integer.parseInt(cEpi.getString(6));
			
			EpisodeItem epi = new EpisodeItem(epiId, feedId, cEpi.getString(3), Long.parseLong(cEpi.getString(4)), cEpi.getString(5), cEpi.getString(2), dura, null);
			cEpi.close();
			
			// Update Epi At Cache..
			updateEpisodeDB(feedId, epi, pos);

			mPlayState.initNewEpisode(fd, epi);
			
			// Update Star Bar...
			for (int i = 0; i < mPlayState.aDBHistoryS.size(); i++)
			{
				if (mPlayState.aDBHistoryS.get(i).epiRowId == epi.id)
					mPlayState.addStarPoint(mPlayState.aDBHistoryS.get(i).playpos);					
			}

			// Update from System
			int dur = mFPlayer.startPlay(pos);
			
			// With stored duration 0 and the player reporting 1800000, the row and history entry
			// get 1800000 and a new time. A zero or negative report sets the PlayerState duration
			// to 0 instead.
			if (dur > 0)
			{
				// If the duration of player is exact as same of s/w, just pass
				if (mPlayState.getDuration() != dur)
				{
					updateEpisodeTime(mPlayState.getEpisode().url, dur);
					mPlayState.setDuration(dur);
				}
			}
			else
			{
				mPlayState.setDuration(0);
			}

			// The episode object keeps the raw value startPlay returned, even when it is not
			// positive.
			mPlayState.getEpisode().duration = dur;
			
		}
		else
		{
			if (mPlayState.getCurState() == PlayerState.STATE_PLAYING)
			{
				mFPlayer.seekTo(pos);
			}
			else
			{
				mFPlayer.startPlay(pos);
			}
		}
	}
	
	/**
	 * Plays an episode straight from a search result whose feed was already stored, starting at
	 * position 0. It looks up the feed row by url, registers the episode, switches to the player
	 * page and starts playback. It then tells the feed fragment in fragment1 the feed id with code
	 * 400. A repeat of the current episode restarts it from 0 instead.
	 */
	@Override
	public void play(String feedurl, EpisodeItem tgtEpi)	// 당장 검색하고 나서 에피소드 즉시 실행 - URL이 있으니까 URL을 별도로 두자!
	{
		LOGE("PLAY >>>>>>>>> feedurl:" + feedurl + " epiid:" + tgtEpi.id);

		if (mPlayState.getEpisode().id != tgtEpi.id)
		{
			// Stop Player & Save Status
			if (mPlayState.getEpisode().url.length() != 0 && mPlayState.getCurState() != PlayerState.STATE_IDLE)
				saveFHistory(mPlayState.getEpisode().id, mPlayState.getCurPlayPos());
			
			resetPlayer();

			// Add To Feed DB
			FeedItem feedItem = null;
			// The feed lookup uses a locally opened handle that shadows the field and is closed
			// right after; updateEpisodeDB below goes through the field handle.
			SQLiteDatabase mDatabase = openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);						
			Cursor cRss = mDatabase.query("starpodrss", null, url2Where(feedurl), null, null, null, null);
			
			if (cRss.moveToFirst())
			{
				feedItem = new FeedItem(cRss.getInt(0), cRss.getString(1), cRss.getString(2), cRss.getString(3));
			}
			
			cRss.close();
			mDatabase.close();
			updateEpisodeDB(feedItem.id, tgtEpi, 0);	// Add to TotalEpisodeDB

			vp_main.setCurrentItem(1);
			
			LOGE("PLAY feed url>>" + feedurl);
			LOGE("PLAY Feed>>" + feedItem.title);
			LOGE("PLAY >>" + tgtEpi.url);

			mPlayState.setFeed(feedItem);
			mPlayState.setEpisode(tgtEpi);
			
			int dur = mFPlayer.startPlay(0);
			
			mPlayState.getEpisode().duration = dur;
			FragFeed prev = (FragFeed)getFragmentManager().findFragmentById(R.id.fragment1);
			prev.update(400, String.valueOf(feedItem.id), "", "", "");
		}
		else
		{
			if (mPlayState.getCurState() == PlayerState.STATE_PLAYING)
			{
				mFPlayer.seekTo(0);
			}
			else
			{
				mFPlayer.startPlay(0);
			}
		}
	}
	
	/**
	 * Resets PlayerState to the placeholder feed and episode texts and sends command 0 to the
	 * service; it needs the service to be bound.
	 */
	private void resetPlayer()
	{
		LOGE("resetPlayer");
		mPlayState.initAll(this.getResources().getString(R.string.warn_nofeed),
				   		   this.getResources().getString(R.string.warn_noepisodes));
		
        try
        {
			iSPSvc.SetCommand(0, 0, null);
		}
        catch (RemoteException e)
        {
			e.printStackTrace();
		}
	}
	
	/**
	 * sqlEscapeString wraps the value in single quotes and doubles embedded ones, so a'b gives
	 * url='a''b'. A null url becomes the text "null" through String.valueOf.
	 */
	private String url2Where(String url)
	{
		// Quote the url as an SQL string literal
		return "url=" + DatabaseUtils.sqlEscapeString(String.valueOf(url));
	}
	
	/**
	 * Routes refresh codes from fragments. 400 closes the drawer, shows page 0, forwards the feed
	 * to the episode list and sets the title. 500 redraws the player. 100 refreshes stars. 200
	 * refreshes history when that fragment exists. 250 resets PlayerState and redraws the player.
	 * Other codes are ignored.
	 */
	@Override
	public void update(int type, String title, String author, String url, String extra)
	{
		if (type == 400)
		{
			mDrawerLayout.closeDrawer(mDrawerLeft);
			vp_main.setCurrentItem(0);

			mFEpi.update(0, title, author, url, extra);
			mActionBar.setTitle(title);
		}
		else if (type == 500)
		{
			mFPlayer.updateSkin();
		}		
		else if (type == 100)
		{
			mFStar.update(0, null, null, null, null);
		}
		else if (type == 200)
		{
			if (mFHistory != null)
				mFHistory.update(0, null, null, null, null);
		}
		else if (type == 250)
		{
			mPlayState.initAll(this.getResources().getString(R.string.warn_nofeed), this.getResources().getString(R.string.warn_noepisodes));
			mFPlayer.updateSkin();
		}
	}
	
	/**
	 * Replaces the fragment in fragment1 with a FragFeed shown as a dialog, with argument "Dialog"
	 * set to true. The removal is on the back stack, so back brings the old fragment back; show()
	 * commits the transaction.
	 */
	void showDialog()
	{
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    Fragment prev = getFragmentManager().findFragmentById(R.id.fragment1);
	    
	    if (prev != null)
	        ft.remove(prev);
	    
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    DialogFragment newFragment =  new FragFeed();	// Target Fragment... 

	    // Additional Parameter Transfer
	    Bundle b = new Bundle();
	    b.putBoolean("Dialog", true);
	    newFragment.setArguments(b);
	    newFragment.show(ft, "dialog");
	}
	
	/**
	 * The result is truncated to an int, for example 8 dp at density 1.5 gives 12 px.
	 */
	int dpToPx(int dp)
	{
	    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	static class FViewHolder
	{
		ImageView icon;
		TextView title;
	}

	/**
	 * Orders directories before files and compares names of the same kind case-insensitively with
	 * NaturalCompare. A directory "b" therefore sorts before a file "a".
	 */
	class RowInfo implements Comparable<RowInfo>
	{
		String fname, path;
		int duration;	// Duration for Episode
		boolean bDir;
		
		public RowInfo(String name, String path, int dur, boolean bDir)
		{
			this.fname = name;
			this.path = path;
			this.bDir = bDir;
			this.duration = dur;
		}
		
		public boolean isDir() {	return bDir; }
		public String getName()	{	return fname; }
		public String getPath()	{	return path; }
		public int getDur()	{	return duration; }
		
		public void setPath(String path) {	this.path = path;	}
	    public int compareTo(RowInfo another)
	    {
	    	return bDir == another.bDir ?	NaturalCompare.compare(fname.toUpperCase(), another.getName().toUpperCase()) :
	    							(bDir && !another.bDir) ? -1 : 1;
	    }
	}
	
	/**
	 * getCount reports four pages, so the pager asks for positions 0 to 3: episode list, player,
	 * history and stars. getItem reuses the cached fragment fields so the activity can call those
	 * same instances later.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position)
		{
			// getItem is called to instantiate the fragment for the given page
			Fragment mf;
			
			if (position == 0)
			{
				if (mFEpi == null)
				{
					// Create Fragment
					mFEpi = new FragEpisode();
				}
				
				// In stand-alone mode the episode list receives the current feed with code 10000
				// each time the page is created.
				if (mPodItem.isStandAlone())
				{
					FeedItem fi = mPlayState.getFeed();		
					mFEpi.update(10000, fi.title, fi.auth, fi.url, "");
				}
				
				mf = mFEpi;
			}
			else if (position == 1)
			{
				if (mFPlayer == null)
				{
					mFPlayer = new FragPlayer();
				}
				
				// This covers a service that connected before the player fragment existed;
				// onServiceConnected covers the reverse order.
				if (iSPSvc != null)
					mFPlayer.setPlayer(iSPSvc);
				
				mf = mFPlayer;
			}
			else if (position == 2)
			{
				if (mFHistory == null)
					mFHistory = new FragHistory();	

				mf = mFHistory;
			}
			else if (position == 3)
			{
				if (mFStar == null)
					mFStar = new FragStar();	

				mf = mFStar;
			}
			else if (position == 4)
			{
				mf = new FragDir();
			}
			else
			{
				mf = new FragHistory();
			}
					
			return mf;
		}
		
		@Override
		public int getCount()
		{
			return 4;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Produces, for example, " 2 2" for position 2; the visible tabs use the icons set in
			// onCreate.
			return " " + position + " " + position;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			return super.instantiateItem(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return super.isViewFromObject(view, object);
		}
	}
	
	SlidingTabLayout mSlidingTabLayout;
	
	/**
	 * Runs a feed search off the main thread with a progress dialog. Results from source 0 come
	 * first, and source-1 results are appended only when no collected feed has the same url
	 * (case-insensitive). An empty result shows a not-found alert; otherwise the list goes to
	 * PlayerState.mSrchFeedList and showDialog opens the FragFeed dialog that reads it.
	 */
	private class SrchPodcasts extends AsyncTask<String, Void, Void>
    {
		ArrayList<FeedItem> aSrchFeedList = new ArrayList<FeedItem>();
    	private ProgressDialog progress = null;
    	@Override
    	protected Void doInBackground(String ... url)
    	{
    		// Both searchFeed calls run on the background thread; only pre- and post-execute touch
    		// the UI.
    		aSrchFeedList.addAll(mPodItem.searchFeed(0, url[0]));

    		ArrayList<FeedItem> digipod = mPodItem.searchFeed(1, url[0]);
    		FeedItem match;
    		
    		boolean bAdd;
    		
    		for (FeedItem fi : digipod)
    		{
    			bAdd = true;
    			
    			// Each source-1 feed is compared against everything collected so far, including
    			// earlier source-1 additions, so a url repeated within source 1 is also kept once.
    			Iterator<FeedItem> it2 = aSrchFeedList.iterator();
    			
    			while(it2.hasNext())	// 중복 검출이
    			{
    				match = it2.next();
    				if (match.url.equalsIgnoreCase(fi.url))
    				{
        				// Found
        				bAdd = false;
        				break;    					
    				}
    			}

    			if (bAdd)	// 중복되지 않아.. 성공
    			{
    				aSrchFeedList.add(fi);
    			}
    		}

    		LOGE("---------------------------");

    		Iterator<FeedItem> it2 = aSrchFeedList.iterator();
    		while(it2.hasNext())
    		{
    			match = it2.next();
				LOGE("MATCH:" + match.url);
    		}

    		return null;
    	}

    	@Override
    	protected void onCancelled()
    	{
    		super.onCancelled();
    	}

    	@Override
    	protected void onPreExecute()
    	{
    		// Clears results left from an earlier run before the progress dialog appears.
    		aSrchFeedList.removeAll(aSrchFeedList);
    		
    		progress = new ProgressDialog(StarPodcast.this);
    		progress.setCanceledOnTouchOutside(false);
    		progress.setMessage("Loading...");
    		progress.show();
    		
    		super.onPreExecute();
    	}

    	protected void onPostExecute(Void result)
    	{
    		progress.dismiss();
    		
    		// This branch is reached when neither source returned a feed.
    		if (aSrchFeedList.size() <= 0)
    		{
	        	new AlertDialog.Builder(StarPodcast.this)
			    .setTitle(android.R.string.dialog_alert_title)
			    .setMessage(R.string.warn_network404)
			    .setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
			    .show();	    			
    		}
    		else
    		{
        		// Copy List
    			mPlayState.mSrchFeedList = aSrchFeedList;
    			
        		if (isCancelled())
        		{
        			LOGE("--------------isCancelled TRUE-------------");
        		}
        	    else
        	    {
        	    	showDialog();
        	    }
    			
    			super.onPostExecute(result);
    			
    			mSrchThread = null;    			
    		}
    	}

    	@Override
    	protected void onProgressUpdate(Void... values) {
    		super.onProgressUpdate(values);
    	}
    }
    
	static class ViewHolderHistoryF
	{
		TextView tt;
		TextView tt1;
		ImageView img;		
		ProgressBar progb;
	}

	// History
	static class ViewHolderHistoryS
	{
		TextView feed;
		TextView epi;
		TextView playpos;
		ImageView img;		
	}
}

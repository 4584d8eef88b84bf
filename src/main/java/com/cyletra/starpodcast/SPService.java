/*
 * Runs podcast audio playback as a started and bound service around a StarMP player and a StarEQ
 * effects object, and writes play state, position and A-B points into the PlayerState singleton.
 * Commands arrive either as "cmd" extras through onStart, from the media button receiver and the
 * notification buttons, or as command codes through the IStarPodSvc binder's SetCommand and
 * GetValue. onCreate does the wiring: a call-state listener that claims or releases media buttons,
 * the player's completion and decoder-status listeners, and a handler loop that every MAIN_TIMER
 * ms copies the play position into PlayerState and enforces A-B repeat. A stop timer, a sleep
 * timer or the notification's close button ends the service through stopSelf, and onDestroy then
 * releases the player and unhooks the listeners.
 */
package com.cyletra.starpodcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyletra.global.PlayerState;
import com.cyletra.podcast.global.R;
import com.cyletra.starmp.FileManager;
import com.cyletra.starmp.StarEQ;
import com.cyletra.starmp.StarMP;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SPService extends Service {
	
	final static String LOG_TAG = "SPsvc";

	private NotificationManager mNoti;
	private StarMP mediaPlayer;
	private StarEQ mediaEQ;
	/**
	 * Action string for the StarMemo service. checkSM fills it on first need; it stays null when
	 * no matching package is installed.
	 */
	String SM_ACTION = null;
	/**
	 * Starts false. While it is true, onStart ignores every command and onDestroy skips all
	 * cleanup.
	 */
	boolean bFinishImmediatly = false;
	
	//---- Vol Ctl	
	AudioManager audioMngr;
	/**
	 * onCreate replaces this with the music stream's maximum. It scales between the 0..10 volume
	 * of commands 1080 and 160 and the stream's own range.
	 */
	int maxVol = 10;
	
	Calendar cal = new GregorianCalendar();
	
	//---- Command Buffer
	int nCmdBufPlayPos = -1;

	//---- Notification
	private boolean bStartForeground = false;
	
	private 	PlayerState mPlayState = PlayerState.getInstance();
	
	private MediaScannerConnection msc = null;
	
	SharedPreferences prefs;
	
	Handler mainHandler;
	/**
	 * Set by SetCommand 200000. Together with tgtEpisode (set by 200001), it is passed to
	 * procPlayBtnURL when play is pressed.
	 */
	String tgtFeed = "";
	String tgtEpisode = "";
	/**
	 * Period of the main handler loop, in milliseconds.
	 */
	int MAIN_TIMER = 400;
	
	static final int timeDiffCal = 150;
	int mainVol;
	boolean bCompletedWhileRepeat = false;
	
	//---- Stop timer
	StopCount stopCounter = new StopCount(15000,5000);
	
	//---- Sleep timer
	SleepCount sleepCounter = null;
	/**
	 * Milliseconds left on the sleep timer. It is updated on each tick, reported by GetValue 250,
	 * and is 0 when no timer runs.
	 */
	long sleepRemainingTime;

	//---- Head Set Button support
	ComponentName spSvcName;
	// Kept so onDestroy can stop listening for calls.
	PhoneStateListener callListener;

	int test_val = 0;

	/**
	 * Invokes the method on this service with the given args. Reflection failures are logged, not
	 * rethrown.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.w("ApiDemos", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w("ApiDemos", "Unable to invoke method", e);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
        if (intent != null) {
        	
        	if ( bFinishImmediatly ) return;
        	
		    // Yields -1 when the extra is absent, which falls through to the default case.
		    int swi = intent.getIntExtra("cmd", -1);
		    
		    Log.i(LOG_TAG, "onStart Action ID:" + swi);
		    
		    switch(swi)
        	{
        		// The position is saved to history before stopping, so the episode can resume
        		// there. The broadcast collapses the notification shade.
        		case 102: // close button of the notification
					mPlayState.setUIEnd();
					
            		if ( mPlayState.getCurState() != PlayerState.STATE_IDLE)
                		markHistory(mPlayState.getEpisode().id, mPlayState.getCurPlayPos());				

            		Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            		sendBroadcast(it); 
            		
        			stopSelf();
        			break;
        			
        		case 103: // memo button of the notification
            		procSMBtn();
        			break;
        			
        		case HeadSetButtonController.CMD_RMT_PRESSED: // toggle play
        			// State 2 is set whenever playback is paused, so this resumes and, as the play
        			// button does, cancels the stop timer a pause may have started. State 1 pauses.
        			// From state 0 it calls togglePlayBtn, which only returns 1.
        			if ( mPlayState.getCurState() == PlayerState.STATE_PAUSED ) {
        				mediaPlayer.start();
        				mPlayState.setCurState(PlayerState.STATE_PLAYING, PlayerState.REASON_USER);
        				stopCounter.cancel();
        			} else if ( mPlayState.getCurState() == PlayerState.STATE_PLAYING ) {
        				mediaPlayer.pause();
        				mPlayState.setCurState(PlayerState.STATE_PAUSED, PlayerState.REASON_USER);
        			} else if ( mPlayState.getCurState() == PlayerState.STATE_IDLE ) {
        				togglePlayBtn();
        			}
        			break;
        			
        		case HeadSetButtonController.CMD_RMT_RELEASED:
            		Log.i(LOG_TAG, "SVC ACTION_MEDIA_BUTTON ACTION_UP Key:");	
        			break;
        			
        		default:
        			break;
        	}//switch
		}// if
	}
	
	@Override
	public void onCreate() {
			
		audioMngr = (AudioManager)getSystemService(AUDIO_SERVICE);
        maxVol = audioMngr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Names the media button receiver for AudioManager. The same name is unregistered in
        // onDestroy.
        spSvcName = new ComponentName(getPackageName(), HeadSetButtonController.class.getName());
        
        
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    telManager.listen(callListener = new PhoneStateListener() {
	        public void onCallStateChanged(int state, String incomingNumber) {
	        	
	        	Log.i(LOG_TAG, "onCallStateChanged" + state);
		    	
	        	// Media buttons are reclaimed only when no call is ringing or active; during a call
	        	// they are released and playback pauses.
	        	if ( state == TelephonyManager.CALL_STATE_IDLE) 
	        	{
	        		audioMngr.registerMediaButtonEventReceiver(spSvcName);
	        	}
	        	else
	        	{
	        		audioMngr.unregisterMediaButtonEventReceiver(spSvcName);
					// Only audio that is actually playing is paused. The stop timer then ends the
					// service 15 s later unless playback resumes first or a UI is alive.
					if (mediaPlayer.isPlaying())
					{
						mediaPlayer.pause();
						mPlayState.setCurState(PlayerState.STATE_PAUSED, PlayerState.REASON_USER);
						stopCounter.start();
					}
	        	}
	        }
	    }, PhoneStateListener.LISTEN_CALL_STATE);
	    
        // Both objects must exist before the handler loop starts, because each handler message
        // reads mediaPlayer.
        mediaPlayer = StarMP.getInstance(this);
        mediaEQ = StarEQ.getInstance();
        
        mediaPlayer.setOnCompletionListener(new StarMP.OnCompletionListener() {
        	
			@Override
			public void onCompletion(StarMP mediaPlayer) {
				// On completion the player is stopped and the 15 s stop timer starts. The
				// notification is then rebuilt for the finished state.
				mPlayState.setCurState(PlayerState.STATE_COMPLETED, PlayerState.REASON_COMPLETED);
				mediaPlayer.stop();
				stopCounter.start();
				
				notiUpdate();
			}
		});
        mediaPlayer.setDecStatusListener(new StarMP.OnDecStatusListener() {

			@Override
			public void onInfo(StarMP smp, int what, int extra) {
		
				// A missing file, a failed connection or a buffering stall pauses playback. Each
				// records its own reason, so a later READY can tell a buffering pause from a user
				// pause.
				if ( what == StarMP.STATUS_TYPE_FILE_NOT_FOUND)
				{
					smp.pause();
					mPlayState.setCurState(PlayerState.STATE_PAUSED, PlayerState.REASON_FILENOTFOUND);
				}
				else if ( what == StarMP.STATUS_TYPE_CONNECTION_FAIL)
				{
					smp.pause();
					mPlayState.setCurState(PlayerState.STATE_PAUSED, PlayerState.REASON_NOCONN);
				}
				else if ( what == StarMP.STATUS_TYPE_BUFFERING) // pause and keep the buffered position
				{
					smp.pause();
					mPlayState.setCurState(PlayerState.STATE_PAUSED, PlayerState.REASON_BUFFERING);
					mPlayState.setBufferPosition(mediaPlayer.getBufPosition());
				}
				else if ( what == StarMP.STATUS_TYPE_COMPLETED) // file is now stored locally
				{
					mPlayState.setLocalFile(true);
					// Connecting leads to onMediaScannerConnected, which scans the file at the
					// player's local path; the connection is dropped once that scan completes.
					msc.connect();
					
					// The state is set again unchanged, so only the reason differs.
					mPlayState.setCurState(mPlayState.getCurState(), PlayerState.REASON_COMPLETED_DOWN); // Force change caller
				}
				// Buffering
				else if ( what == StarMP.STATUS_TYPE_READY || what == FileManager.STATUS_TYPE_IDENTIFIED) {
					// Only a pause caused by buffering is resumed here; a user pause stays paused.
					// A positive extra is a position to seek to before starting again.
					mPlayState.setBufferPosition(smp.getBufPosition());
					if (!smp.isPlaying() && mPlayState.getReason() == PlayerState.REASON_BUFFERING)
					{	
						if ( extra > 0 )
              			{
							smp.seekTo(extra);
              			}
              			smp.start();
              			mPlayState.setCurState(PlayerState.STATE_PLAYING, PlayerState.REASON_NONE);
					}
        		}
			}
        });
		
        
    	// Each message schedules the next one before doing anything else, so the loop keeps
    	// running even while idle. Only removeMessages in onDestroy stops it.
    	mainHandler = new Handler()	{
    		@Override
    		public void handleMessage(Message msg) {
    			
    			int nCurPos = mediaPlayer.getCurrentPosition();
    			
    			mainHandler.sendEmptyMessageDelayed(0,MAIN_TIMER);
    			
    			if (mPlayState.getCurState() != PlayerState.STATE_IDLE) {

    				
    				// While a position from SetCommand 203 is above 0, that position is written to
    				// PlayerState instead of the player's own position.
    				if ( nCmdBufPlayPos > 0 )
    				{
    					mPlayState.setPlayPosition(nCmdBufPlayPos);
    				}
    				else
    				{
    					mPlayState.setPlayPosition(nCurPos);
    				}
    				
					// A-B repeat: once B is set and playback has passed it, playback jumps back to
					// A. With A 58000 and B 70000, a tick reading 70100 seeks to 58000. Because a
					// tick comes every 400 ms, playback can run up to about that far past B first.
					if ( mPlayState.abB >0 && mPlayState.abB< nCurPos){
						mediaPlayer.seekTo(mPlayState.abA);
					}

    				
    			}

    			
    		}
    	};
    	// Starts the loop; each later message schedules its successor.
    	mainHandler.sendEmptyMessageDelayed(0,MAIN_TIMER);
		
		mNoti = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
        // One connection object is reused: each downloaded file triggers connect, a scan, and a
        // disconnect.
        msc = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
				public void onMediaScannerConnected() {
					msc.scanFile(mediaPlayer.getLocalPath(), null);
				}

				public void onScanCompleted(String path, Uri uri) {
					msc.disconnect();
				}
		});
		
	    super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "SVC Destroyed");

		if ( bFinishImmediatly ) return;

		// 3088 is the same id notiUpdate posts under.
		mNoti.cancel(3088);
		stopForeground(true);
		bStartForeground = false;
		
		mainHandler.removeMessages(0);
		
		// Clears the shared state so a later start of the service begins idle with no repeat
		// points.
		mPlayState.initAll("","");
		mPlayState.RESET_REPEAT_ALL();
		
        // The player cannot be used after release, so this must stay last among the player calls.
        mediaPlayer.stop();
        mediaPlayer.release();

		// Nothing of a destroyed service may run later: the timers, the call listener and the
		// media button receiver end with it.
		stopCounter.cancel();
		if ( sleepCounter != null )
			sleepCounter.cancel();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
		audioMngr.unregisterMediaButtonEventReceiver(spSvcName);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, "SVC onBind");
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Binder the UI calls through. SetCommand returns 1 unless the chosen command produces its own
	 * result; GetValue returns 0 for unknown codes.
	 */
	private IStarPodSvc.Stub mBinder = new IStarPodSvc.Stub() {

	    
		@Override
		public int SetCommand(int command, int intParam, String strParam) {
			
			 int result= 1;
			
			 Log.i(LOG_TAG, "SVC SetCommand " + command + " info:" + strParam);
			 
			 switch(command) {
            	
			 	// Resets the player and the repeat points, and marks the state idle.
			 	case 0: // clear playlist
            		mPlayState.RESET_REPEAT_ALL();
               		mediaPlayer.reset();
            		mPlayState.setCurState(PlayerState.STATE_IDLE, PlayerState.REASON_USER);
            		break;            		
            		
			 	case 200000: // feed source
            		tgtFeed = strParam;
            		break;
            		
			 	case 200001: // episode source
            		tgtEpisode = strParam;
            		break;
            				
			 	case 100: // toggle play / pause
			 		result = procPlayBtnURL(tgtFeed, tgtEpisode, strParam, intParam);
            		break;
            		
			 	// These codes are accepted but do nothing here; the result stays 1.
			 	case 102:
			 		break;
			 	
			 	case 103:
			 		break;
            		
			 	case 201:
			 	case 204:
			 	case 1003:
			 	case 1070:
			 	case 1071:
			 		break;
            		
			 	// The service outlives the UI only while playing. In any other state it stops at
			 	// once.
			 	case 100001: // UI closed
			 		
					if ( mPlayState.getCurState() != PlayerState.STATE_PLAYING )
					{
						stopSelf();
					}

					break;
            		
			 	case 109: // seek bar moved
			 		mediaPlayer.seekTo(intParam);
            		break;
            		
			 	case 1080: // set volume (0..10)

			 		// Maps 0..10 onto the stream's range, rounding up. With maxVol 15 and intParam
			 		// 3, (45+9)/10 gives 5.
			 		audioMngr.setStreamVolume(AudioManager.STREAM_MUSIC,(intParam*maxVol+9)/10,0);
            		break;
            		
			 	case 112: // rewind
			 		
            		// A value of 0 steps back 10 s, 1 steps back 30 s, and any other value steps
            		// back 60 s, each from the current position.
            		if ( intParam==0)
                		mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()-10000);
            		else if ( intParam==1)
                		mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()-30000);
            		else 
                		mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()-60000);
            		break;
            		
			 	case 10054: // pitch
			 		Log.i(LOG_TAG, "Pitch Index:" + intParam);
			 		result = mediaEQ.setPitch(intParam);
			 		break;
			 		
			 	case 1090: // call StarMemo
		 			procSMBtn();
					break;
            		             	            	            	
			 	case 113: // forward
            	
            		if ( intParam==0)
                		mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()+10000);
            		else if ( intParam==1)
                		mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()+30000);
            		else
            			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()+60000);
            		break;
            		
			 	case 104: // A-B capture
            		result = procABBtn(intParam);
            		break;
            		
			 	case 203: // last play position
            		
			 		// Stored rather than applied. The handler loop reports this value as the play
			 		// position while it is above 0.
			 		nCmdBufPlayPos = intParam;
            		break;
            		
			 	case 10052: { // speed
			 		Log.i(LOG_TAG, "CMD_SET_SPEED:" + intParam);
			 		result = mediaEQ.setSpeed(intParam);
            		break;
                    }
            	
			 	// Cancels any running timer and clears the remaining time. It then starts a new
			 	// timer of intParam ms that ticks every 10 s; a value of 0 or less only cancels.
			 	case 150000: // sleep timer
					if ( sleepCounter != null )
					{
						sleepCounter.cancel();
					}

					sleepRemainingTime = 0;
					
					if ( intParam > 0 )
					{
						sleepCounter = new SleepCount(intParam, 10000);
			        	sleepCounter.start();
	            	}
            		break;
            		
				default:
					// Unknown commands are only logged, and the result stays 1.
					Log.i("SPSvc", "Unexpected:Unexpected: Unexpected:" + intParam);
					break;
            } //switch
			
			return result;
		}

		
        @Override
        public int GetValue(int command) {
        	int result = 0;
        	
       switch(command) {	
        	case 100: // is playing
        		if ( mediaPlayer.isPlaying() )
        			result = 1;
        		else
        			result = 0;
        		
        		
        		break;
        	

        	case 101: // current position
        		result = mediaPlayer.getCurrentPosition();
        		break;
        	
        	case 150: // speed
        		result = mediaEQ.getSpeed();
        		break;

        	case 160: // volume (0..10)
				// Inverse of command 1080's mapping, rounding down. With maxVol 15, stream volume
				// 5 gives 50/15 = 3.
				result = audioMngr.getStreamVolume(AudioManager.STREAM_MUSIC)*10/maxVol;
        		break;
        		
        	case 250: // sleep remaining time
        		result = (int)sleepRemainingTime;
        		break;
        		
        	case 103: // duration
        		result = mediaPlayer.getDuration();
        		break;
         		
    		 // Returns 0 when no point is set, 1 when only A is set, and 2 once B is set.
    		 case 109: // A-B state
    		 case 112:
         		if (mPlayState.abB > 0) {
         			result = 2;
         		} else if (mPlayState.abA > 0 ) {
         			result = 1;
         		}
         		else {
         			result = 0;
         		}
         		break;

			 // Returns -1 while A is unset.
			 case 107: // A position
			 	if (mPlayState.abA > 0) {
			 		result = mPlayState.abA;
         		} else {
         			result = -1;
         		}            			

         		break;
     		
			 // Returns -1 while B is unset.
			 case 108: // B position
			 	if (mPlayState.abB > 0) {
         			result = mPlayState.abB;
         		} else {
         			result = -1;
         		}            			

         		break;          	   

        	default:	
        		result = 0;
       }
 
	return result;
	}
 };

	/**
	 * Sleep timer. The remaining time is set at construction, so GetValue 250 reports the full
	 * length before the first tick. When the timer finishes it marks the timer end in PlayerState
	 * and stops the service.
	 */
	public class SleepCount extends CountDownTimer
	{
		public SleepCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			sleepRemainingTime = millisInFuture;
		}

		@Override
		public void onFinish() {
			sleepRemainingTime = 0;
			mPlayState.setTimerEnd();
            stopSelf();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sleepRemainingTime = millisUntilFinished;
		}
	}
	
	/**
	 * Idle timer started after completion, a call or a headset-less pause. Only its end matters,
	 * so onTick is empty.
	 */
	public class StopCount extends CountDownTimer
	{

		public StopCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			// stop the service only when no UI is alive
			if ( !mPlayState.getUIAlive() ) {
				// The position is saved first, so the episode resumes where it stopped.
				if ( mPlayState.getCurState() != PlayerState.STATE_IDLE) {
                    markHistory(mPlayState.getEpisode().id, mPlayState.getCurPlayPos());
                }
				mPlayState.setUIEnd();
				stopSelf();
			}
		}
    	
    }

	/**
	 * Builds the custom notification: feed title and song name when an episode is loaded, the app
	 * name otherwise. Tapping it opens StarPodcast. While bStartForeground is false, it posts
	 * through startForeground, which also makes the service foreground; otherwise notify replaces
	 * the notification in place.
	 */
	private void notiUpdate()
	{
		String contentText = "";
		if (  mPlayState.getEpisode() != null )			
			contentText = mPlayState.getSongName();
		
		Intent notificationIntent = new Intent(this, StarPodcast.class);
		  notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP );
		  
		Notification n = new Notification(R.drawable.ic_global, contentText, System.currentTimeMillis());
		n.contentView = new RemoteViews(getPackageName(), R.layout.notiview);
	  	n.icon = R.drawable.notiwand;
	  	
	  	n.contentView.setImageViewResource(R.id.imageView1, R.drawable.ic_global);
	  	if (  mPlayState.getEpisode() != null )			
	  	{
		  	n.contentView.setTextViewText(R.id.textView1, mPlayState.getFeed().title);
		  	n.contentView.setTextViewText(R.id.textView2, mPlayState.getSongName());
	  	  	n.tickerText = mPlayState.getSongName();	  		
	  	}
	  	else
	  	{
		  	n.contentView.setTextViewText(R.id.textView1, "StarPodcast");
		  	n.contentView.setTextViewText(R.id.textView2, "");
	  	  	n.tickerText = "StarPodcast";	  		
	  	}
	  	
	  	n.contentIntent = PendingIntent
	  	      .getActivity(this, 0, notificationIntent, 0);
	  	
		// The close button sends cmd 102 and the memo button cmd 103 back to onStart. Their
		// request codes 0 and 1 differ because PendingIntent matching ignores extras; with equal
		// codes, FLAG_UPDATE_CURRENT would merge the two buttons into one.
		Intent notificationIntentX = new Intent(this, SPService.class);
		notificationIntentX.setAction(getResources().getString(R.string.svc_name));
		notificationIntentX.putExtra("cmd", 102);
		notificationIntentX.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  	n.contentView.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getService(this, 0, notificationIntentX , PendingIntent.FLAG_UPDATE_CURRENT));

		Intent notificationIntentX2 = new Intent(this, SPService.class);
		notificationIntentX2.setAction(getResources().getString(R.string.svc_name));
		notificationIntentX2.putExtra("cmd", 103);
		notificationIntentX2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  	n.contentView.setOnClickPendingIntent(R.id.imageButton2, PendingIntent.getService(this, 1, notificationIntentX2 , PendingIntent.FLAG_UPDATE_CURRENT));

		if ( bStartForeground )
		{
			mNoti.notify(3088, n);
		}else {
			startForeground(3088, n);
		}
		
	}

	/**
	 * If playing, it pauses and returns -1; if paused, it resumes and returns -1. Otherwise it
	 * loads the given source and returns setDataSource's result, starting playback at pos only
	 * when that result is above 0. After a completed episode, playback restarts from 0 instead of
	 * pos.
	 */
	private int procPlayBtnURL(String feedname, String epiname, String epiurl, int pos){
		
		int returnVal = 0;
		
		if ( mediaPlayer.isPlaying())
        {
      	    mediaPlayer.pause();
      	    mPlayState.setCurState(PlayerState.STATE_PAUSED, PlayerState.REASON_USER);
        	returnVal =  -1;
        }
		else if ( mediaPlayer.isPaused())
        {
			mediaPlayer.start();
      	    mPlayState.setCurState(PlayerState.STATE_PLAYING, PlayerState.REASON_NONE);
           	stopCounter.cancel();
        	returnVal =  -1;
        }
        else
        {
        	int res;
			
			if ( (mPlayState.getCurState() == PlayerState.STATE_COMPLETED))
			{
				pos = 0;
			}
			else
			{
				mediaPlayer.pause();
			}
			mediaPlayer.reset();
			
			res = mediaPlayer.setDataSource(feedname, epiname, epiurl, pos);
			
			notiUpdate();
			
			if (res > 0)
			{
         	   	mPlayState.setLocalFile(mediaPlayer.isLocalFile());
         	    mPlayState.setBufferPosition(mediaPlayer.getBufPosition());
         	   	
         	   	mediaPlayer.start();
         	   	// The seek follows start, so the position is applied to the running stream.
         	   	mediaPlayer.seekTo(pos);
         	    mPlayState.setCurState(PlayerState.STATE_PLAYING, PlayerState.REASON_NONE);
           	   	stopCounter.cancel();
         	    
			}  
        	
			returnVal = res;
        	
        }
				
		return returnVal;
	}
	
	private int togglePlayBtn(){
		
        return 1;
	}	
	
	/**
	 * A three-press cycle: set A, then set B and jump to A, then clear both. Each point is taken
	 * gap ms before the current position, but not before 0; at 60000 with gap 2000, the point is
	 * 58000.
	 */
	private int procABBtn(int gap) {
		
		int returnVal = 0;
		
		Log.i(LOG_TAG, "procABBtn gap:" + gap);
		

		// A point is never set before the start, so it can't read as -1 (unset).
		if ( mPlayState.abA == -1 ) {
			mPlayState.abA = Math.max(0, mediaPlayer.getCurrentPosition() - gap);
		} else if ( mPlayState.abB == -1 ) {
			mPlayState.abB = Math.max(0, mediaPlayer.getCurrentPosition() - gap);
			mediaPlayer.seekTo(mPlayState.abA);
		} else {
			// Third press: both points return to -1, which ends A-B repeat in the handler loop.
			mPlayState.abA = mPlayState.abB = -1;
		}

		return  returnVal;
	}
	
	/**
	 * StarMemo is looked up only while SM_ACTION is still null. When found, it is started with a
	 * new memo text; when not, a toast says so. Either way the notification shade is then closed.
	 */
	private void procSMBtn(){

		if (SM_ACTION == null)
		{
			checkSM();
		}

		if ( SM_ACTION  == null )
		{
    		Toast.makeText(this, "StarMemo is not found.", Toast.LENGTH_SHORT).show();
		}
		else {	
			Intent newIntent = new Intent();
			newIntent.setAction(SM_ACTION);
	        newIntent.putExtra("memo","New\nMemo");
			startService(newIntent);
		}
		
	
		Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(it); 	
	}
	
    private void markHistory(int dbNo, int newPos)
    {
    	
	      // Opens and closes the database on each call. The update sets time and playpos on the
	      // totalepisode row whose id is dbNo; if no such row exists, nothing changes.
	      SQLiteDatabase mDatabase = openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			long time = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put("time", time);
			values.put("playpos", newPos);
			mDatabase.update("totalepisode", values, "id="+dbNo, null);
			mDatabase.close();
    }
    
    /**
     * Scans installed package names, upper-cased, for "STARMEMO" and sets SM_ACTION on a match. It
     * returns false in every case, so callers check SM_ACTION instead.
     */
    private boolean checkSM()
    {
        PackageManager pm = getPackageManager();
 		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
 		for (ApplicationInfo packageInfo : packages) 
 		{
 			if (packageInfo.packageName.toUpperCase().contains("STARMEMO"))
 			{
           		SM_ACTION = "com.cyletra.starmemo.playersvc";
 			}
 		}
    	
    	return false;	
    }

}

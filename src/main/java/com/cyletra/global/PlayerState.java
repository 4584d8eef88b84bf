/*
 * Holds one process-wide player state: the current feed and episode, play state and reason, play
 * and buffer positions, A-B bounds and a sorted list of star positions. The single instance comes
 * from getInstance. Setters for state, position and buffer update the fields and forward changes
 * to registered listeners only while setUIAlive(true) is in force, whereas system events go out
 * whenever a listener is set. initAll resets everything to a blank feed and episode, and
 * initNewEpisode swaps in a new pair and clears the per-episode data.
 */
package com.cyletra.global;

import java.util.ArrayList;

public class PlayerState {
	public final static int STATE_IDLE = 0;
	public final static int STATE_ERROR = 100;
	public final static int STATE_ERROR_FILE_NOT_FOUND = 101;
	public final static int STATE_ERROR_TIMEOUT = 102;
	public final static int STATE_BUFFERING = 200;
	public final static int STATE_PLAYING = 1;
	public final static int STATE_COMPLETED = 3;
	public final static int STATE_PAUSED = 2;
	
	public final static int REPEAT_LISTEN = 10;
	public final static int REPEAT_SONG = 11;
	public final static int REPEAT_AB = 12;
	public final static int REPEAT_STAR = 13;
	public final static int REPEAT_SILENCE = 14;

	public final static int REPEAT_INFINITE = 10000;
	public final static int REPEAT_INFINITE_DISP = 1000;

	public final static int REASON_NONE = 0;
	public final static int REASON_BUFFERING = 100;
	public final static int REASON_USER  = 110;
	public final static int REASON_COMPLETED = 102;
	public final static int REASON_COMPLETED_DOWN = 103;
	public final static int REASON_FILENOTFOUND = 404;
	public final static int REASON_NOCONN = 400;

	public final static int REASON_REMOTE_END = 4000;
	public final static int REASON_TIMER_EXPIRED = 4001;
	public final static int ERROR_TIMER_EXPIRY = 100;
	public final static int ERROR_GEN_STUDY = 110;
	public final static int IMAGE_READY = 1000;

	public int nCState = 0;
	private int nCurState=0;
	private int nReason = 0;
	public ArrayList<FeedItem> mSrchFeedList = new ArrayList<FeedItem>(); 
	public boolean bStandAlone = false;
	/**
	 * initAll gives both fields a fresh object with id -1, but setFeed, setEpisode and
	 * initNewEpisode store whatever they are passed, including null.
	 */
	FeedItem mFeed=null;
	EpisodeItem mEpisode=null;
	
	public ArrayList<HistoryItem> aDBHistoryF = new ArrayList<HistoryItem>();
	public ArrayList<HistoryItem> aDBHistoryS = new ArrayList<HistoryItem>();
	ArrayList<Integer> aStarPoint = new ArrayList<Integer>();
	SPContentStore spcs = null;
	public int abA = -1;
	public int abB = -1;
	public int nCurPlayPos = -1;
	private boolean bLocalFile = false;
	private boolean bUIAlive = false;

	public static interface OnPositionChangedListener {
		public void OnPositionChanged(int pos);
		public void OnAvailablePositionChanged(int[][] buf);
	};

	public static interface OnPlayStateChangeListener {
		public void OnPlayStateChanged(int oldState, int newState,
				int reason);
	};
	
	public static interface OnSystemEventListener {
		public void OnSystemEvent(int event, int val);
	};

	private OnSystemEventListener mSysClient=null;
	private OnPlayStateChangeListener mStateClient = null;
	private OnPositionChangedListener mPosClient = null;
	private int[][] maaBuf;

	private PlayerState() {
		initAll("","");
	}
	
	/**
	 * -1 means no position has been reported yet, so any later position, including 0, counts as a
	 * change in setPlayPosition and reaches the listener.
	 */
	public void RESET_REPEAT_ALL() {
		abB = -1;
		abA = -1;
		nCurPlayPos = -1;
	}
	
	public void initAll(String cTitle, String eTitle) {
		nCurState=0;
		mFeed = new FeedItem();
		mFeed.id = -1;
		mFeed.title = cTitle;
		mFeed.url = "";
		mEpisode = new EpisodeItem();
		mEpisode.id = -1;
		mEpisode.title = eTitle;
		mEpisode.url = "";
		mEpisode.pubdate = System.currentTimeMillis();
		mEpisode.duration = 0;
		
		abB = -1;
		abA = -1;
		// Set to 0 rather than -1, so a following setPlayPosition(0) is not reported.
		nCurPlayPos = 0;
		bLocalFile = false;
		maaBuf = null;
		// removeAll of the list itself empties it.
		aStarPoint.removeAll(aStarPoint);
		// Unlike initNewEpisode, this also drops the content store and resets the play state.
		spcs = null;
	}
	
	public void initNewEpisode(FeedItem feed, EpisodeItem item) {
		mFeed = feed;
		mEpisode = item;
		abB = -1;
		abA = -1;
		nCurPlayPos = 0;
		bLocalFile = false;
		maaBuf = null;
		aStarPoint.removeAll(aStarPoint);
	}
	
	public void initSong() {
		nCurState=0;
	}

	public void setFeed(FeedItem f) {
		mFeed = f;
	}

	public FeedItem getFeed() {
		return mFeed;
	}
	
	public EpisodeItem getEpisode() {
		return mEpisode;
	}

	public void setEpisode(EpisodeItem i) {
		this.mEpisode = i;
	}

	public String getSongName() {
		return (mEpisode == null) ? null : mEpisode.title;
	}

	public long getDate() {
		return (mEpisode == null) ? 0 : mEpisode.pubdate;
	}

	public String getSongUrl() {
		return (mEpisode == null) ? null : mEpisode.url;
	}

	public void removeAllStarPoint() {
		aStarPoint.removeAll(aStarPoint);
	}
	
	public void setKeepContentStore(SPContentStore csk) {
		spcs = csk;
	}
	
	public SPContentStore getContentStore() {
		return spcs;
	}

	// Inserts the position in sorted order; returns its index, or -1 if already present
	public int addStarPoint(int nW) {
		int idx ;
		// Example with [10, 30]: adding 20 stops at index 1 (30 > 20) and inserts there, returning
		// 1. Adding 40 runs off the end with idx 2. Adding 10 returns -1 and leaves the list
		// unchanged.
		for (idx=0; idx < aStarPoint.size(); idx++) {
			if (aStarPoint.get(idx) == nW) {
				idx = -1;
				break;
			} else if (aStarPoint.get(idx) > nW) {
				aStarPoint.add(idx,nW);
				break;
			}
		}
		// Reached only when no element was larger. A duplicate leaves idx at -1, which skips this.
		if (idx >= aStarPoint.size())
			aStarPoint.add(idx,nW);

		return idx;
	}
	
	/**
	 * Removes at most one entry, and an absent value leaves the list as is.
	 */
	public void delStarPoint(int nW) {
		for (int idx=0; idx < aStarPoint.size(); idx++) {
			if (aStarPoint.get(idx) == nW) {
				aStarPoint.remove(idx);
				break;
			}
		}
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller alter the star points kept
	 * here.
	 */
	public ArrayList<Integer> getStarPositionList() {
		return aStarPoint;
	}

	public int getCurState() {
		return nCurState;
	}

	public int getReason() {
		return nReason;
	}

	public int getDuration() {
		return mEpisode.duration;
	}

	public void setDuration(int dur) {
		mEpisode.duration = dur;
	}

	/**
	 * A state change is always recorded but reported only while the UI is alive. A repeated state
	 * is reported again only for the completed-download, file-not-found and no-connection reasons
	 * or STATE_ERROR. The listener receives the old state before nCurState is overwritten. The
	 * reason is stored in every case, so getReason returns the latest one even when nothing
	 * changed.
	 */
	public void setCurState(int nCur, int nReason) {
		if (nCurState != nCur) {
			if (bUIAlive && mStateClient != null) {
				mStateClient.OnPlayStateChanged(nCurState, nCur, nReason);
			}
			nCurState = nCur;
		} else if ((nReason == REASON_COMPLETED_DOWN) ||
				(nReason == REASON_FILENOTFOUND) ||
				(nReason == REASON_NOCONN) ||
				(nReason == STATE_ERROR) ){
			if (bUIAlive && mStateClient != null) {
				mStateClient.OnPlayStateChanged(nCurState, nCur, nReason);
			}
		}
		this.nReason = nReason;
	}

	public void setPlayPosition(int nPos) {
		if (nCurPlayPos != nPos) {
			nCurPlayPos = nPos;
			if (bUIAlive && mPosClient != null) {
				mPosClient.OnPositionChanged(nPos);
			}
		}
	}

	/**
	 * Unlike setPlayPosition, this notifies on every call, even when the same array is passed
	 * again.
	 */
	public void setBufferPosition(int[][] buf) {
		maaBuf = buf;
		if (bUIAlive && mPosClient != null) {
			mPosClient.OnAvailablePositionChanged(maaBuf);
		}
	}

	public int[][] getBufferPosition() {
		return maaBuf;
	}

	public int getCurPlayPos() {
		return nCurPlayPos;
	}

	public void setLocalFile(boolean b) {
		bLocalFile = b;
	}

	public boolean isLocalFile() {
		return bLocalFile;
	}

	public void setSystemEventListener(OnSystemEventListener s) {
		this.mSysClient = s;
	}

	public void setOnPlayStateChangedListener(OnPlayStateChangeListener spi) {
		this.mStateClient = spi;
	}

	public void setOnPositionChangedListener(OnPositionChangedListener spi) {
		this.mPosClient = spi;
	}

	/**
	 * System events skip the bUIAlive check that position and state callbacks use.
	 */
	public void setUIEnd() {
		if (mSysClient != null) {
			mSysClient.OnSystemEvent(REASON_REMOTE_END, 0);
		}
	}

	public void setTimerEnd() {
		if (mSysClient != null) {
			mSysClient.OnSystemEvent(REASON_TIMER_EXPIRED, 0);
		}
	}

	public void setUIAlive(boolean b) {
		bUIAlive = b;
	}

	public boolean getUIAlive() {
		return bUIAlive;
	}
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static PlayerState std = new PlayerState();
	public static synchronized PlayerState getInstance() {
		return std;
	}
}

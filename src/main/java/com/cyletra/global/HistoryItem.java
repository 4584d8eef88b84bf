/*
 * Holds one history or star entry and orders entries by a sort mode kept in a static field shared
 * by all instances.
 */
package com.cyletra.global;

public class HistoryItem implements Comparable<HistoryItem> {
	public static final int SORT_TIME = 0; 
	public static final int SORT_AZ = 1; 
	public static final int SORT_ZA = 2; 
	
	/**
	 * Because this is static, setting it changes the order of every later sort of HistoryItem
	 * lists.
	 */
	public static int mSortType = SORT_TIME;

	public int feedRowId;
	public String feed;
	public int epiRowId;
	public String episode;
	public String url;
	public int playpos;
	public long playtime;
	public int duration;
	
	public HistoryItem() {
	}
	public HistoryItem(int feedid, String feed, int epiid, String ep, String key, int pos, long time, int dur) {
		feedRowId = feedid;
		this.feed = feed;
		epiRowId = epiid;
		episode = ep;
		url = key;
		playpos = pos;
		playtime = time;
		duration = dur;
	}
	@Override
	public int compareTo(HistoryItem another) {
		
		// Items with playtime zero sort by episode id, then by playpos ascending; the rest follow
		// mSortType, with the newest playtime first for SORT_TIME, and any other mSortType value
		// leaves 0.
		int ret = 0;
		if(playtime == 0) {
			if(epiRowId == another.epiRowId) {
				ret = playpos < another.playpos?-1:(playpos == another.playpos?0:1);
			}
			else
				ret = epiRowId < another.epiRowId?-1:1;
		}
		else if(mSortType == SORT_TIME)
			ret = playtime > another.playtime?-1:(playtime == another.playtime?0:1);
		else if(mSortType == SORT_AZ) {
			ret = feed.compareTo(another.feed);
			if(ret == 0)
				ret = episode.compareTo(another.episode);
		}
		else if(mSortType == SORT_ZA) {
			ret = another.feed.compareTo(feed);
			if(ret == 0)
				ret = another.episode.compareTo(episode);
		}
		return ret;
	}
}

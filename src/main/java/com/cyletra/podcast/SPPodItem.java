/*
 * Declares what each podcast variant supplies: whether it stands alone, database setup, feed
 * search, icons and colour.
 */
package com.cyletra.podcast;

import com.cyletra.global.FeedItem;

import java.util.ArrayList;

public interface SPPodItem
{
	boolean isStandAlone();
	boolean initRssDB();
	ArrayList<FeedItem> searchFeed(int src, String word);
	int getMainIcon();
	int getDrawerIcon();
	int getColor();
}

/*
 * Holds one feed's fields and a processing state, and orders feeds by id through compareTo.
 */
package com.cyletra.global;

import android.graphics.Bitmap;

public class FeedItem implements Comparable {
    public boolean bLocalDir;
    public boolean bMP3;
    public int id;
    public String title;
    public String auth;
    public String url;
    public String imgurl;
    /**
     * Holds one of PROCESS_IDLE, PROCESS_ING or PROCESS_DONE; both constructors start it at
     * PROCESS_IDLE.
     */
    public int mProcessing;

    public Bitmap img;
    final static public int PROCESS_IDLE = 100;
    final static public int PROCESS_ING = 200;
    final static public int PROCESS_DONE = 300;

    public FeedItem() {
        bLocalDir = false;
        bMP3 = false;
        mProcessing = PROCESS_IDLE;
    }

    public FeedItem(int aid, String atitle, String aauth, String aurl) {
        id = aid;
        title = atitle;
        auth = aauth;
        url = aurl;
        mProcessing = PROCESS_IDLE;
        // bMP3 is left false here; only bLocalDir is derived, from whether the url is a local
        // file.
        bLocalDir = SPUtil.isLocalFile(aurl);
    }

    /**
     * Sorts by id, highest first: ids 3 and 7 end up as 7, 3. Equal ids compare as equal.
     */
    @Override
    public int compareTo(Object another) {
        // Any argument that is not a FeedItem throws ClassCastException here.
        int other = ((FeedItem) another).id;
        return (id < other) ? 1 : (id == other ? 0 : -1);
    }
}

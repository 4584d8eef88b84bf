/*
 * Holds one episode's fields, stored as given except for local files: their publish time becomes
 * the file's last-modified time, and a zero duration is read from the MP3 in milliseconds.
 */
package com.cyletra.global;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;

public class EpisodeItem {
    public int id;
    public int feedid;
    public String url;
    public String title;
    public long pubdate;
    public String link;
    public String description;
    public int duration;

    /**
     * Only id is set, to -1; every other field keeps its Java default.
     */
    public EpisodeItem() {
        id = -1;
    }

    public EpisodeItem(int aID, int afeedid, String atitle, long adate, String adesc, String aurl, int dur, String linkURL) {
        id = aID;
        feedid = afeedid;
        title = atitle;
        pubdate = adate;
        description = adesc;
        url = aurl;
        duration = dur;
        link = linkURL;
        if (SPUtil.isLocalFile(aurl)) {
            File f = new File(aurl);
            pubdate = f.lastModified();
            // A failed MP3 read prints its stack trace and leaves duration at 0.
            if (dur == 0) {
                try {
                    Mp3File mpp = new Mp3File(aurl);
                    duration = (int) mpp.getLengthInMilliseconds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}

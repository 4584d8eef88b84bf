/*
 * Lists the folders and files found under a directory path among the paths of an SPContentStore,
 * starting at the app root. The store comes from PlayerState, or GenContentStore builds it and
 * then saves it there. updateItems turns a path into sorted rows for FileAdapter. A folder click
 * relists that folder, and a file click stores its folder as a feed and the file as an episode in
 * starpod.db before asking the host activity to play it.
 */
package com.cyletra.global;

import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.podcast.SPPodPlayable;
import com.cyletra.podcast.global.R;

import java.util.ArrayList;
import java.util.Collections;

public class FragDir extends Fragment {

    final static String DIR_UP = "../";
    final static String DIR_ROOT = SPUtil.getAppRootPath();

    private FileAdapter mFileListAdapter;
    GradientDrawable mBackActive;
    GradientDrawable mBackInactive;

    /**
     * allContent stays null until onCreateView takes the stored copy or GenContentStore fills it,
     * and updateItems needs it set.
     */
    PlayerState mPlayState = PlayerState.getInstance();
    SPContentStore allContent = null;

    public FragDir() {
        mFileListAdapter = new FileAdapter(new ArrayList<RowInfo>());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lv = new ListView(getActivity());
        lv.setCacheColorHint(0);
        lv.setDrawingCacheBackgroundColor(0);
        // 0xffffff has a zero alpha byte, so the divider draws nothing and only leaves a 2-pixel
        // gap.
        lv.setDivider(new ColorDrawable(0xffffff));
        lv.setDividerHeight(2);
        lv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        lv.setAdapter(mFileListAdapter);

        allContent = mPlayState.getContentStore();
        // With no cached store the list stays empty until GenContentStore finishes and fills it.
        if (allContent == null) {
            new GenContentStore().execute();
        } else {
            ArrayList<RowInfo> fileitems = new ArrayList<RowInfo>();
            updateItems(SPUtil.getAppRootPath(), fileitems);
            mFileListAdapter.setData(fileitems);
            mFileListAdapter.notifyDataSetChanged();
        }
        int col = getActivity().getResources().getColor(R.color.apptheme_color);
        // col & 0x60ffffff keeps the theme color's RGB and masks its alpha with 0x60, so an opaque
        // theme color becomes about 38% opaque and fades to transparent; folder rows use this, and
        // file rows use the grey mBackInactive.
        mBackActive = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{col & 0x60ffffff, 0x00006EC0});
        mBackActive.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mBackActive.setGradientRadius(getActivity().getWindowManager().getDefaultDisplay().getWidth());
        mBackActive.setGradientCenter(0.2f, 0.4f); //from 0 to 1

        mBackInactive = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xffdddddd, 0x00dddddd});
        mBackInactive.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mBackInactive.setGradientRadius(getActivity().getWindowManager().getDefaultDisplay().getWidth());
        mBackInactive.setGradientCenter(0.2f, 0.4f); //from 0 to 1
        return lv;
    }

    private void updateItems(String dirPath, ArrayList<RowInfo> aFileItem) {
        updateItems(dirPath, aFileItem, false);
    }

    /**
     * Clears aFileItem and refills it with what lies directly under dirPath, which should end in
     * "/". Paths match by case-insensitive prefix. A path with no further "/" becomes a file row;
     * otherwise its next segment, slash included, becomes a folder row whose path is dirPath plus
     * that segment. Example: "/a/" with "/a/c.mp3" and "/a/b/d.mp3" yields folder "b/" with path
     * "/a/b/" and the file c.mp3. bFileOnly turns every match, at any depth, into a file row and
     * omits the parent row.
     */
    private void updateItems(String dirPath, ArrayList<RowInfo> aFileItem, boolean bFileOnly) {
        aFileItem.removeAll(aFileItem);
        LOGE("updateItems:" + dirPath);
        String CURPATH = dirPath.toUpperCase();
        for (int i = 0; i < allContent.size(); i++) {
            if (allContent.getPath(i).toUpperCase().startsWith(CURPATH)) {
                // The search starts one past the end of the prefix, so the next segment has at
                // least one character; -1 means the path lies directly in dirPath.
                int splitPoint = allContent.getPath(i).indexOf("/", CURPATH.length() + 1);
                if (bFileOnly || splitPoint < 0) {
                    aFileItem.add(new RowInfo(allContent.getName(i), allContent.getPath(i),
                            allContent.getDur(i), false));
                } else {
                    // Takes the segment after the prefix up to and including its slash, cut from
                    // the original path so its case is kept.
                    String tgtString = allContent.getPath(i).substring(CURPATH.length(), splitPoint + 1);
                    boolean bAdd = true;
                    // During this loop folder rows are inserted at index 0 and file rows appended,
                    // so all folders lead the list and the scan can stop at the first file row.
                    for (int j = 0; j < aFileItem.size(); j++) {
                        RowInfo ri = aFileItem.get(j);
                        if (!ri.isDir()) {
                            break;
                        } else if (ri.getName().equalsIgnoreCase(tgtString)) {
                            bAdd = false;
                            break;
                        }
                    }
                    if (bAdd)
                        aFileItem.add(0, new RowInfo(tgtString, dirPath + tgtString, -1, true)
                        );
                }
            }
        }
        Collections.sort(aFileItem);
        if (!bFileOnly &&
                !dirPath.equals(DIR_ROOT)) {
            // The parent path cuts dirPath after its second-to-last "/": "/sdcard/music/rock/" has
            // slashes at 13 and 18, so it becomes "/sdcard/music/". The check against DIR_ROOT is
            // case-sensitive.
            aFileItem.add(0,
                    new RowInfo(DIR_UP,
                            dirPath.substring(0, dirPath.lastIndexOf("/", dirPath.lastIndexOf("/") - 1) + 1), -1, true));
        }
    }

    /**
     * Binds RowInfo rows; setData only swaps the list, so the caller must call
     * notifyDataSetChanged afterwards.
     */
    private class FileAdapter extends BaseAdapter {
        ArrayList<RowInfo> thisitems;

        public FileAdapter(ArrayList<RowInfo> items) {
            thisitems = items;
        }

        public void setData(ArrayList<RowInfo> items) {
            thisitems = items;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final int pos = position;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_file, null);
                FViewHolder vh = new FViewHolder();
                vh.icon = (ImageView) convertView.findViewById(R.id.imageView1);
                vh.title = (TextView) convertView.findViewById(R.id.textView1);
                convertView.setTag(vh);
            }
            FViewHolder vh = (FViewHolder) convertView.getTag();
            if (thisitems.get(pos).isDir()) {
                vh.icon.setImageResource(R.drawable.tabfolderr);
                vh.icon.setPadding(0, 4, 0, 4);
                vh.title.setText(thisitems.get(position).getName());
                vh.title.setTextColor(getActivity().getResources().getColor(R.color.apptheme_color));
                convertView.setBackgroundDrawable(mBackActive);
                // Listeners are set on every bind because a recycled view may have shown another
                // row or kind; pos is captured for the click.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ArrayList<RowInfo> fileitems = new ArrayList<RowInfo>();
                        // Opening a folder, including the ../ row whose path is the parent,
                        // rebuilds the whole list for that path.
                        updateItems(thisitems.get(pos).getPath(), fileitems, false);
                        mFileListAdapter.setData(fileitems);
                        mFileListAdapter.notifyDataSetChanged();
                    }
                });

            } else {
                vh.title.setText(thisitems.get(position).getName());
                vh.title.setTextColor(getActivity().getResources().getColor(R.color.gcol_main_greyd));
                vh.icon.setImageResource(R.drawable.mp3file);
                vh.icon.setPadding(0, 0, 0, 0);
                convertView.setBackgroundDrawable(mBackInactive);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newPath = thisitems.get(pos).path;
                        // The file's folder name becomes the feed title, and its folder path
                        // becomes both the author and the feed url, so files in one folder resolve
                        // to the same feed row.
                        int fid = addToFeedDB(SPUtil.getTargetDirName(newPath), SPUtil.getTargetDirPath(newPath), SPUtil.getTargetDirPath(newPath));

                        // Passes id -1, date 0 and duration 0; for a local file the EpisodeItem
                        // constructor replaces the date and reads the duration from the MP3.
                        EpisodeItem epi = new EpisodeItem(
                                -1,
                                fid,
                                thisitems.get(pos).fname,
                                0,
                                SPUtil.getTargetDirPath(newPath),
                                newPath,
                                0,
                                "");


                        addEpisode(fid, epi);
                        // The hosting activity must implement SPPodPlayable, or this cast throws
                        // ClassCastException.
                        SPPodPlayable sp = ((SPPodPlayable) getActivity());
                        sp.play(SPUtil.getTargetDirPath(newPath), epi);

                    }
                });
            }
            return convertView;
        }

        public int getCount() {
            return thisitems.size();
        }

        public String getItem(int position) {
            return thisitems.get(position).getPath();
        }

        public long getItemId(int position) {
            return position;
        }
    }

    static class FViewHolder {
        ImageView icon;
        TextView title;
    }

    /**
     * One list row: either a folder, whose name ends in "/" and whose duration is -1, or a file
     * with its duration.
     */
    class RowInfo implements Comparable<RowInfo> {
        String fname;
        String path;
        boolean bDir;
        int duration;

        public RowInfo(String name, String path, int dur, boolean bDir) {
            this.fname = name;
            this.path = path;
            this.bDir = bDir;
            this.duration = dur;
        }

        public boolean isDir() {
            return bDir;
        }

        public String getName() {
            return this.fname;
        }

        public String getPath() {
            return this.path;
        }

        public int getDur() {
            return this.duration;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public int compareTo(RowInfo another) {
            // Folders sort before files; rows of the same kind go through NaturalCompare.compare
            // on upper-cased names, so case is ignored.
            if (this.bDir == another.bDir) {
                return NaturalCompare.compare(this.fname.toUpperCase(), another.getName().toUpperCase());
            } else if (this.bDir && !another.bDir) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Finds the starpodrss row whose url equals feedurl and rewrites its title and author, or
     * inserts a new row. It returns the found row's column 0 parsed as an int, or the value insert
     * returns, which is -1 on failure. The database is opened and closed on each call.
     */
    private int addToFeedDB(String title, String auth, String feedurl) {
        SQLiteDatabase mDatabase = getActivity().openOrCreateDatabase("starpod.db",
                SQLiteDatabase.CREATE_IF_NECESSARY, null);
        Cursor c = mDatabase.query("starpodrss", null, "url=?", new String[]{feedurl}, null, null, null);
        LOGE("addToFeedDB:" + c.getCount() + " TITLE:" + title);
        int ret;
        if (c.moveToFirst()) {
            ret = Integer.parseInt(c.getString(0));
            ContentValues values = new ContentValues();
            values.put("maintitle", title);
            values.put("auth", auth);
            values.put("restxt", "");
            values.put("reserved", -1);

            mDatabase.update("starpodrss", values, "id=" + ret, null);
            LOGE("Found:" + title);
        } else {
            ContentValues values = new ContentValues();
            values.put("maintitle", title);
            values.put("auth", auth);
            values.put("url", feedurl);
            values.put("restxt", "");
            values.put("reserved", -1);

            ret = (int) mDatabase.insert("starpodrss", null, values);
            Log.e("addToFeedDB", "No Found:" + title);
        }
        c.close();
        mDatabase.close();
        return ret;
    }

    /**
     * Looks up totalepisode by url. An existing row keeps its stored fields and only supplies its
     * column 0 id, while a new row is inserted with feedID as rssid. Either way item.id is set to
     * the returned id.
     */
    private int addEpisode(int feedID, EpisodeItem item) {

        String url = item.url;
        String title = item.title;
        long date = item.pubdate;
        String desc = item.description;
        SQLiteDatabase mDatabase = getActivity().openOrCreateDatabase("starpod.db",
                SQLiteDatabase.CREATE_IF_NECESSARY, null);
        Cursor c = mDatabase.query("totalepisode", null, "url=?", new String[]{url}, null, null, null);
        int ret;
        if (c.moveToFirst()) {
            LOGE("Exist updateEpisodeTime key:" + url);
            ret = Integer.parseInt(c.getString(0));
            item.id = ret;
        } else {
            LOGE("New updateEpisodeTime key:" + url);
            ContentValues values = new ContentValues();
            values.put("rssid", feedID);
            values.put("url", url);
            values.put("title", title);
            values.put("pubdate", date);
            values.put("desc", desc);
            values.put("dur", item.duration);
            values.put("resint", -1);

            ret = (int) mDatabase.insert("totalepisode", null, values);
            item.id = ret;
        }
        c.close();
        mDatabase.close();
        return ret;
    }

    void LOGE(String msg) {
        Log.e("FragDir", msg);
    }

    /**
     * Builds the content store off the main thread. onPostExecute then lists the app root on the
     * main thread and saves the store in PlayerState, so a later onCreateView reuses it.
     */
    private class GenContentStore extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            allContent = SPContentStore.getInstance(getActivity());
            allContent.initContentDB("/", true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ArrayList<RowInfo> fileitems = new ArrayList<RowInfo>();
            updateItems(SPUtil.getAppRootPath(), fileitems);
            mFileListAdapter.setData(fileitems);
            mFileListAdapter.notifyDataSetChanged();
            mPlayState.setKeepContentStore(allContent);
        }
    }
}

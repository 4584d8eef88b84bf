/*
 * Keeps an in-memory, sorted list of MP3 tracks read from the MediaStore external audio table,
 * each with title, display name, file path and duration. initContentDB rebuilds the list for a
 * folder or for all audio, and addContentDB appends one path. Both drop rows without a path, an
 * .MP3 ending or a positive duration, then sort. Index-based getters read the list in its current
 * order, and the delete methods remove entries from both the list and the MediaStore. getInstance
 * makes one shared instance.
 */
package com.cyletra.global;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class SPContentStore {
	final String LOG_TAG = "SPContentStore";
	final String MEDIA_FILE_TYPE = ".MP3";
	Context cTxt;

	/**
	 * Chooses the sort and display key: the tag title when true, the display name when false. Only
	 * addContentDB and initContentDB sort, so after setTitleMode the order follows the mode in
	 * force at the last sort.
	 */
	boolean bTagTitle = true;

	class ContentInfo implements Comparable<ContentInfo> {
		String name;
		String fname;
		String path;
		int duration;

		public ContentInfo(String n, String f, String p, int dur) {
			name = n;
			fname = f;
			path = p;
			duration = dur;
		}

		@Override
		public int compareTo(ContentInfo another) {
			if (bTagTitle)
				return NaturalCompare.compare(this.name.toUpperCase(), another.name.toUpperCase());
			return NaturalCompare.compare(this.fname.toUpperCase(), another.fname.toUpperCase());
		}
	}

	private ArrayList<ContentInfo> allContentPath = new ArrayList<ContentInfo>();

	SPContentStore(Context ctxt) {
		cTxt = ctxt;
	}

	public void setTitleMode(boolean b) {
		bTagTitle = b;
	}

	public String getName(int idx) {
		return (bTagTitle) ? allContentPath.get(idx).name : allContentPath.get(idx).fname;
	}
	
	public String getTitle(int idx) {
		return allContentPath.get(idx).name;
	}

	public String getFileName(int idx) {
		return allContentPath.get(idx).fname;
	}

	public String getPath(int idx) {
		return allContentPath.get(idx).path;
	}

	public int getDur(int idx) {
		return allContentPath.get(idx).duration;
	}

	public void remove(int idx) {
		allContentPath.remove(idx);
	}

	public int size() {
		return allContentPath.size();
	}

	public int getSize() {
		return allContentPath.size();
	}

	public void delFromContentDB(String fName) {
		ContentResolver cr = cTxt.getContentResolver();

		cr.delete(Audio.Media.EXTERNAL_CONTENT_URI, 
				Audio.Media.DATA + "=?", new String[] { fName });

		// Walks backwards so that removing an entry does not shift the next unchecked one. Every
		// entry whose path matches, ignoring case, is removed.
		for (int idx = allContentPath.size() - 1; idx >= 0; idx--) {
			if (allContentPath.get(idx).path.equalsIgnoreCase(fName)) {
				allContentPath.remove(idx);
			}
		}
	}

	public void delFromContentDB(int i) {
		ContentResolver cr = cTxt.getContentResolver();
		
		// The entry is taken from the list first, so a bad index throws before anything is deleted
		// from the MediaStore.
		ContentInfo tmp = allContentPath.remove(i);
		cr.delete(Audio.Media.EXTERNAL_CONTENT_URI, 
				Audio.Media.DATA + "=?", new String[] { tmp.path });
	}

	public int addContentDB(String path) {
		ContentResolver cr = cTxt.getContentResolver();
		int ntDur = 0;

		Log.e(LOG_TAG, "addContentDB:" + path);

		// The column order sets the cursor indexes used below: 0 title, 1 path, 2 duration, 3
		// display name.
		String[] cols = { Audio.Media.TITLE, Audio.Media.DATA,
				Audio.Media.DURATION, Audio.Media.DISPLAY_NAME };

		Cursor cc = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, cols,
				Audio.Media.DATA + "=?", new String[] { path }, null);

		cc.moveToFirst();
		while (!cc.isAfterLast()) {
			if (cc.getString(1) != null) {
				try {
					// A null or non-numeric duration throws NumberFormatException and counts as 0,
					// which excludes the row.
					ntDur = Integer.parseInt(cc.getString(2));
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
					ntDur = 0;
				}
				if (cc.getString(1).toUpperCase().endsWith(MEDIA_FILE_TYPE) && (ntDur > 0)) {
					Log.e(LOG_TAG, "addContentDB:" + cc.getString(1));
					// Nothing checks for an existing entry, so adding the same path twice lists it
					// twice.
					allContentPath.add(new ContentInfo(cc.getString(0), cc.getString(3), 
							cc.getString(1), ntDur));
				}
			}
			cc.moveToNext();
		}
		cc.close();

		Collections.sort(allContentPath);
		return allContentPath.size();
	}

	public int initContentDB(String fPath, boolean bSub) {
		allContentPath.removeAll(allContentPath);

		ContentResolver cr = cTxt.getContentResolver();
		int ntDur = 0;

		String[] cols = { Audio.Media.TITLE, 
				Audio.Media.DATA,
				Audio.Media.DURATION, 
				Audio.Media.DISPLAY_NAME };

		Cursor cc;
		if (fPath == null) {
			cc = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, cols, null, null,
					null);
			// Forced true so that the subdirectory test below never calls replace with a null
			// fPath.
			bSub = true;
		} else {
			// The LIKE pattern matches fPath anywhere in the path, not only as a prefix.
			cc = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, cols,
					"_data like ?", new String[] { "%" + fPath + "%" }, null);
		}

		cc.moveToFirst();
		while (!cc.isAfterLast()) {
			if (cc.getString(1) != null) {
				try {
					ntDur = Integer.parseInt(cc.getString(2));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					ntDur = 0;
				}
				String tmpName = cc.getString(1);
				if (tmpName.toUpperCase().endsWith(MEDIA_FILE_TYPE) && (ntDur > 0)) {
					// Skip files in subdirectories unless they are requested
					if (!bSub && tmpName.replace(fPath, "").contains("/")) {
						// Done here because continue skips the moveToNext at the end of the loop.
						// Example: with fPath "/m/", "/m/a.mp3" leaves "a.mp3" and is kept, while
						// "/m/x/b.mp3" leaves "x/b.mp3" and is skipped.
						cc.moveToNext();
						continue;
					}
					allContentPath.add(new ContentInfo(cc.getString(0), cc.getString(3),
							cc.getString(1), ntDur));
				}
			}
			cc.moveToNext();
		}
		cc.close();

		Collections.sort(allContentPath);
		return allContentPath.size();
	}

	private static SPContentStore std=null;
	public static synchronized SPContentStore getInstance(Context c) {
		// The Context from the first call is kept, and later calls get the same instance whatever
		// Context they pass.
		if (std == null)
			std = new SPContentStore(c);
		return std;
	}
}

/*
 * Builds the app's storage paths under a StarPodcast folder on external storage, created once when
 * the class loads, and offers small helpers for path parts and URLs.
 */
package com.cyletra.global;

import android.os.Environment;

import java.io.File;

public class SPUtil {
	final static int FILE_NAME_LEN = 64;
	final static String LOG = "SPUtil";
	private static String AppRoot;
	
	static {
		AppRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!AppRoot.endsWith("/")) {
			AppRoot += "/";
		}
		AppRoot += "StarPodcast/";
		File cDir = new File(AppRoot);
		if (!cDir.exists()) {
			cDir.mkdirs();
		}
	}
	
	public static String getAppRootPath() {
		return AppRoot;
	}
	
	public static String getLocalFilePath(String feedName, String episodeName, String Url) {
		// \\W removes every character that is not a letter, digit or underscore. For example, "Ep
		// 1: Intro!" becomes "Ep1Intro.MP3", cut to 64 characters before the suffix.
		String tmpFileName = episodeName.replaceAll("\\W", "");
		tmpFileName = tmpFileName.substring(0, Math.min(tmpFileName.length(), FILE_NAME_LEN));
		tmpFileName += ".MP3";
		return AppRoot + feedName.replaceAll("\\W", "") + "/" + tmpFileName;
	}

	public static String getLocalDirPath(String feedName) {
		return AppRoot + feedName.replaceAll("\\W", "");
	}
	
	public static String getImagePath(String feedName) {
		String shortName = feedName.replaceAll("\\W", "");
		return getLocalDirPath(feedName) + "/" + shortName + ".png";
	}

	/**
	 * For "/a/b/c.mp3", e is 4 and s is 2, giving "/b/" with both slashes.
	 */
	public static String getTargetDirName(String path) {
		int e = path.lastIndexOf("/");
		int s = path.substring(0, e).lastIndexOf("/");
		
		return path.substring(s, e+1);
	}
	
	public static String getTargetDirPath(String path) {
		return path.substring(0, 
				path.lastIndexOf("/") +1);
	}

	public static boolean isLocalFile(String url) {
		return (!url.toUpperCase().contains("HTTP://")) &&
				(!url.toUpperCase().contains("HTTPS://")); 
	}
	
	public static String url2Where(String url) {
		return "url=\"" + url + "\"";
	}
	
}

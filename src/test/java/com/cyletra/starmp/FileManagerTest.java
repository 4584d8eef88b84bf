/*
 * Checks FileManager's byte-to-millisecond conversion, how a failed download is reported, and
 * getFileBufInfo's results for saved fmngr rows. FMNGR creates the table, either in the app's
 * starpod.db or in an in-memory database. row() saves two byte segments, 0–6000 and 12000–18000,
 * which getFileBufInfo turns into millisecond ranges using the real MP3 each row points at.
 */
package com.cyletra.starmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyletra.stubhost.PodcastHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	static final String FMNGR = "CREATE TABLE fmngr (id INTEGER PRIMARY KEY AUTOINCREMENT ,url TEXT,path TEXT,totlength INTEGER, curlength INTEGER , reserved INTEGER ,segdata BLOB not null);";

	/**
	 * segdata is the serialized flat array, read as the pairs {0,6000} and {12000,18000}.
	 */
	private static void row(SQLiteDatabase db, String url, String path, int tot, int cur) throws Exception {
		ContentValues v = new ContentValues();
		v.put("url", url);
		v.put("path", path);
		v.put("totlength", tot);
		v.put("curlength", cur);
		v.put("segdata", FileSegmentTest.bytes(0, 6000, 12000, 18000));
		db.insert("fmngr", null, v);
	}

	@Test
	public void toMSfromPosSkipsHeaderAndClamps() {
		int[][] s = { { 416, 16416 }, { 100, 32416 } };
		// The array is converted in place. With a 416-byte header and 16 bytes per ms, 16416 maps
		// to (16416−416)/16 = 1000. A start of 100 falls below the header and becomes 0, and 32416
		// maps to 2000. A null array is accepted without an exception.
		FileManager.toMSfromPos(s, 416, 16);
		assertArrayEquals(new int[][] { { 0, 1000 }, { 0, 2000 } }, s);
		FileManager.toMSfromPos(null, 416, 16);
	}

	@Test
	public void missingFileIsReportedAndItsWatchdogEnds() throws Exception {
		PodcastHost.start();
		Context app = RuntimeEnvironment.getApplication();
		app.openOrCreateDatabase("starpod.db", 0, null).execSQL(FMNGR);
		// The listener can be called from another thread, so the list is thread-safe.
		List<Integer> heard = new CopyOnWriteArrayList<Integer>();
		FileManager fm = FileManager.getInstance(app);
		fm.setOnFileStatusChangedListener((pos, status) -> heard.add(status));
		fm.initFile("Feed", "Ep", "http://feeds.stubhost.test/gone.mp3");
		// Past the download's watchdog (12 s), which must have ended with the download.
		Thread.sleep(FileManager.HTTP_TIMEOUT + 2000);
		// Equality with a one-element list means exactly one status arrived; nothing was reported
		// after the wait.
		assertEquals(Arrays.asList(FileManager.STATUS_TYPE_FILE_NOT_FOUND), heard);
	}

	@Test
	public void fileBufInfoOnlyForPartialMP3s() throws Exception {
		// create(null) gives an in-memory database, separate from the app's files.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL(FMNGR);
		File mp3 = File.createTempFile("part", ".mp3");
		Files.copy(Paths.get("stubs/podcasts/morning-1.mp3"), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
		row(db, "u1", mp3.getPath(), 120215, 12000);
		row(db, "u2", mp3.getPath(), 500, 500);
		row(db, "u3", mp3.getPath() + ".gone", 500, 100);
		int[] per = new int[2];
		// An unknown URL gives null and leaves per unchanged at zeros.
		assertNull(FileManager.getFileBufInfo(db, "none", per));
		assertArrayEquals(new int[2], per);
		// For this file, byte offsets map at 6 bytes per ms: 6000 becomes 1000 and 12000–18000
		// becomes 2000–3000.
		assertArrayEquals(new int[][] { { 0, 1000 }, { 2000, 3000 } }, FileManager.getFileBufInfo(db, "u1", per));
		// per is filled with the current length, then the total length.
		assertArrayEquals(new int[] { 12000, 120215 }, per);
		// When curlength equals totlength, the result is null but per is still filled.
		assertNull(FileManager.getFileBufInfo(db, "u2", per));
		assertArrayEquals(new int[] { 500, 500 }, per);
		// A partial row whose file is missing also gives null.
		assertNull(FileManager.getFileBufInfo(db, "u3", per));
		mp3.delete();
	}
}

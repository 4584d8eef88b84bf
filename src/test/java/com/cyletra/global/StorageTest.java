/*
 * Checks storage paths and local-file scanning under Robolectric. The first test pins SPUtil's
 * name rules, where punctuation and spaces are dropped and paths sit under StarPodcast on external
 * storage. The second copies the sample MP3 into folders and checks which files SPContentStore
 * lists, and in what order, for each scan setting. mp3() and names() are shared helpers.
 */
package com.cyletra.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cyletra.stubhost.MediaProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	/**
	 * Creates any missing parent folders; Files.copy throws if the target already exists.
	 */
	private static File mp3(File dir, String name) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/podcasts/morning-1.mp3"), f.toPath());
		return f;
	}

	/**
	 * Asserts the count first, then joins the names, each followed by a comma.
	 */
	private static String names(SPContentStore cs, int n) {
		assertEquals(n, cs.size());
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append(cs.getName(i)).append(',');
		return s.toString();
	}

	@Test
	public void utilPathsAndLocalFiles() {
		String root = SPUtil.getAppRootPath();
		// Reading the root path also creates the folder, as the isDirectory check shows.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/StarPodcast/", root);
		assertTrue(new File(root).isDirectory());
		// "My Feed!" becomes MyFeed and "Ep. 1: Intro!" becomes Ep1Intro with a .MP3 suffix; the
		// URL does not shape the name.
		assertEquals(root + "MyFeed/Ep1Intro.MP3", SPUtil.getLocalFilePath("My Feed!", "Ep. 1: Intro!", "http://h/e.mp3"));
		String a70 = new String(new char[70]).replace('\0', 'a');
		// A 70-character title comes out 64 characters long.
		assertEquals(root + "F/" + a70.substring(6) + ".MP3", SPUtil.getLocalFilePath("F", a70, "u"));
		assertEquals(root + "MyFeed", SPUtil.getLocalDirPath("My Feed!"));
		assertEquals(root + "MyFeed/MyFeed.png", SPUtil.getImagePath("My Feed!"));
		// For /a/b/c.mp3, the dir name is /b/ and the dir path is /a/b/; a bare file name gives an
		// empty path.
		assertEquals("/b/", SPUtil.getTargetDirName("/a/b/c.mp3"));
		assertEquals("/a/b/", SPUtil.getTargetDirPath("/a/b/c.mp3"));
		assertEquals("", SPUtil.getTargetDirPath("c.mp3"));
		assertTrue(SPUtil.isLocalFile("/sdcard/a.mp3"));
		assertFalse(SPUtil.isLocalFile("http://h/a.mp3"));
		// A scheme makes a path non-local, even an upper-case one after a feed: prefix.
		assertFalse(SPUtil.isLocalFile("feed:HTTPS://h/a.xml"));
	}

	@Test
	public void contentStoreListsSubfoldersOnlyWhenAsked() throws Exception {
		// Registers MediaProvider under the "media" authority before the content store queries it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		File ext = Environment.getExternalStorageDirectory(), d = new File(ext, "Pods");
		mp3(d, "Ep 10.mp3");
		mp3(d, "Ep 2.mp3");
		mp3(d, "sub/Ep 1.mp3");
		mp3(ext, "Other/Ep 3.mp3");
		// bad.mp3 holds 100 zero bytes and never appears in any listing, as the counts show.
		Files.write(new File(d, "bad.mp3").toPath(), new byte[100]);
		SPContentStore cs = SPContentStore.getInstance(RuntimeEnvironment.getApplication());
		cs.initContentDB(d.getPath() + "/", false);
		// Without subfolders, only Pods' two files are listed, with Ep 2 before Ep 10 in numeric
		// order.
		assertEquals("Ep 2,Ep 10,", names(cs, 2));
		cs.initContentDB(d.getPath() + "/", true);
		assertEquals("Ep 1,Ep 2,Ep 10,", names(cs, 3));
		cs.initContentDB(null, false);
		// A null path scans beyond Pods: Other/Ep 3 and sub/Ep 1 both appear even though false is
		// passed.
		assertEquals("Ep 1,Ep 2,Ep 3,Ep 10,", names(cs, 4));
	}
}

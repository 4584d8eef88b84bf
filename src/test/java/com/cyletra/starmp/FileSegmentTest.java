/*
 * Plain JUnit checks of FileSegment, which keeps downloaded byte ranges as {start, end} pairs
 * against a target size. The class saves those ranges as a serialized flat int array, which
 * bytes() builds. The tests move the download point with setDownloadPosition, grow the open
 * segment with setDownInc, and merge segments with refreshSeg. They also check completion, byte
 * round trips and unreadable saved data.
 */
package com.cyletra.starmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class FileSegmentTest {
	/**
	 * Serializes the flat int array, giving the saved form that FileSegment and the fmngr rows
	 * use.
	 */
	static byte[] bytes(int... flat) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(b);
		o.writeObject(flat);
		o.close();
		return b.toByteArray();
	}

	@Test
	public void seeksOpenOrPickSegments() {
		FileSegment fs = new FileSegment(0, null);
		fs.setTargetFileSize(1000);
		// Growth goes to the open segment: 0 plus 100 gives {0,100}.
		fs.setDownInc(100);
		assertTrue(fs.setDownloadPosition(50));
		assertFalse(fs.setDownloadPosition(500));
		fs.setDownInc(200);
		// A new segment at 300 must end at 499, one short of the segment open at 500.
		assertFalse(fs.setDownloadPosition(300));
		assertEquals(499, fs.getDownEnd());
		// Position 600 falls inside {500,700}, so that segment is picked, and its end limit reads
		// 0.
		assertFalse(fs.setDownloadPosition(600));
		assertEquals(700, fs.getDnSegEndPos());
		assertEquals(0, fs.getDownEnd());
		assertArrayEquals(new int[][] { { 0, 100 }, { 300, 300 }, { 500, 700 } }, fs.getAvailBuf());
		assertTrue(fs.isExistingPos(50));
		assertFalse(fs.isExistingPos(200));
		// A position equal to the target size, 1000, counts as existing.
		assertTrue(fs.isExistingPos(1000));
		assertFalse(fs.checkDownloadPosition(800));
		// Adding 300 to the picked segment {500,700} takes it to the target, so 800 becomes
		// available below.
		fs.setDownInc(300);
		assertFalse(fs.setDownloadPosition(200));
		assertEquals(200, fs.getDnSegStartPos());
		assertTrue(fs.checkDownloadPosition(800));
		assertTrue(fs.setDownloadPosition(800));
	}

	@Test
	public void refreshDropsEmptyAndJoinsTouchingSegments() throws IOException {
		FileSegment fs = new FileSegment(1000, bytes(0, 99, 100, 200, 200, 300, 400, 400, 500, 600));
		// Position 550 picks the saved segment {500,600}.
		assertFalse(fs.setDownloadPosition(550));
		fs.refreshSeg();
		// The empty {400,400} is dropped, and {0,99}, {100,200} and {200,300} join into {0,300}
		// because each ends at or one short of the next start.
		assertArrayEquals(new int[][] { { 0, 300 }, { 500, 600 } }, fs.getAvailBuf());
		assertEquals(500, fs.getDnSegStartPos());
		assertFalse(fs.bCompleted);
	}

	@Test
	public void completesWhenSegmentsCoverTarget() throws IOException {
		assertTrue(new FileSegment(1000, bytes(0, 1000)).bCompleted);
		// With a target size of 0, the saved data is ignored and the only range is {0,0}.
		assertArrayEquals(new int[][] { { 0, 0 } }, new FileSegment(0, bytes(0, 500)).getAvailBuf());
		FileSegment fs = new FileSegment(1000, bytes(0, 100, 500, 900));
		assertFalse(fs.bCompleted);
		assertFalse(fs.setDownloadPosition(600));
		fs.setDownInc(100);
		// Growing {500,900} by 100 reaches 1000; after refreshSeg the open segment moves to the
		// gap at 0 and is limited to 499.
		fs.refreshSeg();
		assertEquals(0, fs.getDnSegStartPos());
		assertEquals(499, fs.getDownEnd());
		assertFalse(fs.bCompleted);
		fs.setDownInc(400);
		fs.refreshSeg();
		// Adding 400 takes {0,100} to 500, where it joins {500,1000} to cover the whole target.
		assertArrayEquals(new int[][] { { 0, 1000 } }, fs.getAvailBuf());
		assertTrue(fs.bCompleted);
	}

	@Test
	public void byteFormRoundTrips() throws IOException {
		FileSegment fs = new FileSegment(1000, bytes(0, 100, 300, 450));
		int[][] segs = { { 0, 100 }, { 300, 450 } };
		assertArrayEquals(segs, FileSegment.getIntIntArray(fs.getByteArray()));
		FileSegment back = new FileSegment(1000, fs.getByteArray());
		assertArrayEquals(segs, back.getAvailBuf());
		// The current size is the sum of the segment lengths: 100 + 150 = 250.
		assertEquals(250, back.getCurFileSize());
		assertNull(FileSegment.getIntIntArray(null));
	}

	@Test
	public void unreadableSavedBytesStartOver() {
		byte[] junk = { 1, 2, 3 };
		// Bytes that are not a serialized array reset the state to {0,0}; getIntIntArray returns
		// null for them instead of throwing.
		FileSegment fs = new FileSegment(1000, junk);
		assertArrayEquals(new int[][] { { 0, 0 } }, fs.getAvailBuf());
		assertFalse(fs.bCompleted);
		assertNull(FileSegment.getIntIntArray(junk));
	}
}

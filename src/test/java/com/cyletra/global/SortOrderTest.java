/*
 * Plain JUnit checks of ordering rules: NaturalCompare on titles, HistoryItem under each sort
 * mode, and the natural order of FeedItem. sorted() sets the static HistoryItem.mSortType, which
 * every later compareTo reads, so each call fixes the mode before sorting.
 */
package com.cyletra.global;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SortOrderTest {
	/**
	 * Only the sign of the comparison is tested, so any magnitude the comparator returns is
	 * allowed.
	 */
	private static int cmp(String a, String b) {
		return Integer.signum(NaturalCompare.compare(a, b));
	}

	/**
	 * Maps the test's arguments into HistoryItem's constructor order: feed, then episode index,
	 * then episode title, then position and time.
	 */
	private static HistoryItem h(String feed, String ep, int epi, int pos, long time) {
		return new HistoryItem(0, feed, epi, ep, "u", pos, time, 0);
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the array, and Collections.sort reorders it
	 * in place. mSortType stays set after the call returns.
	 */
	private static List<HistoryItem> sorted(int mode, HistoryItem... items) {
		HistoryItem.mSortType = mode;
		List<HistoryItem> l = Arrays.asList(items);
		Collections.sort(l);
		return l;
	}

	@Test
	public void naturalCompareReadsDigitRunsAsNumbers() {
		// Digit runs compare as numbers: 2 < 10, and 007 equals 7, so "Ep 007b" ties "Ep 7b".
		// After an equal number, c > b decides. A letter sorts after a digit, and a shorter string
		// sorts before the same string with more text after it.
		assertEquals(-1, cmp("Ep 2", "Ep 10"));
		assertEquals(-1, cmp("Ep 12", "Ep 13"));
		assertEquals(0, cmp("Ep 007b", "Ep 7b"));
		assertEquals(1, cmp("Ep 7c", "Ep 007b"));
		assertEquals(1, cmp("Ep a", "Ep 1"));
		assertEquals(-1, cmp("Ep 1", "Ep 1 part"));
	}

	@Test
	public void historySortModes() {
		HistoryItem a = h("B", "x", 1, 0, 100), b = h("A", "z", 2, 0, 300), c = h("A", "y", 3, 0, 200);
		// SORT_TIME puts the newest first: times 300, 200, 100 give b, c, a.
		assertEquals(Arrays.asList(b, c, a), sorted(HistoryItem.SORT_TIME, a, b, c));
		// SORT_AZ puts feed A before B; within A, c (title y, index 3) comes before b (title z,
		// index 2).
		assertEquals(Arrays.asList(c, b, a), sorted(HistoryItem.SORT_AZ, a, b, c));
		// SORT_ZA puts feed B first and gives the reverse of the AZ order, even though the input
		// starts in a different order.
		assertEquals(Arrays.asList(a, b, c), sorted(HistoryItem.SORT_ZA, c, a, b));
	}

	@Test
	public void unplayedHistoryOrdersByEpisodeThenPosition() {
		HistoryItem a = h("A", "x", 2, 500, 0), b = h("B", "y", 1, 900, 0), c = h("C", "z", 2, 100, 0);
		// When every time is 0, the order ignores feed names even under SORT_ZA. Episode index 1
		// (b) comes first, then the two index-2 items by position, 100 (c) before 500 (a).
		assertEquals(Arrays.asList(b, c, a), sorted(HistoryItem.SORT_ZA, a, b, c));
	}

	@Test
	public void feedsSortHighestIdFirst() {
		FeedItem[] f = new FeedItem[3];
		int[] ids = { 3, 7, 5 };
		for (int i = 0; i < 3; i++) {
			f[i] = new FeedItem();
			f[i].id = ids[i];
		}
		Arrays.sort(f);
		assertEquals(7, f[0].id);
		assertEquals(5, f[1].id);
		assertEquals(3, f[2].id);
	}
}

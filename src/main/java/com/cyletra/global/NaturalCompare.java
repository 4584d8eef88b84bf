/*
 * Compares two strings for sorting, with runs of digits taken as numbers. Each string is walked
 * with its own index, because digit runs of unequal length advance them by different amounts. The
 * result is a signed difference, not only -1, 0 or 1, and isDigit counts only ASCII 0 to 9 as
 * digits.
 */
package com.cyletra.global;

/**
 * Natural order: runs of digits compare by their value, so "Ep 2" sorts before "Ep 10"; other
 * characters compare one by one.
 */
public class NaturalCompare {
	public static int compare(String a, String b) {
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			if (isDigit(a.charAt(i)) && isDigit(b.charAt(j))) {
				int si = i, sj = j;
				while (i < a.length() && isDigit(a.charAt(i))) i++;
				while (j < b.length() && isDigit(b.charAt(j))) j++;
				// Leading zeros dropped, a longer run is a larger value; runs of equal length
				// compare digit by digit.
				String na = a.substring(si, i).replaceFirst("^0+", "");
				String nb = b.substring(sj, j).replaceFirst("^0+", "");
				// Example: "Ep 2" against "Ep 10" reaches the runs "2" and "10", of lengths 1 and
				// 2, so the result is -1. "09" and "9" both become "9", so the loop goes on, and
				// an all-zero run becomes empty and equals any other all-zero run.
				int c = (na.length() != nb.length()) ? na.length() - nb.length() : na.compareTo(nb);
				if (c != 0) return c;
			} else {
				if (a.charAt(i) != b.charAt(j)) return a.charAt(i) - b.charAt(j);
				i++;
				j++;
			}
		}
		// The string with characters left sorts after the other.
		return (a.length() - i) - (b.length() - j);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}

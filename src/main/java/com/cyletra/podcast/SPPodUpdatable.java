/*
 * Declares one update callback that takes a type code and four strings.
 */
package com.cyletra.podcast;

public interface SPPodUpdatable
{
	void update(int type, String title, String auth, String url, String extra);
}

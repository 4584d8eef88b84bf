/*
 * Declares two ways to start playback: by stored feed and episode ids with a position, or by feed
 * URL and episode.
 */
package com.cyletra.podcast;

import com.cyletra.global.EpisodeItem;

public interface SPPodPlayable
{
	void play(int feedId, int epiId, int pos);
	void play(String feedUrl, EpisodeItem epi);
}

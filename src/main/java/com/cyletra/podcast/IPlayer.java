/*
 * Declares player operations: seek and start at an int position, stop, and a skin update.
 */
package com.cyletra.podcast;

public interface IPlayer
{
	int seekTo(int nPos);
	int startPlay(int nPos);
	void stopPlay();
	void updateSkin();
}

/*
 * Checks PlayerState's star points and its reports to listeners. Star points stay sorted:
 * addStarPoint returns the index the value went to, or -1 for a value already present.
 * delStarPoint of an absent value changes nothing. State and position changes are heard only while
 * the UI is marked alive.
 */
package com.cyletra.global;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlayerStateTest {
	private final PlayerState ps = PlayerState.getInstance();

	@Test
	public void starPointsStaySortedWithoutDuplicates() {
		ps.removeAllStarPoint();
		// Traced: 5000 goes to index 0, then 1000 goes before it at 0, 3000 goes between them at
		// 1, and 9000 goes at the end, at 3.
		assertEquals(0, ps.addStarPoint(5000));
		assertEquals(0, ps.addStarPoint(1000));
		assertEquals(1, ps.addStarPoint(3000));
		assertEquals(3, ps.addStarPoint(9000));
		assertEquals(-1, ps.addStarPoint(3000));
		ps.delStarPoint(3000);
		ps.delStarPoint(4000);
		assertEquals(Arrays.asList(1000, 5000, 9000), ps.getStarPositionList());
	}

	@Test
	public void reportsChangesAndRepeatedErrorsToLiveUI() {
		final List<String> heard = new ArrayList<String>();
		ps.setOnPlayStateChangedListener((o, n, r) -> heard.add(o + ">" + n + "/" + r + "@" + ps.getCurState()));
		ps.setOnPositionChangedListener(new PlayerState.OnPositionChangedListener() {
			public void OnPositionChanged(int pos) {
				heard.add("pos" + pos);
			}

			public void OnAvailablePositionChanged(int[][] buf) {
			}
		});
		ps.initSong();
		// While the UI is marked not alive, the state change and position below are stored but not
		// reported.
		ps.setUIAlive(false);
		ps.setCurState(PlayerState.STATE_PLAYING, PlayerState.REASON_USER);
		ps.setPlayPosition(7);
		assertEquals(PlayerState.STATE_PLAYING, ps.getCurState());
		ps.setUIAlive(true);
		ps.setCurState(PlayerState.STATE_PLAYING, PlayerState.REASON_USER);
		ps.setCurState(PlayerState.STATE_PAUSED, PlayerState.REASON_USER);
		ps.setCurState(PlayerState.STATE_PAUSED, PlayerState.REASON_NOCONN);
		ps.setCurState(PlayerState.STATE_PAUSED, PlayerState.REASON_COMPLETED);
		assertEquals(PlayerState.REASON_COMPLETED, ps.getReason());
		ps.setPlayPosition(7);
		ps.setPlayPosition(8);
		// Of the four state calls after the UI returns, two are heard. One is the switch to a new
		// state, reported while getCurState still returns the old state. The other is a repeat of
		// the same state with a new reason. Position 7 was already stored, so only 8 is heard.
		assertEquals("[1>2/110@1, 2>2/400@2, pos8]", heard.toString());
	}
}

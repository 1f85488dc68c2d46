/*
 * Checks Playlist's advance rules on asset-only playlists. Manual steps ignore repeat-one.
 * Previous wraps to the last track only under repeat-all. Shuffle visits every track once before
 * advance reports the end.
 */
package nl.galvenex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** How a playlist moves on: the branches the screen's buttons do not reach at a track's end. */
public class AdvanceRulesTest {

	@Test
	public void stepsByHandIgnoreRepeatOneAndOnlyRepeatAllWrapsBackwards() {
		Playlist list = playlist(3);
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(0);
		// MANUAL moves on even under ONE_TRACK, here from index 0 to 1.
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		// With repeat off, previous at the first track fails and the index stays 0.
		assertFalse(list.previous());
		assertEquals(0, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from 0 to the last index of three tracks, 2.
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceARound() {
		// Ten rounds, because a single shuffled order could pass by luck.
		for (int round = 0; round < 10; round++) {
			Playlist list = playlist(5);
			list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			List<Integer> order = new ArrayList<Integer>();
			// The loop ends when advance returns false, so order holds exactly one round.
			while (list.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
				order.add(list.getCurrentIndex());
			}
			// Five distinct indices in five entries means no track repeated and none missed.
			assertEquals(5, new HashSet<Integer>(order).size());
			assertEquals(5, order.size());
		}
	}

	/**
	 * Builds a playlist of size asset tracks named Track 0 upward.
	 */
	private static Playlist playlist(int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("Track " + i, "", "track" + i + ".wav", Playlist.Source.ASSET));
		}
		return new Playlist("Rules/list", "Rules", items);
	}
}

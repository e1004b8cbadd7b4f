/*
 * Tests Playlist's own rules with no screen: shuffled and sequential advancing, wrapping of manual
 * steps, a write-and-read round trip through PlaylistFile, and TimeFormatter output.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	/**
	 * Builds size asset tracks whose file name, title and description are all "track_i.wav".
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track_" + i + ".wav";
			types[i] = "asset";
		}
		return new Playlist.PlaylistBuilder("Rules/list", "Rules").addTracks(files, files, files, types).build();
	}

	@Test
	public void shuffledPlaylistPlaysEachTrackOnceFromTheCurrentOneThenStops() {
		Playlist list = playlist(8);
		// With shuffle on and index 5 current, TRACK_ENDED advances start at 5 and return false
		// once all 8 tracks have played once each.
		list.setCurrentIndex(5);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();

		List<Integer> played = new ArrayList<>();
		do {
			played.add(list.getCurrentIndex());
		} while (list.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(5, (int) played.get(0));
		assertEquals(8, played.size());
		assertEquals(8, played.stream().distinct().count());

		// Back in SEQUENTIAL mode, the next after 3 is 4, whatever the shuffled order was.
		list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		list.setCurrentIndex(3);
		list.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals("sequential play ignores the shuffled order", 4, list.getCurrentIndex());
	}

	@Test
	public void manualStepsWrapAndTheSavedFileKeepsPlayOrderAndPlace() throws Exception {
		Playlist list = playlist(3);
		// With repeat off, previous from index 0 wraps to 2, and a MANUAL advance from 2 wraps
		// back to 0.
		list.previous();
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());

		list.setCurrentIndex(1);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.shuffle();
		// The read-back list must match the written one in items, play order, repeat mode and
		// folder, which is the builder's second argument. Its timestamp must be under a minute
		// old.
		new Playlist.PlaylistFile(list).write(RuntimeEnvironment.getApplication(), "rules.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.open(RuntimeEnvironment.getApplication(), "rules.json");
		Playlist read = file.getPlaylist(RuntimeEnvironment.getApplication());

		assertTrue(read.isIdenticalTo(list));
		assertTrue(read.hasSameOrder(list));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals("Rules", read.folder);
		assertFalse(file.hasFailed());
		assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
	}

	@Test
	public void timesReadAsMinutesAndSecondsOrWithHours() {
		// A negative time shows "0:00"; 61999 ms truncates to 61 s, giving "1:01"; 3723000 ms is 1
		// h 2 min 3 s, giving "1:02:03".
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("1:01", TimeFormatter.format(61999));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}

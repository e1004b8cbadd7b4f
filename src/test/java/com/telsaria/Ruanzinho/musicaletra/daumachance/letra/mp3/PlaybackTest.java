/*
 * Drives the Audio466035 screen through Robolectric and checks what AudioService and the on-screen
 * controls show after row taps, button clicks, seek-bar moves and menu items. openScreen registers
 * two tracks as playable, with their lengths in milliseconds, before the activity is built. Once
 * the screen has settled, it keeps the AudioService instance taken from host for the asserts.
 * Every helper that acts on the screen ends with host.settle(), so no assert runs straight after a
 * click. Repeat and shuffle choices are checked both in the SharedPreferences file that prefs
 * opens and in the toasts and indicator colours.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	private Audio466035 screen;
	private AudioService service;

	@Before
	public void openScreen() {
		// Only track_02 (3000 ms) and track_03 (5000 ms) are registered. Row 0's track is left
		// out, which trackThatCannotPlayShowsTheError depends on when it taps row 0.
		host = new Host();
		host.playable("Audio466035/track_02.wav", 3000);
		host.playable("Audio466035/track_03.wav", 5000);
		screen = Robolectric.buildActivity(Audio466035.class).setup().get();
		host.settle();
		// This one service reference is shared by all asserts of a test, so it must be taken after
		// the screen has been set up and settled.
		service = host.service(AudioService.class);
	}

	/**
	 * getChildAt counts laid-out child views, so index is the row position only while the list
	 * shows from its first row; these short lists fit on screen unscrolled.
	 */
	private void tapRow(int index) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
		host.settle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Plays until the current track ends.
	 */
	private void playOut(int millis) {
		// Advances the main looper clock by the track length plus a 100 ms margin, e.g. 3000
		// becomes 3100 ms, so the end of a 3 s track falls inside the idled window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 100));
		host.settle();
	}

	@Test
	public void tappedTrackPlaysAndTheControlsFollowIt() {
		// Row 1 is expected to last "0:03", matching the 3000 ms registered for track_02; while it
		// plays, play is hidden and pause is shown in its place.
		tapRow(1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Chuva de Verão", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// After a pause and a resume the playlist index is still 1, so resuming carries on with
		// the same track rather than moving on.
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		// next and then prev step from index 1 to 2 and back, and the total time follows each
		// track, 5000 ms giving "0:05".
		click(R.id.next);
		assertEquals("Estrada Longa", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		click(R.id.prev);
		assertEquals("Chuva de Verão", text(R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek is fired through the bar's own listener with fromUser true, as a drag would
		// send it. The service position, the current-time label and the bar's progress must then
		// all agree on 2000 ms, shown as "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.settle();
		assertEquals(2000, service.getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2000, seekBar.getProgress());
	}

	@Test
	public void trackThatCannotPlayShowsTheError() {
		// Row 0's asset was never registered with host.playable, so the service ends Stopped, play
		// stays visible and the title shows the failure text with the track's name.
		tapRow(0);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("Unable to play Canção da Manhã", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void endOfTrackMovesOnAsTheRepeatModeSays() {
		// With repeat off, playing out the last row's 5000 ms stops playback instead of wrapping
		// to the first row.
		tapRow(2);
		playOut(5000);
		assertEquals("off: stop after the last", AudioService.PlaybackState.Stopped, service.getState());

		// One click of the repeat indicator gives repeat-one, shown by index 1 still being current
		// and playing after its 3000 ms end.
		click(R.id.indicator_repeat);
		tapRow(1);
		playOut(3000);
		assertEquals("one track: the same again", 1, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		// A second click gives repeat-all: row 1 ends into row 2, and row 2's end wraps to index
		// 0.
		click(R.id.indicator_repeat);
		playOut(3000);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		playOut(5000);
		assertEquals("all tracks: wrap", 0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatAreStoredAndShown() {
		Context app = screen.getApplicationContext();
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		// The filter before any click is kept as the inactive look, to compare against once both
		// modes have been turned off again from the menu.
		PorterDuffColorFilter inactive = (PorterDuffColorFilter) shuffle.getColorFilter();

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs(app).getString("PLAYLIST_MODE", null));
		PorterDuffColorFilter active = (PorterDuffColorFilter) shuffle.getColorFilter();
		// The active look is the track title's text colour applied with SRC_IN; the repeat
		// indicator is later expected to carry the same filter.
		assertEquals(new PorterDuffColorFilter(((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor(),
				PorterDuff.Mode.SRC_IN), active);

		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs(app).getString("REPEAT_MODE", null));
		assertEquals(active, ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getColorFilter());

		// The menu items set each mode directly instead of cycling it, storing SEQUENTIAL and OFF
		// and restoring the inactive filter on both indicators.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
		assertEquals("SEQUENTIAL", prefs(app).getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs(app).getString("REPEAT_MODE", null));
		assertEquals(inactive, shuffle.getColorFilter());
		assertEquals(inactive, ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
	}

	@Test
	public void aStoredShuffleShufflesTheNewPlaylist() {
		// commit writes synchronously, so the stored SHUFFLE mode is already in the file when each
		// new screen reads it.
		prefs(screen).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		// The current track stays first, so by chance a new order may still play on as listed.
		for (int start = 0; start < 30 && !"Estrada Longa".equals(text(R.id.track_title)); start++) {
			// Each pass builds a fresh Host and screen and presses next. The loop stops as soon as
			// the title reads "Estrada Longa". After 30 tries it gives up, and the assert below
			// fails.
			host = new Host();
			screen = Robolectric.buildActivity(Audio466035.class).setup().get();
			host.settle();
			click(R.id.next);
		}
		assertEquals("Estrada Longa", text(R.id.track_title));
	}

	@Test
	public void menuSharesWhatPlaysStopsAndTellsThereIsNoCurrentTrack() {
		tapRow(1);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Chuva de Verão", share.getStringExtra(Intent.EXTRA_TEXT));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("No track", text(R.id.track_title));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/**
	 * Opens the private preferences file named after the AudioActivity class, where the screens
	 * store PLAYLIST_MODE and REPEAT_MODE as enum names.
	 */
	private static android.content.SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.AudioActivity", Context.MODE_PRIVATE);
	}
}

/*
 * Checks how Audio466233 obtains its playlist. It is expanded from an M3U when the saved JSON file
 * is missing, stale or unreadable, loaded from that file otherwise, and saved again when the
 * screen stops. Outcomes are read through the rows the screen shows, the status
 * Audio466233_PlaylistManager.readStatus returns, and the local broadcasts that statuses collects.
 * Remote expansion runs against a LocalServer. The last two tests check that AudioService plays
 * from a playlist that had to be expanded, and keeps its current track when the playlist is
 * reloaded in another order.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpansionTest {
	/**
	 * Prefix of the manager's broadcast and action names; statuses and the EXPAND intent append
	 * their suffix to it.
	 */
	private static final String MANAGER = "com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.";
	private static final String APP = "com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * The JSON file in the app's files directory that tests read, edit, overwrite or delete to
	 * steer the next load.
	 */
	private final File savedFile = new File(app.getFilesDir(), "Audio466233_playlist.json");

	/**
	 * Returns the controller rather than the activity, so a test can later pause, stop or restart
	 * that same screen.
	 */
	private ActivityController<Audio466233> start() {
		ActivityController<Audio466233> screen = Robolectric.buildActivity(Audio466233.class).setup();
		host.settle();
		return screen;
	}

	/**
	 * Reads text1 of each laid-out child, so only rows that have views in the RecyclerView are
	 * listed.
	 */
	private static List<String> rows(Audio466233 screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		return rows;
	}

	/**
	 * Renames the second track in the saved file and dates the file the given hours back.
	 */
	private void editSavedFile(String title, int hoursOld) throws Exception {
		// Reads the file as UTF-8, renames items[1] and sets timestamp to now minus hoursOld
		// hours. For example, 25 hours gives now minus 90,000,000 ms; the L keeps that product a
		// long.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile.toPath()), StandardCharsets.UTF_8));
		json.getJSONArray("items").getJSONObject(1).put("title", title);
		json.put("timestamp", System.currentTimeMillis() - hoursOld * 3600000L);
		write(json.toString());
	}

	private void write(String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(savedFile)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Registers a receiver for one manager broadcast and returns a list that each later broadcast
	 * appends its STATUS extra to. It has to be called before the action whose broadcast is
	 * expected.
	 */
	private List<String> statuses(String broadcast) {
		final List<String> statuses = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.STATUS"));
			}
		}, filter(MANAGER + broadcast));
		return statuses;
	}

	/**
	 * An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category, so it is
	 * added here for the manager's broadcasts to be caught.
	 */
	static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	@Test
	public void firstStartExpandsTheAssetM3uAndSavesIt() {
		// Registered before start, so the broadcast sent during the first start is caught;
		// NOT_FOUND means there was no saved file yet.
		List<String> notLoaded = statuses("broadcast.PLAYLIST_NOT_LOADED");
		Audio466233 screen = start().get();

		assertEquals(Arrays.asList("NOT_FOUND"), notLoaded);
		assertEquals(Arrays.asList("Noite Estrelada", "Mar Aberto"), rows(screen));
		assertTrue(savedFile.exists());
		// After expanding, the file exists and the recorded status is SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio466233_PlaylistManager.readStatus(app));
	}

	@Test
	public void savedFileIsLoadedOnStartAndRestartAndSavedOnStop() throws Exception {
		ActivityController<Audio466233> first = start();
		// The first screen stays open while the file is edited. A second screen then shows the
		// edited title, so a 23-hour-old file is still loaded.
		editSavedFile("Mar Calmo", 23);
		assertEquals(Arrays.asList("Noite Estrelada", "Mar Calmo"), rows(start().get()));

		// Stopping the first screen leaves the status at SAVED. The file is then edited again, and
		// restarting that same controller shows "Mar Bravo", so a restart reloads from the file.
		first.pause().stop();
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio466233_PlaylistManager.readStatus(app));
		editSavedFile("Mar Bravo", 1);
		first.restart().start().resume();
		host.settle();
		assertEquals(Arrays.asList("Noite Estrelada", "Mar Bravo"), rows(first.get()));
	}

	@Test
	public void fileOlderThanADayIsStaleAndTheM3uIsExpandedAgain() throws Exception {
		start();
		// 25 hours is past a day, so the edited title is dropped, the M3U's titles come back and
		// the broadcast reports STALE.
		editSavedFile("Mar Calmo", 25);
		List<String> notLoaded = statuses("broadcast.PLAYLIST_NOT_LOADED");
		assertEquals(Arrays.asList("Noite Estrelada", "Mar Aberto"), rows(start().get()));
		assertEquals(Arrays.asList("STALE"), notLoaded);
	}

	@Test
	public void unreadableFileAndFailingExpansionEndInTheirErrorStatuses() throws Exception {
		// Text that is not JSON gives ERROR_LOADING, and the screen still shows the two tracks
		// expanded from the M3U.
		write("not a playlist");
		List<String> notLoaded = statuses("broadcast.PLAYLIST_NOT_LOADED");
		Audio466233 screen = start().get();
		assertEquals(Arrays.asList("ERROR_LOADING"), notLoaded);
		assertEquals(Arrays.asList("Noite Estrelada", "Mar Aberto"), rows(screen));

		List<String> errors = statuses("broadcast.ERROR");
		// With the current playlist set to null, starting the EXPAND action directly makes the
		// manager both broadcast and record ERROR_EXPANDING.
		Audio466233_PlaylistManager.setCurrentPlaylist(null);
		app.startService(new Intent(MANAGER + "action.EXPAND", null, app, Audio466233_PlaylistManager.class));
		host.settle();
		assertEquals(Arrays.asList("ERROR_EXPANDING"), errors);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio466233_PlaylistManager.readStatus(app));
	}

	@Test
	public void remoteM3uExpandsIntoItsTracksAndAnUnreachableOneFails() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// The served list holds a relative path, a live URL with length -1 and a bare line
			// with no EXTINF before it.
			server.serve("/lists/radio.m3u", 200, "audio/x-mpegurl",
					"#EXTM3U\n#EXTINF:215,Canção Remota\nsong.mp3\n#EXTINF:-1,Rádio ao Vivo\n" + server.url("/live") + "\nplain.mp3\n");
			Playlist playlist = new Playlist.PlaylistBuilder("Remote/radio", "Rádio")
					.addTracks(new String[]{"intro.wav", server.url("/lists/radio.m3u")}, new String[]{"Intro", "Lista"},
							new String[]{"Olá", ""}, new String[]{"asset", "url"}).build();

			// Four items result: the asset, then the three entries of the remote list. The
			// relative song.mp3 resolves against the list's own URL to /lists/song.mp3, the -1
			// entry is a stream, and the bare entry takes its file name as title.
			assertEquals(4, playlist.size());
			assertEquals("Intro", playlist.getItem(0).title);
			assertTrue(playlist.getItem(0).isAsset());
			assertEquals("Canção Remota", playlist.getItem(1).title);
			assertEquals(server.url("/lists/song.mp3"), playlist.getItem(1).uri);
			assertTrue(playlist.getItem(1).isDownloadable());
			assertTrue(playlist.getItem(2).type.isStream());
			assertEquals("plain.mp3", playlist.getItem(3).title);

			// A list URL the server does not serve makes build return null rather than a playlist
			// without that entry.
			assertNull(new Playlist.PlaylistBuilder("Remote/none", "None").addTracks(new String[]{server.url("/missing.m3u")},
					new String[]{"Lista"}, new String[]{""}, new String[]{"url"}).build());
		}
	}

	@Test
	public void refreshReExpandsWithItsProgressShownOnlyForAnExpandablePlaylist() {
		Audio466233 screen = start().get();
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

		// While the refresh runs, the item's action view is a ProgressBar; after settling it is
		// removed and the status is SAVED again.
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.settle();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio466233_PlaylistManager.readStatus(app));

		// Audio466035 has no refresh item and leaves no playlist file of its own, so only
		// Audio466233's playlist is expandable.
		Audio466035 songs = Robolectric.buildActivity(Audio466035.class).setup().get();
		host.settle();
		assertNull(((Toolbar) songs.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		assertFalse(new File(app.getFilesDir(), "Audio466035_playlist.json").exists());
	}

	@Test
	public void aPlayWaitingForAPlaylistThatHadToBeExpandedPlaysFromTheExpansion() {
		host.playable("Audio466233/song_02.wav", 3000);
		start();
		AudioService service = host.service(AudioService.class);
		service.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "Outra").addTracks(new String[]{"a.wav"},
				new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build());
		// The service holds an unrelated playlist and the saved file is gone. The PLAY intent
		// below therefore cannot use either, yet the service ends up playing index 1 of the
		// expanded list, "Mar Aberto".
		assertTrue(savedFile.delete());

		// The play that a finished download sends, as the screen builds it.
		app.startService(new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(APP + "extra.TRACK_INDEX", 1)
				.putExtra(APP + "extra.PLAYLIST_ID", "Audio466233/playlist_893672_702461_466233")
				.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio466233_PlaylistManager.createLoadIntent(app, "Audio466233_playlist.json"), 0)));
		host.settle();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Mar Aberto", service.getCurrentItem().title);
	}

	@Test
	public void aReloadedPlaylistInAnotherOrderKeepsThePlayingTrackCurrent() throws Exception {
		host.playable("Audio466233/song_02.wav", 3000);
		Audio466233 screen = start().get();
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		// Row 1, "Mar Aberto", is playing when the file is rewritten with the two tracks swapped.
		host.settle();
		TrackInfoAndShareTest.savePlaylist(new String[]{"song_02.wav", "song_01.wav"}, new String[]{"Mar Aberto", "Noite Estrelada"},
				new String[]{"asset", "asset"});

		// The new screen lists the swapped order, and the service's current index now points at
		// "Mar Aberto" in that order.
		assertEquals(Arrays.asList("Mar Aberto", "Noite Estrelada"), rows(start().get()));
		Playlist playing = host.service(AudioService.class).getPlaylist();
		assertEquals("Mar Aberto", playing.getItem(playing.getCurrentIndex()).title);
	}
}

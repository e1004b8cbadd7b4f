/*
 * Tests the Track info and Share entries of a row's context menu on both screens. contextMenu and
 * savePlaylist are also used by other test classes. contextMenu long-presses a row and clicks a
 * menu entry by its title. savePlaylist writes Audio466233_playlist.json so that the next
 * Audio466233 built loads the given tracks. Asset tags are fed to ShadowMediaMetadataRetriever;
 * stream details come from a LocalServer status page.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndShareTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();

	/**
	 * Long-presses a row and picks an entry of its context menu.
	 */
	static void contextMenu(Host host, Activity screen, int row, String entry) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		// The long press must show an AlertDialog whose adapter items are MenuItems. The entry is
		// matched by title, and an entry not found raises an AssertionError naming it.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("No " + entry + " in the context menu");
	}

	/**
	 * Saves Audio466233's playlist file with the given tracks, so that its screen loads them.
	 */
	static Playlist savePlaylist(String[] uris, String[] titles, String[] types) throws Exception {
		// Descriptions are blank. The builder gets the id and title that Audio466233 uses, and the
		// file gets the name that screen reads.
		String[] descriptions = new String[uris.length];
		Arrays.fill(descriptions, "");
		Playlist playlist = new Playlist.PlaylistBuilder("Audio466233/playlist_893672_702461_466233", "Mais Músicas")
				.addTracks(uris, titles, descriptions, types).build();
		new Playlist.PlaylistFile(playlist).write(RuntimeEnvironment.getApplication(), "Audio466233_playlist.json");
		return playlist;
	}

	private static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden view yields "", so absent and empty fields compare alike.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static String share(Activity screen) {
		// Takes the next started activity off the queue, so each call checks the share sent by one
		// action.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void assetTrackInfoShowsItsTagsAndSurvivesARotation() throws Exception {
		for (String asset : new String[]{"Audio466035/track_01.wav", "Audio466233/song_01.wav"}) {
			try (AssetFileDescriptor track = app.getAssets().openFd(asset)) {
				// Tags are keyed by the asset's start offset, which has to match the data source
				// the screen sets for that asset for them to be returned.
				DataSource source = DataSource.toDataSource("asset@" + track.getStartOffset());
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Banda Azul");
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
			}
		}
		ActivityController<Audio466035> controller = Robolectric.buildActivity(Audio466035.class).setup();
		host.settle();
		contextMenu(host, controller.get(), 0, "Track info");

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Canção da Manhã", shown(info, R.id.title_text));
		assertEquals("Banda Azul", shown(info, R.id.artist_text));
		// No album was added, so its view is hidden and reads "".
		assertEquals("", shown(info, R.id.album_text));
		assertEquals("1999", shown(info, R.id.year_text));
		assertEquals("O sol abriu a janela\nE a manhã entrou cantando", shown(info, R.id.description_text));

		controller.recreate();
		host.settle();
		// Android shows a managed dialog again after a rotation; Robolectric leaves that out.
		assertTrue(controller.get().showingTrackInfo);
		// The test shows dialog 2 itself; a new dialog instance must appear with the same tags.
		controller.get().showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored != info && restored.isShowing());
		assertEquals("Banda Azul", shown(restored, R.id.artist_text));
		assertEquals("1999", shown(restored, R.id.year_text));

		Audio466233 more = Robolectric.buildActivity(Audio466233.class).setup().get();
		host.settle();
		contextMenu(host, more, 0, "Track info");
		Dialog moreInfo = ShadowDialog.getLatestDialog();
		assertEquals("Noite Estrelada", shown(moreInfo, R.id.title_text));
		assertEquals("Banda Azul", shown(moreInfo, R.id.artist_text));
		assertEquals("1999", shown(moreInfo, R.id.year_text));
	}

	@Test
	public void assetTrackInfoAskedJustBeforeARotationOpensWhileThePlaylistLoads() {
		ActivityController<Audio466233> controller = Robolectric.buildActivity(Audio466233.class).setup();
		host.settle();
		((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Track info is picked and the screen is recreated before settling. Once dialog 3 is shown
		// and the host settles, the info for row 0 opens.
		shadowOf(menu).clickOnItem(0);
		// Confirms that item 0, clicked blind above, was Track info.
		assertEquals("Track info", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());

		controller.recreate();
		// Android prepares the progress dialog again after a rotation; Robolectric leaves that out.
		controller.get().showDialog(3);
		host.settle();
		assertEquals("Noite Estrelada", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	/**
	 * Audio466233 with one live stream, whose server answers its status page with the given page,
	 * showing that stream's info.
	 */
	private Audio466233 streamScreen(LocalServer server, String statusPage) throws Exception {
		// The status page is served at /7.html, and the playlist holds one stream at /stream on
		// the same server.
		server.serve("/7.html", 200, "text/html", statusPage);
		savePlaylist(new String[]{server.url("/stream")}, new String[]{"Rádio"}, new String[]{"stream"});
		Audio466233 screen = Robolectric.buildActivity(Audio466233.class).setup().get();
		host.settle();
		contextMenu(host, screen, 0, "Track info");
		return screen;
	}

	@Test
	public void streamInfoComesFromItsServersStatusPage() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// The fields are read in this order: 3 is listeners, 1 is online, 9 is peak, 100 is
			// max, 2 is unique and 128 is bitrate. Everything after the sixth comma, its own comma
			// included, is the song.
			streamScreen(server, "<html><body>3,1,9,100,2,128,Artista - Canção, Parte 2</body></html>");

			Dialog info = ShadowDialog.getLatestDialog();
			String nl = System.getProperty("line.separator");
			// The title is the stream name, a blank line, then the song, joined with the platform
			// line separator.
			assertEquals("Rádio" + nl + nl + "Artista - Canção, Parte 2", shown(info, R.id.title_text));
			assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 9" + nl
					+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
			assertEquals("", shown(info, R.id.artist_text));
		}
	}

	@Test
	public void streamWhoseServerFailsIsNotAskedAgain() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// A body that does not parse leaves only the name as title and hides the stats.
			Audio466233 screen = streamScreen(server, "<html><body>not a status line</body></html>");
			Dialog info = ShadowDialog.getLatestDialog();
			assertEquals("Rádio", shown(info, R.id.title_text));
			assertEquals("", shown(info, R.id.shoutcast_text));
			info.dismiss();
			contextMenu(host, screen, 0, "Track info");
			assertEquals("Rádio", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
			// Opening the info again does not fetch the page a second time; the server counts one
			// hit.
			assertEquals(1, server.hits("/7.html"));
		}
	}

	@Test
	public void shareSendsTheListeningToTextOfATrackWithAndWithoutTags() throws Exception {
		Audio466035 songs = Robolectric.buildActivity(Audio466035.class).setup().get();
		host.settle();
		contextMenu(host, songs, 0, "Share");
		assertEquals("Listening to Canção da Manhã", share(songs));

		Playlist playlist = savePlaylist(new String[]{"song_01.wav", "http://radio.example/live"}, new String[]{"Noite Estrelada", "Rádio"},
				new String[]{"asset", "stream"});
		// Artist and year are set on item 0 and the file is rewritten, so the share appends
		// "(artist, year)".
		playlist.getItem(0).artist = "Banda Azul";
		playlist.getItem(0).year = "1999";
		new Playlist.PlaylistFile(playlist).write(app, "Audio466233_playlist.json");
		Audio466233 more = Robolectric.buildActivity(Audio466233.class).setup().get();
		host.settle();
		contextMenu(host, more, 0, "Share");
		assertEquals("Listening to Noite Estrelada (Banda Azul, 1999)", share(more));
		contextMenu(host, more, 1, "Share");
		// A stream's share appends its URL instead of tags.
		assertEquals("Listening to Rádio http://radio.example/live", share(more));
	}
}

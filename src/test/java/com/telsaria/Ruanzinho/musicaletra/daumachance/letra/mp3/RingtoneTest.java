/*
 * Tests setting a row's track as ringtone, notification or alarm sound from its context menu. The
 * track is copied into MediaStore under its type's folder with that type's flag set, and then made
 * the default for the type. Write-settings access is faked through AppOpsManager, and storage
 * access through granted app permissions. The tests check that write settings is asked for first,
 * then storage, and that refusals, unmounted storage, streams and uncopyable tracks set nothing.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.database.Cursor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private Audio466035 screen;

	@Before
	public void openScreen() {
		// Every test starts with storage mounted; refusalsAreToldAndSetNothing unmounts it only to
		// check the message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Robolectric.buildActivity(Audio466035.class).setup().get();
		host.settle();
	}

	/**
	 * Sets OP_WRITE_SETTINGS for this app's uid and package, MODE_ERRORED standing for a refusal.
	 */
	private void allowWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Returns null when no default ringtone is set; otherwise returns the TITLE column of the
	 * MediaStore entry it points to.
	 */
	private static String defaultRingtoneTitle() {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE);
		if (sound == null) {
			return null;
		}
		try (Cursor entry = RuntimeEnvironment.getApplication().getContentResolver().query(sound, null, null, null, null)) {
			entry.moveToFirst();
			return entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
		}
	}

	@Test
	public void eachSoundTypeGetsTheTrackCopiedAndMadeTheDefault() throws Exception {
		allowWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		byte[] track;
		// The asset's bytes are read once to compare against each copy.
		try (InputStream in = app.getAssets().open("Audio466035/track_01.wav")) {
			track = in.readAllBytes();
		}
		// Each row holds a menu entry, its RingtoneManager type, the expected RELATIVE_PATH prefix
		// and the MediaStore flag column.
		Object[][] types = {
				{"Set as ringtone", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE},
				{"Set as notification sound", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION},
				{"Set as alarm sound", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM}};
		for (Object[] type : types) {
			TrackInfoAndShareTest.contextMenu(host, screen, 0, (String) type[0]);

			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, (Integer) type[1]);
			try (InputStream copy = app.getContentResolver().openInputStream(sound);
					Cursor entry = app.getContentResolver().query(sound, null, null, null, null)) {
				// The copy must equal the asset byte for byte, lie under the type's folder and
				// have its flag set to 1.
				assertArrayEquals(track, copy.readAllBytes());
				assertTrue(entry.moveToFirst());
				assertTrue(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith((String) type[2]));
				assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow((String) type[3])));
			}
		}
	}

	@Test
	public void writeSettingsThenStoragePermissionAreAskedForBeforeTheSoundIsSet() {
		// With write settings refused, the entry first shows a dialog. Its positive button opens
		// ACTION_MANAGE_WRITE_SETTINGS for this package, for a result.
		allowWriteSettings(false);
		TrackInfoAndShareTest.contextMenu(host, screen, 1, "Set as ringtone");
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		allowWriteSettings(true);
		// Once allowed, an OK result leads to a request for WRITE_EXTERNAL_STORAGE, and no
		// ringtone is set yet.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		assertNull(defaultRingtoneTitle());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 1 with a granted result completes the pending choice, and row 1's title
		// becomes the default ringtone.
		screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertEquals("Chuva de Verão", defaultRingtoneTitle());
	}

	@Test
	public void refusalsAreToldAndSetNothing() throws Exception {
		allowWriteSettings(false);
		TrackInfoAndShareTest.contextMenu(host, screen, 0, "Set as ringtone");
		// Cancelling the dialog opens no settings screen.
		ShadowDialog.getLatestDialog().cancel();
		host.settle();
		assertNull(shadowOf(screen).getNextStartedActivity());

		allowWriteSettings(true);
		TrackInfoAndShareTest.contextMenu(host, screen, 0, "Set as ringtone");
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		// A denied storage request leaves no default ringtone.
		screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
		host.settle();
		assertNull(defaultRingtoneTitle());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage unmounted, a toast names the sound type that could not be set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		TrackInfoAndShareTest.contextMenu(host, screen, 0, "Set as alarm sound");
		assertEquals("No external storage: the alarm sound can't be set", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Audio466233 gets a live stream and a missing asset. The stream is refused with a toast.
		TrackInfoAndShareTest.savePlaylist(new String[]{"http://radio.example/live", "missing.wav"}, new String[]{"Rádio", "Perdida"},
				new String[]{"stream", "asset"});
		Audio466233 more = Robolectric.buildActivity(Audio466233.class).setup().get();
		host.settle();
		TrackInfoAndShareTest.contextMenu(host, more, 0, "Set as ringtone");
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

		// The missing asset leaves no MediaStore entry and no default of any type.
		TrackInfoAndShareTest.contextMenu(host, more, 1, "Set as notification sound");
		try (Cursor sounds = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals("a track that can't be copied leaves no sound", 0, sounds.getCount());
		}
		assertNull(defaultRingtoneTitle());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}

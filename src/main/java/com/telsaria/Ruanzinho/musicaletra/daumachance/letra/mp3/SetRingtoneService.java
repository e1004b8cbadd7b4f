/*
 * Runs on the IntentService worker thread, one intent at a time. It reads an audio item, its
 * playlist folder and a RingtoneManager type from the extras, picks the public folder for that
 * type, writes the track's bytes there through the media store and makes the new entry the default
 * for the type. open chooses where the bytes come from, and copy moves them and closes both
 * streams. Any IOException or RuntimeException, a missing item included, ends in the ERROR
 * broadcast instead of RINGTONE_SET.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound (its RingtoneManager type):
 * copies it into the public Ringtones, Notifications or Alarms folder as a media store entry
 * flagged as that kind of sound, and makes it the default. Says RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra name and result action is this prefix plus a suffix, so senders and receivers
	 * must use the same string.
	 */
	private static final String PREFIX = "com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type defaults to ringtone, and any type other than alarm or notification also
		// lands in the Ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";

		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// The file name is the text after the last slash: "music/a.mp3" gives "a.mp3", and a
			// uri with no slash is used whole because lastIndexOf returns -1.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri sound;
			// From Android 10 the media store writes the public folders itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The row exists before any bytes are written, which is why a failed copy below
				// must delete it again.
				sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try {
					copy(open(item, folder), resolver.openOutputStream(sound));
				} catch (IOException | RuntimeException e) {
					// A row without its sound would still be listed in the sound picker.
					resolver.delete(sound, null, null);
					// Rethrown so that the outer catch reports ERROR.
					throw e;
				}
			} else {
				// Before Android 10, the file is written straight into the public folder and only
				// then registered, with its path in DATA.
				File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				target.getParentFile().mkdirs();
				copy(open(item, folder), new FileOutputStream(target));
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			}
			// Reached only after the copy and the insert returned without throwing.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// A receiver's filter must list the default category, because every category of an intent
		// has to appear in the filter for it to match.
		Intent done = new Intent(PREFIX + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/**
	 * An asset of the playlist folder, a web address or a file path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// The source is checked in this order: an asset first, then a web address; anything else
		// is read as a local file path.
		if (item.isAsset()) {
			return getAssets().open(Playlist.assetPath(folder, item.uri));
		}
		if (item.hasWebUri()) {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			// Any status other than 200 becomes an IOException, so an error page is not saved as a
			// sound.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
			}
			return connection.getInputStream();
		}
		return new FileInputStream(item.uri);
	}

	private static void copy(InputStream source, OutputStream target) throws IOException {
		// Closes both streams even when reading or writing fails, so callers pass freshly opened
		// streams and never close them.
		try (InputStream in = source; OutputStream out = target) {
			byte[] buffer = new byte[16 * 1024];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
	}
}

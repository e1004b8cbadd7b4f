/*
 * A background task that reads a track's tags with MediaMetadataRetriever and passes a
 * TrackDetails to the callback on the main thread. A web address is opened with an empty header
 * map and anything else as a local path; any failure yields four empty fields instead of an error.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its path or its web address. A track whose tags can't be read gets
 * empty ones.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackDetails> {
	private final TrackDetailsCallback callback;

	public FileInfoTask(TrackDetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(String... uris) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return TrackDetails.read(retriever);
		} catch (IOException | RuntimeException e) {
			return new TrackDetails("", "", "", "");
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onTrackDetails(details);
	}
}

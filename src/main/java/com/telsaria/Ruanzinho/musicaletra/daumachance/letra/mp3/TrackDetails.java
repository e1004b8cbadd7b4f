/*
 * An immutable holder for four tags. read pulls the title, artist, album and year from a
 * MediaMetadataRetriever and always releases it, so the call must be the retriever's last use.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track; a tag the track lacks is empty.
 */
public class TrackDetails {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackDetails(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of the retriever's source and releases it.
	 */
	static TrackDetails read(MediaMetadataRetriever retriever) throws IOException {
		try {
			return new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
		} finally {
			retriever.release();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a missing key; it is mapped to an empty string so callers
		// need no null checks.
		return value != null ? value : "";
	}
}

/*
 * doInBackground reads an asset track's tags through MediaMetadataRetriever, and onPostExecute
 * hands the result to the callback given at construction.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. A track whose tags can't be read gets empty ones.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
	private final TrackDetailsCallback callback;

	public AssetInfoTask(TrackDetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is used, and try-with-resources closes it whether reading
		// succeeds or fails.
		try (AssetFileDescriptor descriptor = descriptors[0]) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// The offset and length select the track within the asset file that the descriptor
			// points into.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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

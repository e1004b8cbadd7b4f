/*
 * A playlist track that can travel in an Intent or Bundle as a Parcelable. Title, description, uri
 * and type are fixed at construction, and isSameAs compares type, uri and title. Album, artist and
 * year are mutable fields that identity ignores but the parcel carries.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is relative to its playlist's folder; a url or stream
 * item's uri is the address it is fetched from.
 */
public class AudioItem implements Parcelable {
	/**
	 * The track types the playlist arrays name: an asset of the app, a remote file (url) and a live
	 * stream.
	 */
	public enum ItemType {
		ASSET, URL, STREAM;

		public boolean isStream() {
			return this == STREAM;
		}

		/**
		 * The name as the arrays and playlist files write it; an unknown name is an asset.
		 */
		public static ItemType fromName(String name) {
			for (ItemType type : values()) {
				// Case is ignored, so url and Url both give URL.
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			// A null or unknown name falls back to ASSET rather than throwing.
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", ItemType.ASSET);

	public final String title;
	public final String description;
	public final String uri;
	public final ItemType type;
	public String album = "";
	public String artist = "";
	public String year = "";

	public AudioItem(String title, String description, String uri, ItemType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean sameItem(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && uri.equals(other.uri) && title.equals(other.title);
	}

	public boolean isAsset() {
		return type == ItemType.ASSET;
	}

	/**
	 * Only a remote file can be downloaded; a live stream has no end.
	 */
	public boolean isDownloadable() {
		return type == ItemType.URL;
	}

	public boolean hasWebUri() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		// The type is written as its name, which createFromParcel reads back with valueOf. The
		// write order here must match the read order there.
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads come in title,
			// description, uri order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					ItemType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

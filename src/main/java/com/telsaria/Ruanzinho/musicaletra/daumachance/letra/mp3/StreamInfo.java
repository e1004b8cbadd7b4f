/*
 * Holds the figures of a SHOUTcast status line as immutable values. parse turns the page text into
 * an instance or null, and empty gives one shared zero instance for when nothing is known.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

/**
 * What a SHOUTcast server says of its stream on its status page, /7.html: one comma-separated line
 * of current listeners, status, peak listeners, max listeners, unique listeners, bitrate and the
 * song title.
 */
public class StreamInfo {
	/**
	 * The single shared instance: all counts are 0 and the title is empty.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for no information.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * The status line of a /7.html page, tags stripped; null when the page holds none. Example:
	 * "<body>3,1,9,100,2,128,Song, Part 2</body>" gives 3 listeners, online, bitrate 128 and the
	 * title "Song, Part 2".
	 */
	static StreamInfo parse(String html) {
		// Tags are removed before splitting, and the limit of 7 keeps any commas of the title
		// inside the last field, as in the example. Fewer than 7 fields, or a non-number in any of
		// the first six, gives null.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getStreamTitle() {
		return songTitle;
	}
}

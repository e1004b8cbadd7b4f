/*
 * A background task that fetches a stream server's status page, parses it with StreamInfo.parse
 * and records an error code in a field that onPostExecute reads on the main thread. The listener
 * always gets onStreamInfo, preceded by onStreamInfoError when the code is non-zero, so a failure
 * still delivers the empty info.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's server for its status page, /7.html at the stream's scheme, host and port.
 * A server that can't be reached (-1), answers other than 200 (with that code) or sends a page
 * that can't be read (-3) is reported to onStreamInfoError with the stream's uri, and the result
 * is then StreamInfo.empty().
 */
public class RemoteInfoTask extends TrackInfoTask<String, StreamInfo> {
	public interface Listener {
		void onStreamInfo(StreamInfo info);

		/**
		 * Does nothing by default, so a listener needs to handle only success.
		 */
		default void onStreamInfoError(String uri, int status) {
		}
	}

	private final Listener listener;
	private String uri;
	/**
	 * 0 means success; an HTTP code, -1 or -3 mark a failure. This field and uri are set on the
	 * background thread and read in onPostExecute.
	 */
	private int errorStatus;

	public RemoteInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		uri = uris[0];
		try {
			Uri stream = Uri.parse(uri);
			// Only the scheme, host and port are kept. getPort() gives -1 when the uri has no
			// port, which URL takes as the scheme's default; a stream on port 8000 gets its page
			// from port 8000.
			URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// SHOUTcast servers answer browsers with the page and other clients with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorStatus = connection.getResponseCode();
					return StreamInfo.empty();
				}
				StreamInfo info = StreamInfo.parse(readPage(connection.getInputStream()));
				if (info == null) {
					// -3 is kept apart from -1, so a server that answered with a page that can't
					// be read can be told apart from one that can't be reached.
					errorStatus = -3;
					return StreamInfo.empty();
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Also covers a uri that can't be parsed, since new URL then throws
			// MalformedURLException, which is an IOException.
			errorStatus = -1;
			return StreamInfo.empty();
		}
	}

	private static String readPage(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads to the end of the stream with no size limit.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (errorStatus != 0) {
			listener.onStreamInfoError(uri, errorStatus);
		}
		listener.onStreamInfo(info);
	}
}

/*
 * Fetches a live stream's Shoutcast 7.html page on the background thread and parses it into a
 * ShoutcastInfo, named by the icy-name response header; TrackInfoTask then hands that result, or a
 * failure, to the owner.
 */
package nl.galvenex.apps;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's stats: the Shoutcast 7.html page at its server's root. */
final class StreamTrackInfoTask extends TrackInfoTask<String> {
	private static final int TIMEOUT_MILLIS = 10000;

	StreamTrackInfoTask(TrackInfoTaskOwner owner) {
		super(owner);
	}

	@Override
	Object lookUp(String streamUri) throws Exception {
		// Set before the fetch, so a failing lookup still reports this uri through setCancelled.
		uri = streamUri;
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream html = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				html.write(buffer, 0, n);
			}
			return ShoutcastInfo.parse(html.toString("UTF-8"), connection.getHeaderField("icy-name"));
		} finally {
			connection.disconnect();
		}
	}
}

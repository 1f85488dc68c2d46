package nl.galvenex.apps;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, asking for ACCEPT_HEADER and refusing an answer of one
 * of the UNACCEPTABLE_MIME_TYPES: DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), echoing the request's extras. Its CANCEL
 * action is taken in onStartCommand, so it reaches the download that is running or waiting.
 */
public class FileDownloader extends CacheWorker {
	private static final String ACTION_CANCEL = "nl.galvenex.apps.FileDownloader.action.CANCEL";

	/** The uris cancelled; a CANCEL drops its uri once the downloads queued before it are done. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("nl.galvenex.apps.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	String handle(Intent intent) {
		String fromUri = intent.getStringExtra("nl.galvenex.apps.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return null;
		}
		if (isCancelled(fromUri)) {
			return "CANCELLED";
		}
		broadcast("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("nl.galvenex.apps.extra.ACCEPT_HEADER"));
			String refusal = refusal(connection, intent);
			if (refusal != null) {
				return error(intent, getString(R.string.error_download_refused, fromUri, refusal));
			}
			return copy(connection, new File(intent.getStringExtra("nl.galvenex.apps.extra.TO_PATH")), intent) ? "DOWNLOADED" : "CANCELLED";
		} catch (IOException e) {
			return error(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(String fromUri) {
		return stopped || cancelled.contains(fromUri);
	}

	/** What makes an answer unfit: a status other than OK, or a type refused; null for a fit one. */
	private static String refusal(HttpURLConnection connection, Intent request) throws IOException {
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return connection.getResponseCode() + " " + connection.getResponseMessage();
		}
		String type = connection.getContentType();
		ArrayList<String> unacceptable = request.getStringArrayListExtra("nl.galvenex.apps.extra.UNACCEPTABLE_MIME_TYPES");
		return type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()) ? type : null;
	}

	private static String error(Intent request, String message) {
		request.putExtra("nl.galvenex.apps.extra.ERROR_MESSAGE", message);
		return "ERROR";
	}

	/** Writes the answer to the file, reporting each percent; a part left by a cancel (false) or a failure is removed. */
	private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
		String fromUri = request.getStringExtra("nl.galvenex.apps.extra.FROM_URI");
		long total = connection.getContentLength();
		long step = total > 0 ? total / 100 : 65536;
		long bytes = 0;
		long reported = 0;
		boolean done = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				if (isCancelled(fromUri)) {
					return false;
				}
				out.write(buffer, 0, n);
				bytes += n;
				if (bytes - reported >= step) {
					reported = bytes;
					request.putExtra("nl.galvenex.apps.extra.PROGRESS_BYTES", bytes);
					request.putExtra("nl.galvenex.apps.extra.TOTAL_BYTES", total);
					broadcast("PROGRESS", request);
				}
			}
			done = true;
		} finally {
			if (!done) {
				file.delete();
			}
		}
		return true;
	}
}

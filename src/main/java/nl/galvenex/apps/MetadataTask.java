package nl.galvenex.apps;

/** Interim: waits for issue 4. */
final class MetadataTask {
	interface TrackListener {
		void onStatus(String html, int code);

		void onResult(LoadResult loadResult);
	}
}

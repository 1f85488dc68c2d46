package nl.galvenex.apps;

/** Holds the listener of a metadata lookup. */
final class MetadataTask {
	/** Hears a lookup's status (a failing page keeps its HTML) and its result. */
	interface TrackListener {
		void onStatus(String html, int code);

		void onResult(LoadResult loadResult);
	}
}

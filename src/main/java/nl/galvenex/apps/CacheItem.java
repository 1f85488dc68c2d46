package nl.galvenex.apps;

/**
 * The cache state of one track: its status, whether its file is downloaded and kept (pinned), the
 * file's name and path in the cache folder, and the saved playback progress in percent.
 */
final class CacheItem {
	enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	CacheState state = CacheState.NONE;
	boolean pinned;
	String fileName = "";
	String path = "";
	int progress;

	/** What the cache tells of a track it does not know. */
	static CacheItem empty() {
		return new CacheItem();
	}
}

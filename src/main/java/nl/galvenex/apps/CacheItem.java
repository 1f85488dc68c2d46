package nl.galvenex.apps;

/** The cache state of one track. Interim: waits for issue 6. */
final class CacheItem {
	enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	CacheState state = CacheState.NONE;
	boolean pinned;
	String fileName;

	static CacheItem empty() {
		throw new UnsupportedOperationException("issue 6");
	}
}

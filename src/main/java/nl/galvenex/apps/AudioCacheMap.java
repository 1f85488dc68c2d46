package nl.galvenex.apps;

/** Interim: waits for issue 6. */
final class AudioCacheMap {
	interface DeleteListener {
		void onFileDeleted(String key, String path, boolean result);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	DeleteListener deleteListener;
	StatusListener statusListener;

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	boolean contains(String key) { throw new UnsupportedOperationException("issue 6"); }
	boolean isInCache(String key) { throw new UnsupportedOperationException("issue 6"); }
	CacheItem getItem(String key) { throw new UnsupportedOperationException("issue 6"); }
	CacheItem.CacheState getStatus(String key) { throw new UnsupportedOperationException("issue 6"); }
	void setStatus(String key, CacheItem.CacheState state) { throw new UnsupportedOperationException("issue 6"); }
	void setDownloaded(String key, boolean downloaded) { throw new UnsupportedOperationException("issue 6"); }
	void setPath(String key, String path) { throw new UnsupportedOperationException("issue 6"); }
	String getPath(String key) { throw new UnsupportedOperationException("issue 6"); }
	String generatePath(String key) { throw new UnsupportedOperationException("issue 6"); }
	String getDirectory() { throw new UnsupportedOperationException("issue 6"); }
	void setProgress(String key, int percent) { throw new UnsupportedOperationException("issue 6"); }
	void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("issue 6"); }
}

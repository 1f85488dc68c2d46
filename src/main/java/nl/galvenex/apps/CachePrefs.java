package nl.galvenex.apps;

/** Interim: waits for issue 6. */
final class CachePrefs {
	static boolean isCacheEnabled() { throw new UnsupportedOperationException("issue 6"); }
	static boolean keepDownloaded() { throw new UnsupportedOperationException("issue 6"); }
	static boolean downloadQueued() { throw new UnsupportedOperationException("issue 6"); }
}

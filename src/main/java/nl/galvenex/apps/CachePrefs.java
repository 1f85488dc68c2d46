package nl.galvenex.apps;

/** The cache's settings, fixed: the app has no settings screen for them. */
final class CachePrefs {
	/** Downloads go to the cache. */
	static boolean isCacheEnabled() {
		return true;
	}

	/** Downloaded files are kept, and count as cached while they exist. */
	static boolean keepDownloaded() {
		return true;
	}

	/** Downloads left queued, by an earlier run say, start again. */
	static boolean downloadQueued() {
		return true;
	}
}

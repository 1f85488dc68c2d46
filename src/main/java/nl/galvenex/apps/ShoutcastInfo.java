package nl.galvenex.apps;

/** A Shoutcast server's stats. Interim: waits for issue 4. */
final class ShoutcastInfo implements LoadResult {
	private static final ShoutcastInfo NONE = new ShoutcastInfo();

	int currentListeners;
	int online;
	int peakListeners;
	int maxListeners;
	int listenerLimit;
	int bitrate;

	static ShoutcastInfo none() {
		return NONE;
	}

	String getServerName() {
		throw new UnsupportedOperationException("issue 4");
	}
}

package nl.galvenex.apps;

/** A Shoutcast server's stats, as its 7.html page gives them, and the server's name. */
final class ShoutcastInfo implements LoadResult {
	private static final ShoutcastInfo NONE = new ShoutcastInfo("");

	private final String serverName;
	int currentListeners;
	int online;
	int peakListeners;
	int maxListeners;
	int listenerLimit;
	int bitrate;

	private ShoutcastInfo(String serverName) {
		this.serverName = serverName;
	}

	/** The shared value that stands for no stream details. */
	static ShoutcastInfo none() {
		return NONE;
	}

	/**
	 * Reads the page's line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
	 * BITRATE,SONGTITLE; the listener limit is the server's maximum. A page without that line throws.
	 */
	static ShoutcastInfo parse(String html, String serverName) {
		String[] values = html.replaceAll("<[^>]*>", "").trim().split(",");
		ShoutcastInfo info = new ShoutcastInfo(serverName != null ? serverName : "");
		info.currentListeners = Integer.parseInt(values[0].trim());
		info.online = Integer.parseInt(values[1].trim());
		info.peakListeners = Integer.parseInt(values[2].trim());
		info.maxListeners = Integer.parseInt(values[3].trim());
		info.listenerLimit = info.maxListeners;
		info.bitrate = Integer.parseInt(values[5].trim());
		return info;
	}

	String getServerName() {
		return serverName;
	}
}

package nl.galvenex.apps;

/** Receives the result of a track info lookup. */
interface TrackInfoTaskOwner {
	void setTrackInfo(String title, String artist, String album);

	void setCancelled(String uri);

	void setShoutcastInfo(ShoutcastInfo info);
}

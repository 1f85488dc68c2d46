/*
 * Callback that receives a looked-up TrackInfo of artist, album and year.
 */
package nl.galvenex.apps;

interface TrackCallback {
	void onTrackInfo(TrackInfo trackInfo);
}

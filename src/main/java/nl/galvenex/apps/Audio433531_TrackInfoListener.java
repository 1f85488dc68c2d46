/*
 * Passes the metadata result for one item to the owner's showTrackInfo, and keeps the HTML from
 * any status with code -3 or -1 in lastBadHtml.
 */
package nl.galvenex.apps;

final class Audio433531_TrackInfoListener implements MetadataTask.TrackListener {
	final Audio433531 owner;
	final AudioItem item;

	Audio433531_TrackInfoListener(Audio433531 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onStatus(String html, int code) {
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}
}

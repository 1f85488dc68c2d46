/*
 * Passes Audio453935's metadata result for one item to showTrackInfo, and stores the HTML from any
 * status with code -3 or -1 in lastBadHtml.
 */
package nl.galvenex.apps;

final class Audio453935_TrackInfoListener implements MetadataTask.TrackListener {
	final Audio453935 owner;
	final AudioItem item;

	Audio453935_TrackInfoListener(Audio453935 audio, AudioItem audioItem) {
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

/*
 * Shows Audio453935's track info dialog for one item. The title and description come from the
 * item; artist, album and year come from the TrackInfo, or are blank when it is null. The dialog
 * ids are the ones defined on Audio433531.
 */
package nl.galvenex.apps;

final class Audio453935_TrackInfoCallback implements TrackCallback {
	final Audio453935 owner;
	final AudioItem item;

	Audio453935_TrackInfoCallback(Audio453935 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the info dialog is shown, so the two never appear together.
		owner.removeDialog(Audio433531.GETTING_TRACK_INFO_DIALOG);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(Audio433531.TRACK_INFO_DIALOG);
	}
}

/*
 * Closes the progress dialog and fills the owner's track info with only the item's title and
 * description, blanking artist, album, year and Shoutcast. It then marks showingTrackInfo and
 * opens the track info dialog.
 */
package nl.galvenex.apps;

final class Audio433531_ShowBasicTrackInfo implements Runnable {
	final Audio433531 owner;
	final AudioItem item;

	Audio433531_ShowBasicTrackInfo(Audio433531 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio433531.GETTING_TRACK_INFO_DIALOG);
		owner.resetTrackInfo();
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio433531.TRACK_INFO_DIALOG);
	}
}

package nl.galvenex.apps;

import android.widget.Toast;

final class Audio433531_ShowTrackInfoError implements Runnable {
	final Audio433531 owner;

	Audio433531_ShowTrackInfoError(Audio433531 audio) { owner = audio; }

	@Override
	public final void run() {
		// Closes the progress dialog and shows a long toast instead of the info dialog.
		owner.removeDialog(Audio433531.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

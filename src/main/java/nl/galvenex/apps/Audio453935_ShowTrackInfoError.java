package nl.galvenex.apps;

import android.widget.Toast;

final class Audio453935_ShowTrackInfoError implements Runnable {
	final Audio453935 owner;

	Audio453935_ShowTrackInfoError(Audio453935 audio) { owner = audio; }

	@Override
	public final void run() {
		// Closes the progress dialog and shows a long toast instead of the info dialog.
		owner.removeDialog(Audio433531.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

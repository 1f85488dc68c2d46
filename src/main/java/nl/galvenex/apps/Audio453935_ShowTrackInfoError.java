package nl.galvenex.apps;

import android.widget.Toast;

final class Audio453935$19 implements Runnable {
	final Audio453935 owner;

	Audio453935$19(Audio453935 audio) { owner = audio; }

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

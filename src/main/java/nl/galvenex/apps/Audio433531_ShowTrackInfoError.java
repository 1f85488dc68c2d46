package nl.galvenex.apps;

import android.widget.Toast;

final class Audio433531$19 implements Runnable {
	final Audio433531 owner;

	Audio433531$19(Audio433531 audio) { owner = audio; }

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

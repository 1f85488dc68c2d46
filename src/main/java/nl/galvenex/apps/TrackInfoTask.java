package nl.galvenex.apps;

import android.os.AsyncTask;

/** A cancellable lookup of a track's details. Interim: waits for issue 4. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
	final TrackInfoTaskOwner owner;

	TrackInfoTask(TrackInfoTaskOwner owner) {
		this.owner = owner;
	}
}

package nl.galvenex.apps;

/** Interim: waits for issue 4. */
final class FileTrackInfoTask extends TrackInfoTask<String> {
	FileTrackInfoTask(TrackInfoTaskOwner owner) {
		super(owner);
	}

	@Override
	protected Object doInBackground(String... params) {
		throw new UnsupportedOperationException("issue 4");
	}
}

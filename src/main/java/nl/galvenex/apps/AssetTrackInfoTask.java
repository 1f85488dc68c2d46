package nl.galvenex.apps;

/** Interim: waits for issue 4. */
final class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
	AssetTrackInfoTask(TrackInfoTaskOwner owner) {
		super(owner);
	}

	@Override
	protected Object doInBackground(android.content.res.AssetFileDescriptor... params) {
		throw new UnsupportedOperationException("issue 4");
	}
}

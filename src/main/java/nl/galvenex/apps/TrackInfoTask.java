package nl.galvenex.apps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A cancellable lookup of a track's details on a background thread. Its result reaches the owner on
 * the UI thread: stream stats through setShoutcastInfo, tags through setTrackInfo, and a failed
 * lookup through setCancelled with the looked-up uri. A cancelled task tells the owner nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
	final TrackInfoTaskOwner owner;
	/** The uri that setCancelled names when the lookup fails (null for an asset). */
	String uri;

	TrackInfoTask(TrackInfoTaskOwner owner) {
		this.owner = owner;
	}

	/** Runs on the background thread: a ShoutcastInfo or the tags {title, artist, album}. */
	abstract Object lookUp(P param) throws Exception;

	@SafeVarargs
	@Override
	protected final Object doInBackground(P... params) {
		try {
			return lookUp(params[0]);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof ShoutcastInfo) {
			owner.setShoutcastInfo((ShoutcastInfo) result);
		} else if (result != null) {
			String[] tags = (String[]) result;
			owner.setTrackInfo(tags[0], tags[1], tags[2]);
		} else {
			owner.setCancelled(uri);
		}
	}

	/** The tags of a retriever whose data source is set. */
	static String[] tags(MediaMetadataRetriever retriever) {
		return new String[] {retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)};
	}
}

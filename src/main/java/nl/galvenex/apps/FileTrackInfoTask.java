package nl.galvenex.apps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file by its uri (a remote file is read over HTTP). */
final class FileTrackInfoTask extends TrackInfoTask<String> {
	FileTrackInfoTask(TrackInfoTaskOwner owner) {
		super(owner);
	}

	@Override
	Object lookUp(String fileUri) throws Exception {
		uri = fileUri;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fileUri, new HashMap<String, String>());
			return tags(retriever);
		} finally {
			retriever.release();
		}
	}
}

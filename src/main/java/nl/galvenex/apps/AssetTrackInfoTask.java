/*
 * Backs TrackInfoTask's lookUp with a MediaMetadataRetriever over an asset, handing its tags back
 * through the base class's tags helper.
 */
package nl.galvenex.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset's tags through its file descriptor, which it closes. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetTrackInfoTask(TrackInfoTaskOwner owner) {
		super(owner);
	}

	@Override
	Object lookUp(AssetFileDescriptor fd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit reading to the asset's own region of the shared file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return tags(retriever);
		} finally {
			retriever.release();
			fd.close();
		}
	}
}

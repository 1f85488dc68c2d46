package nl.galvenex.apps;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache state of each track, by its uri. The loader reads it from a cache file in the app's
 * files and the saver writes it back; the cached files themselves lie in the device's podcasts
 * folder. Status changes go to the status listener, and a file that setDownloaded(key, false)
 * removes goes to the delete listener.
 */
final class AudioCacheMap {
	interface DeleteListener {
		void onFileDeleted(String key, String path, boolean result);
	}

	/** A placeholder that holds nothing. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	DeleteListener deleteListener;
	StatusListener statusListener;
	/** Concurrent, as the saver and the screen's sync task read it on their own threads. */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Reads a cache file; FileNotFoundException when there is none. */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			for (int i = in.readInt(); i > 0; i--) {
				String key = in.readUTF();
				CacheItem item = cacheMap.obtain(key);
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				cacheMap.setPath(key, in.readUTF());
				item.progress = in.readInt();
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		return cacheMap;
	}

	void write(Context context, String fileName) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			// A copy, so the count written matches the items that follow while the map changes.
			Map<String, CacheItem> copy = new HashMap<String, CacheItem>(items);
			out.writeInt(copy.size());
			for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.pinned);
				out.writeUTF(item.path);
				out.writeInt(item.progress);
			}
		}
	}

	private CacheItem find(String key) {
		return key != null ? items.get(key) : null;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	boolean contains(String key) {
		return find(key) != null;
	}

	boolean isInCache(String key) {
		CacheItem item = find(key);
		return item != null && item.pinned;
	}

	CacheItem getItem(String key) {
		CacheItem item = find(key);
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	void setStatus(String key, CacheItem.CacheState state) {
		obtain(key).state = state;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	/** A file that is no longer kept is removed, and the delete listener told. */
	void setDownloaded(String key, boolean downloaded) {
		CacheItem item = obtain(key);
		item.pinned = downloaded;
		File file = new File(item.path);
		if (!downloaded && file.exists()) {
			boolean result = file.delete();
			if (deleteListener != null) {
				deleteListener.onFileDeleted(key, item.path, result);
			}
		}
	}

	void setPath(String key, String path) {
		CacheItem item = obtain(key);
		item.path = path;
		item.fileName = new File(path).getName();
	}

	/** The path of a track's file; a name that is no key, such as an item's file name, gives its place in the folder. */
	String getPath(String key) {
		CacheItem item = find(key);
		return item != null ? item.path : new File(getDirectory(), key).getPath();
	}

	/** A name of its own for each uri, keeping the uri's file name for the user to see. */
	String generatePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")).getPath();
	}

	String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
	}

	void setProgress(String key, int percent) {
		CacheItem item = find(key);
		if (item != null) {
			item.progress = percent;
		}
	}

	/** The other map's items take the place of this one's. */
	void mergeFrom(AudioCacheMap other) {
		items.putAll(other.items);
	}
}
